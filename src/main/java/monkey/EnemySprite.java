/*
 * Runs a pool of particles keyed by kind. activate gives each new particle a random velocity
 * within its kind's bounds. advance accelerates kind 0 downward before the parent step.
 * drawParticle picks a frame from the particle's age. spawn forwards one config row and the type
 * to the parent spawn. setSprites must be called first, because drawParticle draws straight from
 * the sheet.
 */
package monkey;

import javax.microedition.lcdui.Graphics;

import unnamed.Calc;
import unnamed.GlyphSheet;

public final class EnemySprite extends ParticleSystem {
    public static final int[][] config = {{10, 10, 2000, 50, 30}, {30, 30, 1000, 20, 50}, {15, 15, 500, 50, 5}, {30, 5, 500, 1, 20}, {40, 40, 500, 20, 40}, {60, 60, 500, 20, 40}};
    /**
     * Rows are {minX, maxX, minY, maxY} per kind, and activate multiplies each by 4096.
     */
    private static int[][] velocityBounds = {{-75, 75, -75, 0}, {-25, 25, -10, 10}, {-50, 50, -50, 50}, {-150, 150, -50, 50}, {0, 0, 0, 0}, {-75, 75, -75, 75}};
    private static int[] flags = {1, 1, 1, 1, 1, 1, 0, 0};
    /**
     * Animation a covers frames frameStarts[a] up to frameStarts[a + 1] - 1, so this table has one
     * entry more than there are animations.
     */
    private static int[] frameStarts = {0, 5, 9, 14, 17, 22, 28, 31, 34};
    private static int[][] frameSeqs = {{6, 7, 4, 5, 2}, {4, 5, 2, 2}, {4, 5, 2, 2}, {2, 2, 4}, {2, 2, 4}, {2, 2, 4}};
    private GlyphSheet sprites;

    public EnemySprite(int count) {
        super(100);
    }

    protected final void activate(int index, int spawner) {
        super.activate(index, spawner);
        int minX = 4096 * velocityBounds[this.kind[index]][0];
        int maxX = 4096 * velocityBounds[this.kind[index]][1];
        int minY = 4096 * velocityBounds[this.kind[index]][2];
        int maxY = 4096 * velocityBounds[this.kind[index]][3];
        int vx = Calc.randomBetween(minX, maxX);
        int vy = Calc.randomBetween(minY, maxY);
        this.velX[index] = vx;
        this.velY[index] = vy;
    }

    protected final void advance(int index, int elapsed) {
        switch(this.kind[index]) {
            case 0:
                // Example: elapsed 40 adds 4096, which is 1.0 with 12 fraction bits.
                this.velY[index] += elapsed * 102400 / 1000;
        }

        super.advance(index, elapsed);
    }

    protected final void drawParticle(Graphics graphics, int index, int x, int y) {
        int kindIndex = this.kind[index];
        int lifetime = config[kindIndex][2];
        // Age counts up from 0 as remaining counts down from the kind's lifetime in config column
        // 2.
        int age = lifetime - this.remaining[index];
        // Example: kind 0 lists five animations, so particle 7 takes entry 2, which is animation
        // 4.
        int seqPos = index % frameSeqs[kindIndex].length;
        int anim = frameSeqs[kindIndex][seqPos];
        int stretch = flags[anim];
        int start = frameStarts[anim];
        int end = frameStarts[anim + 1] - 1;
        int span = end - start;
        int frame;
        // flag 0 cycles every 500 units, otherwise the frames spread over the lifetime
        if (stretch == 0) {
            // Example: animation 6 starts at 28 with span 2, so age 1200 gives 1200 / 500 % 2 + 28
            // = 28.
            frame = age / 500 % span + start;
        } else {
            // Example: animation 2 starts at 9 with span 4, so lifetime 500 and age 250 give 250 *
            // 4 / 500 + 9 = 11.
            frame = age * span / lifetime + start;
        }

        this.sprites.draw(graphics, x, y, frame);
    }

    public final int spawn(int x, int y, int type) {
        return this.spawn(x, y, config[type][0], config[type][1], config[type][2], config[type][3], config[type][4], type);
    }

    public final void setSprites(GlyphSheet sprites) {
        this.sprites = sprites;
    }
}
