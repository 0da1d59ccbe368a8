/*
 * SQLite store of favourite streams, kept in its own file apart from channels.db and keyed by
 * stream id, category id and type. Nothing enforces uniqueness, so adding the same favourite twice
 * makes two rows, and removeFavourite then deletes both. findFavourites works as an existence
 * check, and getFavourites lists one type in the order its favourites were added.
 */
package com.torranex.elitetviptvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torranex.elitetviptvbox.model.ChannelSummary;

import java.util.ArrayList;

/** The favourites store: one row per favourite stream, category and type ("live" or "movie"). */
public class ApiClient extends SQLiteOpenHelper {
    public ApiClient(Context context) {
        // Version 1 with an empty onUpgrade, so the table only ever comes from onCreate on a new
        // file.
        super(context, "favourites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favourites (stream_id INTEGER, category_id TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addFavourite(ChannelSummary favourite, String type) {
        ContentValues values = new ContentValues();
        values.put("stream_id", favourite.getStreamId());
        values.put("category_id", favourite.getCategoryId());
        values.put("type", type);
        // There is no check for an existing row; callers use findFavourites first when duplicates
        // matter.
        getWritableDatabase().insert("favourites", null, values);
    }

    public void removeFavourite(int streamId, String categoryId, String type) {
        // The stream id is bound as text, and the INTEGER column's affinity makes 42 match '42'. A
        // null categoryId or type throws IllegalArgumentException when it is bound.
        getWritableDatabase().delete("favourites", "stream_id = ? AND category_id = ? AND type = ?",
                new String[]{String.valueOf(streamId), categoryId, type});
    }

    public ArrayList<ChannelSummary> findFavourites(int streamId, String categoryId, String type) {
        return query("stream_id = ? AND category_id = ? AND type = ?",
                new String[]{String.valueOf(streamId), categoryId, type});
    }

    public ArrayList<ChannelSummary> getFavourites(String type) {
        return query("type = ?", new String[]{type});
    }

    private ArrayList<ChannelSummary> query(String where, String[] args) {
        ArrayList<ChannelSummary> favourites = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("favourites", new String[]{"stream_id", "category_id"},
                where, args, null, null, "rowid");
        while (cursor.moveToNext()) {
            ChannelSummary favourite = new ChannelSummary();
            // Column indexes follow the projection: 0 is stream_id and 1 is category_id.
            favourite.setStreamId(cursor.getInt(0));
            favourite.setCategoryId(cursor.getString(1));
            favourites.add(favourite);
        }
        cursor.close();
        return favourites;
    }

    public void clearData() {
        // Deletes every row, whatever its type.
        getWritableDatabase().delete("favourites", null, null);
    }
}
