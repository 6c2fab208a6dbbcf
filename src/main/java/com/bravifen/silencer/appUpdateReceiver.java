/*
 * Clears a first-run flag kept in the default shared preferences when its broadcast arrives,
 * logging that it ran. An absent flag reads as true, so the first broadcast writes false and later
 * ones change nothing.
 */
package com.bravifen.silencer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class appUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("testing app update", "got to update receiver");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean initialRun = sharedPreferences.getBoolean(context.getString(R.string.initial_run_key), true);
        if(initialRun){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(context.getString(R.string.initial_run_key), false);
            editor.apply();
        }
    }
}
