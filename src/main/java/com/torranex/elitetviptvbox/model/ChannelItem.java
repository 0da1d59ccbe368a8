/*
 * Immutable row of the streams table joined with its category name; every field, num included, is
 * kept as text, just as ChannelDatabase reads it or the import supplies it.
 */
package com.torranex.elitetviptvbox.model;

/** A live channel or a movie, as the provider lists it. */
public class ChannelItem {
    /**
     * categoryName comes from a LEFT JOIN, so it is null for a stream whose category isn't stored.
     */
    private final String num, name, streamId, epgChannelId, streamIcon, categoryId, categoryName, extension;

    /**
     * The argument order matches the column order read in ChannelDatabase.queryStreams; swapping
     * two strings still compiles but mixes up the fields.
     */
    public ChannelItem(String num, String name, String streamId, String epgChannelId, String streamIcon,
                       String categoryId, String categoryName, String extension) {
        this.num = num;
        this.name = name;
        this.streamId = streamId;
        this.epgChannelId = epgChannelId;
        this.streamIcon = streamIcon;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.extension = extension;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getExtension() {
        return extension;
    }
}
