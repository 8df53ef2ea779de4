/*
 * Draws a layered, parallax-scrolling backdrop chosen by type. Types 0–2 keep 20 animated decor
 * sprites; type 3 draws only gradient bands and a checkerboard. reset fills the sprite arrays with
 * weighted random kinds, random scales and positions held with 12 fraction bits. update steps the
 * sprites' frames and drifts them. draw paints bands, tile layers, background and sprites in a
 * type-dependent order, dividing positions by scale for depth. setSprites must precede reset for
 * sprites to be placed, and reset must precede update or draw for types 0–2, since it allocates
 * the arrays.
 */
package monkey;

import javax.microedition.lcdui.Graphics;

import unnamed.Calc;
import unnamed.GlyphSheet;

public final class Stage {
    /**
     * Each row is picked by type and passed together with the same type's row of bgColors to
     * ScreenDrawer.drawGradientBands; row lengths differ by type.
     */
    private static int[][] bgSizes = {{700, 400, 5000, 5000}, {40, 800, 5000, 5000}, {80, 8, 250, 5000, 5000}, {500, 750, 750, 750, 750, 750, 750, 750, 750, 750, 750, 750}};
    private static int[][] bgColors = {{0, 4749567, 7332084, 16777215}, {21226, 21226, 7332084, 9367535, 16777215}, {16768395, 16748372, 3952028, 2714549}, {8192, 65280, 255, 16711935, 16776960, 65535, 16711680, 65280, 255, 16711680, 65280, 255}};
    /**
     * frameCycles[type][kind] is the frame cycle for that kind, and only types 0–2 have rows. A -1
     * frame is skipped by drawSprites.
     */
    private static int[][][] frameCycles = {{{0}, {1}, {2}, {3}, {4}}, {{0}, {1}, {2}, {3}, {5, 6, 7, 8}, {10, 11, 12, 13}, {4}, {9}, {14}}, {{0}, {1}, {2}, {3, 4, 5}, {6, 7, 8}, {-1, -1, -1, 16, 16, 15, 15, 9, 10, 11, 12, 11, 12, 13, 13, 14, 15, 16, 16, 16, 16, -1, -1}, {17, 18, 19, 20, 21, 22}}};
    /**
     * Each entry is a {low, high} scale range per type and kind. Drawing divides positions by the
     * scale, so a larger scale scrolls less, and the draw loops go from scale 10 down to 1.
     */
    private static int[][][] spriteSizes = {{{7, 7}, {4, 6}, {10, 10}, {10, 10}, {4, 6}}, {{2, 10}, {2, 10}, {2, 10}, {2, 10}, {2, 4}, {2, 3}, {6, 7}, {6, 7}, {6, 7}}, {{10, 10}, {8, 8}, {8, 8}, {2, 2}, {3, 3}, {9, 9}, {2, 2}}};
    /**
     * Relative pick weights per type and kind. Type 2 kind 6 has weight 0 and is not reached while
     * the roll stays in 1..total, because kind 5 already brings the running sum to the total.
     */
    private static int[][] spawnWeights = {{5, 2, 5, 5, 2}, {20, 20, 20, 20, 6, 6, 8, 8, 8}, {5, 8, 8, 2, 3, 6, 0}};
    /**
     * Ticks per frame step in update; a delay of 1 advances the cycle on every tick.
     */
    private static int[][] frameDelays = {{1, 1, 1, 1, 1}, {1, 1, 1, 1, 250, 150, 1, 1, 1}, {1, 1, 1, 250, 150, 300, 100}};
    /**
     * Positions carry 12 fraction bits; reset sets them and update moves them.
     */
    private int[] xs;
    private int[] ys;
    /**
     * A scale stays 0 unless reset places the sprite. A zero scale matches no pass of the 10..1
     * draw loops, so an unplaced entry is never drawn or divided by.
     */
    private int[] scales;
    private int[] kinds;
    private int[] frames;
    /**
     * Passed as the last argument of drawRotated; for type 1, update sets it to 0 or 8192
     * depending on the index.
     */
    private int[] flips;
    private int width;
    private int height;
    private int type;
    private GlyphSheet tiles;
    private GlyphSheet sprites;
    /**
     * Running total of update ticks, which drives the frame cycles; movement uses only the current
     * call's ticks.
     */
    private int ticks;

