/*
 * Subclass with no changes, so it opens the same channels.db file and the same tables.
 */
package com.torranex.elitetviptvbox.model.database;

import android.content.Context;

/** Another name for the channel store, as LoginActivity uses it. */
public class ChannelDataStore extends ChannelDatabase {
    public ChannelDataStore(Context context) {
        super(context);
    }
}
