/*
 * Tests ChannelDatabase's category, number, stream-id, lock and guide queries, plus ApiClient's
 * favourites, against what a real import stored. The provider starts once for the class and stops
 * after the last test. The import runs again before every test.
 */
package com.torranex.elitetviptvbox.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torranex.elitetviptvbox.StandIns;
import com.torranex.elitetviptvbox.model.ChannelItem;
import com.torranex.elitetviptvbox.model.ChannelSummary;
import com.torranex.elitetviptvbox.model.epg.EpgProgram;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The queries the screens rest on, over what an import of the provider stand-in stored. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDatabaseTest {
    private static HttpServer provider;
    private ChannelDatabase database;

    @Before
    public void setUp() throws Exception {
        // Static so that one server serves every test; only the first setUp starts it.
        if (provider == null) {
            provider = StandIns.provider();
        }
        StandIns.importAll(provider);
        database = new ChannelDatabase(RuntimeEnvironment.getApplication());
    }

    @AfterClass
    public static void stopProvider() {
        provider.stop(0);
    }

    /**
     * Joins the stream numbers with spaces, for example "1 2 3 4", so a whole query result is
     * compared in one assertion.
     */
    private static String numbers(ArrayList<ChannelItem> items) {
        StringBuilder numbers = new StringBuilder();
        for (ChannelItem item : items) {
            numbers.append(item.getNum()).append(' ');
        }
        return numbers.toString().trim();
    }

    @Test
    public void categoriesSelectAllOneOrTheUncategorisedStreamsOfAType() {
        // Category "0" selects every stream of a type, a category id selects its own streams, and
        // "-2" selects those with no category. The imported data has four live streams, two of
        // them in category 1 and number 4 in none, plus two movies.
        assertEquals("1 2 3 4", numbers(database.getChannelsByCategory("0", "live")));
        assertEquals("1 2", numbers(database.getChannelsByCategory("1", "live")));
        assertEquals("4", numbers(database.getChannelsByCategory("-2", "live")));
        assertEquals(1, database.countChannels("-2", "live"));
        assertEquals("1 2", numbers(database.getChannelsByCategory("0", "movie")));
        assertEquals("News", database.getChannelsByCategory("1", "live").get(0).getCategoryName());
        assertEquals(2, database.getCategories().size());
    }

    @Test
    public void streamsAreFoundByNumberAndByStreamId() {
        assertEquals("Sports One", database.getChannelsByNumber("3", "live").get(0).getName());
        assertEquals("The Long Chase", database.getChannelsByNumber("1", "movie").get(0).getName());
        assertEquals("News Two", database.getChannelsByStreamId(102).get(0).getName());
        // findChannel takes a category id and a stream id, and returns null when the stream is not
        // in that category.
        assertEquals("102", database.findChannel("1", "102").getStreamId());
        assertNull(database.findChannel("2", "102"));
    }

    @Test
    public void aLockedCategoryIsCountedAndReported() {
        assertEquals(0, database.countLockedCategories());
        // Sets the flag straight in the categories table. The reports then give "1" for category 2
        // and "0" for every other category.
        database.getWritableDatabase().execSQL("UPDATE categories SET lock_status = '1' WHERE category_id = '2'");
        assertEquals(1, database.countLockedCategories());
        for (CategoryItem lock : database.getCategoryLocks()) {
            assertEquals(lock.getCategoryId().equals("2") ? "1" : "0", lock.getLockStatus());
        }
    }

    @Test
    public void theGuideOfAChannelComesInTimeOrderAndClearDataEmptiesEverything() {
        ArrayList<EpgProgram> programs = database.getEpgPrograms("news.one");
        assertEquals("Morning Headlines", programs.get(0).getTitle());
        for (int i = 1; i < programs.size(); i++) {
            // Each programme ends where the next begins, so the list comes back in time order with
            // no gap.
            assertEquals(programs.get(i - 1).getEnd(), programs.get(i).getStart());
        }
        assertTrue(database.getStreamCount() > 0);
        // clearData through ChannelDataStore leaves this database with no streams.
        new ChannelDataStore(RuntimeEnvironment.getApplication()).clearData();
        assertEquals(0, database.getStreamCount());
    }

    @Test
    public void favouritesAreKeptPerType() {
        ApiClient favourites = new ApiClient(RuntimeEnvironment.getApplication());
        ChannelSummary favourite = new ChannelSummary();
        favourite.setCategoryId("1");
        favourite.setStreamId(101);
        // A favourite is matched by stream id, category id and type. Removing it under the wrong
        // type leaves it in place.
        favourites.addFavourite(favourite, "live");
        assertEquals(1, favourites.findFavourites(101, "1", "live").size());
        assertEquals(0, favourites.findFavourites(101, "1", "movie").size());
        assertEquals(0, favourites.getFavourites("movie").size());
        favourites.removeFavourite(101, "1", "movie");
        assertEquals(101, favourites.getFavourites("live").get(0).getStreamId());
        favourites.removeFavourite(101, "1", "live");
        assertEquals(0, favourites.getFavourites("live").size());
    }
}
