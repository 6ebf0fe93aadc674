package com.welderia.supertvcommunicator;

import android.util.Log;

import com.welderia.vsgracenoteparser.VSChannel;
import com.welderia.vsgracenoteparser.VSGNBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the TV's channels to EPG channels (EPG id and logo) through the EPG service's channel
 * lookup by name.
 */
public class Mapper {
    private static Mapper instance;

    public static synchronized Mapper getInstance() {
        if (instance == null) {
            instance = new Mapper();
        }
        return instance;
    }

    /**
     * Blocking. The TV's channels in the TV's order and numbers; a channel the EPG service does
     * not know (every channel, when the service can't be reached) gets no EPG id.
     */
    public ArrayList<VSChannel> mapChannels(List<VSChannelFromTV> tvChannels) {
        // Keyed by the name the service returns; with duplicate names, the later entry wins.
        HashMap<String, JSONObject> found = new HashMap<String, JSONObject>();
        try {
            StringBuilder query = new StringBuilder();
            for (VSChannelFromTV tvChannel : tvChannels) {
                // All names go in one request, each URL-encoded. Example: names "A" and "B&C" give
                // "?name=A&name=B%26C".
                query.append(query.length() == 0 ? "?" : "&").append("name=")
                        .append(URLEncoder.encode(tvChannel.getName(), "UTF-8"));
            }
            JSONArray answer = new JSONArray(VSGNBase.fetch("/channels" + query));
            for (int i = 0; i < answer.length(); i++) {
                found.put(answer.getJSONObject(i).getString("name"), answer.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            Log.w("Mapper", "EPG channel lookup failed: " + e);
        }
        ArrayList<VSChannel> channels = new ArrayList<VSChannel>();
        for (VSChannelFromTV tvChannel : tvChannels) {
            JSONObject match = found.get(tvChannel.getName());
            // The TV's number and name are kept; a missing "gnid" or "logo" becomes null.
            channels.add(new VSChannel(tvChannel.getChannelNo(), tvChannel.getName(),
                    match == null ? null : match.optString("gnid", null), match == null ? null : match.optString("logo", null)));
        }
        return channels;
    }
}
