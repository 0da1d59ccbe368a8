/*
 * SQLite copy of the provider catalogue in three tables: categories, streams and epg. replaceAll
 * swaps the whole catalogue inside one transaction, so a failure partway through leaves the
 * previous import in place. The getters then query by category, channel number or stream id.
 * Stream reads share one SELECT built from STREAM_COLUMNS plus a WHERE clause from categoryWhere,
 * whose placeholders categoryArgs must fill in the same order.
 */
package com.torranex.elitetviptvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torranex.elitetviptvbox.model.ChannelGroup;
import com.torranex.elitetviptvbox.model.ChannelItem;
import com.torranex.elitetviptvbox.model.epg.EpgProgram;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's categories, streams (type "live" or "movie") and TV guide, as the last import
 * stored them. Category "0" means all categories and "-2" the streams with no category.
 */
public class ChannelDatabase extends SQLiteOpenHelper {
    /**
     * The LEFT JOIN keeps streams that have no matching category and gives them a null name;
     * matching on type as well stops a live category and a movie category with the same id from
     * both joining. A category id stored twice for one type returns each of its streams twice.
     */
    private static final String STREAM_COLUMNS = "s.num, s.name, s.stream_id, s.epg_channel_id, s.stream_icon, "
            + "s.category_id, c.category_name, s.extension FROM streams s LEFT JOIN categories c "
            + "ON c.category_id = s.category_id AND c.type = s.type";

    public ChannelDatabase(Context context) {
        // The schema comes from onCreate on a new file; onUpgrade changes nothing.
        super(context, "channels.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // insertCategories never sets lock_status, so the '0' default applies, and each import
        // resets every category to unlocked.
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, type TEXT, "
                + "lock_status TEXT NOT NULL DEFAULT '0')");
        db.execSQL("CREATE TABLE streams (num INTEGER, name TEXT, stream_id TEXT, epg_channel_id TEXT, "
                + "stream_icon TEXT, category_id TEXT, extension TEXT, type TEXT)");
        // Guide times are kept as XMLTV text, so ORDER BY start sorts them as strings, which
        // follows time order as long as the programmes share one zone offset.
        db.execSQL("CREATE TABLE epg (channel_id TEXT, start TEXT, stop TEXT, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Replaces everything stored with what an import downloaded, in one transaction. */
    public void replaceAll(List<ChannelGroup> liveCategories, List<ChannelItem> channels,
                           List<ChannelGroup> movieCategories, List<ChannelItem> movies, List<EpgProgram> programs) {
        // Every step uses this one connection, so all of them fall inside the transaction.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes first; without this step each import would add a second copy of every row.
            deleteAll(db);
            insertCategories(db, liveCategories, "live");
            insertCategories(db, movieCategories, "movie");
            insertStreams(db, channels, "live");
            insertStreams(db, movies, "movie");
            for (EpgProgram program : programs) {
                ContentValues values = new ContentValues();
                values.put("channel_id", program.getChannelId());
                values.put("start", program.getStart());
                values.put("stop", program.getEnd());
                values.put("title", program.getTitle());
                // insert returns -1 for a failed row instead of throwing, so such a row is skipped
                // without undoing the import.
                db.insert("epg", null, values);
            }
            // Reached only if nothing above threw; an exception skips this line, endTransaction
            // rolls back, and the old catalogue stays.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void insertCategories(SQLiteDatabase db, List<ChannelGroup> categories, String type) {
        for (ChannelGroup category : categories) {
            ContentValues values = new ContentValues();
            values.put("category_id", category.getId());
            values.put("category_name", category.getName());
            values.put("type", type);
            db.insert("categories", null, values);
        }
    }

    private static void insertStreams(SQLiteDatabase db, List<ChannelItem> streams, String type) {
        for (ChannelItem stream : streams) {
            ContentValues values = new ContentValues();
            // num goes in as text and the INTEGER column converts numeric text, e.g. '7' to 7, so
            // ORDER BY s.num puts 7 before 10; non-numeric text stays text and sorts after all the
            // numbers.
            values.put("num", stream.getNum());
            values.put("name", stream.getName());
            values.put("stream_id", stream.getStreamId());
            values.put("epg_channel_id", stream.getEpgChannelId());
            values.put("stream_icon", stream.getStreamIcon());
            values.put("category_id", stream.getCategoryId());
            values.put("extension", stream.getExtension());
            values.put("type", type);
            db.insert("streams", null, values);
        }
    }

    private static void deleteAll(SQLiteDatabase db) {
        // The order doesn't matter because the tables have no foreign keys.
        db.delete("categories", null, null);
        db.delete("streams", null, null);
        db.delete("epg", null, null);
    }

    public void clearData() {
        // Runs outside a transaction, so each of the three deletes commits on its own.
        deleteAll(getWritableDatabase());
    }

    public int getStreamCount() {
        // Counts live and movie rows together.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "streams");
    }

    /** The guide programmes of one channel, in time order. */
    public ArrayList<EpgProgram> getEpgPrograms(String epgChannelId) {
        ArrayList<EpgProgram> programs = new ArrayList<>();
        // A null epgChannelId throws IllegalArgumentException when it is bound; an id with no rows
        // gives an empty list.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT channel_id, start, stop, title FROM epg WHERE channel_id = ? ORDER BY start",
                new String[]{epgChannelId});
        while (cursor.moveToNext()) {
            programs.add(new EpgProgram(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3)));
        }
        cursor.close();
        return programs;
    }

