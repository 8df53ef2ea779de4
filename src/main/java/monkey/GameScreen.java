/*
 * Runs the game's menu screens as a table-driven state machine, where each row of stateTable gives
 * a state code, title and soft-key items, an option count, a draw type and option triples of id
 * and target state. updateState runs once per frame on the current row: it answers pending
 * confirmation dialogs, watches a key sequence, scrolls lists and paged text, and moves the
 * selection. handleKey takes a target state code, performs side effects on the MonkeyCanvas
 * (audio, saving, starting levels, score upload and ranking fetch) and then usually calls
 * changeState, which switches rows and rebuilds cellTypes. drawLayers, drawState and paintOverlay
 * render the current row as a five-cell wheel on an arc, paged text, ranking tables or status
 * panels. The fields selection, valueStack/stackTop, episode and lastIndex carry choices from one
 * state to the next, so many handleKey cases behave differently depending on the state they are
 * called from.
 */
package monkey;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AudioPlayer;
import unnamed.GameEngine;
import unnamed.GlyphSheet;
import unnamed.InputState;
import unnamed.ItemTable;
import unnamed.TextRenderer;
import unnamed.TextSource;

/**
 * 游戏菜单界面类，负责：
 * - 菜单导航与交互（主菜单、关卡选择、设置、排行榜等）
 * - 转盘式选项的动画绘制与滚动逻辑
 * - 积分上传/排行榜获取流程的界面状态
 * - 名字输入缓冲区
 *
 * 继承自 {@link BaseScreen}。
 */
public final class GameScreen extends BaseScreen {
    // 选项标识号分组：按标识号查找所在行，行号即单元格图标类型
    private static final int[][] cellTypeIds = {
        { 64 }, { 65 }, { 66 }, { 67 }, { 82, 160 }, { 81, 161 }, { 155 }, { 156 }, { 157 },
        { 158, 162 }, { 113, 258 }, { 28 }, { 103, 259 }, { 2, 23 }, { 3, 22 }, { 29 }, { 31 },
        { 123 }, { 18 }, { 6 }, { 19, 74 }, { 12 }, { 122, 83 }, { 27 }, { 32 }, { 33 },
        { 34 }, { 47 }, { 36, 37 }
    };

    // 步骤索引映射：将菜单项索引映射到实际关卡偏移量
    private static int[] levelOffsets = {
        0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5, 11, 12, 13, 14
    };

    /**
     * In this class only actionCodes[0] is read: case -0x13 uses it as the start level instead of
     * the episode's start index when selection 3 is chosen.
     */
    public static final int[] actionCodes = { 11, 12, 13, 14, 26, 27, 28, 29, 41, 42, 43, 44 };

    /**
     * Key masks that fresh presses must match in order in updateState; filled by the static
     * initializer with 9 entries.
     */
    private static int[] comboMasks;
    /**
     * Text item ids for the rows of the statistics list in drawChoices, indexed by the same row
     * number as counterOrder, so both arrays must keep the same length.
     */
    private static int[] counterLabels;
    /**
     * Maps each statistics row to an index into game.counters; its length of 8 also sets the
     * scroll range checked in updateState and drawChoices.
     */
    private static int[] counterOrder;

    /**
     * 菜单状态表。
     * 每行第 0 项为状态码，第 8 项为选项数，第 9 项为绘制类型，
     * 从第 11 项起每 3 项描述一个选项（标识号, 目标状态, 0）。
     */
    // fmt: off
    public static final int[][] stateTable = {
        { -16, 1, 16, 7, -27, 6, -8, 0, 9, -9, 2, 27, -28, 0, 258, -44, 0, 259,
          -45, 0, 28, -23, 0, 174, -11, 0, 18, -17, 0, 19, -21, 0, 12, -4, 0, 6, -8, 0 },
        { -44, 1, 258, 0, -12, 0, -12, 0, 0, -9, 2 },
        { -45, 1, 259, 7, -46, 5, -16, 0, 0, -11, 2 },
        { -48, 1, 259, 0, -12, 5, -16, 0, 0, -11, 2 },
        { -46, 1, 259, 0, -12, 0, -12, 0, 0, -11, 2 },
        { -47, 1, 259, 0, -12, 5, -45, 0, 0, -11, 2 },
        { -28, 1, 46, 7, -27, 5, -16, 0, 4, -9, 2, 29, -25, 0, 31, -37, 0, 123,
          -20, 0, 74, -22, 0 },
        { -23, 1, 104, 257, -41, 5, -16, 0, 5, -6, 2, 32, -23, 0, 33, -23, 0, 34, -23, 0, 37, -23, 0, 103, -23, 0 },
        { -41, 1, 104, 0, -12, 0, -12, 0, 0, -10, 2 },
        { -42, 1, 104, 256, -43, 5, -23, 0, 0, -10, 2 },
        { -43, 1, 104, 0, -12, 5, -23, 0, 0, -8, 2 },
        { -21, 1, 19, 0, -12, 5, -32, 0, 0, -8, 2 },
        { -4, 1, 12, 114, -12, 5, -32, 0, 0, -8, 2 },
        { -17, 1, 18, 7, -16, 5, -16, 0, 0, -1, 2 },
        { -8, 1, 55, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -34, 0 },
        { -26, 1, 61, 7, -26, 122, -30, 0, 0, -7, 2 },
        { -38, 1, 109, 4, -38, 5, -17, 0, 2, -9, 2, 3, -17, 0, 2, -38, 0 },
        { -24, 1, 111, 4, -17, 5, -17, 0, 4, -2, 2, 155, -24, 0,
          156, -24, 0, 157, -24, 0, 158, -24, 0 },
        { -35, 1, 112, 4, -17, 5, -17, 0, 4, -2, 2, 155, -35, 0,
          156, -35, 0, 157, -35, 0, 158, -35, 0 },
        { -25, 1, 115, 7, -29, 5, -28, 0, 4, -5, 2, 116, -29, 0,
          117, -29, 0, 118, -29, 0, 119, -29, 0 },
        { -29, 1, 39, 7, -33, 5, -25, 0, 3, -4, 2, 32, -33, 0, 33, -33, 0, 34, -33, 0 },
        { -33, 1, 40, 7, -10, 5, -29, 0, 0, -3, 2 },
        { -13, 1, 164, 7, -27, 5, -33, 0, 2, -9, 2, 2, -13, 0, 3, -33, 0 },
        { -22, 1, 63, 7, -27, 5, -28, 0, 4, -9, 2, 64, -31, 0,
          65, -31, 0, 66, -31, 0, 67, -31, 0 },
        { -31, 1, 115, 7, -27, 5, -22, 0, 4, -5, 2, 116, -15, 0,
          117, -15, 0, 118, -15, 0, 119, -15, 0 },
        { -37, 1, 63, 7, -9, 5, -28, 0, 4, -9, 2, 64, -9, 0,
          65, -9, 0, 66, -9, 0, 67, -9, 0 },
        { -5, 1, 39, 7, -19, 5, -9, 0, 4, -4, 2, 32, -19, 0, 33, -19, 0, 34, -19, 0, 37, -19, 0 },
        { -6, 1, 75, 76, -19, 6, -16, 0, 2, -9, 2, 76, -19, 0, 77, -5, 0 },
        { -9, 1, 115, 7, -5, 5, -37, 0, 4, -5, 2, 116, -5, 0,
          117, -5, 0, 118, -5, 0, 119, -5, 0 },
        { -40, 1, 115, 7, -36, 5, -20, 0, 4, -5, 2, 116, -36, 0,
          117, -36, 0, 118, -36, 0, 119, -36, 0 },
        { -20, 1, 63, 7, -40, 5, -28, 0, 4, -9, 2, 64, -40, 0,
          65, -40, 0, 66, -40, 0, 67, -40, 0 },
        { -14, 1, 113, 4, -14, 5, -17, 0, 2, -2, 2, 23, -14, 0, 22, -14, 0 },
        { -2, 1, 159, 4, -2, 5, -17, 0, 4, -2, 2, 155, -2, 0,
          156, -2, 0, 157, -2, 0, 158, -2, 0 },
        { -7, 1, 160, 4, -7, 5, -17, 0, 2, -2, 2, 82, -7, 0, 161, -7, 0 },
        { -3, 1, 18, 7, -27, 5, -16, 0, 4, -1, 2, 160, -7, 0,
          162, -2, 0, 83, -38, 0, 113, -14, 0 },
        { -39, 1, 18, 7, -27, 5, -16, 0, 3, -1, 2, 162, -2, 0,
          83, -38, 0, 113, -14, 0 },
        { -18, 1, 18, 7, -27, 5, -16, 0, 4, -1, 2, 82, -24, 0,
          81, -35, 0, 83, -38, 0, 113, -14, 0 },
        { -36, 1, 39, 7, -1, 5, -40, 0, 3, -4, 2, 32, -1, 0, 33, -1, 0, 34, -1, 0 },
        { -1, 1, 40, 7, -10, 5, -36, 0, 0, -3, 2 },
        { -11, 1, 175, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -11, 0 }
    };
    // fmt: on

