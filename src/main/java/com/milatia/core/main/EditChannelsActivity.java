package com.milatia.core.main;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.welderia.vsgracenoteparser.VSChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor of the local (satellite) channel list. It edits like the TV channel editor, but saving
 * sends nothing to the TV: the edited order and numbers become ChannelSourceHandler's list, which
 * is kept for the next start, and the main screen opens again.
 */
public class EditChannelsActivity extends EditTVChannelsActivity {

    @Override
    protected void sendUpdateCommandsInQueue() {
        ListAdapter adapter = ((ListView) findViewById(R.id.edit_tv_channels_dslv)).getAdapter();
        List<VSChannel> edited = new ArrayList<VSChannel>();
        for (int i = 0; i < adapter.getCount(); i++)
            edited.add((VSChannel) adapter.getItem(i));

        List<VSChannel> channels = ChannelSourceHandler.channelArray.getChannelList();
        channels.clear();
        channels.addAll(edited);
        ChannelSourceHandler.saveSatelliteChannels(this);

        Intent intent = new Intent(this, CoreMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
