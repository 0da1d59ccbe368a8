/*
 * Immutable guide row: ChannelDatabase.replaceAll stores end in the stop column and getEpgPrograms
 * rebuilds the row from it. The times stay as text until DialogUtils.toEpochMillis parses them.
 */
package com.torranex.elitetviptvbox.model.epg;

/** One programme of a channel's guide; start and end are XMLTV times ("yyyyMMddHHmmss Z"). */
public class EpgProgram {
    private final String channelId, start, end, title;

    public EpgProgram(String channelId, String start, String end, String title) {
        this.channelId = channelId;
        this.start = start;
        this.end = end;
        this.title = title;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }
}
