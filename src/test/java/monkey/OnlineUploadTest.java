package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OnlineUploadTest {
    @Test
    public void aBestScoreOf0IsRefusedAndARealScoreIsSentAndTheReplyShown() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        Thread.sleep(1000); // the menu's first frames are slow; a quick press could fall between them
        Phone.selectOption(game, 2);
        Phone.pressUntil(Phone.FIRE, () -> Phone.menu() != -16);
        assertEquals("the best score 0 cannot be uploaded", -48, Phone.menu());
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -16);

        // A best score comes from a finished challenge run; here the test sets it.
        game.score = 1234;
        Phone.selectOption(game, 2);
        Phone.pressUntil(Phone.FIRE, () -> Phone.menu() != -16);
        assertEquals("the upload question", -45, Phone.menu());
        Phone.pressUntil(Phone.FIRE, () -> Phone.menu() == -47);
        assertEquals("积分上传成功，您的积分1234当前排名第1名", game.statusText);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -45);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -16);
        assertEquals(-16, Phone.menu());
    }
}
