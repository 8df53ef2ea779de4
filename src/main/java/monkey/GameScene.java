package monkey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import unnamed.GameEngine;
import unnamed.InputState;
import unnamed.SoundPlayer;
import unnamed.Calc;

/**
 * Works almost entirely on inherited Racer fields (origin, grid, pointSpare, vertices, state,
 * time, ticks and others), which this class fills from level data and steps on each slice.
 */
public final class GameScene extends Racer {
    private static int[][] ranges;
    /**
     * Level stream shared by loadLevel and readInt24. It is set just before the cell records are
     * parsed, and readInt24 reads from whichever stream it holds at that moment.
     */
    private static DataInputStream dataStream;
    /**
     * Static, so its rows outlive a single scene object. initLevelTable creates one row of six
     * columns per entry, and the column meanings are listed in popLevel.
     */
    public static int levelTable[][];
    /**
     * Latches key 16 during play so a held key triggers the slide, stop or pause-time mark only
     * once. It clears on the first slice the key is up.
     */
    private boolean actionHeld;
    /**
     * Page of the pause menu: 0 for the first page and 1 for the confirm page opened by actions 16
     * and 40. Case 9 reads different action codes on each page.
     */
    public int subState;
    /**
     * Row index into menuActions. selectPressed moves it on fresh presses and never lets it go
     * below 0.
     */
    public int cursor;
    public int itemCount;
    public boolean loaded;
    /**
     * Camera position in the same 12-bit fixed point as origin. loadLevel starts it on the type-1
     * cell, and it is then moved by the intro flight, by free look and by the follow step at the
     * end of each slice.
     */
    private Point cameraPos;
    /**
     * Running average of the scaled frame time. Each update averages the new value with the old
     * one, so a single long frame counts only half at first.
     */
    private int avgFrame;
    /**
     * Set when the intro flight is skipped, or when the fallback target is within 5 units. The
     * camera then aims at origin at 0x12c000 instead of at a linked cell.
     */
    private boolean boosting;
    public int mode;
    /**
     * Play time spent with isMoving set. sendStats adds it to counter 2.
     */
    public int movingTicks;
    /**
     * Play time of the current level, counted only after the first 1000 of state 2 and while not
     * stuck. Mode 3 uses it for path segments, best times and per-track records.
     */
    public int levelTicks;
    private int startPoints;
    /**
     * Play time spent neither moving nor in contactMode 1 or above. sendStats adds it to counter
     * 5.
     */
    public int totalTicks;
    /**
     * Sum of the speed reading times stepDelta during play. sendStats divides it by 10000 to get
     * the rank counter.
     */
    public int score2;
    /**
     * Starts at Integer.MAX_VALUE, so the first finished mode-3 level in advance becomes the best
     * whenever levelTicks is below that value.
     */
    private int bestTime = 0x7fffffff;
    /**
     * Set only by advance in mode 3: the 250-tick segment count of the fastest run, whose recorded
     * path is kept in bestX and bestY.
     */
    public int bestSegment;
    public short bestX[];
    public short bestY[];
    /**
     * Mode-3 path buffers of 400 slots, one slot per 250 of levelTicks. resetState allocates new
     * arrays for each level, so arrays already kept in bestX and bestY keep their contents.
     */
    private short pathX[];
    private short pathY[];
    /**
     * Stays -1 until a mode-3 best is recorded. After that it holds the levelIndex of that run.
     */
    public int bestLevel = -1;
    /**
     * Ordered level ids set by setRoute. Mode 4, and mode 2 when a route is set, take the id after
     * the current trackIndex as the next level.
     */
    private int routeIds[];
    /**
     * State to restore when the pause menu resumes. enterMenu saves it only when the game is not
     * already paused.
     */
    private int prevState;
    /**
     * Elapsed state time saved when entering pause or free look. On return, stateTime is set to
     * time - stateStart so getElapsed2 continues from where it stopped.
     */
    private int stateStart;
    /**
     * When set, the end of the state-0 wait opens the pause menu instead of starting the intro
     * flight, and the flag is then cleared.
     */
    public boolean menuPending;
    /**
     * Set to the current time when the action key is pressed without fuel left for a slide.
     */
    public int pauseTime;
    /**
     * Action code for each cursor row. States 9, 12 and 14 switch on menuActions[cursor] after a
     * select press.
     */
    public int menuActions[];
    /**
     * Set by nextLevel only when its own save turned canEnterBonus from true to false. Confirming
     * state 11 clears it.
     */
    boolean justUnlocked;
    /**
     * Direction used on the previous slice. With flag 8, a change of direction restarts the ramped
     * speed from 0.
     */
    private int prevDir;
    // The held bar's tilt speed; Racer's speed is the ball's, which steer sets and getSpeedReading reports.
    private int speed;
    /**
     * Counts the in-range level changes made by nextLevel. It is private and only ever
     * incremented, so the fifth-change cases run at most once per GameScene.
     */
    private int tries;
    /**
     * Holds -1 when no level is deferred. Otherwise it holds the level to resume after the detour
     * taken on the fifth change.
     */
    private int skipTo = -1;
    /**
     * Current row of levelTable. popLevel sets it to -1 once no row has lives of 0 or more.
     */
    public int levelIndex;
    /**
     * Sub-menu chosen in state 12: 16, 62, or 0 for none. When state 12 leaves through action 2, a
     * value of 16 selects menuPhase 1.
     */
    public int menuSlot;
    /**
     * Column of menuTargets read in state 15: 0 for level select and 1 for the main menu. It is
     * set by the pause menu actions or by state 12.
     */
    private int menuPhase;
    /**
     * Lazily created orbit radius for each flag-128 type-2 cell. resetState sets it to null, so
     * radii are measured again on each level.
     */
    private int radiusCache[];
    /**
     * Sum of timeScale over every slice run outside pause (9) and free look (10).
     */
    private int stepTotal;
    private int bumpCount;
    /**
     * Time of the last slice in which isMoving was set during play.
     */
    private int lastMoveTick;
    /**
     * Last steering direction during a slide, -1 or 1. beginSlide sets it from the sign of
     * workA.x, and a flip against it restarts crashTick in the slide branches.
     */
    private int dirSign;
    /**
     * GameScreen state to leave to, per mode and menuPhase (0 level select, 1 main menu).
     */
    private static int[][] menuTargets = { {-33, -16}, {-33, -16}, {-16, -16}, {-1, -16}, {-16, -16} };

    /**
     * Only stores the canvas. All level state is created later by reset and loadLevel.
     */
    public GameScene(MonkeyCanvas monkeyCanvas)
    {
        game = monkeyCanvas;
    }

    /**
     * Starts a run in state 0 with 3 lives. time is synced to the canvas clock first, so the first
     * update does not see the whole gap since the last run as one frame.
     */
    public final void reset()
    {
        time = MonkeyCanvas.ticks;
        resetState();
        setState(0);
        lives = 3;
    }

    /**
     * Replaces every work point with a new object rather than clearing it. It runs from reset and
     * again at the start of each loadLevel, so every level starts with zeroed counters and no
     * cached radii.
     */
    private void resetState()
    {
        origin = new Point();
        workA = new Point();
        workB = new Point();
        result = new Point();
        workC = new Point();
        workD = new Point();
        workE = new Point();
        workF = new Point();
        workG = new Point();
        wind = new Point();
        done = false;
        dead = false;
        isStuck = false;
        stuckTime = 0;
        movingTicks = 0;
        totalTicks = 0;
        hitCount = 0;
        maxHits = 0;
        bumpCount = 0;
        score2 = 0;
        lastMoveTick = 0;
        contactMode = 0;
        lastTrigger = -1;
        fuel = 0;
        // Snapshot of points at level start; raiseProgress later receives points - startPoints, the
        // amount gained in this level only.
        startPoints = points;
        radiusCache = null;

        // Only mode 3 records a path, so other modes leave pathX and pathY as they were.
        if(mode == 3)
        {
            pathX = new short[400];
            pathY = new short[400];
        }
    }

    /**
     * Time spent in the current state. Pause and free look move stateTime back on return, so the
     * timers measured from it resume instead of restarting.
     */
    public final int getElapsed2()
    {
        return time - stateTime;
    }

    public static int currentState()
    {
        return state;
    }

