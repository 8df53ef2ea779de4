/*
 * MonkeyCanvas drives the game through an integer screenState: onUpdate advances that state once
 * per frame, and onRender draws it. Loading runs in state 5 or 14 and moves on to the state that
 * switchState stored once the loader reports status 2. Saved progress, rank tables, counters and
 * sound settings live in fields that loadProgress reads from one record-store record and
 * saveProgress writes back, and both must use the same field order. A SoundPlayer and a forum
 * object are created in state 0. onHide and onShow pause and resume around the current state.
 * Forum replies come back through notifyInfo, which clears the waiting flag that onHide checks.
 */
package monkey;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.AudioPlayer;
import unnamed.Calc;
import unnamed.GameEngine;
import unnamed.InputState;
import unnamed.ItemTable;
import unnamed.SoundPlayer;
import unnamed.TextRenderer;
import unnamed.TextSource;

/**
 * Being an InfoListener lets the forum object call notifyInfo when a top-list or score-upload
 * request ends.
 */
public final class MonkeyCanvas extends GameEngine implements InfoListener {

    /**
     * Set by the constructor and read only by onRender, which draws versionText twice, one pixel
     * apart, in two colours.
     */
    private boolean showVersionHint = false;
    private String  versionText = "";
    /**
     * The four lines onRender stacks in the middle of a white screen while needsRotate is set.
     */
    private String[] rotateHints = new String[] {"\u3010\u5e94\u7528\u7a0b\u5e8f\u4e0d\u652f\u6301", "\u8be5\u753b\u9762\u65b9\u5411\u7684\u663e\u793a\uff0c", "\u8bf7\u65cb\u8f6c\u60a8\u7684\u624b\u673a", "\u81f3\u6b63\u786e\u65b9\u5411\u3002\u3011"};
    /**
     * While true, onUpdate only rechecks the size each frame and onRender only shows rotateHints.
     */
    private boolean needsRotate = false;
    /**
     * Resource rows loaded for the menu; showMenu adds one episode row from tracks after them.
     */
    private static long[][] menuResources;
    /**
     * Ids that switchState keeps in the loader cache; every other queued id is removed before a
     * new load starts.
     */
    private static long[][] reservedIds;
    private static byte[] defaultRankName;
    /**
     * Six seed scores, highest first, one per rank slot, put into each of the four rank tables by
     * resetData.
     */
    private static int[] defaultScores;
    /**
     * Repeat counts that playSequence pairs with ids: index 0 goes with the leading musicIds entry
     * and index i with the i-th stage id, so stageMusic can hold at most four ids.
     */
    private static int[] stageRepeats;
    /**
     * Same pairing for the menu: six counts, so menuMusic can hold at most five ids.
     */
    private static int[] menuRepeats;
    public Monkey midlet;
    private GameScreen menuScreen;
    public SoundPlayer audio;
    private GameCanvas gameCanvas;
    private GameScene gameScene;
    public int frameCount;
    /**
     * The state entered once the loader reports status 2.
     */
    private int returnState;
    /**
     * Indexed [rank type][slot], with the six slots kept in descending score order by addRank.
     */
    public int[][] rankScores;
    /**
     * One 7-byte name for each entry in rankScores; saveProgress writes each row whole, so every
     * row must stay 7 bytes long.
     */
    public byte[][][] rankNames;
    /**
     * levelRecords and progress are both indexed by level and sized to
     * Tables.levelResources.length.
     */
    public int[] levelRecords;
    public int[] progress;
    public int[] counters;
    /**
     * frameStart cut to an int and kept nonnegative; state 7 uses it to blink its prompt.
     */
    public static int ticks;
    public static long lastTick;
    public boolean disabled = false;
    /**
     * The flattened id list from switchState, kept so that state 15 can start the same load again.
     */
    private long[] pendingIds;
    /**
     * The loading state itself (5 or 14) that state 15 returns to after its fade.
     */
    private int loadingState;
    /**
     * Index into SoundPlayer.volumes, from 0 to 3; 0 turns music and effects off.
     */
    public static int musicMode;
    public static boolean soundOn;
    public static int category;
    private Image titleImage;
    private Image tileImage;
    private Image splashImage;
    private boolean paused;
    private static int usedMem;
    private static int peakMem;
    /**
     * Two uses: while paused, it makes the game wait for a key with the dialog shown; while not
     * paused, it makes each frame retry playLoop until channel 0 reports done.
     */
    private boolean resumePending;
    private int pauseCount = 0;
    private int resumeCount = 0;
    public boolean rendered;
    /**
     * One resource row for each of episodes 0, 1 and 2, chosen by showMenu.
     */
    private static long[][] tracks;
    private static int spareIndex;

    static {
        // Static tables are built once and shared by every instance.
        menuResources = new long[][]{Tables.menuImages, Tables.episodeRes1, Tables.menuMusic, Tables.musicIds};
        reservedIds = new long[][]{Tables.preloadIds, Tables.musicIds, Tables.stageMusic, Tables.menuMusic};
        // Seven bytes, one full rankNames row.
        defaultRankName = new byte[]{65, 73, 65, 73, 0, 0, 0};
        defaultScores = new int[]{300000, 200000, 100000, 50000, 25000, 10000};
        stageRepeats = new int[]{1, 1, 1, 3, 3};
        menuRepeats = new int[]{1, 3, 3, 3, 3, 3};
        soundOn = true;
        tracks = new long[][]{Tables.episodeRes0, Tables.episodeRes1, Tables.episodeRes2};
        spareIndex = 0;
        // Four volume levels indexed by musicMode, where level 0 is silent.
        SoundPlayer.volumes = new int[]{0, 75, 150, 255};
    }

    /**
     * In landscape only the flag is set and width and height keep their old values; in portrait
     * they are read again, using viewHeight for the height.
     */
    protected final void sizeChanged(int w, int h) {
        if (w > h) {
            this.needsRotate = true;
            return;
        }
        this.needsRotate = false;
        this.width = this.getWidth();
        this.height = this.viewHeight();
    }

