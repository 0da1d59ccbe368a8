/*
 * Mutable key of a favourite as ApiClient stores and reads it; streamId is an int here, while the
 * streams table keeps stream ids as text.
 */
package com.torranex.elitetviptvbox.model;

/** A favourite channel: its category and stream id. */
public class ChannelSummary {
    private String categoryId;
    private int streamId;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }
}
