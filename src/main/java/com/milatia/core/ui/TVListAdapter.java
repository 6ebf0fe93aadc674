package com.milatia.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welderia.supertvcommunicator.TV;

import java.util.ArrayList;

/**
 * Rows of the TVs found on the network: name and address, the selected TV highlighted.
 */
public class TVListAdapter extends ArrayAdapter<TV> {

    public TVListAdapter(ArrayList<TV> tvList, Context context) {
        // simple_list_item_2 has the two TextViews text1 and text2; the base adapter writes each
        // TV's toString into text1, which getView then overwrites.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, tvList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        TV tv = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(tv.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(tv.getIpAddress());
        // Both branches set a colour, so a recycled row never keeps the highlight of the TV it
        // showed before.
        row.setBackgroundColor(tv.isSelected() ? Color.rgb(0x33, 0x99, 0xCC) : Color.TRANSPARENT);
        return row;
    }

    public void addAtPosition(TV tv, int position) {
        // A position past the end appends, so callers may pass any index up to Integer.MAX_VALUE;
        // a negative one still throws.
        insert(tv, Math.min(position, getCount()));
    }

    public void clearItemList() {
        clear();
    }

    /** Replaces the pinned copy of the saved TV (same MAC address) with the live one. */
    public void updateSavedTV(TV tv) {
        for (int i = 0; i < getCount(); i++) {
            // Only the first TV with this MAC address is replaced, at its old index; when none
            // matches the list is left unchanged.
            if (tv.getMacAddress().equals(getItem(i).getMacAddress())) {
                remove(getItem(i));
                insert(tv, i);
                return;
            }
        }
    }
}
