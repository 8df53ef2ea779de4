package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OnlineUploadTest {
    @Test
    public void aBestScoreOf0IsRefusedAndARealScoreIsSentAndTheReplyShown() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        Thread.sleep(1000); // the menu's first frames are slow; a quick press could fall between them
        select(game, 2);
        pressUntil(Phone.FIRE, () -> Phone.menu() != -16);
        assertEquals("the best score 0 cannot be uploaded", -48, Phone.menu());
        pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -16);

        // A best score comes from a finished challenge run; here the test sets it.
        game.score = 1234;
        select(game, 2);
        pressUntil(Phone.FIRE, () -> Phone.menu() != -16);
        assertEquals("the upload question", -45, Phone.menu());
        pressUntil(Phone.FIRE, () -> Phone.menu() == -47);
        assertEquals("积分上传成功，您的积分1234当前排名第1名", game.statusText);
        pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -45);
        pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -16);
        assertEquals(-16, Phone.menu());
    }

    /** Presses a key until the condition holds (a press that falls between two slow frames is lost). */
    private static void pressUntil(int key, Phone.Condition done) throws Exception {
        for (int i = 0; i < 10 && !done.holds(); i++) {
            Phone.press(key);
        }
    }

    /** Turns the main menu's wheel to option n (a press may be lost or repeated, so it checks). */
    private static void select(MonkeyCanvas game, int n) throws Exception {
        for (int i = 0; i < 12 && (Integer) Phone.get(Phone.get(game, "scenePlayer"), "selection") != n; i++) {
            Phone.press((Integer) Phone.get(Phone.get(game, "scenePlayer"), "selection") < n ? Phone.RIGHT : Phone.LEFT);
        }
    }
}
