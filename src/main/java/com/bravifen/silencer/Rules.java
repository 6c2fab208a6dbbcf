/*
 * Keeps the app's scheduled rules in a JSON file in private app storage, along with a set of
 * active rule ids and a counter for the next rule id. Each static method loads a fresh copy,
 * changes it, arms or cancels the rule's alarm, and saves the copy back, between getWriteLock and
 * releaseWriteLock. Instance methods change only the in-memory copy, so their changes are lost
 * unless save is called. Arming a rule can rewrite the file itself, so dropIfDeleted reconciles
 * the copy afterwards. The active set feeds getActiveMostSilentRingerMode, which picks the ringer
 * mode the active rules call for.
 */
package com.bravifen.silencer;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class Rules {
    public static final String FILE_NAME = "rules";
    public static final String UNIQUE_ID_TAG = "RULES_UNIQUE_ID_TAG";
    /**
     * Rules keyed by id; when a rule is added through the static addRule, the key equals the
     * item's own id.
     */
    private HashMap<Integer, ScheduledRuleItem> scheduledRuleItems;
    /**
     * Every id here needs an entry in scheduledRuleItems, because getActiveMostSilentRingerMode
     * looks each one up and calls a method on the result.
     */
    private HashSet<Integer> activeSchedRuleItemIds;
    /**
     * Next id to hand out; it only grows and is saved with the rules, so ids of deleted rules are
     * not given out again.
     */
    private Integer uniqueId;

    private static final String TAG = "Rules";

    public Integer getUniqueId() {
        return uniqueId;
    }

    public Rules() {
        scheduledRuleItems = new HashMap<>();
        activeSchedRuleItemIds = new HashSet<>();
        uniqueId = 0;
    }

    /**
     * Reads storage on every call, so it reports the id that the next stored rule will receive.
     */
    public static Integer getUniqueId(Context context) {
        return Rules.load(context).getUniqueId();
    }

    public Map<Integer, ScheduledRuleItem> getScheduledRuleItems() {
        return scheduledRuleItems;
    }

    /**
     * Creates an empty file if none exists, so openFileInput finds one; reads only the first line,
     * which holds the whole JSON because Gson writes it without line breaks; an empty file gives
     * new Rules(), and an IOException is printed and gives null.
     */
    public static Rules load(Context context){
        FileInputStream fis = null;
        Rules rules = null;
        try {
            Gson gson = new Gson();
            File file = new File(context.getFilesDir() + "/" + Rules.FILE_NAME);
            if (!file.exists()) {
                file.createNewFile();
            }
            fis = context.openFileInput(FILE_NAME);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            if ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
                rules = gson.fromJson(sb.toString(), Rules.class);
            }else{
                rules = new Rules();
            }
        }catch(FileNotFoundException fe){
            fe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }finally {
            try {
                if(fis != null)
                    fis.close();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }
        return rules;
    }

    /**
     * Example: with the counter at 3, the item is stored under key 3 and the counter becomes 4;
     * the caller sets the item's id to the counter first so that key and id agree.
     */
    public void addRule(ScheduledRuleItem ruleItem){
        scheduledRuleItems.put(this.uniqueId, ruleItem);
        this.uniqueId++;
    }

    public static void addRule(ScheduledRuleItem ruleItem, Context context){
        Lock writeLock = getWriteLock();

        Rules rules = Rules.load(context);
        // The id must be set before arming, because the alarm's PendingIntent uses it as request
        // code and as extra.
        ruleItem.setId(rules.getUniqueId());
        boolean active = ruleItem.setTriggerAndReturnActive(context);
        rules.addRule(ruleItem);
        // A rule added inside its window starts now, so that its end alarm restores the ringer.
        if(active && ruleItem.getEnabledStatus()){
            RuleBroadcastReceiver.handleAudioChange(context, ruleItem, rules);
        }
        // Saved last, so that any change handleAudioChange makes to this copy is stored too.
        rules.save(context);

        releaseWriteLock(writeLock);
    }

    //Warning: This method assumes an enabled rule has a valid pending intent which cannot be
    //cancelled, and a disable rule has already been cancelled.
    public static void enableRule(ScheduledRuleItem ruleItem, Context context, boolean enableRule){
        Lock writeLock = getWriteLock();

        Rules rules = Rules.load(context);
        // The stored copy is the one armed and updated; the passed item supplies only its id.
        RuleItem ruleItemOld = rules.getRuleItem(ruleItem.getId());

        // Nothing is done when the stored status already matches, so repeated calls with the same
        // value neither re-arm nor cancel.
        if(ruleItemOld.getEnabledStatus() == enableRule){
            releaseWriteLock(writeLock);
            return;
        }

        if(enableRule){
            // A rule switched on inside its window starts now, unless it is still running.
            if(ruleItemOld.setTriggerAndReturnActive(context) && !ruleItemOld.isActive()){
                RuleBroadcastReceiver.handleAudioChange(context, ruleItemOld, rules);
            }
        }else{
            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).
                    cancel(ruleItemOld.getPendingIntent(context));
        }

        ruleItemOld.setEnabledStatus(enableRule);
        rules.dropIfDeleted(ruleItem.getId(), context);

        rules.save(context);

        releaseWriteLock(writeLock);
    }

    /**
     * Overwrites the entry with the same id, or adds it if none exists; the active set and the
     * counter are left untouched.
     */
    public void replaceRule(ScheduledRuleItem ruleItem){
        scheduledRuleItems.put(ruleItem.getId(), ruleItem);
    }

    public static void replaceRule(ScheduledRuleItem ruleItem, Context context){
        Lock writeLock = getWriteLock();

        Rules rules = Rules.load(context);
        // Re-arms with the edited dates, rolling past ones forward, before the item is stored.
        ruleItem.setTriggerAndReturnActive(context);
        rules.replaceRule(ruleItem);
        rules.save(context);

        releaseWriteLock(writeLock);
    }

    /**
     * Gson writes every instance field, including the counter and the active set, and leaves out
     * the static constants; MODE_PRIVATE replaces the earlier contents.
     */
    public void save(Context context){
        String json = new Gson().toJson(this);
        FileOutputStream outputStream = null;
        try {
            File file = new File(context.getFilesDir() + "/" + Rules.FILE_NAME);
            if(!file.exists()){
                file.createNewFile();
            }
            outputStream = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(json.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            try {
                if(outputStream != null)
                    outputStream.close();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }
    }

    public static void deleteRule(int ruleId, Context context){
        Lock writeLock = getWriteLock();

        Rules rules = Rules.load(context);
        rules.deleteRule(ruleId);
        rules.save(context);

        releaseWriteLock(writeLock);
    }

    /**
     * Clears the id from both the map and the active set, which keeps every active id backed by a
     * rule; an unknown id changes nothing.
     */
    public void deleteRule(int ruleId){
        scheduledRuleItems.remove(ruleId);
        activeSchedRuleItemIds.remove(ruleId);
    }

    /**
     * Arming a rule that does not repeat deletes it from storage once both its dates have passed;
     * this drops it from a copy loaded before, so that saving the copy does not bring it back.
     */
    public void dropIfDeleted(int ruleId, Context context){
        // A freshly loaded copy shows whether arming removed the rule from storage.
        if(Rules.load(context).getRuleItem(ruleId) == null){
            deleteRule(ruleId);
        }
    }

    public RuleItem getRuleItem(int id){
        return scheduledRuleItems.get(id);
    }

    public HashSet<Integer> getActiveSchedRuleItemIds(){
        return activeSchedRuleItemIds;
    }

    public void removeActiveItem(int id){
        activeSchedRuleItemIds.remove(id);
    }

    public void addActiveItem(int id){
        activeSchedRuleItemIds.add(id);
    }

    /**
     * Ringer modes: silent is the quietest, then vibrate, then normal. Starting from currVal, normal
     * is replaced by any active rule's mode and vibrate only by silent; for example normal with
     * active modes {vibrate, silent} gives silent.
     */
    public int getActiveMostSilentRingerMode(int currVal){
        int retVal = currVal;
        int checkRM;
        // The result does not depend on iteration order: normal, then vibrate, then silent ends at
        // silent, and normal, then silent, then vibrate also ends at silent; an empty set returns
        // currVal.
        for(int itemId: activeSchedRuleItemIds){
            checkRM = getRuleItem(itemId).getRingerMode();
            if((retVal == AudioManager.RINGER_MODE_VIBRATE && checkRM == AudioManager.RINGER_MODE_SILENT)
                    || retVal == AudioManager.RINGER_MODE_NORMAL){
                retVal = checkRM;
            }
        }
        return retVal;
    }

    public static Lock getWriteLock(){
        //Locking is not implemented yet
        return null;
    }

    public static void releaseWriteLock(Lock writeLock){
        //Locking is not implemented yet
    }

    public boolean identical(Rules obj){
        //Comparison is not implemented; always reports a difference
        return false;
    }
}
