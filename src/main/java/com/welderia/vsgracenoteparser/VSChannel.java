package com.welderia.vsgracenoteparser;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A channel of the current lineup: its number and name, its EPG channel id (GnID; null or empty
 * when the EPG does not know it), its logo URL and the airings last parsed for it, in time order.
 */
public class VSChannel {

    /**
     * Ascending channel number. Integer.compare avoids the overflow that subtracting two numbers
     * could give.
     */
    public static final Comparator<VSChannel> VSCHANNELNOCOMPARATOR = new Comparator<VSChannel>() {
        @Override
        public int compare(VSChannel lhs, VSChannel rhs) {
            return Integer.compare(lhs.getChannelNo(), rhs.getChannelNo());
        }
    };

    /**
     * By name, ignoring case. A null name throws NullPointerException.
     */
    public static final Comparator<VSChannel> VSCHANNELNAMECOMPARATOR = new Comparator<VSChannel>() {
        @Override
        public int compare(VSChannel lhs, VSChannel rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    /**
     * Not final, because the satellite editor renumbers a channel in place.
     */
    private int channelNo;
    private final String name;
    private final String gnID;
    private String imgURL;
    /**
     * This one list is handed out by getAirings, and parsing clears and refills it in place.
     */
    private final ArrayList<VSAiring> airings = new ArrayList<VSAiring>();

    public VSChannel(int channelNo, String name, String gnID, String imgURL) {
        this.channelNo = channelNo;
        this.name = name;
        this.gnID = gnID;
        this.imgURL = imgURL;
    }

    /** A copy of the channel without its airings. */
    public VSChannel(VSChannel channel) {
        // Airings are not copied, so the copy starts with none. The strings are shared.
        this(channel.channelNo, channel.name, channel.gnID, channel.imgURL);
    }

    public int getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(int channelNo) {
        this.channelNo = channelNo;
    }

    public String getName() {
        return name;
    }

    public String getGnID() {
        return gnID;
    }

    public String getImgURL() {
        return imgURL;
    }

    void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    /** The airings of the last parsed window, in time order. */
    public ArrayList<VSAiring> getAirings() {
        return airings;
    }
}
