/*
 * Rule item whose trigger setup runs a private update step, then always reports the rule as
 * inactive and supplies no pending intent.
 */
package com.bravifen.silencer;

import android.app.PendingIntent;
import android.content.Context;

public class CalendarRuleItem extends RuleItem {

    @Override
    public boolean setTriggerAndReturnActive(Context context) {
        update();

        return false;
    }

    @Override
    public PendingIntent getPendingIntent(Context context) {
        return null;
    }

    private void update() {

    }
    
}
