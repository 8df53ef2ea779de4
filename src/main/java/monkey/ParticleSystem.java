package monkey;

import javax.microedition.lcdui.Graphics;

import unnamed.Calc;

/**
 * Maintains a list of particles and supports particle
 * spawning. 
 */
public class ParticleSystem {

    /** An array storing particles' positions */
    private int[] posX, posY;

    /** An array storing particles' velocities */
    protected int[] velX, velY;

    /** An array storing particles' remaining life */
    protected int[] remaining;

    /** Total particle capacity */
    private int capacity;

    /** Source indices */
    private int[] sourceIndex;

    /** Particle kinds */
    protected int[] kind;

    /**
     * All per-particle arrays share this capacity; a slot is live while remaining is above 0.
     */
    public ParticleSystem(final int capacity) {
        this.capacity = capacity;

        posX = new int[capacity];
        posY = new int[capacity];
        velX = new int[capacity];
        velY = new int[capacity];
        remaining = new int[capacity];
        sourceIndex = new int[capacity];
        kind = new int[capacity];
    }

    /**
     * The number of particle spawn sources.
     */
    final static int PARTICLE_SOURCES = 10;

    private int[] startX = new int[PARTICLE_SOURCES];
    private int[] startY = new int[PARTICLE_SOURCES];

    private int[] areaWidth = new int[PARTICLE_SOURCES];
    private int[] areaHeight = new int[PARTICLE_SOURCES];

    private int[] interval = new int[PARTICLE_SOURCES];
    private int[] lifetime = new int[PARTICLE_SOURCES];

    private int[] nextTick = new int[PARTICLE_SOURCES];

    private int[] sourceKind = new int[PARTICLE_SOURCES];

    protected boolean[] active = new boolean[PARTICLE_SOURCES];

    private int[] repeatCount = new int[PARTICLE_SOURCES];

    private int head;

    private int clock;

    /**
     * Spawns a particle source.
     * 
     * @param srcX
     *            x of the area particles are spawned in
     * @param srcY
     *            y of the area particles are spawned in
     * @param width
     *            width of the spawn area
     * @param height
     *            height of the spawn area
     * @param maxLife
     *            max particle life
     * @param spawnInterval
     *            particle spawning interval
     * @param spawnCount
     *            number of spawns left, -1 for unlimited
     * @param particleKind
     *            particle kind
     * @return spawner id
     */
    public final int spawn(final int srcX, final int srcY, final int width, final int height, final int maxLife, final int spawnInterval, final int spawnCount, final int particleKind) {
        // Sources form a ring of PARTICLE_SOURCES slots; the eleventh spawn reuses the oldest slot
        // even if it is still active.
        head++;
        head %= PARTICLE_SOURCES;

        startX[head] = srcX;
        startY[head] = srcY;

        areaWidth[head] = width;
        areaHeight[head] = height;

        lifetime[head] = maxLife;

        interval[head] = spawnInterval;
        // The first batch comes one interval after the spawn.
        nextTick[head] = clock + spawnInterval;
        sourceKind[head] = particleKind;

        active[head] = true;
        repeatCount[head] = spawnCount;

        return head;
    }

    /**
     * Sets the position of a particle source.
     */
    public final void setPosition(final int idx, final int x, final int y) {
        startX[idx] = x;
        startY[idx] = y;
    }

    public final void update(final int deltaTime) {

        clock += deltaTime;

        // update particle postions
        for (int i = 0; i < capacity; i++) {
            if (remaining[i] > 0) {
                advance(i, deltaTime);
            }
        }

        for (int spawner = 0; spawner < PARTICLE_SOURCES; spawner++) {

            if (!active[spawner]) {
                continue;
            }

            if (nextTick[spawner] > clock) {
                continue;
            }

            // add new particles
            final int spawnCount;

            {
                final int spawnInterval = interval[spawner];
                final int elapsed = (clock - nextTick[spawner]);
                // Catches up on missed intervals, with at least one particle: interval 100 and 250
                // ms elapsed past nextTick gives 2. The interval must be nonzero because it
                // divides the elapsed time.
                spawnCount = elapsed / spawnInterval == 0 ? 1 : elapsed / spawnInterval;
            }

            for (int i = 0; i < spawnCount; i++) {
                // find an empty slot
                final int nextIdx;

                {
                    int nextFree = -1;
                    // Takes the first dead slot; when all are live the particle is dropped.
                    for (int j = 0; j < capacity; j++) {
                        if (remaining[j] <= 0) {
                            nextFree = j;
                            break;
                        }
                    }
                    nextIdx = nextFree;
                }

                if (nextIdx != -1) {
                    activate(nextIdx, spawner);
                }
            }
            // The next tick counts from now, so elapsed time left over from the catch-up is
            // discarded.
            nextTick[spawner] = clock + interval[spawner];
        }
    }

    // advance a single particle
    protected void advance(final int idx, final int deltaTime) {
        // Velocity is per second and deltaTime is in milliseconds: velX 20480 over 100 ms moves
        // 2048, half a unit with 12 fraction bits.
        posX[idx] += (velX[idx] * deltaTime) / 1000;
        posY[idx] += (velY[idx] * deltaTime) / 1000;
        remaining[idx] -= deltaTime;
    }

    // activate a new particle
    protected void activate(final int idx, final int spawner) {

        // -1 spawns forever; otherwise each particle uses one count, and the source is deactivated
        // on the first attempt after the count reaches 0.
        if (repeatCount[spawner] != -1) {
            if (repeatCount[spawner] == 0) {
                active[spawner] = false;
                return;
            }
            repeatCount[spawner]--;
        }

        // Source coordinates become fixed point with 12 fraction bits, the format positions are
        // kept in.
        final int startX = this.startX[spawner] << 12;
        final int startY = this.startY[spawner] << 12;
        final int areaWidth = this.areaWidth[spawner] << 12;
        final int areaHeight = this.areaHeight[spawner] << 12;
        final int maxLife = this.lifetime[spawner];

        posX[idx] = Calc.randomBetween(startX, startX + areaWidth);
        posY[idx] = Calc.randomBetween(startY, startY + areaHeight);

        // Life falls within the last 50 ms below maxLife, so particles from one source expire
        // close together.
        remaining[idx] = Calc.randomBetween(maxLife - 50, maxLife);

        // Each velocity component is up to 5 units per second either way, in 12-bit fixed point.
        velX[idx] = Calc.randomBetween(-20480, 20480);
        velY[idx] = Calc.randomBetween(-20480, 20480);

        sourceIndex[idx] = spawner;
        kind[idx] = this.sourceKind[spawner];
    }

    public final void render(final Graphics g) {
        for (int i = 0; i < capacity; i++) {
            if (remaining[i] > 0) {
                drawParticle(g, i, ScreenDrawer.fixedToInt(posX[i]), ScreenDrawer.fixedToInt(posY[i]));
            }
        }
    }

    /**
     * Draws a single live particle at the given screen position.
     * Override this to change how particles look.
     */
    protected void drawParticle(final Graphics g, final int i, final int x, final int y) {
        // default: a red square
        g.setColor(0xff0000);
        g.drawRect(x, y, 5, 5);
    }
}
