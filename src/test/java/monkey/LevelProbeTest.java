package monkey;

import org.junit.Test;

import unnamed.GameEngine;

public class LevelProbeTest {
    @Test
    public void probe() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        while (GameEngine.screenState == 8) Phone.press(Phone.FIRE);
        for (int k = 0; k < 3; k++) {
        Phone.waitFor("the intro", () -> GameEngine.screenState == 9 && Racer.state == 1);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ball on the bar", () -> Racer.state == 2 && level.getElapsed2() > 1500 && level.contactMode == 1);
        int y = Geometry.origin.y;
        game.keyPressed(Phone.FIRE); Thread.sleep(100); game.keyReleased(Phone.FIRE);
        Thread.sleep(100);
        System.out.println("JUMP " + ((y - Geometry.origin.y) >> 12) + " mv " + level.isMoving + " fuel " + level.fuel);
        Phone.waitFor("the ball on the bar", () -> level.contactMode == 1 && Geometry.origin.y >= y - 4096);
        Thread.sleep(300);
        new Thread(() -> { for (int i = 0; i < 80; i++) { System.out.println(" J st " + Racer.state + " pos " + (Geometry.origin.x >> 12) + "," + (Geometry.origin.y >> 12) + " cm " + level.contactMode + " mv " + level.isMoving + " fuel " + level.fuel + " pts " + Racer.points); try { Thread.sleep(50); } catch (Exception e) { } } }).start();
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the ball to roll", () -> Geometry.origin.x > 365 << 12);
        game.keyReleased(Phone.RIGHT);
        Phone.waitFor("off the end", () -> Geometry.origin.x > Integer.getInteger("gx", 405) << 12);
        game.keyPressed(Phone.FIRE);
        Thread.sleep(100);
        game.keyReleased(Phone.FIRE);
        System.out.println("FIRE");
        Phone.waitFor("end", () -> Racer.state == 4 || Racer.state == 3);
        System.out.println("END " + Racer.state);
        Phone.waitFor("x", () -> Racer.state == 8 || Racer.state == 12);
        if (Racer.state == 12) break;
        }
    }
}
