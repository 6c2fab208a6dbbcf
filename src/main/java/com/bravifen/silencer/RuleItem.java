/*
 * Holds the shared state of a silencing rule: its name, id, enabled flag, the ringer mode it
 * applies, and while active the mode to restore. Subclasses decide how the rule is triggered and
 * which PendingIntent drives it.
 */
package com.bravifen.silencer;

import android.app.PendingIntent;
import android.content.Context;

abstract class RuleItem {
    private String name = null;
    private boolean enabledStatus = true; //Defaults to true
    private int id;
    private boolean active;
    private int ringerMode;
    private int prevRingerMode;

    public RuleItem() {
    }

    public RuleItem(String name, int ringerMode, boolean enabledStatus, int id) {
        if ("".equals(name)) {
            // An empty name becomes Event plus id + 1, so id 0 gives Event 1; a null name stays
            // null.
            this.name = "Event " + (id + 1); //ids are 0 based, names are 1 based
        } else {
            this.name = name;
        }

        this.active = false;
        this.ringerMode = ringerMode;
        this.id = id;
        this.enabledStatus = enabledStatus;
    }

    final String getName() {
        return name;
    }

    public final boolean isActive() {
        return active;
    }

    public final int getRingerMode() {
        return ringerMode;
    }

    public final void markActive() {
        this.active = true;
    }

    public final void markNotActive() {
        // Reset to -1 so no saved mode remains until setPrevRingerMode records one at the next
        // activation.
        this.prevRingerMode = -1;
        this.active = false;
    }

    public final void setPrevRingerMode(int ringerMode) {
        this.prevRingerMode = ringerMode;
    }

    public final int getPrevRingerMode() {
        return this.prevRingerMode;
    }

    public int getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setEnabledStatus(boolean enabledStatus) {
        this.enabledStatus = enabledStatus;
    }

    public boolean getEnabledStatus() {
        return enabledStatus;
    }

    abstract boolean setTriggerAndReturnActive(Context appContext);

    abstract PendingIntent getPendingIntent(Context appContext);

}
