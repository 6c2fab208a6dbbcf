package com.bravifen.silencer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;

/**
 * Alarms do not survive a reboot, so every stored rule is re-armed here.
 */
public class SetRuleTriggersAtBoot extends BroadcastReceiver {
    private static final String TAG = "SetRuleTriggersAtBoot";

    @Override
    public void onReceive(Context context, Intent intent){
        Lock writeLock = Rules.getWriteLock();

        Rules rules = Rules.load(context);
        for(RuleItem schedRuleItem: new ArrayList<>(rules.getScheduledRuleItems().values())){
            // Rules that come back already inside their window are marked active before saving;
            // an enabled one whose start passed while the phone was off starts now.
            if(schedRuleItem.setTriggerAndReturnActive(context)){
                rules.addActiveItem(schedRuleItem.getId());
                if(!schedRuleItem.isActive() && schedRuleItem.getEnabledStatus()){
                    RuleBroadcastReceiver.handleAudioChange(context, schedRuleItem, rules);
                }
            }
            rules.dropIfDeleted(schedRuleItem.getId(), context);
        }
        rules.save(context);

        Rules.releaseWriteLock(writeLock);
    }
}
