package com.bravifen.silencer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.concurrent.locks.Lock;

public class RuleBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "RuleBroadcastReceiver:";

    @Override
    public void onReceive(Context appContext, Intent intent) {
        // getExtras() returning null, when the intent has no extras, would throw here. An id of -1
        // means no rule is given, and nothing is done.
        int id = intent.getExtras().getInt(Rules.UNIQUE_ID_TAG, -1);
        if (id != -1) {
            // The write lock is held across load, change and save, so that two receivers cannot
            // overwrite each other's rule state.
            Lock writeLock = Rules.getWriteLock();
            Rules rules = Rules.load(appContext);
            RuleItem ruleItem = rules.getRuleItem(id);
            if (ruleItem != null && ruleItem.getEnabledStatus()) {
                handleAudioChange(appContext, ruleItem, rules);
                // The rule's next trigger is scheduled after the audio change; the return value is
                // ignored.
                ruleItem.setTriggerAndReturnActive(appContext);
                rules.dropIfDeleted(id, appContext);
                rules.save(appContext);
            }
            Rules.releaseWriteLock(writeLock);
        }
    }

    static void handleAudioChange(Context appContext, RuleItem ruleItem, Rules rules) {

        AudioManager audioManager = ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE));
        if (audioManager == null) {
            return; //What can you do without an AudioManager?
        }
        // While in theory one could check the current ringer mode to determine if audio settings are already set,
        // one could want to use an alarm to reset the ringer mode to a "default" of sorts. Need to toggle on and off.
        if (ruleItem.isActive()) {
            audioManager.setRingerMode(ruleItem.getPrevRingerMode());
            ruleItem.markNotActive();
            rules.removeActiveItem(ruleItem.getId());
        } else {
            ruleItem.setPrevRingerMode(audioManager.getRingerMode());
            audioManager.setRingerMode(ruleItem.getRingerMode());
            ruleItem.markActive();
            rules.addActiveItem(ruleItem.getId());
        }

        // After the toggle, the mode is set from all rules that are still active, with the current
        // mode as the fallback. An ending rule therefore cannot undo a quieter rule that overlaps
        // it.
        audioManager.setRingerMode(rules.getActiveMostSilentRingerMode(audioManager.getRingerMode()));

    }
}
