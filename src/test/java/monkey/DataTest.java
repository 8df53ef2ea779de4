/*
 * Checks that every archive entry the game code asks for loads as the kind its callers read it as,
 * and that every text id the code reads exists and is non-empty. The ids are sorted into sprite
 * sheets, raw byte blocks and images. All of them are queued in one load, which must finish
 * without a failure. Each id is then read back through the matching getter. Finally the test
 * builds a list of text ids from literals and from the level, track and menu tables, and looks up
 * each one in ItemTable.strings.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.ItemTable;

public class DataTest {
    @Test
    public void everyTableIdLoadsAsTheKindItsCallersReadAndEveryTextTheCodeReadsIsThere() throws Exception {
        Phone.toMenu();
        // Each group holds the ids read through one getter: getSprite, getBytes or getImage. pick
        // takes only those entries of the mixed tables whose kind matches the group.
        long[] sheets = ids(pick(Tables.menuImages, 5), pick(Tables.preloadIds, 0, 1), Tables.heroSprites,
                Tables.episodeRes0, Tables.episodeRes1, Tables.episodeRes2, pick(Tables.commonResources, 1, 2, 4, 8, 10));
        long[] bytes = ids(Tables.musicIds, Tables.stageMusic, Tables.menuMusic, Tables.levelResources, pick(Tables.preloadIds, 3, 4));
        long[] images = ids(pick(Tables.menuImages, 1, 2, 3, 4, 6), pick(Tables.preloadIds, 2, 5, 6), Tables.levelImages,
                pick(Tables.commonResources, 0, 3, 5, 6, 7, 9, 11, 12, 15, 16, 17, 18, 19, 20));
        // One queue holds all three groups, so a single pass over the archive covers every id. A
        // return of 0 means the load was accepted.
        assertEquals(0, GameEngine.loader.startLoad(ids(sheets, bytes, images)));
        // Status 2 is the idle end of the load and screen state 12 is the loop's failure state.
        // Either one ends the wait, so a bad entry fails fast instead of running into the timeout.
        // The next assertion tells the two apart.
        Phone.waitFor("the whole archive", () -> GameEngine.loader.status() == 2 || GameEngine.screenState == 12);
        assertEquals("no entry failed", 8, GameEngine.screenState);
        for (long id : sheets) assertNotNull("sheet " + id, GameEngine.loader.getSprite(id));
        for (long id : bytes) assertNotNull("bytes " + id, GameEngine.loader.getBytes(id));
        for (long id : images) assertNotNull("image " + id, GameEngine.loader.getImage(id));

        // Texts: the literals in the code, the ranges it adds to (players, levels, help pages, music
        // modes), the hints the track table names, and every menu's title, soft keys and options.
        StringBuilder texts = new StringBuilder("1 2 3 4 5 6 7 8 9 11 12 14 16 17 18 19 22 23 27 28 29 31 35 36 38 39 40 46 48 49 50"
                + " 51 55 58 59 61 62 79 85 95 96 97 98 100 101 102 103 104 105 106 107 108 109 114 121 122 128 129 130 131 132"
                + " 133 134 135 151 152 159 163 164 165 166 167 168 169 170 171 172 174 175 176 124 125 126 127 137 138 139 140"
                + " 222 223 226 227 228 229 230 231 232 233 234 235 236 237 238 239 252 253 254 255 256 257 258 259");
        // Each level has a title text at 177 plus its index, so level 0 reads text 177.
        for (int level = 0; level < Tables.levelResources.length; level++) texts.append(" " + (177 + level));
        // Column 2 of a track row names a hint, and -1 means none. For example, a hint of 3 adds
        // text 243.
        for (int[] row : Racer.trackData) if (row[2] != -1) texts.append(" " + (240 + row[2]));
        for (int[] row : GameScreen.stateTable) {
            // Columns 2, 3 and 5 of a state row hold text ids, and 0 means unused.
            for (int k : new int[] {2, 3, 5}) if (row[k] != 0) texts.append(" " + row[k]);
            // Column 8 counts the options. The texts of option i sit at column 11 + 3i, so three
            // options read columns 11, 14 and 17.
            for (int i = 0; i < row[8]; i++) texts.append(" " + row[11 + 3 * i]);
        }
        // The list starts without a space and each append adds one leading space, so the split
        // yields no empty tokens.
        for (String id : texts.toString().split(" ")) {
            String text = ItemTable.strings[Integer.parseInt(id)].getText();
            assertTrue("text " + id, text != null && text.length() > 0);
        }
    }

    /**
     * Copies the chosen entries in the order the indexes are given. An index past the table's end
     * throws.
     */
    private static long[] pick(long[] table, int... indexes) {
        long[] ids = new long[indexes.length];
        for (int i = 0; i < ids.length; i++) ids[i] = table[indexes[i]];
        return ids;
    }

    /**
     * Joins the tables in argument order and keeps duplicates.
     */
    private static long[] ids(long[]... tables) {
        java.util.List<Long> all = new java.util.ArrayList<Long>();
        for (long[] table : tables) for (long id : table) all.add(id);
        long[] ids = new long[all.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = all.get(i);
        return ids;
    }
}