    /**
     * Returns false only after a slice has put the scene in state 7, which enterLevel sets when it
     * hands over to another screen.
     */
    public final boolean update()
    {
        stepDelta = MonkeyCanvas.ticks - time;

        // While paused (9) or in free look (10) the game clock ticks does not advance.
        // Elsewhere one frame may add at most 4096, so a long stall does not jump the game
        // forward.
        if(state != 10 && state != 9)
        {
            if(stepDelta > 4096)
                stepDelta = 4096;
            ticks += stepDelta;
        }

        time = MonkeyCanvas.ticks;

        if(stepDelta == 0)
            stepDelta = 1;

        // The frame time is scaled by mul against 50000 and averaged with the previous average.
        // The result is limited to 1365 below, which makes at most four slices per frame.
        int scaledFrame = mul(stepDelta, 50000);
        avgFrame = scaledFrame + avgFrame >> 1;

        int stepTime;

        // When the smoothed step time is 0 or less, no state logic, camera movement or HUD frame
        // advance runs this frame, although time was already updated.
        if((stepTime = clampAbs(avgFrame, 1365)) > 0)
        {
            // Keeps the whole frame's time so it can be restored after the slices and passed in
            // full to hud.advanceFrame.
            int frameDelta = stepDelta;
            // The frame is cut into slices of at most 409 units, and stepDelta is divided by the
            // same count so each slice advances its share of real time. For example, stepTime 1365
            // gives parts = 4, the slices are 409, 409, 409 and 138, and a stepDelta of 100
            // becomes 25 per slice.
            int parts = stepTime / 409 + 1;
            stepDelta /= parts;

            // the frame is simulated in slices of at most 409 units
            while(stepTime > 0)
            {
                if(stepTime > 409)
                    timeScale = 409;
                else
                    timeScale = stepTime;

                // stepTotal counts only slices outside pause and free look, matching the rule used
                // for the game clock above.
                if(!(state == 10 || state == 9))
                    stepTotal += timeScale;

                // stepTime drops by a full 409 even after the short last slice, so the loop ends
                // as soon as it reaches 0 or below.
                stepTime -= 409;
                GameScene screen = this;

                switch(state)
                {
                    // Loading state: loadLevel runs on the first slice. After that the state waits
                    // 3000 of state time, then either opens a pending pause menu or starts the
                    // intro flight with message 51.
                    case 0:
                        if(!screen.loaded)
                            screen.loadLevel(screen.trackIndex);
                        else if(screen.getElapsed2() > 3000)
                        {
                            if(screen.menuPending)
                            {
                                screen.enterMenu();
                                screen.menuPending = false;
                            } else
                            {
                                screen.setState(1);
                                screen.hud.showMessage(51);
                            }
                        }
                        // levelTicks is held at 0 for as long as the level is loading or waiting.
                        screen.levelTicks = 0;
                        break;

                    // Intro flight: the camera moves toward the waypoint linked from the player
                    // start, then toward origin. Play starts when no waypoint is found, when the
                    // speed is 0, or when the boosted camera has been at origin for over 500.
                    case 1:
                    {
                        int startCell = -1;
                        int type16 = -1;
                        int freeIndex = -1;
                        Point target = null;
                        boolean fallback = false;

                        // Either of these keys skips the intro flight: the camera then heads for
                        // the player at origin at a much higher speed.
                        if(MonkeyCanvas.isKeyHeld(256) || MonkeyCanvas.isKeyHeld(16))
                        {
                            screen.boosting = true;
                            GameEngine.resetInput();
                        } else
                        {
                            // Finds the last type-1 and the last type-16 cell. When a type occurs
                            // more than once, the later index wins.
                            for(int j = 0; j < pointSpare.length; j++)
                                if(pointSpare[j] == 1)
                                    startCell = j;
                                else if(pointSpare[j] == 16)
                                    type16 = j;

                        }

                        int flightSpeed;
                        if(screen.boosting)
                        {
                            target = origin.copy();
                            flightSpeed = 0x12c000;
                        } else
                        {
                            // findLinkedItem(startCell) gives the next waypoint. When it finds
                            // none, the last type-16 cell becomes a fallback target at the lowest
                            // flight speed.
                            freeIndex = screen.findLinkedItem(startCell);

                            if(freeIndex == -1)
                            {
                                fallback = true;
                                freeIndex = type16;
                                flightSpeed = 0x14000;
                            } else
                            {
                                // Speed comes from the waypoint's grid[0], shifted into fixed
                                // point and kept between 0x14000 and 0x3c000, which is 20 to 60
                                // whole units.
                                flightSpeed = clamp(0x14000, grid[freeIndex][0] << 12, 0x3c000);
                            }

                            // Holding key 1 without keys 9 or 5 multiplies the flight speed by 6,
                            // before the missing-target and zero-speed checks.
                            if(MonkeyCanvas.isKeyHeld(1) && !MonkeyCanvas.isKeyHeld(9) && !MonkeyCanvas.isKeyHeld(5))
                                flightSpeed *= 6;

                            if(freeIndex == -1)
                            {
                                screen.startPlay();
                                break;
                            }

                            target = vertices[freeIndex];

                            if(flightSpeed == 0)
                            {
                                screen.startPlay();
                                break;
                            }
                        }

                        Point diff = subtract(target, screen.cameraPos);

                        // Within 5 whole units (20480) of the fallback target, the flight switches
                        // to boosting, so it then heads for origin.
                        if(withinLength(diff, 20480) && fallback)
                            screen.boosting = true;

                        // Arrival test: the remaining gap is within twice this slice's step, so
                        // the camera stays put instead of overshooting and oscillating.
                        if(withinLength(diff, mul(flightSpeed, screen.timeScale << 1)))
                        {
                            // Arriving at a type-5 waypoint adds 1 to the start cell's countTable
                            // entry.
                            if(freeIndex != -1 && pointSpare[freeIndex] == 5)
                                screen.countTable[startCell] = screen.countTable[startCell] + 1;

                            // lockedIndex records, in ticks, when the boosted flight arrived.
                            // About 500 later play begins, and the field is reset to -1 so it can
                            // be reused.
                            if(screen.boosting && screen.lockedIndex == -1)
                                screen.lockedIndex = screen.ticks;

                            if(screen.lockedIndex != -1 && screen.ticks - screen.lockedIndex > 500)
                            {
                                screen.lockedIndex = -1;
                                screen.startPlay();
                                break;
                            }
                        } else
                        {
                            // When normalize leaves lastLength at Integer.MAX_VALUE, the original
                            // gap is scaled by 4096 / divisor, with divisor 2, 3 and so on, and
                            // normalized again until lastLength is a real length.
                            Point original = diff.copy();
                            int divisor = 1;

                            do
                            {
                                diff = normalize(diff);
                                if(lastLength == Integer.MAX_VALUE)
                                {
                                    divisor++;
                                    diff = scale(original, 4096 / divisor);
                                }
                            } while(lastLength == Integer.MAX_VALUE);

                            Point pt = scale(diff, mul(flightSpeed, screen.timeScale));
                            add(screen.cameraPos, pt).copyTo(screen.cameraPos);
                        }

                        // Every cell is stepped on each flight slice, as during play. stepObject
                        // itself skips inactive cells and the types that never move.
                        for(int j = 0; j < pointSpare.length; j++)
                            screen.stepObject(j);

                        break;
                    }

                    case 2:
                    {
                        // distance is a countdown of play time that pauses while stuck. Outside
                        // mode 3, reaching 0 ends the level as done, and below 10000 message 95 is
                        // shown.
                        if(!screen.isStuck)
                            screen.distance -= screen.stepDelta;

                        if(screen.mode != 3)
                        {
                            if(screen.distance <= 0)
                            {
                                screen.done = true;

                                screen.distance = 0;
                                screen.setState(3);
                                game.replayEffect(1);
                                screen.hud.showMessage(48);
                            } else if(screen.distance < 10000)
                                screen.hud.showMessage(95);
                        }

                        // In raceMode 3, the level ends stuck once hitCount reaches maxHits. With
                        // no type-3 or type-4 cells maxHits is 0, so this happens on the first
                        // play slice.
                        if(raceMode == 3 && screen.hitCount >= screen.maxHits)
                        {
                            screen.isStuck = true;
                            screen.setState(13);
                            game.replayEffect(2);
                            screen.hud.showMessage(133);
                        }

                        if(screen.getElapsed2() > 1000)
                        {
                            // workF.y is the fall rate that stepObject uses for flag-64 cells. It
                            // is -8192 during the first 1000 of play and tuning[5] after that.
                            screen.workF.y = tuning[5];

                            if(!screen.isStuck)
                                screen.levelTicks += screen.stepDelta;
                        } else
                        {
                            // Adding stepDelta back cancels the countdown above, so distance
                            // effectively starts counting down 1000 after play begins.
                            screen.workF.y = -8192;
                            screen.distance += screen.stepDelta;
                        }

                        if(screen.mode == 3)
                        {
                            // Mode 3 stores the player's whole-unit position once per 250 of
                            // levelTicks. The 400 slots cover the first 100000, and later segments
                            // are not stored.
                            int segment = screen.levelTicks / 250;
                            int x = toInt(origin.x);
                            int y = toInt(origin.y);

                            if(segment < 400)
                            {
                                screen.pathX[segment] = (short) x;
                                screen.pathY[segment] = (short) y;
                            }
                        }

                        // Time spent with isMoving set goes to movingTicks. Other time counts
                        // toward totalTicks only in contactMode 0.
                        if(screen.isMoving)
                            screen.movingTicks += screen.stepDelta;
                        else if(contactMode == 0)
                            screen.totalTicks += screen.stepDelta;

                        // score2 accumulates speed over time. For example, a reading of 20 over a
                        // stepDelta of 50 adds 1000.
                        screen.score2 += screen.getSpeedReading() * screen.stepDelta;
                        screen.updateObjects();
                        screen.steer();

                        if(MonkeyCanvas.isKeyHeld(256))
                        {
                            // stateStart holds the elapsed state time so that returning from free
                            // look can restore stateTime and continue the same timers.
                            screen.stateStart = screen.getElapsed2();
                            screen.setState(10);
                            GameEngine.resetInput();
                        } else
                        {
                            // When game.disabled is set, key 32 moves to state 4, which sends
                            // stats after 2000 and ends in state 13.
                            if(game.disabled && MonkeyCanvas.isKeyHeld(32))
                                screen.setState(4);

                            // Controls act only after the first 1000 of play and only while the
                            // level is neither lost, done nor stuck.
                            if(!(screen.dead || screen.done || screen.isStuck) && screen.getElapsed2() > 1000)
                            {
                                // Swing control applies only while attached to a type-2 cell
                                // without flag 1. switchTime marks when the current press or
                                // release began, and the force grows with the time since then.
                                if(screen.lastTrigger != -1 && pointSpare[screen.lastTrigger] == 2 && !hasFlags(grid[screen.lastTrigger][2], 1))
                                {
                                    boolean wasSteering = screen.sideSteer;
                                    int dir = 0;

                                    // Keys 4 and 8 set direction to -1 or +1, but only when not
                                    // sliding. The first slice of a press restarts switchTime and
                                    // zeroes speed, so the force ramp starts from nothing.
                                    if(MonkeyCanvas.isKeyHeld(4) && !screen.isMoving)
                                    {
                                        screen.direction = dir = -1;
                                        if(!screen.sideSteer)
                                        {
                                            screen.switchTime = screen.time;
                                            screen.sideSteer = true;
                                            screen.speed = 0;
                                        }
                                    } else if(MonkeyCanvas.isKeyHeld(8) && !screen.isMoving)
                                    {
                                        screen.direction = dir = 1;
                                        if(!screen.sideSteer)
                                        {
                                            screen.switchTime = screen.time;
                                            screen.sideSteer = true;
                                            screen.speed = 0;
                                        }
                                    } else
                                    {
                                        // Releasing the key restarts switchTime, so the flag-8
                                        // ramp-down measures time since release.
                                        if(screen.sideSteer)
                                            screen.switchTime = screen.time;
                                        screen.sideSteer = false;
                                    }

                                    // Flag 2 on the attached cell reverses the pull direction.
                                    if(hasFlags(grid[screen.lastTrigger][2], 2))
                                        screen.direction = -screen.direction;

                                    // The force grows with the time since switchTime, is scaled by
                                    // tuning[16] and this slice's timeScale, and is then limited
                                    // by clampStep using the cell's summed part sizes.
                                    int deltaTime = screen.time - screen.switchTime;
                                    int accel = deltaTime << 12;
                                    int force = mul(accel, tuning[16]);
                                    force = mul(force, screen.timeScale);
                                    force = screen.clampStep(screen.sumPartSizes(screen.lastTrigger), force);

                                    // With flag 8 the speed ramps rather than jumping: it rises by
                                    // deltaTime/(pulse>>2) while held and falls by
                                    // deltaTime/(energy>>2) after release. It restarts from 0
                                    // when the direction changes, never goes below 0, and never
                                    // exceeds force.
                                    if(hasFlags(grid[screen.lastTrigger][2], 8))
                                    {
                                        int delta = 0;

                                        // The ramp divides deltaTime by a quarter of energy when
                                        // falling and by a quarter of pulse when rising.
                                        if(!screen.sideSteer)
                                            delta = -div(deltaTime, screen.energy >> 2);
                                        else
                                            delta = div(deltaTime, screen.pulse >> 2);

                                        if(screen.prevDir != screen.direction)
                                            screen.speed = 0;

                                        screen.speed += delta;

                                        if(screen.speed < 0)
                                            screen.speed = 0;

                                        screen.speed = Math.min(screen.speed, force);
                                    } else if(dir != 0)
                                        screen.speed = force;
                                    else
                                    {
                                        // Without flag 8 and with no key held, the drive stops at
                                        // once.
                                        screen.sideSteer = false;
                                        screen.speed = 0;
                                    }

                                    // pullForce is read by updateObjects through applyDrag.
                                    // updateObjects already ran earlier in this slice, so the new
                                    // value turns the cell on the next slice.
                                    screen.pullForce = screen.direction * screen.speed;

                                    // Letting go after holding marks the swing with canRedirect.
                                    if(wasSteering && !screen.sideSteer)
                                        screen.canRedirect = true;
                                } else if(screen.lastTrigger != -1 && !hasFlags(grid[screen.lastTrigger][2], 1))
                                    screen.sideSteer = false;

                                // When attached to a cell of another type that lacks flag 1,
                                // sideSteer is cleared just above. prevDir is then saved for the
                                // next slice's direction-change check.
                                screen.prevDir = screen.direction;

                                // In contactMode 0, key 16 starts a slide when not sliding and
                                // fuel remains, and stops a slide that is under way. contactMode 1
                                // needs a hoverTarget.
                                if(MonkeyCanvas.isKeyHeld(16) && !screen.actionHeld)
                                {
                                    screen.actionHeld = true;
                                    if(contactMode == 0)
                                    {
                                        if(!screen.isMoving && screen.getElapsed2() > 1000)
                                        {
                                            if(screen.fuel > 0)
                                                screen.beginSlide();
                                            else
                                                screen.pauseTime = screen.time;
                                        } else
                                            screen.isMoving = false;
                                    } else if(contactMode == 1 && screen.hoverTarget != -1)
                                    {
                                        // In contactMode 1 the action sets an upward line speed of
                                        // -163840, which is -40 whole units.
                                        screen.workA.y = -163840;
                                        if(screen.fuel > 0)
                                        {
                                            screen.beginSlide();
                                            // Lifts the player by 4 units when a slide starts in
                                            // contactMode 1.
                                            origin.y -= 16384;
                                        } else
                                            screen.pauseTime = screen.time;
                                    }
                                } else if(!MonkeyCanvas.isKeyHeld(16))
                                    screen.actionHeld = false;

                                // While sliding, keys 4 and 8 change steerAngle by stepDelta.
                                // crashTick is set to time when the key works against the angle's
                                // current sign or against the last dirSign, and it is cleared once
                                // the angle has the key's sign.
                                if(screen.isMoving)
                                {
                                    if(MonkeyCanvas.isKeyHeld(4))
                                    {
                                        screen.steerAngle -= screen.stepDelta;

                                        if(screen.steerAngle > 0 && screen.crashTick == 0 || screen.dirSign == 1)
                                            screen.crashTick = screen.time;
                                        else if(screen.steerAngle < 0)
                                            screen.crashTick = 0;

                                        screen.dirSign = -1;
                                    } else if(MonkeyCanvas.isKeyHeld(8))
                                    {
                                        screen.steerAngle += screen.stepDelta;

                                        if(screen.steerAngle < 0 && screen.crashTick == 0 || screen.dirSign == -1)
                                            screen.crashTick = screen.time;
                                        else if(screen.steerAngle > 0)
                                            screen.crashTick = 0;

                                        screen.dirSign = 1;
                                    } else
                                    {
                                        // With no key held, crashTick clears and approach is
                                        // called with 375 for a positive steerAngle and with -375
                                        // otherwise, including 0.
                                        screen.crashTick = 0;

                                        if(screen.steerAngle > 0)
                                            screen.steerAngle = screen.approach(screen.steerAngle, 375, screen.stepDelta);
                                        else if(screen.steerAngle <= 0)
                                            screen.steerAngle = screen.approach(screen.steerAngle, -375, screen.stepDelta);
                                    }

                                    // Passing x below -40960, which is -10 whole units, ends the
                                    // slide.
                                    if(origin.x < -40960)
                                        screen.isMoving = false;

                                    // Stamped only on slices where the slide continues through the
                                    // steering branch.
                                    screen.lastMoveTick = screen.time;
                                } else if(contactMode == 0 && screen.getElapsed2() > 1000)
                                {
                                    // Sideways nudge in contactMode 0 only, after the first 1000 of
                                    // play.
                                    if(MonkeyCanvas.isKeyHeld(4))
                                        screen.workA.x -= mul(61440, screen.timeScale);
                                    else if(MonkeyCanvas.isKeyHeld(8))
                                        screen.workA.x += mul(61440, screen.timeScale);
                                }
                            }
                        }
                        // updateTimer runs on every play slice, including while free look is being
                        // entered.
                        screen.updateTimer();
                        break;
                    }

                    // Level-end wait: physics keep running with isMoving off. After 5000 the stats
                    // are sent and the next state is chosen by mode.
                    case 3:
                        screen.isMoving = false;
                        screen.updateObjects();
                        screen.updateTimer();
                        screen.steer();
                        if(screen.getElapsed2() > 5000)
                        {
                            screen.sendStats();
                            switch(screen.mode)
                            {
                                case 0:
                                case 1:
                                    // In raceMode 3, modes 0 and 1 leave through enterLevel when
                                    // the next level is out of range, and go to state 12
                                    // otherwise.
                                    if(raceMode == 3)
                                    {
                                        if(screen.outOfRange(screen.trackIndex + 1, screen.trackIndex))
                                            screen.enterLevel(screen.isModeTwo(), -16);
                                        else
                                            screen.setState(12);
                                        break;
                                    }
                                    // Otherwise one life is spent and the same level reloads:
                                    // loaded is cleared and state 8 returns to state 0.
                                    if(screen.lives > 0)
                                    {
                                        screen.lives--;
                                        screen.loaded = false;
                                        ScreenDrawer.resetFade();
                                        screen.setState(8);
                                        break;
                                    }
                                    // With no lives left, the prompt in state 17 is shown the
                                    // first time InputState flag (1, 0) is unset, and the flag is
                                    // set then. Later game-overs go straight to state 14.
                                    if(!InputState.isSet(1, 0))
                                    {
                                        InputState.setState(1);
                                        screen.setState(17);
                                        break;
                                    }
                                    screen.setState(14);
                                    break;

                                // Mode 2 outside raceMode 3 costs the entry a life and keeps it on
                                // the same level. In raceMode 3 the entry moves on along routeIds
                                // or to the next level number.
                                case 2:
                                    if(raceMode != 3)
                                    {
                                        screen.lives--;
                                        levelTable[screen.levelIndex][3] = screen.trackIndex;
                                    } else
                                    {
                                        int nextLevelNo = screen.trackIndex + 1;
                                        if(screen.routeIds != null)
                                        {
                                            // With a route set, reaching trackIndex 44 retires the
                                            // entry by setting lives to -1 instead of looking up a
                                            // next id.
                                            if(screen.trackIndex != 44)
                                            {
                                                // When trackIndex is not in routeIds the search
                                                // leaves routePos at 0, so the level after the first
                                                // route entry is taken.
                                                int routePos = 0;
                                                for(int r = 0; r < screen.routeIds.length; r++)
                                                    if(screen.routeIds[r] == screen.trackIndex)
                                                    {
                                                        routePos = r;
                                                        break;
                                                    }
                                                int routeNext = screen.routeIds[routePos + 1];
                                                levelTable[screen.levelIndex][3] = routeNext;
                                            } else
                                                screen.lives = -1;
                                        } else
                                        {
                                            levelTable[screen.levelIndex][3] = nextLevelNo;
                                            // Without a route, the entry is retired (lives -1)
                                            // when outOfRange reports that the next level leaves the
                                            // allowed range.
                                            if(screen.outOfRange(nextLevelNo, screen.trackIndex))
                                                screen.lives = -1;
                                        }
                                    }
                                    // popLevel saves the current values into the entry and
                                    // switches to the next living entry. A result of -1 means
                                    // every entry is retired, so the run leaves through state 15.
                                    screen.popLevel();
                                    if(screen.levelIndex == -1)
                                        screen.setState(15);
                                    break;

                                // Modes 3 and 4 spend a life only outside raceMode 3, then hand
                                // over to popLevel like mode 2.
                                case 3:
                                case 4:
                                    if(raceMode != 3)
                                        screen.lives--;
                                    if(screen.mode == 4 && raceMode == 3)
                                    {
                                        // Mode 4 always follows routeIds. routePosition returns the
                                        // last index for an unknown id.
                                        int routePos = screen.routePosition(screen.trackIndex);
                                        levelTable[screen.levelIndex][3] = screen.routeIds[routePos + 1];
                                    }
                                    screen.popLevel();
                                    if(screen.levelIndex == -1)
                                        screen.setState(15);
                                    else
                                    {
                                        ScreenDrawer.resetFade();
                                        screen.setState(8);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;

                    // Reached only by key 32 with game.disabled set. After 2000 it sends stats and
                    // continues as a stuck ending.
                    case 4:
                        if(screen.getElapsed2() > 2000)
                        {
                            screen.sendStats();
                            screen.setState(13);
                        }
                        break;

                    // After 1000 it leaves through enterLevel to screen -16 without the mode-2
                    // ranking.
                    case 5:
                        if(screen.getElapsed2() > 1000)
                            screen.enterLevel(false, -16);
                        break;

                    // Post-level rise: origin moves up at the free-look speed while the HUD
                    // toggles track A each slice.
                    case 6:
                    {
                        origin.y -= mul(0x64000, screen.timeScale);
                        screen.hud.toggleTrackA();
                        if(MonkeyCanvas.isKeyHeld(16) && GameEngine.keyActive == 1 && screen.mode != 3)
                        {
                            // A fresh press of key 16 pulls stateTime back 3000, which shortens
                            // this 8000 wait. Mode 3 has no wait and ignores it.
                            screen.stateTime -= 3000;
                            GameEngine.keyActive = 0;
                        }

                        // Modes other than 3 wait 8000 here. Mode 3 has no wait and goes to state
                        // 12 on a select press.
                        if(screen.mode != 3 && screen.getElapsed2() > 8000)
                        {
                            // Medal counts are compared around raiseProgress. Reaching exactly 8 with
                            // this save leads to state 11.
                            int before = game.countCleared(raceMode);
                            // Only modes 0 and 1 save progress here, and only when the level ended
                            // stuck.
                            if((screen.mode == 0 || screen.mode == 1) && screen.isStuck)
                                game.raiseProgress(points - screen.startPoints, screen.trackIndex);
                            int after = game.countCleared(raceMode);
                            if(before < after && after == 8)
                            {
                                screen.setState(11);
                                break;
                            }

                            // Here a true outOfRange means the next level is out of range. The run
                            // then stops at the menu unless mode 2 just gained a medal. After
                            // level 4 without the unlock, the prompt state 18 comes first.
                            if(!screen.outOfRange(screen.trackIndex + 1, screen.trackIndex) && (!screen.isModeTwo() || before >= after))
                            {
                                if(!InputState.isSet(1, 0) && screen.trackIndex >= 4)
                                {
                                    InputState.setState(1);
                                    screen.setState(18);
                                    break;
                                }
                                screen.setState(12);
                                break;
                            }

                            // Modes 2 and 4 check every entry for completion before choosing
                            // between state 12 and the exit state 15.
                            if(screen.mode == 2 || screen.mode == 4)
                            {
                                // noneComplete stays 1 only when no table entry has finished. A
                                // finished entry gets 0 lives and, in mode 2, its score is stored.
                                int noneComplete = 1;

                                for(int tableIndex = 0; tableIndex < levelTable.length; tableIndex++)
                                {
                                    boolean gameComplete = false;

                                    if(screen.mode == 4)
                                    {
                                        // routePosition returns the last index for an id not on
                                        // the route, so such an entry counts as complete here.
                                        int routeIdx = screen.routePosition(levelTable[tableIndex][3]) + 1;

                                        gameComplete = routeIdx >= screen.routeIds.length - 1;
                                    } else
                                        gameComplete = screen.outOfRange(levelTable[tableIndex][3] + 1, levelTable[tableIndex][3]);

                                    noneComplete &= !gameComplete ? 1 : 0;

                                    if(gameComplete)
                                    {
                                        levelTable[tableIndex][2] = 0;
                                        if(screen.mode == 2)
                                            levelTable[tableIndex][1] = points;
                                    }
                                }

                                if(noneComplete != 0)
                                    screen.setState(12);
                                else
                                    screen.setState(15);
                            } else
                            {
                                // Modes 0 and 1 leave to screen -33 and any other mode reaching
                                // this branch to -16. Mode 2 passes isModeTwo, which triggers
                                // ranking in enterLevel.
                                int nextScreen = -16;

                                if(screen.mode == 0 || screen.mode == 1)
                                    nextScreen = -33;

                                screen.enterLevel(screen.isModeTwo(), nextScreen);
                            }
                        } else if(screen.mode == 3)
                            if(screen.selectPressed())
                                screen.setState(12);
                        break;
                    }

                    // Reload gate: swing input is cleared, then on the first slice with positive
                    // elapsed time the fade resets and state 0 reloads when loaded is false.
                    case 8:
                        screen.sideSteer = false;
                        screen.pullForce = 0;
                        if(screen.getElapsed2() > 0)
                        {
                            ScreenDrawer.resetFade();
                            screen.setState(0);
                        }
                        break;

                    case 9:
                    {
                        // Select on the first page runs the row's action. On the confirm page only
                        // actions 2 and 3 do anything.
                        if(screen.selectPressed())
                        {
                            if(screen.subState == 0)
                                switch(screen.menuActions[screen.cursor])
                                {
                                    case 11:
                                    {
                                        // Returns to the state saved by enterMenu. Setting
                                        // stateTime from stateStart makes getElapsed2 continue
                                        // from where the pause began.
                                        screen.setState(screen.prevState);
                                        screen.stateTime = screen.time - screen.stateStart;
                                        game.playStageMusic();

                                        // The looping sound resumes only when the restored state
                                        // is an intro or play state (0, 1, 2 or 10) and the level
                                        // has not ended stuck or lost.
                                        boolean ingame = (state == 2 || state == 0 || state == 1 || state == 10) && !screen.isStuck && !screen.dead;

                                        if(ingame)
                                            game.playLoop();

                                        GameEngine.resetInput();
                                        break;
                                    }

                                    // Actions 16 and 40 both open the confirm page after stopping
                                    // any slide. 16 targets the main menu (phase 1) and 40 targets
                                    // level select (phase 0).
                                    case 16:
                                        if(screen.isMoving)
                                            screen.isMoving = false;
                                        screen.subState = 1;
                                        screen.menuPhase = 1;
                                        screen.cursor = 0;
                                        break;

                                    case 40:
                                        if(screen.isMoving)
                                            screen.isMoving = false;
                                        screen.menuPhase = 0;
                                        screen.subState = 1;
                                        screen.cursor = 0;
                                        break;

                                    case 151:
                                    case 152:
                                        // Toggles sound from its current setting, whichever of the
                                        // two rows was chosen.
                                        game.setSoundEnabled(!MonkeyCanvas.soundOn);
                                        break;

                                    case 252:
                                    case 253:
                                    case 254:
                                    case 255:
                                        // Any of the four music rows advances the same mode
                                        // counter.
                                        MonkeyCanvas.musicMode++;

                                        // The music choice cycles through SoundPlayer.volumes and wraps
                                        // to 0.
                                        if(MonkeyCanvas.musicMode >= SoundPlayer.volumes.length)
                                            MonkeyCanvas.musicMode = 0;

                                        break;

                                    case 258:
                                        game.openForum();
                                        break;
                                }
                            else
                                switch(screen.menuActions[screen.cursor])
                                {
                                    // On the confirm page, action 2 leaves through state 15 with
                                    // the chosen menuPhase, and action 3 goes back to the first
                                    // page.
                                    case 2:
                                        screen.setState(15);
                                        break;
                                    case 3:
                                        screen.subState = 0;
                                        break;
                                }
                        }

                        // Clearing keyActive on each slice keeps one press from acting again on
                        // the next slice.
                        GameEngine.keyActive = 0;
                        break;
                    }

                    case 10:
                    {
                        // Key 256 ends free look: the camera jumps back to the player and play
                        // resumes with the saved timers.
                        if(MonkeyCanvas.isKeyHeld(256))
                        {
                            if(GameScene.state == 10)
                            {
                                origin.copyTo(screen.cameraPos);
                                screen.syncHud();
                            }

                            screen.setState(2);
                            // stateTime is restored after setState, so the state-2 timers see the
                            // same elapsed time as when free look began.
                            screen.stateTime = screen.time - screen.stateStart;
                            GameEngine.resetInput();
                            // continue skips the camera follow and HUD sync for this slice, and
                            // the next slice runs in state 2.
                            continue;
                        }

                        // Free-look scroll speed is 400 whole units per unit of timeScale, limited
                        // by what the GameCanvas show flags report can still scroll.
                        int speed = mul(0x64000, screen.timeScale);
                        // Only one direction moves per slice, checked in the order up, down, left,
                        // right.
                        if(MonkeyCanvas.isKeyHeld(1))
                        {
                            if(GameCanvas.showTop)
                                screen.cameraPos.y -= speed;
                        } else if(MonkeyCanvas.isKeyHeld(2))
                        {
                            if(GameCanvas.showBottom)
                                screen.cameraPos.y += speed;
                        } else if(MonkeyCanvas.isKeyHeld(4))
                        {
                            if(GameCanvas.showLeft)
                                screen.cameraPos.x -= speed;
                        } else if(MonkeyCanvas.isKeyHeld(8) && GameCanvas.showRight)
                        {
                            screen.cameraPos.x += speed;
                        }

                        // When game.disabled is set, free look also moves the player to the
                        // camera.
                        if(game.disabled)
                            screen.cameraPos.copyTo(origin);
                        break;
                    }

                    // Shown after the eighth clear. A select press goes on to state 12 and clears
                    // justUnlocked.
                    case 11:
                        if(screen.selectPressed())
                        {
                            screen.setState(12);
                            screen.justUnlocked = false;
                        }
                        break;

                    // Result menu: action 163 goes to the next level, 2 leaves to the menus, 16
                    // and 62 open sub-pages, and 3 closes a sub-page.
                    case 12:
                    {
                        if(screen.selectPressed())
                        {
                            switch(screen.menuActions[screen.cursor])
                            {
                                case 163:
                                    screen.nextLevel();
                                    break;

                                case 2:
                                    // Confirming 16 leaves to the main menu, as in the pause menu.
                                    screen.menuPhase = screen.menuSlot == 16 ? 1 : 0;
                                    screen.menuSlot = 0;
                                    screen.cursor = 0;

                                    // Modes that never built levelTable leave it null, so the
                                    // score is stored only when the current row exists.
                                    if(levelTable != null && screen.levelIndex < levelTable.length)
                                        levelTable[screen.levelIndex][1] = points;

                                    screen.setState(15);
                                    break;

                                case 3:
                                    screen.menuSlot = 0;
                                    break;

                                case 16:
                                    screen.menuSlot = 16;
                                    screen.cursor = 0;
                                    break;

                                case 62:
                                    screen.menuSlot = 62;
                                    screen.cursor = 0;
                                    break;

                                // Actions 4, 114 and 165 all continue through advance, whose
                                // behaviour depends on mode.
                                case 4:
                                case 114:
                                    screen.advance();
                                    break;

                                case 165:
                                    screen.advance();
                                    break;
                            }
                        }

                        GameEngine.keyActive = 0;
                        break;
                    }

                    // Stuck ending: tick runs and origin rises until its y is above 0. Then the
                    // score and the mode-3 best time are recorded and state 6 follows.
                    case 13:
                        screen.tick();
                        origin.y -= mul(0x64000, screen.timeScale);
                        screen.hud.toggleTrackA();
                        if(origin.y < 0)
                        {
                            screen.computeScore();
                            screen.recordBest();
                            screen.setState(6);
                        }
                        break;

                    case 14:
                        if(screen.selectPressed())
                        {
                            switch(screen.menuActions[screen.cursor])
                            {
                                // Retry restarts the run with 3 lives, 0 points and no partial
                                // bonus, and reloads the same level through state 0.
                                case 2:
                                    screen.lives = 3;
                                    Racer.points = 0;
                                    screen.loaded = false;
                                    screen.partialBonus = 0;
                                    screen.setState(0);
                                    break;

                                // Quit sets the fade to 255 and leaves through state 15.
                                case 3:
                                    ScreenDrawer.fade = 255;
                                    screen.setState(15);
                                    break;
                            }
                        }
                        break;

                    case 15:
                    {
                        // menuTargets is indexed by mode, so mode must be 0 to 4 when this state
                        // runs.
                        int nextScreen = menuTargets[screen.mode][screen.menuPhase];

                        // Mode 3 leaves without waiting for a press: phase 0 through abort and
                        // phase 1 through enterLevel. continue skips the camera step for this
                        // slice.
                        if(screen.mode == 3)
                        {
                            if(screen.menuPhase == 0)
                            {
                                screen.abort();
                                continue;
                            }
                            screen.enterLevel(screen.isModeTwo(), nextScreen);
                            continue;
                        }

                        if(screen.selectPressed())
                        {
                            // Other modes wait for select. Modes 0 and 1 use abort for level
                            // select, which saves first; modes 2 and 4 always go through
                            // enterLevel.
                            if(screen.menuPhase == 0 && screen.mode != 2 && screen.mode != 4)
                            {
                                screen.abort();
                                break;
                            }
                            screen.enterLevel(screen.isModeTwo(), nextScreen);
                        }
                        break;
                    }

                    case 17:
                        // takeAction turns the key mask into the prompt's answer. Answer 1 clears
                        // InputState and exits, and answer 2 goes to retry state 14 when flag (1,
                        // 0) is set and exits otherwise.
                        switch(InputState.takeAction(GameEngine.keyMask))
                        {
                            case 1:
                                InputState.reset();
                                screen.abort();
                                game.resumeAudio();
                                break;

                            case 2:
                                if(InputState.isSet(1, 0))
                                    screen.setState(14);
                                else
                                    screen.abort();
                                InputState.reset();
                                break;
                        }
                        GameEngine.resetInput();
                        break;

                    // Answer 1 leaves to screen -33. Answer 2 returns to state 12 when flag (1, 0)
                    // is set and leaves to -33 otherwise. InputState is reset either way.
                    case 18:
                        switch(InputState.takeAction(GameEngine.keyMask))
                        {
                            case 1:
                                InputState.reset();
                                screen.enterLevel(false, -33);
                                game.resumeAudio();
                                break;

                            case 2:
                                if(InputState.isSet(1, 0))
                                {
                                    InputState.reset();
                                    screen.setState(12);
                                } else
                                {
                                    InputState.reset();
                                    screen.enterLevel(false, -33);
                                }
                                break;
                        }
                        GameEngine.resetInput();
                        break;

                    default:
                        break;
                }

                // Key 512 opens the pause menu from any state except pause itself, 8 and 0. It is
                // checked after the state logic of the slice.
                if(MonkeyCanvas.isKeyHeld(512) && state != 9 && state != 8 && state != 0)
                    screen.enterMenu();

                // Default camera step limit per slice is 170 whole units on each axis.
                int limitX = 696320;
                int limitY = 696320;
                int offsetX = 0;
                int offsetY = 0;

                // camera follows the player only in the states listed here
                camera:
                {
                    switch(state)
                    {
                        case 1:
                        case 10:
                        case 4:
                        case 13:
                            break;

                        case 2:
                        {
                            // Look-ahead from workB, the last movement. A dead zone of 2 units ignores
                            // small values, and under 10 units the step is limited to 8 units. Up to 50 units of
                            // room is allowed above the player but only 10 below.
                            int lookX = screen.workB.x >> 1;
                            int lookY = -(screen.workB.y << 1);

                            if(Math.abs(lookX) < 8192)
                                lookX = 0;
                            else if(Math.abs(lookX) < 40960)
                                limitX = 32768;

                            if(Math.abs(lookY) < 8192)
                                lookY = 0;
                            else if(Math.abs(lookY) < 40960)
                                limitY = 32768;

                            offsetX = clamp(-61440, lookX, 61440);
                            offsetY = clamp(-204800, lookY, 40960);
                            break;
                        }

                        // When the level is lost, the camera aims 100 whole units below the
                        // player. In state 6 it aims 100 above.
                        case 3:
                            if(screen.dead)
                                offsetY = 409600;
                            break;

                        case 6:
                            offsetY = -409600;
                            break;

                        default:
                            break camera;
                    }

                    // wantX and wantY are the full move still needed to reach the target point.
                    int wantX = origin.x + offsetX - screen.cameraPos.x;
                    int wantY = origin.y + offsetY - screen.cameraPos.y;

                    switch(state)
                    {
                        // In states 1 and 10 the follow step is zero, so only the flight or scroll
                        // code moves the camera.
                        case 1:
                        case 10:
                            limitX = 40960000;
                            limitY = 40960000;
                            wantX = 0;
                            wantY = 0;
                            break;

                        // Far from the target during play (beyond 40 units in x or 60 in y), each
                        // axis may move a fifteenth of its own gap, kept between 10 and 100 units.
                        // For example, a gap of 300 units in x allows 20 units this slice.
                        case 2:
                            if(Math.abs(wantX) > 163840 || Math.abs(wantY) > 245760)
                            {
                                limitX = clamp(40960, Math.abs(wantX / 15), 409600);
                                limitY = clamp(40960, Math.abs(wantY / 15), 409600);
                            }
                            break;

                        // Slow vertical follow on the end states: 1 unit per slice in state 3, 5
                        // in state 4 and 10 in state 6.
                        case 3:
                            limitY = 4096;
                            break;

                        case 4:
                            limitY = 20480;
                            break;

                        case 6:
                            limitY = 40960;
                            break;

                        default:
                            break;
                    }

                    // Each axis moves by the needed amount, with its magnitude limited by clampAbs
                    // to that axis's limit.
                    int nextX = clampAbs(wantX, limitX);
                    int nextY = clampAbs(wantY, limitY);

                    screen.cameraPos.x += nextX;
                    screen.cameraPos.y += nextY;
                }

                screen.syncHud();
            }

            // stepDelta is restored to the whole frame, so the HUD and any later reader see the
            // real frame time rather than one slice's share.
            stepDelta = frameDelta;
            hud.advanceFrame(stepDelta);
        }
        return !(state == 7);
    }

    /**
     * Takes effect only when loadLevel next runs. It does not reload anything by itself.
     */
    public final void setLevel(int i)
    {
        trackIndex = i;
    }

    public final int getLevel()
    {
        return trackIndex;
    }

    /**
     * raceMode is set by loadLevel from the level's category and forced to 3 by enterLevel for
     * special levels in mode 2.
     */
    public static int getDifficulty()
    {
        return raceMode;
    }

    /**
     * Clears the intro boost so a later flight starts unboosted, then shows message -1 followed by
     * message 1.
     */
    private void startPlay()
    {
        boosting = false;
        setState(2);
        hud.showMessage(-1);
        hud.showMessage(1);
    }

    private boolean isModeTwo()
    {
        if(mode == 2)
            return true;
        return false;
    }

    private void recordBest()
    {
        // Rounds down to a multiple of 10 in every mode; for example, 12345 becomes 12340. Only
        // mode 3 then stores it.
        levelTicks = levelTicks / 10 * 10;
        // A stored value of 0 means no time yet. Both the entry best (column 5) and the per-track
        // record accept any time when empty, and progress is saved only when the per-track record
        // improves.
        if(mode == 3)
        {
            if(levelTable[levelIndex][5] == 0 || levelTable[levelIndex][5] > levelTicks)
                levelTable[levelIndex][5] = levelTicks;

            if(levelTicks < game.levelRecords[trackIndex] || game.levelRecords[trackIndex] == 0)
            {
                game.levelRecords[trackIndex] = levelTicks;
                game.saveProgress();
            }
        }
    }

    /**
     * Leaves the scene. State 7 makes update return false, and the canvas is told which screen to
     * show next.
     */
    private void enterLevel(boolean modeTwo, int nextScreen)
    {
        if(!InputState.isSet(1, 0))
            game.resumeAudio();

        setState(7);

        // A special track in mode 2 forces raceMode 3 before the category switch at the end.
        if(MonkeyCanvas.isSpecial(trackIndex) && modeTwo)
            raceMode = 3;

        GameScreen.pendingUpload = false;

        // Mode 2 ranks the highest entry score, with the lower index winning a tie. If the canvas
        // can rank it, or game.disabled is set, the score becomes points and screen -26 is used;
        // otherwise nextScreen.
        if(modeTwo)
        {
            int bestIndex = 0;
            int bestValue = 0;

            for(int i = 0; i < levelTable.length; i++)
            {
                int val = levelTable[i][1];
                if(bestValue < val)
                {
                    bestValue = val;
                    bestIndex = i;
                }
            }

            GameScreen.bestPlayer = bestIndex;

            int total = bestValue;

            if(!(game.canRank(raceMode, total) || game.disabled))
                game.handleKey(nextScreen);
            else
            {
                game.handleKey(-26);

                points = total;
                game.updateScore(points);
            }
        } else
            game.handleKey(nextScreen);

        int levelCategory = raceMode;

        // In raceMode 3 the drawing session switches to the category of the level before
        // trackIndex.
        if(levelCategory == 3)
        {
            levelCategory = trackData[trackIndex - 1][0];

            ScreenDrawer.switchSession(hud.getWidth(), hud.getHeight(), levelCategory, false);
        }
    }

    /**
     * Adds this level's totals to the canvas counters: counter 0 the distance covered, 1 hitCount,
     * 2 moving time, 3 one level, 4 maxHits, 5 totalTicks, 7 cells with a nonzero indexList entry,
     * and 8 the rank.
     */
    private void sendStats()
    {
        int collectedCount = 0;

        for(int i = 0; i < indexList.length; i++)
            if(indexList[i] != 0)
                collectedCount++;

        // Distance covered is the track length times 1000 minus what is left. For example, length
        // 90 with 2500 left adds 87500.
        game.addCounter(0, trackData[trackIndex][1] * 1000 - distance);
        game.addCounter(2, movingTicks);
        game.addCounter(4, maxHits);
        game.addCounter(1, hitCount);
        game.addCounter(3, 1);
        game.addCounter(7, collectedCount);
        int rank = score2 / 10000;

        // rank is kept at 1 or more; counters[6] below divides by counters[8].
        if(rank < 1)
            rank = 1;

        game.addCounter(8, rank);
        game.addCounter(5, totalTicks);
        // Recomputed from the running totals rather than added. For example, counters 0 and 8 of
        // 600000 and 30 give 2000.
        game.counters[6] = game.counters[0] / game.counters[8] / 10;
    }

    /**
     * Exits to the menus after saving. Modes 0 and 1 credit this level's points only when it ended
     * stuck and InputState flag (1, 0) is set, then go to screen -33. Mode 3 goes to -1, and other
     * modes only save.
     */
    private void abort()
    {
        if((mode == 0 || mode == 1) && isStuck && InputState.isSet(1, 0))
            game.raiseProgress(points - startPoints, trackIndex);

        game.saveProgress();

        if(mode == 0 || mode == 1)
            enterLevel(false, -33);
        else if(mode == 3)
            enterLevel(false, -1);
    }

    /**
     * Continues from the result menu by mode: 0 goes to the next level, 1 replays the same level,
     * 2 and 4 move the entry along and switch entries, and 3 records the fastest path before
     * switching entries.
     */
    private void advance()
    {
        switch(mode)
        {
            case 0:
                nextLevel();
                return;

            case 1:
                // Replaying restores the points the level began with, so this try's gain is not
                // kept.
                points = startPoints;
                lives = 3;
                partialBonus = 0;
                loaded = false;
                ScreenDrawer.resetFade();
                setState(8);
                return;

            case 2:
            {
                int next = trackIndex + 1;
                if(routeIds != null)
                {
                    // When trackIndex is not on the route, position 0 is used, as in state 3.
                    int routePos = 0;
                    for(int i = 0; i < routeIds.length; i++)
                        if(routeIds[i] == trackIndex)
                        {
                            routePos = i;
                            break;
                        }
                    next = routeIds[routePos + 1];
                }
                levelTable[levelIndex][3] = next;
                popLevel();
                return;
            }

            case 3:
                // Only a strictly faster time replaces the best. resetState allocates new path
                // arrays for each level, so the arrays stored here keep this run's path.
                if(levelTicks < bestTime)
                {
                    bestTime = levelTicks;
                    bestX = pathX;
                    bestY = pathY;
                    bestSegment = levelTicks / 250;
                    bestLevel = levelIndex;
                }
                popLevel();
                return;

            case 4:
            {
                int routePos = routePosition(trackIndex);
                levelTable[levelIndex][3] = routeIds[routePos + 1];
                popLevel();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Returns true when the run cannot go on from fromLevel to toLevel: toLevel is past the level data,
     * its category differs, or it has reached the category's limit in ranges. A category-3 level
     * takes the category of the level before it. In mode 4 it is true when fromLevel is the last
     * route entry or is not in the route.
     */
    private boolean outOfRange(int toLevel, int fromLevel)
    {
        if(mode == 4)
        {
            int routePos = routePosition(fromLevel) + 1;

            return routePos >= routeIds.length;
        }

        if(toLevel >= trackData.length)
            return true;

        // For example, going from level 10 to 11 in category 0 with the extras locked hits the
        // limit of 11 and returns true. With the extras unlocked the run goes on until level 15.
        int toCategory = trackData[toLevel][0];
        int fromCategory = trackData[fromLevel][0];

        if(toCategory == 3)
            toCategory = trackData[toLevel - 1][0];

        if(fromCategory == 3)
        {
            // In mode 2 with a pending upload, a category-3 origin takes the target's category, so
            // only the range limit applies.
            if(mode == 2 && GameScreen.pendingUpload)
                fromCategory = toCategory;
            else
                fromCategory = trackData[fromLevel - 1][0];
        }

        if(toCategory != fromCategory)
            return true;

        // The limit comes from ranges[toCategory]: column 0 while canEnterBonus is true (the extras
        // are locked), column 1 otherwise. toCategory must be 0 to 2.
        if(toLevel >= ranges[toCategory][game.canEnterBonus() ? 0 : 1])
            return true;

        return false;
    }

    /**
     * Linear search that returns the first index holding i. An id not in routeIds maps to the last
     * index.
     */
    private int routePosition(int i)
    {
        int j = routeIds.length - 1;

        for(int k = 0; k < routeIds.length; k++)
            if(routeIds[k] == i)
            {
                j = k;
                break;
            }

        return j;
    }

    /**
     * Moves a run on to the following level. It frees this level's resource, credits and saves
     * progress, picks the next track (possibly a detour or a deferred level), and loads it before
     * reloading through state 8. Past the category's range it leaves through enterLevel with -23.
     */
    private void nextLevel()
    {
        loaded = false;

        GameEngine.loader.removeEntry(Tables.levelResources[trackIndex]);

        int before = game.countCleared(raceMode);
        boolean hadFlagStory = !game.canEnterBonus();

        if(isStuck)
            game.raiseProgress(points - startPoints, trackIndex);

        int after = game.countCleared(raceMode);

        // justUnlocked is true only when this save produced the unlock.
        justUnlocked = !game.canEnterBonus() && !hadFlagStory;

        // Reaching exactly 8 clears with this save shows state 11 first, and no next level is
        // chosen on this call. The music and Calc.step at the end are also skipped.
        if(before < after && after == 8)
        {
            setState(11);
            game.saveProgress();
            return;
        }

        game.saveProgress();

        // A level deferred by an earlier detour is resumed instead of trackIndex + 1.
        if(skipTo != -1)
        {
            trackIndex = skipTo;
            skipTo = -1;
        } else
        {
            trackIndex++;
        }

        if(outOfRange(trackIndex, trackIndex - 1))
        {
            game.saveProgress();
            enterLevel(isModeTwo(), -23);
        } else
        {
            tries++;

            // A track that isSpecial reports but MonkeyCanvas.isSpecial does not is stepped over
            // without a range check, except on the fifth change. Otherwise, on the fifth change,
            // if a level follows, the current one is kept in skipTo and trackIndex jumps to 5 +
            // startIndex.
            if(isSpecial(trackIndex) && !MonkeyCanvas.isSpecial(trackIndex))
            {
                if(tries != 5)
                    trackIndex++;
            }
            else if(tries == 5 && !outOfRange(trackIndex + 1, trackIndex))
            {
                skipTo = trackIndex;
                trackIndex = 5 + MonkeyCanvas.startIndex(raceMode);
            }

            // Starts loading the chosen level's resource and runs one loader update. Any throwable
            // from the update is ignored, and the reload through state 8 goes ahead regardless.
            GameEngine.loader.startLoad(new long[] { Tables.levelResources[trackIndex] });

            try
            {
                GameEngine.loader.update();
            }
            catch(Throwable t) { }

            ScreenDrawer.resetFade();
            setState(8);
        }

        game.playStageMusic();
        Calc.step();
    }

    /**
     * Stores the current points, lives and bonus in the current row, then picks the next row with
     * lives of 0 or more: first after levelIndex, then from the start, and finally the current row
     * itself. For example, with row lives [2, -1, 0], index 0 moves to 2 and index 2 wraps to 0.
     */
    private void popLevel()
    {
        // Table columns: 0 theme, 1 score total (points), 2 lives, 3 level number, 4 partialBonus, 5
        // best mode-3 time. An entry with lives below 0 is retired.
        levelTable[levelIndex][2] = lives;
        levelTable[levelIndex][1] = points;
        levelTable[levelIndex][4] = partialBonus;

        int candidate = levelIndex + 1;
        int nextIndex = 0;

        // the next table entry that still has lives, wrapping around to the start
        search:
        {
            while(candidate < levelTable.length)
            {
                if(levelTable[candidate][2] >= 0)
                {
                    nextIndex = candidate;
                    break search;
                }

                candidate++;
            }

            int earlier = 0;

            while(true)
            {
                if(earlier >= levelIndex)
                {
                    nextIndex = levelTable[levelIndex][2] >= 0 ? levelIndex : -1;
                    break;
                }

                if(levelTable[earlier][2] >= 0)
                {
                    nextIndex = earlier;
                    break;
                }

                earlier++;
            }
        }

        levelIndex = nextIndex;

        if(levelIndex != -1)
        {
            try
            {
                long levelAddr;
                long categoryAddr;

                // The level resource is swapped only when the new entry is on a different level
                // from the one loaded.
                if(trackIndex != levelTable[levelIndex][3])
                {
                    GameEngine.loader.removeEntry(Tables.levelResources[trackIndex]);

                    trackIndex = levelTable[levelIndex][3];

                    GameEngine.loader.startLoad(new long[] { Tables.levelResources[trackIndex] });
                    GameEngine.loader.update();
                }

                // A theme change requests two resources, so two update calls follow. The player
                // resource is chosen by table index.
                if(character != levelTable[levelIndex][0])
                {
                    GameEngine.loader.removeEntry(Tables.heroSprites[character]);

                    character = levelTable[levelIndex][0];

                    levelAddr = Tables.heroSprites[character];
                    categoryAddr = Tables.levelImages[levelIndex];

                    GameEngine.loader.startLoad(new long[] { levelAddr, categoryAddr });
                    GameEngine.loader.update();
                    GameEngine.loader.update();

                    hud.loadSprites();
                }

                // The drawing session is switched for the entry's level category even when nothing
                // was reloaded. Any throwable in this block is ignored, so the entry's values
                // below are still restored.
                ScreenDrawer.switchSession(hud.getWidth(), hud.getHeight(), trackData[trackIndex][0], false);
            }
            catch(Throwable t) { }

            // The entry's own score, lives and partialBonus become current, so each table entry keeps
            // separate progress.
            points = levelTable[levelIndex][1];
            // The chosen entry's lives become current, so a retired entry is never picked here.
            lives = levelTable[levelIndex][2];
            partialBonus = levelTable[levelIndex][4];
            loaded = false;
            ScreenDrawer.resetFade();
            setState(8);
        }

        game.playStageMusic();
    }

    /**
     * Starts every entry on the current trackIndex with 3 lives and no score, and clears points
     * for the whole run. setLevel has to come first for column 3 to hold the intended start level.
     */
    public final void initLevelTable(int[] themes)
    {
        levelTable = new int[themes.length][6];

        points = 0;

        for(int i = 0; i < levelTable.length; i++)
        {
            levelTable[i][0] = themes[i];
            levelTable[i][1] = 0;
            levelTable[i][2] = 3;
            levelTable[i][3] = trackIndex;
            levelTable[i][4] = 0;
            levelTable[i][5] = 0;
        }
    }

    /**
     * Keeps the array by reference. A null route makes mode 2 count levels by number, while mode 4
     * needs a route.
     */
    public final void setRoute(int[] route)
    {
        routeIds = route;
    }

    // big-endian 24-bit value
    private static int readInt24() throws IOException
    {

        // Each byte is masked to 0 to 255 so sign extension does not corrupt the sum.
        int b1 = dataStream.readByte() & 0xff;
        int b2 = dataStream.readByte() & 0xff;
        int b3 = dataStream.readByte() & 0xff;

        // For example, bytes 0x01 0x02 0x03 give 66051. Callers split this into x = 16 from the
        // high 12 bits and y = 515 from the low 12.
        return (b1 << 16) + (b2 << 8) + b3;
    }

    /**
     * Parses the level resource: a cell-count byte, run-length cell types, then one record per
     * cell whose layout depends on its type. Positions are read in whole units and stored shifted
     * left by 12. Any throwable ends parsing but still sets loaded, so state 0 moves on instead of
     * retrying.
     */
    private void loadLevel(int level)
    {
        try
        {
            resetState();

            // The 23 tuning values are read only once. Each long has its low 12 bits dropped.
            if(tuning == null)
            {
                // The tuning resource holds 23 longs in order, and values[0] becomes tuning for
                // all later levels.
                byte tuningData[] = GameEngine.loader.getBytes(207449379308212L);
                ByteArrayInputStream tuningBais = new ByteArrayInputStream(tuningData);
                DataInputStream tuningDis = new DataInputStream(tuningBais);
                int values[][] = new int[1][23];

                for(int k = 0; k < 23; k++)
                    for(int row = 0; row < 1; row++)
                        values[row][k] = (int) (tuningDis.readLong() >> 12);

                tuning = values[0];
                tuningDis.close();
                tuningBais.close();
            }

            if(trackData == null)
                loadTrackData();

            // distance starts at the track's column 1 times 1000, and state 2 counts it down.
            distance = trackData[level][1] * 1000;
            raceMode = trackData[level][0];

            frameLimit = toInt(tuning[20] * 1000);
            turnLimit = toInt(tuning[21] * 1000);
            ceiling = toInt(tuning[22]);
            // Integer division: laps is 0 whenever turnLimit is smaller than frameLimit.
            laps = turnLimit / frameLimit;
            maxEnergy = laps * ceiling;

            // pulse and energy are the divisors of the flag-8 ramp in state 2: a quarter of pulse
            // sets the rise rate and a quarter of energy sets the fall rate.
            pulse = tuning[18];
            energy = tuning[19];
            workF.x = 0;
            workF.y = 0;

            int pathSlots = 0;

            byte levelData[] = GameEngine.loader.getBytes(Tables.levelResources[level]);
            ByteArrayInputStream bais = new ByteArrayInputStream(levelData);
            DataInputStream dis = new DataInputStream(bais);

            dataStream = dis;

            // Masking reads the count as unsigned, so a level has 0 to 255 cells.
            int cellCount = dataStream.readByte() & 255;

            pointSpare = new int[cellCount];
            vertices = new Point[cellCount];
            pointFlags = new boolean[cellCount];
            grid = new int[cellCount][5];
            indexList = new int[cellCount];
            angles = new int[cellCount];
            orderTable = new int[cellCount];

            // Filled with the identity sortedTypes[i] = i below, and linkTargets maps link ids
            // through it.
            int sortedTypes[] = new int[cellCount];
            int type  = 0;
            int runLeft = 0;

            // cell types are run-length encoded as (type, count) pairs
            for(int i = 0; i < cellCount; i++)
            {
                // A new (type, count) pair is read only when the previous run is used up. For
                // example, pairs (2, 3) then (5, 1) give types 2, 2, 2, 5.
                if(runLeft == 0 && i < cellCount)
                {
                    type = dataStream.readByte();
                    runLeft = dataStream.readByte();
                }

                pointSpare[i] = type;
                runLeft--;
            }

            // Defaults for each cell: no link (orderTable -1), active, and position 0, 0 unless
            // the record gives one.
            for(int i = 0; i < cellCount; i++)
            {
                int x = 0;
                int y = 0;
                int flags = 0;
                orderTable[i] = -1;
                pointFlags[i] = true;
                sortedTypes[i] = i;

                switch(pointSpare[i])
                {
                    // The type-1 record gives the player start. Each type-1 cell replaces origin
                    // and cameraPos, so the last one wins.
                    case 1:
                        isMoving = false;

                        originX = dataStream.readShort();
                        originY = dataStream.readShort();
                        origin = new Point();
                        origin.x = originX << 12;
                        origin.y = originY << 12;
                        // The camera starts on the player start (type 1). origin.x = originX << 12,
                        // so a start x of 100 becomes 409600.
                        cameraPos = origin.copy();
                        break;

                    // Type-2 record: center angle into grid[0] and angles, part size into grid[1],
                    // flags into grid[2] with the gate group in bits 8 and up, and the optional
                    // int into grid[4].
                    case 2:
                        short centerAngle = dataStream.readShort();
                        int partSize = dataStream.readByte() & 255;
                        byte partCount = dataStream.readByte();
                        int optionalParams = 0;

                        // A part count above 1 brings an extra int. The cell needs partCount + 1 path slots
                        // in total.
                        if(partCount > 1)
                            optionalParams = dataStream.readInt();

                        x = dataStream.readShort();
                        y = dataStream.readShort();
                        flags = dataStream.readShort();
                        grid[i][0] = centerAngle;
                        angles[i] = mul(grid[i][0] << 12, 71);

                        // A fixed range of 90, which applyDrag multiplies by 71 and halves to
                        // bound the angle around grid[0] * 71.
                        grid[i][3] = 90;
                        grid[i][1] = partSize;
                        grid[i][4] = optionalParams;
                        grid[i][2] = flags;

                        pathSlots += partCount;
                        pathSlots++;
                        break;

                    // Both types store a packed position only. Each type 3 adds 1 to maxHits and
                    // each type 4 adds 10; for example, three 3s and one 4 give 13.
                    case 3:
                    case 4:
                        int packed = readInt24();
                        x = packed >> 12 & 4095;
                        y = packed & 4095;

                        if(pointSpare[i] == 4)
                            maxHits += 10;
                        else
                            maxHits++;
                        break;

                    // orderTable holds the raw link id until linkTargets replaces it with a cell
                    // index. grid[0] is a signed byte.
                    case 5:
                        orderTable[i] = dataStream.readByte();
                        grid[i][0] = dataStream.readByte();
                        packed = readInt24();
                        x = packed >> 12 & 4095;
                        y = packed & 4095;
                        break;

                    // grid[0] is half the size, and both coordinates are shifted by it, so the
                    // stored point lies half a size in from the corner that was read. One short is
                    // skipped.
                    case 6:
                        grid[i][1] = dataStream.readShort();
                        int size = dataStream.readShort();
                        grid[i][0] = size / 2;
                        dataStream.readShort();
                        x = dataStream.readShort() + grid[i][0];
                        y = dataStream.readShort() + grid[i][0];
                        break;

                    // The packed pair goes to grid[1] and grid[0], and updateObjects uses them as
                    // the box dimensions for insideRect. The position follows as two shorts.
                    case 7:
                        packed = readInt24();
                        int splatX = packed >> 12 & 4095;
                        int splatY = packed & 4095;

                        if(trackIndex == 16 && splatX == 1642)
                            splatX += 100;

                        grid[i][1] = splatX;
                        grid[i][0] = splatY;
                        x = dataStream.readShort();
                        y = dataStream.readShort();
                        break;

                    // Like type 6, but the position is shifted by half of grid[0], a quarter of
                    // the size read.
                    case 11:
                        grid[i][1] = dataStream.readShort();
                        size = dataStream.readShort();
                        grid[i][0] = size / 2;
                        dataStream.readShort();
                        x = dataStream.readShort() + grid[i][0] / 2;
                        y = dataStream.readShort() + grid[i][0] / 2;
                        break;

                    // Gate input: grid[2] is the group and grid[3] the combine mode used by
                    // evaluateGate. A true boolean sets bit 1 of grid[0], which makes it count as
                    // on. Uses two path slots.
                    case 12:
                        grid[i][2] = dataStream.readShort();
                        int height = dataStream.readShort();
                        grid[i][1] = dataStream.readByte();

                        if(dataStream.readBoolean())
                            grid[i][0] |= 1;

                        grid[i][3] = dataStream.readShort();
                        int width = dataStream.readShort();
                        x = dataStream.readShort() + width / 2;
                        y = dataStream.readShort() + height / 2;
                        pathSlots += 2;
                        break;

                    // Teleport cell: bit 1 of grid[2] marks an entrance and bit 2 an exit, and
                    // grid[4] is the pair id. The position is shifted by half of grid[0] in x and
                    // half of grid[1] in y.
                    case 15:
                        if(dataStream.readBoolean())
                            grid[i][2] |= 1;

                        if(dataStream.readBoolean())
                            grid[i][2] |= 2;

                        grid[i][3] = dataStream.readShort();
                        grid[i][4] = dataStream.readShort();
                        grid[i][1] = dataStream.readShort();
                        grid[i][0] = dataStream.readShort();
                        x = dataStream.readShort() + (grid[i][0] >> 1);
                        y = dataStream.readShort() + (grid[i][1] >> 1);
                        break;

                    // Five unsigned bytes that createBody sums into the body length, then a packed
                    // position. Uses two path slots.
                    case 16:
                        grid[i][2] = dataStream.readByte() & 255;
                        grid[i][0] = dataStream.readByte() & 255;
                        grid[i][4] = dataStream.readByte() & 255;
                        grid[i][1] = dataStream.readByte() & 255;
                        grid[i][3] = dataStream.readByte() & 255;
                        packed = readInt24();
                        x = packed >> 12 & 4095;
                        y = packed & 4095;
                        pathSlots += 2;
                        break;

                    // Uses two path slots. The position is shifted by half of grid[1] in x and
                    // half of the size in y.
                    case 18:
                        grid[i][0] = dataStream.readShort();
                        grid[i][4] = dataStream.readShort();
                        size = dataStream.readShort();
                        grid[i][1] = dataStream.readShort();
                        x = dataStream.readShort() + grid[i][1] / 2;
                        y = dataStream.readShort() + size / 2;
                        pathSlots += 2;
                        break;

                    case 19:
                        grid[i][0] = dataStream.readShort();
                        size = dataStream.readShort();
                        grid[i][1] = dataStream.readShort();
                        x = dataStream.readShort() + grid[i][1];
                        y = dataStream.readShort() + (size >> 1);
                        pathSlots += 2;
                        break;

                    // Link id, then position. buildBodies lays a segment to the linked cell when
                    // one is found.
                    case 20:
                        orderTable[i] = dataStream.readByte();
                        x = dataStream.readShort();
                        y = dataStream.readShort();
                        pathSlots += 2;
                        break;

                    // Three parameters and a position, with no path slots.
                    case 21:
                        grid[i][2] = dataStream.readShort();
                        grid[i][1] = dataStream.readShort();
                        grid[i][0] = dataStream.readShort();
                        x = dataStream.readShort();
                        y = dataStream.readShort();

                        break;

                    // Push zone: grid[3] gives the push angle, grid[2] the strength, and grid[0]
                    // and grid[1] the box dimensions for insideRect. Three shorts are skipped.
                    case 8:
                        grid[i][3] = dataStream.readShort();
                        grid[i][4] = dataStream.readShort();
                        grid[i][2] = dataStream.readShort();
                        int speed = dataStream.readShort();
                        dataStream.readShort();
                        dataStream.readShort();
                        dataStream.readShort();
                        int enCap = dataStream.readShort();
                        x = dataStream.readShort();
                        y = dataStream.readShort();
                        grid[i][0] = enCap;
                        grid[i][1] = speed;

                        break;

                    // Other types read nothing and keep position 0, 0.
                    default:
                        break;
                }

                // Whole units become fixed point with << 12; for example, 100 becomes 409600.
                Point pt = new Point();
                pt.x = x << 12;
                pt.y = y << 12;

                vertices[i] = pt;
            }

            // The number of path slots must match what buildBodies writes: partCount + 1 for each type
            // 2, and 2 for each type 12, 16, 18, 19 and 20.
            Geometry.points = new Point[pathSlots];
            pointTags = new int[pathSlots];

            // linkTargets runs before buildBodies, so orderTable already holds cell indexes when
            // the bodies are laid out.
            linkTargets(sortedTypes);
            buildBodies();
            hud.setStageType(raceMode);
            hud.loadSprites();
            hud.buildPathIndexes();
            dis.close();
            bais.close();
            GameCanvas.computeBounds(getTypes(), getHandles());
            MonkeyCanvas.category = raceMode + 1;
            game.playStageMusic();
            game.playLoop();
            Calc.sleep(1500);
            loaded = true;
        }
        catch(Throwable t)
        {
            // Set even on failure, so the loading state does not call loadLevel again on every
            // slice.
            loaded = true;
        }
    }

    /**
     * Rewrites the raw link of each type-5 and type-20 cell into a cell index by finding it in
     * sortedTypes. With the identity fill from loadLevel, an id from 0 to count - 1 stays the same
     * and any other id becomes -1. countTable is reset here too.
     */
    private void linkTargets(int sortedTypes[])
    {
        countTable = new int[sortedTypes.length];

        for(int i = 0; i < sortedTypes.length; i++)
            if(pointSpare[i] == 5 || pointSpare[i] == 20)
            {
                int src = orderTable[i];

                int dst = -1;

                for(int t = 0; t < sortedTypes.length; t++)
                    if(sortedTypes[t] == src)
                    {
                        dst = t;
                        break;
                    }

                orderTable[i] = dst;
            }
    }

    /**
     * Assigns consecutive path slots in cell order, advancing pathIndex by the count each builder
     * returns. A type-20 cell without a linked end uses no slots.
     */
    private void buildBodies()
    {
        int pathIndex = 0;

        for(int i = 0; i < pointSpare.length; i++)
        {
            Point p = vertices[i];

            if(pointFlags[i])
                switch(pointSpare[i])
                {
                    case 2:
                        pathIndex += placeBody(i, pathIndex);
                        break;

                    case 12:
                        pathIndex += addPair(i, pathIndex, vertices[i], 50);
                        break;

                    case 16:
                        pathIndex += createBody(i, pathIndex);
                        break;

                    case 18:
                        pathIndex += addPair(i, pathIndex, p, grid[i][1]);
                        break;

                    case 19:
                        pathIndex += addPair(i, pathIndex, p, grid[i][1]);
                        break;

                    case 20:
                        int otherEnd;

                        // A type-20 segment is laid only when findLinkedItem finds its other end;
                        // otherwise its two slots stay unused.
                        if((otherEnd = findLinkedItem(i)) != -1)
                        {
                            Point from = p.copy();
                            Point to = vertices[otherEnd].copy();

                            setPoint(pathIndex, from, i);
                            setPoint(pathIndex + 1, to, i);
                            pathIndex += 2;
                        }
                        break;

                    default:
                        break;
                }
        }
    }

    /**
     * The body length is the sum of the cell's five grid values, laid out as a horizontal pair
     * centered on the cell.
     */
    private int createBody(int i, int j)
    {
        int totalLen = grid[i][0] + grid[i][1] + grid[i][2] + grid[i][3] + grid[i][4];

        return addPair(i, j, vertices[i], totalLen);
    }

    /**
     * Writes two points len / 2 whole units left and right of p at the same height, and always
     * uses 2 slots.
     */
    private static int addPair(int i, int j, Point p, int len)
    {
        Point startPt = new Point();
        Point endPt = new Point();
        // For example, len 50 at x 409600 gives 307200 and 512000. An odd len loses its last unit,
        // because the halving happens before the shift.
        startPt.x = p.x - (len >> 1 << 12);
        startPt.y = p.y;
        endPt.x = p.x + (len >> 1 << 12);
        endPt.y = p.y;
        setPoint(j, startPt, i);
        setPoint(j + 1, endPt, i);
        return 2;
    }

    /**
     * Re-places an already laid body starting at its first path slot. Returns 0 when indexOfPoint
     * finds no slot for the cell.
     */
    private int resolveBody(int i)
    {
        int ptIdx;

        if((ptIdx = indexOfPoint(i)) == -1)
            return 0;

        return placeBody(i, ptIdx);
    }

    /**
     * Lays the parts at the stored angle plus the current pull from getPullForce, starting at slot
     * j. Returns countParts(i) + 1 slots.
     */
    private int placeBody(int i, int j)
    {
        int ropeAngle = angles[i];
        int force = getPullForce(i);

        placeParts(i, j, ropeAngle + force);

        return countParts(i) + 1;
    }

    /**
     * Combines every type-12 cell whose grid[2] equals group, in cell order. Mode 0 ANDs and
     * returns false at once, mode 1 ORs and returns true at once, and mode 2 XORs. A group with no
     * inputs is open.
     */
    private static boolean evaluateGate(int group)
    {
        boolean result = false;
        boolean first = true;

        for(int i = 0; i < pointSpare.length; i++)
            if(pointSpare[i] == 12 && grid[i][2] == group)
            {
                // For example, two inputs with modes 0 then 2, both on, give true then true ^ true
                // = false. An input whose mode is not 0 to 2 leaves the result unchanged.
                switch(grid[i][3])
                {
                    case 0:
                        if(first)
                            result = true;

                        result &= grid[i][0] > 0;

                        if(!result)
                            return false;

                        break;

                    case 1:
                        result |= grid[i][0] > 0;

                        if(result)
                            return true;

                        break;

                    case 2:
                        result ^= grid[i][0] > 0;
                        break;
                }

                first = false;
            }

        if(first)
            return true;
        else
            return result;
    }

    /**
     * Moves one active cell per slice. Types 1, 3, 4, 5 and 20 never move, and a type-2 cell also
     * needs its gate group open. Flag 64 makes it fall; other cells follow their linked cell at
     * that cell's grid[0] speed, and flag 128 makes a type-2 cell orbit the linked cell instead.
     */
    private void stepObject(int i)
    {
        int typ = pointSpare[i];
        if(!pointFlags[i] || typ == 3 || typ == 4 || typ == 5 || typ == 20 || typ == 1)
            return;

        Point curPos = vertices[i];
        boolean gateOk = true;

        if(pointSpare[i] == 2)
        {
            int flags = grid[i][2];
            int grp = flags >> 8;
            gateOk = evaluateGate(grp);
        }

        if(!gateOk)
            return;

        // A flag-64 cell starts falling 1000 after the tick stamped in indexList and goes inactive
        // once it is 500 whole units below the camera. It never follows a link.
        if(pointSpare[i] == 2 && hasFlags(grid[i][2], 64))
        {
            if(indexList[i] != 0 && ticks - indexList[i] > 1000)
            {
                // The fall speeds up over time. For example, 1200 after the stamp, adj is (1200 -
                // 1000) * 14 = 2800.
                int adj = (ticks - indexList[i] - 1000) * 14;

                curPos.y += mul(timeScale, mul(workF.y, adj));
                resolveBody(i);

                if(curPos.y > cameraPos.y + 2048000)
                    pointFlags[i] = false;
            }
            return;
        }

        int freeIdx;

        // A cell with no linked target, or a target with speed 0, stays where it is.
        if((freeIdx = findLinkedItem(i)) == -1)
            return;

        Point target = vertices[freeIdx];
        int speed = grid[freeIdx][0] << 12;

        if(speed == 0)
            return;

        if(pointSpare[i] == 2 && hasFlags(grid[i][2], 128))
        {
            // The radius is measured the first time the cell orbits. A stored 0 means not yet
            // measured, so a cell exactly on its target measures again each slice.
            if(radiusCache == null)
                radiusCache = new int[pointFlags.length];

            int radius = radiusCache[i];

            if(radius == 0)
            {
                Point diff = subtract(target, curPos);
                radius = length(diff);
                radiusCache[i] = radius;
            }

            // The offset uses sin for x and cos for y of computeSwingAngle's result, placed at the
            // cached radius from the target.
            int absAng = computeSwingAngle(0, speed);

            scratchVec.x = sin(absAng);
            scratchVec.y = cos(absAng);

            Point next = add(target, scale(scratchVec, radius));
            next.copyTo(vertices[i]);
        } else
        {
            Point diff = subtract(target, curPos);

            // Arriving within twice a step counts the visit in the moving cell's countTable entry.
            if(withinLength(diff, mul(speed, timeScale << 1)))
                countTable[i] = countTable[i] + 1;

            Point dir = normalize(diff);
            Point next = add(curPos, scale(dir, mul(speed, timeScale)));
            next.copyTo(vertices[i]);
        }

        // After moving, type-16 and type-2 cells rebuild their path points at the new position.
        if(pointSpare[i] == 16)
        {
            int tgt;

            if((tgt = indexOfPoint(i)) != -1)
            {
                createBody(i, tgt);
            }
        } else if(pointSpare[i] == 2)
            resolveBody(i);
    }

    /**
     * Copies rotation and the player and camera positions into inherited whole-unit fields. It
     * runs after each slice's camera step and when leaving free look.
     */
    private void syncHud()
    {
        bonusTotal = toInt(rotation);
        originX = toInt(origin.x);
        originY = toInt(origin.y);
        spawnX = toInt(cameraPos.x);
        spawnY = toInt(cameraPos.y);
    }

    /**
     * Stops audio every time, but saves prevState, resets the cursor and stores the elapsed time
     * only when not already paused, so a second call keeps the first saved state.
     */
    public final void enterMenu()
    {
        game.stopAudio();

        if(state != 9)
        {
            prevState = state;
            cursor = 0;
            stateStart = getElapsed2();
            setState(9);
            subState = 0;
        }
    }

    /**
     * Spends one fuel and starts a slide with steerAngle set to 375 in the direction of the
     * current horizontal velocity. A velocity of 0 counts as left.
     */
    private void beginSlide()
    {
        isMoving = true;
        jumpTime = time;
        fuel--;

        dirSign = facing;

        if(workA.x > 0)
        {
            dirSign = 1;
            steerAngle = 375;
        } else
        {
            dirSign = -1;
            steerAngle = -375;
        }

        sideSteer = false;
    }

    /**
     * Moves the cursor within 0 to itemCount - 1 on a fresh press. Returns true once per press of
     * select, since it clears keyActive.
     */
    private boolean selectPressed()
    {
        // Keys 5 and 9 held together with key 1 block the up move, and keys 6 and 10 with key 2
        // block the down move. Cursor moves do not clear keyActive.
        if(MonkeyCanvas.isKeyHeld(1) && !MonkeyCanvas.isKeyHeld(5) && !MonkeyCanvas.isKeyHeld(9) && GameEngine.keyActive == 1)
        {
            cursor--;

            if(cursor < 0)
                cursor = 0;
        } else if(MonkeyCanvas.isKeyHeld(2) && !MonkeyCanvas.isKeyHeld(6) && !MonkeyCanvas.isKeyHeld(10) && GameEngine.keyActive == 1)
        {
            cursor++;

            if(cursor >= itemCount)
                cursor = itemCount - 1;
        }

        // Either key 16 or key 256 selects.
        if((MonkeyCanvas.isKeyHeld(16) || MonkeyCanvas.isKeyHeld(256)) && GameEngine.keyActive == 1)
        {
            GameEngine.keyActive = 0;
            return true;
        }

        return false;
    }

    /**
     * Applies the player's pull to the attached cell, then steps each active cell and runs the
     * contact effects of types 2, 7, 8 and 15 against origin. wind is cleared when no type-8 zone
     * held the player this slice.
     */
    private void updateObjects()
    {
        if(lastTrigger != -1 && pointSpare[lastTrigger] == 2 && pullForce != 0)
            if(hasFlags(grid[lastTrigger][2], 8))
            {
                // linked swings move together, driven by the lowest index of the group
                int attachIdx = lastTrigger;
                int group = grid[attachIdx][2] >> 8;

                // Finds the lowest index in the attached cell's group, which then receives the
                // drag.
                for(int i = 0; i < grid.length; i++)
                    if(pointSpare[i] == 2 && grid[i][2] >> 8 == group)
                        if(i < attachIdx)
                            attachIdx = i;

                // The driver gets the drag only when the gate is open. Each other cell in the
                // group is set by updateTarget to its own center angle minus the driver's getBase
                // offset.
                if(evaluateGate(group))
                {
                    applyDrag(attachIdx);
                    int base = getBase(attachIdx);

                    for(int i = 0; i < grid.length; i++)
                        if(i != attachIdx && pointSpare[i] == 2 && grid[i][2] >> 8 == group)
                            updateTarget(i, grid[i][0] * 71 - base);
                }
            } else
                applyDrag(lastTrigger);

        int pushed = 0;

        for(int i = 0; i < pointSpare.length; i++)
            if(pointFlags[i])
            {
                stepObject(i);

                switch(pointSpare[i])
                {
                    default:
                        break;

                    case 2:
                        int bodyIdx = i;
                        // Flag 4 without flag 8: the cell eases back toward its center angle
                        // through computeSteer, except while it is the attached cell being
                        // steered.
                        if(!hasFlags(grid[bodyIdx][2], 8) && hasFlags(grid[bodyIdx][2], 4))
                        {
                            if(bodyIdx != lastTrigger || bodyIdx == lastTrigger && !sideSteer)
                            {
                                int offset;

                                // An offset under 10 snaps the angle exactly to grid[0] * 71. The
                                // body is rebuilt only when the offset is not 0.
                                if(Math.abs(offset = getBase(bodyIdx)) < 10)
                                    angles[bodyIdx] = grid[bodyIdx][0] * 71;
                                else
                                    angles[bodyIdx] = angles[bodyIdx] + computeSteer(offset, bodyIdx);

                                if(offset != 0)
                                    resolveBody(bodyIdx);
                            }
                        }

                        // A flag-1 cell under hoverTarget pulls the player toward result, with a
                        // pull that grows with the distance.
                        if(hasFlags(grid[bodyIdx][2], 1) && bodyIdx == hoverTarget)
                        {
                            Point delta = subtract(result, vertices[bodyIdx]);
                            int weightSum = sumPartSizes(bodyIdx);
                            int maxStep = clampStep(weightSum, div(tuning[16], timeScale));
                            // Pull toward result grows with distance and is capped at maxStep; its
                            // sign follows delta.x.
                            int pull = mul(div(length(delta), weightSum << 12), maxStep) / 2;

                            if(pull > maxStep)
                                pull = maxStep;

                            int sign = 1;

                            if(delta.x < 0)
                                sign = -1;

                            pullForce = pull * sign;
                        }
                        break;

                    case 7:
                        // Falling into a kill box (type 7) ends the level as lost (dead), awarding only
                        // once.
                        if(insideRect(origin, vertices[i], grid[i][0] << 12, grid[i][1] << 12))
                        {
                            // Each slice inside the box sets state 3 and message 49 again, but the
                            // effect plays only on the first, while dead is still false.
                            setState(3);
                            hud.showMessage(49);
                            if(!dead)
                                game.replayEffect(1);

                            dead = true;
                        }
                        break;

                    // Push zone: the force points along (grid[3] - 90) * 71. It is quartered and
                    // added to workA when not sliding, and doubled and collected in wind while
                    // sliding.
                    case 8:
                        if(insideRect(origin, vertices[i], grid[i][0] << 12, grid[i][1] << 12))
                        {
                            int ang = (grid[i][3] - 90) * 71;
                            int force = mul(grid[i][2] << 12, timeScale);

                            if(!isMoving)
                                force /= 4;
                            else
                                force <<= 1;

                            scratchVec.x = cos(ang);
                            scratchVec.y = sin(ang);

                            if(!isMoving)
                            {
                                add(workA, scale(scratchVec, force)).copyTo(workA);
                                wind.clear();
                            } else
                                add(wind, scale(scratchVec, force)).copyTo(wind);

                            pushed = 1;
                        }
                        break;

                    case 15:
                        if(withinRange(origin, vertices[i], 69632))
                        {
                            // teleport to the paired exit with the same id
                            if(hasFlags(grid[i][2], 1))
                                for(int k = 0; k < pointSpare.length; k++)
                                    if(k != i && pointSpare[k] == 15 && hasFlags(grid[k][2], 2) && grid[k][4] == grid[i][4])
                                    {
                                        vertices[k].copyTo(origin);
                                        workA.clear();
                                        lockedIndex = ticks;
                                        break;
                                    }

                            if(lockedIndex != -1 && ticks - lockedIndex > 500)
                            {
                                // After 500 from the teleport stamp, while within 17 whole units
                                // of a type-15 cell, markOffset gets the player's position and the
                                // stamp clears. lockedIndex is the same stamp the intro flight
                                // uses.
                                hud.markOffset(toInt(origin.x), toInt(origin.y));
                                lockedIndex = -1;
                            }
                        }
                        break;
                }
            }

        // Without any push this slice, wind is cleared so it does not carry over.
        if(pushed == 0)
            wind.clear();
    }

    /**
     * Turns pullForce into an angle change scaled by timeScale, bounds the angle, and rebuilds the
     * body. Nothing happens when the impulse is 0.
     */
    private void applyDrag(int i)
    {
        int angularImpulse;
        if((angularImpulse = mul(pullForce, timeScale)) != 0)
        {
            angles[i] = angles[i] + angularImpulse;
            int offset = getBase(i);
            // With the range of 90 set by loadLevel, halfRange is 90 * 71 / 2 = 3195. When getBase
            // reports an offset beyond it, the angle is set to center minus or plus halfRange.
            int halfRange = grid[i][3] * 71 / 2;
            int center = grid[i][0] * 71;

            if(offset > halfRange)
                angles[i] = center - halfRange;
            else if(offset < -halfRange)
                angles[i] = center + halfRange;

            resolveBody(i);
        }
    }

    /**
     * mode selects the state-15 target row (0 to 4), the mode-3 path buffers in resetState, and
     * the branch taken in advance, state 3 and state 6.
     */
    public final void setMode(int i)
    {
        mode = i;
    }

    static
    {
        // Per-category level limits for outOfRange, categories 0 to 2: column 0 while the extras are locked,
        // column 1 otherwise.
        ranges = new int[][] { {11, 15}, {26, 30}, {41, 45}};
    }
}
