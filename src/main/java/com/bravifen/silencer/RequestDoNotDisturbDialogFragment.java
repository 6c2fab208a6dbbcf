/*
 * Shows a dialog that sends the user to the system Do Not Disturb access settings. The static
 * check shows it only on API 23 or later, when a NotificationManager exists and access is not yet
 * granted. The dialog builds its text and button behind the same version test.
 */
package com.bravifen.silencer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class RequestDoNotDisturbDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Below API 23 the builder gets no message or button, which would give an empty dialog;
        // the static check never shows it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            final String message = "Automatic Silencer needs Do Not Disturb access to silence the phone.\n" +
                    "1. Click open setting\n2. Click the toggle next to AutomaticSilencer\n3. Click allow\n4. Hit the back button";
            builder.setMessage(message)
                    .setTitle("Grant Do Not Disturb Access")
                    .setPositiveButton("Open Setting", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Started from the fragment with request code 0; the message tells the
                            // user to come back with the back button.
                            startActivityForResult(
                                    intent, 0);
                        }
                    });
        }
        return builder.create();
    }

    public static void checkAndRequestIfNeeded(AppCompatActivity appCompatActivity) {
        NotificationManager notificationManager = (NotificationManager)appCompatActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || notificationManager == null || notificationManager.isNotificationPolicyAccessGranted())
            return;

        // If the app hasn't been granted Do Not Disturb access, prompt the user to grant it.
        new RequestDoNotDisturbDialogFragment().show(appCompatActivity.getSupportFragmentManager(), "DND request");
    }
}
