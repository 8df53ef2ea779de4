/*
 * Runs one racer over track items kept in the shared item tables: each frame, updateTimer burns
 * fuel and calls tick, which scans every active item by its type code in pointSpare, collects
 * pickups, records touched segments and picks a contact mode. steer then reads the contactMode,
 * currentTrigger and currentSegment left by tick and turns the workA velocity into a new origin.
 * Collision responses go through handleHit, tryBounce, applyBounce and placeBodyStep, which write
 * the correction vectors workC, workD and workE that steer later merges. placeParts lays out an
 * item's segment points from part sizes and angles packed into grid, and computeScore turns hits,
 * distance and the landing band into points. Radii and speeds are whole numbers shifted left by
 * 12, so 139264 is 34 << 12.
 */
package monkey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import unnamed.Calc;
import unnamed.GameEngine;

/**
 * grid, vertices, origin, sideState and the vector helpers called without qualification come from
 * the superclass chain and are shared by every racer.
 */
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

    /**
     * The reading is toInt of speed. Any nonzero result below 10, negatives included, shows as 1,
     * so 7 gives 1, 0 stays 0 and 12 stays 12. A stuck racer always reads 0, whatever its speed.
     */
    public final int getSpeedReading() {
        int shownSpeed;
        if ((shownSpeed = toInt(this.speed)) < 10 && shownSpeed != 0) {
            shownSpeed = 1;
        }
        if (this.isStuck) {
            shownSpeed = 0;
        }
        return shownSpeed;
    }

    // Sets the racer state and records when it was entered; state 9 stops the audio.

    protected final void setState(final int newState) {
        // state is static, so setting it on any racer changes it for all of them.
        Racer.state = newState;
        // The entry time comes from time, not ticks.
        this.stateTime = this.time;
        if (Racer.state == 9) {
            Racer.game.stopAudio();
        }
    }

    // Number of parts of an item; the extra parts are packed into grid[item][4].

    protected static int countParts(final int item) {
        int parts = 1;
        // Each 16-bit shift that leaves a non-zero value adds a part. A zero field means 1 part, a
        // value below 0x10000 means 2, and any of the upper 16 bits set means 3.
        // The shift is unsigned, so a top byte of 128 or more still ends the loop.
        for (int packed = grid[item][4]; packed != 0; packed >>>= 16) {
            ++parts;
        }
        return parts;
    }

    // Sums the sizes of all parts of an item.

    protected final int sumPartSizes(final int item) {
        // Example: grid[item][1] = 5 and grid[item][4] = 0x07040302 give 3 parts, with sizes 5,
        // 0x03 and 0x07, for a total of 15.
        final int partCount = countParts(item);
        int total = getPartValue(item, 0);
        if (partCount > 1) {
            total = total + getPartValue(item, 1);
        }
        if (partCount > 2) {
            total += getPartValue(item, 2);
        }
        return total;
    }

    // Size of the given part of an item.

    public static int getPartValue(final int item, final int part) {
        // Part 0 is stored whole in grid[item][1]. Part 1 is bits 8 to 15 of the packed word, and
        // any other part number reads the top byte unsigned, so it lies in 0 to 255.
        if (part == 0) {
            return grid[item][1];
        }
        if (part == 1) {
            return grid[item][4] >> 8 & 0xFF;
        }
        return grid[item][4] >>> 24;
    }

    // Position of a value in the order table, or -1.

    private int indexInOrderTable(final int value) {
        // Linear scan; with duplicate values the lowest position wins.
        for (int i = 0; i < this.orderTable.length; ++i) {
            if (this.orderTable[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An item without a first point slot is left untouched.
     */
    protected final void updateTarget(final int item, final int angle) {
        final int firstPoint;
        if ((firstPoint = indexOfPoint(item)) == -1) {
            return;
        }
        placeParts(item, firstPoint, angle);
    }

    // Places the segment end points of an item around its handle,
    // rotated by the given angle.

    protected final void placeParts(final int item, final int firstPoint, final int angle) {
        // The item uses partCount + 1 consecutive point slots starting at firstPoint. In every
        // case, existing Point objects in those slots are reused, and a new one is made only where
        // a slot is null. setPoint then stores each point with the item.
        final int partCount = countParts(item);
        final Point handle = vertices[item];
        final int part0Size = grid[item][1];
        // One part: a single segment of half-length part0Size centred on the handle, along (cos,
        // sin) of the angle.
        if (partCount == 1) {
            Point start;
            if ((start = Geometry.points[firstPoint]) == null) {
                start = new Point();
            }
            Point end;
            if ((end = Geometry.points[firstPoint + 1]) == null) {
                end = new Point();
            }
            final int cos = cos(angle);
            final int sin = sin(angle);
            start.x = cos * -part0Size + handle.x;
            start.y = sin * -part0Size + handle.y;
            end.x = cos * part0Size + handle.x;
            end.y = sin * part0Size + handle.y;
            setPoint(firstPoint, start, item);
            setPoint(firstPoint + 1, end, item);
            return;
        }
        // Packed layout: byte 0 is the part 1 angle and byte 1 the part 1 size. The angle byte is
        // multiplied by 71, so a byte of 10 gives 710.
        final int part1Angle = (grid[item][4] & 0xFF) * 71;
        final int part1Size = grid[item][4] >> 8 & 0xFF;
        // Two parts: the middle point sits on the handle, the start arm has length part0Size and
        // the end arm has length part1Size. Here x uses sin and y uses cos, the reverse of the
        // one-part case.
        if (partCount == 2) {
            Point start;
            if ((start = Geometry.points[firstPoint]) == null) {
                start = new Point();
            }
            Point middle;
            if ((middle = Geometry.points[firstPoint + 1]) == null) {
                middle = new Point();
            }
            Point end;
            if ((end = Geometry.points[firstPoint + 2]) == null) {
                end = new Point();
            }
            final int startAngle = part1Angle - angle;
            start.x = sin(startAngle) * -part0Size + handle.x;
            start.y = cos(startAngle) * -part0Size + handle.y;
            middle.x = handle.x;
            middle.y = handle.y;
            // Both arms use the same angle byte; the end arm mirrors it as 12868 minus that angle.
            final int endAngle = 12868 - part1Angle - angle;
            end.x = sin(endAngle) * part1Size + handle.x;
            end.y = cos(endAngle) * part1Size + handle.y;
            setPoint(firstPoint, start, item);
            setPoint(firstPoint + 1, middle, item);
            setPoint(firstPoint + 2, end, item);
            return;
        }
        // countParts never returns more than 3, so no slot past firstPoint + 3 is written. Three
        // parts: a bar of half-length part0Size centred on the handle, with one arm hung from each
        // bar end.
        if (partCount == 3) {
            final int part2Angle = (grid[item][4] >> 16 & 0xFF) * 71;
            final int part2Size = grid[item][4] >>> 24;
            Point start;
            if ((start = Geometry.points[firstPoint]) == null) {
                start = new Point();
            }
            Point barStart;
            if ((barStart = Geometry.points[firstPoint + 1]) == null) {
                barStart = new Point();
            }
            Point barEnd;
            if ((barEnd = Geometry.points[firstPoint + 2]) == null) {
                barEnd = new Point();
            }
            Point end;
            if ((end = Geometry.points[firstPoint + 3]) == null) {
                end = new Point();
            }
            final int cos = cos(angle);
            final int sin = sin(angle);
            barStart.x = cos * -part0Size + handle.x;
            barStart.y = sin * -part0Size + handle.y;
            barEnd.x = cos * part0Size + handle.x;
            barEnd.y = sin * part0Size + handle.y;
            // The start arm hangs from barStart with the part 1 angle and size; the end arm hangs
            // from barEnd with the byte 2 angle and the top byte size.
            start.x = sin(part1Angle - angle) * -part1Size + barStart.x;
            start.y = cos(part1Angle - angle) * -part1Size + barStart.y;
            end.x = sin(12868 - part2Angle - angle) * part2Size + barEnd.x;
            end.y = cos(12868 - part2Angle - angle) * part2Size + barEnd.y;
            setPoint(firstPoint, start, item);
            setPoint(firstPoint + 1, barStart, item);
            setPoint(firstPoint + 2, barEnd, item);
            setPoint(firstPoint + 3, end, item);
        }
    }

    // Collects the items touched this frame, picks up collectibles and
    // applies the response of every touched segment.

    protected final void tick() {
        // considerTarget appends to the touched list, so it is emptied at the start of every tick.
        this.touchedCount = 0;
        // The first candidate that passes the depth tests replaces MAX_VALUE; later ones must come
        // in more than 40960 lower.
        int bestDepth = Integer.MAX_VALUE;
        // prevTrigger keeps last tick's trigger. lastTrigger changes only when that was a real
        // item, so it remembers the most recent non-empty trigger across ticks without contact.
        this.prevTrigger = this.currentTrigger;
        if (this.currentTrigger != -1) {
            this.lastTrigger = this.prevTrigger;
        }
        this.lastContactMode = this.contactMode;
        this.currentTrigger = -1;
        // The old hover target is kept in a local before the reset so the change test after the
        // scan can compare against it.
        final int hoverTarget = this.hoverTarget;
        this.hoverTarget = -1;
        this.contactMode = 0;
        // With origin.y negative the tick ends here, with contactMode 0 and no trigger. The hover
        // and trigger change handling below is skipped as well.
        if (origin.y < 0) {
            return;
        }
        // Items are scanned in index order, so a later match overwrites currentTrigger and
        // contactMode set by an earlier one. Items whose pointFlags entry is false are ignored,
        // which is how collected pickups drop out.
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
                        // State 13 turns off all segment contact; types 12 and 19 skip the
                        // distance pre-check and are always tested.
                        if (Racer.state != 13) {
                            int boxPoint = 0;
                            boolean inRange = true;
                            if (type == 2) {
                                // Example: part sizes 5, 3 and 7 give (15 << 12) + 278528 =
                                // 339968, which is 83 << 12.
                                final int reach = (this.sumPartSizes(i) << 12) + 278528;
                                // An item with flag 64 stops counting once its first touch,
                                // recorded in indexList, is more than 1000 ticks old.
                                if ((inRange = withinRange(vertices[i], origin, reach)) && hasFlags(grid[i][2], 64)
                                        && indexList[i] != 0 && this.ticks - indexList[i] > 1000) {
                                    inRange = false;
                                }
                            } else if (type == 16 || type == 18) {
                                // The box test takes its horizontal extent from the first two
                                // points and its vertical position from the first point only, with
                                // a margin of 34 << 12 on each side.
                                boxPoint = indexOfPoint(i);
                                final int left = Geometry.points[boxPoint].x;
                                final int right = Geometry.points[boxPoint + 1].x;
                                final int top = Geometry.points[boxPoint].y;
                                inRange = origin.x < right + 139264 && origin.x > left - 139264
                                        && origin.y < top + 139264 && origin.y > top - 139264;
                            }
                            if (inRange) {
                                // Type 16 tests only its first segment, and type 20 tests its
                                // first segment only when findLinkedItem finds a link. Every other
                                // type here tests each of its part segments.
                                if (type == 16) {
                                    bestDepth = this.considerTarget(bestDepth, i, boxPoint);
                                } else if (type == 20) {
                                    final int firstPoint = indexOfPoint(i);
                                    if (this.findLinkedItem(i) != -1) {
                                        bestDepth = this.considerTarget(bestDepth, i, firstPoint);
                                    }
                                } else {
                                    final int firstPoint = indexOfPoint(i);
                                    for (int partCount = countParts(i), j = 0; j < partCount; ++j) {
                                        bestDepth = this.considerTarget(bestDepth, i, j + firstPoint);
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
                            final int radius = (grid[i][0] << 12) + 69632;
                            // Setting bestDepth to the radius makes later segment items need a
                            // depth more than 40960 below it to become the hover target.
                            if (withinRange(vertices[i], origin, radius)) {
                                this.currentTrigger = i;
                                bestDepth = radius;
                                this.contactMode = 2;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (pointSpare[i]) {
                            case 3:
                            case 4: {
                                // Pickups work in every state except 3, within 34 << 12 of their
                                // handle. Type 3 is worth 1 and type 4 is worth 10.
                                if (Racer.state != 3 && withinRange(vertices[i], origin, 139264)) {
                                    int pickupValue = 1;
                                    if (pointSpare[i] == 4) {
                                        pickupValue = 10;
                                    }
                                    this.partialBonus += pickupValue;
                                    this.hitCount += pickupValue;
                                    this.fuel += pickupValue;
                                    // Fuel from pickups never exceeds maxEnergy.
                                    if (this.fuel > this.maxEnergy) {
                                        this.fuel = this.maxEnergy;
                                    }
                                    this.hud.markAt(toInt(vertices[i].x), toInt(vertices[i].y));
                                    // Each full hundred gives one life. Example: 95 plus a type 4
                                    // pickup gives 105, which adds a life and leaves 5. A single
                                    // pickup adds at most 10, so it can't cross two hundreds.
                                    if (this.partialBonus >= 100) {
                                        ++this.lives;
                                        this.hud.showMessage(121);
                                        Racer.game.playEffect(3);
                                        this.partialBonus %= 100;
                                    }
                                    // Each unit of pickup value scores 100, so a type 4 pickup
                                    // adds 1000.
                                    points += pickupValue * 100;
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
        // A change of hover target restarts switchTime, drops the pull force and clears the
        // redirect and slide corrections.
        if (hoverTarget != this.hoverTarget) {
            this.switchTime = this.time;
            this.pullForce = 0;
            this.workC.clear();
            this.workD.clear();
        }
        // startTime restarts on any trigger change, including a change to none; getElapsed
        // measures from it.
        if (this.currentTrigger != this.prevTrigger) {
            this.startTime = this.time;
        }
        // The pull force resets only on entering an item other than the last non-empty trigger.
        if (this.currentTrigger != -1 && this.currentTrigger != this.lastTrigger) {
            this.pullForce = 0;
        }
        // Touched segments are handled in the order they were recorded. currentTrigger and
        // currentSegment are reassigned on each pass, so after the loop they hold the last one.
        if (this.contactMode == 1) {
            if (this.time - this.jumpTime > 250) {
                this.isMoving = false;
            }
            for (int k = 0; k < this.touchedCount; ++k) {
                final int segmentIndex = this.touchedSegments[k];
                this.currentTrigger = pointTags[segmentIndex];
                this.currentSegment = segmentIndex;
                // indexList holds the tick of the first contact, with 0 meaning not yet touched.
                // The flag 64 cutoff, the early damping window in steer and the redirect check in
                // handleHit all read it.
                if (indexList[this.currentTrigger] == 0) {
                    indexList[this.currentTrigger] = this.ticks;
                }
                switch (pointSpare[this.currentTrigger]) {
                    case 12: {
                        final int trigger = this.currentTrigger;
                        // The side test runs only on the first touch, while this item differs from
                        // the last trigger.
                        if (this.lastTrigger != trigger) {
                            boolean onRequiredSide = false;
                            // grid[][1] picks the side (0 to 3) the racer must be on when it
                            // first touches; only then is the item marked with grid[][0] = 1.
                            final int outcode = outcode(origin, vertices[trigger], 1, 1);
                            switch (grid[trigger][1]) {
                                case 0: {
                                    onRequiredSide = hasFlags(outcode, 1);
                                    break;
                                }
                                case 1: {
                                    onRequiredSide = hasFlags(outcode, 2);
                                    break;
                                }
                                case 2: {
                                    onRequiredSide = hasFlags(outcode, 8);
                                    break;
                                }
                                case 3: {
                                    onRequiredSide = hasFlags(outcode, 4);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (onRequiredSide) {
                                grid[trigger][0] = 1;
                            }
                        }
                        this.handleHit(this.currentTrigger, this.currentSegment);
                        break;
                    }
                    case 16: {
                        final int trigger = this.currentTrigger;
                        if (!this.dead && !this.done) {
                            this.isMoving = false;
                            // result is the closest segment point found by considerTarget. When it
                            // has a smaller y than the racer, horizontal speed is dropped,
                            // vertical speed is set to workF.y and landing is skipped.
                            if (this.result.y < origin.y) {
                                this.workA.x = 0;
                                this.workA.y = this.workF.y;
                                break;
                            }
                            final int firstPoint = indexOfPoint(trigger);
                            // shouldSteer is false only in side state 2; in any other side state
                            // it nudges the racer and the landing is not scored.
                            if (!this.shouldSteer(vertices[trigger].x)) {
                                // Scoring and the track toggle happen only on the first landing
                                // frame; isStuck then blocks repeats.
                                if (!this.isStuck) {
                                    this.hud.toggleTrackB();
                                    // Offset is taken from the box's left point, converted with
                                    // toInt.
                                    final int offset = toInt(origin.x - Geometry.points[firstPoint].x);
                                    final int firstBandEnd;
                                    final int secondBandEnd;
                                    final int thirdBandEnd;
                                    // The landing bands are cumulative widths from grid[0..3].
                                    // For example, widths 10,10,10,10 and an offset of 25 fall in
                                    // the third band and score 5000. The bands on either side
                                    // score 2000 and anything past the last band scores 1000.
                                    final int fourthBandEnd = (thirdBandEnd = (secondBandEnd = (firstBandEnd = grid[trigger][0])
                                            + grid[trigger][1]) + grid[trigger][2])
                                            + grid[trigger][3];
                                    if (offset < firstBandEnd) {
                                        this.bonusType = 0;
                                        points += 1000;
                                    } else if (offset < secondBandEnd) {
                                        this.bonusType = 1;
                                        points += 2000;
                                    } else if (offset < thirdBandEnd) {
                                        this.bonusType = 3;
                                        points += 5000;
                                    } else if (offset < fourthBandEnd) {
                                        this.bonusType = 1;
                                        points += 2000;
                                    } else {
                                        points += 1000;
                                        this.bonusType = 0;
                                    }
                                    this.hud.showMessage(50);
                                    Racer.game.replayEffect(2);
                                }
                                this.isStuck = true;
                                this.segment = indexOfPoint(trigger);
                                // stuckTime is set once; 0 means not yet stuck.
                                if (this.stuckTime == 0) {
                                    this.stuckTime = this.time;
                                }
                                this.tryBounce(this.segment, 40960);
                                this.workA.x = 0;
                                this.workE.x = 0;
                                this.workC.clear();
                                this.workD.clear();
                                // State 4 follows once the squared speed in side state 2 drops
                                // below 102400, which is 320 squared, or 1500 time units after
                                // getting stuck.
                                if (sideState == 2 && squaredLength(this.workA) < 102400
                                        || this.time - this.stuckTime > 1500) {
                                    this.setState(4);
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        final int trigger = this.currentTrigger;
                        final int touchedSegment = this.currentSegment;
                        this.segment = touchedSegment;
                        this.workD.clear();
                        // A conveyor contact cancels any launch in progress.
                        this.launched = false;
                        if (this.result.y < origin.y) {
                            this.workA.y = this.workF.y;
                            break;
                        }
                        if (!this.tryBounce(touchedSegment, 40960)) {
                            // The conveyor target x speed is grid[0] << 12, divided by tuning[0]
                            // and multiplied by 7. The racer approaches it by at most timeScale *
                            // 10 per step.
                            final int targetSpeed = div(grid[trigger][0] << 12, tuning[0]) * 7;
                            this.workA.x = approach(this.workA.x, targetSpeed, this.timeScale * 10);
                            // A positive vertical speed on a conveyor is reset to 4096; a negative
                            // one is left alone.
                            if (this.workA.y > 0) {
                                this.workA.y = 4096;
                            }
                        }
                        break;
                    }
                    case 19: {
                        final int trigger = this.currentTrigger;
                        final int touchedSegment = this.currentSegment;
                        if (this.result.y < origin.y) {
                            this.workA.x = 0;
                            this.workA.y = this.workF.y;
                            break;
                        }
                        this.segment = touchedSegment;
                        // The launch speed comes from grid[0], negated, so its sign is the
                        // reverse of grid[0].
                        this.workA.y = div((-grid[trigger][0] << 12) * 10, tuning[0]);
                        break;
                    }
                    // Only types 2, 12, 16, 18, 19 and 20 ever reach considerTarget, so this
                    // branch handles types 2 and 20.
                    default: {
                        this.handleHit(this.currentTrigger, this.currentSegment);
                        break;
                    }
                }
            }
            // Returning here keeps the trigger push below from also running in a segment contact
            // tick.
            return;
        }
        if (this.contactMode == 2) {
            // Pushed out of the trigger radius and launched away from its centre.
            this.isMoving = false;
            // Type 11 adds a random offset of up to 1024 to each component of the launch direction
            // after the push, without renormalising.
            final boolean addJitter = pointSpare[this.currentTrigger] == 11;
            final int triggerSize = grid[this.currentTrigger][0];
            final int launchStrength = grid[this.currentTrigger][1];
            final Point away;
            final int length = length(away = subtract(origin, vertices[this.currentTrigger]));
            Point direction = normalize(away).copy();
            // The push length is the trigger radius minus the current distance from the centre.
            final Point push = scale(direction, (triggerSize << 12) + 69632 - length).copy();
            add(origin, push).copyTo(origin);
            if (addJitter) {
                direction = add(direction, Point.create(Calc.randomBetween(-1024, 1024), Calc.randomBetween(-1024, 1024), false));
            }
            // Example: a strength of 5 gives (5 * 10) << 12 = 204800, which is divided by
            // tuning[0] for the launch speed.
            this.workA = scale(direction, div(launchStrength * 10 << 12, tuning[0])).copy();
            // launched is set only when the strength exceeds tuning[10].
            if (launchStrength > tuning[10]) {
                this.launched = true;
            }
        }
    }

    /**
     * These accessors return the shared arrays themselves, so writes through them change the
     * tables every racer reads.
     */
    public static boolean[] getFlags() {
        return pointFlags;
    }

    public static int[] getTypes() {
        return pointSpare;
    }

    public static int[] getRow(final int item) {
        return grid[item];
    }

    // Records a touched segment and pushes the racer out of it;
    // returns the smallest depth seen so far.

    private int considerTarget(int bestDepth, final int item, final int segmentIndex) {
        final int depth;
        // Hover needs a depth more than 40960 below the best so far and below the squared part
        // total shifted by 12. For a total of 15 that bound is 225 << 12 = 921600.
        if ((depth = this.segmentDepth(segmentIndex)) < bestDepth - 40960 && depth < this.sumPartSizes(item) * this.sumPartSizes(item) << 12) {
            this.hoverTarget = item;
            bestDepth = depth;
        }
        // segment is updated for every candidate, touched or not.
        this.segment = segmentIndex;
        // Contact means a depth of at most 1183744, which is 289 << 12. The touched arrays have
        // room for 10 entries per tick.
        if (depth <= 1183744) {
            this.currentTrigger = item;
            this.touchedSegments[this.touchedCount] = segmentIndex;
            this.touchedDepths[this.touchedCount] = depth;
            this.touchedCount++;
            this.contactMode = 1;
            this.currentSegment = segmentIndex;
            this.segmentClosestPoint(segmentIndex).copyTo(this.result);
            final Point away;
            final Point normal = normalize(away = subtract(origin, this.result).copy());
            // lastLength is read right after the normalize call. The racer is pushed out only when
            // this reading is at most 68608 and the normal has no positive y. The push equals
            // 68608 minus that reading, along the normal.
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
        return bestDepth;
    }

    public static Point[] getHandles() {
        return vertices;
    }

    public final int computeSwingAngle(final int tickOffset, final int rate) {
        // The phase is (ticks + tickOffset) times rate * 400, shifted down by 12. Its sine, scaled
        // by 6328, gives an angle that swings back and forth as ticks advance.
        return mul(sin(mul(this.ticks + tickOffset, rate * 400) >> 12), 6328);
    }

    // Integrates velocity and position for the current contact mode.

    protected final void steer() {
        // While a locked index is set, steer does nothing at all, not even moving origin.
        if (this.lockedIndex != -1) {
            return;
        }
        // 4096 is the no-damping default. It stays in place for contact mode 2 and for every
        // contact item except type 2.
        int damping = 4096;
        switch (this.contactMode) {
            case 0: {
                // On the first free frame after a contact, the redirect impulse is dropped and any
                // positive vertical speed is cut to 0. Otherwise the stale contact point is
                // cleared.
                if (this.lastContactMode != 0) {
                    this.workC.clear();
                    if (this.workA.y > 0) {
                        this.workA.y = 0;
                    }
                } else {
                    this.result.clear();
                }
                if (this.isMoving) {
                    // A horizontal speed of exactly 0 faces left.
                    if (this.workA.x > 0) {
                        this.facing = 1;
                    } else {
                        this.facing = -1;
                    }
                    this.spin = 0;
                    // steerAmount is steerAngle / 1500 clamped to ±40960; lift is workF.y scaled
                    // by it, with the scale limited to 1024..12288.
                    final int steerAmount = clamp(-40960, div(this.steerAngle, 1500), 40960);
                    int lift = mul(this.workF.y, clamp(1024, steerAmount, 12288));
                    // Below a steer angle of 375 the lift is negative and shrinks as the angle
                    // grows: the factor is 4096 at 0 and 10 at 374. After a crash the lift ramps
                    // down by 400 per time unit, reaching its floor of -163840 after about 410
                    // units.
                    if (Math.abs(this.steerAngle) < 375) {
                        lift = mul(-20480, (375 - Math.abs(this.steerAngle) << 12) / 375);
                    } else if (this.crashTick != 0) {
                        lift = clamp(-163840, -(this.time - this.crashTick) * 400, 0);
                    }
                    final int targetSpeed = mul(266240, steerAmount);
                    this.workA.x = approach(this.workA.x, targetSpeed, this.timeScale * 20);
                    final int sinceJump;
                    // From 250 to 500 time units after a jump, the vertical speed is held at
                    // -122880; otherwise half the lift times timeScale is added.
                    if ((sinceJump = this.time - this.jumpTime) > 250 && sinceJump < 500) {
                        this.workA.y = -122880;
                    } else {
                        this.workA.y = this.workA.y + mul(lift, this.timeScale) / 2;
                    }
                    // Wind adds a quarter of its x and all of its y.
                    this.workA.x += this.wind.x / 4;
                    this.workA.y += this.wind.y;
                    this.lean = div(Math.abs(this.workA.x), tuning[4]);
                    this.lean = clamp(0, this.lean, 4096);
                    // Moving uses twice tuning[1] for damping, while free fall below uses
                    // tuning[2] and adds workF.y times timeScale.
                    damping = 4096 - mul(tuning[1] << 1, this.timeScale);
                    break;
                }
                this.workA.y = this.workA.y + mul(this.workF.y, this.timeScale);
                damping = 4096 - mul(tuning[2], this.timeScale);
                break;
            }
            case 1: {
                // Except on type 19 items or while launched, a positive vertical speed is reduced
                // by the slope slide term. The reduction is applied only when the term is positive
                // and smaller than the speed, so the sign never flips.
                if (pointSpare[this.currentTrigger] != 19 && !this.launched) {
                    final Point start = Geometry.points[this.currentSegment];
                    final Point end = Geometry.points[this.currentSegment + 1];
                    final Point segmentDir = normalize(subtract(end, start));
                    final int slide;
                    if ((slide = mul(this.workF.y - mul(Math.abs(segmentDir.y), this.workF.y), this.timeScale)) < this.workA.y
                            && this.workA.y > 0 && slide > 0) {
                        this.workA.y = this.workA.y - slide;
                    }
                }
                scratchVec.clear();
                // The velocity becomes the slide push from placeBodyStep plus the current velocity
                // plus the redirect impulse from handleHit.
                add(add(this.workD, this.workA), this.workC).copyTo(this.workA);
                if (pointSpare[this.currentTrigger] == 2) {
                    // For the first 250 ticks after first touching a type 2 item, damping uses 409
                    // instead of tuning[1].
                    if (this.ticks - indexList[this.currentTrigger] < 250) {
                        damping = 4096 - mul(409, this.timeScale);
                    } else {
                        damping = 4096 - mul(tuning[1], this.timeScale);
                    }
                    final int flags;
                    final int target;
                    // Flags 16 and 128 carry the racer toward the item's linked item. Only a link
                    // index above 0 counts, so -1 and 0 are both ignored.
                    if ((hasFlags(flags = grid[this.currentTrigger][2], 16) || hasFlags(flags, 128))
                            && (target = this.findLinkedItem(this.currentTrigger)) > 0) {
                        int goalX = 0;
                        int stepX = 0;
                        final Point targetPos = vertices[target];
                        final Point curPos = vertices[this.currentTrigger];
                        final Point toTarget = normalize(subtract(targetPos, curPos));
                        final int moveSpeed = grid[target][0] << 12;
                        int goalY;
                        int stepY;
                        // Flag 128 aims at a swinging point around the link, and a swing below the
                        // current item multiplies the vertical step by 30 and doubles the goal.
                        // Otherwise the goal is half the travel vector, and downward travel gets a
                        // vertical step 80 times larger and a goal raised by 81920.
                        if (hasFlags(flags, 128)) {
                            final int length = length(subtract(targetPos, curPos));
                            final int swingAngle = this.computeSwingAngle(10, moveSpeed);
                            scratchVec.x = sin(swingAngle);
                            scratchVec.y = cos(swingAngle);
                            final Point offset = subtract(add(targetPos, scale(scratchVec, length)), curPos);
                            goalX = toTarget.x * 20;
                            goalY = toTarget.y * 30;
                            stepX = 40960;
                            stepY = 40960;
                            if (offset.y > 0) {
                                stepY *= 30;
                                goalY <<= 1;
                            }
                        } else {
                            final Point travel;
                            if ((travel = scale(toTarget, moveSpeed)).x != 0) {
                                goalX = travel.x >> 1;
                                stepX = 40960;
                            }
                            final int travelY = travel.y;
                            stepY = 40960;
                            if (travelY < 0) {
                                goalY = travelY >> 1;
                            } else {
                                stepY *= 80;
                                goalY = travelY + 81920;
                            }
                        }
                        this.workA.x = approach(this.workA.x, goalX, mul(stepX, this.timeScale));
                        this.workA.y = approach(this.workA.y, goalY, mul(stepY, this.timeScale));
                    }
                } else {
                    damping = 4096;
                }
                // speed is the velocity length that getSpeedReading reports.
                this.speed = length(this.workA);
                int deadZone = 0;
                // While touching, a horizontal displacement within ±2048 counts as none; in the
                // air any nonzero displacement sets facing.
                if (this.touchedCount > 0) {
                    deadZone = 2048;
                }
                if (this.workB.x < -deadZone) {
                    this.facing = -1;
                    // workB is last step's displacement. Spin is four times the speed, negative
                    // when moving right, and is limited to ±3276800.
                    this.spin = this.speed << 2;
                } else if (this.workB.x > deadZone) {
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
        // Each velocity component is limited to ±696320 (170 << 12) before damping. Each position
        // step is limited to ±34816 (8.5 << 12).
        this.workA.x = clampAbs(this.workA.x, 696320);
        this.workA.y = clampAbs(this.workA.y, 696320);
        this.workA.x = mul(damping, this.workA.x);
        this.workA.y = mul(damping, this.workA.y);
        origin.x = origin.x + clampAbs(mul(this.workA.x, this.timeScale), 34816);
        origin.y = origin.y + clampAbs(mul(this.workA.y, this.timeScale), 34816);
        // workB gets the displacement since the previous steer, including any push-outs tick
        // applied to origin in between. workG then stores the new origin.
        subtract(origin, this.workG).copyTo(this.workB);
        origin.copyTo(this.workG);
        this.rotation += mul(this.spin, this.timeScale);
    }

    // Tries to bounce off the given segment; true when a bounce was applied.

    private boolean tryBounce(final int segmentIndex, final int threshold) {
        // No bounce for a velocity within length 10 or when the racer was already in segment
        // contact last frame.
        if (!withinLength(this.workA, 10) && this.lastContactMode != 1) {
            this.workE.clear();
            this.segmentNormal(segmentIndex);
            Point normal;
            switch (sideState) {
                // Side 0 needs a horizontal speed of at least 10 and side 1 needs one of at most
                // -10. Side 2 needs the contact point at a y no smaller than the racer's. Any
                // other side state never bounces.
                case 0: {
                    if (this.workA.x < 10) {
                        return false;
                    }
                    normal = this.segmentNormal(segmentIndex);
                    break;
                }
                case 1: {
                    if (this.workA.x > -10) {
                        return false;
                    }
                    normal = this.segmentNormal(segmentIndex);
                    break;
                }
                case 2: {
                    if (this.result.y < origin.y) {
                        return false;
                    }
                    normal = this.segmentNormal(segmentIndex);
                    break;
                }
                default: {
                    return false;
                }
            }
            // In sides 0 and 1 applyBounce is called only after a free frame, and it returns false
            // outside side state 2.
            if (sideState == 2) {
                return this.applyBounce(normal, tuning[8], threshold);
            }
            if (this.lastContactMode == 0) {
                return this.applyBounce(normal, tuning[8], threshold);
            }
            return false;
        } else {
            return false;
        }
    }

    // Reflects the velocity on the normal and applies the bounce if it is strong enough.

    private boolean applyBounce(final Point normal, final int restitution, final int threshold) {
        // workE is the reflection v - 2(n·v)n. Each component is then scaled by the matching
        // normal component times restitution + 4096.
        final int dot = dot(normal, this.workA);
        this.workE.x = this.workA.x - 2 * mul(normal.x, dot);
        this.workE.y = this.workA.y - 2 * mul(normal.y, dot);
        this.workE.x = mul(this.workE.x, mul(normal.x, restitution + 4096));
        this.workE.y = mul(this.workE.y, mul(normal.y, restitution + 4096));
        // Outside side state 2 the reflection is left in workE and the velocity is not changed.
        if (sideState != 2) {
            return false;
        }
        // The bounce applies only when the reflection is longer than the threshold, one of its
        // components grew in magnitude and its squared length exceeds the velocity's. The velocity
        // then has the reflection subtracted.
        if (!withinLength(this.workE, threshold)
                && (Math.abs(this.workE.x) > Math.abs(this.workA.x) || Math.abs(this.workE.y) > Math.abs(this.workA.y))
                && (squaredLength(this.workE) > squaredLength(this.workA) || sideState != 2)) {
            subtract(this.workA, this.workE).copyTo(this.workA);
            final int limit = mul(122880, 122880);
            // A result longer than 122880 counts as a launch; the sound plays except on type 16
            // items.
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

    private boolean shouldSteer(final int x) {
        if (sideState != 2) {
            // The nudge is asymmetric: -4096 on side 0 when left of x, +6144 on side 1 when right
            // of x. Every side state other than 2 returns true, nudged or not.
            if (sideState == 0 && origin.x < x) {
                this.workA.x -= 4096;
                return true;
            }
            if (sideState == 1 && origin.x > x) {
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
        // Integer division sets the 2x hit band: with maxHits 10 the cutoff is 10 / 4 * 3 = 6, so
        // 7 to 9 hits double.
        if (this.hitCount == this.maxHits) {
            this.multX = 4;
        } else if (this.hitCount > this.maxHits / 4 * 3) {
            this.multX = 2;
        }
        // Distance is rounded down to the hundred, so 1234 becomes 1200. loadTrackData sets
        // trackData[][1] to 60, which puts the thresholds at 45000 and 30000.
        final int roundedDistance = this.distance / 100 * 100;
        final int n2 = trackData[this.trackIndex][1];
        if (roundedDistance > n2 * 750) {
            this.multY = 4;
        } else if (roundedDistance > n2 * 500) {
            this.multY = 2;
        }
        // Race mode 3 gets no landing bonus. Otherwise band type 1 is worth 2, type 3 is worth 5
        // and anything else is worth 1, each times 1000.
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
        // Example: 8 hits of 10 give multX 2 and base 1600. A distance of 31250 rounds to 31200,
        // gives multY 2 and bonus 3120. With band type 3 the round scores 1600 + 3120 + 5000 =
        // 9720.
        this.base = this.hitCount * 100 * this.multX;
        this.bonus = roundedDistance * this.multY / 20;
        points += (this.roundScore = this.base + this.bonus + this.bonusScore * 1000);
    }

    public final int getElapsed() {
        return this.time - this.startTime;
    }

    // Response to touching a segment of an item.

    private void handleHit(final int item, final int segmentIndex) {
        this.segment = segmentIndex;
        // Redirect needs all of these: canRedirect set, no flag 8, a first-touch tick of at least
        // 500 and sideSteer off. Direction 1 also needs the contact point no further right than
        // the handle, and direction -1 no further left. Clearing canRedirect allows one redirect
        // until something sets it again.
        if (pointSpare[item] == 2) {
            this.launched = false;
            final int missed;
            if (this.canRedirect && !hasFlags(grid[item][2], 8) && indexList[this.currentTrigger] >= 500
                    && !this.sideSteer && (this.direction != 1 || this.result.x <= vertices[item].x)
                    && (this.direction != -1 || this.result.x >= vertices[item].x)) {
                this.workC.clear();
                this.canRedirect = false;
                final int gap = distance(this.result, vertices[item]);
                final int base = this.getBase(item) * 10;
                int gapFactor;
                // Each factor is clamped, and a value that lands on the lower clamp bound counts
                // as 0. The impulse is their product scaled by 614400, capped at 409600.
                if ((gapFactor = clamp(163, div(gap, 409600), 1024)) == 163) {
                    gapFactor = 0;
                }
                int baseFactor;
                if ((baseFactor = clamp(204, Math.abs(base), 4096)) == 204) {
                    baseFactor = 0;
                }
                final int impulse = Math.min(mul(mul(gapFactor, baseFactor), 614400), 409600);
                subtract(origin, this.result).copyTo(scratchVec);
                Point pushDir = normalize(scratchVec).copy();
                final Point bend = Point.create(0, 0, false);
                final int bendAngle;
                // A nonzero item angle minus 1608 bends the push direction by adding a 2048-scaled
                // unit vector at that angle before renormalising.
                if ((bendAngle = this.angles[item] - 1608) != 0) {
                    bend.x = cos(bendAngle);
                    bend.y = sin(bendAngle);
                    pushDir = normalize(add(pushDir, scale(bend, 2048).copy()));
                }
                scale(pushDir, impulse).copyTo(this.workC);
                this.workC.x = mul(this.workC.x, 4096);
                this.workC.y = mul(this.workC.y, 4096);
                missed = 0;
            } else {
                this.workC.clear();
                missed = 1;
            }
            // A type 2 hit keeps the racer on the segment if it was redirected, has pull force or
            // flag 1, or fails the bounce. The bounce is tried only when none of the first three
            // hold.
            if (missed == 0 || this.getPullForce(item) != 0 || hasFlags(grid[item][2], 1) || !this.tryBounce(this.segment, 40960)) {
                this.placeBodyStep(this.segment, item);
            }
        }
        // This runs for every type, so a type 2 hit gets a second bounce attempt with the lower
        // threshold 4096.
        if (!this.tryBounce(this.segment, 4096)) {
            this.placeBodyStep(this.segment, item);
        }
    }

    // Keeps the racer on the segment and sets the sliding push along it.

    private void placeBodyStep(final int segmentIndex, final int item) {
        try {
            final Point start = Geometry.points[segmentIndex];
            final Point end = Geometry.points[segmentIndex + 1];
            // On a segment with equal end x values the horizontal speed is reversed and nothing
            // else happens.
            if (start.x == end.x) {
                this.workA.x = -this.workA.x;
                return;
            }
            // When the contact point is more than 10 above the racer in y, side state 2 takes
            // vertical speed workF.y and moves down by 16384 (4 << 12). It also drops horizontal
            // speed on steep items (|angle| > 2048) or type 20. Other sides stop vertical motion
            // and reverse horizontal speed heading into the side.
            if (this.result.y < origin.y - 10) {
                if (sideState == 2) {
                    this.workA.y = this.workF.y;
                    if (Math.abs(this.angles[item]) > 2048 || pointSpare[item] == 20) {
                        this.workA.x = 0;
                    }
                    origin.y += 16384;
                    return;
                }
                this.workA.y = 0;
                if (sideState == 0 && this.workA.x > 0 || sideState == 1 && this.workA.x < 0) {
                    this.workA.x = -this.workA.x;
                }
                if (pointSpare[item] == 20 && sideState != 2) {
                    this.workA.x = 0;
                    origin.y += 16384;
                }
            }
            // Outside side state 2 the method ends after the nudge.
            if (this.shouldSteer(start.x)) {
                return;
            }
            // The push depth is the distance from the contact point to where the line from origin
            // along workF crosses the segment, times timeScale and tuning[6]. No crossing means no
            // push.
            final Point fallPoint = add(origin, this.workF);
            final Point segmentIntersect;
            if ((segmentIntersect = lineIntersection(start, end, origin, fallPoint)) == null) {
                return;
            }
            final int depth = mul(length(subtract(this.result, segmentIntersect)), this.timeScale);
            final int force = mul(depth, tuning[6]);
            final Point perpendicular;
            (perpendicular = perpendicular(end, start)).x = -perpendicular.x;
            Point push = scale(perpendicular, force).copy();
            final Point along = scale(normalize(subtract(end, start)).copy(), 8192).copy();
            // With sideSteer on, a push already heading the same way as the velocity gets an extra
            // 8192 along the segment when the racer is past the handle against its direction.
            if (this.sideSteer && this.result.x > vertices[item].x && this.direction == -1 && this.workA.x > 0 && push.x > 0) {
                push = add(push, along);
            } else if (this.sideSteer && this.result.x < vertices[item].x && this.direction == 1 && this.workA.x < 0 && push.x < 0) {
                push = subtract(push, along);
            }
            push.copyTo(this.workD);
            return;
        } catch (Throwable t) {
            return;
        }
    }

    public final int getFacing() {
        return this.facing;
    }

    // Per tick: burns fuel while moving, then runs the collision step.

    protected final void updateTimer() {
        // Each full frameLimit of accumulated stepDelta burns one fuel. Example: a frameLimit of
        // 100 and a stepDelta of 250 burn 2 and keep 50. A timer exactly at the limit burns
        // nothing, and nothing burns while the game is disabled.
        if (this.isMoving) {
            this.frameTimer += this.stepDelta;
            while (this.frameTimer > this.frameLimit && !Racer.game.disabled) {
                --this.fuel;
                this.frameTimer -= this.frameLimit;
            }
            // Empty fuel is floored at 0 and stops movement.
            if (this.fuel <= 0) {
                this.fuel = 0;
                this.isMoving = false;
            }
        } else {
            this.frameTimer = 0;
        }
        // The collision step runs every call, moving or not.
        this.tick();
    }

    // Follows the order table as many steps as the count table says;
    // falls back to the first step and resets the count when the chain ends.

    public final int findLinkedItem(final int item) {
        // The result is a position in orderTable, which callers use as an item index. Example:
        // orderTable {5, 0, 1}, item 5 and count 2 give slot 0, then 1, then 2. A count of 3
        // breaks the chain and returns 0.
        int slot;
        if ((slot = this.indexInOrderTable(item)) == -1) {
            return -1;
        }
        // Each step looks up the position of the previous result in the order table, countTable[item]
        // times. A broken chain resets the count and returns the first step.
        for (int i = 0; i < this.countTable[item]; ++i) {
            if ((slot = this.indexInOrderTable(slot)) == -1) {
                final int first = this.indexInOrderTable(item);
                this.countTable[item] = 0;
                return first;
            }
        }
        return slot;
    }

    protected final int computeSteer(final int base, final int item) {
        // clampStep only caps from above, so negative steps pass through it. If the capped step
        // then exceeds base in magnitude, base itself is used.
        int step = mul(mul(base, tuning[17]), this.timeScale);
        if (Math.abs(base) < Math.abs(step = clampStep(this.sumPartSizes(item), step))) {
            step = base;
        }
        return step;
    }

    protected final int getPullForce(final int item) {
        // The hover target gets the stored pull force while sideSteer or flag 1 is set. Otherwise
        // flag 4 gives the computed steer, and anything else gives 0.
        if (item == this.hoverTarget && (this.sideSteer || hasFlags(grid[item][2], 1))) {
            return mul(this.pullForce, this.timeScale);
        }
        if (hasFlags(grid[item][2], 4)) {
            return this.computeSteer(this.getBase(item), item);
        }
        return 0;
    }

    protected final int getBase(final int item) {
        // The item's stored angle times 71, minus its current angle. Example: grid[item][0] = 10
        // and angle 500 give 210.
        return grid[item][0] * 71 - this.angles[item];
    }

    protected static int clampStep(final int size, final int step) {
        // With zero size there is no limit, and step is returned as is.
        if (size == 0) {
            return step;
        }
        final int limit = mul(div(69632, size * 12868), 25736);
        // The cap is the scaled limit plus a seventh of itself.
        return Math.min(step, limit + limit / 7);
    }

    public final int getBonus() {
        return this.bonusTotal;
    }

    public static boolean isSpecial(final int track) {
        // Only track type byte 3 counts.
        return trackData[track][0] == 3;
    }

    // Moves value toward target by at most maxStep.

    public static int approach(final int value, final int target, final int maxStep) {
        // Example: value 0, target 100 and maxStep 30 give 30. A value of 90 snaps straight to
        // 100.
        int next;
        if (value < target - maxStep) {
            next = value + maxStep;
        } else if (value > target + maxStep) {
            next = value - maxStep;
        } else {
            next = target;
        }
        return next;
    }

    public final int getCharacter() {
        return character;
    }

    public final void setCharacter(final int character) {
        this.character = character;
    }

    public static void loadTrackData() {
        // The track table is a byte block fetched by a numeric key; each track takes two bytes.
        final byte[] bs = GameEngine.loader.getBytes(208275917587430L);
        final ByteArrayInputStream stream = new ByteArrayInputStream(bs);
        final DataInputStream input = new DataInputStream(stream);
        final int count;
        // An odd trailing byte is ignored, since count is the length divided by 2 rounded down.
        trackData = new int[count = bs.length / 2][3];
        try {
            for (int i = 0; i < count; ++i) {
                // readByte is signed, so each stored byte reads as -128 to 127.
                trackData[i][0] = input.readByte();
                trackData[i][1] = 60;
                trackData[i][2] = input.readByte();
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    public int character = 0;

    // Running score.
    public static int points;

    /**
     * Shared by every racer; setState writes it, state 3 disables pickups and state 13 disables
     * contact.
     */
    public static int state = 0;
    /**
     * Per track: [0] is the type byte, [1] is always 60 after loading and [2] is the second byte.
     */
    public static int[][] trackData;
    /**
     * Indices read here: 0 is the speed divisor, 1 and 2 are damping, 4 is the lean divisor, 6 is
     * the push force, 8 is restitution, 10 is the launch threshold and 17 is the steer rate.
     */
    public static int[] tuning;
    public static MonkeyCanvas game;
    protected int speed;
    protected int originX;
    protected int originY;
    protected int spawnX;
    protected int spawnY;
    /**
     * orderTable and countTable together drive findLinkedItem's chain walk.
     */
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
    public int lives;
    public int distance;
    /**
     * time drives timers such as jumps, sticking and state entry; ticks drives first-touch
     * tracking and the swing phase.
     */
    public int time;
    protected int stepDelta;
    public GameCanvas hud;
    protected int[] angles;
    protected int pullForce;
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
    /**
     * Touched segments and depths for the current tick, with room for 10.
     */
    private int[] touchedSegments = new int[10];
    private int[] touchedDepths = new int[10];
    private int touchedCount = 0;
    protected boolean canRedirect;
    /**
     * Set by strong bounces and trigger launches; cleared on conveyors and type 2 hits.
     */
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
    /**
     * -1 means unlocked; any other value stops steer from moving the racer.
     */
    int lockedIndex = -1;
    public int lockedSlot;
    protected int stateStart;
    int stuckTime;
    /**
     * 0 is free, 1 is touching segments and 2 is pushed by a radial trigger.
     */
    public int contactMode;
    public int lastContactMode;
    public int currentTrigger = -1;
    public int currentSegment;
    /**
     * The item with the smallest qualifying depth this tick, or -1.
     */
    public int hoverTarget = -1;
    /**
     * 1 or -1.
     */
    public int facing = 1;
    public int spin;
    public int rotation;
}
