/*
 * Plays a two-player party in which each player picks a monkey. Player 1 wins the first level, and
 * player 2 then plays the same level and falls. The test checks that turns alternate, that player
 * 1 goes on to the next level, and that only player 2 lost a life.
 */
package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Billing;

public class ModePartyTest {
    @Test
    public void twoPlayersTakeTurnsAndAFallCostsOnlyThatPlayerALife() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        GameScreen menus = (GameScreen) Phone.get(game, "menuScreen");
        Phone.holdUntil(Phone.LEFT_SOFT, "the modes", () -> Phone.menu() == -28);
        Phone.holdUntil(Phone.RIGHT, "party", () -> menus.selection == 1);
        // The player menu is -37; RIGHT picks two players. Each player then chooses a monkey, and
        // stackTop 1 marks player 2's choice.
        Phone.holdUntil(Phone.LEFT_SOFT, "the players", () -> Phone.menu() == -37);
        Phone.holdUntil(Phone.RIGHT, "two players", () -> menus.selection == 1);
        Phone.holdUntil(Phone.LEFT_SOFT, "player 1's monkey", () -> Phone.menu() == -9);
        Phone.holdUntil(Phone.LEFT_SOFT, "player 2's monkey", () -> menus.stackTop == 1);
        Phone.holdUntil(Phone.RIGHT, "another monkey", () -> menus.selection == 1);
        Phone.holdUntil(Phone.LEFT_SOFT, "the worlds", () -> Phone.menu() == -5);
        Phone.holdUntil(Phone.LEFT_SOFT, "the party", () -> Racer.state == 1);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        // Mode 2 is the party mode in this run.
        assertEquals(2, level.mode);
        // levelIndex is the player whose turn it is, counting from 0.
        assertEquals("player 1's turn", 0, level.levelIndex);
        assertEquals("landed", 4, Phone.playLevel(Phone.RIGHT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        // After player 1's level-end menu, FIRE starts player 2's turn.
        Phone.holdUntil(Phone.FIRE, "player 2's turn", () -> Racer.state == 1);
        assertEquals(1, level.levelIndex);
        assertEquals("player 2's monkey", 1, level.getCharacter());
        assertEquals("on the same level", 0, level.trackIndex);
        assertEquals("fell", 3, Phone.playLevel(Phone.LEFT));
        Phone.waitFor("player 1's next turn", () -> Racer.state == 1);
        assertEquals(0, level.levelIndex);
        // Player 1 moves on to track 1, while player 2 played track 0.
        assertEquals("on the next level", 1, level.trackIndex);
        assertEquals("player 1 kept the lives", 3, level.lives);
        // Row 1, column 2 of levelTable holds player 2's lives: 3 minus the fall.
        assertEquals("player 2 lost one", 2, GameScene.levelTable[1][2]);
    }
}