    private GlyphSheet cellSprite;
    /**
     * Option icon frames; drawCell draws frame cellTypes[value] for ordinary wheels and frames 24
     * to 28 for episodes and levels.
     */
    private GlyphSheet menuIconSprite;
    /**
     * Drawn in place of option icons on wheels with draw type -5, using the option value as the
     * frame.
     */
    private GlyphSheet portraitSprite;
    /** 转盘标题背景图 */
    private Image backgroundImage;
    /** 顶部边框图 */
    private Image frameImage;
    /**
     * Owner of scores, unlock state, audio and level start; every side effect of a menu choice
     * goes through it.
     */
    private MonkeyCanvas game;
    /**
     * Set when case -0x13 starts selection 3; nothing in this class clears it.
     */
    public static boolean pendingUpload;

    /**
     * False hides the left soft key; drawLayers clears it on paged text and sets it back on other
     * screens, and updateState also sets it for any draw type other than -8.
     */
    private boolean leftKeyShown = true;
    /**
     * Episode chosen from the episode wheel; MonkeyCanvas.startIndex(episode) gives the level
     * index that levelOffsets values are added to.
     */
    private int episode = -1;
    /**
     * Absolute level index, startIndex(episode) plus levelOffsets[selection], set when a level is
     * chosen under -10 and later used to start it or to find the list position again.
     */
    private int lastIndex = -1;
    /**
     * Selection taken when leaving state -0x19 through -0x1D; passed to startLevel for modes 0 and
     * 1.
     */
    private int selectedCharacter = -1;
    /** 上次状态切换的 tick 时间（用于计算转盘展开半径） */
    private int lastTick;
    /** 当前滚动方向（-1、0=停止、1） */
    private int scrollDir;
    /** 上次方向键被触发的 tick 时间 */
    private int lastAnimTick;
    /** 名字输入缓冲区 */
    private byte[] inputBuffer;
    /** 输入缓冲区中的当前位置 */
    private int bufferLen = 0;
    /**
     * Number of comboMasks entries matched so far; reset to 0 by any fresh press that misses the
     * next mask.
     */
    private int comboCount = 0;
    /** Keys of the press the sequence already checked; 0 once that press is released or used. */
    private int comboKeys;
    /**
     * Text position reached by the last drawPagedText call on the current item; it equals
     * measureText of the item once the item's end has been shown.
     */
    private int pageCount;
    /**
     * Position inside the current text item where drawPagedText starts; 0 at the start of each
     * item.
     */
    private int rowOffset;
    /**
     * Item shown as the paged-text title, with its body at ItemTable.strings[rowTop + 1]; moving
     * to the next item adds 2.
     */
    private int rowTop;
    /**
     * rowTop only advances while rowTop + 2 is below this value, so it bounds the last item
     * reachable.
     */
    private int rowBottom;
    /**
     * First rowTop of the current text; the back arrow is drawn once rowTop or rowOffset has moved
     * past it.
     */
    private int rowLimit;
    /**
     * One saved selection per step of a multi-step choice, allocated with selection + 1 entries
     * when the sequence starts in case -40, -31 or -9.
     */
    public static int[] valueStack;
    /**
     * Number of steps in the current sequence; stackTop reaching it finishes the choice.
     */
    private int stackSize;
    /**
     * Step now being chosen; drawState shows item 124 + stackTop as its prompt.
     */
    public int stackTop;

    /**
     * Icon frame for each option of the current row, rebuilt by every changeState from
     * cellTypeIds.
     */
    private int[] cellTypes;
    /**
     * Number of selectable entries this frame; starts as state[8] and is changed per draw type
     * before the selection is moved.
     */
    private int optionCount = 0;
    /** 分页文本历史记录 [行内偏移, 文本行] */
    private int[][] pageHistory = new int[64][2];
    /**
     * Saved entries in pageHistory; each forward page push adds one and each back press removes
     * one.
     */
    private int historyCount;
    /**
     * Sound flag as it was when the sound settings opened, since scrolling there applies each
     * choice at once.
     */
    private boolean savedSoundOn;
    /**
     * Music mode as it was when the music settings opened, restored on cancel.
     */
    private int savedMusicMode;
    /** 列表滚动偏移量 */
    private int scrollPos;
    /**
     * Added to 124 to pick the item drawn below the name-entry wheel; no code in this class
     * assigns it.
     */
    public static int bestPlayer;
    /**
     * Holds the sound flag from before the last confirm in sound settings, so music restarts only
     * on an off-to-on change.
     */
    public static boolean lastSoundOn;

    /**
     * 构造函数，建立对游戏核心画布的引用。
     * @param core 游戏核心画布（MonkeyCanvas）
     */
    public GameScreen(MonkeyCanvas core) {
        // Only the reference is stored; init must run before any drawing because the sprites and
        // images are loaded there.
        this.game = core;
    }

    /**
     * 计算自上次状态变更以来的经过 tick 数。
     * @return 经过的 tick 数
     */
    private int elapsedTicks() {
        // drawWheel uses half of this, capped at 210, as the wheel radius, so the wheel opens out
        // over the first 420 ticks after lastTick is reset; for example 100 ticks gives radius 50.
        return MonkeyCanvas.ticks - lastTick;
    }

    /**
     * 计算自上次方向键触发以来经过的 tick 数（绝对值）。
     * 超过 500 时重置时间基准并返回 0。
     * @return 经过的 tick 数
     */
    private int frameElapsed() {
        // Math.abs keeps the result positive if ticks is ever below lastAnimTick.
        int elapsed = Math.abs(MonkeyCanvas.ticks - lastAnimTick);
        // After a gap longer than 500 ticks the base is moved to now and 0 is returned, so the
        // 50-tick scroll animation and the repeat delays in updateState count again from this
        // call.
        if (elapsed > 500) {
            lastAnimTick = MonkeyCanvas.ticks;
            elapsed = 0;
        }
        return elapsed;
    }

    /**
     * 初始化文字渲染器、精灵和图片，并加载赛道数据。
     */
    public final void init() {
        // Renderer 0 draws body text, numbers and wheel titles; renderer 1 draws the frame title
        // and soft-key labels.
        sprites = new TextRenderer[2];
        sprites[0] = ScreenDrawer.labelPanel;
        sprites[1] = ScreenDrawer.panel;
        // Resetting lastTick makes the first wheel open from radius 0.
        lastTick = MonkeyCanvas.ticks;

        cellSprite = new GlyphSheet();
        // The resulting sheet supplies frame 0 and frame 1, drawn by drawCell as the inactive and
        // active cell backgrounds.
        cellSprite.init(GameEngine.loader.getImage(16528424647305L), 2);
        portraitSprite = new GlyphSheet();
        portraitSprite.init(GameEngine.loader.getImage(147197627080416L), 4);
        // Icon frames indexed by cellTypes and by the level icons 24 to 28 in drawCell.
        menuIconSprite = GameEngine.loader.getSprite(97935262240493L);
        backgroundImage = GameEngine.loader.getImage(84920429345206L);
        frameImage = GameEngine.loader.getImage(88982461996638L);
        // Track data is loaded last, after all menu graphics are in place.
        Racer.loadTrackData();
    }