    /** The lock status of each live category. */
    public ArrayList<CategoryItem> getCategoryLocks() {
        ArrayList<CategoryItem> locks = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT category_id, lock_status FROM categories WHERE type = ?", new String[]{"live"});
        while (cursor.moveToNext()) {
            locks.add(new CategoryItem(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return locks;
    }

    public int countLockedCategories() {
        // Counts locked rows of both types, unlike getCategoryLocks, which reads live categories
        // only.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "categories", "lock_status = ?",
                new String[]{"1"});
    }

    public ArrayList<ChannelGroup> getCategories() {
        ArrayList<ChannelGroup> categories = new ArrayList<>();
        // Only live categories, in the order the last import inserted them.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT category_id, category_name FROM categories WHERE type = ? ORDER BY rowid",
                new String[]{"live"});
        while (cursor.moveToNext()) {
            ChannelGroup category = new ChannelGroup();
            category.setId(cursor.getString(0));
            category.setName(cursor.getString(1));
            categories.add(category);
        }
        cursor.close();
        return categories;
    }

    private static String categoryWhere(String categoryId) {
        // '0' drops the category test, e.g. ('0', 'movie') gives every movie.
        if ("0".equals(categoryId)) {
            return "s.type = ?";
        }
        if ("-2".equals(categoryId)) {
            // '-2' collects the streams whose category_id is null or empty.
            return "s.type = ? AND (s.category_id IS NULL OR s.category_id = '')";
        }
        // Any other id is matched exactly, with type bound as the first argument.
        return "s.type = ? AND s.category_id = ?";
    }

    private static String[] categoryArgs(String categoryId, String type) {
        // The argument count must match categoryWhere's placeholders: one for '0' and '-2', two
        // otherwise, e.g. ('5', 'live') gives {'live', '5'}.
        return "0".equals(categoryId) || "-2".equals(categoryId)
                ? new String[]{type} : new String[]{type, categoryId};
    }

    public ArrayList<ChannelItem> getChannelsByCategory(String categoryId, String type) {
        return queryStreams(categoryWhere(categoryId), categoryArgs(categoryId, type));
    }

    public int countChannels(String categoryId, String type) {
        // Counts from streams alone, so unlike getChannelsByCategory it isn't inflated by
        // duplicate categories in the join.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM streams s WHERE " + categoryWhere(categoryId), categoryArgs(categoryId, type));
    }

    public ArrayList<ChannelItem> getChannelsByStreamId(int streamId) {
        // Matches live and movie streams alike; the int is bound as text against the TEXT column,
        // so 42 matches '42' but not '042'.
        return queryStreams("s.stream_id = ?", new String[]{String.valueOf(streamId)});
    }

    public ArrayList<ChannelItem> getChannelsByNumber(String num, String type) {
        // num is bound as text, and the INTEGER column's affinity turns '7' into 7 for the
        // comparison.
        return queryStreams("s.num = ? AND s.type = ?", new String[]{num, type});
    }

    /** The live channel that a favourite names, or null when it is no longer stored. */
    public ChannelItem findChannel(String categoryId, String streamId) {
        ArrayList<ChannelItem> found = queryStreams("s.type = ? AND s.stream_id = ? AND s.category_id = ?",
                new String[]{"live", streamId, categoryId});
        // If several rows share these keys, the first one in num order is returned.
        return found.isEmpty() ? null : found.get(0);
    }

    private ArrayList<ChannelItem> queryStreams(String where, String[] args) {
        ArrayList<ChannelItem> streams = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT " + STREAM_COLUMNS + " WHERE " + where + " ORDER BY s.num", args);
        while (cursor.moveToNext()) {
            // Indexes follow STREAM_COLUMNS; index 6 is the joined category_name.
            streams.add(new ChannelItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                    cursor.getString(7)));
        }
        cursor.close();
        return streams;
    }
}
