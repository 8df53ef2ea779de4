/*
 * Renders the gameplay screen. It draws the scrolling world and its objects, an optional replay
 * ghost, the animated hero and particles, and then screen-space overlays such as the HUD, result
 * tables and menus. loadSprites must run before paint so the images and sprite sheets exist.
 * advanceFrame supplies the per-frame delta that drives session updates, particles and hero
 * animation. buildPathIndexes and computeBounds precompute data that paint reads later. The
 * overlays write the current menu entries into view.menuActions and view.itemCount, and
 * showMessage stamps the time that drawMessage uses to time out a message.
 */
package monkey;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameEngine;
import unnamed.GlyphSheet;
import unnamed.InputState;
import unnamed.ItemTable;
import unnamed.TextRenderer;
import unnamed.TextSource;

public final class GameCanvas extends ScreenDrawer {

   /**
    * Text item ids drawn as the left-hand label column of the end-of-level statistics, one per
    * row, lined up with the six values drawn on the right.
    */
   private static int[] pendingIcons;

   // Level-end menu per game mode: 163 next level, 114/4 advance (replay in mode 1), 16/62 quit after a confirm
   private static int[][] levelOptions = {{163, 16}, {114, 16}, {4, 62}, {4, 62}, {4, 62}};

   /**
    * Public and empty; nothing in this class reads it.
    */
   public static final int[][] layouts = {};

   private TextRenderer menuPanel;
   public GlyphSheet activeSprite;
   public GlyphSheet heroSprite;
   private GlyphSheet spikeSprite;
   private GlyphSheet cannonSprite;
   private GlyphSheet gemSprite;
   private GlyphSheet arrowSprite;
   private GlyphSheet cursorSprite;
   private GlyphSheet pickupSprite;
   private GlyphSheet chainSprite;
   private GlyphSheet bannerSprite;
   private GlyphSheet dangerSprite;
   private GlyphSheet coinSprite;
   private GlyphSheet spikeTrapSprite;
   /**
    * Per-level sprite sheets, indexed by level number with four slots. They are filled lazily by
    * loadSprites and by the ghost drawing, so each level image is loaded at most once.
    */
   private GlyphSheet[] spriteCache;
   private GlyphSheet bonusSprite;
   private Image hudImage;
   private Image titleImage;
   private Image gameOverImage;
   private Image borderImage;
   /**
    * World-to-screen camera offset in pixels. paint subtracts it through Graphics.translate while
    * drawing world objects.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Camera offsets from the previous two frames, kept for the three-frame averaging that smooths
    * camera motion.
    */
   private int prevOffsetX;
   private int prevOffsetY;
   private int halfWidth;
   private int halfHeight;
   /**
    * World position of the last type-16 object seen during culling. drawHud aims the edge arrow at
    * it.
    */
   private int targetX;
   private int targetY;
   /**
    * Item indexes along the linked chain that starts at the first type-1 object, filled by
    * buildPathIndexes and padded with -1 once the chain ends. paint skips connection lines for
    * type-5 items found here.
    */
   private int[] pathIndexes = new int[16];
   private Graphics graphics;
   /**
    * Particle slots owned by toggleTrackB and toggleTrackA; -1 means no slot has been taken yet.
    */
   private int trackIndexA = -1;
   private int trackIndexB = -1;
   /**
    * Milliseconds to advance this frame. It is zero while the scene is in state 9, which freezes
    * the session update, particles and hero animation.
    */
   private int frameDelta;
   private int timeNow;
   private int stageType;
   private int animFrame;
   private int animAccum;
   /**
    * Current hero animation row (0 to 6) and frame within it. animAccum carries leftover
    * milliseconds so that animFrame advances once per full 100 ms.
    */
   private int animState;
   /**
    * Set once the current message has been shown for 4500 ms, so drawMessage stops drawing it
    * until showMessage stamps a different message.
    */
   private boolean messageExpired;
   private int olderOffsetX;
   private int olderOffsetY;
   private int lastStamp;
   private int currentMessage;
   /**
    * Edge cursors shown in state 10, recomputed each frame from the camera focus against the
    * bounds computed by computeBounds.
    */
   static boolean showTop;
   static boolean showBottom;
   static boolean showLeft;
   static boolean showRight;
   /**
    * Pixel bounds of all type-7 objects, written by computeBounds and compared against the camera
    * focus in state 10.
    */
   private static int minX;
   private static int maxX;
   private static int maxY;


   /**
    * Takes the time step for the next paint. timeNow always follows view.ticks, even when paused,
    * so frame-based sprite cycling continues while the delta stays zero.
    */
   public final void advanceFrame(int delta) {
      this.frameDelta = 0;
      this.timeNow = this.view.ticks;
      if(GameScene.currentState() != 9) {
         this.frameDelta = delta;
         this.particles.update(this.frameDelta);
      }

   }

   /**
    * Loads all drawing assets and resets the session for the current size and stage type, so
    * setStageType must be called first. Shared sheets load only on the first call because they are
    * guarded by menuPanel being null. The level sheet is cached per levelIndex, which must be 0 to
    * 3 to fit the four slots. The hero sprite is fetched again on every call so that a character
    * change takes effect.
    */
   public final void loadSprites() {
      this.particles.setSprites(GameEngine.loader.getSprite(187817796412669L));
      switchSession(this.getWidth(), this.getHeight(), this.stageType, false);
      if(this.menuPanel == null) {
         this.menuPanel = new TextRenderer();
         this.menuPanel.load(GameEngine.loader.getSprite(175310495802931L), 1, 0);
         this.menuPanel.init(0, 0, 8, 15394015, 1);
         this.pickupSprite = new GlyphSheet();
         this.pickupSprite.initGrid(GameEngine.loader.getImage(197785094929466L), 46, 13, 22, 9);
         this.arrowSprite = new GlyphSheet();
         this.arrowSprite.initGrid(GameEngine.loader.getImage(173151577461895L), 16, 18, 8, 6);
         this.bannerSprite = new GlyphSheet();
         this.bannerSprite.initGrid(GameEngine.loader.getImage(202306391402216L), 52, 12, 26, 6);
         this.hudImage = GameEngine.loader.getImage(186889241997655L);
         this.dangerSprite = new GlyphSheet();
         this.dangerSprite.init(GameEngine.loader.getImage(203740067537206L), 2);
         this.spikeTrapSprite = new GlyphSheet();
         this.spikeTrapSprite.init(GameEngine.loader.getImage(239116706136523L), 2);
         this.bonusSprite = new GlyphSheet();
         this.bonusSprite.init(GameEngine.loader.getImage(179900500560575L), 4);
         this.coinSprite = new GlyphSheet();
         this.coinSprite.init(GameEngine.loader.getImage(222561097532095L), 4);
         this.cursorSprite = new GlyphSheet();
         this.cursorSprite.init(GameEngine.loader.getImage(242420323131561L), 2);
         this.gemSprite = new GlyphSheet();
         this.gemSprite.initGrid(GameEngine.loader.getImage(158613286088634L), 10, 16, 5, 4);
         this.spikeSprite = GameEngine.loader.getSprite(166791059715515L);
         this.cannonSprite = GameEngine.loader.getSprite(169304467334194L);
         this.chainSprite = GameEngine.loader.getSprite(199936956761040L);
         this.titleImage = GameEngine.loader.getImage(183463086948818L);
         this.gameOverImage = GameEngine.loader.getImage(208702854415716L);
         this.borderImage = GameEngine.loader.getImage(241606965445675L);
      }

      // The cache may already have been created by the ghost drawing in paint, so it is only
      // allocated when still missing.
      if(this.spriteCache == null) {
         this.spriteCache = new GlyphSheet[4];
      }

      if(this.spriteCache[this.view.levelIndex] == null) {
         this.activeSprite = new GlyphSheet();
         this.activeSprite.init(GameEngine.loader.getImage(Tables.levelImages[this.view.levelIndex]), 16);
         this.spriteCache[this.view.levelIndex] = this.activeSprite;
      }

      // Reads back from the cache so that a level loaded earlier is reused rather than reloaded.
      this.activeSprite = this.spriteCache[this.view.levelIndex];
      this.heroSprite = GameEngine.loader.getSprite(Tables.heroSprites[this.view.getCharacter()]);
   }

   /**
    * Stores the stage type that the next loadSprites passes to switchSession.
    */
   public final void setStageType(int value) {
      this.stageType = value;
   }

