/*
 * A location-based rule kind whose trigger hook runs an empty update and reports not active, and
 * which supplies no pending intent.
 */
package com.bravifen.silencer;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

public class GeofenceRuleItem extends RuleItem {
    private Location theLocation;

    private void update() {
    }

    @Override
    public boolean setTriggerAndReturnActive(Context appContext) {
        update();
        return false;
    }

    @Override
    public PendingIntent getPendingIntent(Context appContext) {
        return null;
    }
}
