package com.welderia.vsgracenoteparser;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The channel lineup, and the parser of the EPG service's airings for some of its channels.
 */
public class VSChannelArray extends VSGNBase {

    /**
     * Earliest start first.
     */
    private static final Comparator<VSAiring> START_COMPARATOR = new Comparator<VSAiring>() {
        @Override
        public int compare(VSAiring lhs, VSAiring rhs) {
            return lhs.getStartDate().compareTo(rhs.getStartDate());
        }
    };

    /**
     * Iterating never throws ConcurrentModificationException, even while channels are added or
     * removed. Each change copies the whole list.
     */
    private final CopyOnWriteArrayList<VSChannel> channelList;

    public VSChannelArray(List<VSChannel> channels) {
        // Copies the list, but the channels in it are shared with the caller.
        channelList = new CopyOnWriteArrayList<VSChannel>(channels);
    }

    /** A copy holding copies of the channels, so parsing into it leaves the original unchanged. */
    public VSChannelArray(VSChannelArray channelArray) {
        channelList = new CopyOnWriteArrayList<VSChannel>();
        for (VSChannel channel : channelArray.getChannelList()) {
            channelList.add(new VSChannel(channel));
        }
    }

    public CopyOnWriteArrayList<VSChannel> getChannelList() {
        return channelList;
    }

    /**
     * Blocking: asks the EPG service for the airings between start and end of the channels with
     * the given EPG ids and puts them, in time order, in place of those channels' airings (a
     * channel the service does not know gets none). Other channels are left alone.
     */
    public VSGNBase.StatusCode parseWithGNIDs(Context context, ArrayList<String> gnids, Date start, Date end) {
        // Nothing is asked for, and no channel's airings change.
        if (gnids == null || gnids.isEmpty()) {
            return StatusCode.GNID_NOT_PRESENT;
        }
        StringBuilder ids = new StringBuilder();
        for (String gnid : gnids) {
            // The ids are joined with commas, e.g. GN1001 and GN1002 give "GN1001,GN1002". The
            // whole string is then URL-encoded, so each comma is sent as %2C.
            ids.append(ids.length() == 0 ? "" : ",").append(gnid);
        }
        String answer;
        try {
            // start and end are sent as epoch milliseconds.
            answer = fetch("/airings?ids=" + URLEncoder.encode(ids.toString(), "UTF-8")
                    + "&start=" + start.getTime() + "&end=" + end.getTime());
        } catch (IOException e) {
            Log.w("VSChannelArray", "EPG service unreachable: " + e);
            return StatusCode.CONNECTION_ERROR;
        }
        try {
            // Airings are cleared only after the answer has a channels array. A network error or
            // an unreadable answer leaves the old airings, but a bad entry further on leaves some
            // channels cleared and others partly filled.
            JSONArray answerChannels = new JSONObject(answer).getJSONArray("channels");
            for (VSChannel channel : channelList) {
                // A channel is cleared even when the answer has no entry for it, so an id the
                // service does not know ends with no airings.
                if (gnids.contains(channel.getGnID())) {
                    channel.getAirings().clear();
                }
            }
            for (int i = 0; i < answerChannels.length(); i++) {
                JSONObject answerChannel = answerChannels.getJSONObject(i);
                String gnid = answerChannel.getString("gnid");
                for (VSChannel channel : channelList) {
                    // Every lineup channel with this id is filled. An id the answer holds but was
                    // not asked for is ignored, and an id listed twice in the answer adds both
                    // sets.
                    if (gnid.equals(channel.getGnID()) && gnids.contains(gnid)) {
                        addAirings(channel, answerChannel);
                    }
                }
            }
        } catch (JSONException e) {
            Log.w("VSChannelArray", "EPG answer unreadable: " + e);
            return StatusCode.PARSE_ERROR;
        }
        return StatusCode.OK;
    }

    private static void addAirings(VSChannel channel, JSONObject answerChannel) throws JSONException {
        // The logo is optional. Without it the channel keeps its old image URL.
        if (answerChannel.has("logo")) {
            channel.setImgURL(answerChannel.getString("logo"));
        }
        JSONArray airings = answerChannel.getJSONArray("airings");
        for (int i = 0; i < airings.length(); i++) {
            JSONObject airing = airings.getJSONObject(i);
            ArrayList<VSCategory> categories = new ArrayList<VSCategory>();
            JSONArray categoryNames = airing.getJSONArray("categories");
            for (int j = 0; j < categoryNames.length(); j++) {
                // Categories keep the answer's order, so the first stays the main one.
                categories.add(new VSCategory(categoryNames.getString(j)));
            }
            // start and end are epoch milliseconds.
            channel.getAirings().add(new VSAiring(new VSProgram(airing.getString("title"), categories), channel,
                    new Date(airing.getLong("start")), new Date(airing.getLong("end"))));
        }
        // Collections.sort is stable, so airings with equal starts keep the answer's order.
        Collections.sort(channel.getAirings(), START_COMPARATOR);
    }

    /** The airings of the channels from fromIndex (inclusive) to toIndex (exclusive), channel by channel. */
    public List<VSAiring> getAllAiringsBetweenIndexes(int fromIndex, int toIndex) {
        List<VSAiring> airings = new ArrayList<VSAiring>();
        // Indexes are clamped, e.g. -2..100 on 36 channels covers 0..35. A fromIndex at or past
        // toIndex gives an empty list.
        for (int i = Math.max(fromIndex, 0); i < Math.min(toIndex, channelList.size()); i++) {
            airings.addAll(channelList.get(i).getAirings());
        }
        return airings;
    }
}