    public Stage(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public final void setType(int value) {
        this.type = value;
    }

    public final int getType() {
        return this.type;
    }

    public final void setSprites(GlyphSheet tiles, GlyphSheet sprites) {
        this.tiles = tiles;
        this.sprites = sprites;
    }

    public final void reset() {
        // Type 3 allocates nothing here, and update and draw check the type before touching the
        // arrays.
        if (this.type != 3) {
            this.xs = new int[20];
            this.ys = new int[20];
            this.scales = new int[20];
            this.kinds = new int[20];
            this.frames = new int[20];
            this.flips = new int[20];

            int i = 0;
            while (i < 20) {
                // Without a sprite sheet every entry keeps kind 0 and scale 0.
                if (this.sprites != null) {
                    int[] weights = spawnWeights[this.type];
                    int total = 0;
                    // first becomes the lowest kind whose cumulative weight is positive, and it is
                    // kept if the roll comes back 0.
                    int first = -1;

                    for (int w = 0; w < weights.length; ++w) {
                        if ((total += weights[w]) > 0 && first == -1) {
                            first = w;
                        }
                    }

                    // weighted pick of the sprite kind
                    int kind = first;
                    int roll;
                    // Example: type 0 weights 5,2,5,5,2 total 19. A roll of 6 passes the
                    // cumulative 5, meets 7 and picks kind 1.
                    if ((roll = Calc.randomBetween(1, total)) != 0) {
                        int sum = 0;

                        for (int w = 0; w < weights.length; ++w) {
                            if (sum + weights[w] >= roll) {
                                kind = w;
                                break;
                            }

                            sum += weights[w];
                        }
                    }

                    this.kinds[i] = kind;
                    this.frames[i] = frameCycles[this.type][kind][0];
                    this.flips[i] = 0;
                    // Example: width 240 gives rangeX 320, so a sprite of scale 5 gets x in
                    // -1600..1600, which drawing divides back to about ±320.
                    int rangeX = this.width * 4 / 3;
                    int rangeY = this.height * 4 / 3;
                    this.scales[i] = Calc.randomBetween(spriteSizes[this.type][kind][0], spriteSizes[this.type][kind][1]);
                    int[] position = new int[]{Calc.randomBetween(-rangeX * this.scales[i], rangeX * this.scales[i]), Calc.randomBetween(-rangeY * this.scales[i], rangeY * this.scales[i])};
                    this.xs[i] = position[0];
                    this.ys[i] = position[1];
                    // Type 2 puts each kind in a fixed row, and kinds 1 and 2 are also spaced
                    // along x by index × scale × 110. These values are still whole units at this
                    // point.
                    if (this.type == 2) {
                        switch (kind) {
                            case 0:
                                this.ys[i] = 20;
                                break;
                            case 1:
                                this.ys[i] = 260;
                                this.xs[i] = i * this.scales[i] * 110;
                                break;
                            case 2:
                                this.ys[i] = 40;
                                this.xs[i] = i * this.scales[i] * 110;
                                break;
                            case 3:
                                this.ys[i] = 240;
                                break;
                            case 4:
                                this.ys[i] = 280;
                                break;
                            case 5:
                                this.ys[i] = 60;
                                break;
                            case 6:
                                this.ys[i] = 160;
                        }
                    }
                }

                ++i;
            }

            // The shift to 12 fraction bits runs after all placement, so literal rows such as 20
            // become 20.0.
            for(i = 0; i < 20; ++i) {
                this.xs[i] <<= 12;
                this.ys[i] <<= 12;
            }

        }
    }

    public final void update(int ticks) {
        this.ticks += ticks;
        if (this.type != 3) {
            for(int i = 0; i < 20; ++i) {
                int kind = this.kinds[i];
                // Adding i staggers sprites of one kind. Example: type 1 kind 4 has cycle 5,6,7,8
                // and delay 250, so at 600 ticks sprite 3 uses (2 + 3) % 4 = 1, which is frame 6.
                this.frames[i] = frameCycles[this.type][kind][(this.ticks / frameDelays[this.type][kind] + i) % frameCycles[this.type][kind].length];
                int delta;
                switch(this.type) {
                    case 0:
                        switch(kind) {
                            case 1:
                                // Speed grows with i % 10 and the sign flips between even and odd
                                // indices, so sprites move along the diagonal; indices ending in 0
                                // stay still.
                                delta = ticks * 50 * (i % 10);
                                if (i % 2 == 0) {
                                    delta = -delta;
                                }

                                this.xs[i] -= delta;
                                this.ys[i] -= delta;
                                break;
                            case 4:
                                delta = ticks * 500;
                                if (i % 2 == 0) {
                                    delta = -delta;
                                }

                                this.xs[i] -= delta;
                                this.ys[i] += ScreenDrawer.scaleFixed(0, 20480, 1);
                        }
                        break;
                    case 1:
                        switch(kind) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                // Kinds 0–3 move left by 500 per tick, about one pixel every 8
                                // ticks; odd indices get flip 8192 and even ones 0.
                                this.xs[i] -= ticks * 500;
                                this.flips[i] = 8192;
                                if (i % 2 == 0) {
                                    this.flips[i] = 0;
                                }
                                break;
                            case 4:
                            case 5:
                                // Every third index moves left with flip 0; the others move right
                                // with flip 8192.
                                delta = ticks * 625;
                                this.flips[i] = 8192;
                                if (i % 3 == 0) {
                                    this.flips[i] = 0;
                                    delta = -delta;
                                }

                                this.xs[i] += delta;
                                break;
                            case 6:
                            case 7:
                            case 8:
                                this.ys[i] -= ticks * 125;
                        }
                        break;
                    case 2:
                        switch(kind) {
                            case 3:
                            case 5:
                                this.xs[i] -= ticks * 310;
                        }
                }
            }

        }
    }

