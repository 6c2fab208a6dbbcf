package com.bravifen.silencer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity"; //Used for logging

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before the layout is set, so the default rule already exists when onResume
        // builds the list.
        checkAndHandleFirstRun();

        setContentView(R.layout.activity_main);

        // The dialogs are asked for once; after a rotation the restored ones show.
        if (savedInstanceState == null) {
            // Request Do Not Disturb access, if appropriate.
            RequestDoNotDisturbDialogFragment.checkAndRequestIfNeeded(this);

            // Request to be added to battery optimization whitelist
            RequestIgnoreBatteryOptimizationsDialogFragment.checkAndRequestIfNeeded(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Rules rules = Rules.load(this);
        // The list is rebuilt from storage on every resume, so rules added or edited on the create
        // screen show up on return.
        List<ScheduledRuleItem> ruleList = new ArrayList<>(rules.getScheduledRuleItems().values());
        final ScheduledRuleItemArrayAdapter scheduledRuleItemArrayAdapter = new ScheduledRuleItemArrayAdapter(this, R.layout.scheduled_item_adapter_view, ruleList);
        ListView myListView = findViewById(R.id.listViewRules);
        myListView.setAdapter(scheduledRuleItemArrayAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void addRule(View view) {
        Intent intent = new Intent(this, CreateScheduledRuleActivity.class);
        startActivity(intent);
    }

    public void onDisplay(View view) { //this function here to satisfy anonymous onClick
    }

    private void checkAndHandleFirstRun() {
        //SharedPref is simple database of key-value pairs.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // A missing flag counts as the first run. The flag is cleared in both branches, so the
        // default rule is added at most once.
        if (preferences.getBoolean(getString(R.string.initial_run_key), true)) {
            // Some defensive coding
            if (Rules.load(this).getScheduledRuleItems().size() > 0) {
                editor.putBoolean(getString(R.string.initial_run_key), false);
                editor.apply();
                return;
            }

            // Set up defaults and update
            CreateScheduledRuleActivity.setInitialValues(this);
            editor.putBoolean(getString(R.string.initial_run_key), false);
            editor.apply();
        }
    }
}