    /**
     * 核心按键/事件处理方法 —— 根据事件码执行对应动作并切换状态。
     *
     * @param key 事件码（目标状态）
     */
    protected final void handleKey(int key) {
        // eventType is the state the key comes from and key is the state being asked for, so cases
        // below test eventType to tell entering a state from confirming inside it.
        int eventType = stateRows[stateIndex][0];
        int drawType = stateRows[stateIndex][9];
        // On draw type -5 wheels a confirm plays effect 1 + selection, except for the back targets
        // -28, -37, -20 and -22; every other key plays effect 5, except a move from -23 to -23,
        // the target of all of -23's own options.
        if (drawType == -5 && key != -28 && key != -37 && key != -20 && key != -22) {
            game.playEffect(1 + selection);
        } else if (key != -23 || eventType != -23) {
            game.playEffect(5);
        }

        // Cases that end with return skip the trailing changeState(key); those that end with
        // break, and the default, fall to it.
        switch (key) {
        // The state is switched before the upload starts, and updateState then watches state -0x2E
        // for the upload's outcome.
        case -0x2E:
            changeState(key);
            game.uploadScore();
            return;
        case -0x2D:
            // A score of 0 goes to -0x30 instead, which drawState shows as a panel saying the
            // score cannot be uploaded.
            if (game.score == 0) {
                changeState(-0x30);
                return;
            }
            changeState(key);
            return;
        case -0x2C:
            // updateState leaves -0x2C for -0x10 as soon as isInForum reports false.
            changeState(key);
            game.openForum();
            return;
        case -0x2B:
            // Unlike the neighbouring cases, viewScores is called before the state switch;
            // updateState moves on to -0x2A once isInForum reports false.
            game.viewScores();
            changeState(key);
            return;
        case -0x29:
            // The ranking list will start at its first row; updateState moves -0x29 to -0x2A when
            // isPayIdle or isTimedOut reports true.
            scrollPos = 0;
            changeState(key);
            game.requestTopList();
            return;
        case -40:
        case -31:
        case -9:
            // Coming from anywhere but -36 or -5 starts a new sequence with selection + 1 steps,
            // e.g. selection 2 makes a three-entry valueStack, and clears episode and lastIndex.
            if (eventType != -36 && eventType != -5) {
                stackSize = selection + 1;
                valueStack = new int[stackSize];
                changeState(key);
                episode = 0;
                lastIndex = 0;
                return;
            }
            // Coming back from -36 or -5 keeps the sequence and shows the selection saved for the
            // current step.
            changeState(key);
            selection = valueStack[stackTop];
            return;
        case -0x26:
            // Inside -38 this key is the confirm: data is reset and saved before returning to -3;
            // from any other state it only opens -38.
            if (eventType == -38) {
                game.resetData();
                game.saveProgress();
                changeState(-3);
                return;
            }
            changeState(key);
            return;
        case -37:
        case -22:
        case -20:
            // Outside the step states these keys are gated: -37 and -20 need InputState flag 1,
            // and -22 needs allUnlocked plus flag 1, raising dialog state 3 and stopping audio
            // first if flag 3 is not yet set; a failed gate returns without a state change.
            if (eventType != -40 && eventType != -9 && eventType != -31) {
                if (key == -22) {
                    if (game.allUnlocked()) {
                        if (InputState.isSet(1, 0)) {
                            if (!InputState.isSet(3, 0)) {
                                InputState.setState(3);
                                game.stopAudio();
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    break;
                }
                if (InputState.isSet(1, 0)) {
                    break;
                }
                return;
            }
            // Inside a step sequence the key is back: one step is popped, and below step 0 the
            // whole sequence is left for key with stackTop held at 0.
            stackTop--;
            if (stackTop < 0) {
                changeState(key);
                stackTop = 0;
                selection = 0;
                return;
            }
            // The wheel reopens from radius 0 showing the selection saved for the earlier step.
            lastTick = MonkeyCanvas.ticks;
            selection = valueStack[stackTop];
            return;
        case -36:
        case -15:
        case -5:
            // Coming from -1 the current selection is not stored, so that step keeps the value
            // saved earlier.
            if (eventType != -1) {
                valueStack[stackTop] = selection;
            }
            stackTop++;
            // When every step is filled, -15 resets stackTop and starts a level with the first
            // stored value and mode 4, while the other keys switch to key and stay on the last
            // step.
            if (stackTop == stackSize) {
                if (key != -15) {
                    changeState(key);
                    stackTop--;
                    // Returning to the state just left restores that step's saved selection; any
                    // other target starts at 0.
                    if (eventType == key) {
                        selection = valueStack[stackTop];
                    } else {
                        selection = 0;
                    }
                    return;
                }
                stackTop = 0;
                game.startLevel(0, valueStack[0], 4);
            }
            // A step that does not finish the sequence reopens the wheel for the next step at
            // selection 0.
            lastTick = MonkeyCanvas.ticks;
            selection = 0;
            return;
        case -0x22:
            // Leaves the menu by setting the engine's screen state and clearing the key mask,
            // without a changeState.
            GameEngine.screenState = 0x008D;
            GameEngine.keyMask = 0;
            game.stopAudio();
            return;
        case -0x21:
        case -1:
            // Going back from -0x0D restores the list position by looking up lastIndex's offset in
            // levelOffsets. For example, offset 10 sits at position 9. If the offset is not found,
            // selection becomes -1.
            if (eventType == -0x0D) {
                changeState(key);
                // start is the absolute index of the episode's first level, so lastIndex - start
                // is the level offset to look up.
                int start = MonkeyCanvas.startIndex(episode);
                int position = -1;

                int i = 0;
                while (i < levelOffsets.length) {
                    if (levelOffsets[i] == lastIndex - start) {
                        position = i;
                        break;
                    }
                    i++;
                }

                selection = position;
                return;
            }
            // From any other state the selection is taken as the episode, and the list opens only
            // when canEnter reports false for it.
            episode = selection;

            if (!game.canEnter(episode)) {
                // The overlay session is switched to the chosen episode before the state changes.
                ScreenDrawer.switchSession(screenWidth, screenHeight, episode, false);
                changeState(key);
            }
            return;
        case -0x1E:
            // Deleting clears the current slot and steps back one, stopping at 0, so the next
            // character goes into the freed slot.
            inputBuffer[bufferLen] = 0;
            bufferLen--;

            if (bufferLen < 0) {
                bufferLen = 0;
            }
            return;
        case -0x1D:
            if (eventType == -0x19) {
                // The character is kept only when leaving state -0x19; other states pass through
                // unchanged.
                selectedCharacter = selection;
            }
            changeState(key);
            return;
        case -0x1B: // 执行当前选项对应的目标状态
            // Index 11 + 3 * selection is the option's id and the next index its target, e.g.
            // selection 2 reads index 18; the recursive call then runs that target's own case.
            handleKey(stateRows[stateIndex][11 + 3 * selection + 1]);
            return;

        case -0x1A:
            // Each confirm keeps the shown character and moves on; entry continues until a sixth
            // character is confirmed or the end item 37 is chosen.
            bufferLen++;
            if (bufferLen < 6 && selection != 37) {
                return;
            }
            // bufferLen is held at 5 after finishing, and index 6 of the 7-byte buffer is never
            // written, so it stays 0.
            bufferLen = 5;
            changeState(-23);
            // The name is stored with the current race mode and points before the buffer is
            // dropped; drawState makes a fresh buffer the next time name entry is shown.
            game.addRank(Racer.raceMode, Racer.points, inputBuffer);
            // Set after changeState(-23), which would reset it to 0, so the ranking wheel opens on
            // the race mode just played.
            selection = Racer.raceMode;
            game.saveProgress();
            inputBuffer = null;
            return;
        case -0x15:
            // Sets up paged text starting at item 226 with 239 as the upper bound, then falls to
            // the shared changeState.
            rowLimit = 226;
            rowBottom = 239;
            rowTop = rowLimit;
            resetScroll();
            break;
        case -0x13:
            episode = selection;
            // The level starts only when canEnter reports false; valueStack[0] is read, so a step
            // sequence must have filled it first.
            if (!game.canEnter(selection)) {
                int start = MonkeyCanvas.startIndex(episode);
                if (selection == 3) {
                    start = actionCodes[0];
                    pendingUpload = true;
                }
                // Selection is cleared before the level starts so the menu reopens on its first
                // option.
                selection = 0;
                game.startLevel(start, valueStack[0], 2);
                return;
            }
            return;
        case -0x11:
            if (eventType == -7) {
                // Cancel in sound settings puts soundOn back to savedSoundOn, the value saved when
                // the screen opened, because updateState already applied each choice while
                // scrolling.
                if (!(MonkeyCanvas.soundOn = savedSoundOn)) {
                    game.stopAudio();

                } else {
                    game.playMenuMusic();
                    game.playLoop();
                }
            } else if (eventType == -14) {
            } else if (eventType == -2) {
                // Cancel in music settings restores the mode saved in savedMusicMode when the
                // screen opened.
                game.setMusicMode(savedMusicMode);
                game.stopAudio();
                game.playLoop();
            }
            // Each cancel returns to -3; for -14 nothing else is undone.
            changeState(-3);
            return;
        case -0x0D:
            selection = 0;
            // Starts the level chosen under -10 with the kept character and mode 1.
            game.startLevel(lastIndex, selectedCharacter, 1);
            return;
        case -0x0B:
            // Only option 1 inside -0x0B ends the game, after all audio is stopped; from
            // elsewhere, or with another option, it just switches state.
            if (eventType != -0x0B || selection != 1) {
                changeState(key);
            } else {
                AudioPlayer.stopAll();
                game.exitGame();
            }
            return;

        case -10:
            try {
                Racer.points = 0;

                // levelOffsets maps the shown position to a level offset. Positions 5 to 9 map to 6
                // to 10, and position 10 maps to 5.
                int idx = levelOffsets[selection];
                lastIndex = idx + MonkeyCanvas.startIndex(episode);

                // An unlocked level chosen outside -1 while InputState flag 1 is set goes to -13
                // first; its -0x0D path then starts lastIndex with mode 1.
                boolean toChallenge = game.isUnlocked(lastIndex) && eventType != -1 && InputState.isSet(1, 0);
                if (toChallenge) {
                    changeState(-13);
                    return;
                }

                // The flags below decide whether the level may start; idx 6 passes toResult when
                // either of the two previous indexes is unlocked, because idx 5 sits outside the
                // regular chain and is tested on its own.
                boolean removeTrial = (idx >= 11) && (!game.canEnterBonus() || InputState.isSet(2, 0))
                        && idx != 14;
                boolean toResult = (idx < 0x0B) && (idx != 5) && (idx == 0 || game.isUnlocked(lastIndex - 1)
                        || idx == 6 && game.isUnlocked(lastIndex - 2));
                boolean removeChallenge = idx == 5 && (game.isUnlocked(lastIndex) || InputState.isSet(2, 0))
                        || idx == 14 && ((!game.canEnterBonus() && game.isUnlocked(lastIndex)) || InputState.isSet(2, 0));
                // Level index 6 never starts while InputState flag 1 is clear, whatever the other
                // flags say.
                boolean skipRemove = lastIndex == 6 && !InputState.isSet(1, 0);

                boolean toExit = removeTrial || toResult || removeChallenge || game.disabled;
                if (skipRemove) {
                    toExit = false;
                }

                if (toExit) {
                    // From -1 the level starts at once with mode 3 and the first step value.
                    if (eventType == -1) {
                        selection = 0;
                        game.startLevel(lastIndex, valueStack[0], 3);
                        return;
                    }

                    // With flag 0 set and flag 1 clear, dialog state 1 is raised and audio stopped
                    // instead of starting the level.
                    if (InputState.isSet(0, 0) && !InputState.isSet(1, 0)) {
                        InputState.setState(1);
                        game.stopAudio();
                        return;
                    }

                    selection = 0;
                    game.startLevel(lastIndex, selectedCharacter, 0);
                }
                return;
            } catch (Throwable err) {
                err.printStackTrace();
                return;
            }
        case -7:
            if (eventType == -7) {
                // lastSoundOn keeps the previous soundOn value, so the music restarts only when
                // sound is switched from off to on.
                lastSoundOn = MonkeyCanvas.soundOn;
                game.setSoundEnabled(selection == 0);
                game.saveProgress();
                if (!MonkeyCanvas.soundOn) {
                    game.stopAudio();
                } else if (MonkeyCanvas.soundOn != lastSoundOn) {
                    game.playMenuMusic();
                    game.playLoop();
                }
                // The confirmed setting is saved before returning to -3.
                changeState(-3);
            } else {
                changeState(key);
                savedSoundOn = MonkeyCanvas.soundOn;
                // Option 0 is the music (soundOn) and option 1 the effects instead.
                selection = MonkeyCanvas.soundOn ? 0 : 1;
            }
            return;
        case -4:
            rowLimit = 222;
            rowBottom = 223;
            rowTop = rowLimit;
            resetScroll();
            break;
        case -2:
            if (eventType == -2) {
                // Confirming applies the selected mode, restarts the loop and returns to -3.
                game.setMusicMode(selection);
                game.stopAudio();
                game.playLoop();
                changeState(-3);
                return;
            }
            changeState(key);
            // Saves the mode at entry in both selection and savedMusicMode, so that cancel can
            // restore it.
            savedMusicMode = MonkeyCanvas.musicMode;
            selection = MonkeyCanvas.musicMode;
            return;
        default:
            break;
        }
        changeState(key);
    }

    /**
     * 重置分页文本的滚动位置和历史记录，起始行设为 rowLimit。
     */
    private void resetScroll() {
        // Clears the page history and starts at rowLimit, so callers must set rowLimit and
        // rowBottom first.
        pageCount = 0;
        historyCount = 0;
        rowOffset = 0;
        rowTop = rowLimit;
    }

    /**
     * 切换到新状态，并额外：
     * - 目标状态与当前状态不同时重置计时和选项
     * - 进入 -0x1A 且已有输入缓冲区时选中结束项
     * - 为每个选项计算图标类型（cellTypes）
     * @param code 目标状态
     */
    public final void changeState(int code) {
        // The row is compared before super.changeState switches it, so re-entering the same state
        // keeps the selection and the wheel radius.
        if (stateRows[stateIndex][0] != code) {
            lastTick = MonkeyCanvas.ticks;
            selection = 0;
        }
        super.changeState(code);
        // Read after the switch, so nextState is the row for code.
        int[] nextState = stateRows[stateIndex];
        // Returning to name entry with a buffer still held highlights the end item, 37.
        if (code == -0x1A && inputBuffer != null) {
            selection = 37;
        }
        // Each option id is looked up in cellTypeIds and the row it is found in becomes its icon,
        // e.g. id 258 is in row 10 and gets frame 10; an id in no row gets 0, and since only the
        // inner loop breaks, a later matching row would win.
        int count = nextState[8];
        cellTypes = new int[count];
        for (int i = 0; i < count; i++) {
            int optionId = nextState[11 + i * 3];
            int type = 0;
            for (int j = 0; j < cellTypeIds.length; j++) {
                for (int k = 0; k < cellTypeIds[j].length; k++) {
                    if (cellTypeIds[j][k] == optionId) {
                        type = j;
                        break;
                    }
                }
            }
            cellTypes[i] = type;
        }
    }

    /**
     * Runs once per frame with the pressed key mask and the current row; returning false means
     * this method handled the frame's input itself.
     */
    protected final boolean updateState(int key, int[] state) {
        // 有等待中的确认框时，根据按键确认或取消
        if (InputState.hasPending()) {
            // Action 1 resumes. Action 2 also clears the pending dialog. In every case the engine
            // restarts with dirty set, and the key is consumed.
            switch (InputState.takeAction(GameEngine.keyMask)) {
            case 1:
                game.resumeAudio();
                InputState.reset();
                break;
            case 2:
                InputState.clearPending();
                game.resumeAudio();
                InputState.reset();
                break;
            }
            GameEngine.resetInput();
            GameEngine.dirty = true;
            GameEngine.requestRepaint(true);

            return false;
        }
        int drawType;
        // A key equal to comboKeys is the press already checked, so holding a key counts once.
        if (!game.disabled && GameEngine.keyActive == 1 && key != comboKeys) {
            // Each press has to match the next mask in comboMasks. Completing all 9 sets
            // game.disabled, and a press that misses restarts the sequence from the first mask.
            // This is checked only while not disabled and on a fresh press (keyActive 1).
            if ((key & comboMasks[comboCount]) > 0) {
                if (++comboCount > comboMasks.length - 1) {
                    game.disabled = true;
                }
            } else {
                comboCount = 0;
            }
        }
        // A press is remembered only on the frame it arrives, so releasing or reusing it lets the
        // same key count again.
        comboKeys = GameEngine.keyActive == 1 ? key : 0;

        // Any key clears the canvas's rendered flag.
        if (GameEngine.keyMask > 0 || game.rendered) {
            game.rendered = false;
        }
        optionCount = state[8];
        drawType = state[9];
        int eventType = state[0];

        if (drawType != -8) {
            leftKeyShown = true;
        }

        // On the main menu's first option, key 256 or 16 with flag 0 set and flag 1 clear consumes
        // the dialog input and stops audio instead of moving.
        if (eventType == -16 && selection == 0 && (MonkeyCanvas.isKeyHeld(256)
                || MonkeyCanvas.isKeyHeld(16))
                && !InputState.isSet(1, 0) && InputState.isSet(0, 0)) {
            InputState.consume();
            game.stopAudio();
            return false;
        }

        // Once isInForum reports false the forum and score-view states fall back, to -0x10 and
        // -0x2A.
        if (!game.isInForum() && eventType == -0x2C) {
            changeState(-0x10);
            return false;
        }

        if (!game.isInForum() && eventType == -0x2B) {
            changeState(-0x2A);
            return false;
        }

        if (eventType == -0x29 && (game.isPayIdle() || game.isTimedOut())) {
            changeState(-0x2A);
            game.resetPayState();
            return false;
        }

        // Checks the upload's outcome: idle or out of the forum leads to the status state -0x2F,
        // and a timeout also sets a failure message and resets the payment state.
        if (eventType == -0x2E) {
            System.out.println("" + game.isInForum());
            if (game.isPayIdle() || !game.isInForum()) {
                changeState(-0x2F);
                return false;
            } else if (game.isTimedOut()) {
                changeState(-0x2F);
                game.setStatusText("网络故障，上传失败");
                game.resetPayState();
                return false;
            }
        }

        switch (drawType) {
        case -0xA: // 排行榜上下滚动
            if (game.payItems != null) {
                if (GameEngine.keyActive == 1) {
                    if (MonkeyCanvas.isKeyHeld(1)
                    && !MonkeyCanvas.isKeyHeld(5)
                    && !MonkeyCanvas.isKeyHeld(9)) {
                        scrollPos--;
                    } else if (MonkeyCanvas.isKeyHeld(2)
                            && !MonkeyCanvas.isKeyHeld(6)
                            && !MonkeyCanvas.isKeyHeld(10)) {
                        scrollPos++;
                    }
                }
                // With fewer than 10 rows, length - 10 is negative, e.g. 7 rows gives -3, so the
                // second check puts scrollPos back to 0.
                if (scrollPos < 0) {
                    scrollPos = 0;
                } else if (scrollPos > game.payItems.length - 10) {
                    scrollPos = game.payItems.length - 10;
                }
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
            }
            break;

        case -8: // 分页文本翻页
            // Key 512 leaves paged text for the main menu.
            if (MonkeyCanvas.isKeyHeld(512)) {
                changeState(-16);
            } else {
                TextSource item = ItemTable.strings[rowTop + 1];
                if (GameEngine.keyActive == 1) {
                    // Key 8 pages forward: the current position is pushed onto the history only
                    // when there is more to show, using the same test as the forward arrow in
                    // drawState.
                    if (MonkeyCanvas.isKeyHeld(8)
                    && !MonkeyCanvas.isKeyHeld(10)
                    && !MonkeyCanvas.isKeyHeld(9)) {
                        lastAnimTick = MonkeyCanvas.ticks;

                        int measured = sprites[0].measureText(item.getText());
                        if (rowTop + 2 < rowBottom || rowTop + 1 == rowBottom
                        && pageCount < measured) {
                            pageHistory[historyCount][0] = rowOffset;
                            pageHistory[historyCount][1] = rowTop;
                            historyCount++;
                        }
                        // An unfinished item continues from where the last draw stopped; a
                        // finished one moves to the next item pair if one remains.
                        if (pageCount != measured) {
                            rowOffset = pageCount;
                        }
                        if (measured == pageCount) {
                            if (rowTop + 2 < rowBottom) {
                                rowTop += 2;
                                rowOffset = 0;
                            }
                        }

                        item = ItemTable.strings[rowTop + 1];
                        // Drawing with null graphics only works out the new pageCount for the page
                        // about to be shown.
                        pageCount = sprites[0].drawPagedText(null, 20, 53, game
                        .screenWidth()
                        - 40, 260, item.getText(), rowOffset);
                    } else if (MonkeyCanvas.isKeyHeld(4)
                            && !MonkeyCanvas.isKeyHeld(5)
                            && !MonkeyCanvas.isKeyHeld(6)) {
                        lastAnimTick = MonkeyCanvas.ticks;
                        // Key 4 restores the last pushed page, or the start of the current item
                        // when the history is empty.
                        if (historyCount > 0) {
                            historyCount--;
                            rowOffset = pageHistory[historyCount][0];
                            rowTop = pageHistory[historyCount][1];
                        } else {
                            rowOffset = 0;
                        }
                    }
                }
            }
            // keyActive is cleared so the same press is not handled again.
            GameEngine.keyActive = 0;
            return false;

        case -7: // 名字输入：38 个字符
            // The name wheel has 38 positions: 0 to 25 letters, 26 to 35 digits, 36 a space and 37
            // the end item.
            optionCount = 38;
            break;

        case -6:
            // Only option 4 has a scrolling list; leaving it resets scrollPos so the list opens at
            // its top again.
            if (selection == 4) {
                if (GameEngine.keyActive == 1) {
                    // Keys 1 and 2 scroll only when the combined codes 5, 9 or 6, 10 are not held.
                    if (MonkeyCanvas.isKeyHeld(1)
                    && !MonkeyCanvas.isKeyHeld(5)
                    && !MonkeyCanvas.isKeyHeld(9)) {
                        scrollPos--;
                    } else if (MonkeyCanvas.isKeyHeld(2)
                    && !MonkeyCanvas.isKeyHeld(6)
                    && !MonkeyCanvas.isKeyHeld(10)) {
                        scrollPos++;
                    }
                }

                if (scrollPos < 0) {
                    scrollPos = 0;
                } else if (scrollPos > counterOrder.length - 5) {
                    // counterOrder has 8 entries and 5 are visible, so scrollPos ranges from 0 to 3.
                    scrollPos = counterOrder.length - 5;
                }
            } else {
                scrollPos = 0;
            }
            break;

        case -0x05:
            optionCount = 4;
            break;

        case -0x03:
            // The level lists show all 15 offsets; other -3 screens use keys 1 and 2 to step
            // lastIndex directly.
            if (eventType == -0x21 || eventType == -1) {
                optionCount = levelOffsets.length;
            } else {
                if (GameEngine.keyActive == 1) {
                    if (MonkeyCanvas.isKeyHeld(1)) {
                        lastIndex--;
                    } else if (MonkeyCanvas.isKeyHeld(2)) {
                        lastIndex++;
                    }
                }
            }
            break;
        case -1:
            // Rows drawn as -1 show one option fewer than state[8], matching drawState.
            optionCount--;
            break;
        }
        // The main menu hides its last option while the engine is not ready; drawCurrent drops the
        // same one.
        if (eventType == -16 && !GameEngine.ready) {
            optionCount--;
        }

        // A row without options has nothing to move.
        if (optionCount == 0) {
            return true;
        }

        // Moves on a fresh press, or as auto-repeat when 150 ticks have passed since the last
        // move; a further 50 ticks are needed so the scroll animation ends first.
        if (GameEngine.keyActive == 1 || frameElapsed() > 150
        && GameEngine.keyActive == 0) {
            if (frameElapsed() > 50) {
                // Keys 256 and 512 are left to the caller.
                if (MonkeyCanvas.isKeyHeld(256)) {
                    return true;
                }

                if (MonkeyCanvas.isKeyHeld(512)) {
                    return true;
                }

                int oldSelection = selection;
                // Right moves selection up and animates with scrollDir -1; name entry wraps from
                // 37 to 0, while other wheels stop at the last option without animating.
                if (MonkeyCanvas.isKeyHeld(8)
                && !MonkeyCanvas.isKeyHeld(10)
                && !MonkeyCanvas.isKeyHeld(9)) {
                    selection++;
                    if (eventType == -0x1A) {
                        if (selection > optionCount - 1) {
                            selection = 0;
                        }
                        scrollDir = -1;
                        lastAnimTick = MonkeyCanvas.ticks;
                    } else if (selection > optionCount - 1) {
                        selection = optionCount - 1;
                    } else {
                        scrollDir = -1;
                        lastAnimTick = MonkeyCanvas.ticks;
                    }

                    GameEngine.keyActive = 0;
                } else if (MonkeyCanvas.isKeyHeld(4)
                        && !MonkeyCanvas.isKeyHeld(6)
                        && !MonkeyCanvas.isKeyHeld(5)) {
                    // Left mirrors the right move: name entry wraps from 0 to 37, other wheels
                    // stop at 0.
                    selection--;
                    if (eventType == -0x1A) {
                        if (selection < 0) {
                            selection = optionCount - 1;
                        }

                        lastAnimTick = MonkeyCanvas.ticks;
                        scrollDir = 1;
                    } else if (selection < 0) {
                        selection = 0;
                    } else {
                        scrollDir = 1;
                        lastAnimTick = MonkeyCanvas.ticks;
                    }

                    GameEngine.keyActive = 0;
                } else {
                    // With no direction key the animation stops and the frame is left to the
                    // caller.
                    scrollDir = 0;
                    lastAnimTick = MonkeyCanvas.ticks;
                    return true;
                }

                // Sound and music choices apply while scrolling, which is why cancel has to
                // restore the saved values.
                switch (eventType) {
                case -7:
                    game.setSoundEnabled(selection == 0);
                    break;
                case -2:
                    game.setMusicMode(selection);
                    game.stopAudio();
                    game.playLoop();
                    break;
                }

                // The effect plays only when the selection really changed, so pushing against an
                // end is silent.
                if (selection != oldSelection) {
                    if (eventType == -7) {
                        if (!MonkeyCanvas.soundOn) {
                            game.stopAudio();
                        } else {
                            game.playMenuMusic();
                            game.playLoop();
                        }
                    }
                    game.playEffect(5);
                }

                return false;
            }
        }
        return true;
    }

    /**
     * 绘制浮层，委托给 ScreenDrawer.currentSession。
     */
    public final void paintOverlay() {
        if (graphics == null) {
            return;
        }
        try {
            // n is computed once per call and passed to the session's draw together with the
            // canvas frame count.
            int n = ScreenDrawer.scaleFixed(0, 250, 1) + 500;
            // The session advances by the engine frame time before drawing; any exception is
            // printed so the menu still draws.
            ScreenDrawer.currentSession.update((int) GameEngine.frameTime);
            ScreenDrawer.currentSession.draw(graphics, game.frameCount, n);
            return;
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * 绘制顶部标题和两侧软键提示。
     * 有等待中的确认框时按 InputState.state 绘制对应的软键。
     */
    protected final void drawLayers() {
        int[] state;
        // Row entries 2, 3 and 5 hold the title item and the left and right soft-key items, each
        // drawn only when non-zero.
        int drawType = (state = stateRows[stateIndex])[9];
        int title = 0;

        if ((title = state[2]) != 0) {
            // The frame image sits centred at the top whenever the row has a title.
            graphics.drawImage(frameImage, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            if (drawType == -8) {

                // On paged text the title item is rowTop itself, and leftKeyShown false hides the
                // left soft key.
                title = rowTop;
                leftKeyShown = false;
            } else {
                leftKeyShown = true;
            }

            sprites[1].setAlign(1);
            sprites[1].drawItem(graphics, screenWidth >> 1, 5, title);
        }

        // A pending dialog replaces the row's soft keys: state 1 shows item 7 on the left only if
        // hasLeftKey allows it plus item 5 on the right, states 3 and 4 show item 7 on the left
        // only, and state 2 shows none.
        if (InputState.hasPending()) {
            switch (InputState.state) {
            case 1:
                if (InputState.hasLeftKey()) {
                    sprites[1].setAlign(0);
                    sprites[1].drawItem(graphics, getLeftKeyX(), getSoftKeyY(), 7);
                }
                sprites[1].setAlign(2);
                sprites[1].drawItem(graphics, getRightX(), getSoftKeyY(), 5);
                return;

            case 2:
                return;

            case 3:
                sprites[1].setAlign(0);
                sprites[1].drawItem(graphics, getLeftKeyX(), getSoftKeyY(), 7);
                return;

            case 4:
                sprites[1].setAlign(0);
                sprites[1].drawItem(graphics, getLeftKeyX(), getSoftKeyY(), 7);
                break;

            default:
                break;
            }
            return;
        }

        int label;
        // The left soft key is drawn only when leftKeyShown is set, so it stays hidden on paged
        // text.
        if ((label = state[3]) != 0 && leftKeyShown) {
            sprites[1].setAlign(0);
            sprites[1].drawItem(graphics, getLeftKeyX(), getSoftKeyY(), label);
        }

        if ((label = state[5]) != 0) {
            sprites[1].setAlign(2);
            sprites[1].drawItem(graphics, getRightX(), getSoftKeyY(), label);
        }
    }

    /**
     * 根据当前状态的绘制类型（状态行第 9 项）绘制界面主体。
     */
    protected final void drawState() {
        int[] state;
        int drawType = (state = stateRows[stateIndex])[9];
        int eventType = state[0];
        switch (drawType) {
        case -11:
            // -0x30 explains that a zero score cannot be uploaded; -0x2D asks whether to upload;
            // -0x2F shows the status text.
            if (eventType == -0x30) {
                drawPanel(graphics, 10, 90);
                drawOutlined(graphics, "您的最高得分为：" + game.score, textX, halfHeight
                - 37 + 25, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 16777215);
                drawOutlined(graphics, "不能上传", textX, halfHeight - 37 + 50, Graphics.BOTTOM | Graphics.HCENTER, 16777215,
                16777215);
                drawOutlined(graphics, "(分数由挑战模式获得)", textX, halfHeight + 37, Graphics.BOTTOM | Graphics.HCENTER, 16777215,
                16777215);
            } else if (eventType != -0x2F) {
                if (eventType == -0x2D) {
                    drawPanel(graphics, 10, 60);
                    drawOutlined(graphics, "您的最高得分为：" + game.score, textX, halfHeight - 5,
                    Graphics.BOTTOM | Graphics.HCENTER, 16777215, 16777215);
                    drawOutlined(graphics, "是否免费上传积分?", textX, halfHeight + 5, Graphics.TOP | Graphics.HCENTER,
                    16777215, 16777215);
                }
            } else {
                // 状态文字按每行 12 个字符分行
                int lineCount = (game.statusText.length() + 12 - 1) / 12;
                // Each 12-character line adds 20 to the panel; for a 14-character text, lineCount
                // is 2, the panel is 50 high and the first line is at halfHeight - 20.
                drawPanel(graphics, 10, lineCount * 20 + 10);
                int lineY = halfHeight - lineCount * 20 / 2;
                for (int k = 0; k < lineCount; k++) {
                    int start = k * 12;
                    int end = Math.min((k + 1) * 12, game.statusText.length());
                    drawOutlined(graphics, game.statusText.substring(start, end), textX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215,
                    16777215);
                    lineY += 20;
                }
            }
            break;
        case -0xA:
            // State -0x2A shows the fetched table, or a failure panel when payItems is null.
            if (eventType == -0x2A) {
                if (game.payItems == null) {
                    drawPanel(graphics, 10, 60);
                    drawOutlined(graphics, "网络故障，积分获取失败", textX, halfHeight - 10, Graphics.TOP | Graphics.HCENTER,
                    16777215, 16777215);
                    break;
                }
                drawOutlined(graphics, "排名", 25, 75, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
                drawOutlined(graphics, "得分", 90, 75, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
                drawOutlined(graphics, "QQ昵称", 180, 75, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
                // Rows scrollPos to scrollPos+9 are shown, the first at y 85.
                int y = 85 - scrollPos * 20;

                // Rows with a null name are skipped but keep their slot, so numbering follows the
                // row index.
                for (int i = scrollPos; i < game.payItems.length && i < scrollPos + 10; i++) {
                    if (game.payItems[i][1] != null) {
                        drawOutlined(graphics, "" + (i + 1), 25, y + i * 20, Graphics.TOP | Graphics.HCENTER, 0,
                        16777215);

                        drawOutlined(graphics, "" + game.payItems[i][0], 110, y + i * 20,
                        Graphics.TOP | Graphics.RIGHT, 0, 16777215);
                        drawOutlined(graphics, "" + game.payItems[i][1], 140, y + i * 20,
                        Graphics.TOP | Graphics.LEFT, 0, 16777215);
                    }
                }

                // Up and down arrows mark hidden rows above and below the ten shown.
                if (scrollPos != 0) {
                    ScreenDrawer.drawCursor(graphics, screenWidth >> 1, 50, 0, 10);
                }
                if (game.payItems != null && scrollPos + 10 < game.payItems.length) {
                    ScreenDrawer.drawCursor(graphics, screenWidth >> 1, 220, 0, 11);
                }
            } else if (eventType == -0x29) {
                drawPanel(graphics, 10, 60);
                drawOutlined(graphics, "正在获取积分...", textX, halfHeight - 10, Graphics.TOP | Graphics.HCENTER, 16777215,
                16777215);
            }
            break;

        case -8: {
            TextSource item = ItemTable.strings[rowTop + 1];
            try {
                // Drawing errors are ignored so the arrows below still appear.
                pageCount = sprites[0].drawPagedText(graphics, 20, 53,
                game.screenWidth() - 40, 260, item.getText(), rowOffset);
            } catch (Throwable e) {
            }

            // The back arrow appears once the text has left its first page.
            if (rowTop > rowLimit || rowTop == rowLimit && rowOffset != 0) {
                ScreenDrawer.drawCursor(graphics, 10, game.viewHeight() / 2, 0, 9);
            }

            int measured = sprites[0].measureText(item.getText());
            // The forward arrow uses the same test as the history push in updateState.
            if (rowTop + 2 < rowBottom || rowTop + 1 == rowBottom && pageCount < measured) {
                ScreenDrawer.drawCursor(graphics, game.screenWidth() - 10,
                game.viewHeight() / 2, 0, 8);
            }
            break;
        }

        case -7: {
            // The buffer is created lazily on the first draw of name entry.
            if (inputBuffer == null) {
                inputBuffer = new byte[7];
                bufferLen = 0;
            }
            // The highlighted character is written into the current slot every frame, so the title
            // shows the name with the candidate; the end item writes 0.
            inputBuffer[bufferLen] = (selection != 37 ? toCharCode(selection) : 0);
            drawWheelBytes(38, inputBuffer, selection, 110, 60);
            // drawItem returns the y below its text, which places item 61 under item 124 +
            // bestPlayer.
            int y = sprites[0].drawItem(graphics, textX, 180, 124 + bestPlayer);
            sprites[0].drawItem(graphics, textX, y, 61);
            break;
        }

        case -6:
            // The wheel comes first, then the ranking or statistics list for the selected option.
            drawWheel(state[8], ItemTable.strings[entryIndex(0)].getText(), selection, 110, 60);
            drawChoices();
            break;

        case -5: {
            drawWheel(4, ItemTable.strings[entryIndex(0)].getText(), selection);
            // The step prompt, item 124 + stackTop followed by item 128, is shown only in the
            // three step states.
            if (eventType != -9 && eventType != -40 && eventType != -31) {
                break;
            }

            TextRenderer c = sprites[0];
            int y = c.drawItem(graphics, game.screenWidth() >> 1, 180, 124 + stackTop);
            c.drawItem(graphics, game.screenWidth() >> 1, y, 128);
            break;
        }

        case -4: {
            drawCurrent(state);
            // When canEnter reports true, item 172 is shown; otherwise state -29 shows the
            // progress sum for the selection.
            if (game.canEnter(selection)) {
                sprites[0].drawItem(graphics, screenWidth >> 1, 180, 172);
                break;
            }
            if (eventType == -29) {
                int y = sprites[0].drawItem(graphics, screenWidth >> 1, 180, 102);
                sprites[0].drawNumber(graphics, screenWidth >> 1, y, game.sumProgress(selection), 7);
            }
            break;
        }

        case -3: {
            // The row is read again here; eventType keeps the same value.
            eventType = (state = stateRows[stateIndex])[0];

            TextRenderer c = sprites[0];

            if (eventType != -0x21 && eventType != -1) {
                break;
            }

            // The shown position is mapped through levelOffsets and then made absolute, and the
            // level name is ItemTable.strings[index + 177].
            int idx = selection;
            int index = 0;
            idx = levelOffsets[idx];
            index = idx;
            if (eventType == -0x21 || eventType == -1) {
                index += MonkeyCanvas.startIndex(episode);
            }

            TextSource entry = ItemTable.strings[index + 177];
            drawWheel(optionCount, entry.getText(), selection, 110, 60);
            c.setAlign(1);

            // The same lock test as drawCell picks items 172 and 36; otherwise -0x21 shows the
            // level's progress and -1 its record time.
            if (selection > 10 && game.canEnterBonus() && !InputState.isSet(2, 0) || (idx == 5 || idx == 14)
                    && !game.isUnlocked(index) && !game.disabled && !InputState.isSet(2, 0)) {

                int y = c.drawItem(graphics, screenWidth >> 1, 180, 172);
                c.drawItem(graphics, screenWidth >> 1, y, 36);
            } else if (eventType == -0x21) {
                int y = c.drawItem(graphics, screenWidth >> 1, 180, 176);
                c.drawNumber(graphics, screenWidth >> 1, y, game.progress[index], 6);
            } else if (game.levelRecords[index] == 0) {
                c.drawBytes(graphics, screenWidth >> 1, 180, new byte[] { 45, 45, 58, 45, 45, 46, 45, 45, 0, });
            } else {
                ScreenDrawer.drawElapsed(c, graphics, screenWidth >> 1, 180, game.levelRecords[index]);
            }
            break;
        }

        case -1: {
            int cnt = state[8];
            // One option fewer, matching the -1 count in updateState.
            cnt--;
            drawWheel(cnt, ItemTable.strings[entryIndex(0)].getText(), selection);
            break;
        }

        default:
            drawCurrent(state);
            if (eventType == -28) {
                boolean sound = InputState.isSet(1, 0);
                // One hint item per main-menu option: option 0 always uses 170, options 1 and 2
                // depend on InputState flag 1, and option 3 on allUnlocked and flag 3.
                int[] buffer = { 170, sound ? 171 : 172, sound ? 171 : 172,
                        game.allUnlocked() && !InputState.isSet(3, 0) ? 172 : 171, };
                sprites[0].drawItem(graphics, screenWidth >> 1, 180, buffer[selection]);
            }
            break;
        }

        // While game.disabled is set, item 129 is drawn at the bottom of every menu screen.
        if (game.disabled) {
            sprites[0].setAlign(1);
            sprites[0].drawItem(graphics, game.screenWidth() >> 1, game.screenHeight() - 20, 129);
        }
    }

    /**
     * 将数字索引转换为对应的字符（支持 A-Z、0-9、空格）。
     * 例如：0 → 'A', 25 → 'Z', 26-35 → '0'-'9', 36+ → 空格
     * @param idx 索引
     * @return 对应的字符编码
     */
    private static byte toCharCode(int idx) {
        byte ch;
        if (idx < 26) {
            // For example idx 2 gives 67 and idx 27 gives 49; the same codes are shown on the
            // wheel and stored in the name buffer.
            ch = (byte) (idx + 65);
        } else if (idx < 36) {
            ch = (byte) (idx + 48 - 26);
        } else {
            ch = 32;
        }
        return ch;
    }

    /**
     * 绘制当前选项对应的成绩列表。
     * - 选项不为 4：绘制该组的图标与数值
     * - 选项为 4：绘制可滚动的统计列表（每次 5 项，带翻页箭头）
     */
    private void drawChoices() {
        TextRenderer c = sprites[0];
        c.setAlign(0);

        // Other options list the ranking for that mode: a name on the left and a six-digit score
        // on the right, starting at y 160.
        if (selection != 4) {
            int cur = selection;
            int y = 180;
            y -= 20;

            for (int v = 0; v < game.rankScores[cur].length; v++) {
                c.setAlign(0);
                c.drawBytes(graphics, 40, y, game.rankNames[cur][v]);
                c.setAlign(2);
                // drawNumber returns the next y, which steps the list down.
                y = c.drawNumber(graphics, game.screenWidth() - 50, y,
                game.rankScores[cur][v], 6);
            }
            return;
        }
        int y = 180;

        // Five statistics rows are shown from scrollPos; rows 0 to 2 are drawn as clock times and
        // the rest as five-digit numbers.
        for (int i = scrollPos; i < scrollPos + 5; i++) {

            c.setAlign(0);
            c.drawItem(graphics, 10, y, counterLabels[i]);

            c.setAlign(2);
            if (i < 3) {
                y = ScreenDrawer.drawClock(c, graphics, game.screenWidth() - 10, y,
                game.counters[counterOrder[i]]);
            } else {
                y = c.drawNumber(graphics, game.screenWidth() - 10, y,
                game.counters[counterOrder[i]], 5);
            }

        }
        if (scrollPos != 0) {
            ScreenDrawer.drawCursor(graphics, screenWidth >> 1, 160, 0, 10);
        }
        // A down arrow is drawn while rows remain below, i.e. scrollPos below 3 with 8 rows.
        if (scrollPos + 5 != counterOrder.length) {
            ScreenDrawer.drawCursor(graphics, screenWidth >> 1, y + 1, 0, 11);
        }
    }

    /**
     * 绘制转盘上的单个选项。
     * @param cx 屏幕 X 坐标
     * @param cy 屏幕 Y 坐标
     * @param isActive 是否为当前选项
     * @param value 选项索引（-1 表示空位）
     */
    private void drawCell(int cx, int cy, boolean isActive, int value) {
        int drawType;
        int eventType;
        int[] state;
        drawType = (state = stateRows[stateIndex])[9];
        eventType = state[0];

        // The background frame is drawn even for empty slots, with frame 1 for the active cell.
        cellSprite.draw(graphics, cx, cy, isActive ? 1 : 0);
        // Empty slots (-1) get nothing more, and on the main menu option 6 is hidden while the
        // engine is not ready.
        if (value != -1 && (eventType != -16 || GameEngine.ready || value != 6)) {
            if (drawType == -5) {
                int offsetY = -5;
                if (isActive) {
                    // The active portrait moves by scaleFixed instead of the fixed -5 offset.
                    offsetY = ScreenDrawer.scaleFixed(0, 6, 20);
                }

                portraitSprite.draw(graphics, cx, cy + offsetY, value);
                return;
            }
            // Level list rows: offsets 5 and 14 use icon 27, offsets 11 and up icon 28, and
            // regular levels the episode icon 24 + episode with their number.
            if (eventType == -33 || eventType == -1) {
                int step = levelOffsets[value];
                if (step == 5 || step == 14) {
                    menuIconSprite.draw(graphics, cx, cy, 27);
                } else if (step >= 11) {
                    menuIconSprite.draw(graphics, cx, cy, 28);
                } else {
                    // Regular levels show frame 24+episode plus their position number value+1.
                    menuIconSprite.draw(graphics, cx, cy, 24 + episode);
                    drawMarker(cx, cy, true, value + 1);
                }
                int target = MonkeyCanvas.startIndex(episode) + levelOffsets[value];
                // Unlocked levels get the -2 marker on -33; locked ones get the -1 marker under
                // the same rules that block starting them in handleKey.
                if (game.isUnlocked(target)) {
                    if (eventType == -33) {

                        drawMarker(cx, cy, false, -2);
                    }
                } else if (game.canEnterBonus() && value > 10 && step != 14 && !InputState.isSet(2,
                        0)
                || (step == 5 || step == 14) && !game.isUnlocked(target) && !game.disabled && !InputState
                        .isSet(2, 0) || step > 0 && value < 10 && (step == 6
                ? !game.isUnlocked(target - 2)
                : !game.isUnlocked(target - 1))
                || step == 6 && !InputState.isSet(1, 0)) {
                    drawMarker(cx, cy, false, -1);
                }
                return;
            }
            // Rows without an icon entry, as in name entry, show the character for value, or item
            // 4 for the end position.
            if (cellTypes.length <= 0 || value >= cellTypes.length) {
                sprites[0].setAlign(1);
                if (value != 37) {
                    sprites[0].drawBytes(graphics, cx, cy - 8, new byte[] { toCharCode(value), 0 });
                } else {
                    sprites[0].drawItem(graphics, cx, cy - 8, 4);
                }
                return;
            }
            int newValue = cellTypes[value];
            menuIconSprite.draw(graphics, cx, cy, newValue);
            // Icons 24 to 26 stand for ids 32 to 34 and are numbered 1 to 3; the -1 marker is
            // added when canEnter reports true for that index.
            if (newValue >= 24 && newValue <= 26) {
                drawMarker(cx, cy, true, newValue - 24 + 1);
                if (game.canEnter(newValue - 24)) {
                    drawMarker(cx, cy, false, -1);
                    return;
                }
            } else if (eventType != -16) {
                if (newValue == 20 && game.allUnlocked() && !InputState.isSet(3, 0)) {

                    drawMarker(cx, cy, false, -1);
                }
                if (newValue == 28 && game.canEnterBonus()) {

                    drawMarker(cx, cy, false, -1);
                }
                if ((newValue == 17 || newValue == 16) && !InputState.isSet(1, 0)) {

                    drawMarker(cx, cy, false, -1);
                }
            }
            return;
        }
    }

    /**
     * 在选项旁绘制标记：value >= 0 绘制数字，-1 和 -2 绘制不同的标记图标。
     * @param cx 屏幕 X 坐标
     * @param cy 屏幕 Y 坐标
     * @param isActive true 时画在左侧，否则画在右侧
     * @param value 标记值（数字或 -1/-2）
     */
    private void drawMarker(int cx, int cy, boolean isActive, int value) {
        // Numbers are drawn 14 pixels left of the cell and markers 14 pixels right, both 5 pixels
        // above its centre.
        int dx = isActive ? -0xE : 14;
        if (value >= 0) {

            sprites[0].drawNumber(graphics, cx + dx, cy - 5, value, 0);
            return;
        }
        if (value == -1) {

            // The -1 marker sits 10 pixels lower than the -2 marker.
            ScreenDrawer.drawCursor(graphics, cx + dx, cy - 5 + 10, 0, 12);
            return;
        }
        if (value == -2) {

            ScreenDrawer.drawCursor(graphics, cx + dx, cy - 5, 0, 13);
            return;
        }
        return;
    }

    /**
     * 按当前状态行绘制转盘；主菜单无额外生命时少显示一项。
     * @param state 当前状态行
     */
    private void drawCurrent(int[] state) {
        // Rows without options draw no wheel at all.
        if (state[8] > 0) {
            int cnt = state[8];
            int eventType = state[0];
            // Hides the main menu's last option while the engine is not ready, matching
            // updateState.
            if (!GameEngine.ready && eventType == -16) {
                cnt--;
            }
            drawWheel(cnt, ItemTable.strings[entryIndex(0)].getText(), selection);
        }
    }

    /**
     * 绘制带标题文字的转盘。委托给 {@link #drawWheel(int, String, int, int, int)} 方法。
     * @param count 选项数量
     * @param text 标题文字
     * @param idx 当前选项索引
     */
    private void drawWheel(int count, String text, int idx) {
        // The two trailing arguments are passed as fixed values.
        drawWheel(count, text, idx, 110, 60);
    }

    /**
     * 绘制转盘：以当前选项为中心绘制 5 个选项，带滚动动画和展开效果，
     * 最后在上方绘制标题文字。
     * @param count 选项数量
     * @param text 标题文字
     * @param idx 当前选项索引
     * @param textY 未使用
     * @param titleY 未使用
     */
    private void drawWheel(int count, String text, int idx, int textY, int titleY) {
        if (count <= 0) {
            return;
        }
        drawHeader(110);
        int eventType = stateRows[stateIndex][0];

        // Each option is 1838 angle units apart in FixedMath units, so the selected option sets
        // the base angle.
        int angle = (idx + 1) * 1838;
        int totalAngle;

        // For 50 ticks after a move, an offset from FixedMath.mul that shrinks to 0 is added,
        // sliding the cells into place.
        if (frameElapsed() < 50 && scrollDir != 0) {
            int scrollAngle = FixedMath.mul(1838, (50 - frameElapsed() << 12) / 50);
            totalAngle = ((scrollAngle * -scrollDir) >> 4096) - angle;
        } else {
            totalAngle = -angle;
        }

        // The circle's centre is the bottom of the screen, so the cells lie on an arc above it.
        int centerY = game.screenHeight();

        // The radius grows with time since the last state change, up to 210.
        int radius = Math.min(elapsedTicks() / 2, 210);

        int first = idx - 2;
        // With no animation the five cells sit at -10110, -8272, -6434, -4596 and -2758 for any
        // idx, since the (idx + 1) * 1838 terms cancel; the selected third cell is always at
        // -6434.
        int current = totalAngle - 6434 + first * 1838;

        for (int col = first; col < first + 5; col++) {
            current += 1838;
            // cos and sin are scaled by 4096, hence the shift by 12 after multiplying by the
            // radius.
            int px = (FixedMath.cos(current) * radius >> 12) + (game.screenWidth() >> 1);
            int py = (FixedMath.sin(current) * radius >> 12) + centerY;

            int type = col % count;
            // Outside name entry, columns before the first option or after the last one are empty
            // slots (-1). In name entry the wheel wraps: column -1 shows the end item 37, column
            // -2 shows the space 36, and columns past optionCount show item 0.
            if (eventType != -0x1A) {
                if (col >= count || col < 0) {
                    type = -1;
                }
            } else if (col == -1) {
                type = 37;
            } else if (col > optionCount) {
                type = 0;
            } else if (col == -2) {
                type = 36;
            }

            // col % count can be negative for col below 0; such columns are already set to -1 or
            // 36 and 37 above.
            drawCell(px, py, col % count == idx, type);
        }
        if (scrollDir == 0) {
            // Side arrows are drawn only when the wheel is still, and only toward sides with more
            // options, except name entry, which wraps.
            if (idx < count - 1 || eventType == -0x1A) {
                ScreenDrawer.drawCursor(graphics, (game.screenWidth() >> 1) + 35, 110, 0, 8);
            }
            if (idx > 0 || eventType == -0x1A) {

                ScreenDrawer.drawCursor(graphics, (game.screenWidth() >> 1) - 35, 110, 0, 9);
            }
        }

        sprites[0].setAlign(1);
        // The title is drawn last, centred at y 60 over the wheel.
        sprites[0].drawString(graphics, game.screenWidth() >> 1, 60, text);
    }

    /**
     * 与 {@link #drawWheel(int, String, int, int, int)} 相同，但标题为字节编码的文字。
     * @param count 选项数量
     * @param text 标题文字（字节编码）
     * @param idx 当前选项索引
     * @param textY 未使用
     * @param titleY 未使用
     */
    private void drawWheelBytes(int count, byte text[], int idx, int textY, int titleY) {
        // A zero or negative count draws nothing.
        if (count <= 0) {
            return;
        }
        drawHeader(110);
        int eventType = stateRows[stateIndex][0];

        int angle = (idx + 1) * 1838;
        int totalAngle;

        if (frameElapsed() < 50 && scrollDir != 0) {
            int scrollAngle = FixedMath.mul(1838, (50 - frameElapsed() << 12) / 50);
            totalAngle = ((scrollAngle * -scrollDir) >> 4096) - angle;
        } else {
            totalAngle = -angle;
        }

        int centerY = game.screenHeight();

        int radius = Math.min(elapsedTicks() / 2, 210);

        int first = idx - 2;
        int current = totalAngle - 6434 + first * 1838;

        // Same layout and wrap rules as drawWheel. Only the title differs, which is drawn from
        // bytes.
        for (int col = first; col < first + 5; col++) {
            current += 1838;
            int px = (FixedMath.cos(current) * radius >> 12) + (game.screenWidth() >> 1);
            int py = (FixedMath.sin(current) * radius >> 12) + centerY;

            int type = col % count;
            if (eventType != -0x1A) {
                if (col >= count || col < 0) {
                    type = -1;
                }
            } else if (col == -1) {
                type = 37;
            } else if (col > optionCount) {
                type = 0;
            } else if (col == -2) {
                type = 36;
            }

            drawCell(px, py, col % count == idx, type);
        }
        if (scrollDir == 0) {
            if (idx < count - 1 || eventType == -0x1A) {
                ScreenDrawer.drawCursor(graphics, (game.screenWidth() >> 1) + 35, 110, 0, 8);
            }
            if (idx > 0 || eventType == -0x1A) {

                ScreenDrawer.drawCursor(graphics, (game.screenWidth() >> 1) - 35, 110, 0, 9);
            }
        }

        sprites[0].setAlign(1);
        // The title is the name buffer, drawn from bytes.
        sprites[0].drawBytes(graphics, game.screenWidth() >> 1, 60, text);
    }

    /**
     * 绘制转盘的背景图。
     * @param wheelY 转盘中心参考 Y 坐标（图片画在其上方 30 像素处）
     */
    private void drawHeader(int wheelY) {
        // The background is drawn first, 30 pixels above the wheel reference, so everything else
        // sits on top of it.
        graphics.drawImage(backgroundImage, 0, wheelY - 30, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 用两种颜色绘制文字（第二遍向右偏移 1 像素）。
     * @param g 图形上下文
     * @param s 要显示的文字
     * @param x X 坐标
     * @param y Y 坐标
     * @param anchor 锚点模式
     * @param firstColor 第一遍的颜色
     * @param secondColor 第二遍的颜色
     */
    private static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int firstColor, int secondColor) {
        // The small system font is set on every call, since callers may have changed the font.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(firstColor);
        g.drawString(s, x, y, anchor);
        g.setColor(secondColor);
        g.drawString(s, x + 1, y, anchor);
    }

    /**
     * 绘制垂直居中的圆角面板（白色外框 + 黑色内框）。
     * @param g 图形上下文
     * @param x 未使用
     * @param h 面板高度
     */
    private static void drawPanel(Graphics g, int x, int h) {
        // The panel is centred on halfHeight and, for x 10, spans the screen width minus 20.
        g.setColor(16777215);
        // The white rectangle is 1 pixel larger on every side, leaving a border around the black
        // one. It is centered vertically on halfHeight.
        g.fillRoundRect(9, halfHeight - h / 2 - 1, screenWidth - 20 + 2, h + 2, 25, 25);

        g.setColor(0);
        g.fillRoundRect(10, halfHeight - h / 2, screenWidth - 20, h, 25, 25);
    }

    static {
        // The nine masks must be matched by nine fresh presses in a row to set game.disabled.
        comboMasks = new int[] { 1, 1, 2, 2, 4, 8, 4, 8, 256 };
        counterLabels = new int[] { 105, 107, 166, 106, 108, 167, 168, 169 };
        counterOrder = new int[] { 0, 2, 5, 1, 3, 8, 6, 7 };
        // Takes the canvas's sound flag when this class is loaded.
        lastSoundOn = MonkeyCanvas.soundOn;
    }
}
