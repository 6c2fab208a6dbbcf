package com.bravifen.silencer;

/**
 * Names the two ringer settings a rule can apply; the shown code stores ringer modes as ints
 * instead.
 */
public enum RuleItemSetting {
    VIBRATE, SILENT
}
