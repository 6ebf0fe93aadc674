/*
 * Pairs a VSProgram with the VSChannel showing it and its start and end; VSChannelArray creates
 * these from the EPG answer and sorts each channel's list by start date.
 */
package com.welderia.vsgracenoteparser;

import java.util.Date;

/**
 * One showing of a programme on a channel, from its start to its end.
 */
public class VSAiring {
    private final VSProgram program;
    private final VSChannel ownerChannel;
    private final Date startDate;
    private final Date endDate;

    /**
     * The Date objects and references are kept as passed, not copied.
     */
    public VSAiring(VSProgram program, VSChannel ownerChannel, Date startDate, Date endDate) {
        this.program = program;
        this.ownerChannel = ownerChannel;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public VSProgram getProgram() {
        return program;
    }

    public VSChannel getOwnerChannel() {
        return ownerChannel;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