    /**
     * A null graphics draws nothing, and xOffset is clamped to 0 or more before any use.
     */
    public final void draw(Graphics graphics, int xOffset, int yOffset) {
        if (graphics != null) {
            if (xOffset < 0) {
                xOffset = 0;
            }

            // Type 3 bands scroll at four times the vertical offset, type 1 at the offset itself,
            // and types 0 and 2 stay fixed.
            int bandOffset = -yOffset;
            if (graphics != null) {
                if (this.type == 3) {
                    bandOffset <<= 2;
                } else if (this.type == 0) {
                    bandOffset = 0;
                } else if (this.type == 2) {
                    bandOffset = 0;
                }

                ScreenDrawer.drawGradientBands(graphics, bgSizes[this.type], bgColors[this.type], 24, 0, this.width, 0, this.height, bandOffset);
                if (this.type == 3) {
                    // scrolling checkerboard of 60 pixel cells
                    int cell = 60;
                    int scrollY = yOffset >> 2;
                    int scrollX = xOffset >> 2;

                    for (int col = 0; col < this.width / cell + 2; ++col) {
                        for (int row = -1; row < this.height / cell + 2; ++row) {
                            // Columns step two cells apart and odd rows shift one cell right,
                            // forming the checkerboard. Because -1 % 2 is -1 in Java, row -1
                            // shifts one cell left instead.
                            graphics.fillRect((col * cell << 1) + cell * (row % 2) - (scrollX % cell << 1), row * cell - (scrollY % cell << 1), cell, cell);
                        }
                    }
                }
            }

            if (this.tiles != null) {
                switch(this.type) {
                    case 0:
                        if (this.sprites != null) {
                            int rangeX = this.width * 4 / 3;
                            int rangeY = this.height * 4 / 3;

                            // frames 1 and 4 are left for drawSprites
                            for (int scale = 10; scale > 0; --scale) {
                                for (int i = 0; i < 20; ++i) {
                                    if (this.scales[i] == scale) {
                                        // Dividing by scale gives parallax, so at scale 10 a
                                        // sprite moves a tenth as fast as the camera. Scale 10 is
                                        // drawn first, so smaller-scale sprites land on top.
                                        int px = ((this.xs[i] >> 12) - xOffset) / this.scales[i];
                                        int py = ((this.ys[i] >> 12) - yOffset) / this.scales[i];
                                        int x = wrap(px, rangeX) + (this.width >> 1);
                                        int y = wrap(py, rangeY) + (this.height >> 1);
                                        // drawSprites runs after drawBackground for type 0, so
                                        // frames 1 and 4 end up in front of the ground and hill
                                        // tiles, while these others sit behind them.
                                        if (this.frames[i] != 1 && this.frames[i] != 4) {
                                            this.sprites.drawRotated(graphics, x, y, this.frames[i], this.flips[i]);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        // Three layers of 302-wide segments scroll at 1/8, 1/4 and 1/2 of the
                        // horizontal offset, from far to near.
                        int farX = -(xOffset >> 3) - 20;
                        int midX = -(xOffset >> 2);
                        int nearX = -(xOffset >> 1);
                        // The y never drops under height + 10. Example: height 320 with yOffset 0
                        // gives 360, while yOffset 300 gives 300, which is raised to 330.
                        int farY = Math.max(this.height + 10, this.height - yOffset / 5 + 40);
                        int midY = Math.max(this.height + 10, this.height - yOffset / 15 + 40);
                        int nearY = Math.max(this.height + 10, this.height - yOffset / 20 + 40);
                        this.drawLayer(graphics, 1, 302, farX, farY);
                        this.drawLayer(graphics, 0, 302, midX, midY);
                        this.drawLayer(graphics, 2, 302, nearX, nearY);
                        break;
                    case 2:
                        // Layer 1 sits at a fixed y of 100 and scrolls at 1/16; layer 2 scrolls at
                        // 1/4 with y held at height - 10 or more.
                        this.drawLayer(graphics, 1, 240, -(xOffset >> 4) - 240, 100);
                        this.drawLayer(graphics, 2, 180, -(xOffset >> 2) - 180, Math.max(this.height - 10, this.height - yOffset / 20 + 25));
                }
            }

            // Type 2 draws its sprites before drawBackground, so its layer-0 strip covers them.
            // Type 1 has no drawBackground case, and type 3 uses neither call.
            if (this.type == 0) {
                this.drawBackground(graphics, xOffset, yOffset);
                this.drawSprites(graphics, xOffset, yOffset);
            } else if (this.type == 2) {
                this.drawSprites(graphics, xOffset, yOffset);
                this.drawBackground(graphics, xOffset, yOffset);
            } else if (this.type == 1) {
                this.drawBackground(graphics, xOffset, yOffset);
                this.drawSprites(graphics, xOffset, yOffset);
            }

        }
    }

    /**
     * Draws sprites from far to near at their parallax positions and skips frame -1; for type 0
     * only frames 1 and 4 are drawn here.
     */
    private void drawSprites(Graphics graphics, int xOffset, int yOffset) {
        if (this.sprites != null && this.tiles != null) {
            int rangeX = this.width * 4 / 3;
            int rangeY = this.height * 4 / 3;
            if (this.type == 2) {
                yOffset = 0;
            }

            for(int scale = 10; scale > 0; --scale) {
                for(int i = 0; i < 20; ++i) {
                    if (this.scales[i] == scale && this.frames[i] != -1) {
                        int px = ((this.xs[i] >> 12) - xOffset) / this.scales[i];
                        int py = ((this.ys[i] >> 12) - yOffset) / this.scales[i];
                        int x;
                        int y;
                        if (this.type != 2) {
                            y = wrap(py, rangeY) + (this.height >> 1);
                            x = wrap(px, rangeX) + (this.width >> 1);
                        } else {
                            // For type 2, y wraps within ±200 and is centred 200 below mid-screen,
                            // and x wraps over six times the usual range so the rows spread wider.
                            y = wrap(py, 200) + (this.height >> 1) + 200;
                            x = wrap(px, rangeX * 6) + (this.width >> 1);
                        }

                        if (this.type == 0) {
                            if (this.frames[i] == 1 || this.frames[i] == 4) {
                                this.sprites.drawRotated(graphics, x, y, this.frames[i], this.flips[i]);
                            }
                        } else {
                            this.sprites.drawRotated(graphics, x, y, this.frames[i], this.flips[i]);
                        }
                    }
                }
            }

        }
    }

    /**
     * Type 0 draws tile images 0 and 1 with their own parallax and limits, type 2 draws a
     * repeating 212-wide strip of image 0, and other types draw nothing here.
     */
    private void drawBackground(Graphics graphics, int xOffset, int yOffset) {
        if (this.tiles != null) {
            int hillY;
            int groundY;
            switch(this.type) {
                case 0:
                    groundY = Math.max(this.height, this.height - yOffset / 6 + 60);
                    hillY = Math.max(50, this.height - yOffset / 5 + 50);
                    // The hill's x follows a fifth of the offset but stops at -30. Example:
                    // xOffset 500 gives 50, while 1000 gives -50 and is held at -30.
                    xOffset = Math.max(-30, -(xOffset / 5) + 150);
                    this.tiles.draw(graphics, 0, groundY, 0);
                    this.tiles.draw(graphics, xOffset, hillY, 1);
                    break;
                case 2:
                    xOffset = -(xOffset >> 1) - 212;
                    yOffset = Math.max(this.height - 50, this.height - yOffset / 8 + 50);
                    this.drawLayer(graphics, 0, 212, xOffset, yOffset);
            }

        }
    }

    private void drawLayer(Graphics graphics, int imageIndex, int segmentWidth, int xOffset, int yOffset) {
        // Segments start at xOffset and step by segmentWidth until reaching 2 × segmentWidth; a
        // far-left start still steps through every position. Example: xOffset -500 with width 302
        // skips -500 and draws at -198, 104 and 406.
        for(int i = xOffset; i < segmentWidth + segmentWidth; i += segmentWidth) {
            if (i > -segmentWidth) {
                this.tiles.draw(graphics, i, yOffset, imageIndex);
            }
        }

    }

    /**
     * Folds a position into a band 2 × range wide around 0, so sprites repeat as the camera moves;
     * range must be non-zero.
     */
    private static int wrap(int input, int range) {
        int returnVal;
        // Java's % keeps the dividend's sign, so positive inputs land in [-range, range) and
        // others in (-range, range]. Example with range 320: 700 gives -260, -700 gives 260, 0
        // gives 320, and even 100 becomes -220.
        if (input > 0) {
            returnVal = input % (range * 2) - range;
        } else {
            returnVal = input % (range * 2) + range;
        }

        return returnVal;
    }
}
