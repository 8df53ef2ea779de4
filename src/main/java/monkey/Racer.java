package monkey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import unnamed.Calc;
import unnamed.GameEngine;

public class Racer extends Geometry {

    public Racer() {
        new Point();
        new Point();
    }

    // Accessors

    public final int getSpawnX() {
        return spawnX;
    }

    public final int getSpawnY() {
        return spawnY;
    }

    public final int getRank() {
        // Speeds that convert to 1..9 report as 1, so any motion shows. A stuck racer always
        // reports 0.
        int n3;
        if ((n3 = toInt(this.speed)) < 10 && n3 != 0) {
            n3 = 1;
        }
        if (this.isStuck) {
            n3 = 0;
        }
        return n3;
    }

    // Sets the racer state and records when it was entered; state 9 stops the audio.

    protected final void setState(final int n) {
        Racer.state = n;
        // stateTime is the time the current state was entered.
        this.stateTime = this.time;
        if (Racer.state == 9) {
            Racer.game.stopAudio();
        }
    }

    // Number of parts of an item; the extra parts are packed into grid[n][4].

    protected static int countParts(final int n) {
        int n2 = 1;
        // Each 16-bit shift that leaves a non-zero value adds a part. A zero field means 1 part, a
        // value below 0x10000 means 2, and any of the upper 16 bits set means 3.
        // The shift is unsigned, so a top byte of 128 or more still ends the loop.
        for (int n3 = grid[n][4]; n3 != 0; n3 >>>= 16) {
            ++n2;
        }
        return n2;
    }

    // Sums the sizes of all parts of an item.

    protected final int sumWeights(final int n) {
        final int countParts = countParts(n);
        int weightAt = getPartValue(n, 0);
        if (countParts > 1) {
            weightAt = weightAt + getPartValue(n, 1);
        }
        if (countParts > 2) {
            weightAt += getPartValue(n, 2);
        }
        return weightAt;
    }

    // Size of the given part of an item.

    public static int getPartValue(final int n, final int n2) {
        if (n2 == 0) {
            return grid[n][1];
        }
        if (n2 == 1) {
            // Part 1 lives in bits 8 to 15 and part 2 in the top byte. The low byte and bits 16 to
            // 23 hold the angles that placeParts multiplies by 71.
            return grid[n][4] >> 8 & 0xFF;
        }
        return grid[n][4] >>> 24;
    }

    // Position of a value in the order table, or -1.

    private int indexOfAngle(final int n) {
        for (int i = 0; i < this.orderTable.length; ++i) {
            if (this.orderTable[i] == n) {
                return i;
            }
        }
        return -1;
    }

    protected final void updateTarget(final int n, final int n2) {
        final int indexOfAngle;
        if ((indexOfAngle = indexOfPoint(n)) == -1) {
            return;
        }
        placeParts(n, indexOfAngle, n2);
    }

    // Places the segment end points of an item around its handle,
    // rotated by the given angle.

    protected final void placeParts(final int n, final int n2, final int n3) {
        final int countValues = countParts(n);
        final Point point = vertices[n];
        final int n4 = grid[n][1];
        if (countValues == 1) {
            Point pointAt;
            if ((pointAt = Geometry.points[n2]) == null) {
                pointAt = new Point();
            }
            Point pointAt2;
            if ((pointAt2 = Geometry.points[n2 + 1]) == null) {
                pointAt2 = new Point();
            }
            final int cos = cos(n3);
            final int sin = sin(n3);
            pointAt.x = cos * -n4 + point.x;
            pointAt.y = sin * -n4 + point.y;
            pointAt2.x = cos * n4 + point.x;
            pointAt2.y = sin * n4 + point.y;
            setPoint(n2, pointAt, n);
            setPoint(n2 + 1, pointAt2, n);
            return;
        }
        // The second part's angle (low byte times 71) and its length (bits 8 to 15) are used by
        // both the two-part and the three-part layouts.
        final int n5 = (grid[n][4] & 0xFF) * 71;
        final int n6 = grid[n][4] >> 8 & 0xFF;
        if (countValues == 2) {
            Point pointAt3;
            if ((pointAt3 = Geometry.points[n2]) == null) {
                pointAt3 = new Point();
            }
            Point pointAt4;
            if ((pointAt4 = Geometry.points[n2 + 1]) == null) {
                pointAt4 = new Point();
            }
            Point pointAt5;
            if ((pointAt5 = Geometry.points[n2 + 2]) == null) {
                pointAt5 = new Point();
            }
            final int n7 = n5 - n3;
            pointAt3.x = sin(n7) * -n4 + point.x;
            pointAt3.y = cos(n7) * -n4 + point.y;
            pointAt4.x = point.x;
            pointAt4.y = point.y;
            final int n8 = 12868 - n5 - n3;
            pointAt5.x = sin(n8) * n6 + point.x;
            pointAt5.y = cos(n8) * n6 + point.y;
            setPoint(n2, pointAt3, n);
            setPoint(n2 + 1, pointAt4, n);
            setPoint(n2 + 2, pointAt5, n);
            return;
        }
        if (countValues == 3) {
            final int n9 = (grid[n][4] >> 16 & 0xFF) * 71;
            final int n10 = grid[n][4] >>> 24;
            Point pointAt6;
            if ((pointAt6 = Geometry.points[n2]) == null) {
                pointAt6 = new Point();
            }
            Point pointAt7;
            if ((pointAt7 = Geometry.points[n2 + 1]) == null) {
                pointAt7 = new Point();
            }
            Point pointAt8;
            if ((pointAt8 = Geometry.points[n2 + 2]) == null) {
                pointAt8 = new Point();
            }
            Point pointAt9;
            if ((pointAt9 = Geometry.points[n2 + 3]) == null) {
                pointAt9 = new Point();
            }
            final int cos2 = cos(n3);
            final int sin2 = sin(n3);
            pointAt7.x = cos2 * -n4 + point.x;
            pointAt7.y = sin2 * -n4 + point.y;
            pointAt8.x = cos2 * n4 + point.x;
            pointAt8.y = sin2 * n4 + point.y;
            // In the three-part layout the extra arms hang off the two ends of the centre bar, not
            // off the handle.
            pointAt6.x = sin(n5 - n3) * -n6 + pointAt7.x;
            pointAt6.y = cos(n5 - n3) * -n6 + pointAt7.y;
            pointAt9.x = sin(12868 - n9 - n3) * n10 + pointAt8.x;
            pointAt9.y = cos(12868 - n9 - n3) * n10 + pointAt8.y;
            setPoint(n2, pointAt6, n);
            setPoint(n2 + 1, pointAt7, n);
            setPoint(n2 + 2, pointAt8, n);
            setPoint(n2 + 3, pointAt9, n);
        }
    }

