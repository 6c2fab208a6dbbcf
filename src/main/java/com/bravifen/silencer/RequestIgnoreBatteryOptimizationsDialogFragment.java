/*
 * Asks the user, through a dialog, to exempt the app from battery optimizations so scheduled
 * events fire on time. The static check shows it only on API 23 or later, when a PowerManager
 * exists and the app is not already exempt. Pressing Ok opens the system request screen for this
 * package.
 */
package com.bravifen.silencer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class RequestIgnoreBatteryOptimizationsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The system screen expects the target app as a package: URI; the package name is
            // fixed in this string rather than read at run time.
            intent.setData(Uri.parse("package:com.bravifen.silencer"));
            final String message = "Automatic Silencer needs to ignore battery optimizations for the events to trigger at the right times";
            builder.setMessage(message)
                    .setTitle("Grant Ignore Battery Optimization")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivityForResult(
                                    intent, 0);
                        }
                    });
        }
        return builder.create();
    }

    public static void checkAndRequestIfNeeded(AppCompatActivity appCompatActivity) {
        // Each early return leaves without a dialog: an older platform, no PowerManager, or an
        // exemption already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        } else {
            PowerManager pm = (PowerManager) appCompatActivity.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                if (pm.isIgnoringBatteryOptimizations(appCompatActivity.getPackageName())) {
                    return;
                }
            } else {
                return;
            }
            // If the app isn't ignoring battery optimizations, prompt the user to allow it.
            new RequestIgnoreBatteryOptimizationsDialogFragment().show(appCompatActivity.getSupportFragmentManager(), "DND request");
        }
    }
}
