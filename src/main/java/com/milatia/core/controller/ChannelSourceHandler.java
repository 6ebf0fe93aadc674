package com.milatia.core.controller;

import android.content.Context;
import android.util.Log;

import com.bush.milatia.R;
import com.welderia.supertvcommunicator.Mapper;
import com.welderia.supertvcommunicator.VSChannelFromTV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;
import com.welderia.vsgracenoteparser.VSChannel;
import com.welderia.vsgracenoteparser.VSChannelArray;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Where the channel lineup comes from: the connected TV's channel list mapped to EPG channels,
 * or, with no channel list from a TV (demo mode), the bundled satellite lineup (res/raw, lines
 * "number|name|EPG id") in the order last saved.
 */
public class ChannelSourceHandler {
    /**
     * The saved file lives in the app's private storage and, once written, is read in place of the
     * bundled lineup.
     */
    private static final String SAVED_SATELLITE_CHANNELS = "satellite_channels.txt";

    public static VSChannelArray channelArray = new VSChannelArray(new ArrayList<VSChannel>());
    public static boolean usingSatelliteChannels;

    /** Blocking (asks the TV and the EPG service): call off the UI thread. */
    public static void loadChannels(Context context) {
        ArrayList<VSChannelFromTV> tvChannels = VSSuperTVCommunicator.getInstance().getChannelList();
        // A null channel list and an empty one both fall back to the satellite lineup.
        if (tvChannels != null && !tvChannels.isEmpty()) {
            channelArray = new VSChannelArray(Mapper.getInstance().mapChannels(tvChannels));
            usingSatelliteChannels = false;
        } else {
            channelArray = new VSChannelArray(readSatelliteChannels(context));
            usingSatelliteChannels = true;
        }
    }

    /** Keeps the current order and numbers of the satellite lineup for the next loadChannels. */
    public static void saveSatelliteChannels(Context context) {
        StringBuilder text = new StringBuilder();
        for (VSChannel channel : channelArray.getChannelList()) {
            text.append(channel.getChannelNo()).append('|').append(channel.getName()).append('|')
                    .append(channel.getGnID() == null ? "" : channel.getGnID()).append('\n');
        }
        try {
            OutputStream out = context.openFileOutput(SAVED_SATELLITE_CHANNELS, Context.MODE_PRIVATE);
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.w("ChannelSourceHandler", "Satellite channels not saved: " + e);
        }
    }

    private static ArrayList<VSChannel> readSatelliteChannels(Context context) {
        ArrayList<VSChannel> channels = new ArrayList<VSChannel>();
        InputStream in;
        try {
            in = context.openFileInput(SAVED_SATELLITE_CHANNELS);
        } catch (FileNotFoundException e) {
            in = context.getResources().openRawResource(R.raw.satellite_channels);
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields: "5|Name|" splits into three, with
                // an empty EPG id. Without it, the line would have two fields and be skipped.
                String[] fields = line.split("\\|", -1);
                // Lines with any other number of fields are skipped.
                if (fields.length == 3) {
                    channels.add(new VSChannel(Integer.parseInt(fields[0]), fields[1], fields[2], null));
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.w("ChannelSourceHandler", "Satellite channels not read: " + e);
        }
        return channels;
    }
}