   /**
    * Draws one complete frame, but only when a Graphics is supplied and the view has finished
    * loading. The order is: camera update, session update and background draw, world-space objects
    * inside a translate, hero and particles, translate back, state overlay, and finally soft-key
    * labels or corner icons.
    */
   public final void paint(Graphics g) {
      if(g != null && this.view != null && this.view.loaded) {
         this.graphics = g;
         this.halfWidth = this.getWidth() / 2;
         this.halfHeight = this.getHeight() / 2;
         // While Racer.state is 9 the camera stays where it was and the session is not updated,
         // although it is still drawn.
         if(Racer.state != 9) {
            // Shifts the offset history. In state 10 the history stays frozen along with the
            // smoothing below, so the camera follows the focus point directly.
            if(GameScene.currentState() != 10) {
               this.olderOffsetX = this.prevOffsetX;
               this.olderOffsetY = this.prevOffsetY;
               this.prevOffsetX = this.offsetX;
               this.prevOffsetY = this.offsetY;
            }

            int spawnX = this.view.getSpawnX();
            int spawnY;
            // Negative spawn Y values are clamped to 0, so the camera never focuses above the top
            // of the world.
            if((spawnY = this.view.getSpawnY()) < 0) {
               spawnY = 0;
            }

            // The focus point is placed at the horizontal centre and one third of the way down the
            // screen. For example, with a focus at pixel (400, 300) on a 240x320 screen the offset
            // becomes (280, 194).
            this.offsetX = fixedToInt(spawnX << 12) - this.halfWidth;
            this.offsetY = fixedToInt(spawnY << 12) - this.getHeight() / 3;
            if(GameScene.currentState() == 10) {
               int centerX = fixedToInt(spawnX << 12) - (this.halfWidth >> 1);
               int centerY;
               // The top arrow shows only when the focus is below y 0. The other three arrows hide
               // once the focus passes maxY, maxX or minX from computeBounds. The X test uses the
               // focus shifted a further quarter screen left.
               if((centerY = fixedToInt(spawnY << 12)) <= 0) {
                  showTop = false;
               } else {
                  showTop = true;
               }

               if(centerY > GameCanvas.maxY) {
                  showBottom = false;
               } else {
                  showBottom = true;
               }

               if(centerX > GameCanvas.maxX) {
                  showRight = false;
               } else {
                  showRight = true;
               }

               if(centerX < GameCanvas.minX) {
                  showLeft = false;
               } else {
                  showLeft = true;
               }
            }

            // smooth the camera over the last three frames
            if(GameScene.currentState() != 10) {
               // Averages the new offset with the last two. For example, X offsets of 90, 60 and
               // 30 give 60, which halves a sudden 60-pixel jump in one frame.
               this.offsetX = (this.offsetX + this.prevOffsetX + this.olderOffsetX) / 3;
               this.offsetY = (this.offsetY + this.prevOffsetY + this.olderOffsetY) / 3;
            }
         }

         if(Racer.state != 9) {
            currentSession.update(this.frameDelta);
         }

         // The session draws in screen space with the offset passed in. After this, everything up
         // to the matching translate back is drawn in world coordinates.
         currentSession.draw(this.graphics, this.offsetX, this.offsetY);
         this.graphics.translate(-this.offsetX, -this.offsetY);
         int[] types = GameScene.getTypes();
         Point[] positions = GameScene.getHandles();

         // connection lines between linked objects
         for(int index = 0; index < types.length; ++index) {
            int x = fixedToInt(positions[index].x);
            int y = fixedToInt(positions[index].y);
            int[] params = GameScene.getRow(index);
            switch(types[index]) {
               case 2: {
                  int flags;
                  if(hasBit(flags = params[2], 8)) {
                     int group = params[2] >> 8;

                     for(int other = index + 1; other < types.length; ++other) {
                        if(other != index && types[other] == 2 && GameScene.getRow(other)[2] >> 8 == group) {
                           int otherX = fixedToInt(positions[other].x);
                           int otherY = fixedToInt(positions[other].y);
                           drawBorder(this.graphics, x - 10, y, otherX - 10, otherY, 12632256, 8421504);
                           drawBorder(this.graphics, x + 10, y, otherX + 10, otherY, 12632256, 8421504);
                           break;
                        }
                     }
                     break;
                  }

                  int target;
                  // Without bit 8 set, bit 128 links the object to the item returned by
                  // findLinkedItem with a single line; -1 means no link.
                  if(hasBit(flags, 128) && (target = this.view.findLinkedItem(index)) != -1) {
                     int targetPosX = fixedToInt(positions[target].x);
                     int targetPosY = fixedToInt(positions[target].y);
                     drawBorder(this.graphics, x, y, targetPosX, targetPosY, 12632256, 8421504);
                  }
                  break;
               }
               case 5: {
                  boolean free = true;

                  // Type-5 items that lie on the chain from buildPathIndexes get no line here.
                  for(int i = 0; i < this.pathIndexes.length; ++i) {
                     if(this.pathIndexes[i] == index) {
                        free = false;
                        break;
                     }
                  }

                  int target;
                  if(free && (target = this.view.findLinkedItem(index)) != -1) {
                     int targetPosX = fixedToInt(positions[target].x);
                     int targetPosY = fixedToInt(positions[target].y);
                     drawBorder(this.graphics, x, y, targetPosX, targetPosY, 12632256, 8421504);
                  }
                  break;
               }
               default:
                  break;
            }
         }

         types = GameScene.getTypes();
         positions = GameScene.getHandles();
         // Shared vertical bob applied to several floating objects. It is computed once per frame
         // from view.ticks, so they all move in step.
         int bob = intToFixed(scaleByLong(0, 5, 20, this.view.ticks));
         int screenX = 0;
         int screenY = 0;

         for(int index = 0; index < types.length; ++index) {
            boolean visible;
            // Culling: objects hidden by their flag are skipped. The rest are tested against the
            // screen plus a 50-pixel margin, with the test depending on the type.
            if(visible = GameScene.getFlags()[index]) {
               screenX = fixedToInt(positions[index].x);
               screenY = fixedToInt(positions[index].y);
               int relX = screenX - this.offsetX;
               int relY = screenY - this.offsetY;
               boolean onScreen;
               switch(types[index]) {
                  case 2:
                     // Type-2 objects are culled only vertically, and only when params[4] is zero
                     // and the angle is zero. Otherwise the case falls through to default and the
                     // object is always drawn.
                     if(GameScene.getRow(index)[4] == 0 && this.view.angles[index] == 0
                           && (relY < -50 || relY > this.height + 50)) {
                        onScreen = false;
                        break;
                     }
                  default:
                     onScreen = true;
                     break;
                  case 3:
                  case 4:
                  case 6:
                  case 11:
                  case 12:
                  case 15:
                     // These types need both coordinates within the screen extended by 50 px on
                     // every side. For example, on a 240-wide screen relX must lie between -50 and
                     // 290.
                     onScreen = relX >= -50 && relY >= -50 && relX <= this.width + 50 && relY <= this.height + 50;
                     break;
                  case 16:
                     // Type 16 records its position as the HUD arrow target, then falls through to
                     // the vertical-only test shared with type 18.
                     this.targetX = screenX;
                     this.targetY = screenY;
                  case 18:
                     onScreen = relY >= -50 && relY <= this.height + 50;
                     break;
               }

               visible = onScreen;
            }

            if(visible) {
               int[] params = GameScene.getRow(index);
               switch(types[index]) {
                  // Draws each part of the object as a dotted run of gem frames between
                  // consecutive Geometry points starting at indexOfPoint, with the frame chosen by
                  // the highest-priority flag bit. The hud image goes on top only while no sag is
                  // under way.
                  case 2: {
                     int flags = params[2];
                     int gemFrame = -1;
                     boolean selected = false;
                     int point = Geometry.indexOfPoint(index);
                     int parts = GameScene.countParts(index);
                     int sag = 0;
                     // Sag begins 1000 ticks after the non-zero timestamp in Geometry.indexList
                     // and grows by 1 every 4 ticks. For example, 1400 ticks after the stamp gives
                     // sag 100.
                     if(Geometry.hasFlags(flags, 64) && Geometry.indexList[index] != 0 && this.view.ticks - Geometry.indexList[index] > 1000) {
                        sag = (this.view.ticks - Geometry.indexList[index] - 1000) / 4;
                     }

                     for(int part = 0; part < parts; ++part) {
                        if(gemFrame == -1) {
                           gemFrame = 2;
                           // Bit priority runs 8, 64, 1, 16, 2, 128, which gives frames 6, 5, 0,
                           // 3, 4, 1, with 2 when no bit matches. Frames 7 higher are used unless
                           // this object is the current trigger.
                           if(hasBit(flags, 8)) {
                              gemFrame = 6;
                           } else if(hasBit(flags, 64)) {
                              gemFrame = 5;
                           } else if(hasBit(flags, 1)) {
                              gemFrame = 0;
                           } else if(hasBit(flags, 16)) {
                              gemFrame = 3;
                           } else if(hasBit(flags, 2)) {
                              gemFrame = 4;
                           } else if(hasBit(flags, 128)) {
                              gemFrame = 1;
                           }

                           selected = index == this.view.currentTrigger;
                        }

                        int startX = fixedToInt(Geometry.points[point].x);
                        int startY = fixedToInt(Geometry.points[point].y);
                        int endX = fixedToInt(Geometry.points[point + 1].x);
                        int endY = fixedToInt(Geometry.points[point + 1].y);
                        // The first part is counted at double length unless the object has exactly
                        // two parts.
                        int length = fixedToInt((GameScene.getPartValue(index, part) << 12) * (part == 0 && parts != 2?2:1));
                        int steps;
                        // Rounds length/10 up to the number of gaps. For example, length 25 gives
                        // 2 gaps, rounded up to 3, and the increment below then draws 4 gems,
                        // covering both end points.
                        if((steps = length / 10) * 10 < length) {
                           ++steps;
                        }

                        if(steps > 0) {
                           // The step is kept with 12 fractional bits so that short runs divide
                           // without drifting, and it is shifted back down when each gem is drawn.
                           int stepX = (endX - startX << 12) / steps;
                           int stepY = (endY - startY << 12) / steps;
                           ++steps;
                           int drawX = startX << 12;
                           int drawY = startY << 12;
                           int frame = selected?gemFrame:gemFrame + 7;

                           for(int step = 0; step < steps; ++step) {
                              this.gemSprite.draw(this.graphics, drawX >> 12, drawY >> 12, frame);
                              drawX += stepX;
                              drawY += stepY;
                              if(sag > 0) {
                                 // Each step scales the running Y by (sag + 4096) through
                                 // FixedMath.mul, so the run bends further the longer the sag has
                                 // been growing.
                                 drawY = FixedMath.mul(drawY, sag + 4096);
                              }
                           }
                        }

                        ++point;
                     }

                     if(gemFrame != -1 && sag == 0) {
                        this.graphics.drawImage(this.hudImage, screenX, screenY + 4, Graphics.HCENTER | Graphics.VCENTER);
                     }
                     break;
                  }
                  case 3:
                     // The sprite frame advances every 200 ms of timeNow.
                     this.spikeSprite.draw(this.graphics, screenX, screenY + bob, this.timeNow / 200);
                     break;
                  case 4:
                     this.cannonSprite.draw(this.graphics, screenX, screenY + bob, this.timeNow / 200);
                     break;
                  case 6:
                     // Shows frame 1 for the first 300 ms after this object became the current
                     // trigger, provided no other target is hovered; otherwise frame 0.
                     if(index == this.view.currentTrigger && (this.view.hoverTarget == -1 || this.view.hoverTarget == this.view.currentTrigger) && this.view.getElapsed() < 300) {
                        this.dangerSprite.draw(this.graphics, screenX, screenY, 1);
                        break;
                     }

                     this.dangerSprite.draw(this.graphics, screenX, screenY, 0);
                     break;
                  case 11:
                     if(index == this.view.currentTrigger && (this.view.hoverTarget == -1 || this.view.hoverTarget == this.view.currentTrigger) && this.view.getElapsed() < 300) {
                        this.spikeTrapSprite.draw(this.graphics, screenX, screenY, 1);
                        break;
                     }

                     this.spikeTrapSprite.draw(this.graphics, screenX, screenY, 0);
                     break;
                  case 12: {
                     int angle = 0;
                     // params[1] picks a rotation of 180, 270 or 90 for values 1, 2 and 3, with 0
                     // for anything else; params[0] is the frame.
                     switch(params[1]) {
                        case 1:
                           angle = 180;
                           break;
                        case 2:
                           angle = 270;
                           break;
                        case 3:
                           angle = 90;
                           break;
                        default:
                           break;
                     }

                     this.pickupSprite.drawRotated(this.graphics, screenX, screenY, params[0], angle);
                     break;
                  }
                  case 15:
                     this.coinSprite.draw(this.graphics, screenX, screenY, this.timeNow / 200);
                     break;
                  // Draws six ladder segments laid end to end from the first Geometry point, with
                  // widths taken from params. The middle width params[2] is split evenly between
                  // segments 2 and 3. Segments 0 to 2 are drawn right to left, as drawLadder
                  // requires.
                  case 16: {
                     int point = Geometry.indexOfPoint(index);
                     int barY = fixedToInt(Geometry.points[point].y) + 4;
                     int width0 = params[0];
                     int width1 = params[1];
                     int width2;
                     int width3 = width2 = params[2] >> 1;
                     int width4 = params[3];
                     int width5 = params[4];
                     int x0 = Geometry.points[point].x >> 12;
                     int x1 = x0 + width0;
                     int x2 = x0 + width0 + width1;
                     int x3 = x0 + width0 + width1 + width2;
                     int x4 = x0 + width0 + width1 + width2 + width3;
                     int x5 = x0 + width0 + width1 + width2 + width3 + width4;
                     this.drawLadder(x2, barY, width2, 2);
                     this.drawLadder(x1, barY, width1, 1);
                     this.drawLadder(x0, barY, width0, 0);
                     this.drawLadder(x3, barY, width3, 3);
                     this.drawLadder(x4, barY, width4, 4);
                     this.drawLadder(x5, barY, width5, 5);
                     break;
                  }
                  case 18: {
                     int point = Geometry.indexOfPoint(index);
                     int startX = fixedToInt(Geometry.points[point].x);
                     int chainY = fixedToInt(Geometry.points[point].y);
                     int endX = fixedToInt(Geometry.points[point + 1].x);
                     int phase;
                     // The phase cycles through 0 to 2 every 100 ms of timeNow, running backwards
                     // when params[0] is not positive. For example, timeNow 250 with a positive
                     // params[0] gives -(2) % 3 = -2, lifted to 1, which gives first frame 1, last
                     // frame 7 and middle frame 4.
                     if((phase = -(this.timeNow * (params[0] > 0?1:-1) / 100) % 3) < 0) {
                        phase += 3;
                     }

                     int firstFrame = 2 - phase;
                     int lastFrame = firstFrame + 6;
                     int lastWidth = this.chainSprite.frameField(lastFrame, 2);
                     int drawX = startX;
                     this.chainSprite.draw(this.graphics, drawX, chainY, firstFrame);
                     drawX += this.chainSprite.frameField(firstFrame, 2);
                     int midFrame = firstFrame % 3 + 3;
                     int midWidth = this.chainSprite.frameField(midFrame, 2);

                     // Middle links repeat until the end cap would overrun endX, and the end cap
                     // is drawn at the last position reached.
                     for(; drawX < endX - lastWidth; drawX += midWidth) {
                        this.chainSprite.draw(this.graphics, drawX, chainY, midFrame);
                     }

                     this.chainSprite.draw(this.graphics, drawX, chainY, lastFrame);
                     break;
                  }
                  case 19: {
                     int lift = 0;
                     // The lift is computed only for the current trigger with no other hover
                     // target: 7 px dropping by 1 every 50 ms, floored at 0. For example, at 100
                     // ms elapsed the lift is 5.
                     if(index == this.view.currentTrigger && (this.view.hoverTarget == -1 || this.view.hoverTarget == this.view.currentTrigger)
                           && (lift = 7 - this.view.getElapsed() / 50) < 0) {
                        lift = 0;
                     }

                     this.bannerSprite.draw(this.graphics, screenX, screenY + 5, 1);
                     this.bannerSprite.draw(this.graphics, screenX, screenY - lift, 0);
                     break;
                  }
                  case 20: {
                     if(this.view.findLinkedItem(index) != -1) {
                        int point = Geometry.indexOfPoint(index);
                        Point from = Geometry.points[point];
                        Point to = Geometry.points[point + 1];
                        if(from != null && to != null) {
                           int fromX = fixedToInt(from.x);
                           int fromY = fixedToInt(from.y);
                           int toX = fixedToInt(to.x);
                           int toY = fixedToInt(to.y);
                           drawBorder(this.graphics, fromX, fromY, toX, toY, 11184810, 5263440);
                        }
                     }
                     break;
                  }
                  case 21: {
                     // Labels are text items at 251 plus params[2], drawn to the right of the
                     // object and bobbing with the shared offset.
                     TextSource label = ItemTable.strings[251 + params[2]];
                     panel.drawString(this.graphics, screenX + 15, screenY + bob, label.getText());
                     break;
                  }
                  default:
                     break;
               }
            }
         }

         // In scene states 0, 1 and 5 the hero and ghost are replaced by the bobbing image in the
         // else branch.
         if(GameScene.currentState() != 5 && GameScene.currentState() != 0 && GameScene.currentState() != 1) {
            // replay ghost following the recorded path
            ghost: {
               // In mode 3 with a recorded best run, a ghost sprite replays it. Its position is
               // sampled every 250 level ticks and interpolated linearly between samples.
               if(this.view.mode == 3 && this.view.bestX != null) {
                  int segment;
                  // The segment is capped at 398 so that segment + 1 stays a valid index. A
                  // negative value, such as when bestSegment is below zero, skips the ghost.
                  if((segment = Math.min(this.view.bestSegment, (this.view.levelTicks - 250) / 250)) > 398) {
                     segment = 398;
                  } else if(segment < 0) {
                     break ghost;
                  }

                  // The ghost uses the sheet of the level it was recorded on, loading it into the
                  // shared cache if it is not already there.
                  if(this.view.bestLevel != -1) {
                     if(this.spriteCache == null) {
                        this.spriteCache = new GlyphSheet[4];
                     }

                     if(this.spriteCache[this.view.bestLevel] == null) {
                        this.spriteCache[this.view.bestLevel] = new GlyphSheet();
                        this.spriteCache[this.view.bestLevel].init(GameEngine.loader.getImage(Tables.levelImages[this.view.bestLevel]), 16);
                     }
                  }

                  int ghostX = this.view.bestX[segment];
                  int ghostY = this.view.bestY[segment];
                  if(segment != this.view.bestSegment) {
                     short nextX = this.view.bestX[segment + 1];
                     short nextY = this.view.bestY[segment + 1];
                     // Progress within the 250-tick sample. For example, levelTicks 1375 gives
                     // segment 4 and progress 125, so the ghost sits halfway between samples 4 and
                     // 5.
                     int progress = (this.view.levelTicks - 250) % 250;
                     int stepX = (nextX - ghostX) * progress / 250;
                     int stepY = (nextY - ghostY) * progress / 250;
                     ghostX += stepX;
                     ghostY += stepY;
                  }

                  int drawX = intToFixed(ghostX);
                  int drawY = intToFixed(ghostY);
                  this.spriteCache[this.view.bestLevel].draw(this.graphics, drawX, drawY, this.view.levelTicks / 100);
               }
            }

            try {
               // In Racer.state 12, or while lockedIndex is set, the hero is not drawn.
               if(Racer.state != 12) {
                  if(this.view.lockedIndex == -1) {
                     int heroX = fixedToInt(this.view.originX << 12);
                     int heroY = fixedToInt(this.view.originY << 12);
                     int angle;
                     // Normalises the angle into 0 to 359. For example, -30 becomes 330.
                     if((angle = this.view.getBonus() % 360) < 0) {
                        angle += 360;
                     }

                     int facing = this.view.getFacing();
                     int transform = 0;
                     if(facing == -1) {
                        transform = 8192;
                     }

                     int lastState = this.animState;
                     this.animAccum += this.frameDelta;

                     // Moves animFrame on by one per whole 100 ms of accumulated delta, and keeps
                     // the remainder for the next frame.
                     while(this.animAccum > 100) {
                        this.animAccum -= 100;
                        ++this.animFrame;
                     }

                     // A jump between 100 and 300 ms ago, or view.isMoving, selects row 6. In that
                     // row a lean below 819 moves the frame to 3 or 4, a lean below 1365 holds
                     // frame 2, and otherwise it alternates 0 and 1. During the jump window the
                     // frame is fixed at 2.
                     boolean hit = this.view.time - this.view.jumpTime < 300 && this.view.time - this.view.jumpTime > 100;
                     boolean hurt = hit || this.view.isMoving;
                     if(hurt) {
                        this.animState = 6;
                        this.animFrame = this.timeNow / 100 % 2;
                        if(!hit) {
                           if(this.view.lean < 819) {
                              this.animFrame += 3;
                           } else if(this.view.lean < 1365) {
                              this.animFrame = 2;
                           }
                        } else {
                           this.animFrame = 2;
                        }
                     } else if(!this.view.done && !this.view.dead) {
                        // States 6 and 13, or state 2 within 2000 ms with contactMode 0, select
                        // row 5. Otherwise contact mode 0 after 300 ms selects row 2, state 4
                        // selects row 4, and all remaining cases use rows 0 and 1.
                        if(GameScene.currentState() != 6 && GameScene.currentState() != 13 && (this.view.contactMode != 0 || this.view.getElapsed2() >= 2000 || GameScene.currentState() != 2)) {
                           if(this.view.contactMode == 0 && this.view.getElapsed() > 300) {
                              this.animState = 2;
                           } else if(GameScene.currentState() == 4) {
                              this.animState = 4;
                              this.animFrame = this.timeNow / 200;
                           } else {
                              if(this.animState == 1) {
                                 // Row 1 cycles eight frames every 100 ms and reverses them when
                                 // facing is -1. The transform is cleared in that case when
                                 // Geometry.sideState is 2.
                                 this.animFrame = this.timeNow / 100 % 8;
                                 if(facing == -1) {
                                    if(Geometry.sideState == 2) {
                                       transform = 0;
                                    }

                                    this.animFrame = 8 - this.animFrame;
                                 }
                              } else {
                                 this.animFrame = angle / 60;
                              }

                              // Switches between rows 0 and 1 only when the frame is a multiple of
                              // 8, so a cycle is never cut mid-way. A reading above 60 selects row
                              // 1 and one below 30 selects row 0. Any other row falls back to 0.
                              if(this.view.getSpeedReading() > 60 && this.animFrame % 8 == 0) {
                                 this.animState = 1;
                              } else if(this.view.getSpeedReading() < 30 && this.animFrame % 8 == 0) {
                                 this.animState = 0;
                              } else if(this.animState != 1 && this.animState != 0) {
                                 this.animState = 0;
                              }
                           }
                        } else {
                           this.animState = 5;
                        }
                     } else {
                        this.animState = 3;
                        this.animFrame = this.timeNow / 200;
                        transform = 0;
                     }

                     // Any change of row restarts its animation at frame 0.
                     if(lastState != this.animState) {
                        this.animFrame = 0;
                     }

                     // Each row holds eight frames. For example, row 2 with animFrame 11 gives
                     // frame 3 + 16 = 19.
                     int frame = Math.abs(this.animFrame % 8) + (this.animState << 3);
                     if(Geometry.sideState == 2 && this.animState == 0 && facing == -1) {
                        this.heroSprite.drawRotated(this.graphics, heroX - 2, heroY, frame, transform);
                     } else {
                        this.heroSprite.drawRotated(this.graphics, heroX, heroY, frame, transform);
                     }

                     if(hurt) {
                        Image image = this.activeSprite.getImage();
                        // While hurt, two 34x17 regions from the active level image are drawn
                        // either side above the hero instead of the usual frame.
                        this.graphics.drawRegion(image, 136, 0, 34, 17, 0, heroX - 17, heroY - 17, Graphics.HCENTER | Graphics.VCENTER);
                        this.graphics.drawRegion(image, 136, 0, 34, 17, 0, heroX + 17, heroY - 17, Graphics.HCENTER | Graphics.VCENTER);
                     } else {
                        // Maps the angle onto frames counting down from 16. For example, 330 gives
                        // 16 - 14 = 2.
                        int headFrame = 16 - angle / 23;
                        this.activeSprite.draw(this.graphics, heroX, heroY, headFrame);
                     }
                  }
               }
            } catch (Throwable ignored) {
               ;
            }
         } else {
            int drawX = intToFixed(this.view.originX);
            int drawY = intToFixed(this.view.originY);
            this.graphics.drawImage(this.gameOverImage, drawX, drawY - 30 + scaleFixed(0, 10, 15), Graphics.HCENTER | Graphics.VCENTER);
         }

         this.particles.render(this.graphics);
         // Returns to screen coordinates; every overlay below is placed in pixels on the screen.
         this.graphics.translate(this.offsetX, this.offsetY);
         overlay: switch(GameScene.currentState()) {
            case 0:
            case 5:
               drawFade(this.graphics, GameScene.currentState() == 0);
               break;
            // Level intro: paged level text, an optional hint box when the track's hint id is not
            // -1, then the message and mode hint.
            case 1: {
               TextSource message = ItemTable.strings[177 + this.view.getLevel()];
               panel.setAlign(1);
               panel.drawPagedText(this.graphics, 20, 80, this.getWidth() - 40, panel.getLineHeight() * 3, message.getText(), 0);
               if(Racer.trackData[this.view.trackIndex][2] != -1) {
                  int textWidth = this.getWidth() - 20 - 10 - 4;
                  int hintId = Racer.trackData[this.view.trackIndex][2];
                  TextSource hint = ItemTable.strings[hintId + 240];
                  int lineHeight = this.labelPanel.getLineHeight();
                  hint.reset();
                  String text = hint.getText();
                  // The box height allows one line more than the line count from measureText, and
                  // the box is placed 25 px above the bottom.
                  int boxHeight = lineHeight * (this.labelPanel.measureText(text) + 1);
                  int boxY = this.getHeight() - boxHeight - 25;
                  this.drawPanel(boxY, boxHeight);
                  this.labelPanel.drawPagedText(this.graphics, 15, boxY + lineHeight, textWidth, boxHeight, hint.getText(), 0);
               }

               this.drawMessage();
               this.drawHint();
               break;
            }
            case 6: {
               this.drawMessage();
               panel.setAlign(1);
               // Outside mode 3, the score rows appear in turn at 750, 1500 and 2250 ms of
               // elapsed2, each call passing on the y where the next row starts. The third row is
               // skipped when raceMode is 3.
               if(this.view.mode != 3) {
                  int rowY = this.drawTimedRow(this.drawTimedRow(30, 87, this.view.hitCount * 100, this.view.multX, this.view.base, 750), 90,
                        this.view.bonus / this.view.multY, this.view.multY, this.view.bonus, 1500);
                  if(Racer.raceMode != 3) {
                     rowY = this.drawTimedRow(rowY, 99, 1000, this.view.bonusScore, this.view.bonusScore * 1000, 2250);
                  }

                  if(this.view.getElapsed2() > 3000) {
                     int totalY = panel.drawItem(this.graphics, this.halfWidth, rowY, 100);
                     int elapsed = this.view.getElapsed2() - 3000;
                     // After 3000 ms the total counts up over 1500 ms, capped at roundScore. For
                     // example, a roundScore of 2000 shows 1000 at 750 ms past the start.
                     int shown = Math.min(this.view.roundScore, this.view.roundScore * elapsed / 1500);
                     panel.drawNumber(this.graphics, this.halfWidth, totalY, shown, 0);
                  }
                  break;
               }

               panel.setAlign(1);
               int y;
               // A slower run against a non-zero record shows title 135, the record, and the
               // signed difference from it. Otherwise title 134 shows only the new time.
               if(this.view.levelTicks > Racer.game.levelRecords[this.view.trackIndex] && Racer.game.levelRecords[this.view.trackIndex] != 0) {
                  int titleY = panel.drawItem(this.graphics, this.halfWidth, 30, 135);
                  int rowY = drawElapsed(panel, this.graphics, this.halfWidth, titleY, Racer.game.levelRecords[this.view.trackIndex]);
                  rowY += 20;
                  int difference = this.view.levelTicks - Racer.game.levelRecords[this.view.trackIndex];
                  panel.setAlign(2);
                  drawSignedTime(panel, this.graphics, this.getWidth() - 20, rowY, difference);
                  panel.setAlign(0);
                  y = drawElapsed(panel, this.graphics, 20, rowY, this.view.levelTicks);
               } else {
                  int titleY = panel.drawItem(this.graphics, this.halfWidth, 30, 134);
                  y = drawElapsed(panel, this.graphics, this.halfWidth, titleY, this.view.levelTicks);
               }

               y += 20;
               // The identity order array maps each row to the same level index.
               int[] order = new int[GameScene.levelTable.length];

               for(int i = 0; i < order.length; ++i) {
                  order[i] = i;
               }

               for(int row = 0; row < GameScene.levelTable.length; ++row) {
                  int level = order[row];
                  this.labelPanel.setAlign(0);
                  this.labelPanel.drawItem(this.graphics, 20, y, row + 137);
                  this.labelPanel.setAlign(1);
                  if(GameScene.levelTable[level][5] != 0) {
                     drawElapsed(this.labelPanel, this.graphics, this.halfWidth, y, GameScene.levelTable[level][5]);
                     this.labelPanel.setAlign(2);
                     int difference;
                     // When the track record is zero the difference equals the level's own time,
                     // and it is shown as zero instead.
                     if((difference = GameScene.levelTable[level][5] - Racer.game.levelRecords[this.view.trackIndex]) == GameScene.levelTable[level][5]) {
                        difference = 0;
                     }

                     y = drawSignedTime(this.labelPanel, this.graphics, this.getWidth() - 20, y, difference);
                  } else {
                     // Levels with no stored time show fixed byte sequences in place of the time
                     // and the difference.
                     this.labelPanel.drawBytes(this.graphics, this.getWidth() - 20, y, new byte[]{45, 45, 46, 45, 45});
                     y = this.labelPanel.drawBytes(this.graphics, this.halfWidth, y, new byte[]{45, 45, 58, 45, 45, 46, 45, 45});
                  }
               }

               // The only action offered here is 4.
               this.view.menuActions = new int[1];
               this.view.menuActions[0] = 4;
               this.drawOptions(-1, y + 20);
               break;
            }
            case 8:
               drawFade(this.graphics, true);
               break;
            case 9: {
               this.drawHud();
               if(this.view.subState == 0) {
                  // Pause menu: items 11 and 258, then 40 in modes 0, 1 and 3, then the sound item
                  // (151 when sound is on, 152 when off), the music item at 252 plus musicMode,
                  // and finally 16. The array is copied to its exact length so itemCount matches.
                  int[] items = new int[7];
                  int count = 0;
                  ++count;
                  items[0] = 11;
                  ++count;
                  items[1] = 258;
                  if(this.view.mode == 0 || this.view.mode == 3 || this.view.mode == 1) {
                     ++count;
                     items[2] = 40;
                  }

                  items[count++] = 151 + (MonkeyCanvas.soundOn?0:1);
                  items[count++] = 252 + MonkeyCanvas.musicMode;
                  items[count++] = 16;
                  this.view.menuActions = new int[count];
                  System.arraycopy(items, 0, this.view.menuActions, 0, count);
                  this.drawOptions(79, 55);
               } else {
                  // A non-zero subState replaces the pause menu with the two actions 3 and 2 under
                  // message 14.
                  this.view.menuActions = new int[2];
                  this.view.menuActions[0] = 3;
                  this.view.menuActions[1] = 2;
                  this.drawOptions(14, 55);
               }

               fade = 0;
               break;
            }
            case 11:
            case 12:
            case 14:
            case 15: {
               int cleared = 0;

               // Counts items with a non-zero timestamp in Geometry.indexList, shown as one of the
               // statistics.
               for(int i = 0; i < Geometry.indexList.length; ++i) {
                  if(Geometry.indexList[i] != 0) {
                     ++cleared;
                  }
               }

               int titleId = 103;
               // The title is chosen by Racer.state: 103 by default, 59 or 38 for state 11
               // depending on whether raceMode + 1 is below 3, 8 for state 14, and 85 for state
               // 15. State 15 in mode 3 leaves the overlay with nothing drawn.
               switch(Racer.state) {
                  case 11:
                     if(Racer.raceMode + 1 < 3) {
                        titleId = 59;
                        break;
                     }

                     titleId = 38;
                     break;
                  case 14:
                     titleId = 8;
                     break;
                  case 15:
                     titleId = 85;
                     if(this.view.mode == 3) {
                        break overlay;
                     }
                     break;
                  default:
                     break;
               }

               panel.setAlign(1);
               int y = panel.drawItem(this.graphics, this.halfWidth, 20, titleId);
               y += 10;
               int statsY = y;
               switch(Racer.state) {
                  case 11:
                     this.labelPanel.setAlign(1);
                     if(Racer.raceMode + 1 < 3) {
                        int lineY = this.labelPanel.drawItem(this.graphics, this.halfWidth, y, 38);
                        y = this.labelPanel.drawItem(this.graphics, this.halfWidth, lineY, 32 + Racer.raceMode + 1);
                        break;
                     }

                     if(this.view.justUnlocked) {
                        y = this.labelPanel.drawItem(this.graphics, this.halfWidth, y, 35);
                        break;
                     }

                     y = this.labelPanel.drawItem(this.graphics, this.halfWidth, y, 37);
                     break;
                  case 14:
                     break;
                  case 15: {
                     if(this.view.mode != 2 && this.view.mode != 4) {
                        break;
                     }

                     int best = 0;
                     int bestLevel = 0;

                     // Finds the level with the highest score in column 1. The strict comparison
                     // keeps the earliest level on ties, and nothing is drawn when every score is
                     // zero.
                     for(int level = 0; level < GameScene.levelTable.length; ++level) {
                        int levelScore = GameScene.levelTable[level][1];
                        if(best < levelScore) {
                           best = levelScore;
                           bestLevel = level;
                        }
                     }

                     if(best != 0) {
                        int lineY = panel.drawItem(this.graphics, this.halfWidth, y, bestLevel + 124);
                        y = panel.drawItem(this.graphics, this.halfWidth, lineY, 17);

                        for(int level = 0; level < GameScene.levelTable.length; ++level) {
                           this.labelPanel.setAlign(0);
                           this.labelPanel.drawItem(this.graphics, 20, y, 124 + level);
                           this.labelPanel.setAlign(2);
                           y = this.labelPanel.drawNumber(this.graphics, this.getWidth() - 20, y, GameScene.levelTable[level][1], 6);
                        }
                     }
                     break;
                  }
                  default: {
                     this.labelPanel.setAlign(0);

                     // Default statistics: the labels from pendingIcons down the left, and six
                     // values right-aligned from the same starting y.
                     for(int i = 0; i < pendingIcons.length; ++i) {
                        y = this.labelPanel.drawItem(this.graphics, 10, y, pendingIcons[i]);
                     }

                     int valueX = this.getWidth() - 10;
                     this.labelPanel.setAlign(2);
                     int rowY = drawSignedTime(this.labelPanel, this.graphics, valueX, statsY, this.view.movingTicks);
                     rowY = drawSignedTime(this.labelPanel, this.graphics, valueX, rowY, this.view.totalTicks);
                     rowY = this.labelPanel.drawNumber(this.graphics, valueX, rowY, this.view.score2 / 10000, 4);
                     // Divides by levelTicks, which must be non-zero here.
                     rowY = this.labelPanel.drawNumber(this.graphics, valueX, rowY, this.view.score2 / this.view.levelTicks, 4);
                     rowY = this.labelPanel.drawNumber(this.graphics, valueX, rowY, cleared, 4);
                     y = this.labelPanel.drawNumber(this.graphics, valueX, rowY, this.view.hitCount, 4);
                     break;
                  }
               }

               // The menu comes from levelOptions for the current mode, so view.mode must be 0 to
               // 4. States 14, 15 and 11 override it, and a non-zero menuSlot switches to the
               // confirm pair 3 and 2 with message 14.
               this.view.menuActions = new int[levelOptions[this.view.mode].length];
               int messageId = -1;
               int boxY = y + 20;
               if(this.view.menuSlot == 0) {
                  for(int i = 0; i < this.view.menuActions.length; ++i) {
                     this.view.menuActions[i] = levelOptions[this.view.mode][i];
                  }

                  // In mode 3 with a single-level table, the first option becomes item 165.
                  if(this.view.mode == 3 && GameScene.levelTable.length == 1) {
                     this.view.menuActions[0] = 165;
                  }

                  if(Racer.state == 14) {
                     this.view.menuActions = new int[2];
                     this.view.menuActions[0] = 2;
                     this.view.menuActions[1] = 3;
                  } else if(Racer.state == 15 || Racer.state == 11 || (this.view.mode == 2 || this.view.mode == 4) && Racer.state == 15) {
                     this.view.menuActions = new int[1];
                     this.view.menuActions[0] = 4;
                  }
               } else {
                  this.view.menuActions = new int[2];
                  this.view.menuActions[0] = 3;
                  this.view.menuActions[1] = 2;
                  messageId = 14;
               }

               this.drawOptions(messageId, boxY);
               break;
            }
            case 13:
               this.drawMessage();
               break;
            default:
               this.drawHud();
               this.drawHint();
               break;
         }

         // While input is pending, the soft-key labels for InputState.state are drawn and paint
         // returns, so the corner icons below are not drawn.
         if(InputState.hasPending()) {
            switch(InputState.state) {
               case 1:
                  if(InputState.hasLeftKey()) {
                     panel.setAlign(0);
                     panel.drawItem(this.graphics, 3, this.getHeight() - 20, 7);
                  }

                  panel.setAlign(2);
                  panel.drawItem(this.graphics, this.getWidth() - 3, this.getHeight() - 20, 5);
                  return;
               case 2:
                  return;
               case 3:
                  panel.setAlign(0);
                  panel.drawItem(this.graphics, 3, this.getHeight() - 20, 7);
                  return;
               case 4:
                  panel.setAlign(0);
                  panel.drawItem(this.graphics, 3, this.getHeight() - 20, 7);
                  break;
               default:
                  break;
            }

            return;
         }

         if(GameScene.currentState() == 2 || GameScene.currentState() == 10) {
            this.cursorSprite.draw(this.graphics, 15, this.getHeight() - 15, 1);
         }

         if(GameScene.currentState() != 9) {
            this.cursorSprite.draw(this.graphics, this.getWidth() - 10, this.getHeight() - 10, 0);
         }

         if(GameScene.currentState() == 1) {
            panel.setAlign(0);
            panel.drawItem(this.graphics, 3, this.getHeight() - 20, 58);
            return;
         }

         // These states show label 7 in the bottom-left corner.
         if(GameScene.currentState() == 12 || GameScene.currentState() == 15 || GameScene.currentState() == 11 || GameScene.currentState() == 14 || GameScene.currentState() == 6 && this.view.mode == 3 || GameScene.currentState() == 9) {
            panel.setAlign(0);
            panel.drawItem(this.graphics, 3, this.getHeight() - 20, 7);
         }
      }
   }

