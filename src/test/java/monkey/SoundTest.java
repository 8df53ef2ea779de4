package monkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.SoundPlayer;

public class SoundTest {
    @Test
    public void menuAndLevelQueueTheirMusicAtTheModesVolumeAndPlayGoesOnWithoutAnAudioDevice() throws Exception {
        MonkeyCanvas game = Phone.start(240, 320);
        Phone.waitFor("the sound question", () -> GameEngine.screenState == 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the splash", () -> GameEngine.screenState == 7);
        // This machine has no audio device: the menu music's Player fails to be made (for
        // seconds) while the splash waits, and a key held for a second still leads on.
        Thread.sleep(300);
        game.keyPressed(Phone.FIRE);
        for (int i = 0; i < 30 && GameEngine.screenState == 7; i++) {
            Thread.sleep(50);
        }
        game.keyReleased(Phone.FIRE);
        Phone.waitFor("the main menu", () -> GameEngine.screenState == 8 && Phone.menu() == -16);
        assertQueued(game, Tables.musicIds[0], Tables.menuMusic);

        java.lang.reflect.Field volume = SoundPlayer.class.getDeclaredField("waitVolume");
        volume.setAccessible(true);
        volume.setInt(game.audio, -1);
        while (Phone.menu() != -33) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 1-1 in play", () -> GameEngine.screenState == 9 && Racer.state == 2);
        assertEquals("world 1", 1, MonkeyCanvas.category);
        assertQueued(game, Tables.musicIds[1], Tables.stageMusic);
        assertTrue("gone silent", (Boolean) Phone.get(game.audio, "silent"));
    }

    /** The batch holds the music, then the effects, and the last request is the music at mode 2's volume. */
    private static void assertQueued(MonkeyCanvas game, long music, long[] effects) throws Exception {
        long[] ids = (long[]) Phone.get(game.audio, "ids");
        assertEquals("music in slot 0", music, ids[0]);
        assertArrayEquals("effects in slots 1..", effects, java.util.Arrays.copyOfRange(ids, 1, 1 + effects.length));
        assertEquals("music mode 2", 2, MonkeyCanvas.musicMode);
        assertEquals("volume", SoundPlayer.volumes[2], Phone.get(game.audio, "waitVolume"));
        assertEquals("looped", -1, Phone.get(game.audio, "waitLoops"));
    }
}
