package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.ItemTable;

public class LoaderTest {
    @Test
    public void startupPreloadEndsIdleWithEachKindCachedAndAnIdWithNoEntryStopsTheLoop() throws Exception {
        Phone.start(240, 320);
        Phone.waitFor("the sound question", () -> GameEngine.screenState == 3);
        // The start's list: the archive read (handler 0), then the preloads.
        ItemTable loader = GameEngine.loader;
        long[] ids = Tables.preloadIds;
        assertEquals(-4294967296L, loader.getQueue()[0]);
        assertEquals("idle", 2, loader.status());
        assertEquals(100, loader.getProgress());
        assertNotNull("font", loader.getSprite(ids[0]));
        assertNotNull("font", loader.getSprite(ids[1]));
        assertNotNull("cursor strip", loader.getImage(ids[2]));
        assertEquals("23 constants", 184, loader.getBytes(ids[3]).length);
        assertEquals("45 track rows", 90, loader.getBytes(ids[4]).length);
        assertNotNull("title", loader.getImage(ids[5]));
        assertNotNull("loading tile", loader.getImage(ids[6]));

        // A real offset under a key the archive does not hold there: update() returns -1, and
        // the loop releases the loader and goes to state 12.
        long missing = (Tables.preloadIds[5] & 0xFFFFFFFF00000000L) | 12345;
        assertEquals(0, loader.startLoad(new long[] {missing}));
        Phone.waitFor("the loop's failure state", () -> GameEngine.screenState == 12);
    }
}
