package com.bravifen.silencer;

/**
 * Names the two ringer settings a rule can apply; the rules themselves store ringer modes as ints.
 */
public enum RuleItemSetting {
    VIBRATE, SILENT
}