    public MonkeyCanvas(Monkey midlet) {
        this.midlet = midlet;
        // A canvas that starts wider than tall shows the rotation hint from its first frame.
        if (this.getWidth() > this.viewHeight())
            this.needsRotate = true;
        this.versionText = midlet.getAppProperty("MIDlet-Version");
        // Version "1.0" or "1.0.0" hides the overlay; any other value shows it.
        if (this.versionText.equals("1.0") || this.versionText.equals("1.0.0"))
            this.showVersionHint = false;
        else
            this.showVersionHint = true;
    }

    /**
     * Does nothing while a forum request awaits its answer or while state 5 is loading. Otherwise,
     * on the first hide it sets paused and counts it. In state 9 it asks the scene to open its
     * menu, and in every other state it stops audio.
     */
    public final void onHide() {
        if (!isPayIdle())
            return;
        if (this.screenState == 5)
            return;
        try {
            if (!this.paused) {
                this.paused = true;
                this.pauseCount++;
                if (this.screenState == 9)
                    this.gameScene.enterMenu();
                else if (this.screenState == 5)
                    this.gameScene.menuPending = true;
                if (this.audio != null && this.screenState != 9) {
                    this.stopAudio();
                }
            }
            return;
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing during state 5. A resume either clears paused at once or, in states 7 and 8
     * with audio present, leaves it set for the key-wait dialog. Every other call then sleeps 500
     * ms and sets rendered.
     */
    public final void onShow() {
        if (this.screenState == 5)
            return;
        try {
            if (this.paused) {
                ++this.resumeCount;
                // In states 7 and 8 with audio, the game stays paused and resumePending makes
                // onUpdate wait for a key while onRender shows the dialog.
                if (this.audio == null || this.screenState != 8 && this.screenState != 7) {
                    this.paused = false;
                } else {
                    this.resumePending = true;
                }
            }

            Calc.sleep(500);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.rendered = true;
    }

    /**
     * Audio and the loader are released before saving; saveProgress writes through
     * RecordStore directly and needs neither.
     */
    public final void exitGame() {
        if (this.audio != null) {
            this.audio.release();
            this.audio = null;
        }

        if (this.loader != null) {
            this.loader.release();
            this.loader = null;
        }

        this.saveProgress();
        this.midlet.quitApp();
    }

    public final void onExit() {
        this.exitGame();
    }

    /**
     * One logic frame: first the pause and resume bookkeeping, then the rotation check, then the
     * action for the current screenState. The pause dialog and rotation checks return early.
     */
    protected final void onUpdate() {
        try {
            //数据更新模块
            lastTick = frameStart;
            // The cast can wrap negative; for example, a cast result of -5 becomes 2147483642
            // after Integer.MAX_VALUE is added.
            ticks = (int) frameStart;
            if (ticks < 0) {
                ticks += Integer.MAX_VALUE;
            }

            boolean skipMore = false;
            // State 9 clears both pause flags every frame and keeps the audio flushed.
            if (this.screenState == 9) {
                this.paused = false;
                this.resumePending = false;
                if (this.audio != null)
                    this.audio.flush();
            } else if (this.paused && this.resumePending) {
                // Only masks 256 and 16 resume, the same two that answer yes in state 3; menu
                // music then restarts from its first id.
                if (Keys.isHeld(keyMask, 256) || Keys.isHeld(keyMask, 16)) {
                    this.paused = false;
                    resetInput();
                    this.playMenuMusic();
                }

                // The frame ends here, so no state advances while the resume dialog is up.
                skipMore = true;
            } else {
                if (this.audio != null)
                    this.audio.flush();

                // Left set by state 14 or by onShow, this keeps calling playLoop until isDone(0)
                // reports true.
                if (this.resumePending && !this.paused && this.audio != null) {
                    this.playLoop();
                    this.audio.flush();
                    this.resumePending = !this.audio.isDone(0);
                }
            }

            if (skipMore)
                return;

            // sizeChanged is called with the current size so a turn back to portrait clears the
            // flag without a separate event.
            if (this.needsRotate) {
                sizeChanged(getWidth(), getHeight());
                return;
            }

            switch (screenState) {
                // One-time startup: it samples memory, builds the menu screen, reads saved
                // progress, opens the loader on "data.spg" and queues one fixed id followed by
                // Tables.preloadIds.
                case 0: {
                        try {
                            usedMem = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                            if (usedMem > peakMem)
                                peakMem = usedMem;
                            this.menuScreen = new GameScreen(this);
                            InputState.init(this.midlet);
                            this.loadProgress();
                            ItemTable.setResourcePaths("/", "");
                            this.loader.init(277701, 107, 524288, "data.spg");
                            long[] keepIds = new long[1 + Tables.preloadIds.length];
                            keepIds[0] = -4294967296L;
                            for(int i = 0 ; i < Tables.preloadIds.length ;i++){
                                keepIds[1+i] = Tables.preloadIds[i];
                            }
                            this.loader.startLoad(keepIds);
                            // loader.update runs once per queued id before track data and images
                            // are read.
                            for(int i =0 ; i< keepIds.length; i++){
                                this.loader.update();
                            }
                            Racer.loadTrackData();
                            ScreenDrawer.loadImages();
                            this.menuScreen.start(this, 3, GameScreen.stateTable);
                            this.menuScreen.selectState(-16);
                            this.menuScreen.changeState(-16);
                            this.forum = new QQForum_2(this.midlet, Display.getDisplay(this.midlet), this, -6, -7, this.screenWidth(), this.screenHeight());
                            QQForum_2.setAgent(8, 132, "");
                            // The SoundPlayer is created only once and then reused by every later
                            // state.
                            if (this.audio == null) {
                                this.audio = new SoundPlayer();
                                this.audio.init(this.loader, 6, 6, 1);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        this.screenState = 2;
                        ScreenDrawer.resetFade();
                    }break;
                // State 2 requests a repaint and hands over to state 4, which onRender paints once
                // before moving to state 3.
                case 2: {
                        requestRepaint(true);
                        // State 4 is painted once by onRender, which then moves on to state 3.
                        this.screenState = 4;
                        ScreenDrawer.resetFade();
                    }break;
                case 3: {
                        requestRepaint(true);
                        // Masks 16 and 256 answer yes and 512 answers no; any other mask,
                        // including a combined one, gives no answer.
                        switch (keyMask) {
                            case 16:
                            case 256:
                                AudioPlayer.answerYes();
                                break;
                            case 512:
                                AudioPlayer.answerNo();
                                break;
                            default:
                                break;
                        }

                        switch (AudioPlayer.nextCommand()) {
                            case 1:
                                // Command 1 sets level 2 only when music was off, so a level
                                // already chosen is kept.
                                if (musicMode == 0) {
                                    musicMode = 2;
                                }
                                break;
                            case 2:
                                musicMode = 0;
                                break;
                            case 3:
                                // State 6 is handled in onRender, which calls showMenu(true).
                                this.screenState = 6;
                                ScreenDrawer.resetFade();
                                break;
                            default:
                                break;
                        }

                    }break;
                case 5: {
                        // Status 2 from the loader ends loading; the state then becomes whatever
                        // switchState stored in returnState.
                        if (this.loader.status() == 2) {
                            this.screenState = this.returnState;
                            ScreenDrawer.resetFade();
                            ScreenDrawer.resetFade();
                        }
                    }break;
                // Any key leaves the splash for menu state 8. The splash image is dropped from the
                // loader and from the field, so onRender fetches it again if state 7 comes back.
                case 7: {
                        if (keyMask != 0) {
                            this.screenState = 8;
                            ScreenDrawer.resetFade();
                            this.loader.removeEntry(22007131585886L);
                            this.splashImage = null;
                            resetInput();
                        }
                    }break;
                case 8: {
                    this.menuScreen.onKey(keyMask);
                }break;
                case 9: {
                        // The canvas and scene are linked to each other and sized again every
                        // frame before the scene updates.
                        this.gameCanvas.setWidth(this.width);
                        this.gameCanvas.setHeight(this.height);
                        this.gameCanvas.view = this.gameScene;
                        this.gameScene.hud = this.gameCanvas;
                        // When update returns false, play ends: progress is saved and the menu
                        // loads, returning to state 8.
                        if (!this.gameScene.update()) {
                            this.saveProgress();
                            this.showMenu(false);
                        }
                    }break;
                // Loading for the menu: on completion the menu is prepared and menu music starts.
                // If no session exists, one is made for the episode the loop picks. resumePending
                // then makes the following frames call playLoop.
                case 14: {
                        needsRepaint = true;
                        if (this.loader.status() == 2) {
                            this.screenState = this.returnState;
                            ScreenDrawer.resetFade();
                            this.menuScreen.prepare();
                            this.playMenuMusic();
                            if (ScreenDrawer.currentSession == null) {
                                int type;
                                // highest episode for which canEnter no longer holds
                                for (type = 2; this.canEnter(type); --type) {
                                    ;
                                }
                                ScreenDrawer.switchSession(this.screenWidth(), this.screenHeight(), type, true);
                            }
                            this.resumePending = true;
                        }
                    }break;
                case 15: {
                        // The queued load starts only after the fade ends, and state 15 keeps the
                        // screen repainted in the meantime.
                        if (ScreenDrawer.isFaded()) {
                            this.screenState = this.loadingState;
                            ScreenDrawer.resetFade();
                            this.loader.startLoad(this.pendingIds);
                        }
                        needsRepaint = true;
                     }break;
                case 141: {
                    stopRequested = true;
                }break;
                default:
                    requestRepaint(true);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached after the state actions, or after an exception; the early returns above skip
        // both this line and the 5 ms sleep.
        dirty = true;
        Calc.sleep(5);
    }

    /**
     * Queues the menu rows plus one episode row and starts loading in state 14. The episode row is
     * chosen by the canEnter loop when going to the splash or when no session exists, and
     * otherwise by the current session's type.
     */
    private void showMenu(boolean toSplash) {
        long[][] tableData = new long[menuResources.length + 1][];
        // After loading, toSplash true returns to state 7 and false to state 8; loading itself runs
        // in state 14.
        int nextState = 8;
        if (toSplash) {
            nextState = 7;
        }

        for (int i = 0; i < menuResources.length; ++i) {
            tableData[i] = menuResources[i];
        }

        // tracks has three rows, so the type used here must be 0, 1 or 2.
        if (toSplash || ScreenDrawer.currentSession == null) {
            int type;
            for (type = 2; this.canEnter(type); --type) {
                ;
            }

            tableData[menuResources.length] = tracks[type];
        } else {
            tableData[menuResources.length] = tracks[ScreenDrawer.currentSession.getType()];
        }

        this.switchState(tableData, nextState, 14);
    }

    /**
     * Leaves the current screen and starts a new load. It stops audio, drops the game canvas and
     * scene, sets the two states and enters the loading state. It then removes every queued loader
     * entry that is missing from reservedIds and queues the non-null rows of tableData flattened
     * in order.
     */
    private void switchState(long[][] tableData, int nextState, int loadState) {
        this.stopAudio();
        if (this.gameScene != null) {
            this.gameScene = null;
        }

        if (this.gameCanvas != null) {
            this.gameCanvas = null;
        }

        // returnState is where loading leads once the loader reports status 2. loadingState is the
        // loading state itself (5 or 14), entered at once.
        this.returnState = nextState;
        this.loadingState = loadState;
        this.screenState = this.loadingState;
        ScreenDrawer.resetFade();
        long[] ids = this.loader.getQueue();

        // drop cached records that are not listed in the reserved tables
        for (int i = 0; i < ids.length; ++i) {
            // An id is kept if it appears anywhere in any reservedIds row; the break ends only the
            // search of one row.
            boolean toRemove = true;
            for (int j = 0; j < reservedIds.length; ++j) {
                for (int k = 0; k < reservedIds[j].length; ++k) {
                    if (reservedIds[j][k] == ids[i]) {
                        toRemove = false;
                        break;
                    }
                }
            }
            if (toRemove) {
                this.loader.removeEntry(ids[i]);
            }
        }

        // Null rows are skipped, and duplicates are copied as they are. For example, rows of
        // length 2, null and 3 give five ids: the first row's ids followed by the third row's.
        int size = 0;
        for (int row = 0; row < tableData.length; ++row) {
            if (tableData[row] != null) {
                size += tableData[row].length;
            }
        }
        long[] flattenTable = new long[size];
        size = 0;
        for (int row = 0; row < tableData.length; ++row) {
            if (tableData[row] != null) {
                for (int i = 0; i < tableData[row].length; ++i) {
                    flattenTable[size] = tableData[row][i];
                    ++size;
                }
            }
        }
        this.pendingIds = flattenTable;
        ScreenDrawer.resetFade();
        this.loader.startLoad(this.pendingIds);
    }

    public final void handleKey(int keyCode) {
        this.menuScreen.changeState(keyCode);
    }

    /**
     * Draws one frame. In landscape it shows only the rotation hint. While waiting to resume it
     * shows only the pause dialog. Otherwise it draws the current state, then the input overlay
     * and version text, and finally the fade.
     */
    protected final void onRender(Graphics g) {
        try {
            // Landscape shows only the four hint lines, 22 px apart from 50 px above centre.
            if (this.needsRotate) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, this.getWidth(), this.viewHeight());
                g.setColor(0x000000);
                // For example, with a view height of 320 the lines sit at 110, 132, 154 and 176,
                // bottom-anchored and centred.
                int y = (this.viewHeight() >> 1) - 50;
                for (int i = 0; i < rotateHints.length; ++i) {
                    g.drawString(rotateHints[i], this.getWidth() >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);
                    y += 22;
                }
                return;
            }
            try {
            // Counts frames that get past the rotation check, including frames that show only the
            // pause dialog.
            ++this.frameCount;
            // The pause dialog replaces the whole frame while a resume waits for a key; it is
            // skipped until both text panels and ItemTable.strings exist.
            if (this.paused && this.resumePending && g != null) {
                try {
                    if (g == null || ScreenDrawer.labelPanel == null || ScreenDrawer.panel == null || ItemTable.strings == null) {
                        return;
                    }
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
                    if (this.titleImage != null) {
                        g.drawImage(this.titleImage, this.screenWidth() >> 1, this.screenHeight() >> 2, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    ScreenDrawer.panel.setAlign(0);
                    ScreenDrawer.panel.drawItem(g, 5, this.screenHeight() - 20, 7);
                    int[] labelItems = new int[]{11};
                    int bottomOffset = ScreenDrawer.labelPanel.getLineHeight() * labelItems.length + 20;
                    // The text width equals the width of the inner rounded border drawn at x = 15.
                    // For example, on a 240-pixel screen the filled box is 220 wide at x = 10, and
                    // the border and the text are 209 wide.
                    int width = this.screenWidth() - 20 - 10 - 1;
                    int indexNo = 0;
                    int textHeight = GameCanvas.measureOption(ScreenDrawer.panel, 79, width);
                    // The dialog fits string 79 at that width plus one label line: label line
                    // height + 20 + text height + 4.
                    final int dialogHeight = bottomOffset + (textHeight + 4);
                    g.setColor(6834208);
                    g.fillRoundRect(10, this.screenHeight() >> 1, this.screenWidth() - 20, dialogHeight, 20, 20);
                    g.setColor(11042880);
                    g.drawRoundRect(15, (this.screenHeight() >> 1) + 5, this.screenWidth() - 20 - 10 - 1, dialogHeight - 10 - 1, 15, 15);
                    int currentTop = (this.screenHeight() >> 1) + 20;
                    TextSource text = ItemTable.strings[79];
                    ScreenDrawer.panel.setAlign(1);
                    ScreenDrawer.panel.drawPagedText(g, 15, currentTop, width, textHeight, text.getText(), 0);
                    currentTop += textHeight + 4;
                    ScreenDrawer.labelPanel.setAlign(1);
                    ScreenDrawer.drawCursor(g, 30, currentTop, 0, 8);
                    ScreenDrawer.drawCursor(g, this.screenWidth() - 10 - 20, currentTop, 0, 9);
                    ScreenDrawer.labelPanel.drawItem(g, this.screenWidth() >> 1, currentTop - 6, labelItems[indexNo]);
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }

            switch (this.screenState) {
                // State 3 repaints the menu and draws the AudioPlayer prompt on top every frame
                // until onUpdate reads a command.
                case 3: {
                    this.menuScreen.paint(g);
                    needsRepaint = true;
                    AudioPlayer.draw(g, this.width, this.height);
                }break;
                case 4: {
                    this.menuScreen.paint(g);
                    needsRepaint = true;
                    // The move from state 4 to state 3 happens here in the render path, so state 4
                    // is drawn exactly once.
                    this.screenState = 3;
                    ScreenDrawer.resetFade();
                }break;
                case 5:
                    this.drawLoading(g, this.loader.getProgress());
                    break;
                case 6: {
                    this.menuScreen.paint(g);
                    // After one painted frame, showMenu(true) moves to loading state 14, which
                    // returns to state 7.
                    this.showMenu(true);
                }break;
                case 7: {
                    // Both images are requested from the loader every frame until they arrive, and
                    // neither is drawn until both exist.
                    if (this.splashImage == null) {
                        this.splashImage = this.loader.getImage(22007131585886L);
                    }

                    if (this.titleImage == null) {
                        this.titleImage = this.loader.getImage(1001238641000656L);
                    }

                    if (this.splashImage != null && this.titleImage != null) {
                        g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.titleImage, 123, 287, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    TextRenderer textPaint = ScreenDrawer.labelPanel;
                    textPaint.setAlign(1);
                    // The prompt shows while ticks/300 is even: ticks 0 to 299 show it, 300 to 599
                    // hide it, and so on.
                    if (ticks / 300 % 2 == 0)
                        textPaint.drawItem(g, this.screenWidth() >> 1, this.screenHeight() - 20, 96);
                }break;
                case 8:
                case 10:
                case 11:
                    this.menuScreen.paintScene(g);
                    break;
                case 9: {
                    this.gameCanvas.paint(g);
                }break;
                case 14:
                    this.drawLoading(g, this.loader.getProgress());
                    break;
                case 15: {
                    needsRepaint = true;
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
                }break;
                default:
                    break;
            }

            if (InputState.hasPending()) {
                InputState.draw(g, this.width >> 1, this.height >> 1);
            }

            if (this.showVersionHint) {
                g.setColor(0xff0000);
                g.drawString(this.versionText, 50, 50, 0);
                g.setColor(0xffff00);
                g.drawString(this.versionText, 51, 50, 0);
            }

            // No fade overlay is drawn during loading states 5 and 14, nor once the fade has
            // finished, except in state 6.
            if (ScreenDrawer.isFaded() && this.screenState != 6 || this.screenState == 5 || this.screenState == 14) {
                return;
            }

            ScreenDrawer.drawFade(g, true);
            return;
            } catch (Throwable e) {
            }
            return;

        } catch (Exception e) {
            return;
        }

    }

    /**
     * Fills the screen white and draws a gradient bar whose width comes from percent + 25. For
     * example, 50% on a 240-pixel screen gives 180 one-pixel columns, each 16 pixels tall and
     * coloured by its column index. Tiles are drawn over the bar row, the title goes above, and
     * loading text 9 goes below.
     */
    private void drawLoading(Graphics g, int percent) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
        percent += 25;
        int barWidth = this.screenWidth() * percent / 100;
        for (int i = 0; i < barWidth; ++i) {
            g.setColor(ScreenDrawer.blendColor(13755638, 5217472, i));
            g.fillRect(i, this.screenHeight() / 2, 1, 16);
        }

        if (this.tileImage == null) {
            this.tileImage = this.loader.getImage(1012480084649649L);
        }

        // The loop runs while i < screenWidth + tile width, so it draws one tile past the right
        // edge. For example, with 64-pixel tiles on a 240-pixel screen, tiles go at 0, 64, 128,
        // 192 and 256.
        for (int i = 0; i - this.tileImage.getWidth() < this.screenWidth(); i += this.tileImage.getWidth()) {
            g.drawImage(this.tileImage, i, this.screenHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }

        if (this.titleImage == null) {
            this.titleImage = this.loader.getImage(1001238641000656L);
        }

        if (this.titleImage != null) {
            g.drawImage(this.titleImage, this.screenWidth() >> 1, this.screenHeight() >> 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Text 9 is drawn through labelPanel when it exists, otherwise as a plain string in the
        // same place.
        if (ItemTable.strings != null) {
            TextSource text = ItemTable.strings[9];
            if (ScreenDrawer.labelPanel == null) {
                g.drawString(text.toString(), this.screenWidth() >> 1, (this.screenHeight() >> 1) + 25, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            ScreenDrawer.labelPanel.setAlign(1);
            ScreenDrawer.labelPanel.drawItem(g, this.screenWidth() >> 1, (this.screenHeight() >> 1) + 25, 9);
        }

    }

    /**
     * Queues the resources for a level and prepares a new game scene. It loads in state 5 and then
     * returns to state 9. Mode 4 first builds a fifteen-level route.
     */
    public final void startLevel(int level, int character, int mode) {
        this.menuScreen.stackTop = 0;
        long[] heroIds = {Tables.heroSprites[character]};
        int[] levels = null;
        if (mode == 4) {
            // pick five distinct random levels from each of the three episodes
            int[] picks = new int[15];
            int perEpisode = picks.length / 3;
            for (int i = 0; i < picks.length; ++i) {
                picks[i] = -1;
            }
            for (int episode = 0; episode < 3; ++episode) {
                int start = startIndex(episode);
                int end = findRangeEnd(episode, start);
                int picked = 0;
                // Picks are drawn again until they are not already in picks; the -1 fill never
                // matches a level index. Each episode's range must hold at least five levels, or
                // this loop cannot finish.
                while (picked < perEpisode) {
                    int slot = episode * perEpisode + picked;
                    while (true) {
                        boolean used = false;
                        int pick = Calc.randomBetween(start, end);
                        for (int k = 0; k < picks.length; ++k) {
                            if (picks[k] == pick) {
                                used = true;
                                break;
                            }
                        }
                        if (!used) {
                            picks[slot] = pick;
                            ++picked;
                            break;
                        }
                    }
                }
            }
            levels = picks;
            // The first route level decides the episode, category and level resources loaded
            // below.
            level = picks[0];
        }
        long[] episodeIds = new long[0];
        // Episodes 0 to 2 map to category 1 to 3, which selects the stage music variant. Any other
        // value leaves category unchanged and episodeIds empty.
        switch (Racer.trackData[level][0]) {
            case 0:
                category = 1;
                episodeIds = Tables.episodeRes0;
                break;
            case 1:
                category = 2;
                episodeIds = Tables.episodeRes1;
                break;
            case 2:
                category = 3;
                episodeIds = Tables.episodeRes2;
                break;
            default:
                break;
        }
        long[] levelIds = {Tables.levelResources[level]};
        long[][] tableData = {heroIds, Tables.commonResources, {Tables.levelImages[0]}, episodeIds, levelIds, Tables.stageMusic, {Tables.musicIds[category]}};
        // Modes 2, 3 and 4 load every level image, while the other modes load only the first one.
        if (mode == 2 || mode == 3 || mode == 4) {
            tableData = new long[][]{heroIds, Tables.commonResources, Tables.levelImages, episodeIds, levelIds, Tables.stageMusic, {Tables.musicIds[category]}};
        }
        // switchState nulls gameCanvas and gameScene, so both must be created after this call,
        // never before. Loading runs in state 5 and then returns to state 9.
        this.switchState(tableData, 9, 5);
        this.gameCanvas = new GameCanvas();
        this.gameCanvas.initParticles();
        this.gameScene = new GameScene(this);
        this.gameScene.reset();
        this.gameScene.setMode(mode);
        this.gameScene.setCharacter(character);
        if (mode == 4) {
            this.gameScene.setRoute(levels);
        } else if (mode == 2 && level == GameScreen.actionCodes[0]) {
            this.gameScene.setRoute(GameScreen.actionCodes);
        }
        this.gameScene.setLevel(level);
        if (mode == 2 || mode == 3 || mode == 4) {
            this.gameScene.initLevelTable(GameScreen.valueStack);
        }
    }

    /**
     * Replaces every progress array and seeds each of the four rank tables with the six default
     * entries. Because the seeds arrive highest first, each lands in the next free slot, and the
     * tables end up in descending order.
     */
    public final void resetData() {
        this.counters = new int[9];
        this.progress = new int[Tables.levelResources.length];
        this.levelRecords = new int[Tables.levelResources.length];
        this.rankScores = new int[4][6];
        this.rankNames = new byte[4][6][7];
        for (int i = 0; i < defaultScores.length; ++i) {
            this.addRank(1, defaultScores[i], defaultRankName);
            this.addRank(0, defaultScores[i], defaultRankName);
            this.addRank(2, defaultScores[i], defaultRankName);
            this.addRank(3, defaultScores[i], defaultRankName);
        }
        this.score = 0;
    }

    /**
     * Restores saved data from record 1 of store "smbtnt2". With no record it uses defaults and
     * musicMode 2. A read failure resets to defaults and writes them back at once. The data is
     * also reset afterwards, without saving, whenever InputState.isSet(1, 0) is false.
     */
    private void loadProgress() {
        byte[] data;
        if ((data = readRecord("smbtnt2")) == null) {
            this.resetData();
            musicMode = 2;
        } else {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            try {
                // The read order must match saveProgress exactly. The record holds 309 + 8 × n
                // bytes, where n is Tables.levelResources.length: score, nine counters, 24 rank
                // entries of 4 + 7 bytes, n record/progress pairs, musicMode and one boolean byte.
                this.score = in.readInt();
                this.counters = new int[9];
                this.rankScores = new int[4][6];
                this.rankNames = new byte[4][6][7];
                this.levelRecords = new int[Tables.levelResources.length];
                this.progress = new int[Tables.levelResources.length];
                for (int i = 0; i < this.counters.length; ++i) {
                    this.counters[i] = in.readInt();
                }
                for (int i = 0; i < this.rankScores.length; ++i) {
                    for (int j = 0; j < 6; ++j) {
                        this.rankScores[i][j] = in.readInt();
                        in.read(this.rankNames[i][j], 0, 7);
                    }
                }
                for (int i = 0; i < this.levelRecords.length; ++i) {
                    this.levelRecords[i] = in.readInt();
                    this.progress[i] = in.readInt();
                }
                musicMode = in.readInt();
                // The sound flag is mirrored into GameScreen.lastSoundOn.
                GameScreen.lastSoundOn = soundOn = in.readBoolean();
                in.close();
                stream.close();
            } catch (Throwable e) {
                try {
                    this.resetData();
                    System.out.println("exception");
                    musicMode = 2;
                    this.saveProgress();
                } catch (Throwable e2) {
                }
            }
        }
        if (!InputState.isSet(1, 0)) {
            this.resetData();
        }
    }

    /**
     * Writes the whole record in the layout that loadProgress reads. Record 1 is overwritten, and
     * if setRecord throws, the data is added instead; in an empty store the first added record
     * gets id 1. Every store or stream error is swallowed.
     */
    public final void saveProgress() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeInt(this.score);
            for (int i = 0; i < this.counters.length; ++i) {
                out.writeInt(this.counters[i]);
            }
            for (int i = 0; i < this.rankScores.length; ++i) {
                for (int j = 0; j < 6; ++j) {
                    out.writeInt(this.rankScores[i][j]);
                    out.write(this.rankNames[i][j]);
                }
            }
            for (int i = 0; i < this.levelRecords.length; ++i) {
                out.writeInt(this.levelRecords[i]);
                out.writeInt(this.progress[i]);
            }
            out.writeInt(musicMode);
            out.writeBoolean(soundOn);
            byte[] data = stream.toByteArray();
            String name = "smbtnt2";
            try {
                RecordStore recordStore = RecordStore.openRecordStore(name, true);
                try {
                    recordStore.setRecord(1, data, 0, data.length);
                } catch (Throwable e) {
                    recordStore.addRecord(data, 0, data.length);
                }
                recordStore.closeRecordStore();
            } catch (Throwable e) {
            }
            out.close();
            stream.close();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Any failure, including a missing store, gives null, which loadProgress treats as no save.
     */
    private static byte[] readRecord(String name) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            byte[] record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return record;
        } catch (Throwable e) {
            return null;
        }
    }

    public final void addCounter(int idx, int delta) {
        this.counters[idx] += delta;
    }

    /**
     * Uses the same search as addRank without inserting. A score equal to a slot's score
     * qualifies: against the defaults, 10000 ranks but 9999 does not.
     */
    public final boolean canRank(int type, int score) {
        int idx;
        for (idx = 0; idx < 6 && score < this.rankScores[type][idx]; ++idx) {
            ;
        }
        if (idx >= 6) {
            return false;
        }
        return true;
    }

    /**
     * Adds up progress across the episode's level range as startIndex and endIndex define it.
     */
    public final int sumProgress(int episode) {
        int start = startIndex(episode);
        int end = endIndex(episode);
        int sum = 0;

        for (int i = start; i < end; ++i) {
            sum += this.progress[i];
        }
        return sum;
    }

    public static boolean isSpecial(int level) {
        for (int i = 0; i < GameScreen.actionCodes.length; ++i) {
            if (GameScreen.actionCodes[i] == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indexes outside progress give false instead of throwing; any nonzero progress counts as
     * unlocked.
     */
    public final boolean isUnlocked(int level) {
        if (level >= 0 && level < this.progress.length) {
            return this.progress[level] != 0;
        } else {
            return false;
        }
    }

    /**
     * Keeps the higher value and reports whether it grew. For example, 3 over a stored 2 gives
     * true, and 2 over a stored 3 gives false.
     */
    public final boolean raiseProgress(int points, int level) {
        if (this.progress[level] < points) {
            this.progress[level] = points;
            return true;
        } else {
            return false;
        }
    }

    public final boolean allUnlocked() {
        if (this.disabled) {
            return false;
        } else if (this.canEnter(3)) {
            return true;
        } else {
            for (int i = 0; i < this.progress.length; ++i) {
                if (!this.isUnlocked(i)) {
                    return true;
                }
            }
            return false;
        }
    }

    public final boolean canEnter(int type) {
        if (type != 0 && !this.disabled) {
            if (this.countCleared(type - 1) < 8) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }


    public final boolean canEnterBonus() {
        return this.canEnter(3);
    }

    /**
     * Counts levels in the episode range with nonzero progress, capped at progress.length. The
     * level five places after the range start is never counted; for example, with a start of 10,
     * index 15 is skipped.
     */
    public final int countCleared(int episode) {
        int start = startIndex(episode);
        int end = endIndex(episode);
        int count = 0;
        int i = start;
        while (true) {
            if (i < Math.min(end, this.progress.length)) {
                if (this.progress[i] != 0 && i - start != 5) {
                    ++count;
                }
                ++i;
                continue;
            }
            return count;
        }
    }

    private int endIndex(int episode) {
        return findRangeEnd(episode, startIndex(episode));
    }

    /**
     * Scans forward from start while entries belong to the episode or are marked 3, so shared
     * entries marked 3 join any episode's range. For example, episodes [0, 0, 3, 1] with a start
     * of 0 give 2. With no other entry found, it returns the last index.
     */
    private static int findRangeEnd(int episode, int start) {
        for (int i = start; i < Racer.trackData.length; ++i) {
            if (Racer.trackData[i][0] != episode && Racer.trackData[i][0] != 3) {
                return i - 1;
            }
        }
        return Racer.trackData.length - 1;
    }

    /**
     * Returns the first level whose trackData episode matches, or -1 when none does.
     */
    public final static int startIndex(int episode) {
        for (int i = 0; i < Racer.trackData.length; ++i) {
            if (Racer.trackData[i][0] == episode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts a score into a six-slot descending table and drops the last slot. For example, 150
     * into [300, 200, 100, 50, 25, 10] lands at slot 2 and gives [300, 200, 150, 100, 50, 25]. A
     * tie goes in front of the equal entry. Moved slots reuse their old name rows, and the new
     * slot gets a fresh 7-byte row, so nameBytes may be at most 7 bytes.
     */
    public final boolean addRank(int type, int score, byte[] nameBytes) {
        int idx;
        int[] scores;
        byte[][] names;
        for (idx = 0; idx < 6 && score < this.rankScores[type][idx]; ++idx) {
            ;
        }
        if (idx >= 6) {
            return false;
        }
        scores = new int[6];
        names = new byte[6][7];
        for (int i = 0; i < idx; ++i) {
            scores[i] = this.rankScores[type][i];
            names[i] = this.rankNames[type][i];
        }

        for (int i = idx; i < 5; ++i) {
            scores[i + 1] = this.rankScores[type][i];
            names[i + 1] = this.rankNames[type][i];
        }

        scores[idx] = score;
        System.arraycopy(nameBytes, 0, names[idx], 0, nameBytes.length);
        this.rankScores[type] = scores;
        this.rankNames[type] = names;
        return true;
    }

    private void playSequence(long[] resIds, int[] repeats, int variant) {
        this.audio.clearQueue();
        this.audio.beginBatch();
        // The sequence holds flat id/repeat pairs: the musicIds[variant] entry first, then each id
        // in resIds. For example, two ids give six entries.
        long[] sequence = new long[(resIds.length << 1) + 2];
        // With no music ids the queue is left cleared and nothing is enqueued.
        if (Tables.musicIds.length == 0) {
            return;
        }
        sequence[0] = Tables.musicIds[variant];
        sequence[1] = repeats[0];
        for (int i = 1; i < resIds.length + 1; ++i) {
            sequence[i << 1] = resIds[i - 1];
            sequence[(i << 1) + 1] = repeats[i];
        }
        this.audio.enqueue(sequence);
        this.audio.setRepeat(false);
    }

    public final void playStageMusic() {
        // category starts at 0 and is set to 1, 2 or 3 by startLevel, so it selects one of four
        // musicIds variants.
        this.playSequence(Tables.stageMusic, stageRepeats, category);
    }

    public final void playMenuMusic() {
        this.playSequence(Tables.menuMusic, menuRepeats, 0);
    }

    /**
     * The new mode is saved at once, together with all other progress.
     */
    public final void setMusicMode(int mode) {
        musicMode = mode;
        this.saveProgress();
    }

    public final void playEffect(int id) {
        // Plays only when soundOn is false and musicMode is nonzero; SoundPlayer.volumes is indexed
        // by musicMode.
        if (!soundOn && musicMode != 0) {
            this.audio.playTone(id, SoundPlayer.volumes[musicMode], 1);
        }
    }

    /**
     * Unlike playEffect, this clears the queue first and ignores soundOn; only musicMode 0 stops
     * it.
     */
    public final void replayEffect(int id) {
        if (musicMode != 0) {
            this.audio.clearQueue();
            this.audio.playTone(id, SoundPlayer.volumes[musicMode], 1);
        }

    }

    /**
     * Tone 0 is played at the musicMode volume, with -1 as the count where effects pass 1.
     */
    public final void playLoop() {
        if (soundOn && !this.paused && musicMode != 0) {
            try {
                this.audio.playTone(0, SoundPlayer.volumes[musicMode], -1);
                this.audio.flush();
            } catch (Throwable e) {
            }

        }
    }

    /**
     * Does nothing without a SoundPlayer and swallows errors; switchState and onHide depend on it
     * not throwing.
     */
    public final void stopAudio() {
        try {
            if (this.audio != null) {
                this.audio.stopAll();
                this.audio.flush();
            }
        } catch (Throwable e) {
        }

    }

    public final void resumeAudio() {
        if (musicMode != 0) {
            if (soundOn) {
                this.audio.resume();
            }

        }
    }

    /**
     * Disabling clears the queue and sets volume 0. Enabling only stores the flag. Either way the
     * setting is saved.
     */
    public final void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
        if (!enabled) {
            this.audio.clearQueue();
            this.audio.setVolume(0);
        }

        this.saveProgress();
    }

    public static final boolean isKeyHeld(int keyCode) {
        return Keys.isHeld(keyMask, keyCode);
    }


    /**
     * Top-list rows parsed by parsePayInfo; null from the moment a request is sent until a success
     * reply arrives.
     */
    public String payItems[][] = null;

    /**
     * uploadScore replaces this with a preset text, and notifyInfo overwrites it with the reply
     * text on a "0" result.
     */
    public String statusText = "\u672a\u6536\u5230";
    /**
     * requestTime is read by isTimedOut. payWaiting blocks onHide until cleared. payRequest is 1
     * for a top-list request, 2 for a score upload and -1 after a reset.
     */
    private long requestTime = 0;
    private boolean payWaiting = false;
    public int score = 0;
    private int payRequest;
    private boolean busy = false;

    public final boolean isInForum() {
        if (this.forum == null)
            return false;
        else
            return this.forum.isInForumBBS();
    }

    public final void openForum() {
        this.forum.initForum();
    }

    public final void viewScores() {
        this.forum.viewScore(8, 132);
    }

    public final void requestTopList() {
        this.payWaiting = true;
        this.payRequest = 1;
        this.requestTime = System.currentTimeMillis();
        this.payItems = null;
        this.forum.initTop(8, 132, this);
    }

    /**
     * A score of zero or less sends nothing and leaves the pay state untouched.
     */
    public final void uploadScore() {
        if (this.score <= 0)
            return;
        this.payWaiting = true;
        this.payRequest = 2;
        this.requestTime = System.currentTimeMillis();
        this.statusText = "\u79ef\u5206\u4e0a\u4f20\u5931\u8d25";
        boolean flag = QQForum_2.uploadScoreGate((new StringBuffer()).append("").append(this.score).toString(), "", "", "", 8, 132, this);
        System.out.println((new StringBuffer()).append("update test:").append(flag).toString());
    }

    /**
     * Splits rows on "|#|" and fields on "|". For example, "a|b|#|c" gives [["a", "b"], ["c"]].
     */
    private String[][] parsePayInfo(String s) {
        String cphead[] = split(s, "|#|");
        String cp[][] = new String[cphead.length][];
        for (int i = 0; i < cp.length; i++)
            cp[i] = split(cphead[i], "|");

        return cp;
    }

    /**
     * Empty pieces between separators are kept, and one empty tail is dropped. For example,
     * "a||b|" on "|" gives ["a", "", "b"]. The buffer holds at most 20 pieces.
     */
    private static String[] split(String s, String separator) {
        int count = 0;
        String pieces[] = new String[20];
        int i = -1;
        for (; (i = s.indexOf(separator)) != -1; s = s.substring(i + separator.length())) {
            pieces[count++] = s.substring(0, i);
        }

        if (!s.equals(""))
            pieces[count++] = s;
        String result[] = new String[count];
        System.arraycopy(pieces, 0, result, 0, result.length);
        return result;
    }

    /**
     * True once the clock passes requestTime + 15000 ms; for example, a request at 1000 times out
     * after 16000.
     */
    public final boolean isTimedOut() {
        long timespan = 15000;
        if (System.currentTimeMillis() > this.requestTime + timespan) {
            return true;
        }
        return false;
    }

    public final void resetPayState() {
        System.out.println("qqBackInit");
        this.payWaiting = false;
        this.payRequest = -1;
    }

    public final boolean isPayIdle() {
        if (!this.payWaiting) {
            return true;
        }
        return false;
    }

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Keeps the highest score seen, and uploadScore sends it.
     */
    public final void updateScore(int newScore) {
        if (this.score < newScore)
            this.score = newScore;
    }

    /**
     * A false result clears the waiting state at once. A true result reads the forum's pay info,
     * where info[0] is the result code and info[1] the payload.
     */
    public final void notifyInfo(boolean res) {
        if (res) {
            String info[] = this.forum.getPayInfo();
            System.out.println((new StringBuffer()).append("inf[0]:").append(info[0]).toString());
            System.out.println((new StringBuffer()).append("inf[1]:").append(info[1]).toString());
            // Only "0" is success. For other codes waiting is cleared only when the code is empty;
            // otherwise payWaiting stays set and onHide stays blocked.
            if (!info[0].equals("0")) {
                if (!info[0].equals("-1") && info[0].equals("")) {
                    resetPayState();
                }
                return;
            }
            // A top-list reply fills payItems and an upload reply sets statusText; both then clear
            // the waiting state.
            if (this.payRequest == 1)
                this.payItems = parsePayInfo(info[1]);
            else if (this.payRequest == 2)
                this.statusText = info[1];
            resetPayState();
        } else {
            resetPayState();
        }
    }
}