    // Collects the items touched this frame, picks up collectibles and
    // applies the response of every touched segment.

    protected final void tick() {
        // Per-frame results are reset before the early return, so a racer with negative y ends the
        // frame with no contact.
        this.threatCount = 0;
        int n = Integer.MAX_VALUE;
        this.prevTrigger = this.currentTrigger;
        if (this.currentTrigger != -1) {
            this.lastTrigger = this.prevTrigger;
        }
        this.lastContactMode = this.contactMode;
        this.currentTrigger = -1;
        // The previous hover target is kept so a change can be detected after the scan.
        final int hoverTarget = this.hoverTarget;
        this.hoverTarget = -1;
        this.contactMode = 0;
        if (origin.y < 0) {
            return;
        }
        // Only active items are checked. Collected pickups are switched off below so that they
        // score once.
        for (int i = 0; i < pointSpare.length; ++i) {
            if (pointFlags[i]) {
                final int type;
                switch (type = pointSpare[i]) {
                    case 2:
                    case 12:
                    case 16:
                    case 18:
                    case 19:
                    case 20: {
                        if (Racer.state != 13) {
                            int steerMod = 0;
                            boolean b = true;
                            if (type == 2) {
                                // The reach is the summed part sizes plus 68, shifted by 12. With
                                // flag 64 set, an item touched more than 1000 ticks ago is
                                // ignored.
                                final int n4 = (this.sumWeights(i) << 12) + 278528;
                                if ((b = withinRange(vertices[i], origin, n4)) && hasFlags(grid[i][2], 64)
                                        && indexList[i] != 0 && this.ticks - indexList[i] > 1000) {
                                    b = false;
                                }
                            } else if (type == 16 || type == 18) {
                                steerMod = indexOfPoint(i);
                                final int left = Geometry.points[steerMod].x;
                                final int right = Geometry.points[steerMod + 1].x;
                                final int top = Geometry.points[steerMod].y;
                                // A box 34 << 12 wide on each side, taken from the first end
                                // point's x range and its y.
                                b = origin.x < right + 139264 && origin.x > left - 139264
                                        && origin.y < top + 139264 && origin.y > top - 139264;
                            }
                            if (b) {
                                if (type == 16) {
                                    n = this.considerTarget(n, i, steerMod);
                                } else if (type == 20) {
                                    final int indexOfPoint = indexOfPoint(i);
                                    if (this.findFreeSlot(i) != -1) {
                                        n = this.considerTarget(n, i, indexOfPoint);
                                    }
                                } else {
                                    final int indexOfPoint2 = indexOfPoint(i);
                                    for (int countParts = countParts(i), j = 0; j < countParts; ++j) {
                                        n = this.considerTarget(n, i, j + indexOfPoint2);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 6:
                    case 11: {
                        if (Racer.state != 13) {
                            // The trigger radius is grid[i][0] plus 17, shifted by 12. The
                            // contactMode 2 push uses the same radius, so the racer ends up
                            // exactly on its edge.
                            final int n8 = (grid[i][0] << 12) + 69632;
                            if (withinRange(vertices[i], origin, n8)) {
                                this.currentTrigger = i;
                                // Storing the radius as the best depth means later segments must
                                // beat it by more than 40960 to become the hover target.
                                n = n8;
                                this.contactMode = 2;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (pointSpare[i]) {
                            case 3:
                            case 4: {
                                if (Racer.state != 3 && withinRange(vertices[i], origin, 139264)) {
                                    int n9 = 1;
                                    if (pointSpare[i] == 4) {
                                        n9 = 10;
                                    }
                                    this.partialBonus += n9;
                                    this.hitCount += n9;
                                    this.fuel += n9;
                                    if (this.fuel > this.maxEnergy) {
                                        this.fuel = this.maxEnergy;
                                    }
                                    this.hud.markAt(toInt(vertices[i].x), toInt(vertices[i].y));
                                    // Pickups roll over at 100: the remainder is kept and one tag
                                    // is counted per hundred.
                                    if (this.partialBonus >= 100) {
                                        ++this.trailsTagged;
                                        this.hud.setMenu(121);
                                        Racer.game.playEffect(3);
                                        this.partialBonus %= 100;
                                    }
                                    points += n9 * 100;
                                    pointFlags[i] = false;
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // Switching hover target resets the pull and push built up for the old one.
        if (hoverTarget != this.hoverTarget) {
            this.switchTime = this.time;
            this.dirtyFlag = 0;
            this.workC.clear();
            this.workD.clear();
        }
        if (this.currentTrigger != this.prevTrigger) {
            this.startTime = this.time;
        }
        if (this.currentTrigger != -1 && this.currentTrigger != this.lastTrigger) {
            this.dirtyFlag = 0;
        }
        if (this.contactMode == 1) {
            if (this.time - this.jumpTime > 250) {
                this.isMoving = false;
            }
            for (int k = 0; k < this.threatCount; ++k) {
                final int segmentIndex = this.threats[k];
                this.currentTrigger = pointTags[segmentIndex];
                this.currentSegment = segmentIndex;
                if (indexList[this.currentTrigger] == 0) {
                    indexList[this.currentTrigger] = this.ticks;
                }
                switch (pointSpare[this.currentTrigger]) {
                    case 12: {
                        final int currentTrigger = this.currentTrigger;
                        if (this.lastTrigger != currentTrigger) {
                            boolean b4 = false;
                            // grid[][1] picks the side (0 to 3) the racer must be on when it
                            // first touches; only then is the item marked with grid[][0] = 1.
                            final int outcode = outcode(origin, vertices[currentTrigger], 1, 1);
                            switch (grid[currentTrigger][1]) {
                                case 0: {
                                    b4 = hasFlags(outcode, 1);
                                    break;
                                }
                                case 1: {
                                    b4 = hasFlags(outcode, 2);
                                    break;
                                }
                                case 2: {
                                    b4 = hasFlags(outcode, 8);
                                    break;
                                }
                                case 3: {
                                    b4 = hasFlags(outcode, 4);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (b4) {
                                grid[currentTrigger][0] = 1;
                            }
                        }
                        this.handleHit(this.currentTrigger, this.currentSegment);
                        break;
                    }
                    case 16: {
                        final int currentTrigger2 = this.currentTrigger;
                        if (!this.dead && !this.done) {
                            this.isMoving = false;
                            if (this.result.y < origin.y) {
                                this.workA.x = 0;
                                this.workA.y = this.workF.y;
                                break;
                            }
                            final int indexOfPoint3 = indexOfPoint(currentTrigger2);
                            if (!this.shouldSteer(vertices[currentTrigger2].x)) {
                                // Scoring runs once per landing, because isStuck is set right
                                // after.
                                if (!this.isStuck) {
                                    this.hud.toggleTrackB();
                                    final int int1 = toInt(origin.x - Geometry.points[indexOfPoint3].x);
                                    final int n10;
                                    final int n11;
                                    final int n12;
                                    // The landing bands are cumulative widths from grid[0..3].
                                    // For example, widths 10,10,10,10 and an offset of 25 fall in
                                    // the third band and score 5000. The bands on either side
                                    // score 2000 and anything past the last band scores 1000.
                                    final int n13 = (n12 = (n11 = (n10 = grid[currentTrigger2][0])
                                            + grid[currentTrigger2][1]) + grid[currentTrigger2][2])
                                            + grid[currentTrigger2][3];
                                    if (int1 < n10) {
                                        this.bonusType = 0;
                                        points += 1000;
                                    } else if (int1 < n11) {
                                        this.bonusType = 1;
                                        points += 2000;
                                    } else if (int1 < n12) {
                                        this.bonusType = 3;
                                        points += 5000;
                                    } else if (int1 < n13) {
                                        this.bonusType = 1;
                                        points += 2000;
                                    } else {
                                        points += 1000;
                                        this.bonusType = 0;
                                    }
                                    this.hud.setMenu(50);
                                    Racer.game.replayEffect(2);
                                }
                                this.isStuck = true;
                                this.segment = indexOfPoint(currentTrigger2);
                                if (this.stuckTime == 0) {
                                    this.stuckTime = this.time;
                                }
                                this.canFire(this.segment, 40960);
                                this.workA.x = 0;
                                this.workE.x = 0;
                                this.workC.clear();
                                this.workD.clear();
                                // The racer leaves the landing for state 4 once it has nearly
                                // stopped in side state 2 (squared speed under 102400) or has been
                                // stuck for more than 1500 time units.
                                if (sideState == 2 && squaredLength(this.workA) < 102400
                                        || this.time - this.stuckTime > 1500) {
                                    this.setState(4);
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        final int currentTrigger3 = this.currentTrigger;
                        final int k2 = this.currentSegment;
                        this.segment = k2;
                        this.workD.clear();
                        this.launched = false;
                        if (this.result.y < origin.y) {
                            this.workA.y = this.workF.y;
                            break;
                        }
                        if (!this.canFire(k2, 40960)) {
                            // The conveyor target x speed is grid[0] << 12, divided by tuning[0]
                            // and multiplied by 7. The racer approaches it by at most timeScale *
                            // 10 per step.
                            final int n13 = div(grid[currentTrigger3][0] << 12, tuning[0]) * 7;
                            this.workA.x = approach(this.workA.x, n13, this.timeScale * 10);
                            if (this.workA.y > 0) {
                                this.workA.y = 4096;
                            }
                        }
                        break;
                    }
                    case 19: {
                        final int currentTrigger4 = this.currentTrigger;
                        final int k3 = this.currentSegment;
                        if (this.result.y < origin.y) {
                            this.workA.x = 0;
                            this.workA.y = this.workF.y;
                            break;
                        }
                        this.segment = k3;
                        // The launch speed comes from grid[0], negated, so its sign is the
                        // reverse of grid[0].
                        this.workA.y = div((-grid[currentTrigger4][0] << 12) * 10, tuning[0]);
                        break;
                    }
                    default: {
                        this.handleHit(this.currentTrigger, this.currentSegment);
                        break;
                    }
                }
            }
            return;
        }
        if (this.contactMode == 2) {
            // Pushed out of the trigger radius and launched away from its centre.
            this.isMoving = false;
            final boolean b5 = pointSpare[this.currentTrigger] == 11;
            final int n14 = grid[this.currentTrigger][0];
            final int n15 = grid[this.currentTrigger][1];
            final Point away;
            final int length = length(away = subtract(origin, vertices[this.currentTrigger]));
            Point direction = normalize(away).copy();
            final Point push = scale(direction, (n14 << 12) + 69632 - length).copy();
            add(origin, push).copyTo(origin);
            if (b5) {
                // Type 11 adds a random jitter of up to 1024 on each axis. The direction is not
                // renormalised afterwards, so the launch speed varies slightly.
                direction = add(direction, Point.create(Calc.randomBetween(-1024, 1024), Calc.randomBetween(-1024, 1024), false));
            }
            this.workA = scale(direction, div(n15 * 10 << 12, tuning[0])).copy();
            // A launch counts as a real launch only when its strength exceeds tuning[10].
            if (n15 > tuning[10]) {
                this.launched = true;
            }
        }
    }

    public static boolean[] getFlags() {
        return pointFlags;
    }

    public static int[] getTypes() {
        return pointSpare;
    }

    public static int[] getRow(final int n) {
        return grid[n];
    }

    // Records a touched segment and pushes the racer out of it;
    // returns the smallest depth seen so far.

    private int considerTarget(int hoverTarget, final int n, final int i) {
        final int a;
        // A segment becomes the new hover target only if its depth beats the best so far by more
        // than 40960 and stays below the square of the item's summed part sizes, shifted by 12.
        // Shift binds looser than multiply and tighter than less-than, so sizes summing to 5 give
        // a bound of 25 << 12.
        if ((a = this.segmentDepth(i)) < hoverTarget - 40960 && a < this.sumWeights(n) * this.sumWeights(n) << 12) {
            this.hoverTarget = n;
            hoverTarget = a;
        }
        this.segment = i;
        // 1183744 is 289 << 12, the square of 17 shifted by 12, so a touch is recorded within a
        // depth of 17 squared.
        if (a <= 1183744) {
            this.currentTrigger = n;
            this.threats[this.threatCount] = i;
            this.queueCost[this.threatCount] = a;
            this.threatCount++;
            this.contactMode = 1;
            this.currentSegment = i;
            this.segmentClosestPoint(i).copyTo(this.result);
            final Point away;
            final Point normal = normalize(away = subtract(origin, this.result).copy());
            // The racer is pushed back out by 68608 minus the hit depth, and only while the
            // normal's y is not positive. A depth past 70656 gets no push at all.
            if (lastLength > 70656) {
                away.clear();
            } else {
                final int gap;
                if ((gap = 68608 - lastLength) < 0) {
                    away.clear();
                } else if (normal.y > 0) {
                    away.clear();
                } else {
                    final Point push = scale(normal, gap);
                    add(origin, push).copyTo(origin);
                }
            }
        }
        return hoverTarget;
    }

    public static Point[] getHandles() {
        return vertices;
    }

    public final int computeSpeed(final int n, final int n2) {
        return mul(sin(mul(this.ticks + n, n2 * 400) >> 12), 6328);
    }

    // Integrates velocity and position for the current contact mode.

    protected final void steer() {
        // While a slot is locked, velocity and position are left untouched.
        if (this.lockedIndex != -1) {
            return;
        }
        int n = 4096;
        switch (this.contactMode) {
            case 0: {
                // On the first airborne step after a contact, the impulse is dropped and any
                // downward speed is cancelled.
                if (this.lastContactMode != 0) {
                    this.workC.clear();
                    if (this.workA.y > 0) {
                        this.workA.y = 0;
                    }
                } else {
                    this.result.clear();
                }
                if (this.isMoving) {
                    if (this.workA.x > 0) {
                        this.facing = 1;
                    } else {
                        this.facing = -1;
                    }
                    this.spin = 0;
                    final int clamp = clamp(-40960, div(this.steerAngle, 1500), 40960);
                    int n2 = mul(this.workF.y, clamp(1024, clamp, 12288));
                    // A steer angle below 375 gives lift that grows linearly as the angle nears
                    // zero; at 0 it is the full -20480. After a crash the lift instead ramps by
                    // 400 per time unit, down to at most -163840.
                    if (Math.abs(this.steerAngle) < 375) {
                        n2 = mul(-20480, (375 - Math.abs(this.steerAngle) << 12) / 375);
                    } else if (this.crashTick != 0) {
                        n2 = clamp(-163840, -(this.time - this.crashTick) * 400, 0);
                    }
                    final int mul = mul(266240, clamp);
                    this.workA.x = approach(this.workA.x, mul, this.timeScale * 20);
                    final int sinceJump;
                    // Between 250 and 500 time units after a jump, the vertical speed is held at
                    // -122880.
                    if ((sinceJump = this.time - this.jumpTime) > 250 && sinceJump < 500) {
                        this.workA.y = -122880;
                    } else {
                        this.workA.y = this.workA.y + mul(n2, this.timeScale) / 2;
                    }
                    this.workA.x += this.wind.x / 4;
                    this.workA.y += this.wind.y;
                    this.lean = div(Math.abs(this.workA.x), tuning[4]);
                    this.lean = clamp(0, this.lean, 4096);
                    n = 4096 - mul(tuning[1] << 1, this.timeScale);
                    break;
                }
                this.workA.y = this.workA.y + mul(this.workF.y, this.timeScale);
                n = 4096 - mul(tuning[2], this.timeScale);
                break;
            }
            case 1: {
                if (pointSpare[this.currentTrigger] != 19 && !this.launched) {
                    final Point point = Geometry.points[this.currentSegment];
                    final Point point2 = Geometry.points[this.currentSegment + 1];
                    final Point normalize = normalize(subtract(point2, point));
                    final int slide;
                    // On a flat segment the direction's y is 0, so the whole gravity step is taken
                    // off downward speed. On a vertical segment nothing is taken off.
                    if ((slide = mul(this.workF.y - mul(Math.abs(normalize.y), this.workF.y), this.timeScale)) < this.workA.y
                            && this.workA.y > 0 && slide > 0) {
                        this.workA.y = this.workA.y - slide;
                    }
                }
                scratchVec.clear();
                add(add(this.workD, this.workA), this.workC).copyTo(this.workA);
                if (pointSpare[this.currentTrigger] == 2) {
                    // Within 250 ticks of the first touch the heavier drag of 409 applies.
                    if (this.ticks - indexList[this.currentTrigger] < 250) {
                        n = 4096 - mul(409, this.timeScale);
                    } else {
                        n = 4096 - mul(tuning[1], this.timeScale);
                    }
                    final int n3;
                    final int findFreeSlot;
                    if ((hasFlags(n3 = grid[this.currentTrigger][2], 16) || hasFlags(n3, 128))
                            && (findFreeSlot = this.findFreeSlot(this.currentTrigger)) > 0) {
                        int n6 = 0;
                        int n8 = 0;
                        final Point point3 = vertices[findFreeSlot];
                        final Point point4 = vertices[this.currentTrigger];
                        final Point normalize2 = normalize(subtract(point3, point4));
                        final int n4 = grid[findFreeSlot][0] << 12;
                        int n7;
                        int n9;
                        if (hasFlags(n3, 128)) {
                            final int length = length(subtract(point3, point4));
                            final int computeSpeed = this.computeSpeed(10, n4);
                            scratchVec.x = sin(computeSpeed);
                            scratchVec.y = cos(computeSpeed);
                            final Point offset = subtract(add(point3, scale(scratchVec, length)), point4);
                            n6 = normalize2.x * 20;
                            n7 = normalize2.y * 30;
                            n8 = 40960;
                            n9 = 40960;
                            if (offset.y > 0) {
                                n9 *= 30;
                                n7 <<= 1;
                            }
                        } else {
                            final Point scale;
                            if ((scale = scale(normalize2, n4)).x != 0) {
                                n6 = scale.x >> 1;
                                n8 = 40960;
                            }
                            final int b = scale.y;
                            n9 = 40960;
                            if (b < 0) {
                                n7 = b >> 1;
                            } else {
                                n9 *= 80;
                                n7 = b + 81920;
                            }
                        }
                        this.workA.x = approach(this.workA.x, n6, mul(n8, this.timeScale));
                        this.workA.y = approach(this.workA.y, n7, mul(n9, this.timeScale));
                    }
                } else {
                    n = 4096;
                }
                this.speed = length(this.workA);
                int n14 = 0;
                if (this.threatCount > 0) {
                    n14 = 2048;
                }
                if (this.workB.x < -n14) {
                    this.facing = -1;
                    this.spin = this.speed << 2;
                } else if (this.workB.x > n14) {
                    this.facing = 1;
                    this.spin = -this.speed << 2;
                } else {
                    this.spin = 0;
                }
                this.spin = clampAbs(this.spin, 3276800);
                if (this.currentTrigger != this.prevTrigger && this.launched
                        && (this.contactMode == 1 && sideState == 2 || this.contactMode == 2)) {
                    this.hud.toggleTrackA();
                }
                break;
            }
            default: {
                break;
            }
        }
        // Speed is capped at 696320 per axis. The step is capped at 34816 per axis per tick, so a
        // large timeScale cannot tunnel through a segment.
        this.workA.x = clampAbs(this.workA.x, 696320);
        this.workA.y = clampAbs(this.workA.y, 696320);
        this.workA.x = mul(n, this.workA.x);
        this.workA.y = mul(n, this.workA.y);
        origin.x = origin.x + clampAbs(mul(this.workA.x, this.timeScale), 34816);
        origin.y = origin.y + clampAbs(mul(this.workA.y, this.timeScale), 34816);
        // movement is the real displacement after the caps. It is what drives facing and spin on
        // the next contact step.
        subtract(origin, this.workG).copyTo(this.workB);
        origin.copyTo(this.workG);
        this.rotation += mul(this.spin, this.timeScale);
    }

    // Tries to bounce off the given segment; true when a bounce was applied.

    private boolean canFire(final int n, final int n2) {
        // Bouncing needs a speed beyond 10 and a previous step that was not in contact mode 1.
        if (!withinLength(this.workA, 10) && this.lastContactMode != 1) {
            this.workE.clear();
            this.segmentNormal(n);
            Point normalize;
            switch (sideState) {
                case 0: {
                    if (this.workA.x < 10) {
                        return false;
                    }
                    normalize = this.segmentNormal(n);
                    break;
                }
                case 1: {
                    if (this.workA.x > -10) {
                        return false;
                    }
                    normalize = this.segmentNormal(n);
                    break;
                }
                case 2: {
                    if (this.result.y < origin.y) {
                        return false;
                    }
                    normalize = this.segmentNormal(n);
                    break;
                }
                default: {
                    return false;
                }
            }
            if (sideState == 2) {
                return this.tryMove(normalize, tuning[8], n2);
            }
            if (this.lastContactMode == 0) {
                return this.tryMove(normalize, tuning[8], n2);
            }
            return false;
        } else {
            return false;
        }
    }

    // Reflects the velocity on the normal and applies the bounce if it is strong enough.

    private boolean tryMove(final Point point, final int n, final int n2) {
        final int dot = dot(point, this.workA);
        // This is the standard reflection v - 2(n·v)n. Each axis is then scaled by the normal's
        // component times (tuning[8] plus 4096).
        this.workE.x = this.workA.x - 2 * mul(point.x, dot);
        this.workE.y = this.workA.y - 2 * mul(point.y, dot);
        this.workE.x = mul(this.workE.x, mul(point.x, n + 4096));
        this.workE.y = mul(this.workE.y, mul(point.y, n + 4096));
        // The bounce is computed in every side state but applied only in side state 2.
        if (sideState != 2) {
            return false;
        }
        // The bounce is applied only if it exceeds the threshold length, is larger than the
        // velocity on some axis, and is larger in squared length.
        if (!withinLength(this.workE, n2)
                && (Math.abs(this.workE.x) > Math.abs(this.workA.x) || Math.abs(this.workE.y) > Math.abs(this.workA.y))
                && (squaredLength(this.workE) > squaredLength(this.workA) || sideState != 2)) {
            subtract(this.workA, this.workE).copyTo(this.workA);
            final int limit = mul(122880, 122880);
            if (squaredLength(this.workA) > limit) {
                this.launched = true;
                if (pointSpare[this.currentTrigger] != 16) {
                    Racer.game.playEffect(4);
                }
            } else {
                squaredLength(this.workA);
            }
            return true;
        }
        return false;
    }

    // Nudges the racer toward the given x when riding a side; false only in side state 2.

    private boolean shouldSteer(final int n) {
        // The result is true whenever sideState is not 2, even when no nudge is made; callers use
        // that to skip the landing and slide logic.
        if (sideState != 2) {
            if (sideState == 0 && origin.x < n) {
                this.workA.x -= 4096;
                return true;
            }
            if (sideState == 1 && origin.x > n) {
                this.workA.x += 6144;
                return true;
            }
            return true;
        }
        return false;
    }

    // Computes the round score from hits, distance and the landing bonus.

    protected final void computeScore() {
        this.multX = 1;
        this.multY = 1;
        if (this.hitCount == this.maxHits) {
            this.multX = 4;
        } else if (this.hitCount > this.maxHits / 4 * 3) {
            this.multX = 2;
        }
        // Distance is truncated to whole hundreds.
        final int n = this.distance / 100 * 100;
        final int n2 = trackData[this.trackIndex][1];
        // loadTrackData always stores 60 in column 1, which puts the thresholds at 45000 and
        // 30000.
        if (n > n2 * 750) {
            this.multY = 4;
        } else if (n > n2 * 500) {
            this.multY = 2;
        }
        if (raceMode != 3) {
            this.bonusScore = 1;
            switch (this.bonusType) {
                case 1: {
                    this.bonusScore = 2;
                    break;
                }
                case 3: {
                    this.bonusScore = 5;
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            this.bonusScore = 0;
        }
        // For example, 8 of 10 hits gives base 1600. A distance of 31250 gives 31200 * 2 / 20 =
        // 3120. A type 3 landing adds 5000, for a round score of 9720.
        this.base = this.hitCount * 100 * this.multX;
        this.bonus = n * this.multY / 20;
        points += (this.roundScore = this.base + this.bonus + this.bonusScore * 1000);
    }

    public final int getElapsed() {
        return this.time - this.startTime;
    }

    // Response to touching a segment of an item.

    private void handleHit(final int n, final int n2) {
        this.segment = n2;
        if (pointSpare[n] == 2) {
            this.launched = false;
            final int missed;
            if (this.canRedirect && !hasFlags(grid[n][2], 8) && indexList[this.currentTrigger] >= 500
                    && !this.sideSteer && (this.direction != 1 || this.result.x <= vertices[n].x)
                    && (this.direction != -1 || this.result.x >= vertices[n].x)) {
                this.workC.clear();
                this.canRedirect = false;
                final int gap = distance(this.result, vertices[n]);
                final int base = this.getBase(n) * 10;
                int clamp;
                // A value pinned at the lower clamp is treated as zero, so small gaps or bases
                // give no impulse. The impulse is capped at 409600.
                if ((clamp = clamp(163, div(gap, 409600), 1024)) == 163) {
                    clamp = 0;
                }
                int clamp2;
                if ((clamp2 = clamp(204, Math.abs(base), 4096)) == 204) {
                    clamp2 = 0;
                }
                final int min = Math.min(mul(mul(clamp, clamp2), 614400), 409600);
                subtract(origin, this.result).copyTo(scratchVec);
                Point round = normalize(scratchVec).copy();
                final Point create = Point.create(0, 0, false);
                final int n3;
                // An angle of exactly 1608 leaves the direction as the plain normal. Any other
                // angle bends it halfway toward that angle.
                if ((n3 = this.angles[n] - 1608) != 0) {
                    create.x = cos(n3);
                    create.y = sin(n3);
                    round = normalize(add(round, scale(create, 2048).copy()));
                }
                scale(round, min).copyTo(this.workC);
                this.workC.x = mul(this.workC.x, 4096);
                this.workC.y = mul(this.workC.y, 4096);
                missed = 0;
            } else {
                this.workC.clear();
                missed = 1;
            }
            // For type 2 the body step can run here and again below, with the 40960 threshold here
            // and 4096 below.
            if (missed == 0 || this.getPullForce(n) != 0 || hasFlags(grid[n][2], 1) || !this.canFire(this.segment, 40960)) {
                this.placeBodyStep(this.segment, n);
            }
        }
        if (!this.canFire(this.segment, 4096)) {
            this.placeBodyStep(this.segment, n);
        }
    }

    // Keeps the racer on the segment and sets the sliding push along it.

    private void placeBodyStep(final int n, final int n2) {
        // Any exception, for example an index past the end of values, ends the step without
        // setting a push.
        try {
            final Point point = Geometry.points[n];
            final Point point2 = Geometry.points[n + 1];
            // On a vertical segment the x speed is simply reversed.
            if (point.x == point2.x) {
                this.workA.x = -this.workA.x;
                return;
            }
            if (this.result.y < origin.y - 10) {
                if (sideState == 2) {
                    this.workA.y = this.workF.y;
                    if (Math.abs(this.angles[n2]) > 2048 || pointSpare[n2] == 20) {
                        this.workA.x = 0;
                    }
                    origin.y += 16384;
                    return;
                }
                this.workA.y = 0;
                if (sideState == 0 && this.workA.x > 0 || sideState == 1 && this.workA.x < 0) {
                    this.workA.x = -this.workA.x;
                }
                if (pointSpare[n2] == 20 && sideState != 2) {
                    this.workA.x = 0;
                    origin.y += 16384;
                }
            }
            if (this.shouldSteer(point.x)) {
                return;
            }
            final Point add = add(origin, this.workF);
            final Point segmentIntersect;
            if ((segmentIntersect = lineIntersection(point, point2, origin, add)) == null) {
                return;
            }
            final int depth = mul(length(subtract(this.result, segmentIntersect)), this.timeScale);
            final int force = mul(depth, tuning[6]);
            final Point perpendicular;
            (perpendicular = perpendicular(point2, point)).x = -perpendicular.x;
            Point divide = scale(perpendicular, force).copy();
            final Point along = scale(normalize(subtract(point2, point)).copy(), 8192).copy();
            // While side-steering against the travel direction, the push gets an extra 8192 along
            // the segment.
            if (this.sideSteer && this.result.x > vertices[n2].x && this.direction == -1 && this.workA.x > 0 && divide.x > 0) {
                divide = add(divide, along);
            } else if (this.sideSteer && this.result.x < vertices[n2].x && this.direction == 1 && this.workA.x < 0 && divide.x < 0) {
                divide = subtract(divide, along);
            }
            divide.copyTo(this.workD);
            return;
        } catch (Throwable t) {
            return;
        }
    }

    public final int getTurn() {
        return this.facing;
    }

    // Per tick: burns fuel while moving, then runs the collision step.

    protected final void updateTimer() {
        if (this.isMoving) {
            this.frameTimer += this.stepDelta;
            // One unit of fuel burns per frameLimit of accumulated stepDelta. Burning pauses while
            // the game is disabled, but the remainder is kept. For example, stepDelta 400 and
            // frameLimit 1000 burn one unit every 2.5 ticks.
            while (this.frameTimer > this.frameLimit && !Racer.game.disabled) {
                --this.fuel;
                this.frameTimer -= this.frameLimit;
            }
            if (this.fuel <= 0) {
                this.fuel = 0;
                this.isMoving = false;
            }
        } else {
            this.frameTimer = 0;
        }
        // Collision runs every tick, whether or not the racer is moving.
        this.tick();
    }

    // Follows the order table as many steps as the count table says;
    // falls back to the first step and resets the count when the chain ends.

    public final int findFreeSlot(final int n) {
        int n2;
        if ((n2 = this.indexOfAngle(n)) == -1) {
            return -1;
        }
        // Each step looks up the position of the previous result in the order table, countTable[n]
        // times. A broken chain resets the count and returns the first step.
        for (int i = 0; i < this.countTable[n]; ++i) {
            if ((n2 = this.indexOfAngle(n2)) == -1) {
                final int indexOfAngle = this.indexOfAngle(n);
                this.countTable[n] = 0;
                return indexOfAngle;
            }
        }
        return n2;
    }

    protected final int computeSteer(final int n, final int n2) {
        int n3 = mul(mul(n, tuning[17]), this.timeScale);
        // The step is limited by clampStep, and never exceeds the base itself.
        if (Math.abs(n) < Math.abs(n3 = clampStep(this.sumWeights(n2), n3))) {
            n3 = n;
        }
        return n3;
    }

    protected final int getPullForce(final int n) {
        if (n == this.hoverTarget && (this.sideSteer || hasFlags(grid[n][2], 1))) {
            return mul(this.dirtyFlag, this.timeScale);
        }
        if (hasFlags(grid[n][2], 4)) {
            return this.computeSteer(this.getBase(n), n);
        }
        return 0;
    }

    protected final int getBase(final int n) {
        return grid[n][0] * 71 - this.angles[n];
    }

    protected static int clampStep(final int n, final int n2) {
        int n3 = 0;
        // With zero size there is no limit, and n2 is returned as is.
        if (n == 0) {
            return n2;
        }
        final int f1 = mul(div(69632, n * 12868), 25736);
        return Math.min(n2, f1 + f1 / 7);
    }

    public final int getBonus() {
        return this.bonusTotal;
    }

    public static boolean isSpecial(final int n) {
        return trackData[n][0] == 3;
    }

    // Moves n toward n2 by at most n3.

    public static int approach(final int n, final int n2, final int n3) {
        int n4;
        // For example, approach(0, 100, 30) gives 30, and approach(90, 100, 30) gives 100.
        if (n < n2 - n3) {
            n4 = n + n3;
        } else if (n > n2 + n3) {
            n4 = n - n3;
        } else {
            n4 = n2;
        }
        return n4;
    }

    public final int getX() {
        return score;
    }

    public final void setX(final int score) {
        this.score = score;
    }

    public static void loadTrackData() {
        final byte[] bs = GameEngine.loader.getBytes(208275917587430L);
        final ByteArrayInputStream stream = new ByteArrayInputStream(bs);
        final DataInputStream input = new DataInputStream(stream);
        final int count;
        // Two bytes per track; a trailing odd byte is ignored. Bytes are signed.
        trackData = new int[count = bs.length / 2][3];
        try {
            for (int i = 0; i < count; ++i) {
                trackData[i][0] = input.readByte();
                trackData[i][1] = 60;
                trackData[i][2] = input.readByte();
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    public int score = 0;

    // Running score.
    public static int points;

    public static int state = 0;
    public static int[][] trackData;
    public static int[] tuning;
    public static MonkeyCanvas game;
    protected int speed;
    protected int originX;
    protected int originY;
    protected int spawnX;
    protected int spawnY;
    protected int[] orderTable;
    protected int[] countTable;
    public boolean isMoving;
    public boolean isStuck;

    // Pickups collected toward the next hundred.
    public int partialBonus;
    public int hitCount;
    public int maxHits;
    public int fuel;
    public int ticks;
    public boolean done;
    public boolean dead;
    public int bonusType;
    public int trailsTagged;
    public int distance;
    public int time;
    protected int stepDelta;
    public GameCanvas hud;
    protected int[] angles;
    protected int dirtyFlag;
    protected boolean sideSteer;
    protected int lastHitTick;
    private int frameTimer;
    public int lean = 0;
    protected int stateTime;
    private int segment;
    private int prevTrigger = -1;
    protected int lastTrigger = -1;
    protected int timeScale;
    public int startTime;
    protected int trackIndex;
    protected int multX;
    protected int multY;
    protected int base;
    protected int bonus;
    public int bonusScore;
    protected int roundScore;
    protected int bonusTotal;
    private int[] threats = new int[10];
    private int[] queueCost = new int[10];
    private int threatCount = 0;
    protected boolean canRedirect;
    private boolean launched;
    public static int raceMode;
    public int frameLimit;
    public int turnLimit;
    public int ceiling;
    public int laps;
    public int maxEnergy;
    public int pulse;
    public int energy;
    public int direction = 0;
    public int switchTime;
    int steerAngle;
    int jumpTime;
    Point wind;
    protected int crashTick;
    int lockedIndex = -1;
    public int lockedSlot;
    protected int stateStart;
    int stuckTime;
    public int contactMode;
    public int lastContactMode;
    public int currentTrigger = -1;
    public int currentSegment;
    public int hoverTarget = -1;
    public int facing = 1;
    public int spin;
    public int rotation;
}
