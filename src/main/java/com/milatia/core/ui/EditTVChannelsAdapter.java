/*
 * Shows a list of channels as rows with the channel number and name. The adapter reuses row views
 * that were already inflated, and it caches each row's text views in a holder stored in the view
 * tag. The list given to the constructor is shared with the superclass.
 */
package com.milatia.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bush.milatia.R;
import com.welderia.vsgracenoteparser.VSChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditTVChannelsAdapter extends ArrayAdapter<VSChannel> {

    CopyOnWriteArrayList<VSChannel> channels;
    LayoutInflater inflater;
    int resource;

    public EditTVChannelsAdapter(Context context, int resource, List<VSChannel> objects) {

        super(context, resource, objects);

        // The constructor requires a CopyOnWriteArrayList: any other List makes this cast throw
        // ClassCastException.
        this.channels = (CopyOnWriteArrayList<VSChannel>) objects;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;

        if (convertView == null) {
            // attachToRoot is false because the parent list view adds the returned row itself.
            view = inflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.channelRsn = (TextView) view.findViewById(R.id.tv_channel_rsn);
            viewHolder.channelName = (TextView) view.findViewById(android.support.v4.R.id.text);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled row already carries its holder, so findViewById runs only once per
            // inflated row.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        VSChannel channel = channels.get(position);
        // The channel number is converted to a String because an int passed to setText would be
        // read as a string resource id.
        viewHolder.channelRsn.setText(String.valueOf(channel.getChannelNo()));
        viewHolder.channelName.setText(channel.getName());
        return view;
    }

    /**
     * Holds a row's two text views so rebinding does not have to search the view tree again.
     */
    static class ViewHolder {
        TextView channelRsn;
        TextView channelName;
    }
}
