/*
 * Shows each scheduled rule as a list row with its name, repeat option, start and end times,
 * ringer mode and an on/off switch, and reuses rows through a ViewHolder kept in the view's tag.
 * The delete button removes the rule from the list and from storage. The edit button opens the
 * editing screen with the rule id. The switch stores the enabled state through Rules.enableRule.
 * Positions are written into the button tags at each bind, so a recycled row acts on the item it
 * currently shows.
 */
package com.bravifen.silencer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScheduledRuleItemArrayAdapter extends ArrayAdapter<ScheduledRuleItem>{
    private int resource;
    private Context context;
    private static final String TAG = "Adapter";

    private int lastPosition = -1;

    public ScheduledRuleItemArrayAdapter(Context context,int resource,List<ScheduledRuleItem> sriAl){
        super(context, resource, sriAl);
        this.context = context;
        this.resource = resource;
    }

    /**
     * Keeps a row's views so findViewById runs once per inflated row instead of on every bind.
     */
    private static class ViewHolder{
        TextView name;
        TextView repeat;
        TextView startDateTime;
        TextView endDateTime;
        TextView ringerMode;
        Switch enabledSwitch;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        ViewHolder viewHolder;

        if(convertView == null){
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(resource, parent, false);
            viewHolder.name = convertView.findViewById(R.id.sRAName);
            viewHolder.repeat = convertView.findViewById(R.id.sRARepeat);
            viewHolder.startDateTime = convertView.findViewById(R.id.sRAStartDateTime);
            viewHolder.endDateTime = convertView.findViewById(R.id.sRAEndDateTime);
            viewHolder.ringerMode = convertView.findViewById(R.id.sRASetting);
            viewHolder.enabledSwitch = convertView.findViewById(R.id.sRAEnableSwitch);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        ScheduledRuleItem sRI = getItem(position);

        viewHolder.name.setText(sRI.getName());
        // Shows the enum constant's name, such as DAILY.
        viewHolder.repeat.setText(sRI.getRecurrenceOption().toString());

        SimpleDateFormat dateFormat = new SimpleDateFormat();
        // Twelve-hour time with an AM/PM marker, followed by month/day/year.
        dateFormat.applyPattern("hh:mma MM/dd/yyyy");
        viewHolder.startDateTime.setText(dateFormat.format(sRI.getStartDate()));
        viewHolder.endDateTime.setText(dateFormat.format(sRI.getEndDate()));

        String ringerModeText = "";
        // A silent ringer mode shows as SILENT, vibrate as VIBRATE, and any other mode as blank text.
        switch(sRI.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                ringerModeText = "SILENT";
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                ringerModeText = "VIBRATE";
                break;
            default:
                break;
        }
        viewHolder.ringerMode.setText(ringerModeText);

        // The buttons are looked up on each bind rather than kept in the holder.
        ImageButton delButton = convertView.findViewById(R.id.sRADeleteButton);
        delButton.setTag(position);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer)v.getTag();
                ScheduledRuleItem ruleItem = getItem(pos);
                // Removing the item from the adapter updates the list at once; storage then drops
                // the rule as well.
                remove(ruleItem);
                Rules.deleteRule(ruleItem.getId(), context);
            }
        });

        ImageButton editButton = convertView.findViewById(R.id.sRAEditButton);
        editButton.setTag(position);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer)v.getTag();
                ScheduledRuleItem ruleItem = getItem(pos);
                Intent editIntent = new Intent(context, CreateScheduledRuleActivity.class);
                editIntent.putExtra(Rules.UNIQUE_ID_TAG, ruleItem.getId());
                context.startActivity(editIntent);
            }
        });

        // The listener is set before setChecked below, so setting the switch while binding calls
        // enableRule; enableRule returns early when the stored state already matches, so binding
        // does not re-arm the rule.
        viewHolder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ScheduledRuleItem ruleItem = getItem(position);
                // Updates the shown item too, so a later bind reflects the new state.
                ruleItem.setEnabledStatus(isChecked);
                Rules.enableRule(ruleItem, context, isChecked);
            }
        });

        if(sRI.getEnabledStatus() != viewHolder.enabledSwitch.isChecked()){
            viewHolder.enabledSwitch.setChecked(sRI.getEnabledStatus());
        }

        return convertView;
    }

}
