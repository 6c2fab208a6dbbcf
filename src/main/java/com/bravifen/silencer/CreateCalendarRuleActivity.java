/*
 * Screen for creating a calendar rule; when created it only sets up its layout.
 */
package com.bravifen.silencer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CreateCalendarRuleActivity extends AppCompatActivity {

    private static final String TAG = "CreateCalendarRuleAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the base AppCompat setup is done before the layout is
        // inflated.
        setContentView(R.layout.activity_create_calendar_rule);
    }

}