   /**
    * Draws one score row once elapsed2 passes delay, and returns the y for the next row, one line
    * below. Before that delay it returns y unchanged, so chained calls leave no gap for rows not
    * yet shown.
    */
   private int drawTimedRow(int y, int labelId, int amount, int count, int total, int delay) {
      if(this.view.getElapsed2() > delay) {
         int rowY = panel.drawItem(this.graphics, this.halfWidth, y, labelId);
         this.labelPanel.setAlign(0);
         this.labelPanel.drawNumber(this.graphics, 30, rowY, amount, 1);
         this.labelPanel.setAlign(0);
         this.labelPanel.drawItem(this.graphics, 90, rowY, 97);
         this.labelPanel.drawNumber(this.graphics, 105, rowY, count, 1);
         this.labelPanel.drawItem(this.graphics, 130, rowY, 98);
         int lastY = this.labelPanel.drawNumber(this.graphics, 150, rowY, total, 6);
         y = lastY + this.labelPanel.getLineHeight();
      }

      return y;
   }

   /**
    * Stretches borderImage to width by drawing its left portion clipped to width - 16 and a 17-px
    * end cap taken from 112 px into the image. The clip is then reset to the full screen. The y is
    * the bar's vertical centre for a 16-px-tall bar.
    */
   private void drawHudBar(int x, int y, int width) {
      y -= 8;
      this.graphics.setClip(x, y, width - 16, 16);
      this.graphics.drawImage(this.borderImage, x, y, Graphics.TOP | Graphics.LEFT);
      this.graphics.setClip(x + width - 16, y, 17, 16);
      this.graphics.drawImage(this.borderImage, x + width - 16 - 112, y, Graphics.TOP | Graphics.LEFT);
      this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   private void drawHud() {
      int rightX = this.getWidth() - 5;
      this.graphics.drawImage(this.titleImage, this.halfWidth, 5, Graphics.TOP | Graphics.HCENTER);
      panel.setAlign(1);
      if(this.view.mode != 3) {
         int score;
         // Distances below 100 show as 0. The meter shows two digits of score / 10 % 100 and the
         // number beside it shows score / 1000.
         if((score = this.view.distance) < 100) {
            score = 0;
         }

         this.drawMeter(this.halfWidth, 35, score / 10 % 100, 2, 1);
         panel.setAlign(0);
         // Above 100000 three digits are shown, and above 10000 two. Otherwise the number appears
         // only where score / 200 is even. For example, it is hidden at 300 and shown at 450.
         if(score > 100000) {
            panel.drawNumber(this.graphics, this.halfWidth - 21, 17, score / 1000, 3);
         } else if(score > 10000 || score / 200 % 2 == 0) {
            panel.drawNumber(this.graphics, this.halfWidth - 14, 17, score / 1000, 2);
         }

         panel.setAlign(1);
         this.drawHudBar(this.getWidth() - 55, 10, 54);
         this.drawHudBar(this.getWidth() - 71, 30, 70);
         this.bonusSprite.draw(this.graphics, this.getWidth() - 40, 10, this.view.getCharacter());
         this.drawMeter(rightX, 10, this.view.lives, 2, 2);
         this.drawMeter(rightX, 30, Racer.points, 6, 2);
         this.drawHudBar(1, 10, 54);
         this.drawHudBar(1, 30, 70);
         this.drawMeter(5, 30, this.view.getSpeedReading(), 3, 0);
         panel.setAlign(0);
         panel.drawItem(this.graphics, 49, 30, 101);
         this.drawMeter(5, 10, this.view.partialBonus, 3, 0);
         this.cannonSprite.draw(this.graphics, 45, 10, 0);
      } else {
         // Mode 3 shows elapsed level time instead: seconds, plus hundredths from levelTicks / 10
         // % 100.
         panel.setAlign(0);
         panel.drawNumber(this.graphics, this.halfWidth - 21, 17, this.view.levelTicks / 1000, 3);
         this.drawMeter(this.halfWidth, 35, this.view.levelTicks / 10 % 100, 2, 1);
      }

      if(GameScene.getDifficulty() == 3) {
         panel.setAlign(1);
         panel.drawNumber(this.graphics, this.halfWidth - 30, 278, this.view.hitCount, 3);
         panel.drawChar(this.graphics, this.halfWidth - 8, 278, 47);
         panel.drawNumber(this.graphics, this.halfWidth + 24, 278, this.view.maxHits, 3);
      }

      if(GameScene.currentState() != 9) {
         // The bar gets one 4-px cell per 4 percent, with each cell's colour blended further along
         // as the cell index rises. For example, fuel 50 of 100 draws 12 cells, and the last cell
         // blends at (12 * 256 / 100) * 4 = 120. maxEnergy must be non-zero.
         int percent = this.view.fuel * 100 / this.view.maxEnergy;
         int barX = (this.getWidth() >> 1) - 50;
         this.drawHudBar(barX - 10, this.getHeight() - 10, 120);

         for(int cell = 0; cell < percent / 4; ++cell) {
            int color = ScreenDrawer.blendColor(12255232, 65280, (cell << 8) / 100 << 2);
            this.graphics.setColor(color);
            this.graphics.fillRect((cell << 2) + barX, this.getHeight() - 15, 4, 10);
         }

         this.graphics.setColor(16777215);
      }

      // arrow pointing towards the off-screen target
      int direction = -1;
      int arrowX = this.targetX - this.offsetX;
      int arrowY = this.targetY - this.offsetY;
      int maxArrowX = this.getWidth() - 5 - 20;
      int maxArrowY = this.getHeight() - 10 - 20;
      // Clamps the target to a rectangle inside the screen and records which edge it hit: 0 right,
      // 2 bottom, 4 left, 6 top. A later test overrides an earlier one, and the checks below turn
      // doubly clamped points into corners 1, 3, 5 and 7. -1 means the target is on screen and no
      // arrow is drawn.
      if(arrowX > maxArrowX) {
         arrowX = maxArrowX;
         direction = 0;
      }

      if(arrowY > maxArrowY) {
         arrowY = maxArrowY;
         direction = 2;
      }

      if(arrowX < 25) {
         arrowX = 25;
         direction = 4;
      }

      if(arrowY < 50) {
         arrowY = 50;
         direction = 6;
      }

      if(arrowY >= maxArrowY && arrowX >= maxArrowX) {
         direction = 1;
      }

      if(arrowY >= maxArrowY && arrowX <= 25) {
         direction = 3;
      }

      if(arrowY <= 50 && arrowX <= 25) {
         direction = 5;
      }

      if(arrowY <= 50 && arrowX >= maxArrowX) {
         direction = 7;
      }

      if(direction != -1) {
         int intensity;
         // Intensity falls by 1 for every 4 px of the larger axis distance, floored at 0. For
         // example, a 600-px gap gives 255 - 150 = 105. It is added to an animated term before
         // blending.
         if((intensity = 255 - (Math.max(Math.abs(this.targetX - this.offsetX), Math.abs(this.targetY - this.offsetY)) >> 2)) < 0) {
            intensity = 0;
         }

         int color = ScreenDrawer.blendColor(16711680, 65280, intensity + scaleFixed(0, 60, 20));
         if(GameScene.getDifficulty() != 3) {
            drawCursor(this.graphics, arrowX, arrowY, color, direction);
         }
      }

      // In state 10 the edge cursors set in paint are drawn at the middle of each screen edge.
      if(GameScene.currentState() == 10) {
         if(showLeft) {
            drawCursor(this.graphics, 25, this.getHeight() >> 1, 65280, 9);
         }

         if(showRight) {
            drawCursor(this.graphics, maxArrowX, this.getHeight() >> 1, 65280, 8);
         }

         if(showTop) {
            drawCursor(this.graphics, this.getWidth() >> 1, 50, 65280, 10);
         }

         if(showBottom) {
            drawCursor(this.graphics, this.getWidth() >> 1, maxArrowY, 65280, 11);
         }
      }

      this.drawMessage();
   }

   private void drawHint() {
      // Modes 2, 3 and 4 show the label for the current level at 137 plus levelIndex.
      if(this.view.mode == 2 || this.view.mode == 3 || this.view.mode == 4) {
         this.labelPanel.setAlign(0);
         this.labelPanel.drawItem(this.graphics, 15, 50, 137 + this.view.levelIndex);
      }

   }

   /**
    * Numbers drawn here use the separate menuPanel font set up in loadSprites.
    */
   private void drawMeter(int x, int y, int value, int digits, int align) {
      this.menuPanel.setAlign(align);
      this.menuPanel.drawNumber(this.graphics, x, y, value, digits);
   }

   /**
    * Repeating the same message does not restart its timer; only a different id stamps the time
    * again and makes it visible.
    */
   public final void showMessage(int message) {
      if(message != this.currentMessage) {
         this.lastStamp = MonkeyCanvas.ticks;
         this.currentMessage = message;
         this.messageExpired = false;
      }

   }

   private void drawMessage() {
      if(this.messageExpired) {
         return;
      }

      int elapsed;
      // A message stays up for 4500 ms, sliding vertically along a sine of the elapsed time scaled
      // to half the screen height. After that it is marked expired and skipped until showMessage
      // changes it.
      if((elapsed = MonkeyCanvas.ticks - this.lastStamp) < 4500) {
         int centerX = this.halfWidth;
         int slideY = FixedMath.toInt(FixedMath.sin(elapsed * 7 * 3000 >> 12) * (this.getHeight() >> 1));
         panel.setAlign(1);
         switch(GameScene.currentState()) {
            case 2:
            case 4:
            case 13:
               // In states 2, 4 and 13, outside mode 3 and difficulty 3, a stuck hint picked by
               // bonusType shows for the first 2000 ms. bonusType 1 gives 131, 3 gives 132 and
               // anything else gives 130.
               if(this.view.mode != 3 && elapsed < 2000 && this.view.isStuck && GameScene.getDifficulty() != 3) {
                  int textId = 130;
                  if(this.view.bonusType == 1) {
                     textId = 131;
                  } else if(this.view.bonusType == 3) {
                     textId = 132;
                  }

                  panel.drawItem(this.graphics, this.halfWidth, this.halfHeight + 25, textId);
               }
               break;
            // State 9 shows no message at all.
            case 9:
               return;
            default:
               break;
         }

         int messageY = slideY;
         // Message 51 in modes 2, 3 and 4 is preceded by the level's name item, which pushes the
         // message one line down.
         if((this.view.mode == 2 || this.view.mode == 3 || this.view.mode == 4) && this.currentMessage == 51) {
            messageY = panel.drawItem(this.graphics, centerX, messageY, 124 + this.view.levelIndex);
         }

         panel.drawItem(this.graphics, centerX, messageY, this.currentMessage);
         return;
      }

      this.messageExpired = true;
   }

   /**
    * Draws view.menuActions in a rounded panel starting at top, with cursors either side of the
    * selected row. A cursor beyond the list is reset to 0, and view.itemCount is updated to match.
    * A messageId of -1 means no message is placed above the options.
    */
   private void drawOptions(int messageId, int top) {
      if(this.view.cursor > this.view.menuActions.length - 1) {
         this.view.cursor = 0;
      }

      int[] items = this.view.menuActions;
      int selected = this.view.cursor;
      this.view.itemCount = items.length;
      int boxHeight = this.labelPanel.getLineHeight() * items.length + 20;
      int textWidth = this.getWidth() - 20 - 10 - 1;
      int messageHeight = 0;
      if(messageId != -1) {
         // The box grows by the paged height of the message plus 4 px.
         messageHeight = measureOption(panel, messageId, textWidth);
         boxHeight += messageHeight + 4;
      }

      this.drawPanel(top, boxHeight);
      int y = top + 20;
      if(messageId != -1) {
         TextSource message = ItemTable.strings[messageId];
         panel.setAlign(1);
         panel.drawPagedText(this.graphics, 15, y, textWidth, messageHeight, message.getText(), 0);
         y += messageHeight - 4;
      }

      y -= 5;
      this.labelPanel.setAlign(1);

      for(int i = 0; i < items.length; ++i) {
         if(i == selected) {
            drawCursor(this.graphics, 30, y + 8, 0, 8);
            drawCursor(this.graphics, this.getWidth() - 10 - 20, y + 8, 0, 9);
         }

         y = this.labelPanel.drawItem(this.graphics, this.halfWidth, y, items[i]);
      }

   }

   public static int measureOption(TextRenderer renderer, int itemId, int width) {
      // Runs drawPagedText with a null Graphics and uses its return value to size the text. The
      // result is one line more than that value, times panel's line height, plus 1.
      return 1 + (renderer.drawPagedText(null, 0, 0, width, 1, ItemTable.strings[itemId].getText(), 0) + 1) * panel.getLineHeight();
   }

   /**
    * Fills a rounded box inset 10 px from the screen sides and outlines it 5 px further in.
    */
   private void drawPanel(int y, int height) {
      this.graphics.setColor(6834208);
      this.graphics.fillRoundRect(10, y, this.getWidth() - 20, height, 20, 20);
      this.graphics.setColor(11042880);
      this.graphics.drawRoundRect(15, y + 5, this.getWidth() - 20 - 10 - 1, height - 10 - 1, 15, 15);
   }

   private static boolean hasBit(int value, int mask) {
      // The test is greater than zero, so a mask with only the sign bit would never match.
      return (value & mask) > 0;
   }

   /**
    * Finds the first type-1 item (index 0 if there is none) and follows findLinkedItem from it,
    * storing up to 16 nodes. Once a lookup returns -1, every later slot stays -1.
    */
   public final void buildPathIndexes() {
      int start = 0;
      int[] types = GameScene.getTypes();

      for(int i = 0; i < types.length; ++i) {
         if(types[i] == 1) {
            start = i;
            break;
         }
      }

      int node = start;

      for(int i = 0; i < this.pathIndexes.length; ++i) {
         this.pathIndexes[i] = node;
         if(node != -1) {
            node = this.view.findLinkedItem(node);
         }
      }

   }

   /**
    * Records the leftmost, rightmost and lowest positions of all type-7 items as pixel bounds for
    * the state-10 edge cursors. At least one type-7 item is required, because with none the empty
    * arrays make xs[0] throw ArrayIndexOutOfBoundsException.
    */
   static void computeBounds(int[] types, Point[] positions) {
      int count = 0;

      for(int i = 0; i < types.length; ++i) {
         if(types[i] == 7) {
            ++count;
         }
      }

      int[] xs = new int[count];
      int[] ys = new int[count];
      int filled = 0;

      for(int i = 0; i < types.length; ++i) {
         if(types[i] == 7) {
            xs[filled] = positions[i].x;
            ys[filled++] = positions[i].y;
         }
      }

      int right = xs[0];

      for(int i = 0; i < xs.length; ++i) {
         if(xs[i] > right) {
            right = xs[i];
         }
      }

      int left = xs[0];

      for(int i = 0; i < xs.length; ++i) {
         if(xs[i] < left) {
            left = xs[i];
         }
      }

      int bottom = ys[0];

      for(int i = 0; i < ys.length; ++i) {
         if(ys[i] > bottom) {
            bottom = ys[i];
         }
      }

      minX = fixedToInt(left);
      maxX = fixedToInt(right);
      maxY = fixedToInt(bottom);
   }

   /**
    * Draws a strip of 16-px tiles of at least two tiles. Kinds 0 to 2 run from the right end back
    * to the start, with kind 0 including one extra tile before the start, and stop once a tile
    * falls left of the view. Kinds 3 to 5 run forwards with the alternate transform and stop past
    * the right edge, with kind 5 adding one tile.
    */
   private void drawLadder(int x, int y, int width, int kind) {
      int startX = intToFixed(x);
      int tiles;
      if((tiles = intToFixed(width) / 16) < 2) {
         tiles = 2;
      }

      if(kind > 2) {
         int count = tiles + 1;
         if(kind == 5) {
            ++count;
         }

         // Kinds 3, 4 and 5 use tile rows 2, 1 and 0, each row being three frames: a middle tile,
         // an end cap at +2 for the first tile, and a plain frame for the last.
         int row = 3 - kind + 2;

         for(int i = 0; i < count; ++i) {
            int tileX;
            if((tileX = startX + i * 16) > this.width + this.offsetX + 8) {
               return;
            }

            int frame = row * 3;
            if(i == 0) {
               frame += 2;
            } else if(i != count - 1) {
               ++frame;
            }

            this.arrowSprite.drawRotated(this.graphics, tileX, y, frame, 8192);
         }

         return;
      }

      int last = 0;
      if(kind == 0) {
         --last;
      }

      for(int i = tiles; i >= last; --i) {
         int tileX;
         if((tileX = startX + i * 16) < this.offsetX - 8) {
            return;
         }

         // The row is the kind itself; the first tile drawn gets +2, tiles between the ends get
         // +1, and the last tile keeps the base frame.
         int frame = kind * 3;
         if(i == tiles) {
            frame += 2;
         } else if(i != last) {
            ++frame;
         }

         this.arrowSprite.drawRotated(this.graphics, tileX, y, frame, 0);
      }

   }

   /**
    * Spawns two kind-0 particles 20 px either side of the hero origin, 30 px above it.
    */
   public final void markTwo() {
      this.particles.spawn(this.view.originX - 20, this.view.originY - 30, 0);
      this.particles.spawn(this.view.originX + 20, this.view.originY - 30, 0);
   }

   public final void markSpike() {
      this.particles.spawn(this.view.originX - 20, this.view.originY - 20, 4);
   }

   /**
    * Keeps a single kind-1 particle on the hero. If the particle in trackIndexB is still active it
    * is moved to 17 px above-left of the origin; otherwise a new one is spawned and its slot
    * remembered.
    */
   public final void toggleTrackA() {
      int x = this.view.originX - 17;
      int y = this.view.originY - 17;
      if(this.trackIndexB != -1 && this.particles.active[this.trackIndexB]) {
         if(this.trackIndexB != -1) {
            this.particles.setPosition(this.trackIndexB, x, y);
         }

         return;
      }

      this.trackIndexB = this.particles.spawn(x, y, 1);
   }

   public final void markAt(int x, int y) {
      this.particles.spawn(x, y, 2);
   }

   public final void markOffset(int x, int y) {
      // Centres the kind-5 particle on (x, y) using half of the width and height stored for entry
      // 5 in EnemySprite.config.
      int left = x - (EnemySprite.config[5][0] >> 1);
      int top = y - (EnemySprite.config[5][1] >> 1);
      this.particles.spawn(left, top, 5);
   }

   public final void toggleTrackB() {
      // Spawns a kind-3 particle 17 px below the origin only when no particle in trackIndexA is
      // still active, so at most one exists at a time.
      if(this.trackIndexA == -1 || !this.particles.active[this.trackIndexA]) {
         this.trackIndexA = this.particles.spawn(this.view.originX, this.view.originY + 17, 3);
      }

   }

   static {
      // The edge cursors start visible until the first state-10 frame recomputes them.
      pendingIcons = new int[]{107, 166, 167, 168, 169, 106};
      showTop = true;
      showBottom = true;
      showLeft = true;
      showRight = true;
   }


}
