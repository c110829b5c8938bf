/*
 * Runs a grid-based first-person dungeon shooter on a fixed 128x128 full-screen canvas, driven by
 * one thread in run() that calls update() about every 120 ms and then repaints synchronously. A
 * two-level state machine routes all work: gameState picks the screen (loading, logo, main menu,
 * plot, game, help, about, settings) through matching begin, update, paint, key and end methods,
 * and inside the game mainProcIndex picks play, pause, map, items, level change, reward or ending.
 * The player and the monsters are plain int arrays indexed by role, and a small interpreter over
 * scriptData animates the weapon and the targeted monster, passing hit and damage signals back
 * through flags in scriptVars. Save data and the music setting go through record stores on the
 * midlet.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance is both the canvas and the game-loop Runnable, so the thread in run() and the UI
 * thread that delivers keys and paints share every field below; the only coordination is the
 * changingState and switchingState flags, which make input, update and paint back off while
 * resources are swapped.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Resting screen position of the weapon sprite, set in beginGame to two thirds of the view
     * width and 3 px below the view bottom; entering player state 0 snaps playerStats[6] and
     * playerStats[7] back to it.
     */
    private int playerBaseX;
    private int playerBaseY;
    /**
     * Set by requestGc and consumed by run() after update() returns, so System.gc() runs between
     * frames instead of in the middle of a state change.
     */
    private boolean gcRequested;
    private boolean resourcesLoaded;
    private boolean hasSaveGame;
    private boolean inputEnabled;
    /**
     * Becomes true after about 100 idle ticks; while true, updatePlayer sways the weapon sprite 3
     * px to either side of playerBaseX, and any player state change clears it.
     */
    private boolean idleWaiting;
    private boolean pendingExit;
    private boolean endingReady;
    private boolean plotConfirmed;
    private boolean firstFrame;
    private boolean hasSaveFlag;
    /**
     * True only when the last movePlayer call really moved or turned; a blocked step leaves it
     * false, so the step ends without the footstep sound and without dropping the current target.
     */
    private boolean stepTaken;
    private boolean menuLocked;
    private boolean levelEntered;
    private boolean monsterSpriteReady;
    private boolean moveSwitching;
    /**
     * Raised by setMainProcIndex while it frees and loads sub-screen images; paintGame, updateGame
     * and gameKey all return at once while it is set.
     */
    private boolean switchingState;
    private boolean menuConfirmed;
    /**
     * Whether the step animation is still lifting the view; movePlayer clears it for a blocked
     * step or a turn, so those play only the lowering half as a short bump.
     */
    private boolean stepRising;
    /**
     * True from the moment a move or turn is started until the step animation ends; findTarget
     * does nothing while it is set.
     */
    private boolean playerMoving;
    private boolean pauseRequested;
    boolean hudVisible;
    private boolean returnToGame;
    private boolean inBattle;
    private boolean levelTransition;
    /**
     * Asks updateGame to rebuild nearbyTiles after the current tick; set on every move, turn and
     * step.
     */
    private boolean needPathRefresh;
    private boolean playerIdle;
    private boolean startNewGame;
    private boolean hitFlag;
    private boolean targetLocked;
    private boolean plotScrollDone;
    private boolean attackActive;
    /**
     * Reload phase flag: true while the weapon sinks below the view, false once the clip has been
     * refilled and it rises again.
     */
    private boolean reloadLowering;
    private boolean bobRight;
    /**
     * Shared by the level change and the good ending: true while fadeLevel climbs, false while it
     * falls back.
     */
    private boolean fadingIn;
    private boolean transitionShown;
    private boolean textDone;
    private boolean itemMenuCancel;
    private boolean confirmPressed;
    /**
     * Row-major level grid indexed y * mapWidth + x; only the value 2 counts as floor for walking,
     * sight lines, targeting, scattering and the map screen.
     */
    private byte[] tileMap;
    /**
     * Same size as tileMap; markVisited writes 1 around each tile the player reaches, and paintMap
     * draws only floor tiles marked here.
     */
    private byte[] visitMap;
    /**
     * 5x5 window of tiles in front of the player rotated to the facing direction: row 0 is four
     * tiles ahead, row 4 the player's own row, column 2 straight ahead, columns 0 and 1 to the
     * left and 3 and 4 to the right.
     */
    private byte[][] nearbyTiles;

    // per weapon: range, damage, clip size, attack cooldown
    private final byte[][] weaponStats = {
            {0, 0, 99, 0},{1, 6, -1, 1},{2, 8, 7, 2}};

    private int titleHeight;
    private int titleWidth;
    private final int rowHeight;
    private final int itemHeight;

    /**
     * Scripts run by runScripts, one per index passed to startAnimation: 0 is started on idle, 1
     * and 2 on attack with weapon 1 or 2, and 3, 4 and 5 when the targeted monster enters states
     * 7, 6 and 8. Each begins with -10125 and a repeat count (-10121 repeats forever), holds
     * frames that each end with -10122, and ends with -10124; in a frame, -10093 n then
     * index/value pairs up to -10092 writes spriteParts[n], and -11118, -11117 and -11120 open
     * conditional blocks that -11107 closes.
     */
    private short[][] scriptData = {{-10125, -10121,
            -10123, 1, -11118, 5, 1,
            -10093, 0, 0, 13, 1,
            0, 2, 0, 3, 38, 4,
            38, 10, 0, 11, 0,
            5, -1, -10092, -11107,
            -11118, 5, 2, -10093, 0,
            0, 13, 1, -52, 2,
            -20, 3, 28, 4, 25,
            10, 0, 11, 0, 5,
            -1, -10092, -11107, -10122,
            -10124},
            {-10125, 1, -10123, 1,
                    -10100, 2, 1, -10093,
                    0, 0, 13, 1, -38,
                    2, 0, 3, 14, 4,
                    58, 10, 0, 11, 0,
                    -10092, -10122, -10123, 2,
                    -10093, 0, 1, 0,
                    2, 0, 3, 38, 4,
                    38, 10, -35, -10092,
                    -10122, -10123, 3, -10093,
                    0, 1, -52, 2, 0,
                    3, 51, 4, 20, 5,
                    15, 6, 0, 7, 0,
                    8, 50, 9, 50, 10,
                    -54, 12, 0, 13,
                    -30, -10092, -10104, 2,
                    1, -10122, -10124},
            {-10125, 1, -10123, 1,
                    -10093, 0, 5, 13,
                    6, -80, 7, -20, 8,
                    23, 9, 26, 12, -13,
                    13, -12, -10092, -11117,
                    4, 0, -10100, 3,
                    1, -10106, 4, -1,
                    -10104, 2, 1, -11107,
                    -10122, -10123, 2, -10093,
                    0, 5, -1, 10, 3,
                    11, 1, -10092, -10122,
                    -10124},
            {-10125, -10121, -10123, 1,
                    -10104, 9, 1, -11118,
                    22, 1, -10093, 1,
                    0, 9, 1, 0, 2,
                    -35, 3, 47, 4, 25,
                    5, 0, 6, -15,
                    -10092, -11107, -11118, 22,
                    2, -10093, 1, 0,
                    9, 1, -90, 2, -36,
                    3, 29, 4, 15, 5,
                    0, 6, -15, -10092,
                    -11107, -11118, 22, 3,
                    -10093, 1, 0, 9,
                    1, -11, 2, -60,
                    3, 20, 4, 10, 5,
                    0, 6, -15, -10092,
                    -11107, -10122, -10123, 2,
                    -11118, 22, 1, -10093,
                    1, 1, -47, 2, -36,
                    3, 43, 4, 19, 6,
                    -13, -10092, -11107, -11118,
                    22, 2, -10093, 1,
                    1, -62, 2, -55, 3,
                    25, 4, 13, 6, -13,
                    -10092, -11107, -11118, 22,
                    3, -10093, 1, 1,
                    0, 2, -60, 3, 11,
                    4, 10, 6, -13, -10092,
                    -11107, -10122, -10123, 3,
                    -11118, 22, 1, -10093,
                    1, 1, -46, 2, -55,
                    3, 16, 4, 18, 6,
                    -11, -10092, -11107, -11118,
                    22, 2, -10093, 1,
                    1, -31, 2, -60, 3,
                    15, 4, 15, 6, -11,
                    -10092, -11107, -11118, 22,
                    3, -10093, 1, 6,
                    -11, -10092, -10122, -10124},
            {-10125, 1, -10123, 1,
                    -10093, 1, 0, 9,
                    1, 0, 2, 0, 3,
                    57, 4, 35, 5, 0,
                    6, 0, -10092, -10122,
                    -10123, 2, -10093, 1,
                    1, -57, 2, 0, 3,
                    59, 4, 36, -10092,
                    -10104, 6, 1, -10091,
                    1, 3, 0, -10122,
                    -10124},
            {-10125, 1, -10123, 1,
                    -11118, 22, 1, -11117,
                    11, 6, -10093, 1,
                    0, 9, 1, -119, 2,
                    -36, 3, 35, 4, 25,
                    5, -2, 6, 0, -10092,
                    -11107, -11118, 11, 6,
                    -10093, 1, 0, 9,
                    1, -116, 2, 0, 3,
                    50, 4, 36, 5, -2,
                    6, 0, -10092, -11107,
                    -11107, -11118, 22, 2,
                    -10093, 1, 0, 9,
                    1, -87, 2, -55, 3,
                    23, 4, 21, 5, -2,
                    6, 0, -10092, -11107,
                    -11118, 22, 3, -10093,
                    1, 0, 9, 1, -110,
                    2, -61, 3, 16, 4,
                    13, 5, -2, 6, 0,
                    -10092, -11107, -10122, -10123,
                    2, -10093, 1, 5, 2,
                    6, 3, -10092, -10122,
                    -10123, 3, -10093, 1,
                    5, 2, 6, 6,
                    -10092, -10122, -10124}};

    /**
     * Wrapper of the current paint Graphics from DirectUtils, used only to draw images mirrored
     * with the DirectGraphics FLIP_HORIZONTAL flag, so the right half of the scene reuses
     * left-side art.
     */
    private DirectGraphics directGraphics;
    private boolean exitRequested;
    private Graphics graphics;
    private int lastMenu;
    /**
     * Screen id: 1 loading, 2 logo, 3 main menu, 4 plot, 5 game, 6 help, 7 about, 8 settings;
     * static, and changed only through setGameState.
     */
    public static int gameState = 0;
    /**
     * Screen active before the last setGameState; settings, help and about return to it, which
     * sends them back to either the main menu or the paused game.
     */
    public static int prevGameState = 0;
    /**
     * Slot table for every image: 0-1 logos, 2-5 title art, 7 dim mask, 8 corridor background,
     * 11-12 health bar, 13 weapons, 14 crosshair, 16 digit strip, 17-18 walls, 19 bullet icon,
     * 20-23 item and pause menus, 24 failure picture; slots are nulled when their screen ends.
     */
    private Image[] images;
    private Image loadingImage;
    private Image backBuffer;
    private int listScroll;
    /**
     * Target frame length in milliseconds; run() waits for whatever remains of it after update().
     */
    private int frameDelay;
    /**
     * Last pressed key translated into the internal code set by keyPressed; static, and
     * keyReleased passes this value rather than the released code to the key handlers.
     */
    private static int lastKey = -1;
    /**
     * Bit set describing a pending reward: 1 adds health items, 0x40 adds reserve ammo for weapon
     * 2, 8 grants weapon 2; dropReward sets it and the reward screen applies and clears it.
     */
    private long rewardFlags;
    private String[] menuItems;
    private Graphics backGraphics;
    private Main midlet = null;
    private boolean settingsConfirmed;
    private boolean musicOn;
    /**
     * Per-column height in pixels of the red curtain on the death screen, one entry per screen
     * column, allocated when ending state 8 starts with endState 0.
     */
    private int[] fadeColumns;
    /**
     * Per-slot item stock: slot 0 counts health items, slots 1 and 2 hold reserve ammo for those
     * weapons, and -1 means the weapon is not owned.
     */
    private int[] itemCounts;
    /**
     * Clip contents remembered per weapon while it is not held; the live clip of the held weapon
     * is scriptVars[4] and is copied back on weapon switch and on save.
     */
    private int[] subItemCounts;
    // 0 hp, 1 state, 2 facing, 3 weapon, 4 map x, 5 map y, 6 sprite x, 7 sprite y, 8 attack animation
    private int[] playerStats;
    /**
     * tickCount at which the last attack animation finished; setPlayerState compares against it to
     * enforce each weapon's cooldown.
     */
    private int lastAttackTick;
    /**
     * Center of the target monster's sprite on screen, computed by computeAimPoint and used by
     * updateCrosshair as the goal for auto-aim.
     */
    private int aimTargetX;
    private int aimTargetY;
    private int tryCount;
    private int moveTicks;
    private int attackTicks;
    private int flashTicks;
    /**
     * Output of isWalkable: the monster slot that blocked the tile, or -1 when a wall blocked it
     * or the tile was free.
     */
    public int hitMonsterIndex;
    private int fadeMax;
    private int fadeProgress;
    private int monsterCount;
    // per monster: 0 state, 1 previous state, 2 type, 3 distance, 4 hp, 5 map x, 6 map y, 7 state ticks, 8 screen x, 9 screen y
    private int[][] monsters;
    private int spawnTimer;
    private int blockEnds;
    private int endState;
    private int selectedTarget;
    private int level;
    private int rewardAmount;
    /**
     * Counters used by runScripts and skipBlock to pair opened conditional blocks with their
     * -11107 ends; both are reset to 0 at the start of each frame and whenever a block closes.
     */
    private int blockDepth;
    private int selectedSlot;
    private int loadProgressMax;
    private int loadProgress;
    private int lastTick;
    private int combatTicks;
    /**
     * Sub-screen inside gameState 5: 0 play, 1 pause menu, 3 map, 5 item menu, 6 level change, 7
     * reward box, 8 ending; -1 only before the first setMainProcIndex call.
     */
    private int mainProcIndex;
    private int mapHeight;
    private int mapWidth;
    private int selectedMenuItem;
    private int monstersKilled;
    private int aliveMonsters;
    /**
     * Step animation phase, reset to -5 at rest; it rises by 2 per tick above 0 and then falls by
     * 2 until below -5, which ends the step.
     */
    private int stepPhase;
    /**
     * Vertical offset added to monster sprites and hit boxes during a step, so the world appears
     * to bob while the weapon moves the opposite way.
     */
    private int viewBob;
    private int stepCount;
    private int exitX;
    private int exitY;
    /**
     * Movement or action requested by a key press (1 forward, 2 back, 3 and 4 turn, 5 and 6
     * strafe, 7 attack, 8 reload) and applied by updatePlayer at the next idle tick; key release
     * resets it to -1.
     */
    private int pendingAction;
    private int hitTimer;
    /**
     * Player state before the most recent setPlayerState call; the call clears inputEnabled when
     * leaving state 0.
     */
    private int previousPlayerState;
    private int textHeight;
    private int pendingDamage;
    /**
     * Pixels the plot text has scrolled up; the text starts below the visible area and stops once
     * this reaches textHeight.
     */
    private int textScroll;
    private int pauseMenuIndex;
    /**
     * Crosshair position before recoil; updateCrosshair drifts it toward a rest point or the aim
     * point, and checkHit tests crosshair plus shake against the target's box.
     */
    private int crosshairX;
    private int crosshairY;
    /**
     * Recoil offset added to the crosshair; a firing tick kicks shakeY up by 5 px to at most -20
     * and then adds random sideways jitter, and otherwise both decay by 1 px per tick.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Multi-purpose tick counter: text reveal on the level change, closing black bars on the good
     * ending, and the credits scroll position.
     */
    private int fadeCounter;
    private int targetX;
    private int targetY;
    private int cacheX;
    private int moveSteps;
    private int viewHeight;
    private int viewWidth;
    private int cacheHeight;
    private int cacheWidth;
    private int scrollSpeed;
    /**
     * Depth of active setPlayerState calls, which nest when a refused attack or reload falls back
     * to state 0; updatePlayer does nothing while it is non-zero.
     */
    private int stateChangeDepth;
    private int logoIndex;
    /**
     * Gray level used for story text (0 to 250 or 255) during the level change and the good
     * ending, and a delay counter on the reward box.
     */
    private int fadeLevel;
    private int cacheY;
    private int menuCursor;
    private int selectedSubSlot;
    private int scriptSkip;
    private int idleCounter;
    private int progressBarLen;
    private int fadeTarget;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private boolean inputLocked;
    /**
     * Static guard raised for the whole of setGameState; keyPressed, keyReleased and update return
     * at once and paint shows only the loading picture while it is set.
     */
    private static boolean changingState = false;
    public static int sessionId = -1;
    private Random random;
    /**
     * Frame counter used for blinking and timing; most update methods wrap it to 0 once it reaches
     * 9999.
     */
    private int tickCount = 0;
    private boolean running;
    private short[] scriptStack;
    private int screenHeight;
    private int screenWidth;
    /**
     * Two script players, slot 0 for the weapon and slot 1 for the targeted monster: [0] running,
     * [1] initialized, [2] running script, [3] read position, [4] repeats left, [5] requested
     * script, [6] requested start position, [7] last -10123 operand, [8] loop count.
     */
    private int[][] animations;
    /**
     * Sprite geometry written by the scripts: entry 0 for the weapon (14 values) and entry 1 for
     * the monster (7 values); value 0 is the image slot, 1-2 the source offset, 3-4 the width and
     * height, and the rest further offsets.
     */
    private int[][] spriteParts;
    /**
     * Lines loaded from the midlet: 0 plot, 1 help, 2 about, 3 good-ending credits; each is nulled
     * again when its screen ends.
     */
    private String[][] textPages;
    private String storyText;
    /**
     * Shared register file between Java and the scripts: 2 player-shot flag, 3 weapon slot
     * stopped, 4 ammo in clip, 5 held weapon, 6 monster-strike flag, 8 monster-hurt flag, 11
     * monster's previous state, 21 target slot, 22 target distance, 23 target type, 24 slot hit by
     * the last shot.
     */
    private int[] scriptVars;

    /**
     * Only records defaults and reads the saved music flag; the screen size is fixed at 128x128
     * and the game itself is set up later by beginGame.
     */
    public GameCanvas(Main midlet) {
        super();
        lastMenu = -1;
        random = new Random();
        images = new Image[25];
        loadingImage = null;
        spriteParts = new int[2][];
        animations = new int[2][9];
        scriptVars = new int[30];
        loadProgressMax = 0;
        loadProgress = 0;
        selectedMenuItem = 0;
        combatTicks = 0;
        menuLocked = false;
        menuConfirmed = false;
        hasSaveGame = false;
        attackTicks = 0;
        flashTicks = 0;
        moveTicks = 0;
        monsterCount = 0;
        tryCount = 0;
        mapPixelHeight = 0;
        menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u5b9a",
                "\u5173\t   \u4e8e", "\u6e38\u620f\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"};
        scrollSpeed = 1;
        pendingDamage = 0;
        textScroll = 0;
        selectedSubSlot = 0;
        levelTransition = false;
        plotConfirmed = false;
        plotScrollDone = false;
        backBuffer = null;
        backGraphics = null;
        pendingAction = -1;
        firstFrame = true;
        switchingState = false;
        level = 1;
        playerStats = new int[9];
        tileMap = null;
        visitMap = null;
        nearbyTiles = null;
        scriptStack = null;
        mapHeight = 0;
        mapWidth = 0;
        fadingIn = false;
        transitionShown = false;
        storyText = null;
        fadeCounter = 0;
        itemCounts = new int[]{0, -1, -1};
        subItemCounts = new int[]{0, 0, 0};
        selectedTarget = 0;
        stepCount = 0;
        returnToGame = false;
        confirmPressed = false;
        itemMenuCancel = false;
        mainProcIndex = -1;
        pauseMenuIndex = 0;
        selectedSlot = 0;
        needPathRefresh = true;
        hitFlag = false;
        this.inputEnabled = true;
        startNewGame = true;
        stepPhase = -5;
        viewBob = 0;
        playerMoving = false;
        playerIdle = false;
        stepRising = true;
        inBattle = false;
        resourcesLoaded = false;
        pendingExit = false;
        monsters = new int[10][11];
        lastTick = 0;
        hitTimer = 0;
        fadeTarget = 0;
        mapPixelWidth = 0;
        progressBarLen = 0;
        fadeLevel = 0;
        fadeColumns = null;
        endingReady = false;
        monsterSpriteReady = false;
        levelEntered = false;
        hasSaveFlag = false;
        endState = 0;
        targetLocked = false;
        inputLocked = false;
        moveSwitching = false;
        attackActive = false;
        previousPlayerState = -1;
        bobRight = true;
        reloadLowering = true;
        idleWaiting = false;
        lastAttackTick = 0;
        idleCounter = 0;
        pauseRequested = false;
        stateChangeDepth = 0;
        rewardFlags = 0L;
        rewardAmount = 0;
        spawnTimer = 0;
        monstersKilled = 0;
        aliveMonsters = 0;
        hitMonsterIndex = -1;
        stepTaken = false;
        hudVisible = true;
        listScroll = 0;
        textDone = false;
        itemHeight = 12;
        this.rowHeight = 15;
        blockDepth = 0;
        blockEnds = 0;
        exitRequested = false;
        running = true;
        frameDelay = 120;
        graphics = null;
        directGraphics = null;
        gcRequested = false;
        textPages = new String[4][];
        this.midlet = midlet;
        titleWidth = 128;
        titleHeight = 128;
        screenWidth = 128;
        screenHeight = 128;
        cacheWidth = 128;
        cacheHeight = 128;
        // A missing loading picture leaves loadingImage null; paint during a state change and
        // paintLevelIntro draw it without a null check.
        try {
            this.loadingImage = Image.createImage("/res/loading.png");
        } catch (Exception e) {
        }
        // Record 1 holds a single byte written by run() on exit; a value above 0 turns
        // midlet.musicOn on.
        byte[] settings = this.midlet.loadRecord(true, 1);
        if (null != settings) {
            this.midlet.musicOn = (settings[0] > 0);
        }
        // Enters the loading screen at once, so the first update() already advances the progress
        // bar.
        setGameState(1);
    }

    /**
     * Defers collection to the game loop rather than calling System.gc() in the middle of the
     * caller's work.
     */
    private void requestGc() {
        gcRequested = true;
    }

    // true if the tile is floor and no monster stands on it; a blocking monster is left in hitMonsterIndex
    private boolean isWalkable(int x, int y) {
        hitMonsterIndex = -1;
        // Walls and any non-floor value reject the tile before monsters are checked, so
        // hitMonsterIndex stays -1 for a wall.
        if (tileMap[y * mapWidth + x] != 2) {
            return false;
        }
        // Free slots (state 0) never block; every other state, including a dying monster, does.
        for (int index = 0; index < 10; index++) {
            if (monsters[index][0] != 0 && monsters[index][5] == x && monsters[index][6] == y) {
                hitMonsterIndex = index;
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps the held weapon while keeping each weapon's clip: the old clip goes to subItemCounts,
     * the new weapon's clip is loaded into scriptVars[4], and its attack script index is put in
     * playerStats[8]. Choosing the held weapon again does nothing.
     */
    private void switchWeapon(int weapon) {
        if (weapon != playerStats[3]) {
            // Must run before playerStats[3] changes, because it files the live clip under the
            // weapon being put away.
            subItemCounts[playerStats[3]] = scriptVars[4];
            playerStats[3] = weapon;
            scriptVars[5] = weapon;
            scriptVars[4] = subItemCounts[weapon];
            switch (playerStats[3]) {
                case 1:
                    // Weapon 1 always comes back with a clip of 1, so it never triggers the
                    // automatic reload in updatePlayer.
                    scriptVars[4] = 1;
                    playerStats[8] = 1;
                    break;
                case 2:
                    playerStats[8] = 2;
                    break;
                default:
                    break;
            }
            // Resetting to 0 lets the new weapon fire at once, since the cooldown test compares
            // tickCount with this value.
            lastAttackTick = 0;
            // Restarts the idle script so the weapon sprite switches to the new weapon's frames on
            // the next runScripts pass.
            startAnimation(0, 0, 0);
            requestGc();
        }
    }

    /**
     * Decides whether a shot hits the current target: the monster must be within the held weapon's
     * range and the shaken crosshair point must lie inside the monster's sprite box, the same box
     * paintTargetMonster clips to. The hit slot is stored in scriptVars[24], which stays -1 on a
     * miss or when there is no target.
     */
    private boolean checkHit() {
        scriptVars[24] = -1;
        if (scriptVars[21] != -1) {
            byte range = weaponStats[playerStats[3]][0];
            int type = monsters[scriptVars[21]][2];
            int[] part = spriteParts[type];
            if (monsters[scriptVars[21]][3] <= range) {
                System.out.println("[2233]CorrectHit");
                int hitX = shakeX + crosshairX;
                int hitY = shakeY + crosshairY;
                // Box left and top follow paintTargetMonster: the sprite hangs centered on the
                // monster's screen x with its bottom at screen y, moved by the part offsets and
                // the current view bob.
                int left = monsters[scriptVars[21]][8] - part[3] / 2 + part[5];
                int top = monsters[scriptVars[21]][9] - part[4] + part[6] + viewBob;
                int width = part[3];
                int height = part[4];
                if (hitX >= left && hitX <= left + width && hitY >= top && hitY <= top + height) {
                    scriptVars[24] = scriptVars[21];
                }
            }
        } else {
            System.out.println("[2278]cannot find enemy");
        }
        return scriptVars[24] != -1;
    }

    /**
     * Rolls a drop when a monster dies. After a 50% chance, a second 50% roll gives 2 health
     * items; otherwise an owner of weapon 2 gets 20 rounds with 70% chance, and a player without
     * it gets 1 health item. Any result opens the reward box.
     */
    private final void dropReward() {
        // The generator is reseeded from the clock, and with twice the clock for the second roll,
        // so the outcome depends on the millisecond of the kill.
        random.setSeed(now());
        if (Math.abs(random.nextInt() % 100) < 50) {
            random.setSeed(now() * 2L);
            if (Math.abs(random.nextInt() % 100) < 50) {
                rewardFlags = 1L;
                rewardAmount = 2;
            } else if (itemCounts[2] >= 0) {
                if (Math.abs(random.nextInt() % 100) < 70) {
                    rewardFlags = 64L;
                    rewardAmount = 20;
                }
            } else {
                rewardFlags = 1L;
                rewardAmount = 1;
            }
        }
        // A reward left unclaimed from before also reopens the box, because only the reward screen
        // clears rewardFlags.
        if (rewardFlags != 0L) {
            setMainProcIndex(7);
        }
    }

    // true if the monster stands in line with the player with only floor between them
    private boolean canSeePlayer(int index) {
        int[] monster = monsters[index];
        int stepX = 0;
        int stepY = 0;
        // Monsters only see along a row or column; a diagonal offset never counts as sight.
        if (monster[5] != playerStats[4] && monster[6] != playerStats[5]) {
            return false;
        }
        if (monster[5] == playerStats[4]) {
            monster[3] = Math.abs(monster[6] - playerStats[5]);
            // The current target skips the wall scan and is always treated as visible, though its
            // distance in monster[3] is still refreshed.
            if (scriptVars[21] == index) {
                return true;
            }
            stepY = monster[6] > playerStats[5] ? -1 : 1;
        } else {
            monster[3] = Math.abs(monster[5] - playerStats[4]);
            if (scriptVars[21] == index) {
                return true;
            }
            stepX = monster[5] > playerStats[4] ? -1 : 1;
        }
        // Only tiles strictly between monster and player are tested; at distance 1 the loop does
        // not run, so an adjacent monster always sees the player.
        for (int distance = 1; distance < monster[3]; distance++) {
            if (tileMap[(monster[6] + distance * stepY) * mapWidth + monster[5] + distance * stepX] != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the whole screen with an RGB color after widening the clip, since earlier drawing may
     * have left a small clip behind.
     */
    private void clearScreen(int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void clearScreenWhite() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills every free slot of the 10 with a fresh monster of type 1 in wait state 7 and 32 hit
     * points, then scatters all non-target monsters near the player. With 128 px views the sprite
     * anchor is x 64 and y 96, or y 85 on a random half of spawns once weapon 2 is owned.
     */
    private final void spawnMonsters() {
        long seed = 0L;
        for (int index = 0; index < 10; index++) {
            if (monsters[index][0] == 0) {
                aliveMonsters++;
                monsters[index][0] = 7;
                monsters[index][1] = 7;
                monsters[index][7] = 0;
                monsters[index][2] = 1;
                monsters[index][8] = viewWidth / 2;
                // itemCounts[2] below 0 means weapon 2 is not owned, which keeps every monster on
                // the lower row.
                if (itemCounts[2] < 0) {
                    monsters[index][9] = viewHeight * 3 / 4;
                } else {
                    random.setSeed(seed += now());
                    if (Math.abs(random.nextInt() % 2) == 0) {
                        monsters[index][9] = viewHeight * 3 / 4;
                    } else {
                        monsters[index][9] = viewHeight * 2 / 3;
                    }
                }
                // 32 hit points takes six hits from weapon 1 (6 damage each) or four from weapon 2
                // (8 each).
                monsters[index][4] = 32;
            }
        }
        // Scattering moves every live monster except the target, including ones that were already
        // on the map.
        scatterMonsters();
    }

    /**
     * Draws the bar centered on the screen: the frame is loadProgressMax pixels wide and the
     * filled part loadProgress pixels, so 50 of 100 fills half.
     */
    private void paintLoading() {
        graphics.setClip(0, 0, titleWidth, titleHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, titleWidth, titleHeight);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.drawString("... \u8f7d\u5165\u4e2d ...", titleWidth / 2, titleHeight / 2 - 5, 33);
        graphics.setColor(65280);
        graphics.fillRect(titleWidth / 2 - loadProgressMax / 2, titleHeight / 2, loadProgress, 5);
        graphics.setColor(0);
        graphics.drawRect(titleWidth / 2 - loadProgressMax / 2, titleHeight / 2, loadProgressMax, 5);
    }

    private void endLoading() {
        System.out.println("[647]</data_load>");
    }

    /**
     * The progress bar is simulated rather than tied to real loading; it simply counts to 100.
     */
    private void beginLoading() {
        loadProgressMax = 100;
        loadProgress = 0;
        System.out.println("[644]<data_load>");
    }

    private void loadingKey(int key, int released) {
    }

    /**
     * Adds 10 per tick, so 11 ticks after start the count reaches 100 and the next tick switches
     * to the logo.
     */
    private void updateLoading() {
        if (loadProgress >= loadProgressMax) {
            setGameState(2);
        } else {
            loadProgress += 10;
        }
        repaintNow();
    }

    /**
     * Frees memory and then pauses the calling thread; used when a screen ends so the next one
     * loads into a collected heap.
     */
    private void sleepWithGc(long millis) {
        try {
            System.gc();
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the automap: each map tile becomes a cell of screen size divided by map size, centered
     * on the screen, showing visited floor, the exit always, and an arrow for the player. For a
     * 40-tile-wide map on 128 px, cells are 3 px and the map is shifted right by 4 px.
     */
    private void paintMap() {
        clearScreen(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        int cellWidth = screenWidth / mapWidth;
        int cellHeight = screenHeight / mapHeight;
        int offsetX = (screenWidth - cellWidth * mapWidth) / 2;
        int offsetY = (screenHeight - cellHeight * mapHeight) / 2;
        graphics.translate(offsetX, offsetY);
        for (int tile = 0; tile < tileMap.length; tile++) {
            if (tileMap[tile] == 2) {
                graphics.setColor(16777215);
                // The exit tile is drawn in green even if never visited, so the goal is always
                // visible on the map.
                if (tile == exitY * mapWidth + exitX) {
                    graphics.setColor(65280);
                } else if (visitMap[tile] <= 0) {
                    continue;
                }
                graphics.fillRect(tile % mapWidth * cellWidth, tile / mapWidth * cellHeight, cellWidth, cellHeight);
            }
        }
        int playerX = playerStats[4] * cellWidth;
        int playerY = playerStats[5] * cellHeight;
        graphics.setColor(16711680);
        // arrow showing the facing direction
        switch (playerStats[2]) {
            // Facing 0 is the -x direction used by movePlayer, so this arrow points left; cases 1,
            // 2 and 3 point down, right and up.
            case 0:
                graphics.drawLine(playerX, playerY + cellHeight / 2, playerX + cellWidth, playerY + cellHeight / 2);
                graphics.drawLine(playerX, playerY + cellHeight / 2, playerX + cellWidth / 2, playerY);
                graphics.drawLine(playerX, playerY + cellHeight / 2, playerX + cellWidth / 2, playerY + cellHeight);
                break;
            case 1:
                graphics.drawLine(playerX + cellWidth / 2, playerY, playerX + cellWidth / 2, playerY + cellHeight);
                graphics.drawLine(playerX, playerY + cellHeight / 2, playerX + cellWidth / 2, playerY + cellHeight);
                graphics.drawLine(playerX + cellWidth, playerY + cellHeight / 2, playerX + cellWidth / 2,
                        playerY + cellHeight);
                break;
            case 2:
                graphics.drawLine(playerX, playerY + cellHeight / 2, playerX + cellWidth, playerY + cellHeight / 2);
                graphics.drawLine(playerX + cellWidth, playerY + cellHeight / 2, playerX + cellWidth / 2, playerY);
                graphics.drawLine(playerX + cellWidth, playerY + cellHeight / 2, playerX + cellWidth / 2,
                        playerY + cellHeight);
                break;
            case 3:
                graphics.drawLine(playerX + cellWidth / 2, playerY, playerX + cellWidth / 2, playerY + cellHeight);
                graphics.drawLine(playerX, playerY + cellHeight / 2, playerX + cellWidth / 2, playerY);
                graphics.drawLine(playerX + cellWidth / 2, playerY, playerX + cellWidth, playerY + cellHeight / 2);
                break;
            default:
                break;
        }
        graphics.translate(-offsetX, -offsetY);
    }

    /**
     * Paints both endings. With endState 0 it shows the falling red curtain and then the failure
     * picture and caption; otherwise black bars close from top and bottom, the story text fades in
     * and out at their meeting point, and then the credits scroll up.
     */
    private void paintEnding() {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (endState == 0) {
            graphics.setColor(16711680);
            // Until every column has reached the screen height, only the curtain is drawn, each
            // column as a 1 px wide strip of its own height.
            if (!endingReady) {
                for (int column = 0; column < screenWidth; column++) {
                    graphics.fillRect(column, 0, 1, fadeColumns[column]);
                }
                return;
            }
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(8947848);
            graphics.fillRect(0, screenHeight / 2 - 15, screenWidth, 35);
            graphics.drawImage(images[24], screenWidth / 2, screenHeight / 2, 3);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("\u5931\u8d25\u4e5f\u662f\u53e6\u4e00\u79cd\u5f00\u59cb...", screenWidth - 5,
                    screenHeight - 2, 40);
        } else {
            if (endingReady) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16746564);
                graphics.setClip(0, 5, screenWidth, screenHeight - 10);
                // Credits start just below the screen and move up as fadeCounter grows; when
                // updateGame stops the scroll at length*20 + 64, the last line rests at y 44.
                for (int line = 0; line < textPages[3].length; line++) {
                    graphics.drawString(textPages[3][line], screenWidth / 2, screenHeight - fadeCounter + line * 20,
                            17);
                }
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, fadeCounter);
            graphics.fillRect(0, screenHeight - fadeCounter, screenWidth, fadeCounter);
            if (fadeCounter == screenHeight / 2) {
                graphics.setColor(16777215);
                graphics.setGrayScale(fadeLevel);
                // Story text is cut into 10-character lines; 25 characters give 3 lines, the first
                // drawn at 64 - 30 = 34 and the rest 20 px apart.
                int lines = storyText.length() / 10 + (storyText.length() % 10 == 0 ? 0 : 1);
                for (int line = 0; line < lines; line++) {
                    graphics.drawString(storyText.substring(line * 10,
                            line * 10 + 10 > storyText.length() ? storyText.length() : line * 10 + 10),
                            screenWidth / 2, screenHeight / 2 - lines * 10 + line * 20, 17);
                }
                return;
            }
        }
    }

    /**
     * Draws the item menu over a tiled dim mask: three slot icons cut from image 20, the counts of
     * the selected slot, and four blinking corner pieces around it. Slot 0 shows its item count;
     * weapon slots show clip, separator and reserve.
     */
    private void paintItemMenu() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        tileImage(0, 0, screenWidth, screenHeight, images[7]);
        graphics.drawImage(images[22], screenWidth / 2, screenHeight / 2, 3);
        int left = screenWidth / 2 - images[22].getWidth() / 2;
        int top = screenHeight / 2 - images[22].getHeight() / 2;
        for (int slot = 0; slot < 3; slot++) {
            if (itemCounts[slot] >= 0) {
                // Slot 1 has no icon drawn, though its counts still appear when it is selected.
                if (slot != 1) {
                    graphics.setClip(left + 9 + slot * 23, top + 9, 16, 16);
                    // Image 20 is a strip of 16 px icons; shifting the draw position left by
                    // slot*16 inside a 16x16 clip shows the icon for that slot.
                    graphics.drawImage(images[20], left + 9 + slot * 23 - slot * 16, top + 9, 20);
                }
                if (slot == selectedSlot) {
                    if (slot == 0) {
                        drawNumber(itemCounts[slot], left + 46, top + 31);
                    } else {
                        // The held weapon's clip is live in scriptVars[4]; other weapons show the
                        // value saved in subItemCounts.
                        drawNumber(slot == playerStats[3] ? scriptVars[4] : subItemCounts[slot], left + 38, top + 31);
                        drawNumber(-1, left + 54, top + 31);
                        drawNumber(itemCounts[slot], left + 61, top + 31);
                    }
                }
            }
        }
        // Corners move 4 px outward for 4 of every 8 ticks, and each corner uses its own 6 px
        // frame of image 23 (offset corner*6).
        int pulse = tickCount % 8 < 4 ? 4 : 0;
        for (int corner = 0; corner < 4; corner++) {
            int boxX = left + 7 + selectedSlot * 23;
            int boxY = top + 7;
            int cornerX;
            if (corner % 2 == 0) {
                cornerX = boxX - pulse;
            } else {
                cornerX = boxX + (pulse + 20 - 6);
            }
            int cornerY;
            if (corner < 2) {
                cornerY = boxY - pulse;
            } else {
                cornerY = boxY + (pulse + 20 - 6);
            }
            graphics.setClip(cornerX, cornerY, 6, 6);
            graphics.drawImage(images[23], cornerX - corner * 6, cornerY, 20);
        }
    }

    /**
     * Only the targeted monster is drawn, and only at distance 1 to 3; all other monsters stay
     * invisible in the corridor view.
     */
    private void paintTargetMonster() {
        if (scriptVars[21] != -1) {
            int[] monster = monsters[scriptVars[21]];
            if (scriptVars[22] > 0 && scriptVars[22] < 4) {
                int[] part = spriteParts[monster[2]];
                graphics.setClip(monster[8] - part[3] / 2 + part[5], monster[9] - part[4] + part[6] + viewBob, part[3],
                        part[4]);
                graphics.drawImage(images[part[0]], monster[8] - part[3] / 2 + part[5] + part[1],
                        monster[9] - part[4] + part[6] + part[2] + viewBob, 20);
            }
        }
    }

    // two digits from the count strip; a negative value draws the separator
    private void drawNumber(int value, int x, int y) {
        if (value < 0) {
            graphics.setClip(x, y, 7, 7);
            // Frame 10 of the digit strip (70 px in) is the separator drawn between clip and
            // reserve.
            graphics.drawImage(images[16], x - 70, y, 20);
            return;
        }
        // Only the last two digits show: 123 is drawn as 2 and 3, and for 37 the tens image is
        // shifted 21 px left to show frame 3 of the 7 px digit strip.
        int twoDigits = value % 100;
        int ones = twoDigits % 10;
        int tens = twoDigits / 10;
        for (int digit = 0; digit < 2; digit++) {
            graphics.setClip(x + digit * 8, y, 7, 7);
            graphics.drawImage(images[16], x + digit * 8 - (digit == 0 ? tens : ones) * 7, y, 20);
        }
    }

    /**
     * Draws the weapon from spriteParts[0], first the optional extra layer (muzzle or similar,
     * skipped when its image slot is -1), then the main frame, then the crosshair, all anchored at
     * the weapon position in playerStats[6] and [7].
     */
    private void paintWeapon() {
        int[] part = spriteParts[0];
        if (part[5] != -1) {
            graphics.setClip(playerStats[6] + part[10] + part[12], playerStats[7] - part[4] + part[11] + part[13],
                    part[8], part[9]);
            graphics.drawImage(images[part[5]], playerStats[6] + part[10] + part[12] + part[6],
                    playerStats[7] - part[4] + part[11] + part[13] + part[7], 20);
        }
        graphics.setClip(playerStats[6] + part[10], playerStats[7] - part[4] + part[11], part[3], part[4]);
        graphics.drawImage(images[part[0]], playerStats[6] + part[10] + part[1],
                playerStats[7] - part[4] + part[11] + part[2], 20);
        // The crosshair image is drawn centered at crosshair plus shake, the same point checkHit
        // tests.
        graphics.setClip(shakeX + crosshairX - 5, shakeY + crosshairY - 5, 11, 11);
        graphics.drawImage(images[14], shakeX + crosshairX, shakeY + crosshairY, 3);
        // State 9 lasts a single tick, because updatePlayer returns to idle on the next one, so a
        // hit shows as a one-frame red flash.
        if (playerStats[1] == 9) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        }
    }

    /**
     * Highlights one of five 14 px rows of the pause image; index 0 sits 30 px above the screen
     * center.
     */
    private void paintPauseMenu() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        tileImage(0, 0, screenWidth, screenHeight, images[7]);
        graphics.drawImage(images[21], screenWidth / 2, screenHeight / 2, 3);
        graphics.setColor(16746564);
        graphics.drawRoundRect(screenWidth / 2 - 24, screenHeight / 2 - 30 + pauseMenuIndex * 14, 50, 13, 4, 4);
    }

    /**
     * Renders the first-person corridor from nearbyTiles: the background and its mirror, then side
     * walls and front walls from near to far. Each side uses the nearest wall found in an else-if
     * chain, and a wall straight ahead returns early, since it hides everything beyond it.
     */
    private void paintCorridor() {
        graphics.setColor(0);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // The background covers the left half and is drawn mirrored for the right half, so one
        // image serves both sides.
        graphics.drawImage(images[8], 0, 0, 20);
        directGraphics.drawImage(images[8], viewWidth / 2, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
        // Left side: a wall right beside the player (row 4) gets the full flank image; otherwise
        // the nearest wall one, two or three tiles ahead is drawn from the wall strip, smaller the
        // farther it is.
        if (nearbyTiles[4][1] == 1) {
            graphics.setClip(0, 0, 11, viewHeight);
            graphics.drawImage(images[18], 0, 0, 20);
        } else if (nearbyTiles[3][1] == 1) {
            graphics.setClip(0, 9, 7, 31);
            graphics.drawImage(images[17], -96, -30, 20);
            for (int y = 0; y < 88; y += 11) {
                graphics.setClip(0, 40 + y, 8, 11);
                graphics.drawImage(images[17], -104, 40 + y - 39, 20);
            }
        } else if (nearbyTiles[2][1] == 1) {
            graphics.setClip(0, 38, 5, 25);
            graphics.drawImage(images[17], -96, 38, 20);
            for (int y = 0; y < 62; y += 12) {
                graphics.setClip(0, 63 + y, 5, 62 - y > 12 ? 12 : 62 - y);
                graphics.drawImage(images[17], -96, 63 + y - 26, 20);
            }
        } else if (nearbyTiles[1][0] == 1) {
            graphics.setClip(0, 62, 5, 25);
            graphics.drawImage(images[17], -96, 62, 20);
            for (int y = 0; y < 29; y += 12) {
                graphics.setClip(0, 87 + y, 5, 29 - y > 12 ? 12 : 29 - y);
                graphics.drawImage(images[17], -96, 87 + y - 26, 20);
            }
        }
        // The right side repeats the left-side checks on columns 3 and 4, drawn mirrored with
        // FLIP_HORIZONTAL.
        if (nearbyTiles[4][3] == 1) {
            graphics.setClip(viewWidth - 11, 0, 11, viewHeight);
            directGraphics.drawImage(images[18], viewWidth - 37, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
        } else if (nearbyTiles[3][3] == 1) {
            graphics.setClip(viewWidth - 7, 9, 7, 31);
            directGraphics.drawImage(images[17], viewWidth - 7 - 13, -30, 20, DirectGraphics.FLIP_HORIZONTAL);
            for (int y = 0; y < 88; y += 11) {
                graphics.setClip(viewWidth - 8, 40 + y, 8, 11);
                directGraphics.drawImage(images[17], viewWidth - 12, 40 + y - 39, 20, DirectGraphics.FLIP_HORIZONTAL);
            }
        } else if (nearbyTiles[2][3] == 1) {
            graphics.setClip(viewWidth - 5, 38, 5, 25);
            directGraphics.drawImage(images[17], viewWidth - 20, 38, 20, DirectGraphics.FLIP_HORIZONTAL);
            for (int y = 0; y < 62; y += 12) {
                graphics.setClip(viewWidth - 5, 63 + y, 5, 62 - y > 12 ? 12 : 62 - y);
                directGraphics.drawImage(images[17], viewWidth - 20, 63 + y - 26, 20, DirectGraphics.FLIP_HORIZONTAL);
            }
        } else if (nearbyTiles[1][4] == 1) {
            graphics.setClip(viewWidth - 5, 62, 5, 25);
            directGraphics.drawImage(images[17], viewWidth - 20, 62, 20, DirectGraphics.FLIP_HORIZONTAL);
            for (int y = 0; y < 29; y += 12) {
                graphics.setClip(viewWidth - 5, 87 + y, 5, 29 - y > 12 ? 12 : 29 - y);
                directGraphics.drawImage(images[17], viewWidth - 20, 87 + y - 26, 20, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        // A wall on the tile straight ahead fills the central opening from top to bottom, so
        // nothing farther is drawn.
        if (nearbyTiles[3][2] == 1) {
            graphics.setClip(viewWidth / 2 - 46, 0, 46, 44);
            graphics.drawImage(images[17], viewWidth / 2 - 46, 0, 20);
            graphics.setClip(viewWidth / 2, 0, 46, 44);
            directGraphics.drawImage(images[17], viewWidth / 2 - 70, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
            for (int y = 0; y < viewHeight - 44; y += 28) {
                graphics.setClip(viewWidth / 2 - 46, 44 + y, 46, 28);
                graphics.drawImage(images[17], viewWidth / 2 - 46, y - 1, 20);
                graphics.setClip(viewWidth / 2, 44 + y, 46, 28);
                directGraphics.drawImage(images[17], viewWidth / 2 - 70, y - 1, 20, DirectGraphics.FLIP_HORIZONTAL);
            }
            return;
        }
        // With one open tile ahead, the side walls of that next tile are drawn next, narrower and
        // closer to the center.
        if (nearbyTiles[3][1] == 1) {
            graphics.setClip(18, 33, 16, 94);
            graphics.drawImage(images[18], 6, 33, 20);
        } else if (nearbyTiles[2][1] == 1) {
            graphics.setClip(18, 42, 14, 22);
            graphics.drawImage(images[17], -84, 39, 20);
            for (int y = 0; y < 60; y += 12) {
                graphics.setClip(18, 64 + y, 14, 60 - y > 12 ? 12 : 60 - y);
                graphics.drawImage(images[17], -84, 64 + y - 26, 20);
            }
        } else if (nearbyTiles[1][1] == 1) {
            graphics.setClip(21, 63, 11, 21);
            graphics.drawImage(images[17], -55, 17, 20);
            for (int y = 0; y < 32; y += 8) {
                graphics.setClip(21, 84 + y, 11, 32 - y > 8 ? 8 : 32 - y);
                graphics.drawImage(images[17], -55, 84 + y - 68, 20);
            }
        }
        if (nearbyTiles[3][3] == 1) {
            graphics.setClip(viewWidth - 34, 33, 16, 94);
            directGraphics.drawImage(images[18], viewWidth - 34 - 9, 33, 20, DirectGraphics.FLIP_HORIZONTAL);
        } else if (nearbyTiles[2][3] == 1) {
            graphics.setClip(viewWidth - 32, 42, 14, 22);
            directGraphics.drawImage(images[17], viewWidth - 32, 39, 20, DirectGraphics.FLIP_HORIZONTAL);
            for (int y = 0; y < 60; y += 12) {
                graphics.setClip(viewWidth - 32, 64 + y, 14, 60 - y > 12 ? 12 : 60 - y);
                directGraphics.drawImage(images[17], viewWidth - 32, 64 + y - 26, 20, DirectGraphics.FLIP_HORIZONTAL);
            }
        } else if (nearbyTiles[1][3] == 1) {
            graphics.setClip(viewWidth - 32, 63, 11, 21);
            directGraphics.drawImage(images[17], viewWidth - 32 - 29, 17, 20, DirectGraphics.FLIP_HORIZONTAL);
            for (int y = 0; y < 32; y += 8) {
                graphics.setClip(viewWidth - 32, 84 + y, 11, 8);
                directGraphics.drawImage(images[17], viewWidth - 32 - 29, 84 + y - 68, 20,
                        DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        // A wall two tiles ahead closes the corridor at middle depth and ends the drawing.
        if (nearbyTiles[2][2] == 1) {
            graphics.setClip(viewWidth / 2 - 24, 39, 48, 30);
            graphics.drawImage(images[17], viewWidth / 2 - 71, 39, 20);
            for (int y = 0; y < 55; y += 14) {
                graphics.setClip(viewWidth / 2 - 24, 69 + y, 48, 55 - y > 14 ? 14 : 55 - y);
                graphics.drawImage(images[17], viewWidth / 2 - 71, 69 + y - 31, 20);
            }
            return;
        }
        if (nearbyTiles[2][1] == 1) {
            graphics.setClip(39, 58, 8, 64);
            graphics.drawImage(images[18], 10, 58, 20);
        } else if (nearbyTiles[1][1] == 1) {
            graphics.setClip(39, 67, 6, 17);
            graphics.drawImage(images[17], -49, 17, 20);
            for (int y = 0; y < 32; y += 8) {
                graphics.setClip(39, 84 + y, 6, 32 - y > 8 ? 8 : 32 - y);
                graphics.drawImage(images[17], -49, 84 + y - 68, 20);
            }
        }
        if (nearbyTiles[2][3] == 1) {
            graphics.setClip(viewWidth - 47, 58, 8, 64);
            directGraphics.drawImage(images[18], viewWidth - 47, 58, 20, DirectGraphics.FLIP_HORIZONTAL);
        } else if (nearbyTiles[1][3] == 1) {
            graphics.setClip(viewWidth - 45, 67, 6, 17);
            directGraphics.drawImage(images[17], viewWidth - 67, 17, 20, DirectGraphics.FLIP_HORIZONTAL);
            for (int y = 0; y < 32; y += 8) {
                graphics.setClip(viewWidth - 45, 84 + y, 6, 32 - y > 8 ? 8 : 32 - y);
                directGraphics.drawImage(images[17], viewWidth - 67, 84 + y - 68, 20, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        // Deepest layer: a wall three tiles ahead is the smallest front wall drawn.
        if (nearbyTiles[1][2] == 1) {
            graphics.setClip(viewWidth / 2 - 14, 62, 28, 17);
            graphics.drawImage(images[17], viewWidth / 2 - 14 - 47, 16, 20);
            for (int y = 0; y < 36; y += 9) {
                graphics.setClip(viewWidth / 2 - 14, 79 + y, 28, 36 - y > 9 ? 9 : 36 - y);
                graphics.drawImage(images[17], viewWidth / 2 - 14 - 47, 79 + y - 64, 20);
            }
            return;
        }
    }

    /**
     * Shows one line for the pending reward; when several bits are set, weapon 2 takes priority
     * over health items, then ammo.
     */
    private void paintReward() {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRoundRect(screenWidth / 2 - 50, screenHeight / 2 - 30, 100, 60, 6, 6);
        graphics.setColor(16746564);
        graphics.drawRoundRect(screenWidth / 2 - 50, screenHeight / 2 - 30, 100, 60, 6, 6);
        String text = "";
        if ((rewardFlags & 8L) != 0L) {
            text = "\u6c99\u6f20\u4e4b\u9e70 X 1";
        } else if ((rewardFlags & 1L) != 0L) {
            text = "\u8840\u74f6 X " + rewardAmount;
        } else if ((rewardFlags & 0x40L) != 0L) {
            text = "\u624b\u67aa\u5b50\u5f39 " + rewardAmount + "\u53d1";
        }
        graphics.drawString(text, screenWidth / 2, screenHeight / 2 - 5, 17);
    }

    /**
     * Draws the health bar and, for weapon 2 only, the bullet icon with the clip count; hudVisible
     * turns it off.
     */
    private void paintHud() {
        if (!hudVisible) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[12], 2, 2, 20);
        // The clip width equals the hit points, so the bar shows exactly playerStats[0] pixels of
        // the 80 px tiled strip; 40 HP shows half.
        graphics.setClip(4, 4, playerStats[0], 4);
        for (int x = 0; x < 80; x += 8) {
            graphics.drawImage(images[11], 4 + x, 4, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (playerStats[3] == 2) {
            graphics.drawImage(images[19], 4, screenHeight - 4, 36);
            drawNumber(scriptVars[4], 15, screenHeight - 12);
        }
    }

    /**
     * Shows the level-change text at the gray level in fadeLevel over black, using the same
     * 10-character line split as the good ending.
     */
    private void paintLevelIntro() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.setGrayScale(fadeLevel);
        int lines = storyText.length() / 10 + (storyText.length() % 10 == 0 ? 0 : 1);
        for (int line = 0; line < lines; line++) {
            graphics.drawString(storyText.substring(line * 10,
                    line * 10 + 10 > storyText.length() ? storyText.length() : line * 10 + 10), screenWidth / 2,
                    screenHeight / 2 - lines * 10 + line * 20, 17);
        }
        // fadeCounter passes 50 only during the fade-out half of the level change, so the loading
        // picture shows once the new map is already loaded.
        if (fadeCounter > 50) {
            graphics.drawImage(loadingImage, screenWidth / 2, screenHeight - 2, 33);
        }
    }

    private void requestExit() {
        exitRequested = true;
    }

    /**
     * Fills a rectangle with copies of an image from its top-left corner and restores the caller's
     * clip afterwards, so it can be called in the middle of other drawing.
     */
    private void tileImage(int x, int y, int width, int height, Image image) {
        if (image == null) {
            System.out.println("[4105]Exception: des Object is null!");
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        graphics.setClip(x, y, width, height);
        for (int row = 0; row < height; row += imageHeight) {
            for (int column = 0; column < width; column += imageWidth) {
                graphics.drawImage(image, column + x, row + y, 20);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // skips to the end of the current script block, counting nested condition blocks
    private int skipBlock(int pos, short[] script) {
        for (short op = script[pos]; op != -10122; op = script[pos]) {
            pos++;
            // Opcodes below -11107 are the conditional openers, each adding a level; the caller
            // already counted the failed condition, so with no nesting the first -11107 closes it,
            // and with one nested condition two ends are needed.
            if (op < -11107) {
                blockDepth++;
            } else if (op == -11107) {
                blockEnds++;
                if (blockDepth == blockEnds) {
                    blockDepth = 0;
                    blockEnds = 0;
                    return pos;
                }
            }
        }
        return pos;
    }

    // picks the nearest visible monster within 3 tiles in the facing direction
    private final void findTarget() {
        // Targeting is frozen during a step, so a monster cannot become the target halfway between
        // tiles.
        if (playerMoving) {
            return;
        }
        int target = -1;
        int found = 0;
        targetLocked = false;
        for (int index = 0; index < 10; index++) {
            if (monsters[index][0] != 0 && (monsters[index][5] == playerStats[4] || monsters[index][6] == playerStats[5])) {
                int stepX = 0;
                int stepY = 0;
                if (playerStats[2] != 0 && playerStats[2] != 2) {
                    if (monsters[index][5] != playerStats[4]) {
                        continue;
                    }
                    if (playerStats[2] == 1) {
                        // For facing 1 only monsters with greater y qualify, and each later one
                        // replaces the best only when nearer; with the player at y 5, monsters at
                        // y 7 and y 9 give distance 2 for y 7.
                        if (monsters[index][6] <= playerStats[5]
                                || target != -1 && monsters[index][6] >= monsters[target][6]) {
                            continue;
                        }
                        stepY = 1;
                    } else {
                        if (monsters[index][6] >= playerStats[5]
                                || target != -1 && monsters[index][6] <= monsters[target][6]) {
                            continue;
                        }
                        stepY = -1;
                    }
                    monsters[index][3] = Math.abs(monsters[index][6] - playerStats[5]);
                } else {
                    if (monsters[index][6] != playerStats[5]) {
                        continue;
                    }
                    if (playerStats[2] == 0) {
                        if (monsters[index][5] >= playerStats[4]
                                || target != -1 && monsters[index][5] <= monsters[target][5]) {
                            continue;
                        }
                        stepX = -1;
                    } else {
                        if (monsters[index][5] <= playerStats[4]
                                || target != -1 && monsters[index][5] >= monsters[target][5]) {
                            continue;
                        }
                        stepX = 1;
                    }
                    monsters[index][3] = Math.abs(monsters[index][5] - playerStats[4]);
                }
                // Only monsters within 3 tiles with floor on every tile between them and the
                // player can be targeted; the distance is left in monster[3].
                if (monsters[index][3] <= 3) {
                    int[] monster = monsters[index];
                    int clear = 1;
                    for (int distance = 1; distance < monster[3]; distance++) {
                        if (tileMap[(playerStats[5] + stepY * distance) * mapWidth + playerStats[4]
                                + stepX * distance] != 2) {
                            clear = 0;
                            break;
                        }
                    }
                    if (clear != 0) {
                        target = index;
                        found = 1;
                    }
                }
            }
        }
        // No target clears all target registers and stops the monster script slot.
        if (found == 0) {
            scriptVars[21] = -1;
            scriptVars[22] = -1;
            scriptVars[23] = -1;
            scriptVars[11] = 7;
            startAnimation(1, -1, 0);
        } else {
            int distance = monsters[target][3];
            // Registers are rewritten only when the target, its distance or its type changed, so a
            // steady target does not restart its wait script every tick.
            if (target != -1 && (scriptVars[21] != target || scriptVars[22] != distance
                    || scriptVars[23] != monsters[target][2])) {
                System.out.println("[3435]You Got a targer Monster, be careful!!");
                scriptVars[21] = target;
                scriptVars[22] = distance;
                scriptVars[23] = monsters[target][2];
                scriptVars[11] = 7;
                setMonsterState(scriptVars[21], 7);
            }
        }
    }

    /**
     * Draws the music option with the active choice in highlight color: the left word when musicOn
     * is true, the right one when false.
     */
    private void paintSettings() {
        clearScreen(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16746564);
        graphics.drawString("\u6e38 \u620f \u8bbe \u5b9a", screenWidth / 2, 8, 17);
        graphics.setColor(13421772);
        graphics.fillRect(screenWidth / 2 - 50, 22, 100, 2);
        graphics.setColor(16763972);
        graphics.drawString("\u97f3   \u4e50", screenWidth / 2, screenHeight / 2 - 5, 33);
        graphics.setColor(musicOn ? 4521796 : 16777215);
        graphics.drawString("\u5f00", screenWidth / 2 - 15, screenHeight / 2, 24);
        graphics.setColor(16777215);
        graphics.drawString("|", screenWidth / 2, screenHeight / 2 + 1, 17);
        graphics.setColor(musicOn ? 16777215 : 4521796);
        graphics.drawString("\u5173", screenWidth / 2 + 15, screenHeight / 2, 20);
    }

    /**
     * Pauses a full second with a collection before the next screen begins.
     */
    private void endSettings() {
        System.out.println("[4774]game_pref_free()");
        sleepWithGc(1000L);
    }

    /**
     * Works on a copy of midlet.musicOn, so the change applies only when confirmed in
     * updateSettings.
     */
    private void beginSettings() {
        musicOn = midlet.musicOn;
        settingsConfirmed = false;
        tickCount = 0;
    }

    /**
     * Left or right toggles the copy; select, 5 or the left soft key confirm; release events are
     * ignored.
     */
    private void settingsKey(int key, int released) {
        if (released == 0) {
            if (key != 12 && key != 4 && key != 13 && key != 6) {
                if (key == 14 || key == 5 || key == -6) {
                    settingsConfirmed = true;
                }
            } else {
                musicOn = !musicOn;
            }
        }
    }

    /**
     * Applies the choice and returns to the previous screen, the main menu or the paused game.
     */
    private void updateSettings() {
        if (settingsConfirmed) {
            midlet.musicOn = musicOn;
            setGameState(prevGameState);
        }
        repaintNow();
    }

    private long now() {
        return System.currentTimeMillis();
    }

    // copies the 5x5 tiles in front of the player, rotated to the facing direction
    private void updateNearbyTiles() {
        // Facings 0 and 2 walk the x axis by row: for facing 0 at (10, 5), row 0 reads x 6 and row
        // 4 x 10, while columns read y 7 down to y 3, the left side being +y for that facing.
        if (playerStats[2] % 2 == 0) {
            int startX;
            int startY;
            int dirX;
            int dirY;
            if (playerStats[2] == 0) {
                startX = playerStats[4] - 4;
                startY = playerStats[5] + 2;
                dirX = 1;
                dirY = -1;
            } else {
                startX = playerStats[4] + 4;
                startY = playerStats[5] - 2;
                dirX = -1;
                dirY = 1;
            }
            for (int row = 0; row < 5; row++) {
                int x = startX + (dirX > 0 ? row : -row);
                for (int column = 0; column < 5; column++) {
                    int y = startY + (dirY > 0 ? column : -column);
                    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
                        nearbyTiles[row][column] = tileMap[y * mapWidth + x];
                    } else {
                        // Tiles outside the map read as 1, which paintCorridor draws as wall.
                        nearbyTiles[row][column] = 1;
                    }
                }
            }
            return;
        }
        int startX;
        int startY;
        int dirX;
        int dirY;
        if (playerStats[2] == 3) {
            startX = playerStats[4] - 2;
            startY = playerStats[5] - 4;
            dirX = 1;
            dirY = 1;
        } else {
            startX = playerStats[4] + 2;
            startY = playerStats[5] + 4;
            dirX = -1;
            dirY = -1;
        }
        for (int row = 0; row < 5; row++) {
            int y = startY + (dirY > 0 ? row : -row);
            for (int column = 0; column < 5; column++) {
                int x = startX + (dirX > 0 ? column : -column);
                if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
                    nearbyTiles[row][column] = tileMap[y * mapWidth + x];
                } else {
                    nearbyTiles[row][column] = 1;
                }
            }
        }
    }

    /**
     * Only the main menu reacts to the canvas being hidden: its music stops and midlet.interrupted
     * is set.
     */
    public void hideNotify() {
        if (gameState == 3) {
            midlet.stopSound(0);
            midlet.interrupted = true;
        }
    }

    /**
     * Prepares a level by freeing every monster slot; the monster sprite table is allocated once
     * and reused, since the scripts overwrite it.
     */
    private final void initLevel() {
        try {
            if (!monsterSpriteReady) {
                monsterSpriteReady = true;
                spriteParts[1] = new int[7];
            }
            for (int index = 0; index < 10; index++) {
                monsters[index][0] = 0;
            }
            requestGc();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the map with the one for the current level and places the player at that level's
     * fixed start tile and facing; the old arrays are dropped and collected first to make room.
     */
    private void loadLevelMap() {
        tileMap = null;
        visitMap = null;
        System.gc();
        // mapWidth and mapHeight are read from the midlet after loadMap, so they always describe
        // the map just loaded.
        tileMap = midlet.loadMap(level);
        mapWidth = midlet.width;
        mapHeight = midlet.height;
        visitMap = new byte[mapWidth * mapHeight];
        // A level outside 1 to 3 keeps the previous start position and exit.
        if (level == 1) {
            exitX = 28;
            exitY = 38;
            playerStats[2] = 1;
            playerStats[4] = 18;
            playerStats[5] = 3;
        } else if (level == 2) {
            exitX = 9;
            exitY = 9;
            playerStats[4] = 27;
            playerStats[5] = 1;
            playerStats[2] = 1;
        } else if (level == 3) {
            exitX = 20;
            exitY = 21;
            playerStats[4] = 28;
            playerStats[5] = 36;
            playerStats[2] = 2;
        }
    }

    /**
     * Sets a new player: 80 hit points (the full bar width), weapon 1 with clip 1, idle state and
     * the weapon at rest.
     */
    private void initPlayer() {
        moveSteps = 0;
        stepPhase = -5;
        playerStats[6] = playerBaseX;
        playerStats[7] = playerBaseY;
        playerStats[1] = 0;
        playerStats[0] = 80;
        playerStats[3] = 1;
        scriptVars[5] = 1;
        scriptVars[4] = 1;
        playerStats[8] = 1;
    }

    /**
     * Translates a raw key code into the internal code set and hands it to the current screen's
     * handler. Digits 0 to 9 keep their value, '*' becomes 15 and '#' 16, the FullCanvas arrow
     * codes -1 to -4 become 10 up, 11 down, 12 left and 13 right, select -5 becomes 14, and the
     * soft keys stay -6 and -7.
     */
    public void keyPressed(int keyCode) {
        System.out.println("[KJAVA_KEY_EVENT] " + keyCode + ", 1");
        // Keys pressed during a screen change are dropped entirely, including the translation, so
        // lastKey keeps its previous value.
        if (changingState) {
            return;
        }
        int gameAction = getGameAction(keyCode);
        switch (keyCode) {
            case -7:
                lastKey = -7;
                break;
            case -6:
                lastKey = -6;
                break;
            case -5:
                lastKey = 14;
                break;
            case -4:
                lastKey = 13;
                break;
            case -3:
                lastKey = 12;
                break;
            case -2:
                lastKey = 11;
                break;
            case -1:
                lastKey = 10;
                break;
            case KEY_POUND:
                lastKey = 16;
                break;
            case KEY_STAR:
                lastKey = 15;
                break;
            case KEY_NUM0:
                lastKey = 0;
                break;
            case KEY_NUM1:
                lastKey = 1;
                break;
            case KEY_NUM2:
                lastKey = 2;
                break;
            case KEY_NUM3:
                lastKey = 3;
                break;
            case KEY_NUM4:
                lastKey = 4;
                break;
            case KEY_NUM5:
                lastKey = 5;
                break;
            case KEY_NUM6:
                lastKey = 6;
                break;
            case KEY_NUM7:
                lastKey = 7;
                break;
            case KEY_NUM8:
                lastKey = 8;
                break;
            case KEY_NUM9:
                lastKey = 9;
                break;
            // Devices with other codes fall back to game actions; an unmatched key leaves lastKey
            // unchanged.
            default:
                if (gameAction == UP) {
                    lastKey = 10;
                    break;
                }
                if (gameAction == DOWN) {
                    lastKey = 11;
                    break;
                }
                if (gameAction == LEFT) {
                    lastKey = 12;
                    break;
                }
                if (gameAction == RIGHT) {
                    lastKey = 13;
                    break;
                }
                if (gameAction == FIRE) {
                    lastKey = 14;
                }
                break;
        }
        switch (gameState) {
            case 1:
                loadingKey(lastKey, 0);
                break;
            case 2:
                logoKey(lastKey, 0);
                break;
            case 3:
                mainMenuKey(lastKey, 0);
                break;
            case 4:
                plotKey(lastKey, 0);
                break;
            case 5:
                gameKey(lastKey, 0);
                break;
            case 6:
                helpKey(lastKey, 0);
                break;
            case 7:
                aboutKey(lastKey, 0);
                break;
            case 8:
                settingsKey(lastKey, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Only signals release; handlers receive lastKey, the code of the last press, not the released
     * key.
     */
    public void keyReleased(int keyCode) {
        System.out.println("[KJAVA_KEY_EVENT] " + keyCode + ", 0");
        if (changingState) {
            return;
        }
        switch (gameState) {
            case 1:
                loadingKey(lastKey, 1);
                break;
            case 2:
                logoKey(lastKey, 1);
                break;
            case 3:
                mainMenuKey(lastKey, 1);
                break;
            case 4:
                plotKey(lastKey, 1);
                break;
            case 5:
                gameKey(lastKey, 1);
                break;
            case 6:
                helpKey(lastKey, 1);
                break;
            case 7:
                aboutKey(lastKey, 1);
                break;
            case 8:
                settingsKey(lastKey, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Reads record 2 in the order saveGame writes it: level as int, nine player values as shorts,
     * then three item counts and three clip counts as ints. Any exception is printed and leaves
     * the remaining fields as they were.
     */
    private final void loadSavedGame() {
        System.out.println("[1401]Load_Rms_Data_For_Resume_Game");
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(midlet.loadRecord(true, 2));
            DataInputStream dataStream = new DataInputStream(stream);
            level = dataStream.readInt();
            System.out.println("[1407]GameLevel: " + level);
            System.out.println("[1408]Attributions of player:");
            for (int index = 0; index < 9; index++) {
                playerStats[index] = dataStream.readShort();
                System.out.println("[1411]Ar " + index + ":" + playerStats[index]);
            }
            System.out.println("[1413]Item Of players: ");
            for (int index = 0; index < itemCounts.length; index++) {
                itemCounts[index] = dataStream.readInt();
                System.out.println("[1416]Item " + index + ":" + itemCounts[index]);
            }
            System.out.println("[1418]SubItem of Players: ");
            for (int index = 0; index < subItemCounts.length; index++) {
                subItemCounts[index] = dataStream.readInt();
                System.out.println("[1421]SubItem " + index + " :" + subItemCounts[index]);
            }
            // Resets the step animation, since a saved mid-step phase would otherwise resume
            // halfway.
            moveSteps = 0;
            stepPhase = -5;
            dataStream.close();
            stream.close();
            dataStream = null;
            stream = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the title screen: the title art and its mirror, a title that blinks between two
     * images, and the single selected menu entry in a box.
     */
    private void paintMainMenu() {
        clearScreen(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setClip(0, 0, titleWidth, titleHeight);
        graphics.drawImage(images[2], 0, titleHeight, 36);
        directGraphics.drawImage(images[2], titleWidth / 2, titleHeight, 36, DirectGraphics.FLIP_HORIZONTAL);
        // Image 4 shows for 2 of every 8 ticks, image 3 the rest.
        if (tickCount % 8 < 2) {
            graphics.drawImage(images[4], titleWidth / 2, 6, 17);
        } else {
            graphics.drawImage(images[3], titleWidth / 2, 6, 17);
        }
        graphics.drawImage(images[5], titleWidth / 2, titleHeight, 33);
        // The continue entry is drawn in a different color when there is no saved game, matching
        // updateMainMenu ignoring it.
        if (selectedMenuItem == 1 && !hasSaveGame) {
            graphics.setColor(4, 99, 166);
        } else {
            graphics.setColor(16746564);
        }
        graphics.drawString(menuItems[selectedMenuItem], titleWidth / 2, titleHeight - 25, 17);
        graphics.setColor(16579836);
        graphics.drawRoundRect(titleWidth / 2 - 30, titleHeight - 27, 60, 15, 4, 4);
    }

    /**
     * Remembers the chosen entry, frees the title art and stops the menu music before the next
     * screen starts.
     */
    private void endMainMenu() {
        System.out.println("[844]</main_menu>");
        lastMenu = selectedMenuItem;
        images[2] = null;
        images[3] = null;
        images[4] = null;
        images[5] = null;
        images[6] = null;
        midlet.interrupted = false;
        midlet.stopSound(0);
        sleepWithGc(1500L);
    }

    /**
     * Loads title art, reads whether record 2 exists to enable continue, and starts the menu
     * music.
     */
    private void beginMainMenu() {
        System.out.println("[731]<main_menu>");
        try {
            images[2] = Image.createImage("/res/title.png");
            images[3] = Image.createImage("/res/title1.png");
            images[4] = Image.createImage("/res/title2.png");
            images[5] = Image.createImage("/res/copyright.png");
        } catch (Exception e) {
        }
        selectedMenuItem = 0;
        tickCount = 0;
        menuConfirmed = false;
        startNewGame = true;
        hasSaveGame = midlet.loadRecord(false, 2) != null;
        midlet.interrupted = false;
        midlet.playSound(0, -1);
    }

    private void mainMenuKey(int key, int released) {
        if (menuLocked && !menuConfirmed) {
            return;
        }
        if (released == 0) {
            if (key != 14 && key != 5 && key != -6) {
                if (key != 10 && key != 2) {
                    if (key == 11 || key == 8) {
                        // Six entries wrap both ways: down from entry 5 gives (5 + 1 + 6) % 6 = 0.
                        selectedMenuItem = (selectedMenuItem + 1 + 6) % 6;
                    }
                } else {
                    selectedMenuItem = (selectedMenuItem - 1 + 6) % 6;
                }
            } else {
                menuConfirmed = true;
            }
        }
    }

    /**
     * Acts on a confirmed entry: new game goes through the plot screen, continue jumps straight
     * into the game with startNewGame false, and the last entry ends the loop. Without
     * confirmation it restarts the music when it is enabled and the midlet reports it stopped.
     */
    private void updateMainMenu() {
        if (menuConfirmed) {
            switch (selectedMenuItem) {
                case 0:
                    setGameState(4);
                    break;
                case 1:
                    if (hasSaveGame) {
                        startNewGame = false;
                        setGameState(5);
                        break;
                    }
                    menuConfirmed = false;
                    break;
                case 2:
                    setGameState(8);
                    break;
                case 3:
                    setGameState(7);
                    break;
                case 4:
                    setGameState(6);
                    break;
                case 5:
                    requestExit();
                    break;
                default:
                    break;
            }
        } else if (midlet.musicOn && midlet.getSoundState() == Sound.SOUND_STOPPED) {
            midlet.playSound(0, -1);
        }
        // Counts up to 9999 and then drops back to 0, keeping the blink timing running
        // indefinitely.
        tickCount += tickCount < 9999 ? 1 : -tickCount;
        repaintNow();
    }

    /**
     * Full-screen sub-screens (map, level change, ending) replace the scene; the others are
     * overlays drawn on top of the corridor, target, weapon and HUD.
     */
    private void paintGame() {
        if (switchingState) {
            return;
        }
        if (mainProcIndex == 3) {
            paintMap();
        } else if (mainProcIndex == 6) {
            paintLevelIntro();
        } else if (mainProcIndex == 8) {
            paintEnding();
        } else {
            paintCorridor();
            paintTargetMonster();
            paintWeapon();
            paintHud();
            if (mainProcIndex == 7) {
                paintReward();
            } else if (mainProcIndex == 5) {
                paintItemMenu();
            } else if (mainProcIndex == 1) {
                paintPauseMenu();
            }
        }
    }

    /**
     * Leaving the game for settings, about or help from the pause menu keeps everything loaded;
     * any other exit frees images, monsters, texts, map and player data and resets to level 1.
     */
    private void endGame() {
        if (returnToGame) {
            return;
        }
        for (int index = 0; index < images.length; index++) {
            images[index] = null;
        }
        for (int index = 0; index < monsters.length; index++) {
            monsters[index][0] = 0;
        }
        aliveMonsters = 0;
        monstersKilled = 0;
        for (int index = 0; index < textPages.length; index++) {
            textPages[index] = null;
        }
        level = 1;
        tileMap = null;
        visitMap = null;
        playerStats = null;
        lastAttackTick = 0;
        levelEntered = false;
        monsterSpriteReady = false;
        sleepWithGc(2000L);
    }

    /**
     * Starts or resumes play. A resume from the pause menu only reopens play; otherwise it loads
     * the game art, sets the starting inventory, builds a new or saved player, loads the map,
     * spawns monsters and runs the scripts once so the sprite tables are filled before the first
     * paint.
     */
    private void beginGame() {
        lastAttackTick = 0;
        tickCount = 0;
        // returnToGame is true only after settings, about or help were opened from the pause menu,
        // whose end kept all game data.
        if (returnToGame) {
            returnToGame = false;
            setMainProcIndex(0);
            return;
        }
        System.out.println("[1127]Load resources");
        try {
            images[8] = Image.createImage("/res/bg.png");
            images[9] = Image.createImage("/res/bat.png");
            images[10] = Image.createImage("/res/eyes.png");
            images[13] = Image.createImage("/res/weapons.png");
            images[15] = Image.createImage("/res/shade.png");
            images[14] = Image.createImage("/res/post.png");
            images[11] = Image.createImage("/res/blood.png");
            images[12] = Image.createImage("/res/blood_bar.png");
            images[19] = Image.createImage("/res/bullet.png");
            images[16] = Image.createImage("/res/count.png");
            images[17] = Image.createImage("/res/wall.png");
            images[18] = Image.createImage("/res/flank.png");
            System.out.println("[1144]Load Image over");
            viewWidth = 128;
            viewHeight = 128;
            // The weapon rests at x 85 and y 131 on the 128 px view, partly below the bottom edge.
            playerBaseX = viewWidth * 2 / 3;
            playerBaseY = viewHeight + 3;
        } catch (Exception e) {
            System.out.println("[1154][Error] ");
            e.printStackTrace();
        }
        // Every start, saved or new, first gets 5 health items, weapons 1 and 2 owned, 30 reserve
        // rounds and a full clip of 7; a saved game then overwrites these.
        itemCounts[0] = 5;
        itemCounts[1] = 1;
        itemCounts[2] = 30;
        subItemCounts[0] = -1;
        subItemCounts[1] = 1;
        subItemCounts[2] = 7;
        lastAttackTick = 0;
        playerStats = new int[9];
        if (startNewGame) {
            System.out.println("[1169]NewGame");
            initPlayer();
        } else {
            System.out.println("[1173]LoadGame");
            loadSavedGame();
        }
        // Runs after loading the save, so a resumed game always starts at the saved level's fixed
        // start tile, whatever position was saved.
        loadLevelMap();
        shakeX = 0;
        shakeY = 0;
        crosshairX = viewWidth / 2;
        crosshairY = viewHeight * 2 / 3;
        scriptVars[5] = playerStats[3];
        scriptVars[4] = subItemCounts[scriptVars[5]];
        setPlayerState(0);
        System.out.println("[1189]InitLevel Begin");
        initLevel();
        System.out.println("[1191]InitLevel Over");
        // Reloads the clip for the held weapon after setPlayerState(0) above, so a loaded save
        // keeps its clip.
        scriptVars[4] = subItemCounts[playerStats[3]];
        spriteParts[0] = new int[14];
        scriptVars[20] = 0;
        scriptVars[21] = -1;
        scriptVars[22] = -1;
        scriptVars[23] = -1;
        scriptVars[25] = -1;
        scriptVars[11] = 7;
        scriptVars[24] = -1;
        spawnMonsters();
        System.out.println("[1211]createmonster Over");
        nearbyTiles = new byte[5][5];
        scriptStack = new short[5];
        needPathRefresh = true;
        playerIdle = false;
        updateNearbyTiles();
        runScripts();
        // With no previous sub-screen, setMainProcIndex has nothing to release and simply enters
        // play.
        mainProcIndex = -1;
        setMainProcIndex(0);
        System.out.println("[1224]</main_proc_init>");
    }

    /**
     * Routes presses by sub-screen and queues actions instead of applying them, so all state
     * changes happen on the game thread in updateGame.
     */
    private void gameKey(int key, int released) {
        if (!switchingState && !inputLocked) {
            if (released == 0) {
                switch (mainProcIndex) {
                    case 0:
                        // Pause, item menu and map open only while inputEnabled, that is while the
                        // player is idle, never in the middle of a step or attack.
                        if (key == -6) {
                            if (inputEnabled) {
                                setMainProcIndex(1);
                            }
                            break;
                        }
                        if (key == 9) {
                            if (inputEnabled) {
                                setMainProcIndex(5);
                            }
                            break;
                        }
                        if (key == 7) {
                            if (inputEnabled) {
                                setMainProcIndex(3);
                            }
                            break;
                        }
                        // Arrow keys and their digit twins queue one action; updatePlayer takes it
                        // at the next idle tick and then clears it, so one press gives one step.
                        if (key == 10 || key == 2) {
                            pendingAction = 1;
                        } else if (key == 11 || key == 8) {
                            pendingAction = 2;
                        } else if (key == 12 || key == 4) {
                            pendingAction = 3;
                        } else if (key == 13 || key == 6) {
                            pendingAction = 4;
                        } else if (key == 1) {
                            pendingAction = 5;
                        } else if (key == 3) {
                            pendingAction = 6;
                        } else if (key == 15) {
                            pendingAction = 8;
                        } else if (key == 14 || key == 5) {
                            pendingAction = 7;
                        }
                        break;
                    case 1:
                        if (key == 14 || key == 5 || key == -6) {
                            confirmPressed = true;
                        } else if (key == -7) {
                            pauseMenuIndex = 0;
                            confirmPressed = true;
                        } else if (key == 10 || key == 2) {
                            pauseMenuIndex = (pauseMenuIndex + 5 - 1) % 5;
                        } else if (key == 11 || key == 8) {
                            pauseMenuIndex = (pauseMenuIndex + 5 + 1) % 5;
                        }
                        break;
                    case 3:
                        if (key == 14 || key == 5 || key == 7) {
                            confirmPressed = true;
                        }
                        break;
                    case 5:
                        // Only the 5 key confirms in the item menu, and 9 (the key that opens it)
                        // closes it.
                        if (key == 5) {
                            confirmPressed = true;
                        } else if (key == 9) {
                            itemMenuCancel = true;
                        } else if (key == 12 || key == 4) {
                            selectedSlot = (selectedSlot + 3 - 1) % 3;
                        } else if (key == 13 || key == 6) {
                            selectedSlot = (selectedSlot + 3 + 1) % 3;
                        }
                        break;
                    case 7:
                    case 8:
                        if (key == 14 || key == 5 || key == -6) {
                            confirmPressed = true;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Any release clears a queued action that was not yet taken, so a tap released
                // during a step is lost.
                pendingAction = -1;
            }
        }
    }

    /**
     * Runs one tick of the game for the current sub-screen, then advances tickCount and repaints.
     */
    private void updateGame() {
        if (switchingState) {
            return;
        }
        switch (mainProcIndex) {
            // Order matters: the player moves first, monsters react, targeting sees the new
            // positions, the scripts run with the new target, and the crosshair follows the
            // result.
            case 0:
                updatePlayer();
                updateMonsters();
                findTarget();
                try {
                    runScripts();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateCrosshair();
                if (needPathRefresh) {
                    needPathRefresh = false;
                    updateNearbyTiles();
                }
                // Death is checked before the exit, so dying on the exit tile still ends the game
                // as a loss.
                if (playerStats[0] <= 0) {
                    endState = 0;
                    setMainProcIndex(8);
                    break;
                }
                if (playerStats[4] == exitX && playerStats[5] == exitY) {
                    if (level < 3) {
                        setMainProcIndex(6);
                        break;
                    }
                    endState = 1;
                    setMainProcIndex(8);
                }
                break;
            case 1:
                // Entries 1 to 3 set returnToGame so the game state survives the visit to
                // settings, about or help; entry 4 abandons the run.
                if (confirmPressed) {
                    switch (pauseMenuIndex) {
                        case 0:
                            setMainProcIndex(0);
                            break;
                        case 1:
                            returnToGame = true;
                            setGameState(8);
                            break;
                        case 2:
                            returnToGame = true;
                            setGameState(7);
                            break;
                        case 3:
                            returnToGame = true;
                            setGameState(6);
                            break;
                        case 4:
                            returnToGame = false;
                            setGameState(3);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (confirmPressed) {
                    setMainProcIndex(0);
                }
                break;
            case 5:
                if (!confirmPressed && !itemMenuCancel) {
                    break;
                }
                if (confirmPressed) {
                    switch (selectedSlot) {
                        case 0:
                            // A health item restores 15 up to the 80 cap and is not used at full
                            // health; 70 becomes 85 and is cut to 80.
                            if (itemCounts[selectedSlot] > 0 && playerStats[0] < 80) {
                                itemCounts[selectedSlot]--;
                                playerStats[0] += 15;
                                if (playerStats[0] > 80) {
                                    playerStats[0] = 80;
                                }
                            }
                            break;
                        case 1:
                        case 2:
                            // -1 marks an unowned weapon, so only owned weapons other than the
                            // held one can be chosen; either way the menu closes.
                            if (itemCounts[selectedSlot] > -1 && playerStats[3] != selectedSlot) {
                                switchWeapon(selectedSlot);
                                setPlayerState(0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                setMainProcIndex(0);
                break;
            // Level change: about 50 ticks of fade-in raise fadeLevel to 250 and fadeCounter to
            // 50, then the next level is built, then about 50 ticks fade back while fadeCounter
            // climbs to 100; play resumes when both limits are hit.
            case 6:
                if (fadingIn) {
                    fadeLevel += 5;
                    if (fadeLevel > 250) {
                        fadeLevel = 250;
                        fadingIn = false;
                        // The save is written with the already incremented level, before the new
                        // map is loaded, so continuing starts at the beginning of the level just
                        // reached.
                        saveGame();
                        loadLevelMap();
                        initLevel();
                        spawnMonsters();
                        setPlayerState(0);
                        // The corridor view still shows the old map until it is rebuilt.
                        needPathRefresh = true;
                    }
                    if (++fadeCounter > 50) {
                        fadeCounter = 50;
                    }
                    break;
                }
                fadeLevel -= 5;
                if (fadeLevel <= 0) {
                    fadeLevel = 0;
                }
                fadeCounter++;
                if (fadeCounter > 100) {
                    fadeCounter = 100;
                }
                if (fadeLevel == 0 && fadeCounter == 100) {
                    setMainProcIndex(0);
                }
                break;
            // The reward box ignores confirmation until fadeLevel passes 10, about 11 ticks after
            // opening; a confirm pressed earlier stays set and takes effect then.
            case 7:
                // Health items and rounds are capped at 99, and rounds are only added when weapon
                // 2 is owned.
                if (confirmPressed && fadeLevel > 10) {
                    if (rewardFlags != 0L) {
                        if ((rewardFlags & 8L) != 0L) {
                            itemCounts[2] = 30;
                            subItemCounts[2] = 7;
                            switchWeapon(2);
                        }
                        if ((rewardFlags & 1L) != 0L) {
                            itemCounts[0] += rewardAmount;
                            if (itemCounts[0] > 99) {
                                itemCounts[0] = 99;
                            }
                        } else if ((rewardFlags & 0x40L) != 0L) {
                            if (itemCounts[2] >= 0) {
                                itemCounts[2] += rewardAmount;
                            }
                            if (itemCounts[2] > 99) {
                                itemCounts[2] = 99;
                            }
                        }
                    }
                    rewardFlags = 0L;
                    setMainProcIndex(0);
                    break;
                }
                fadeLevel++;
                break;
            // Ending: endState 0 is the loss and 1 the win; both wait for confirmation before
            // returning to the main menu.
            case 8:
                if (endState == 0) {
                    if (!endingReady) {
                        endingReady = true;
                        confirmPressed = false;
                        long seed = 0L;
                        // each column of the red curtain drops by a random amount
                        for (int column = 0; column < screenWidth; column++) {
                            if (fadeColumns[column] < screenHeight) {
                                long mixed = seed ^ 0x123456789L;
                                endingReady = false;
                                long nextSeed = mixed + now();
                                random.setSeed(nextSeed);
                                int growthRoll = Math.abs(random.nextInt());
                                seed = nextSeed + now();
                                random.setSeed(seed);
                                int limitRoll = Math.abs(random.nextInt());
                                // Each unfinished column grows by a random 0 to 9 px per tick: the
                                // divisor is 1 to 10, so the remainder is below it.
                                fadeColumns[column] += Math.abs(growthRoll % (Math.abs(limitRoll % 10) + 1));
                            }
                        }
                        break;
                    }
                    if (confirmPressed) {
                        setGameState(3);
                    }
                    break;
                }
                // Win sequence: bars close over 64 ticks, the text fades in to 255 and out to 0 by
                // 5 per tick, then the credits text is loaded and endingReady switches to the
                // scroll.
                if (!endingReady) {
                    if (fadeCounter < screenHeight / 2) {
                        fadeCounter++;
                    } else {
                        fadeCounter = screenHeight / 2;
                    }
                    if (fadeCounter == screenHeight / 2) {
                        if (fadingIn) {
                            fadeLevel += 5;
                            if (fadeLevel >= 255) {
                                fadeLevel = 255;
                                fadingIn = false;
                            }
                            break;
                        }
                        fadeLevel -= 5;
                        if (fadeLevel <= 0) {
                            fadeLevel = 0;
                            fadeCounter = 0;
                            textPages[3] = midlet.loadText(3);
                            endingReady = true;
                        }
                    }
                    break;
                }
                // Scrolling stops when fadeCounter reaches 20 px per credits line plus half the
                // screen; only then is confirmation accepted.
                if (fadeCounter >= textPages[3].length * 20 + screenHeight / 2) {
                    fadeCounter = textPages[3].length * 20 + screenHeight / 2;
                    if (confirmPressed) {
                        returnToGame = false;
                        setGameState(3);
                    }
                    break;
                }
                // Clearing the flag every scroll tick throws away presses made before the credits
                // finish.
                confirmPressed = false;
                fadeCounter += 2;
                break;
            default:
                break;
        }
        tickCount += tickCount < 9999 ? 1 : -tickCount;
        repaintNow();
    }

    /**
     * Steps a monster one tile toward the player along the shared row or column; the move is
     * skipped when a wall or another monster is in the way.
     */
    private void moveMonsterTowardPlayer(int index) {
        int[] monster = monsters[index];
        int x = monster[5];
        int y = monster[6];
        if (x == playerStats[4]) {
            if (y > playerStats[5]) {
                y--;
            } else {
                y++;
            }
        } else if (x > playerStats[4]) {
            x--;
        } else {
            x++;
        }
        // The monster's own slot may block the tile check; accepting hitMonsterIndex == index
        // keeps it from blocking itself.
        if (isWalkable(x, y) || hitMonsterIndex == index) {
            monster[5] = x;
            monster[6] = y;
        }
    }

    /**
     * Applies the player's move or turn state to the map. Forward, back and both strafes compute a
     * neighbor tile from the facing and move only if it is walkable; turns change facing by one
     * step. Every call starts a step animation, even when the move was blocked.
     */
    private void movePlayer() {
        int state = playerStats[1];
        int facing = playerStats[2];
        int x = playerStats[4];
        int y = playerStats[5];
        stepTaken = false;
        // Facing 0 is -x, 1 is +y, 2 is +x and 3 is -y; state 1 steps that way and state 2 the
        // opposite way.
        if (state == 1) {
            if (facing == 3) {
                y--;
            } else if (facing == 1) {
                y++;
            }
            if (facing == 0) {
                x--;
            } else if (facing == 2) {
                x++;
            }
            if (isWalkable(x, y)) {
                playerMoving = true;
                stepTaken = true;
                playerStats[4] = x;
                playerStats[5] = y;
            }
        } else if (state == 2) {
            if (facing == 3) {
                y++;
            } else if (facing == 1) {
                y--;
            }
            if (facing == 0) {
                x++;
            } else if (facing == 2) {
                x--;
            }
            if (isWalkable(x, y)) {
                playerMoving = true;
                stepTaken = true;
                playerStats[4] = x;
                playerStats[5] = y;
            }
        } else if (state == 5) {
            if (facing == 3) {
                x--;
            } else if (facing == 1) {
                x++;
            }
            if (facing == 0) {
                y++;
            } else if (facing == 2) {
                y--;
            }
            if (isWalkable(x, y)) {
                playerMoving = true;
                stepTaken = true;
                playerStats[4] = x;
                playerStats[5] = y;
            }
        } else if (state == 6) {
            if (facing == 3) {
                x++;
            } else if (facing == 1) {
                x--;
            }
            if (facing == 0) {
                y--;
            } else if (facing == 2) {
                y++;
            }
            if (isWalkable(x, y)) {
                playerMoving = true;
                stepTaken = true;
                playerStats[4] = x;
                playerStats[5] = y;
            }
        } else if (state == 3) {
            stepTaken = true;
            playerStats[2] = (playerStats[2] + 1 + 4) % 4;
        } else if (state == 4) {
            stepTaken = true;
            playerStats[2] = (playerStats[2] - 1 + 4) % 4;
        }
        // playerMoving is still false here only for a blocked move or a turn, so those skip the
        // lifting half and play a short bump.
        if (!playerMoving) {
            stepRising = false;
        }
        playerMoving = true;
        needPathRefresh = true;
    }

    /**
     * Marks the 3x3 tiles around the player as seen for the map, clipped at the map edges.
     */
    private final void markVisited() {
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                int x = playerStats[4] - 1 + column;
                int y = playerStats[5] - 1 + row;
                if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
                    visitMap[y * mapWidth + x] = 1;
                }
            }
        }
    }

    /**
     * Stores the system Graphics for all paint helpers and dispatches to the current screen;
     * during a state change it only shows the loading picture, and only past the logo screen.
     */
    protected void paint(Graphics g) {
        if (changingState) {
            if (gameState > 2) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, screenHeight / 2 - loadingImage.getHeight() / 2 - 2, screenWidth,
                        loadingImage.getHeight() + 4);
                g.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, 3);
            }
            return;
        }
        this.graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        switch (gameState) {
            case 1:
                paintLoading();
                break;
            case 2:
                paintLogo();
                break;
            case 3:
                paintMainMenu();
                break;
            case 4:
                paintPlot();
                break;
            case 5:
                paintGame();
                break;
            case 6:
                paintHelp();
                break;
            case 7:
                paintAbout();
                break;
            case 8:
                paintSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Advances every live monster one tick through its state machine: 4 decides, 6 strikes, 7
     * waits, 8 takes damage and 9 dies. Also refills the population and periodically reshuffles
     * monsters near the player.
     */
    private void updateMonsters() {
        // Monsters are refilled while fewer than 5 are alive, and stop coming after 100 kills on
        // the level; each refill fills all 10 slots.
        if (monstersKilled < 100 && aliveMonsters < 5) {
            spawnMonsters();
        }
        // Every 200 ticks (199, 399, ...) non-target monsters are moved to new spots near the
        // player.
        if ((tickCount + 1) % 200 == 0) {
            System.out.println("[2825]Reset_All_Alive_Monster_Position");
            scatterMonsters();
        }
        for (int index = 0; index < 10; index++) {
            if (monsters[index][0] != 0) {
                int[] monster = monsters[index];
                switch (monster[0]) {
                    // Decide: a monster that sees the player steps closer and waits, or strikes
                    // when adjacent; an unseen one just waits again.
                    case 4:
                        if (canSeePlayer(index)) {
                            if (monster[3] > 1) {
                                moveMonsterTowardPlayer(index);
                                setMonsterState(index, 7);
                                break;
                            }
                            setMonsterState(index, 6);
                            break;
                        }
                        setMonsterState(index, 7);
                        break;
                    // Strike: for the target, damage lands once when its attack script sets
                    // scriptVars[6] to 1; for others it lands after 10 ticks if the monster is
                    // still adjacent and in sight. Each strike costs 10 of the 80 hit points.
                    case 6:
                        if (scriptVars[21] == index) {
                            if (scriptVars[6] == 1) {
                                scriptVars[6]++;
                                playerStats[0] -= 10;
                                setPlayerState(9);
                                setMonsterState(index, 7);
                                break;
                            }
                            if (monster[7] > 10) {
                                setMonsterState(index, 7);
                            }
                            break;
                        }
                        if (monster[7] > 10) {
                            if (canSeePlayer(index) && monster[3] == 1) {
                                playerStats[0] -= 10;
                                setPlayerState(9);
                                setMonsterState(index, 7);
                                break;
                            }
                            setMonsterState(index, 7);
                        }
                        break;
                    // Wait: 10 ticks for the target and 25 for the others, then back to decide.
                    case 7:
                        if (monster[7] > (scriptVars[21] == index ? 10 : 25)) {
                            setMonsterState(index, 4);
                        }
                        break;
                    // Damage is applied once per hurt state, when setMonsterState set
                    // scriptVars[8] to 1; with weapon 2 a 32 HP monster drops to 24, 16, 8 and
                    // then 0, which kills it.
                    case 8:
                        if (scriptVars[8] == 1) {
                            scriptVars[8]++;
                            monster[4] -= weaponStats[playerStats[3]][1];
                            System.out.println("[2898]Monster \"" + index + "\"Got Damage due to HP:" + monster[4]);
                            if (monster[4] <= 0) {
                                System.out.println("[2900]Monster Dead!");
                                setMonsterState(index, 9);
                            }
                        }
                        // The hurt state ends when the monster script slot stops or the monster is
                        // more than 3 tiles away.
                        if (animations[monster[2]][0] == 0 || monster[3] > 3) {
                            setMonsterState(index, 7);
                        }
                        System.out.println("[2908]<M_BEATK>");
                        break;
                    // Dying frees the slot after counting the kill, rolling a drop and clearing
                    // the target.
                    case 9:
                        monstersKilled++;
                        aliveMonsters--;
                        dropReward();
                        scriptVars[21] = -1;
                        monster[0] = 0;
                        break;
                    default:
                        break;
                }
                // Counts ticks in the current state; setMonsterState resets it to 0.
                monster[7]++;
            }
        }
    }

    /**
     * Advances the player's state: idle takes queued actions, sways and auto-reloads, attack
     * checks the hit and waits for its animation, reload lowers, refills and raises the weapon,
     * hit returns to idle, and movement runs the step animation.
     */
    private void updatePlayer() {
        // Skips the tick while a setPlayerState call is still in progress.
        if (stateChangeDepth != 0) {
            System.out.println("[2386]nSetContent != 0 ");
            return;
        }
        if (playerStats[1] == 0) {
            if (pendingAction != -1) {
                System.out.println("[2398]SetPlayerState:" + pendingAction);
                setPlayerState(pendingAction);
                pendingAction = -1;
            } else {
                // idle sway of the weapon after a while without input
                if (idleWaiting) {
                    if (bobRight) {
                        if (playerStats[6] > playerBaseX - 3) {
                            playerStats[6]--;
                        } else {
                            bobRight = false;
                        }
                    } else if (playerStats[6] < playerBaseX + 3) {
                        playerStats[6]++;
                    } else {
                        bobRight = true;
                    }
                } else if (idleCounter++ > 100) {
                    idleCounter = 0;
                    idleWaiting = true;
                }
                // An empty clip with reserve ammo starts a reload by itself; weapon 1's clip is
                // held at 1, so this only fires for weapon 2.
                if (scriptVars[4] <= 0) {
                    scriptVars[4] = 0;
                    if (itemCounts[playerStats[3]] > 0) {
                        setPlayerState(8);
                    }
                }
                playerIdle = true;
            }
        } else if (playerStats[1] == 7) {
            // The attack script sets scriptVars[2] to 1 on its firing frame; raising it to 2 makes
            // sure the hit is checked once per attack.
            if (scriptVars[2] == 1) {
                scriptVars[2]++;
                if (checkHit()) {
                    setMonsterState(scriptVars[24], 8);
                } else {
                    System.out.println("[2456]checkHit failed");
                }
            }
            // Checked after the hit test because the firing frame and the script end can land on
            // the same tick, and this resets scriptVars[2].
            if (animations[0][0] == 0) {
                scriptVars[2] = 0;
                attackActive = false;
                lastAttackTick = tickCount;
                setPlayerState(0);
            }
        } else if (playerStats[1] == 8) {
            // reload: lower the weapon, refill the clip, raise it again
            if (reloadLowering) {
                playerStats[7]++;
                // The weapon sinks 1 px per tick and the clip is refilled once it is more than 10
                // px below rest, after 11 ticks.
                if (playerBaseY - playerStats[7] < -10) {
                    reloadLowering = false;
                    int weapon = playerStats[3];
                    // Fills what the clip is missing from the reserve: clip size 7 with 3 left and
                    // 30 in reserve gives 7 and 26; with only 2 in reserve, 5 and 0.
                    int missing = weaponStats[weapon][2] - scriptVars[4];
                    if (itemCounts[weapon] > missing) {
                        scriptVars[4] += missing;
                        itemCounts[weapon] -= missing;
                    } else {
                        scriptVars[4] += itemCounts[weapon];
                        itemCounts[weapon] = 0;
                    }
                }
            } else if (playerStats[7] > playerBaseY) {
                playerStats[7] -= 2;
            } else {
                setPlayerState(0);
            }
        } else if (playerStats[1] == 9) {
            playerIdle = true;
            System.out.println("[2504]Player be attacked.");
            setPlayerState(0);
        } else if (playerStats[1] >= 1 && playerStats[1] <= 6) {
            if (playerMoving) {
                playerIdle = false;
                if (stepRising) {
                    if (stepPhase < 0) {
                        stepPhase += 2;
                        playerStats[7]--;
                        viewBob += 2;
                    } else {
                        stepRising = false;
                    }
                } else if (stepPhase < -5) {
                    stepPhase = -5;
                    playerStats[7] = 3;
                    playerMoving = false;
                    stepRising = true;
                    playerIdle = true;
                    // Only a real move or turn clears the target and plays the footstep sound.
                    if (stepTaken) {
                        scriptVars[21] = -1;
                        midlet.playSound(1, 1);
                    }
                    markVisited();
                    setPlayerState(0);
                } else {
                    stepPhase -= 2;
                    viewBob -= 2;
                    playerStats[7]++;
                }
            } else {
                System.out.println("[2544][MovePlayer]");
                // First tick of a move state: the map position changes now, and the animation
                // plays on the following ticks.
                movePlayer();
                playerIdle = false;
                needPathRefresh = true;
            }
        }
    }

    /**
     * Moves the crosshair toward its goal each tick and applies recoil. Weapon 1 keeps it fixed
     * just below the center; other weapons drift 2 px per tick toward a rest point at two thirds
     * of the view height, or toward the target's center at 3 px across and 4 px down when the
     * target is within weapon range.
     */
    private final void updateCrosshair() {
        if (playerStats[3] == 1) {
            shakeX = 0;
            shakeY = 0;
            crosshairX = viewWidth / 2;
            crosshairY = viewHeight / 2 + 5;
            return;
        }
        int goalX = viewWidth / 2;
        int goalY = viewHeight * 2 / 3;
        int speedX = 2;
        int speedY = 2;
        if (scriptVars[21] != -1 && monsters[scriptVars[21]][3] <= weaponStats[playerStats[3]][0]) {
            computeAimPoint(scriptVars[21]);
            goalX = aimTargetX;
            goalY = this.aimTargetY;
            speedX = 3;
            speedY = 4;
        }
        if (crosshairX > goalX) {
            crosshairX -= speedX;
            if (crosshairX <= goalX) {
                crosshairX = goalX;
            }
        } else if (crosshairX < goalX) {
            crosshairX += speedX;
            if (crosshairX >= goalX) {
                crosshairX = goalX;
            }
        }
        if (crosshairY > goalY) {
            crosshairY -= speedY;
            if (crosshairY <= goalY) {
                crosshairY = goalY;
            }
        } else if (crosshairY < goalY) {
            crosshairY += speedY;
            if (crosshairY >= goalY) {
                crosshairY = goalY;
            }
        }
        // The tick that fires kicks the crosshair up 5 px, up to -20, after which random sideways
        // jitter of up to 4 px is added; otherwise both offsets fall back by 1 px per tick.
        if (scriptVars[2] == 1) {
            if (shakeY > -20) {
                shakeY -= 5;
            } else {
                random.setSeed(now());
                shakeX += random.nextInt() % 5;
            }
        } else {
            if (shakeY < 0) {
                shakeY++;
            }
            if (shakeY > 0) {
                shakeY--;
            }
            if (shakeX > 0) {
                shakeX--;
            } else if (shakeX < 0) {
                shakeX++;
            }
        }
    }

    /**
     * Forces an immediate, synchronous paint so each update is shown before the loop waits.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Game loop: one update per pass, then a wait for the rest of frameDelay; an update taking 30
     * ms is followed by a 90 ms wait, and one taking longer than 120 ms only yields. On exit it
     * writes the music flag as one byte to record 1 and ends the midlet.
     */
    public void run() {
        while (running && !exitRequested) {
            long start = now();
            update();
            long end = now();
            if (gcRequested) {
                gcRequested = false;
                System.gc();
            }
            try {
                if (end - start < frameDelay) {
                    synchronized (this) {
                        wait(frameDelay - (end - start));
                        continue;
                    }
                }
                Thread.yield();
            } catch (Exception e) {
                System.out.println("[Exception]" + e);
            }
        }
        // A loop that stops only because running became false skips the save and the exit.
        if (exitRequested) {
            byte[] settings = new byte[1];
            settings[0] = midlet.musicOn ? (byte) 1 : (byte) 0;
            midlet.saveRecord(settings, 1);
            midlet.exitGame();
        }
    }

    // interprets the animation scripts of both animation slots
    private void runScripts() {
        for (int slot = 0; slot < 2; slot++) {
            if (animations[slot][0] == 1) {
                int[] anim = animations[slot];
                // A slot started by startAnimation is set up on its first run: the read position
                // comes from the requested start position and the requested script becomes the
                // running one.
                if (anim[1] != 1) {
                    anim[1] = 1;
                    anim[3] = anim[6];
                    anim[2] = anim[5];
                    anim[7] = 0;
                    anim[8] = 0;
                    scriptVars[3] = 0;
                }
                short[] script = scriptData[animations[slot][2]];
                int pos = anim[3];
                blockDepth = 0;
                blockEnds = 0;
                // The header with the repeat count is read only when starting at position 0; loops
                // restart at position 2, just after it, so the count keeps decreasing.
                if (script[pos] == -10125) {
                    pos++;
                    anim[4] = script[pos++];
                }
                // Each run executes exactly one frame, up to its -10122, so a three-frame script
                // takes three ticks.
                while (script[pos] != -10122) {
                    switch (script[pos++]) {
                        case -11120:
                            blockDepth++;
                            // Operands are read left to right, so the first pos++ picks the field
                            // index and the second the value to compare; a failed test skips to
                            // the matching block end.
                            if (anim[script[pos++]] == script[pos++]) {
                                break;
                            }
                            pos = skipBlock(pos, script);
                            break;
                        case -11118:
                            blockDepth++;
                            if (scriptVars[script[pos++]] == script[pos++]) {
                                break;
                            }
                            pos = skipBlock(pos, script);
                            break;
                        case -11117:
                            blockDepth++;
                            if (scriptVars[script[pos++]] != script[pos++]) {
                                break;
                            }
                            pos = skipBlock(pos, script);
                            break;
                        case -10123:
                            anim[7] = script[pos++];
                            break;
                        case -10106:
                            scriptVars[script[pos++]] += script[pos++];
                            break;
                        case -10105:
                            scriptVars[script[pos++]] += scriptVars[script[pos++]];
                            break;
                        case -10104:
                            scriptVars[script[pos++]] = script[pos++];
                            break;
                        case -10103:
                            scriptVars[script[pos++]] = scriptVars[script[pos++]];
                            break;
                        case -10100:
                            midlet.playSound(script[pos++], script[pos++]);
                            break;
                        case -10099:
                            midlet.stopSound(script[pos++]);
                            break;
                        // Writes index/value pairs into one sprite table: "-10093, 0, 0, 13, 1, 0"
                        // sets spriteParts[0][0] to 13 and spriteParts[0][1] to 0.
                        case -10093: {
                            int[] part = spriteParts[script[pos++]];
                            while (script[pos] != -10092) {
                                part[script[pos++]] = script[pos++];
                            }
                            pos++;
                            break;
                        }
                        case -10091:
                            startAnimation(script[pos++], script[pos++], script[pos++]);
                            break;
                        case -10085:
                            System.out.println("[4862]ScriptPrint ->>" + script[pos++]);
                            break;
                        default:
                            break;
                    }
                    // A block end right after an instruction closes the open condition, whether or
                    // not it was skipped into.
                    if (script[pos] == -11107) {
                        blockDepth = 0;
                        blockEnds = 0;
                        pos++;
                    }
                }
                // Steps over the frame end; the position saved in anim[3] is where the next tick
                // resumes.
                pos++;
                anim[3] = pos;
                // At the script end a counted script is stopped when its repeats run out, unless
                // another script was requested meanwhile; a script with repeat count -10121 loops
                // forever from position 2.
                if (script[pos] == -10124) {
                    if (anim[4] != -10121) {
                        anim[4]--;
                        if (anim[4] <= 0) {
                            if (anim[5] == anim[2]) {
                                startAnimation(slot, -1, 0);
                            }
                            continue;
                        }
                        anim[8]++;
                        anim[3] = 2;
                        continue;
                    }
                    anim[8]++;
                    anim[3] = 2;
                }
            }
        }
    }

    /**
     * Writes record 2 in the order loadSavedGame reads it; player values are truncated to shorts.
     * Any failure is printed and nothing is saved.
     */
    private final void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeInt(level);
            for (int index = 0; index < 9; index++) {
                dataStream.writeShort(playerStats[index]);
            }
            for (int index = 0; index < itemCounts.length; index++) {
                dataStream.writeInt(itemCounts[index]);
            }
            // Copies the live clip into the table first, so the saved clip of the held weapon is
            // current.
            subItemCounts[playerStats[3]] = scriptVars[4];
            for (int index = 0; index < subItemCounts.length; index++) {
                dataStream.writeInt(subItemCounts[index]);
            }
            dataStream.close();
            midlet.saveRecord(stream.toByteArray(), 2);
            stream.close();
            dataStream = null;
            stream = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // moves every monster except the target to a random floor tile near the player
    private final void scatterMonsters() {
        long seed = 0L;
        int rangeX = 9;
        int rangeY = 9;
        int left = playerStats[4] - 4;
        int top = playerStats[5] - 4;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (left + rangeX >= mapWidth) {
            left -= mapWidth - left;
        }
        if (top + rangeY >= mapHeight) {
            top -= mapHeight - top;
        }
        // Draws up to 101 random tiles inside a 9x9 window starting 4 tiles up and left of the
        // player; a monster that finds no free floor tile is removed.
        monsterLoop:
        for (int index = 0; index < 10; index++) {
            if (monsters[index][0] != 0 && scriptVars[21] != index) {
                int attempts = 0;
                int offsetX;
                int offsetY;
                do {
                    if (attempts++ > 100) {
                        monsters[index][0] = 0;
                        aliveMonsters--;
                        System.out.println("[3209]Reset pos failed!");
                        continue monsterLoop;
                    }
                    long nextSeed = seed + now();
                    random.setSeed(nextSeed);
                    offsetX = Math.abs(random.nextInt() % rangeX);
                    seed = nextSeed + now();
                    random.setSeed(seed);
                    offsetY = Math.abs(random.nextInt() % rangeY);
                } while (tileMap[(top + offsetY) * mapWidth + left + offsetX] != 2 || left + offsetX == playerStats[4]
                        || top + offsetY == playerStats[5]);
                monsters[index][5] = left + offsetX;
                monsters[index][6] = top + offsetY;
            }
        }
    }

    /**
     * Switches screens: the guard is raised and one frame painted with the loading picture, then
     * the old screen's end method and the new one's begin method run, and the guard drops. Begin
     * methods may load resources and reset counters, so nothing reads the new screen until this
     * returns.
     */
    private void setGameState(int state) {
        changingState = true;
        repaintNow();
        prevGameState = gameState;
        gameState = state;
        System.out.println("[5054]GameState: " + prevGameState + " >> " + gameState);
        switch (prevGameState) {
            case 1:
                endLoading();
                break;
            case 2:
                endLogo();
                break;
            case 3:
                endMainMenu();
                break;
            case 4:
                endPlot();
                break;
            case 5:
                endGame();
                break;
            case 6:
                endHelp();
                break;
            case 7:
                endAbout();
                break;
            case 8:
                endSettings();
                break;
            default:
                break;
        }
        switch (gameState) {
            case 1:
                beginLoading();
                break;
            case 2:
                beginLogo();
                break;
            case 3:
                beginMainMenu();
                break;
            case 4:
                beginPlot();
                break;
            case 5:
                beginGame();
                break;
            case 6:
                beginHelp();
                break;
            case 7:
                beginAbout();
                break;
            case 8:
                beginSettings();
                break;
            default:
                break;
        }
        changingState = false;
    }

    /**
     * Changes a monster's state, remembers the previous one and resets its tick counter; for the
     * current target it also starts the matching monster script in slot 1 (wait, strike or hurt)
     * and, for hurt, arms the one-time damage flag.
     */
    private void setMonsterState(int index, int state) {
        monsters[index][1] = monsters[index][0];
        monsters[index][0] = state;
        monsters[index][7] = 0;
        // Only the target with a known distance drives animations; other monsters change state
        // silently.
        if (scriptVars[21] == index && scriptVars[22] > 0) {
            scriptVars[11] = monsters[index][1];
            switch (state) {
                case 6:
                    startAnimation(1, 4, 0);
                    break;
                case 7:
                    startAnimation(1, 3, 0);
                    break;
                case 8:
                    scriptVars[8] = 1;
                    startAnimation(1, 5, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Switches the player state and runs its entry work; reload and attack can refuse and fall
     * back to idle through a nested call, which stateChangeDepth tracks.
     */
    private void setPlayerState(int state) {
        stateChangeDepth++;
        previousPlayerState = playerStats[1];
        playerStats[1] = state;
        // Leaving idle blocks pause, items and map until the player is idle again.
        if (previousPlayerState == 0) {
            inputEnabled = false;
        }
        if (state == 0) {
            stepPhase = -5;
            playerStats[6] = playerBaseX;
            playerStats[7] = playerBaseY;
            idleCounter = 0;
            idleWaiting = false;
            bobRight = true;
            // A hit or a level change can cut a step short; the next move must start a new one.
            playerMoving = false;
            inputEnabled = true;
            hudVisible = true;
            scriptVars[2] = 0;
            viewBob = 0;
            startAnimation(0, 0, 0);
        } else if (state == 7) {
            // An attack needs more than the weapon's cooldown ticks since the last one ended: with
            // cooldown 2 and the last attack at tick 50, tick 52 is refused and tick 53 allowed.
            if (tickCount - lastAttackTick > weaponStats[playerStats[3]][3]) {
                startAnimation(0, playerStats[8], 0);
            } else {
                System.out.println("[2317]runCounts =" + tickCount);
                System.out.println("[2318]nAttackDuration:" + lastAttackTick);
                setPlayerState(0);
            }
        } else if (state == 8) {
            // A reload starts only when the clip is below its size; a full clip, or weapon 1 with
            // size -1, goes straight back to idle.
            if (scriptVars[4] < weaponStats[playerStats[3]][2]) {
                reloadLowering = true;
            } else {
                setPlayerState(0);
            }
        } else if (state >= 1 && state <= 6) {
            stepPhase = -5;
            playerStats[7] = playerBaseY;
        } else if (state == 9) {
            System.out.println("[2371]Player be attacked!");
            scriptVars[2] = 0;
        }
        stateChangeDepth--;
    }

    /**
     * Switches the in-game sub-screen: it frees images owned by the old one (and pauses 200 ms for
     * a collection if any were freed), loads and resets what the new one needs, and clears both
     * confirmation flags so the key that opened a screen cannot also confirm it.
     */
    private void setMainProcIndex(int index) {
        switchingState = true;
        int released = 0;
        System.out.println("[1828]MainProcIndex:" + this.mainProcIndex + " >> " + index);
        switch (this.mainProcIndex) {
            case 1:
                images[21] = null;
                images[7] = null;
                released = 1;
                break;
            case 5:
                images[22] = null;
                images[23] = null;
                images[7] = null;
                images[20] = null;
                released = 1;
                break;
            case 8:
                if (endState == 0) {
                    fadeColumns = null;
                    endingReady = false;
                    break;
                }
                endingReady = false;
                fadeLevel = 0;
                fadeCounter = 0;
                break;
            default:
                break;
        }
        if (released != 0) {
            sleepWithGc(200L);
        }
        System.out.println("[1872]Release resource");
        switch (index) {
            case 0:
                playerIdle = true;
                break;
            case 1:
                try {
                    images[21] = Image.createImage("/res/popmenu.png");
                    images[7] = Image.createImage("/res/mask.png");
                } catch (Exception e) {
                }
                pauseMenuIndex = 0;
                break;
            case 5:
                System.out.println("[1954]Got itemtab");
                try {
                    images[22] = Image.createImage("/res/itemmenu.png");
                    images[23] = Image.createImage("/res/selbox.png");
                    images[7] = Image.createImage("/res/mask.png");
                    images[20] = Image.createImage("/res/item.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                selectedSlot = 0;
                break;
            // Entering the level change clears all monsters and kill counts and increments the
            // level here, so updateGame builds the next map when the fade-in ends.
            case 6:
                fadingIn = true;
                transitionShown = false;
                fadeCounter = 0;
                fadeLevel = 0;
                for (int monster = 0; monster < 10; monster++) {
                    monsters[monster][0] = 0;
                }
                aliveMonsters = 0;
                monstersKilled = 0;
                level++;
                // Each new level gets its own text; any level other than 2 or 3 gets the last one.
                if (level == 2) {
                    storyText = "\u5bf9\u672a\u77e5\u7684\u6050\u60e7\u5f80\u5f80\u963b\u6b62\u4eba\u4eec\u7684\u6b65\u4f10\uff0c\u52c7\u6562\u8005\u9664\u5916\u3002";
                    break;
                }
                if (level == 3) {
                    storyText = "\u505a\uff0c\u8fd8\u662f\u4e0d\u505a\uff0c\u53d6\u51b3\u4e8e\u4eba\u7684\u5185\u5fc3\uff0c\u52c7\u6562\u7684\u5fc3\u4e0d\u60e7\u4e00\u5207\u3002";
                    break;
                }
                storyText = "\u7ec8\u70b9\u5e26\u6765\u7684\u662f\u6b22\u4e50\u8fd8\u662f\u75db\u82e6\uff0c\u53d6\u51b3\u4e8e\u5bf9\u8fc7\u7a0b\u7684\u9886\u609f\u3002";
                break;
            case 7:
                fadeLevel = 0;
                break;
            // The loss ending frees the corridor art first to make room for the failure picture.
            case 8:
                if (endState == 0) {
                    System.out.println("[1898]Game Failed!");
                    fadeColumns = new int[screenWidth];
                    endingReady = false;
                    images[8] = null;
                    images[9] = null;
                    sleepWithGc(100L);
                    try {
                        images[24] = Image.createImage("/res/failure.png");
                    } catch (Exception e) {
                    }
                    midlet.playSound(5, 1);
                    break;
                }
                System.out.println("[1914]Game Complete!");
                endingReady = false;
                fadeLevel = 0;
                fadeCounter = 0;
                storyText = "\u4f9d\u7433\u501f\u52a9\u7f57\u76d8\u7ec8\u4e8e\u987a\u5229\u7684\u8d70\u51fa\u8fd9\u5ea7\u6050\u6016\u7262\u7b3c\uff0c\u56de\u5934\u671b\u53bb\uff0c\u4eba\u7c7b\u7ec8\u7a76\u53d6\u5f97\u4e86\u80dc\u5229\uff0c\u7136\u800c\uff0c\u5185\u5fc3\u7684\u6050\u60e7\u662f\u5426\u5c31\u4ece\u6b64\u6d88\u5931\u4e86\u5462\uff1f";
                fadingIn = true;
                midlet.playSound(4, 1);
                break;
            default:
                break;
        }
        System.out.println("[1981]LoadResource");
        requestGc();
        this.mainProcIndex = index;
        // Clearing these last discards any confirmation that arrived while the sub-screen was
        // being set up.
        confirmPressed = false;
        itemMenuCancel = false;
        switchingState = false;
        System.out.println("[1987]SetProcIndex Complete!");
    }

    // starts script "script" in the animation slot, or stops the slot when script is -1
    private void startAnimation(int slot, int script, int startPos) {
        if (script != -1) {
            animations[slot][0] = 1;
            // Clearing the initialized flag makes runScripts reset position and repeat count on
            // its next pass, even when the same script is already running.
            animations[slot][1] = 0;
            animations[slot][5] = script;
            animations[slot][6] = startPos;
            scriptVars[3] = 0;
        } else {
            animations[slot][0] = 0;
            scriptVars[3] = 1;
        }
    }

    /**
     * Shows up to 9 lines of the about text starting at listScroll, 15 px apart.
     */
    private void paintAbout() {
        clearScreen(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16746564);
        for (int line = 0; line < 9 && line + listScroll < textPages[2].length; line++) {
            graphics.drawString(textPages[2][line + listScroll], screenWidth / 2, 8 + line * 15, 17);
        }
    }

    private void endAbout() {
        textPages[2] = null;
        sleepWithGc(100L);
    }

    /**
     * Loads the about text and starts at the top; endAbout frees it again.
     */
    private void beginAbout() {
        textPages[2] = midlet.loadText(2);
        listScroll = 0;
        tickCount = 0;
        textDone = false;
    }

    /**
     * Select, 5 or the left soft key close the page; up and down scroll one line, with the last
     * start position being eight lines before the end.
     */
    private void aboutKey(int key, int released) {
        if (released == 0) {
            if (key != 14 && key != 5 && key != -6) {
                if (lastKey != 10 && lastKey != 2) {
                    if (lastKey == 11 || lastKey == 8) {
                        if (listScroll < textPages[2].length - 8) {
                            listScroll++;
                        } else {
                            listScroll = textPages[2].length - 8;
                        }
                    }
                } else if (listScroll > 0) {
                    listScroll--;
                } else {
                    listScroll = 0;
                }
            } else {
                textDone = true;
            }
        }
    }

    /**
     * Returns to whichever screen opened the page: the main menu or the paused game.
     */
    private void updateAbout() {
        if (textDone) {
            setGameState(prevGameState);
        }
        repaintNow();
    }

    /**
     * Shows up to 10 lines of the help text starting at listScroll, 15 px apart.
     */
    private void paintHelp() {
        clearScreen(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16746564);
        for (int line = 0; line < 10 && line + listScroll < textPages[1].length; line++) {
            graphics.drawString(textPages[1][line + listScroll], screenWidth / 2, 4 + line * 15, 17);
        }
    }

    private void endHelp() {
        textPages[1] = null;
        sleepWithGc(100L);
    }

    /**
     * Loads the help text and starts at the top; endHelp frees it again.
     */
    private void beginHelp() {
        textPages[1] = midlet.loadText(1);
        tickCount = 0;
        listScroll = 0;
        textDone = false;
    }

    /**
     * Same keys as the about page: select, 5 or the left soft key close it, and up and down scroll
     * by one line.
     */
    private void helpKey(int key, int released) {
        if (released == 0) {
            if (lastKey != 14 && lastKey != 5 && lastKey != -6) {
                if (lastKey != 10 && lastKey != 2) {
                    if (lastKey == 11 || lastKey == 8) {
                        if (listScroll < textPages[1].length - 8) {
                            listScroll++;
                        } else {
                            listScroll = textPages[1].length - 8;
                        }
                    }
                } else if (listScroll > 0) {
                    listScroll--;
                } else {
                    listScroll = 0;
                }
            } else {
                textDone = true;
            }
        }
    }

    /**
     * Returns to the main menu or the paused game, whichever opened help.
     */
    private void updateHelp() {
        if (textDone) {
            setGameState(prevGameState);
        }
        repaintNow();
    }

    /**
     * Shows the current logo centered on a white screen.
     */
    private void paintLogo() {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[logoIndex], screenWidth / 2, screenHeight / 2, 3);
    }

    private void endLogo() {
        System.out.println("[703]</show_logo>");
        logoIndex = 0;
        tickCount = 0;
        images[0] = null;
        images[1] = null;
        requestGc();
    }

    /**
     * Loads both logos; a failure leaves a slot null and nothing is caught when paintLogo draws
     * it.
     */
    private void beginLogo() {
        System.out.println("[677]<show_logo>");
        try {
            images[0] = Image.createImage("/res/logo1.png");
            images[1] = Image.createImage("/res/logo2.png");
        } catch (Exception e) {
        }
        tickCount = 0;
        logoIndex = 0;
    }

    private void logoKey(int key, int released) {
    }

    /**
     * Each tick is one frame, so the first logo shows for 21 ticks, the second for 20, then the
     * main menu opens.
     */
    private void updateLogo() {
        if (tickCount > 20) {
            logoIndex = 1;
        }
        if (tickCount > 40) {
            setGameState(3);
        }
        tickCount++;
        repaintNow();
    }

    /**
     * Draws the plot screen over the title art, scrolling the story text upward inside a clip
     * between two divider lines.
     */
    private void paintPlot() {
        clearScreen(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setClip(0, 0, titleWidth, titleHeight);
        graphics.drawImage(images[2], 0, titleHeight, 36);
        directGraphics.drawImage(images[2], titleWidth / 2, titleHeight, 36, DirectGraphics.FLIP_HORIZONTAL);
        graphics.setColor(16746564);
        graphics.drawString("\u5267 \u60c5 \u63d0 \u8981", titleWidth / 2, 6, 17);
        graphics.drawImage(images[5], titleWidth / 2, titleHeight, 33);
        graphics.setColor(13421772);
        graphics.fillRoundRect(titleWidth / 2 - 60, 20, 120, 2, 4, 4);
        graphics.fillRoundRect(titleWidth / 2 - 60, titleHeight - 12, 120, 2, 4, 4);
        graphics.setClip(0, 25, titleWidth, titleHeight - 40);
        graphics.setColor(16777215);
        graphics.setGrayScale(180);
        // Lines start at the bottom edge and rise with textScroll, 15 px apart.
        for (int line = 0; line < textPages[0].length; line++) {
            graphics.drawString(textPages[0][line], titleWidth / 2 - 32, titleHeight - textScroll + line * 15, 20);
        }
    }

    private void endPlot() {
        images[2] = null;
        images[3] = null;
        images[4] = null;
        images[5] = null;
        textPages[0] = null;
        sleepWithGc(500L);
        System.out.println("[1004]</show_polt>");
    }

    /**
     * Loads the title art and plot text; the scroll height is 15 px per line, scrolled 2 px per
     * tick.
     */
    private void beginPlot() {
        System.out.println("[895]<show_polt>");
        try {
            images[2] = Image.createImage("/res/title.png");
            images[3] = Image.createImage("/res/title1.png");
            images[4] = Image.createImage("/res/title2.png");
            images[5] = Image.createImage("/res/copyright.png");
        } catch (Exception e) {
            System.out.println("[903]" + e);
        }
        textPages[0] = midlet.loadText(0);
        textScroll = 0;
        tickCount = 0;
        plotConfirmed = false;
        plotScrollDone = false;
        textHeight = textPages[0].length * 15;
        scrollSpeed = 2;
    }

    /**
     * The right soft key speeds the scroll to 4 px while held, and any release sets it to 1; once
     * the text has fully scrolled any key continues, and select, 5 or the left soft key skip at
     * any time.
     */
    private void plotKey(int key, int released) {
        if (released == 0) {
            if (!plotScrollDone) {
                if (key == -7) {
                    scrollSpeed = 4;
                }
            } else {
                plotConfirmed = true;
            }
            if (key == 14 || key == 5 || key == -6) {
                plotConfirmed = true;
            }
        } else {
            scrollSpeed = 1;
        }
    }

    /**
     * Scrolls until the whole text has passed and then waits; confirmation starts the game, which
     * begins a new game because the menu set startNewGame.
     */
    private void updatePlot() {
        if (!plotConfirmed) {
            if (textScroll < textHeight) {
                textScroll += scrollSpeed;
            } else {
                plotScrollDone = true;
            }
            tickCount += tickCount < 9999 ? 1 : -tickCount;
            repaintNow();
        } else {
            setGameState(5);
        }
    }

    /**
     * Sets the aim point to the center of the target's sprite box including the view bob; only
     * monster type 1 is handled, so other types keep the previous aim point.
     */
    private final void computeAimPoint(int index) {
        int[] monster = monsters[index];
        int[] part = spriteParts[monster[2]];
        if (monster[2] == 1) {
            aimTargetX = monster[8] + part[5];
            this.aimTargetY = monster[9] - part[4] / 2 + part[6] + viewBob;
        }
    }

    /**
     * Runs one tick of the current screen; a screen change in progress skips the tick entirely.
     */
    private void update() {
        if (changingState) {
            return;
        }
        switch (gameState) {
            case 1:
                updateLoading();
                break;
            case 2:
                updateLogo();
                break;
            case 3:
                updateMainMenu();
                break;
            case 4:
                updatePlot();
                break;
            case 5:
                updateGame();
                break;
            case 6:
                updateHelp();
                break;
            case 7:
                updateAbout();
                break;
            case 8:
                updateSettings();
                break;
            default:
                break;
        }
    }
}
