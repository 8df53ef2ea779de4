/*
 * Checks the records, settings, help and about screens of the main menu. All three tests share one
 * game and the menu screen fetched once before them. Each test must end back on the main menu,
 * -16, because the next one counts its RIGHT presses from there; a test that fails midway leaves
 * the others off by that.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Records, settings, help and about: each test starts and ends on the main menu. */
public class MenusScreensTest {
    /**
     * Holds the menu screen object whose fields the tests read by name.
     */
    private static Object menus;

    @BeforeClass
    public static void start() throws Exception {
        menus = Phone.get(Phone.toMenu(), "menuScreen");
    }

    /**
     * Reads a named int field of the menu screen.
     */
    private static int field(String name) throws Exception {
        return ((Integer) Phone.get(menus, name)).intValue();
    }

    @Test
    public void recordsShowEachWorldsTableAndTheStatisticsPageScrollsARowAPress() throws Exception {
        Phone.tap(Phone.RIGHT, 3);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("records", -23, Phone.menu());
        // Four RIGHTs pass three world tables and the special route to the statistics page,
        // selection 4.
        Phone.tap(Phone.RIGHT, 4);
        assertEquals("past the three worlds and the special route: statistics", 4, field("selection"));
        Phone.tap(Phone.DOWN, 1);
        assertEquals("one row down", 1, field("scrollPos"));
        Phone.tap(Phone.DOWN, 3);
        // Eight counters with five visible allow at most 8 - 5 = 3 rows of scroll, so four DOWNs
        // stop at 3.
        assertEquals("8 counters, 5 visible: stops at the last", 3, field("scrollPos"));
        Phone.tap(Phone.UP, 1);
        assertEquals(2, field("scrollPos"));
        Phone.tap(Phone.RIGHT_SOFT, 1);
        assertEquals(-16, Phone.menu());
    }

    @Test
    public void settingsChangeTheSoundAndVolumeAndResetTheRecordsAfterTheConfirm() throws Exception {
        Phone.tap(Phone.RIGHT, 5);
        // FIRE opens the settings, and its first entry is the sound choice, -7.
        Phone.tap(Phone.FIRE, 2);
        assertEquals("sound on or off", -7, Phone.menu());
        // The choice applies while browsing, so RIGHT turns the sound off at once, and cancel
        // restores it.
        Phone.tap(Phone.RIGHT, 1);
        assertTrue("applied while choosing", !MonkeyCanvas.soundOn);
        Phone.tap(Phone.RIGHT_SOFT, 1);
        assertTrue("cancel puts it back", MonkeyCanvas.soundOn);
        // The choice is made again and accepted this time, which keeps the sound off and returns
        // to the settings list, -3.
        Phone.tap(Phone.FIRE, 1);
        Phone.tap(Phone.RIGHT, 1);
        Phone.tap(Phone.FIRE, 1);
        assertTrue("kept after OK", !MonkeyCanvas.soundOn);
        assertEquals(-3, Phone.menu());
        Phone.tap(Phone.RIGHT, 1);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("volume", -2, Phone.menu());
        Phone.tap(Phone.RIGHT, 2);
        // Two RIGHTs in the volume menu and FIRE give mode 2.
        Phone.tap(Phone.FIRE, 1);
        assertEquals(2, MonkeyCanvas.musicMode);
        // A nonzero record is set first, so the reset shows as 0.
        Phone.game.progress[0] = 1234;
        Phone.tap(Phone.RIGHT, 2);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("the confirm", -38, Phone.menu());
        // RIGHT moves the confirm to yes.
        Phone.tap(Phone.RIGHT, 1);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("yes resets the records", 0, Phone.game.progress[0]);
        assertEquals(-3, Phone.menu());
        Phone.tap(Phone.RIGHT_SOFT, 1);
        assertEquals(-16, Phone.menu());
    }

    @Test
    public void helpAndAboutTurnTheirPagesWithTheArrows() throws Exception {
        Phone.tap(Phone.RIGHT, 6);
        Phone.tap(Phone.FIRE, 1);
        // Help starts at text 226, and each page turn moves two texts, so the next page is 228.
        assertEquals("help", 226, field("rowTop"));
        Phone.tap(Phone.RIGHT, 1);
        assertEquals("next page", 228, field("rowTop"));
        Phone.tap(Phone.LEFT, 1);
        assertEquals("back", 226, field("rowTop"));
        Phone.tap(Phone.RIGHT_SOFT, 1);
        Phone.tap(Phone.RIGHT, 7);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("about", 222, field("rowTop"));
        Phone.tap(Phone.RIGHT, 1);
        // About stays on text 222 and pages by rowOffset, so paging shows up in the offset only.
        int second = field("rowOffset");
        assertTrue("the long text goes on", second > 0);
        Phone.tap(Phone.RIGHT, 5);
        assertEquals("about is one text", 222, field("rowTop"));
        // Ten LEFTs outnumber the six RIGHTs, and the offset stops at 0.
        Phone.tap(Phone.LEFT, 10);
        assertEquals("back to the first page", 0, field("rowOffset"));
        Phone.tap(Phone.RIGHT_SOFT, 1);
        assertEquals(-16, Phone.menu());
    }
}
