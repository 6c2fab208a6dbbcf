/*
 * Screen for creating a geofence rule; when created it runs the base setup and then shows its
 * layout, with no further logic.
 */
package com.bravifen.silencer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Create Geofence rule activity.
 *
 */
public class CreateGeofenceRuleActivity extends AppCompatActivity {

    private static final String TAG = "CreateGeofenceRuleAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_geofence_rule);
    }

}
