/*
 * Runs a full-screen tile-matching game on a MIDP canvas, driven by one thread that start()
 * launches. About every 70 ms that thread calls update() and then repaint/serviceRepaints.
 * update() and paint() both branch on the static gameState, and on subMode while gameState is 100,
 * to reach one update method and one draw method per screen. Key and pointer events arrive on the
 * event thread and mostly write the shared keyStates and pendingKeys arrays, which the update
 * handlers read and updateKeys() ages once per frame. Play uses an 8x7 board mirrored in a 10x9
 * copy with an empty border; equal tiles are joined by a search of at most three straight
 * segments, removed, and the remaining tiles are moved by the level type's rule. Images come from
 * a packed resource index through loadImage and are loaded a step per frame during loading states,
 * while scores, tool counts and unlocks come from record stores read in the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
  public int x;
  public int y;
  public int width;
  public int height;
  /**
   * MIME type passed in by the caller; initSound compares it with three types to pick the start-up
   * sound resource.
   */
  public String soundType = "";
  /**
   * Score carried outside play: read from the LLK store, copied from totalScore on every play
   * frame and on the exit screen, and copied back into totalScore by startContinue.
   */
  public int score;
  private LLK_MIDlet midlet;
  public static boolean soundOn;
  /**
   * inIntro tells pauseCheck to restart the intro instead of going to the title. introRunning is
   * true while runIntro steps through introSchedule. introDone is set by paint once the logo has
   * shown for more than 20 update frames, and switches paint to the logo plus the sound prompt.
   */
  public static boolean inIntro = false;
  public static boolean introRunning = false;
  public static boolean introDone = false;
  public Image logoImage;
  public Image soundAskImage;
  public Image lastImage;
  public Image exitImage;
  public Image shouzhiImage;
  /**
   * comboTimer counts frames since the last match and closes the combo once it passes 40.
   * comboCount counts the matches in the current combo, and comboBonus is a pool of points that
   * updateGame pays into totalScore one per frame while comboActive is set.
   */
  public int comboCount;
  public int comboTimer;
  public int comboBonus;
  public boolean comboActive = false;
  public static Image comboImage;
  public Image comboNumImage;
  public static Image comboNumBigImage;
  /**
   * Lists of DigitSprite pop-ups: effects is drawn at (60,60) and effectsSecondary at (10,160).
   * updateGame drops an entry once its count reaches 0, and both lists are emptied when the board
   * is cleared.
   */
  public Vector effects;
  public Vector effectsSecondary;
  private Image bgImage;
  private Image connectImage;
  private Image seeImage;
  /**
   * Frames since the title animation began; drawIntroAnim resets it to 0 when the demo ends, so
   * the slide-in timings in updateTitle count from that point.
   */
  public int frameCounter;
  /**
   * Anchor of each of the three title pictures; drawTitle draws each one 100 pixels above the y
   * stored here and clips the first two to 58x59 and the third to 62x65.
   */
  public int[][] columnPositions = { { 42, 232 }, { 100, 232 }, { 160, 235 } };
  private Image[] characterImages;
  /**
   * Slide-in distance of each title picture in 8-pixel units. updateTitle lowers it by 2 per frame
   * down to 0, so a picture with offset 20 starts 160 pixels to the right and arrives after 10
   * frames.
   */
  private int[] columnOffsets = { 20, 25, 14 };
  /**
   * Number of title pictures already sliding; it grows by one every 10 frames from frame 28 and
   * stops at 3.
   */
  public int columnCount = 0;
  /**
   * Horizontal shift into a picture strip, a multiple of 58, so each value picks which 58-pixel
   * frame shows through the clip: 0, 58 or 116.
   */
  public int[] columnScroll = { 0, 116, 0 };
  /**
   * Counts frames after the second picture has arrived; updateTitle turns it into the frame shifts
   * in columnScroll.
   */
  public int scrollTick = 0;
  private Image backImage;
  private Image buyImage;
  private Image okImage;
  private String[] toolNames;
  public int errorCount;
  private String[] helpTexts;
  private String[] soundTexts;
  private String[] shopTexts;
  private String[] clearTexts;
  /**
   * Tiles still on the board: 56 at the start of a level and 2 less for each pair removed by
   * updateGame or removeOnePair. The level is passed once it reaches 0.
   */
  public int remaining;
  /**
   * Used in two ways: as the cursor's start cell on the 8x7 board, and as the split column and
   * row, in padded coordinates, for level types 5, 6, 11 and 12.
   */
  public int centreCol;
  public int centreRow;
  /**
   * Colour of the joining lines drawn by the title demo in drawIntroAnim.
   */
  public int lineColor;
  public int lineOffsetX = 13;
  public int lineOffsetY = 13;
  /**
   * A shown path stays on screen until its frame count exceeds this. drawGame then drops it and
   * copies boardPadded into board.
   */
  public int pathShowFrames;
  public int boardRows;
  public int boardCols;
  /**
   * Queue of PathDrawer animations for found paths; drawGame handles only the first entry each
   * frame. markers holds FlashEffect entries for removed tiles, and shuffleBuffer is scratch space
   * reused by reshuffle.
   */
  public Vector pathLines;
  public Vector markers;
  public Vector shuffleBuffer;
  /**
   * Chooses the movement rule that applyTypeRules applies after each removal; startLevel derives
   * it from levelNumber.
   */
  public int levelType;
  /**
   * 1-based level number. Each stage has three levels, so startLevel recomputes currentStage as
   * (levelNumber - 1) / 3.
   */
  public int levelNumber;
  /**
   * Copies of boardDrawX/boardDrawY, set by measureImages and used by drawCursor.
   */
  public int boardX;
  public int boardY;
  /**
   * Cursor cell in board coordinates; updateGame wraps it to columns 0–6 and rows 0–7 on every
   * frame.
   */
  public int cursorCol;
  public int cursorRow;
  /**
   * Static running score. It is shown in play and in the shop, paid out on purchases, raised by
   * matches, combos and leftover time, and read from the count store at start-up.
   */
  public static int totalScore;
  /**
   * Play frames used in the current level, counted up from 0 toward timeLimit. Matches and the
   * time tool lower it, and it is held while a bomb runs.
   */
  public int timeUsed;
  /**
   * Tool counts for the current game: bomb, shuffle, hint and time. Using a tool lowers its count
   * and buying one raises it, and drawTopBar shows all four.
   */
  public int toolBomb;
  public int toolShuffle;
  public int toolHint;
  public int toolTime;
  /**
   * Tool counts kept outside play. They are loaded from the LLK store, overwritten with the live
   * counts on every play frame and when the player returns to the title, and copied back into the
   * live counts by startContinue.
   */
  public int maxBomb = 3;
  public int maxShuffle = 6;
  public int maxHint = 6;
  public int maxTime = 3;
  /**
   * Frames allowed for the level, set per stage by startLevel. At the 70 ms frame interval, 1800
   * frames is about 126 seconds.
   */
  public int timeLimit;
  /**
   * Top-left of the centred pause menu image; set after the images are measured and reused for
   * taps and for the hand marker.
   */
  public int menuX;
  public int menuY;
  /**
   * Vertical strip of 26x26 tiles, with tile id t at y = 26 * t; drawTile clips to one tile.
   */
  public Image tileImage;
  /**
   * Visible board, 8 rows by 7 columns of tile ids, with -1 for an empty cell. It is drawn each
   * frame and tested when the player picks tiles.
   */
  public int[][] board;
  /**
   * Working board, with a one-cell border of -1 around board: cell (r, c) of board is [r + 1][c +
   * 1] here. Removals, slides and shuffles change it first, and board catches up when the path
   * animation ends or right after a reshuffle.
   */
  public int[][] boardPadded;
  /**
   * Copy of boardPadded that searchPath marks while it looks for a path, so the search never
   * changes the real board.
   */
  public int[][] boardScratch;
  public Image topBgImage;
  public Image bottomBgImage;
  public Image numsImage;
  public Image timeBarImage;
  /**
   * Five explosion frames, played by the title demo one per painted frame.
   */
  public Image[] bomImages;
  public Image passImage;
  public Image failImage;
  public Image coverImage;
  public Image otherBg;
  private Image mainMenuImage;
  private Image arrowImage;
  public Image popMenuImage;
  public Image handImage;
  /**
   * levelImages holds seven stage thumbnails for stage selection. characterPortraits holds one
   * full-screen picture per stage, loaded only while needed and used as the background in play.
   */
  public Image[] levelImages;
  public Image headBgImage;
  public Image[] characterPortraits;
  /**
   * Directions of the last path found, as "N", "S", "E" or "W" strings. They are stored last step
   * first, because each one is added as the recursion in searchPath unwinds.
   */
  public Vector connectionList;
  /**
   * Copies of each tile kind dealt (4, or 2 from stage 4 on), the number of kinds this gives, and
   * the 36 tile ids available for dealing.
   */
  public int copiesPerKind;
  public int tileCount;
  public int tilesPerSet;
  /**
   * 182x208 image holding the rendered board. drawBoard paints into it through offscreenGraphics,
   * and drawGame copies it to the screen at boardDrawX/boardDrawY.
   */
  public Image offscreenImage;
  public Graphics offscreenGraphics;
  public int offWidth;
  public int offHeight;
  public int boardDrawX;
  public int boardDrawY;
  /**
   * Top of the bottom bar, set to 320 minus the top bar height; the level label is drawn one font
   * height above it.
   */
  public int bottomY;
  /**
   * First tile picked for a pair, or -1,-1 when none is picked. hasSelection makes drawCursor
   * highlight it. matched holds the result of tryConnect for the current pick and is cleared when
   * used.
   */
  public int firstSelCol;
  public int firstSelRow;
  public boolean hasSelection;
  public boolean matched;
  /**
   * Position of each direction in the search order. setDirections reassigns them before every
   * search, and the four values always form a permutation of 0 to 3.
   */
  public static int dirN = 0;
  public static int dirS = 1;
  public static int dirE = 2;
  public static int dirW = 3;
  public static int directionCount = 4;
  /**
   * Largest number of straight segments a joining path may have; searchPath counts one segment for
   * the first step and one more for each turn.
   */
  public static int maxPathLen = 3;
  /**
   * Frames waited on the passed or countdown screen before a key is accepted; 20 frames is about
   * 1.4 seconds.
   */
  public int idleCounter;
  public static int idleLimit = 20;
  /**
   * Image sizes cached by measureImages so the per-frame drawing does not query the images again.
   */
  public int menuImgWidth;
  public int menuImgHeight;
  public int timeBarWidth;
  public int timeBarHeight;
  public int bomWidth;
  public int bomHeight;
  public int numsHeight;
  public int topBgWidth;
  public int topBgHeight;
  public int mainMenuWidth;
  public int mainMenuItemHeight;
  /**
   * True while a bomb sequence runs; bombTimer counts frames up to 9 between the pairs it removes.
   */
  public boolean bombActive;
  public int bombTimer;
  /**
   * The five pause-menu entries; menuSelect indexes them, and drawPauseMenu moves the hand 22
   * pixels per entry.
   */
  private String[] menuItems;
  /**
   * Width of the title name image and its centred x; updateTitle also compares them with scrollPos
   * to end the downward scroll.
   */
  private int introTextWidth;
  private int introTextX;
  /**
   * Step size for the title name scroll, which moves rowSpacing + 2 = 22 pixels per frame.
   */
  private int rowSpacing;
  private int scrollPos;
  /**
   * Title phase: 3 plays the demo in drawIntroAnim, 0 slides the pictures in, 1 scrolls the name
   * image down, and 2 shows the menu.
   */
  private int subState;
  private Image timeIconImage;
  private Image selectImage;
  private Image levelBgImage;
  /**
   * Stage 0–6 being played. It picks the background portrait, the time limit and copiesPerKind.
   */
  private int currentStage;
  private Image soundOnImage;
  private Image soundOffImage;
  private Image toolsImage;
  /**
   * Position in stageList, not a stage number; drawGallery converts it with
   * stageList[galleryIndex].
   */
  private int galleryIndex;
  private int unlockedCount;
  // one decimal digit per stage, 1 = unlocked
  public int unlockMask;
  /**
   * Help screen page: 0 is the list, 1 is the scrolling rules panel and 2 is the controls text;
   * helpSelect is the highlighted list entry.
   */
  private int helpSub;
  private int helpSelect;
  private int shopReturnState;
  /**
   * Stage under the hand on stage selection, 0–6. Entries 0–2 form the first row and 3–6 the
   * second, and it is also read from the count store.
   */
  public static int stageIndex;
  private int shopSelect;
  private String messageText;
  /**
   * State to enter after the purchase message: 100 after a stage purchase, 6 after a tool
   * purchase.
   */
  public int purchaseResult;
  /**
   * Pairs removed so far by the running bomb. removeOnePair lowers it again when it only
   * reshuffles, so three real removals are still needed.
   */
  private int bombSteps;
  private String[] tipTexts;
  /**
   * Scrolling description shown in the shop. It is created whenever the shop is entered and its
   * text changes as the selection moves.
   */
  public ScrollingText textPanel;
  /**
   * Title menu entry 0–7. It is also the row of the stacked menu image that drawTitle shows.
   */
  public int selectedIndex;
  private int menuSelect;
  // 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key
  public static byte[] keyStates;
  /**
   * Holds a change that arrived while the previous one was still unread: a press while keyStates
   * is -1, or a release while it is 1. updateKeys applies it on the next frame for indices 0–4.
   */
  public static byte[] pendingKeys;
  /**
   * When false, keyPressed and keyReleased stop after the help-panel forwarding.
   */
  public static boolean inputEnabled;
  /**
   * Set on every stage-select frame; pauseCheck uses it to go back to state 100 on the right soft
   * key.
   */
  public static boolean inPlay;
  /**
   * Frames since the last new key. A press of the same key within 4 frames is stored as 3 instead
   * of 1.
   */
  public static int keyHoldCount;
  /**
   * keyStates index of the last key pressed, -1 before any.
   */
  public static int lastKeyCode;
  /**
   * While keyLocked is set, presses within 300 ms of lastKeyTime are dropped, and the first later
   * press clears the lock.
   */
  public static boolean keyLocked;
  public static long lastKeyTime;
  public LLK_MIDlet midletRef;
  /**
   * Frame timing for run: the loop sleeps so that each frame takes at least frameInterval (70 ms).
   */
  private long frameStart;
  private long frameElapsed;
  private long frameInterval;
  /**
   * Set to 1 by start(); checkStart ignores keys until then.
   */
  public int runFlag;
  public Thread gameThread;
  /**
   * run() keeps looping only while this equals the running thread, so assigning another thread or
   * null ends the loop after its current frame.
   */
  public static Thread mainThread;
  public static boolean musicOn;
  /**
   * Screen id that update() and paint() branch on. State 100 is play, with subMode choosing the
   * phase inside it.
   */
  public static int gameState;
  /**
   * Phase inside state 100: -2 loading, -1 stage selection, 0 play, 2 passed, 3 failed, 4
   * countdown, 100 bomb and 777 pause check.
   */
  public int subMode;
  public int menuMode;
  /**
   * Graphics of the current paint call; the draw methods draw through this static field instead of
   * taking a parameter.
   */
  public static Graphics graphics;
  private static Random random;
  private static Font smallFont;
  private static Font mediumFont;
  /**
   * Loading bar of 211x10 pixels at y 261, centred at x = (240 - 211) / 2 = 14.
   */
  public int loadBarWidth;
  public int loadBarHeight;
  public int loadBarY;
  /**
   * Frame counter for the loading states; each update adds one, and it is reset to 0 before each
   * loading phase begins.
   */
  public int loadStep;
  /**
   * Update frames spent in state -1; paint uses it to decide when the logo has been shown long
   * enough.
   */
  public int introTicks;
  public MusicPlayer musicPlayer;
  public RulesCanvas helpPanel;
  public ScoreStore saveStore;
  /**
   * Unlocked stage numbers in ascending order, built when the gallery is entered; its length
   * bounds galleryIndex.
   */
  private int[] stageList;
  public DigitSprite digitSprite;
  /**
   * outroTick counts painted frames of the title demo. outroX holds the x of each stage head
   * scrolling across the top.
   */
  public int outroTick;
  public int[] outroX;
  public static String[] creditLines;
  /**
   * True when the LLK store had no record, or after a confirmed restart. It lets a new game begin
   * without the restart prompt and is cleared once a stage is picked.
   */
  private boolean firstRun;
  public static String[] restartLines;
  /**
   * Points needed to buy a stage; updateBuyStage indexes it with stageIndex - 1, so stage index 1
   * costs 500 and stage index 6 costs 1500.
   */
  public static int[] unlockCosts = { 500, 700, 900, 1100, 1300, 1500 };
  /**
   * Purchases still allowed per tool, in the order bomb, shuffle, hint, time. Each is reset to 3
   * when a game starts, continues or a level is finished.
   */
  public static int[] toolLimits = { 3, 3, 3, 3 };
  private Image galleryArrowImage;
  /**
   * The two ints read from the check store, which become LLK_MIDlet.maxLevel and
   * LLK_MIDlet.savedMoves.
   */
  private int[] saveValues = { 0, 0 };
  /**
   * Read from the count store. While false, the title's start and continue entries do nothing and
   * paint draws nothing in states 67 and 100.
   */
  public static boolean storeOpen = true;
  public Player player;
  public Image introBgImage = null;
  /**
   * Six intro images indexed by the image numbers 0–5 in introSchedule; logoImg1 and logoImg2 are
   * used for image number 5.
   */
  public Image[] logoImages;
  /**
   * Current row of introSchedule; drawIntroScene draws that row and runIntro advances it after
   * each delay.
   */
  public static int introIndex = 0;
  /**
   * x of the three intro slots. Image 3 takes slot 0's x and image 4 takes slot 2's x, whatever
   * slot they appear in.
   */
  public int[] introOffsets = { 35, 88, 140 };
  /**
   * Vertical offsets used in introSchedule; drawIntroScene draws the image centred at y = offset +
   * 130.
   */
  public int[] introDeltas = { 16, 14, 5, 1, -3, -2, 2 };
  /**
   * For image 5 these values pick which picture to draw instead of a height. introSigns[0] gives
   * logoImg1, [1] logoImages[5], [2] logoImg2, and [3] draws nothing, so the slot blinks.
   */
  public int[] introSigns = { 18, 15, -2, 0 };
  // per step: three (image, offset) pairs, then the delay in ms
  public int[][] introSchedule = {
      { 2, introDeltas[6], 0, introDeltas[6], 1, introDeltas[6], 500 },
      { 2, introDeltas[2], 0, introDeltas[2], 1, introDeltas[2], frameDelay },
      { 2, introDeltas[1], 0, introDeltas[1], 1, introDeltas[1], frameDelay },
      { 2, introDeltas[0], 0, introDeltas[0], 1, introDeltas[0], frameDelay, 2 },
      { -1, introSigns[0], -1, introSigns[0], -1, introSigns[0], frameDelay },
      { -1, introSigns[0], 5, introSigns[0], -1, introSigns[0], frameDelay },
      { -1, introSigns[0], 5, introSigns[1], -1, introSigns[0], frameDelay },
      { -1, introSigns[0], 5, introSigns[2], -1, introSigns[0], frameDelay },
      { -1, introSigns[0], 5, introSigns[3], -1, introSigns[0], frameDelay },
      { -1, introSigns[0], 5, introSigns[0], -1, introSigns[0], frameDelay },
      { -1, introSigns[0], 5, introSigns[1], 5, introSigns[0], frameDelay, 1 },
      { -1, introSigns[0], 5, introSigns[2], 5, introSigns[1], frameDelay },
      { 5, introSigns[0], 5, introSigns[3], 5, introSigns[2], frameDelay },
      { 5, introSigns[1], 5, introSigns[0], 5, introSigns[3], frameDelay },
      { 5, introSigns[2], 5, introSigns[1], 5, introSigns[0], frameDelay },
      { 5, introSigns[3], 5, introSigns[2], 5, introSigns[1], frameDelay },
      { 5, introSigns[0], 5, introSigns[3], 5, introSigns[2], frameDelay },
      { 5, introSigns[1], 5, introSigns[0], 5, introSigns[3], frameDelay },
      { 5, introSigns[2], 2, introDeltas[0], 5, introSigns[0], frameDelay },
      { 5, introSigns[3], 2, introDeltas[1], 5, introSigns[1], frameDelay },
      { 5, introSigns[0], 2, introDeltas[2], 5, introSigns[2], frameDelay },
      { 5, introSigns[1], 2, introDeltas[3], 5, introSigns[3], frameDelay },
      { 5, introSigns[2], 2, introDeltas[4], 5, introSigns[0], frameDelay },
      { 5, introSigns[3], 2, introDeltas[5], 5, introSigns[1], frameDelay },
      { 3, introDeltas[0], 2, introDeltas[6], 5, introSigns[2], frameDelay },
      { 3, introDeltas[1], 2, introDeltas[6], 5, introSigns[3], frameDelay },
      { 3, introDeltas[2], 2, introDeltas[6], 5, introSigns[0], frameDelay },
      { 3, introDeltas[3], 2, introDeltas[6], 5, introSigns[1], frameDelay },
      { 3, introDeltas[4], 2, introDeltas[6], 5, introSigns[2], frameDelay },
      { 3, introDeltas[5], 2, introDeltas[6], 5, introSigns[3], frameDelay },
      { 4, introDeltas[0], 2, introDeltas[6], 3, introDeltas[6], frameDelay },
      { 4, introDeltas[1], 2, introDeltas[6], 3, introDeltas[6], frameDelay },
      { 4, introDeltas[2], 2, introDeltas[6], 3, introDeltas[6], frameDelay },
      { 4, introDeltas[6], 2, introDeltas[6], 3, introDeltas[6], 1000 } };
  /**
   * Time of the previous intro step; runIntro sleeps so that steps are at least frameDelay apart.
   */
  public long lastFrameTime = 0L;
  /**
   * Static, so it already holds 40 when the instance initializer of introSchedule reads it.
   */
  public static int frameDelay = 40;
  public Image logoImg1 = null;
  public Image logoImg2 = null;
  /**
   * Two 8-byte blocks that loadImage writes before and after each image payload it reads from a
   * pack.
   */
  public static final byte[] pngHeader;
  public static final byte[] pngFooter;
  public int debugCounter = 0;

  static {
    // Fourteen key slots, indices 0–13, matching the mapping in keyPressed and keyReleased.
    keyStates = new byte[14];
    pendingKeys = new byte[14];
    inputEnabled = true;
    lastKeyCode = -1;
    keyLocked = false;
    lastKeyTime = 0L;
    mainThread = null;
    random = new Random();
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
    pngFooter = new byte[] { 73, 69, 78, 68, -82, 66, 96, -126 };
  }

  /**
   * Builds all state, loads the intro images, reads the record stores and loads the images the
   * title demo needs, so it must finish before start() runs the loop.
   */
  public GameCanvas(LLK_MIDlet midlet, String sound) {
    int[] offsets = { 16, 12, 2, -8, -12 };
    setFullScreenMode(true);
    this.soundType = sound;
    this.midlet = midlet;
    // The player is prepared here so the first intro step can start it without loading delay.
    initSound();
    // Loaded before digitSprite is built, because the sprite draws from it. The field is set to
    // null further down and reloaded in step 13 of loadGameAssets.
    if (numsImage == null) {
      numsImage = loadImage("res1", "nums.png");
    }
    this.frameCounter = 0;
    this.rowSpacing = 20;
    this.digitSprite = new DigitSprite(numsImage, (byte) 8, (byte) 10);
    this.errorCount = 0;
    this.effects = new Vector();
    this.effectsSecondary = new Vector();
    this.helpTexts = new String[] { "\u6e38\u620f\u89c4\u5219", "\u64cd\u4f5c\u8bf4\u660e", "\u8fd4\u3000\u3000\u56de" };
    this.soundTexts = new String[] { "\u3010\u97f3\u4e50\u8bbe\u7f6e\u3011", "\u5f00", "\u5173" };
    this.shopTexts = new String[] {
        "\u81ea\u52a8\u6d88\u96643\u7ec4\u56fe\u6848,1\u6b21/200\u5206,\u63091\u952e\u4f7f\u7528\u70b8\u5f39\u9053\u5177",
        "\u91cd\u65b0\u6392\u5217\u5269\u4f59\u56fe\u6848,1\u6b21/200\u5206,\u63093\u952e\u4f7f\u7528\u91cd\u5217\u9053\u5177",
        "\u7ed9\u4f60\u63d0\u793a,1\u6b21/100\u5206,\u6309*\u952e\u4f7f\u7528\u63d0\u793a\u9053\u5177",
        "\u5ef6\u957f\u65f6\u95f4\u5b89\u5fc3\u6e38\u620f,1\u6b21/400\u5206,\u6309#\u952e\u4f7f\u7528\u65f6\u95f4\u9053\u5177" };
    this.clearTexts = new String[] { "\u5b8c\u6210\u65b0\u7684\u5173\u5361\u624d\u80fd",
        "\u83b7\u5f97\u65b0\u7684\u5973\u5b69\u5199\u771f!", "\u52a0\u6cb9\u54e6\uff01" };
    this.toolNames = new String[] { "\u63091\u952e\u4f7f\u7528\u70b8\u5f39\u9053\u5177",
        "\u63093\u952e\u4f7f\u7528\u91cd\u5217\u9053\u5177",
        "\u6309*\u952e\u4f7f\u7528\u63d0\u793a\u9053\u5177",
        "\u6309#\u952e\u4f7f\u7528\u65f6\u95f4\u9053\u5177" };
    creditLines = new String[] { "\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4",
        "\u5ba2\u670d\u7535\u8bdd:", "10000000000", "\u5ba2\u670d\u90ae\u7bb1:", "support", "@mail.example" };
    restartLines = new String[] { "\u9009\u62e9\u201c\u786e\u5b9a\u201d\u5c06\u91cd\u65b0\u5f00\u59cb,",
        "\u5e76\u4e14\u91cd\u7f6e\u6e38\u620f\u7684\u6240\u6709\u8bb0\u5f55,", "\u662f\u5426\u7ee7\u7eed\uff1f" };
    this.centreCol = 3;
    this.centreRow = 4;
    this.lineColor = 2502135;
    this.pathShowFrames = 3;
    this.boardRows = 13;
    this.boardCols = 13;
    this.pathLines = new Vector();
    this.markers = new Vector();
    this.shuffleBuffer = new Vector();
    this.levelType = 0;
    this.levelNumber = 1;
    this.toolBomb = 3;
    this.toolShuffle = 6;
    this.toolHint = 6;
    this.toolTime = 3;
    // Placeholder limit; startLevel sets the real value per stage before play begins.
    this.timeLimit = 2000;
    this.tileImage = null;
    // 8 rows by 7 columns, plus the 10x9 padded copy and a scratch copy used for searching.
    this.board = new int[8][7];
    this.boardPadded = new int[10][9];
    this.boardScratch = new int[10][9];
    this.topBgImage = null;
    this.bottomBgImage = null;
    this.numsImage = null;
    this.timeBarImage = null;
    this.bomImages = new Image[5];
    this.passImage = null;
    this.failImage = null;
    this.coverImage = null;
    this.otherBg = null;
    this.bgImage = null;
    this.mainMenuImage = null;
    this.arrowImage = null;
    this.popMenuImage = null;
    this.handImage = null;
    this.levelImages = new Image[7];
    this.characterPortraits = new Image[7];
    this.connectionList = new Vector();
    this.copiesPerKind = 4;
    this.tilesPerSet = 36;
    this.offscreenImage = null;
    this.offscreenGraphics = null;
    this.firstSelCol = -1;
    this.firstSelRow = -1;
    this.hasSelection = false;
    this.matched = false;
    this.idleCounter = 0;
    this.bombActive = false;
    this.bombTimer = 0;
    this.menuItems = new String[] { "\u56de\u5230\u6e38\u620f", "\u9053\u5177\u5546\u5e97", "\u64cd\u4f5c\u8bf4\u660e",
        "\u58f0\u97f3\u5f00\u5173", "\u56de\u4e3b\u83dc\u5355" };
    this.scrollPos = 0;
    this.subState = 3;
    String[] mainMenuLabels = { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u753b\u5eca\u6a21\u5f0f",
        "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "", "\u9000\u51fa\u6e38\u620f" };
    this.timeIconImage = null;
    this.selectImage = null;
    this.levelBgImage = null;
    this.currentStage = 0;
    this.soundOnImage = null;
    this.soundOffImage = null;
    this.toolsImage = null;
    this.galleryIndex = 0;
    this.unlockedCount = 1;
    // 10 to the power 9: only the highest digit, stage 1, is set, so only stage 1 starts unlocked.
    this.unlockMask = 1000000000;
    this.helpSub = 0;
    this.helpSelect = 0;
    this.shopReturnState = 0;
    stageIndex = 0;
    this.shopSelect = 0;
    this.messageText = "";
    this.bombSteps = 0;
    this.tipTexts = new String[] { "1\u952e\u5f3a\u529b\u70b8\u5f39", "3\u952e\u91cd\u65b0\u6392\u5217",
        "*\u952e\u6587\u5b57\u63d0\u793a", "#\u952e\u5ef6\u957f\u65f6\u95f4" };
    this.selectedIndex = 0;
    this.menuSelect = 0;
    // 70 ms target frame length for run().
    this.frameInterval = 70L;
    this.runFlag = 0;
    this.gameThread = null;
    musicOn = false;
    // Starts in the intro state; loadIntro must load the logo images before the first paint.
    gameState = -1;
    loadIntro();
    this.subMode = 0;
    this.menuMode = 0;
    this.loadStep = 0;
    this.midletRef = midlet;
    this.loadBarWidth = 211;
    this.loadBarHeight = 10;
    this.loadBarY = 261;
    this.musicPlayer = new MusicPlayer("/bg.mid", "MIDI");
    this.helpPanel = new RulesCanvas(40, 75, 160, 170, 240, 320);
    this.saveStore = new ScoreStore("LLK");
    // Record layout of the "LLK" store as read here: index 0 unlock mask, 1–4 tool counts, 5
    // score. With no record, this is the first run.
    if (this.saveStore.size() > 0) {
      int[] data = this.saveStore.loadScores();
      this.unlockMask = data[0];
      this.maxBomb = data[1];
      this.maxShuffle = data[2];
      this.maxHint = data[3];
      this.maxTime = data[4];
      this.score = data[5];
    } else {
      this.firstRun = true;
    }
    saveStore.close();
    // The check store holds maxLevel and savedMoves. An empty store leaves maxLevel at 3.
    saveStore.open("check");
    if (saveStore.size() == 0) {
      LLK_MIDlet.maxLevel = 3;
    }
    if (saveStore.size() > 0) {
      saveValues = saveStore.loadScores();
      LLK_MIDlet.maxLevel = saveValues[0];
      LLK_MIDlet.savedMoves = saveValues[1];
    }
    saveStore.close();
    // unlockedCount starts at 1, so with only stage 1 unlocked it ends at 2. updateTitle recounts
    // from 0 before the gallery uses it.
    for (int i = 0; i < 7; i++) {
      if (isUnlocked(i + 1)) {
        unlockedCount++;
      }
    }
    // openCountStore runs first so that the count store has a record before loadCountStore reads
    // record 1.
    openCountStore();
    loadCountStore();
    // Must come before outroX, which needs the width of headBgImage loaded here.
    loadLevelAssets();
    outroX = new int[levelImages.length];
    for (int i = 0; i < outroX.length; i++) {
      // Heads start just past the right edge of the 240-pixel screen, one head width apart; for
      // example, with 40-pixel heads, at 256, 296, 336 and so on.
      outroX[i] = 256 + headBgImage.getWidth() * i;
    }
  }

  public final void start() {
    // The thread is started before runFlag is set. The loop itself only checks mainThread, but
    // checkStart waits for runFlag.
    mainThread = new Thread(this);
    mainThread.start();
    runFlag = 1;
  }

  private void initSound() {
    try {
      // Any type other than these three leaves player null. The exception that follows in realize
      // is caught here, and playSound also ignores its own failure.
      if (this.soundType.equals("audio/amr")) {
        this.player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.amr"), "audio/amr");
      } else if (this.soundType.equals("audio/midi")) {
        this.player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
        System.out.println("/logo/sound1.mid");
      } else if (this.soundType.equals("audio/x-wav")) {
        this.player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.wav"), "audio/x-wav");
      }
      this.player.realize();
      VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
      if (volumeControl != null) {
        // Volume set to 60 on the 0–100 scale of VolumeControl when the player offers that
        // control.
        volumeControl.setLevel(60);
      }
      // realize and prefetch acquire the media resources ahead of time, so start in playSound can
      // begin at once.
      this.player.prefetch();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private void playSound() {
    try {
      this.player.start();
    } catch (Exception e) {
    }
  }

  public final void run() {
    try {
      gameThread = Thread.currentThread();
      // Ends after the current frame once mainThread no longer refers to this thread.
      while (mainThread == gameThread) {
        frameStart = System.currentTimeMillis();
        // While the canvas is hidden neither update nor paint runs, but the loop still sleeps, so
        // the game is frozen rather than ended.
        if (isShown()) {
          update();
          try {
            repaint();
            serviceRepaints();
          } catch (Exception exception) {
          }
        }
        try {
          this.frameElapsed = System.currentTimeMillis() - this.frameStart;
          // Sleeps only for the rest of the 70 ms. A frame that took 70 ms or more, or a clock
          // that went backwards (negative elapsed), gets no sleep.
          if (this.frameElapsed >= 0L && this.frameElapsed < this.frameInterval) {
            Thread.sleep(this.frameInterval - this.frameElapsed);
          }
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    } catch (Exception exception) {
    }
  }

  private void update() {
    // Each frame runs exactly one screen handler, chosen by gameState and, in state 100, by
    // subMode.
    switch (gameState) {
    case -1:
      inIntro = true;
      runIntro();
      break;
    case 0:
      loadMenuAssets();
      break;
    case 2:
      inPlay = false;
      inIntro = false;
      updateTitle();
      break;
    case 3:
      updatePauseMenu();
      break;
    case 4:
      updateHelp();
      break;
    case 6:
      updateShop();
      break;
    case 7:
      updateControls();
      break;
    case 8:
      updateGallery();
      break;
    case 9:
      updateSoundSettings();
      break;
    case 10:
      updateGalleryEnd();
      break;
    case 11:
      updateBuyStage();
      break;
    case 12:
      updateBuyTool();
      break;
    case 13:
      updatePurchaseResult();
      break;
    case 14:
      checkStart();
      break;
    case 15:
      updateGalleryLoad();
      break;
    case 66:
      updateCreditsBack();
      break;
    case 67:
      updateRestart();
      break;
    case 100:
      switch (this.subMode) {
      case -2:
        loadGameAssets();
        break;
      case -1:
        updateStageSelect();
        break;
      case 0:
        updateGame();
        break;
      case 2:
        updatePassed();
        break;
      case 3:
        updateFailed();
        break;
      case 4:
        updateCountdown();
        break;
      // Bomb sequence: every 9 frames removeOnePair removes one pair. Once bombSteps reaches 3, play
      // resumes, or the level ends if the board is empty. When no pair can be removed, the level
      // ends as passed.
      case 100:
        this.bombTimer++;
        if (this.bombTimer == 9) {
          this.bombSteps++;
          if (!removeOnePair()) {
            this.subMode = 2;
            this.bombActive = false;
          }
          // Skipped when removeOnePair has just ended the level, because that branch clears
          // bombActive first.
          if (this.bombActive && this.bombSteps == 3) {
            if (remaining <= 0) {
              this.idleCounter = 0;
              this.subMode = 2;
            } else {
              this.subMode = 0;
            }
            this.bombActive = false;
          }
        }
        break;
      case 777:
        pauseCheck();
        break;
      default:
        break;
      }
      break;
    case 777:
      pauseCheck();
      break;
    case 778:
      updateExitPlatform();
      break;
    case 779:
      updateExitScreen();
      break;
    case 780:
      updateBackToTitle();
      break;
    case 781:
      updateExitConfirm();
      break;
    default:
      break;
    }
    // Runs after the handler so that a key at state 1 is seen by exactly one update before it ages
    // to 2, or to 0 for indices 5–13.
    updateKeys();
  }

  public final void paint(Graphics g) {
    // Asks for a collection when less than 150000 bytes are free, before the frame allocates
    // anything.
    if (Runtime.getRuntime().freeMemory() < 150000L) {
      System.gc();
    }
    graphics = g;
    clearScreen();
    switch (gameState) {
    case -1:
      // Once the logo time is over, shows the logo and the sound prompt until a soft key starts
      // the animation.
      if (introDone) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(soundAskImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        return;
      }
      if (introRunning) {
        drawIntroScene();
        return;
      }
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Switches to the prompt after 20 update frames, about 1.4 seconds at 70 ms each.
      if (introTicks > 20) {
        introDone = true;
      }
      break;
    case 0:
      try {
        drawLoadProgress(loadStep, 20);
      } catch (Exception exception) {
        errorCount++;
      }
      return;
    case 1:
      return;
    case 2:
      drawTitle();
      return;
    case 3:
      drawPauseMenu();
      return;
    case 4:
      drawHelp();
      return;
    case 5:
      return;
    case 6:
      drawShop();
      return;
    case 7:
      drawControls();
      return;
    case 8:
      drawGallery();
      return;
    case 9:
      drawSoundSettings();
      return;
    case 10:
      drawGalleryEnd();
      return;
    case 11:
      drawBuyStage();
      return;
    case 12:
      drawToolBuy();
      return;
    case 13:
      drawPurchaseResult();
      return;
    case 14:
      drawPressKey();
      return;
    case 15:
      drawLoading();
      return;
    case 66:
      drawCreditsScreen();
      return;
    case 67:
      // storeOpen gates the restart prompt and all of play; when it is false the screen stays
      // cleared.
      if (storeOpen) {
        drawRestartConfirm();
        return;
      }
      break;
    case 77:
      drawPauseMenu();
      return;
    case 88:
      drawQuitPrompt();
      return;
    case 100:
      if (storeOpen) {
        graphics.setClip(0, 0, 240, 320);
        switch (this.subMode) {
        case -2:
          drawGameLoadProgress(loadStep, 20, tipTexts);
          return;
        case -1:
          drawStageSelect();
          return;
        case 0:
        case 100:
          drawGame();
          return;
        case 2:
          drawPassed();
          return;
        case 3:
          drawFail();
          return;
        case 4:
          clearClip();
          break;
        default:
          break;
        }
      }
      break;
    case 777:
      drawContinue();
      return;
    case 778:
      drawLastScreen();
      return;
    case 779:
      drawExitScreen();
      return;
    case 780:
      drawBackToTitle();
      return;
    case 781:
      drawExitConfirm();
      return;
    default:
      break;
    }
  }

  public final void hideNotify() {
    // Stopping music and entering 777 means the next visible frame waits in pauseCheck for the
    // right soft key.
    musicPlayer.stop();
    gameState = 777;
  }

  public final void showNotify() {
  }

  private static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
    // Strict comparisons, so a point on the rectangle's edge is outside; for example, px equal to
    // rx fails.
    return (px > rx && px < rx + rw) && (py > ry && py < ry + rh);
  }

  public final void pointerPressed(int x, int y) {
    // left soft key
    if ((x > 0) && (x < 50) && (y > 298) && (y < 320)) {
      keyPressed(-21);
    }
    // right soft key
    if ((x > 190) && (x < 240) && (y > 298) && (y < 320)) {
      keyPressed(-22);
    }
    if (gameState == 778 || gameState == 779) {
      // On the last and exit screens the soft buttons are drawn higher, so a second pair of hit
      // areas maps to the same keys.
      if ((x > 13) && (x < 60) && (y > 282) && (y < 307)) {
        keyPressed(-21);
      }
      if ((x > 177) && (x < 227) && (y > 282) && (y < 307)) {
        keyPressed(-22);
      }
    }
    switch (gameState) {
    case 2:
      switch (subState) {
      case 0:
        // In the opening title phase a tap counts as fire only once scrollPos + rowSpacing - 99
        // reaches introTextX.
        if ((-99 + scrollPos + rowSpacing) < introTextX) {
          return;
        }
        keyStates[4] = 1;
        break;
      case 2:
        // Arrows at x 20 and x 208 step the title menu; the 170x43 area between them selects the
        // entry.
        if (inRect(x, y, 20, 250, arrowImage.getWidth(), arrowImage.getHeight())) {
          keyStates[2] = 1;
          return;
        }
        if (inRect(x, y, 208, 250, arrowImage.getWidth(), arrowImage.getHeight())) {
          keyStates[3] = 1;
          return;
        }
        if (!inRect(x, y, 34, 237, 170, 43)) {
          return;
        }
        keyStates[4] = 1;
        break;
      default:
        break;
      }
      return;
    case 3:
      for (int i = 0; i < menuItems.length; i++) {
        // Pause entries are hit-tested in 23-pixel rows starting at menuY; a tap both selects the
        // entry and fires it.
        if (inRect(x, y, menuX, menuY + 23 * i, menuImgWidth, 23)) {
          menuSelect = i;
          keyStates[4] = 1;
          return;
        }
      }
      return;
    case 4:
      switch (helpSub) {
      case 0: {
        // Same layout as drawHelp: x is centred on a reference string, and y centres 2n - 1 line
        // heights for n entries, so entry i sits 2 * i heights below y0. With 3 entries that is 5
        // line heights.
        int x0 = (240 - mediumFont.stringWidth("\u64cd\u4f5c\u8bf4\u660e")) / 2;
        int y0 = (320 - mediumFont.getHeight() * (helpTexts.length * 2 - 1)) / 2;
        int height = mediumFont.getHeight();
        for (int i = 0; i < helpTexts.length; i++) {
          if (inRect(x, y, x0, y0 + height * 2 * i, mediumFont.stringWidth(helpTexts[i]), height)) {
            helpSelect = i;
            keyStates[4] = 1;
            return;
          }
        }
        break;
      }
      case 1:
      case 2:
        if (!inRect(x, y, 240 - mediumFont.stringWidth("\u8fd4\u56de"), 320 - mediumFont.getHeight(),
            mediumFont.stringWidth("\u8fd4\u56de"), mediumFont.getHeight())) {
          return;
        }
        keyStates[6] = 1;
        break;
      default:
        break;
      }
      return;
    case 6: {
      if (inRect(x, y, 0, 320 - mediumFont.getHeight(), mediumFont.stringWidth("\u8d2d\u4e70"), mediumFont.getHeight())) {
        keyStates[5] = 1;
        return;
      }
      if (inRect(x, y, 240 - mediumFont.stringWidth("\u8fd4\u56de"), 320 - mediumFont.getHeight(),
          mediumFont.stringWidth("\u8fd4\u56de"), mediumFont.getHeight())) {
        keyStates[6] = 1;
        return;
      }
      // Subtraction binds before the shift, so this is (240 - width) / 2; for example, a 150-pixel
      // image gives 45.
      int x0 = 240 - toolsImage.getWidth() >> 1;
      int y0 = 320 - toolsImage.getHeight() >> 1;
      for (int i = 0; i < 4; i++) {
        // Shop rows are 125 pixels wide and 20 pixels tall, starting 10 pixels below the tools
        // image top, matching where drawShop puts the hand.
        if (inRect(x, y, x0 - 3, y0 + 10 + 20 * i, 125, 20)) {
          shopSelect = i;
          textPanel.setText(shopTexts[shopSelect]);
          return;
        }
      }
      break;
    }
    case 7:
    case 8:
    case 13:
      if (!inRect(x, y, 240 - mediumFont.stringWidth("\u8fd4\u56de"), 320 - mediumFont.getHeight(),
          mediumFont.stringWidth("\u8fd4\u56de"), mediumFont.getHeight())) {
        return;
      }
      keyStates[6] = 1;
      return;
    case 9: {
      int x0 = (240 - mediumFont.stringWidth(soundTexts[1])) / 2;
      int y0 = (320 - mediumFont.getHeight() * 3) / 2;
      int lineY = y0 + mediumFont.getHeight() * 2;
      if (inRect(x, y, x0 - handImage.getWidth(), lineY, handImage.getWidth() + mediumFont.stringWidth(soundTexts[1]),
          mediumFont.getHeight())) {
        keyStates[4] = 1;
      }
      if (!inRect(x, y, 240 - mediumFont.stringWidth("\u8fd4\u56de"), 320 - mediumFont.getHeight(),
          mediumFont.stringWidth("\u8fd4\u56de"), mediumFont.getHeight())) {
        return;
      }
      keyStates[6] = 1;
      return;
    }
    case 10:
      keyStates[6] = 1;
      return;
    case 11:
    case 12:
      if (inRect(x, y, 0, 320 - mediumFont.getHeight(), mediumFont.stringWidth("\u7834\u89e3\u6e38\u620f"),
          mediumFont.getHeight())) {
        keyStates[5] = 1;
        return;
      }
      if (!inRect(x, y, 240 - mediumFont.stringWidth("\u8fd4\u56de"), 320 - mediumFont.getHeight(),
          mediumFont.stringWidth("\u8fd4\u56de"), mediumFont.getHeight())) {
        return;
      }
      keyStates[6] = 1;
      return;
    case 100:
      switch (subMode) {
      case -1:
        for (int i = 0; i < levelImages.length; i++) {
          // Each stage head is a 40x50 hit area at its stageXs/stageYs position; a tap moves the
          // hand there and fires.
          if (inRect(x, y, ScreenLayout.stageXs[i], ScreenLayout.stageYs[i], 40, 50)) {
            stageIndex = i;
            keyStates[4] = 1;
            return;
          }
        }
        return;
      case 0:
        if (inRect(x, y, 0, 297, 45, 23)) {
          keyStates[5] = 1;
          return;
        }
        if (inRect(x, y, 197, 297, 43, 23)) {
          keyStates[6] = 1;
          return;
        }
        // The four top-bar areas map to the tool key indices updateGame reads, in drawTopBar's
        // order: 11 bomb, 13 shuffle, 8 hint, 12 time.
        if (inRect(x, y, 0, 0, 56, 22)) {
          keyStates[11] = 1;
          return;
        }
        if (inRect(x, y, 57, 0, 60, 23)) {
          keyStates[13] = 1;
          return;
        }
        if (inRect(x, y, 118, 0, 60, 23)) {
          keyStates[8] = 1;
          return;
        }
        if (inRect(x, y, 180, 0, 60, 23)) {
          keyStates[12] = 1;
          return;
        }
        if (!inRect(x, y, boardDrawX, boardDrawY, offWidth, offHeight)) {
          return;
        }
        // A tap 60 pixels right of the board's left edge gives column 60 / 26 = 2; rows are
        // computed the same way.
        cursorCol = (x - boardDrawX) / 26;
        cursorRow = (y - boardDrawY) / 26;
        keyStates[4] = 1;
        return;
      case 2:
        keyStates[4] = 1;
        return;
      case 3:
        keyStates[6] = 1;
        return;
      case 4:
        keyStates[4] = 1;
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  private static boolean isGameKey(int key) {
    // Accepts only the absolute key codes mapped below; any other key is dropped before touching
    // key state.
    if (key != 1 && key != KEY_NUM2 && key != 2 && key != 6 && key != 7 && key != KEY_NUM8 && key != 3
        && key != KEY_NUM4 && key != 4 && key != KEY_NUM6 && key != 5 && key != KEY_NUM5 && key != 21 && key != 22
        && key != KEY_NUM7 && key != KEY_NUM9 && key != KEY_NUM0 && key != KEY_NUM1 && key != KEY_NUM3
        && key != KEY_STAR && key != KEY_POUND) {
      return false;
    }
    return true;
  }

  public final void keyPressed(int keyCode) {
    // Negative and positive forms of a code are treated alike, so the soft-key codes -21 and -22
    // match cases 21 and 22.
    int key = Math.abs(keyCode);
    if (!isGameKey(key)) {
      return;
    }
    if (gameState == 4 && helpSub == 1) {
      // On the rules page the raw key goes to the help panel, which handles its own scrolling;
      // codes 22 and 7 also leave the page.
      helpPanel.keyPressed(key);
      if ((key == 22) | (key == 7)) {
        helpSub = 0;
      }
      return;
    }
    if (!inputEnabled) {
      return;
    }
    if (keyLocked) {
      // Presses within 300 ms of lastKeyTime are dropped while locked; the first later press
      // clears the lock and is handled normally.
      if (System.currentTimeMillis() - lastKeyTime <= 300L) {
        return;
      }
      keyLocked = false;
      lastKeyTime = 0L;
    }

    // Indices 7–13 cover the other number keys plus star and pound. updateGame reads 11 (key 1),
    // 13 (key 3), 8 (star) and 12 (pound) as the four tools.
    int keyState = -1;
    switch (key) {
    case 1:
    case KEY_NUM2:
      keyState = 0;
      break;
    case 2:
    case KEY_NUM8:
      keyState = 1;
      break;
    case 3:
    case KEY_NUM4:
      keyState = 2;
      break;
    case 4:
    case KEY_NUM6:
      keyState = 3;
      break;
    case 5:
    case KEY_NUM5:
      keyState = 4;
      break;
    case 6:
    case 21:
      keyState = 5;
      break;
    case 7:
    case 22:
      keyState = 6;
      break;
    case KEY_POUND:
      keyState = 12;
      break;
    case KEY_STAR:
      keyState = 8;
      break;
    case KEY_NUM0:
      keyState = 10;
      break;
    case KEY_NUM1:
      keyState = 11;
      break;
    case KEY_NUM3:
      keyState = 13;
      break;
    case KEY_NUM7:
      keyState = 7;
      break;
    case KEY_NUM9:
      keyState = 9;
      break;
    default:
      break;
    }

    // the same key pressed again shortly is treated as held
    if (keyState > -1 && lastKeyCode == keyState && keyHoldCount < 4) {
      // Value 3 marks a quick repeat. updateGame moves the cursor on 1 or 3, while most other
      // handlers react only to 1.
      if (keyState > -1 && keyState < keyStates.length) {
        keyStates[keyState] = 3;
        return;
      }
    } else if (keyState > -1) {
      keyHoldCount = 0;
      lastKeyCode = keyState;
      if (keyState > -1 && keyState < keyStates.length) {
        // The release of this key has not been seen yet, so the press is buffered and updateKeys
        // shows it on the next frame.
        if (keyStates[keyState] == -1) {
          pendingKeys[keyState] = 1;
          return;
        }
        // A fresh press becomes 1 for the next update and discards any buffered change.
        keyStates[keyState] = 1;
        pendingKeys[keyState] = 0;
      }
    }
  }

  public final void keyReleased(int keyCode) {
    int key = Math.abs(keyCode);
    if (!isGameKey(key)) {
      return;
    }
    // In help, releases go only to the help panel and leave keyStates unchanged.
    if (gameState == 4) {
      helpPanel.keyReleased(key);
      return;
    }
    if (!inputEnabled) {
      return;
    }

    int keyState = -1;
    switch (key) {
    case 1:
    case KEY_NUM2:
      keyState = 0;
      break;
    case 2:
    case KEY_NUM8:
      keyState = 1;
      break;
    case 3:
    case KEY_NUM4:
      keyState = 2;
      break;
    case 4:
    case KEY_NUM6:
      keyState = 3;
      break;
    case 5:
    case KEY_NUM5:
      keyState = 4;
      break;
    case 6:
    case 21:
      keyState = 5;
      break;
    case 7:
    case 22:
      keyState = 6;
      break;
    case KEY_POUND:
      keyState = 12;
      break;
    case KEY_STAR:
      keyState = 8;
      break;
    case KEY_NUM0:
      keyState = 10;
      break;
    case KEY_NUM1:
      keyState = 11;
      break;
    case KEY_NUM3:
      keyState = 13;
      break;
    case KEY_NUM7:
      keyState = 7;
      break;
    case KEY_NUM9:
      keyState = 9;
      break;
    default:
      break;
    }

    if (keyState > -1 && keyState < keyStates.length) {
      // The press has not been seen yet, so the release is buffered and the press stays visible
      // for one update.
      if (keyStates[keyState] == 1) {
        pendingKeys[keyState] = -1;
        return;
      }
      // Marks the release for one update; updateKeys then turns -1 into 0.
      keyStates[keyState] = -1;
      pendingKeys[keyState] = 0;
    }
  }

  private static void updateKeys() {
    // Counts frames since the last new key press, for the 4-frame repeat window in keyPressed.
    keyHoldCount++;
    for (int idx = 0; idx <= 4; idx++) {
      // 1 is pressed, -1 is released
      if (pendingKeys[idx] == 0) {
        if (keyStates[idx] == 1) {
          // A press that has been seen once becomes 2, so handlers testing for 1 fire only once
          // per press.
          keyStates[idx] = 2;
        } else if (keyStates[idx] == -1) {
          keyStates[idx] = 0;
        }
      } else {
        // Applies the buffered press or release, so a press and release inside one frame are both
        // seen, one frame each.
        keyStates[idx] = pendingKeys[idx];
        pendingKeys[idx] = 0;
      }
    }
    for (int idx = 5; idx <= 13; idx++) {
      // Indices 5–13 are cleared every frame, so soft keys, number keys, star and pound act as
      // one-shot events.
      keyStates[idx] = 0;
    }
  }

  private static void clearScreen() {
    // Does nothing before the first paint, when graphics is still null.
    if (graphics != null) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
    }
  }

  private void loadIntro() {
    // One try covers all loads, so a failure leaves that image and every later one null.
    try {
      logoImage = Image.createImage("/logo/gameLogo.png");
      soundAskImage = Image.createImage("/logo/soundAsk.png");
      introBgImage = Image.createImage("/logo/bg.png");
      logoImages = new Image[6];
      for (int idx = 0; idx < 6; idx++) {
        logoImages[idx] = Image.createImage("/logo/logo" + idx + ".png");
      }
      logoImg1 = Image.createImage("/logo/logo51.png");
      logoImg2 = Image.createImage("/logo/logo52.png");
    } catch (Exception exception) {
    }
  }

  private void unloadIntro() {
    logoImage = null;
    soundAskImage = null;
    introBgImage = null;
    // A new array replaces the old one, so the old images become unreachable.
    logoImages = new Image[6];
    for (int idx = 0; idx < 6; idx++) {
      logoImages[idx] = null;
    }
    logoImg1 = null;
    logoImg2 = null;
  }

  private void loadMenuAssets() {
    // Runs one step per frame, with loadStep counting frames. Every image load is skipped when the
    // image is already present, so returning to the menu reloads only what unloadMenuAssets freed.
    switch (++this.loadStep) {
    case 1:
      if (coverImage == null) {
        coverImage = loadImage("res1", "cover.png");
      }
      if (otherBg != null) {
        return;
      }
      otherBg = loadImage("res1", "otherbg.png");
      return;
    case 2:
      if (mainMenuImage != null) {
        return;
      }
      mainMenuImage = loadImage("res1", "mainmenu.png");
      return;
    case 3:
      if (connectImage == null) {
        connectImage = loadImage("res1", "connect.png");
      }
      if (galleryArrowImage == null) {
        galleryArrowImage = loadImage("res1", "arrow.png");
      }
      if (seeImage == null) {
        seeImage = loadImage("res1", "see.png");
      }
      // Pictures 0 and 1 share one strip; updateTitle shows different 58-pixel frames of it
      // through columnScroll.
      characterImages = new Image[3];
      characterImages[0] = connectImage;
      characterImages[1] = connectImage;
      characterImages[2] = seeImage;
      return;
    case 4:
      if (bgImage != null) {
        return;
      }
      bgImage = loadImage("res1", "name.png");
      return;
    case 5:
      if (arrowImage != null) {
        return;
      }
      arrowImage = loadImage("res1", "rarrow.png");
      return;
    case 6:
      if (handImage != null) {
        // If handImage survived from an earlier visit, loading ends here at step 6; otherwise it
        // is loaded and control falls through to step 7.
        initPlayfield();
        gameState = 2;
        return;
      }
      handImage = loadImage("res1", "hand.png");
      // fall through
    case 7:
      if (buyImage == null) {
        buyImage = loadImage("res1", "buy.png");
      }
      if (backImage == null) {
        backImage = loadImage("res1", "back.png");
      }
      if (okImage == null) {
        okImage = loadImage("res1", "ok.png");
        return;
      }
      break;
    case 8:
    // Idle steps that let the bar in drawLoadProgress fill up to 20 of 20.
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
      return;
    case 21:
      // Step 21 ends loading: initPlayfield sizes the title and board, then the title starts.
      initPlayfield();
      gameState = 2;
      break;
    default:
      break;
    }
  }

  private void unloadMenuAssets() {
    // Needs characterImages, which step 3 of loadMenuAssets creates; step 1 of loadGameAssets
    // calls this.
    lastImage = null;
    exitImage = null;
    coverImage = null;
    mainMenuImage = null;
    for (int i = 0; i < 3; i++) {
      characterImages[i] = null;
    }
    characterImages = null;
    bgImage = null;
    connectImage = null;
    seeImage = null;
    arrowImage = null;
    System.gc();
  }

  private void unloadGameAssets() {
    // Frees every play image. Later screens that draw them must reload them, as loadGameAssets and
    // the stage-select code do.
    for (int i = 0; i < characterPortraits.length; i++) {
      characterPortraits[i] = null;
    }
    comboImage = null;
    comboNumImage = null;
    comboNumBigImage = null;
    failImage = null;
    levelBgImage = null;
    passImage = null;
    popMenuImage = null;
    toolsImage = null;
    soundOnImage = null;
    soundOffImage = null;
    topBgImage = null;
    bottomBgImage = null;
    timeBarImage = null;
    numsImage = null;
    timeIconImage = null;
    for (int i = 0; i < bomImages.length; i++) {
      bomImages[i] = null;
    }
    selectImage = null;
    for (int i = 0; i < levelImages.length; i++) {
      levelImages[i] = null;
    }
    headBgImage = null;
    tileImage = null;
    System.gc();
  }

  private void loadLevelAssets() {
    // Loads what the title demo in drawIntroAnim draws: explosion frames, highlight, stage heads,
    // tiles and the first portrait.
    for (int j = 0; j < bomImages.length; j++) {
      if (bomImages[j] == null) {
        bomImages[j] = loadImage("res1", "bom_" + j + ".png");
      }
    }
    this.selectImage = loadImage("res1", "select.png");
    if (headBgImage == null) {
      headBgImage = loadImage("res1", "headbg.png");
    }
    if (tileImage == null) {
      tileImage = loadImage("res1", "tile.png");
    }
    for (int j = 0; j < levelImages.length; j++) {
      if (levelImages[j] == null) {
        levelImages[j] = loadImage("res1", "level_" + j + ".png");
      }
    }
    characterPortraits[0] = loadImage("res1", "peo_0.png");
  }

  private void loadGameAssets() {
    // One step per frame, like loadMenuAssets. Step 1 frees the menu images and falls through to
    // step 3, and step 2 has no case.
    switch (++this.loadStep) {
    case 1:
      unloadMenuAssets();
      // fall through
    case 3:
      if (comboImage == null) {
        comboImage = loadImage("res1", "combo.png");
      }
      if (comboNumImage == null) {
        comboNumImage = loadImage("res1", "comNum.png");
      }
      if (comboNumBigImage == null) {
        comboNumBigImage = loadImage("res1", "comNumBig.png");
        return;
      }
      break;
    case 4:
      if (failImage != null) {
        return;
      }
      failImage = loadImage("res1", "fail.png");
      return;
    case 5:
      if (levelBgImage == null) {
        levelBgImage = loadImage("res1", "levelbg.png");
      }
      if (passImage != null) {
        return;
      }
      passImage = loadImage("res1", "pass.png");
      return;
    case 6:
      if (popMenuImage != null) {
        return;
      }
      popMenuImage = loadImage("res1", "popmenu.png");
      return;
    case 7:
      if (toolsImage != null) {
        return;
      }
      toolsImage = loadImage("res1", "tools.png");
      return;
    case 8:
      return;
    case 9:
      if (soundOnImage == null) {
        soundOnImage = loadImage("res1", "sound_on.png");
      }
      if (soundOffImage != null) {
        return;
      }
      soundOffImage = loadImage("res1", "sound_off.png");
      return;
    case 10:
      if (topBgImage != null) {
        return;
      }
      topBgImage = loadImage("res1", "topbg.png");
      return;
    case 11:
      // If bottomBgImage survived, loading finishes at step 11; otherwise it is loaded and control
      // falls through to step 12.
      if (bottomBgImage != null) {
        measureImages();
        bottomY = 320 - topBgHeight;
        menuX = (240 - menuImgWidth) / 2;
        menuY = (320 - menuImgHeight) / 2;
        subMode = -1;
        return;
      }
      bottomBgImage = loadImage("res1", "bottombg.png");
      // fall through
    case 12:
      if (timeBarImage != null) {
        return;
      }
      timeBarImage = loadImage("res1", "time.png");
      return;
    case 13:
      if (numsImage == null) {
        numsImage = loadImage("res1", "nums.png");
      }
      if (timeIconImage != null) {
        return;
      }
      timeIconImage = loadImage("res1", "timeicon.png");
      return;
    case 14:
      for (int i = 0; i < bomImages.length; i++) {
        if (bomImages[i] == null) {
          bomImages[i] = loadImage("res1", "bom_" + i + ".png");
        }
      }
      if (selectImage != null) {
        return;
      }
      selectImage = loadImage("res1", "select.png");
      return;
    case 15:
      for (int i = 0; i < levelImages.length; i++) {
        if (levelImages[i] == null) {
          levelImages[i] = loadImage("res1", "level_" + i + ".png");
        }
      }
      if (headBgImage != null) {
        return;
      }
      headBgImage = loadImage("res1", "headbg.png");
      return;
    case 16:
      if (tileImage != null) {
        return;
      }
      tileImage = loadImage("res1", "tile.png");
      break;
    case 21:
      // Step 21 measures the loaded images and opens stage selection (subMode -1).
      measureImages();
      bottomY = 320 - topBgHeight;
      menuX = (240 - menuImgWidth) / 2;
      menuY = (320 - menuImgHeight) / 2;
      subMode = -1;
      return;
    default:
      break;
    }
  }

  private void drawGameLoadProgress(int tick, int max, String[] text) {
    if (this.loadStep <= max) {
      // Same bar as drawLoadProgress, drawn with the medium font and a full-screen clip.
      int barX = (240 - loadBarWidth) / 2;
      if (tick > 0) {
        drawGradientLine(graphics, 16777215, 47615, tick * loadBarWidth / max - 1, loadBarHeight - 1, barX + 1,
            loadBarY + 1, 1);
      }
      graphics.setFont(mediumFont);
      graphics.setColor(16776960);
      // Percentage is step * 100 / max - 2, clamped at 0; step 10 of 20 shows 48. Past step 20
      // nothing is drawn.
      String s = "\u8bfb\u53d6\u4e2d..." + (loadStep * 100 / max - 2 < 0 ? 0 : loadStep * 100 / max - 2) + "%";
      int textX = (240 - mediumFont.stringWidth(s)) / 2;
      graphics.setClip(0, 0, 240, 320);
      graphics.drawString(s, textX, loadBarY - mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  // draws every other line of a gradient; direction bit 1 = horizontal sweep, bit 2 = vertical sweep
  private static void drawGradientLine(Graphics g, int startColor, int endColor, int width, int height, int x, int y,
      int direction) {
    // Splits both colours into red, green and blue channels so each channel can be interpolated on
    // its own.
    int r1 = (startColor & 0xff0000) >> 16;
    int g1 = (startColor & 0xff00) >> 8;
    int b1 = startColor & 0xff;
    int r2 = (endColor & 0xff0000) >> 16;
    int g2 = (endColor & 0xff00) >> 8;
    int b2 = endColor & 0xff;
    int dr = r2 - r1;
    int dg = g2 - g1;
    int db = b2 - b1;
    int horizontal = direction & 1;
    int vertical = (direction & 2) >> 1;
    // Only one of the two direction bits is expected. Direction 1 gives steps = width, with one
    // vertical line per x.
    int steps = horizontal * width + vertical * height;
    for (int idx = 0; idx < steps; idx++) {
      if (idx % 2 == 0) {
        // Each channel moves linearly from start to end; at idx = steps / 2 the colour is halfway.
        g.setColor(r1 + dr * idx / steps, g1 + dg * idx / steps, b1 + db * idx / steps);
        // A horizontal sweep draws a vertical line of length height at x + idx, and a vertical
        // sweep draws a horizontal line of length width at y + idx.
        g.drawLine(x + idx * horizontal, y + idx * vertical, x + idx * horizontal + width * vertical,
            y + idx * vertical + height * horizontal);
      }
    }
  }

  private void checkStart() {
    // Accepts fire or left soft only after start() has set runFlag.
    if (runFlag == 1 && (keyStates[4] == 1 || keyStates[5] == 1)) {
      gameState = 2;
      // subMode is restored from menuMode.
      subMode = menuMode;
    }
  }

  private static void drawPressKey() {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setFont(mediumFont);
    // Text centred on its measured width, vertically centred on one font height.
    int x1 = (240 - mediumFont.stringWidth("\u6309\u4e2d\u952e\u7ee7\u7eed\u6e38\u620f")) / 2;
    int y1 = (320 - mediumFont.getHeight()) / 2;
    graphics.setColor(0xffffff);
    graphics.drawString("\u6309\u4e2d\u952e\u7ee7\u7eed\u6e38\u620f", x1, y1, Graphics.TOP | Graphics.LEFT);
  }

  private void runIntro() {
    // Counts update frames in state -1; paint switches to the sound prompt after 20.
    this.introTicks++;
    // The left soft key starts the animation with sound and the right soft key starts it silent.
    if (keyStates[5] == 1) {
      introRunning = true;
      introDone = false;
      soundOn = true;
    } else if (keyStates[6] == 1) {
      introRunning = true;
      introDone = false;
      soundOn = false;
    }
    if (introDone) {
      repaint();
      serviceRepaints();
    }
    // Runs the whole schedule inside one update call, painting each step itself, so updateKeys and
    // the normal frame pacing are suspended until it ends.
    while (introRunning) {
      // The start-up sound plays once, at the first step, and only when sound was chosen.
      if (introIndex == 0 && soundOn) {
        playSound();
      }
      repaint();
      serviceRepaints();
      if (introIndex >= introSchedule.length) {
        return;
      }
      try {
        // Column 6 of each schedule row is that step's delay in ms: 500 for the first, 1000 for
        // the last, frameDelay for the rest.
        Thread.sleep(introSchedule[introIndex][6]);
      } catch (InterruptedException interruptedException) {
        interruptedException.printStackTrace();
      }
      introIndex++;
      // Enforces at least frameDelay ms between steps, measured from the previous step.
      if (lastFrameTime == 0L) {
        lastFrameTime = System.currentTimeMillis();
      } else {
        long elapsed = System.currentTimeMillis() - lastFrameTime;
        if (elapsed < frameDelay) {
          try {
            Thread.sleep(frameDelay - elapsed);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        lastFrameTime = System.currentTimeMillis();
      }
      // animation finished, go on to the menu
      if (introIndex >= introSchedule.length && gameState != 777) {
        // Both branches unload the intro images and start the menu loading in state 0; they differ
        // only in starting or pausing the music.
        if (soundOn) {
          musicOn = true;
          musicPlayer.play();
          unloadIntro();
          loadStep = 0;
          gameState = 0;
        } else {
          musicOn = false;
          musicPlayer.pause();
          unloadIntro();
          loadStep = 0;
          gameState = 0;
        }
        introRunning = false;
      }
    }
  }

  private void startContinue() {
    // With maxLevel above 0, play loading starts with the saved tool counts and score, and
    // purchase limits are reset.
    if (LLK_MIDlet.maxLevel > 0) {
      gameState = 100;
      this.loadStep = 0;
      this.toolBomb = this.maxBomb;
      this.toolShuffle = this.maxShuffle;
      this.toolHint = this.maxHint;
      this.toolTime = this.maxTime;
      totalScore = this.score;
      this.subMode = -2;
      for (int i = 0; i < toolLimits.length; i++) {
        toolLimits[i] = 3;
      }
      return;
    }
    // With maxLevel at 0, the saved counts are restored and maxLevel and savedMoves are set to 6
    // and 2; the game stays on the title.
    if (LLK_MIDlet.maxLevel == 0) {
      this.toolBomb = this.maxBomb;
      this.toolShuffle = this.maxShuffle;
      this.toolHint = this.maxHint;
      this.toolTime = this.maxTime;
      totalScore = this.score;
      LLK_MIDlet.maxLevel = 6;
      LLK_MIDlet.savedMoves = 2;
    }
  }

  private void startNewGame() {
    if (LLK_MIDlet.maxLevel > 0) {
      // On a first run the game goes straight to loading.
      if (firstRun) {
        gameState = 100;
        this.loadStep = 0;
        this.subMode = -2;
        for (int i = 0; i < toolLimits.length; i++) {
          toolLimits[i] = 3;
        }
        return;
      }
      try {
        // Otherwise the LLK store is deleted and the restart prompt in state 67 is shown.
        RecordStore.deleteRecordStore("LLK");
      } catch (Exception e) {
      }
      gameState = 67;
      return;
    }
    if (LLK_MIDlet.maxLevel == 0) {
      LLK_MIDlet.maxLevel = 6;
      LLK_MIDlet.savedMoves = 2;
    }
  }

  /**
   * In the 777 state, the right soft key resumes the last context: the title (2), the game when
   * the pause came from stage select or play, or a restart of the intro when it came from the intro.
   */
  private void pauseCheck() {
    // Music is paused on every frame spent in 777, and restarted below only if musicOn says it was
    // playing.
    musicPlayer.pause();
    if ((gameState != 100) && (keyStates[6] == 1) && !inIntro) {
      gameState = 2;
      if (musicOn) {
        musicPlayer.play();
      }
      if (!musicOn) {
        musicPlayer.pause();
      }
    }
    if (inPlay && keyStates[6] == 1) {
      if (musicOn) {
        musicPlayer.play();
      }
      if (!musicOn) {
        musicPlayer.pause();
      }
      gameState = 100;
    }
    if (inIntro && keyStates[6] == 1 && gameState != 2) {
      introIndex = 0;
      gameState = -1;
    }
  }

  private void updateTitle() {
    // Releasing these every title frame means the last and exit screens reload their image each
    // time they are opened.
    lastImage = null;
    exitImage = null;
    inIntro = false;
    frameCounter++;
    switch (subState) {
    case 0:
      // Frames 0–15 move the name image down from -20 to 130, frames 16–19 bring it back 110, 105,
      // 100, 95, and frames 20–27 settle it from 90 to 111; from frame 28 it stays at 120.
      if (frameCounter < 28) {
        if (frameCounter < 16) {
          scrollPos = frameCounter * 10 - 20;
        } else if (frameCounter < 20) {
          scrollPos = 110 + (16 - frameCounter) * 5;
        } else if (frameCounter < 28) {
          scrollPos = 90 + (frameCounter - 20) * 3;
        }
      } else if (frameCounter < 100) {
        int elapsed = frameCounter - 28;
        scrollPos = 120;
        if (frameCounter < 75) {
          // Only the first columnCount pictures slide, each 2 units (16 pixels) closer per frame.
          for (int i = columnCount - 1; i >= 0; i--) {
            columnOffsets[i] -= 2;
            if (columnOffsets[i] < 0) {
              columnOffsets[i] = 0;
            }
          }
          if (columnOffsets[1] == 0) {
            scrollTick++;
            if (scrollTick < 5) {
              // The shift steps through frames: ticks 1–4 give picture 0 shifts 58, 116, 116, 58.
              // Ticks 7–11 give picture 1 shifts 58, 0, 0, 58, 116, and other ticks hold picture 1
              // at 116.
              columnScroll[0] = 58 * (scrollTick % 6 > 2 ? 5 - scrollTick % 6 : scrollTick % 6);
            } else if (scrollTick > 6 && scrollTick <= 11) {
              columnScroll[0] = 0;
              columnScroll[1] = 116 - 58 * (scrollTick % 6 > 2 ? 5 - scrollTick % 6 : scrollTick % 6);
            } else {
              columnScroll[1] = 116;
            }
          }
          // Adds a picture every 10 frames, at frames 28, 38 and 48.
          if (elapsed % 10 == 0) {
            columnCount++;
            if (columnCount > 3) {
              columnCount = 3;
            }
          }
        } else {
          // After frame 74 the name image starts scrolling down.
          subState = 1;
        }
      }
      break;
    case 1:
      // Keeps scrolling while scrollPos is below introTextX + introTextWidth. For a 200-pixel
      // image the limit is 220, which is passed after 5 steps of 22 from 120.
      if (introTextX - scrollPos + introTextWidth > 0) {
        scrollPos += rowSpacing + 2;
        return;
      }
      subState = 2;
      break;
    case 2:
      if (keyStates[2] == 1) {
        // Left and right wrap through the eight entries of the stacked menu image.
        selectedIndex--;
        if (selectedIndex < 0) {
          selectedIndex = 7;
        }
        return;
      }
      if (keyStates[3] == 1) {
        selectedIndex++;
        if (selectedIndex > 7) {
          selectedIndex = 0;
        }
        return;
      }
      if (keyStates[4] != 1 && keyStates[5] != 1) {
        break;
      }
      // Entries 0 and 1 start or continue a game, 2 opens the gallery, 3 help, 4 state 66, 5 state
      // 781, 6 sound settings and 7 state 779.
      switch (selectedIndex) {
      case 0:
        if (!storeOpen) {
          return;
        }
        startNewGame();
        return;
      case 1:
        if (!storeOpen) {
          return;
        }
        startContinue();
        return;
      case 2: {
        galleryIndex = 0;
        unlockedCount = 0;
        // Recounts unlocked stages from 0 and lists their numbers in ascending order; galleryIndex
        // then walks this list.
        for (int i = 0; i < 7; i++) {
          if (isUnlocked(i + 1)) {
            unlockedCount++;
          }
        }
        this.stageList = new int[unlockedCount];
        int count = 0;
        for (int i = 0; i < 7; i++) {
          if (isUnlocked(i + 1)) {
            this.stageList[count++] = i;
          }
        }
        gameState = 15;
        return;
      }
      case 3:
        gameState = 4;
        this.helpSelect = 0;
        return;
      case 4:
        gameState = 66;
        return;
      case 5:
        gameState = 781;
        return;
      case 6:
        gameState = 9;
        return;
      case 7:
        gameState = 779;
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  private static void drawContinue() {
    graphics.setClip(0, 0, 240, 320);
    // Fills with whatever colour is set at that point; on the way from paint, clearScreen has just
    // set it to 0.
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(255, 255, 255);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString("\u6309\u53f3\u952e\u7ee7\u7eed", 120, 160, Graphics.TOP | Graphics.HCENTER);
  }

  private void drawExitConfirm() {
    graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(0, 0, 240, 320);
    // Loaded on first use and then kept.
    if (shouzhiImage == null) {
      try {
        shouzhiImage = Image.createImage("/logo/shouzhi.png");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    graphics.drawImage(shouzhiImage, 0, 0, 0);
    graphics.setColor(255, 255, 255);
    graphics.drawString("\u8054\u7f51\u5e76\u9000\u51fa\u6e38\u620f", 120, 160, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u662f\u5426\u7ee7\u7eed?", 120, 180, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void drawIntroScene() {
    // Clears the whole clip area before drawing the background at (30,30).
    graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
    graphics.setColor(0);
    graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
    graphics.translate((width - x) / 2, (height - y) / 2);
    graphics.drawImage(introBgImage, 30, 30, 0);
    if (introIndex >= introSchedule.length) {
      return;
    }
    for (int i = 0; i < 3; i++) {
      // A slot with image -1 is skipped. Image 5 uses its offset to choose a picture, and any
      // other image uses its offset as a height: offset 2 puts the centre at y = 2 + 100 + 30 =
      // 132.
      if (introSchedule[introIndex][i * 2] != -1) {
        int x2 = introOffsets[i];
        if (introSchedule[introIndex][i * 2] == 3) {
          x2 = introOffsets[0];
        } else if (introSchedule[introIndex][i * 2] == 4) {
          x2 = introOffsets[2];
        }
        if (introSchedule[introIndex][i * 2] == 5) {
          int[] tempDeltas = { 0, -1, -1 };
          if (introSchedule[introIndex][i * 2 + 1] == introSigns[0]) {
            graphics.drawImage(logoImg1, x2 + tempDeltas[i] + 30, 103, Graphics.TOP | Graphics.HCENTER);
          } else if (introSchedule[introIndex][i * 2 + 1] == introSigns[1]) {
            graphics.drawImage(logoImages[introSchedule[introIndex][i * 2]], x2 + 35, 130,
                Graphics.HCENTER | Graphics.VCENTER);
          } else if (introSchedule[introIndex][i * 2 + 1] == introSigns[2]) {
            graphics.drawImage(logoImg2, x2 + tempDeltas[i] + 30, 102, Graphics.TOP | Graphics.HCENTER);
          }
        } else {
          graphics.drawImage(logoImages[introSchedule[introIndex][i * 2]], x2 + 30,
              introSchedule[introIndex][i * 2 + 1] + 100 + 30, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
    }
  }

  private void drawTitle() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(this.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Centres the name image: (240 - width) / 2, with the subtraction done before the shift.
    int gx = 240 - this.introTextWidth >> 1;
    switch (this.subState) {
    case 0:
      graphics.drawImage(bgImage, gx + 20, this.scrollPos + 80, Graphics.TOP | Graphics.LEFT);
      if (frameCounter > 28) {
        for (int i = columnCount - 1; i >= 0; i--) {
          if (i < 2) {
            // Each picture's clip moves with its slide-in offset, so only one frame of its strip
            // is visible.
            graphics.setClip(columnPositions[i][0] + columnOffsets[i] * 8, columnPositions[i][1] - 100, 58, 59);
          } else {
            graphics.setClip(columnPositions[i][0] + columnOffsets[i] * 8, columnPositions[i][1] - 100, 62, 65);
          }
          graphics.drawImage(characterImages[i], columnPositions[i][0] + columnOffsets[i] * 8 - columnScroll[i],
              columnPositions[i][1] - 100, Graphics.TOP | Graphics.LEFT);
        }
      }
      graphics.setClip(0, 0, 240, 320);
      return;
    case 1:
      graphics.drawImage(bgImage, gx, this.scrollPos, Graphics.TOP | Graphics.LEFT);
      return;
    case 2: {
      int x0 = 240 - this.mainMenuWidth >> 1;
      // Multiplication binds first, so the menu row starts 1.5 row heights above the bottom; for
      // 30-pixel rows that is y = 275.
      int y0 = 320 - this.mainMenuItemHeight * 3 / 2;
      graphics.drawImage(arrowImage, x0 - 7 - arrowImage.getWidth(),
          y0 + (this.mainMenuItemHeight - arrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(arrowImage, x0 + this.mainMenuWidth + 4,
          y0 + (this.mainMenuItemHeight - arrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(x0, y0, this.mainMenuWidth, this.mainMenuItemHeight);
      // the menu image holds all entries stacked vertically
      graphics.drawImage(mainMenuImage, x0, y0 - this.selectedIndex * this.mainMenuItemHeight,
          Graphics.TOP | Graphics.LEFT);
      return;
    }
    case 3:
      drawIntroAnim();
      break;
    default:
      break;
    }
  }

  private void updateExitConfirm() {
    if (keyStates[5] == 1) {
      // The left soft key opens the URL through platformRequest and then closes the MIDlet; the
      // right soft key returns to the title.
      try {
        midlet.platformRequest("http://portal.example/go/game");
      } catch (Exception e) {
        e.printStackTrace();
      }
      midlet.destroyApp(true);
    }
    if (keyStates[6] == 1) {
      gameState = 2;
    }
  }

  private void updatePauseMenu() {
    // The right soft key always resumes play. Up and down wrap over the five entries, and fire or
    // the left soft key runs the selected one.
    if (keyStates[6] == 1) {
      gameState = 100;
      subMode = 0;
    }
    if (keyStates[0] == 1) {
      menuSelect--;
      menuSelect = menuSelect < 0 ? menuItems.length - 1 : menuSelect;
      return;
    }
    if (keyStates[1] == 1) {
      menuSelect++;
      menuSelect = menuSelect > menuItems.length - 1 ? 0 : menuSelect;
      return;
    }
    if (keyStates[4] == 1 || keyStates[5] == 1) {
      switch (menuSelect) {
      case 0:
        gameState = 100;
        subMode = 0;
        return;
      case 1: {
        int height = mediumFont.getHeight();
        // Panel layout derived from the tools image. Its y, (960 + H) / 6, equals the image top
        // (320 - H) / 2 plus two thirds of H; for H = 120 that is 100 + 80 = 180.
        int panelWidth = toolsImage.getWidth() * 11 / 13;
        int rowHeight = toolsImage.getHeight() / 4;
        int panelX = (240 - toolsImage.getWidth() >> 1) + 5;
        int panelY = (960 + toolsImage.getHeight()) / 6 + (rowHeight - height) / 2;
        int[] bounds = { panelX, panelY, panelWidth, rowHeight, panelX + 40, panelY, 1, 2 };
        textPanel = new ScrollingText(graphics, shopTexts[0], bounds, mediumFont);
        shopSelect = 0;
        gameState = 6;
        shopReturnState = 3;
        return;
      }
      case 2:
        gameState = 7;
        return;
      case 3:
        toggleSound();
        return;
      case 4:
        gameState = 780;
        break;
      default:
        break;
      }
    }
  }

  private void drawPauseMenu() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(characterPortraits[currentStage], 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(popMenuImage, this.menuX, this.menuY, Graphics.TOP | Graphics.LEFT);
    if (!musicOn) {
      graphics.drawImage(soundOffImage, menuX + 66, menuY + 69, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.drawImage(soundOnImage, menuX + 66, menuY + 69, Graphics.TOP | Graphics.LEFT);
    }
    // The hand steps 22 pixels per entry, starting 7 pixels below the menu top.
    graphics.drawImage(handImage, menuX - 6, menuY + 7 + menuSelect * 22, Graphics.TOP | Graphics.LEFT);
  }

  private void updateHelp() {
    switch (helpSub) {
    case 0:
      if (keyStates[0] == 1) {
        helpSelect--;
        helpSelect = helpSelect < 0 ? helpTexts.length - 1 : helpSelect;
        return;
      }
      if (keyStates[1] == 1) {
        helpSelect++;
        helpSelect = helpSelect > helpTexts.length - 1 ? 0 : helpSelect;
        return;
      }
      if (keyStates[4] != 1) {
        return;
      }
      // helpSub is (helpSelect + 1) % 3. Entry 0 opens page 1 with its scroll reset, entry 1 opens
      // page 2, and entry 2 gives 0 and returns to the title.
      helpSub = (helpSelect + 1) % helpTexts.length;
      if (helpSelect == 0) {
        RulesCanvas.scrollOffset = 0;
        return;
      }
      if (helpSelect != 2) {
        return;
      }
      gameState = 2;
      return;
    case 1:
    case 2:
      // Both text pages go back to the list on the right soft key.
      if (keyStates[6] != 1) {
        return;
      }
      helpSub = 0;
      break;
    default:
      break;
    }
  }

  private void drawHelp() {
    graphics.setClip(0, 0, 240, 320);
    switch (helpSub) {
    case 0: {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setFont(mediumFont);
      graphics.setColor(255, 255, 255);
      int x0 = (240 - mediumFont.stringWidth("\u64cd\u4f5c\u8bf4\u660e")) / 2;
      int y0 = (320 - mediumFont.getHeight() * (helpTexts.length * 2 - 1)) / 2;
      int height = mediumFont.getHeight();
      for (int i = 0; i < helpTexts.length; i++) {
        graphics.drawString(helpTexts[i], x0, y0 + height * 2 * i - 4, Graphics.TOP | Graphics.LEFT);
      }
      graphics.drawImage(handImage, x0 - handImage.getWidth(), y0 + height * 2 * helpSelect,
          Graphics.TOP | Graphics.LEFT);
      break;
    }
    case 1:
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
      helpPanel.paint(graphics);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
      break;
    case 2:
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(255, 255, 255);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.drawString("\u4e0a\u4e0b\u5de6\u53f3\u952e\u63a7\u5236\u5149\u6807", 120, 70, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("2\uff0c4\uff0c6\uff0c8\u952e\u63a7\u5236\u5149\u6807", 120, 90, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("\u6309\u4e0b\u786e\u5b9a\u952e\u6d88\u53bb", 120, 110, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(toolNames[0], 120, 130, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(toolNames[1], 120, 150, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(toolNames[2], 120, 170, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(toolNames[3], 120, 190, Graphics.TOP | Graphics.HCENTER);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
      break;
    default:
      break;
    }
    graphics.setClip(0, 0, 240, 320);
  }

  private void updateSoundSettings() {
    // Fire or the left soft key toggles the music; the right soft key goes back to the title.
    if (keyStates[4] == 1 || keyStates[5] == 1) {
      toggleSound();
    }
    if (keyStates[6] == 1) {
      gameState = 2;
    }
  }

  private static void drawQuitPrompt() {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(0, 0, 240, 320);
    graphics.setColor(255, 255, 255);
    // Draws with whatever colour and font are current, at anchor 0.
    graphics.drawString("\u63095\u7ee7\u7eed", 90, 160, 0);
  }

  private void drawSoundSettings() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(mediumFont);
    graphics.setColor(255, 255, 255);
    int x0 = (240 - mediumFont.stringWidth(soundTexts[0])) / 2;
    int x1 = (240 - mediumFont.stringWidth(soundTexts[1])) / 2;
    int y0 = (320 - mediumFont.getHeight() * 3) / 2;
    int lineY = y0 + mediumFont.getHeight() * 2;
    graphics.drawString(soundTexts[0], x0, y0, Graphics.TOP | Graphics.LEFT);
    // Shows the on or off label for musicOn, with the hand left of the label.
    if (!musicOn) {
      graphics.drawString(soundTexts[2], x1, lineY - 4, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.drawString(soundTexts[1], x1, lineY - 4, Graphics.TOP | Graphics.LEFT);
    }
    graphics.drawImage(handImage, x1 - handImage.getWidth(), lineY, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void updateStageSelect() {
    // Marks play context for pauseCheck while the stage chooser is shown.
    inPlay = true;
    if (keyStates[0] == 1) {
      // Up and down both jump between the two rows, landing on the row's first entry: 0–2 goes to
      // 3, and 3–6 goes to 0.
      if (stageIndex >= 0 && stageIndex <= 2) {
        stageIndex = 3;
      } else if (stageIndex >= 3 && stageIndex <= 6) {
        stageIndex = 0;
      }
    } else if (keyStates[1] == 1) {
      if (stageIndex >= 0 && stageIndex <= 2) {
        stageIndex = 3;
      } else if (stageIndex >= 3 && stageIndex <= 6) {
        stageIndex = 0;
      }
    } else if (keyStates[2] == 1) {
      // Left and right wrap inside the current row: 0 to 2 and 3 to 6.
      if (stageIndex >= 0 && stageIndex <= 2) {
        stageIndex--;
        stageIndex = stageIndex < 0 ? 2 : stageIndex;
      } else if (stageIndex >= 3 && stageIndex <= 6) {
        stageIndex--;
        stageIndex = stageIndex < 3 ? 6 : stageIndex;
      }
    } else if (keyStates[3] == 1) {
      if (stageIndex >= 0 && stageIndex <= 2) {
        stageIndex++;
        stageIndex = stageIndex > 2 ? 0 : stageIndex;
      } else if (stageIndex >= 3 && stageIndex <= 6) {
        stageIndex++;
        stageIndex = stageIndex > 6 ? 3 : stageIndex;
      }
    }

    if (keyStates[4] != 1 && keyStates[5] != 1) {
      // The right soft key frees the play images and reloads the menu through state 0.
      if (keyStates[6] == 1) {
        unloadGameAssets();
        loadStep = 0;
        gameState = 0;
      }
      return;
    }
    if (firstRun) {
      firstRun = false;
    }
    // Picking a stage sets savedMoves to 1; startLevel then lowers maxLevel on each level it
    // starts, unless maxLevel is 6.
    LLK_MIDlet.savedMoves = 1;
    if (LLK_MIDlet.maxLevel == 0) {
      LLK_MIDlet.maxLevel = 6;
      LLK_MIDlet.savedMoves = 2;
      this.subMode = -1;
      if (this.levelBgImage == null) {
        this.levelBgImage = loadImage("res1", "levelbg.png");
      }
      for (int i = 0; i < this.levelImages.length; i++) {
        if (this.levelImages[i] == null) {
          this.levelImages[i] = loadImage("res1", "level_" + i + ".png");
        }
      }
    }
    // A stage that is unlocked frees the other portraits and the chooser images, loads its own
    // portrait and deals level 1 of the stage; a locked stage opens the purchase screen.
    if (isUnlocked(stageIndex + 1) && LLK_MIDlet.maxLevel > 0) {
      this.currentStage = stageIndex;
      for (int i = 0; i < this.characterPortraits.length; i++) {
        if (i != this.currentStage && this.characterPortraits[i] != null) {
          this.characterPortraits[i] = null;
          System.gc();
        }
      }
      if (this.levelBgImage != null) {
        this.levelBgImage = null;
        System.gc();
      }
      for (int i = 0; i < this.levelImages.length; i++) {
        if (this.levelImages[i] != null) {
          this.levelImages[i] = null;
          System.gc();
        }
      }
      if (this.characterPortraits[this.currentStage] == null) {
        this.characterPortraits[this.currentStage] = loadImage("res1", "peo_" + this.currentStage + ".png");
      }
      startLevel(0);
      return;
    }
    if (LLK_MIDlet.maxLevel > 0) {
      gameState = 11;
    }
  }

  private boolean isUnlocked(int levelIndex) {
    // Stage n is the decimal digit worth 10^(10 - n). Stage 3 checks mask / 10^7 % 2, so
    // 1010000000 has stages 1 and 3 unlocked.
    int bit = 1;
    for (int i = 0; i < 10 - levelIndex; i++) {
      bit *= 10;
    }
    return this.unlockMask / bit % 2 == 1;
  }

  private void unlock(int levelIndex) {
    // Adds the digit only if it is not set, so digits stay 0 or 1 and repeated calls change
    // nothing.
    if (!isUnlocked(levelIndex)) {
      int bit = 1;
      for (int i = 0; i < 10 - levelIndex; i++) {
        bit *= 10;
      }
      this.unlockMask += bit;
    }
  }

  private void drawLoadProgress(int step, int max) {
    if (this.loadStep <= max) {
      // Bar of step * 211 / max - 1 pixels; step 10 of 20 fills 104 pixels. The clip then limits
      // the text to one row above the bar.
      int barX = (240 - this.loadBarWidth) / 2;
      if (step > 0) {
        drawGradientLine(graphics, 16777215, 47615, step * this.loadBarWidth / max - 1, this.loadBarHeight - 1,
            barX + 1, this.loadBarY + 1, 1);
      }
      graphics.setFont(smallFont);
      graphics.setColor(16776960);
      String progressText = "\u8bfb\u53d6\u4e2d..."
          + (this.loadStep * 100 / max - 2 < 0 ? 0 : this.loadStep * 100 / max - 2) + "%";
      int textX = (240 - mediumFont.stringWidth(progressText)) / 2;
      graphics.setClip(textX, this.loadBarY - mediumFont.getHeight(), this.loadBarWidth, mediumFont.getHeight());
      graphics.drawString(progressText, textX, this.loadBarY - mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawStageSelect() {
    // The background is optional, because play frees it and finishLevel reloads it.
    if (levelBgImage != null) {
      graphics.drawImage(this.levelBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    for (int i = 0; i < levelImages.length; i++) {
      graphics.drawImage(headBgImage, ScreenLayout.stageXs[i], ScreenLayout.stageYs[i], Graphics.TOP | Graphics.LEFT);
      // Every stage gets a head, but only unlocked stages with a loaded thumbnail show it.
      if (levelImages[i] != null && isUnlocked(i + 1)) {
        graphics.drawImage(levelImages[i], ScreenLayout.altStageXs[i] + 16, ScreenLayout.altStageYs[i] + 13,
            Graphics.TOP | Graphics.LEFT);
      }
    }
    // The hand image is rotated 270 degrees to point at the selected head.
    graphics.drawRegion(handImage, 0, 0, handImage.getWidth(), handImage.getHeight(), Sprite.TRANS_ROT270,
        ScreenLayout.stageXs[stageIndex] + 29, ScreenLayout.stageYs[stageIndex] + 33, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    graphics.drawImage(okImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
  }

  private void toggleSound() {
    if (musicPlayer == null) {
      return;
    }
    // Changes the player only when its state agrees with musicOn, then flips the flag, so two
    // toggles return to the start.
    if (musicOn && musicPlayer.playing) {
      musicPlayer.pause();
    } else if (!musicOn && !musicPlayer.playing) {
      musicPlayer.play();
    }
    musicOn = !musicOn;
  }

  /**
   * Runs once per frame during play. timeUsed counts up from 0 to timeLimit.
   */
  private void updateGame() {
    // Keeps the carried score and tool counts current, so leaving play at any moment keeps them.
    score = totalScore;
    this.maxBomb = this.toolBomb;
    this.maxShuffle = this.toolShuffle;
    this.maxHint = this.toolHint;
    this.maxTime = this.toolTime;
    comboTimer++;
    // Drops finished pop-ups, those whose count has reached 0.
    for (int idx = 0; idx < effects.size(); idx++) {
      DigitSprite sprite = (DigitSprite) effects.elementAt(idx);
      if (sprite.count == 0) {
        effects.removeElement(sprite);
      }
    }
    for (int idx = 0; idx < effectsSecondary.size(); idx++) {
      DigitSprite sprite = (DigitSprite) effectsSecondary.elementAt(idx);
      if (sprite.count == 0) {
        effectsSecondary.removeElement(sprite);
      }
    }
    // After 40 frames without a match the combo closes and pays comboCount² / 3 + 1 points into
    // the pool; a combo of 4 adds 16 / 3 + 1 = 6.
    if (comboTimer > 40) {
      if (comboCount > 0) {
        comboBonus += comboCount * comboCount / 3 + 1;
      }
      comboTimer = 0;
      comboCount = 0;
    }
    // Pays the pool one point per frame into totalScore; comboActive makes drawBottomBar show the
    // pool.
    if (comboBonus > 0) {
      comboBonus--;
      totalScore++;
      comboActive = true;
    } else {
      comboBonus = 0;
      comboActive = false;
    }
    // Keeps the stage portrait loaded and frees the stage-select images while playing.
    if (characterPortraits[currentStage] == null) {
      characterPortraits[currentStage] = loadImage("res1", "peo_" + currentStage + ".png");
    }
    if (levelBgImage != null) {
      levelBgImage = null;
    }
    for (int i = 0; i < levelImages.length; i++) {
      if (levelImages[i] != null) {
        levelImages[i] = null;
      }
    }
    if (characterPortraits[currentStage] == null) {
      characterPortraits[currentStage] = loadImage("res1", "peo_" + currentStage + ".png");
    }

    // The left soft key opens the pause menu; the right soft key opens the shop, which returns
    // here afterwards.
    if (keyStates[5] == 1) {
      gameState = 3;
      menuSelect = 0;
    } else if (keyStates[6] == 1) {
      int itemHeight = mediumFont.getHeight();
      int panelWidth = toolsImage.getWidth() * 11 / 13;
      int rowHeight = toolsImage.getHeight() / 4;
      int offsetX = (240 - toolsImage.getWidth() >> 1) + toolsImage.getWidth() / 13;
      int offsetY = (960 + toolsImage.getHeight()) / 6 + (rowHeight - itemHeight) / 2;
      int[] bounds = { offsetX, offsetY, panelWidth, rowHeight, offsetX + 40, offsetY, 1, 2 };
      textPanel = new ScrollingText(graphics, shopTexts[0], bounds, mediumFont);
      shopSelect = 0;
      gameState = 6;
      shopReturnState = 100;
    } else if (keyStates[0] == 1 || keyStates[0] == 3) {
      cursorRow--;
    } else if (keyStates[1] == 1 || keyStates[1] == 3) {
      cursorRow++;
    } else if (keyStates[2] == 1 || keyStates[2] == 3) {
      cursorCol--;
    } else if (keyStates[3] == 1 || keyStates[3] == 3) {
      cursorCol++;
    }

    // Wraps the cursor at the board edges: row -1 becomes 7 and column 7 becomes 0.
    this.cursorRow = this.cursorRow < 0 ? 7 : this.cursorRow;
    this.cursorRow = this.cursorRow > 7 ? 0 : this.cursorRow;
    this.cursorCol = this.cursorCol < 0 ? 6 : this.cursorCol;
    this.cursorCol = this.cursorCol > 6 ? 0 : this.cursorCol;

    // Fire or the left soft key acts only on a cell that is shown as filled.
    if ((keyStates[4] == 1 || keyStates[5] == 1) && this.board[this.cursorRow][this.cursorCol] != -1) {
      if (firstSelCol == -1 && firstSelRow == -1) {
        hasSelection = true;
      }
      if (firstSelCol != -1 && firstSelRow != -1 && board[firstSelRow][firstSelCol] != -1) {
        hasSelection = true;
        // Tries to join the pair only when the cursor is on a different cell showing the same tile
        // id as the first pick.
        if ((cursorCol != firstSelCol || cursorRow != firstSelRow)
            && board[firstSelRow][firstSelCol] == board[cursorRow][cursorCol]) {
          matched = tryConnect(firstSelRow, firstSelCol, cursorRow, cursorCol, 2);
        }
      }
      // On a match, tryConnect has already cleared the first pick. Otherwise the cursor cell
      // becomes the new first pick.
      if (matched) {
        matched = false;
        comboTimer = 0;
        this.comboCount++;
        DigitSprite comboDigit = new DigitSprite(comboNumImage, (byte) 40, (byte) 40, this.comboCount, 1);
        // Each match gives back comboCount*2 time units, since timeUsed counts time used. The
        // result is clamped at 0.
        int timeBonus = this.comboCount * 2;
        comboDigit.createNext();
        this.timeUsed -= timeBonus;
        DigitSprite bonusDigit = new DigitSprite(comboNumImage, (byte) 40, (byte) 40, timeBonus, 2);
        if (this.timeUsed < 0) {
          this.timeUsed = 0;
        }
        this.effects.addElement(comboDigit);
        this.effectsSecondary.addElement(bonusDigit);
        // Removed tiles are counted at once, even though board keeps showing them until the path
        // animation ends.
        this.remaining -= 2;
        // Clearing the board pays out the pool and the open combo immediately, then shows the
        // passed screen.
        if (this.remaining <= 0) {
          totalScore += this.comboBonus;
          this.comboBonus = 0;
          totalScore += this.comboCount * this.comboCount / 3 + 1;
          this.idleCounter = 0;
          this.subMode = 2;
          effects.removeAllElements();
          effectsSecondary.removeAllElements();
        } else if (!hasMovesLeft(0)) {
          if (--toolShuffle >= 0) {
            while (!hasMovesLeft(0)) {
              reshuffle();
            }
          } else {
            do {
              reshuffle();
            } while (!hasMovesLeft(0));
          }
        }
      } else {
        firstSelCol = cursorCol;
        firstSelRow = cursorRow;
      }
    }
    if (this.remaining > 0) {
      // Each tool is used only when its count was above 0 before the decrement. A count of 0 drops
      // to -1 and is clamped back below.
      if (keyStates[13] == 1 && --this.toolShuffle >= 0) {
        do {
          reshuffle();
        } while (!hasMovesLeft(0));
      }
      if (keyStates[8] == 1 && --this.toolHint >= 0) {
        // Mode 1 only queues the path of the first joinable pair as a hint; the board is
        // unchanged.
        hasMovesLeft(1);
      }
      if (keyStates[12] == 1 && --this.toolTime >= 0) {
        // Takes back 500 frames, about 35 seconds at 70 ms, without going below 0.
        this.timeUsed = this.timeUsed - 500 < 0 ? 0 : this.timeUsed - 500;
      }
      // The bomb tool switches to subMode 100. There, three pairs are removed automatically, one
      // every 9 frames, and the time does not advance while bombActive is set.
      if (keyStates[11] == 1 && --this.toolBomb >= 0 && !this.bombActive) {
        this.bombSteps = 0;
        this.subMode = 100;
        this.bombActive = true;
      }
    }
    if (!this.bombActive) {
      // Time advances only outside the bomb sequence; going past timeLimit fails the level.
      this.timeUsed++;
      if (this.timeUsed > this.timeLimit) {
        this.idleCounter = 0;
        this.subMode = 3;
      }
    }
    // Restores any count taken below 0 by a use attempt with nothing left.
    if (this.toolHint < 0) {
      this.toolHint = 0;
    }
    if (this.toolShuffle < 0) {
      this.toolShuffle = 0;
    }
    if (this.toolTime < 0) {
      this.toolTime = 0;
    }
    if (this.toolBomb < 0) {
      this.toolBomb = 0;
    }
  }

  private static void drawBackToTitle() {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(255, 255, 255);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void drawGame() {
    // Layer order: portrait, bars and time bar, then the board, pop-ups, cursor, path and flashes
    // on top.
    graphics.drawImage(characterPortraits[currentStage], 0, 0, Graphics.TOP | Graphics.LEFT);
    drawTopBar();
    drawBottomBar();
    drawTimeBar();
    // The board is re-rendered into the offscreen image on every frame, so changes to board show
    // at once.
    drawBoard(offscreenGraphics);
    graphics.drawImage(offscreenImage, boardDrawX, boardDrawY, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0);
    for (int i = 0; i < effects.size(); i++) {
      ((DigitSprite) effects.elementAt(i)).drawAnimation(graphics, 60, 60);
    }
    for (int i = 0; i < effectsSecondary.size(); i++) {
      ((DigitSprite) effectsSecondary.elementAt(i)).drawAnimation(graphics, 10, 160);
    }
    graphics.setClip(0, 0, 240, 320);
    // The cursor is hidden while the bomb removes pairs on its own.
    if (subMode != 100) {
      drawCursor();
    }
    if (pathLines.size() > 0) {
      PathDrawer path = (PathDrawer) pathLines.elementAt(0);
      path.drawPath();
      // once the path has been shown, commit the padded board to the visible board
      if (path.frames > pathShowFrames) {
        pathLines.removeElementAt(0);
        for (int i = 0; i < 8; i++) {
          for (int j = 0; j < 7; j++) {
            board[i][j] = boardPadded[i + 1][j + 1];
          }
        }
      }
    }
    // Flashes that are no longer visible are removed from the list.
    for (int i = 0; i < markers.size(); i++) {
      FlashEffect effect = (FlashEffect) markers.elementAt(i);
      if (effect.visible) {
        effect.draw(graphics);
      } else {
        markers.removeElementAt(i);
      }
    }
  }

  private void drawTopBar() {
    graphics.drawImage(topBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // The four counts are spaced a quarter of the bar apart, in the order bomb, shuffle, hint,
    // time, matching the top-bar tap areas.
    int numY = (topBgHeight - numsHeight) / 2;
    int numX = topBgWidth / 6 + 3;
    int step = topBgWidth / 4;
    digitSprite.drawNumber(graphics, numX, numY, toolBomb);
    digitSprite.drawNumber(graphics, numX + 2 * step, numY, toolHint);
    digitSprite.drawNumber(graphics, numX + step, numY, toolShuffle);
    digitSprite.drawNumber(graphics, numX + 3 * step, numY, toolTime);
    graphics.setClip(0, 0, 240, 320);
  }

  private void drawBottomBar() {
    graphics.setClip(0, 0, 240, 320);
    // The level label is centred on a padded reference string so its position does not depend on
    // the number's width.
    graphics.drawString("\u5f53\u524d\u5173\u5361: " + levelNumber,
        (240 - mediumFont.stringWidth("\u5f53\u524d\u5173\u5361:   ")) / 2, bottomY - mediumFont.getHeight(),
        Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(bottomBgImage, 0, bottomY, Graphics.TOP | Graphics.LEFT);
    // The score sits centred in the bottom bar; the combo pool, while paid out, sits 30 pixels
    // above it.
    digitSprite.drawNumber(graphics, 120, 320 - (bottomBgImage.getHeight() + numsHeight) / 2, totalScore);
    if (comboActive) {
      digitSprite.drawNumber(graphics, 120, 320 - (bottomBgImage.getHeight() + numsHeight) / 2 - 30, comboBonus);
    }
    graphics.setClip(0, 0, 240, 320);
  }

  private void drawTimeBar() {
    graphics.drawImage(timeIconImage, 2, 26, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(7, 42, timeBarWidth, timeBarHeight);
    // The clip height shrinks as time is used. For example, timeLimit 1800 and timeUsed 1350 show
    // (1800 - 1350)/1800 = a quarter of the bar.
    graphics.setClip(7, 42, timeBarWidth, timeBarHeight * (timeLimit - timeUsed) / timeLimit);
    // the bar blinks faster as time runs out
    int blinkPeriod = -1;
    // With timeLimit 1800 the bar blinks past 1350 frames with period 8, past 1500 with 6, and
    // past 1650 with 4. It is visible when timeUsed % period > period / 2 - 1, which is half of
    // each period.
    if (timeUsed > timeLimit * 3 / 4) {
      blinkPeriod = 8;
    }
    if (timeUsed > timeLimit * 5 / 6) {
      blinkPeriod = 6;
    }
    if (timeUsed > timeLimit * 11 / 12) {
      blinkPeriod = 4;
    }
    if (blinkPeriod == -1) {
      graphics.drawImage(timeBarImage, 7, 42, Graphics.TOP | Graphics.LEFT);
    } else if (timeUsed % blinkPeriod > blinkPeriod / 2 - 1) {
      graphics.drawImage(timeBarImage, 7, 42, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setClip(0, 0, 240, 320);
  }

  private void updatePassed() {
    idleCounter++;
    // Waits 20 frames before accepting fire, so a press made while clearing the board does not
    // skip the screen.
    if (idleCounter < idleLimit) {
      return;
    }
    if (keyStates[4] == 1 || keyStates[5] == 1) {
      finishLevel();
    }
  }

  /**
   * The unused time (timeLimit - timeUsed) is added to the score. After every third level the next
   * stage is unlocked. stageIndex + 2 is the 1-based index of the following stage. The player then
   * returns to stage selection.
   */
  private void finishLevel() {
    // Leftover time becomes points: a limit of 1800 with 1200 used adds 600.
    totalScore += timeLimit - timeUsed;
    for (int i = 0; i < toolLimits.length; i++) {
      toolLimits[i] = 3;
    }
    if (LLK_MIDlet.maxLevel == 0) {
      // In the maxLevel-0 branch every finished level returns to stage selection, after unlocking
      // the next stage when it was the stage's third level.
      if (levelNumber % 3 == 0) {
        unlock(stageIndex + 2);
      }
      LLK_MIDlet.maxLevel = 6;
      LLK_MIDlet.savedMoves = 2;
      subMode = -1;
      if (levelBgImage == null) {
        levelBgImage = loadImage("res1", "levelbg.png");
      }
      for (int i = 0; i < levelImages.length; i++) {
        if (levelImages[i] == null) {
          levelImages[i] = loadImage("res1", "level_" + i + ".png");
        }
      }
      return;
    }
    if (LLK_MIDlet.maxLevel > 0) {
      if (levelNumber % 3 == 0) {
        unlock(stageIndex + 2);
        subMode = -1;
        if (levelBgImage == null) {
          levelBgImage = loadImage("res1", "levelbg.png");
        }
        for (int i = 0; i < levelImages.length; i++) {
          if (levelImages[i] == null) {
            levelImages[i] = loadImage("res1", "level_" + i + ".png");
          }
        }
        return;
      }
      // Within a stage the next level is dealt directly, with levelNumber raised by one.
      startLevel(1);
      subMode = 0;
    }
  }

  private void drawPassed() {
    // The result panel waits until every path and flash has finished; until then the board keeps
    // being drawn.
    if (pathLines.size() <= 0 && markers.size() <= 0) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(characterPortraits[currentStage], 0, 0, Graphics.TOP | Graphics.LEFT);
      drawTopBar();
      drawBottomBar();
      graphics.drawImage(passImage, (240 - passImage.getWidth()) / 2, (320 - passImage.getHeight()) / 2,
          Graphics.TOP | Graphics.LEFT);
      if (levelNumber % 3 == 0) {
        graphics.drawString("\u53ef\u4ee5\u6311\u6218\u65b0\u4eba\u7269",
            (240 - mediumFont.stringWidth("\u53ef\u4ee5\u6311\u6218\u65b0\u4eba\u7269")) / 2,
            (320 - passImage.getHeight()) / 2 + passImage.getHeight() + 15, Graphics.TOP | Graphics.LEFT);
      }
      return;
    }
    drawGame();
  }

  private void updateFailed() {
    // The right soft key returns to stage selection and reloads its images.
    if (keyStates[6] == 1) {
      subMode = -1;
      if (levelBgImage == null) {
        levelBgImage = loadImage("res1", "levelbg.png");
      }
      for (int i = 0; i < levelImages.length; i++) {
        if (levelImages[i] == null) {
          levelImages[i] = loadImage("res1", "level_" + i + ".png");
        }
      }
      gameState = 100;
      subMode = -1;
    }
  }

  private void drawFail() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(failImage, (240 - failImage.getWidth()) / 2, (320 - failImage.getHeight()) / 2,
        Graphics.TOP | Graphics.LEFT);
    graphics.setFont(mediumFont);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void updateCountdown() {
    idleCounter++;
    if (idleCounter < idleLimit) {
      return;
    }
    // After the wait, any fresh key press returns to stage selection.
    for (int i = 0; i < keyStates.length; i++) {
      if (keyStates[i] == 1) {
        subMode = -1;
        return;
      }
    }
  }

  private static void clearClip() {
    graphics.setClip(0, 0, 240, 320);
  }

  private void updateShop() {
    // Up and down wrap over the four tools and refresh the description.
    if (keyStates[0] == 1) {
      shopSelect--;
      shopSelect = shopSelect < 0 ? 3 : shopSelect;
      if (textPanel != null) {
        textPanel.setText(shopTexts[shopSelect]);
      }
    } else if (keyStates[1] == 1) {
      shopSelect++;
      shopSelect = shopSelect > 3 ? 0 : shopSelect;
      if (textPanel != null) {
        textPanel.setText(shopTexts[shopSelect]);
      }
    }
    // Fire or the left soft key opens the purchase confirmation for the selected tool.
    if (keyStates[5] != 1 && keyStates[4] != 1) {
      if (keyStates[6] == 1) {
        // shopReturnState holds the state to return to: 3 when the shop was opened from the pause menu,
        // 100 when it was opened from play.
        gameState = shopReturnState;
      }
      return;
    }
    gameState = 12;
  }

  private void drawShop() {
    // Tools image centred on screen, with the hand 20 pixels per row starting 10 pixels below its
    // top.
    int x0 = 240 - toolsImage.getWidth() >> 1;
    int y0 = 320 - toolsImage.getHeight() >> 1;
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(characterPortraits[currentStage], 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(toolsImage, x0, y0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(handImage, x0 - 3, y0 + 10 + 20 * shopSelect, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(16777215);
    if (textPanel != null) {
      textPanel.draw();
    }
    graphics.setColor(0);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(buyImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    // Shows the points the player can spend at the bottom bar's score position.
    digitSprite.drawNumber(graphics, 120, 320 - (bottomBgImage.getHeight() + numsHeight) / 2, totalScore);
  }

  private static void updateControls() {
    if (keyStates[6] == 1) {
      gameState = 3;
    }
  }

  private void drawControls() {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(255, 255, 255);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString("\u4e0a\u4e0b\u5de6\u53f3\u952e\u63a7\u5236\u5149\u6807", 120, 70, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("2\uff0c4\uff0c6\uff0c8\u952e\u63a7\u5236\u5149\u6807", 120, 90, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u6309\u4e0b\u786e\u5b9a\u952e\u6d88\u53bb", 120, 110, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(toolNames[0], 120, 130, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(toolNames[1], 120, 150, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(toolNames[2], 120, 170, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(toolNames[3], 120, 190, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void updateGallery() {
    // With all seven stages unlocked, browsing wraps around. Otherwise the ends clamp and show the
    // message screen (state 10), and with only one unlocked stage any arrow shows it.
    if (unlockedCount == 7) {
      if (keyStates[2] == 1) {
        galleryIndex--;
        // State 15 loads the new portrait before the gallery draws again.
        gameState = 15;
      } else if (keyStates[3] == 1) {
        galleryIndex++;
        gameState = 15;
      }
      galleryIndex = galleryIndex < 0 ? 6 : galleryIndex;
      galleryIndex = galleryIndex > 6 ? 0 : galleryIndex;
    } else if (keyStates[2] == 1) {
      galleryIndex--;
      gameState = 15;
      if (galleryIndex < 0) {
        galleryIndex = 0;
        gameState = 10;
      }
      if (unlockedCount == 1) {
        gameState = 10;
      }
    } else if (keyStates[3] == 1) {
      galleryIndex++;
      gameState = 15;
      if (galleryIndex >= stageList.length) {
        galleryIndex = stageList.length - 1;
        gameState = 10;
      }
      if (unlockedCount == 1) {
        gameState = 10;
      }
    }
    // Leaving the gallery frees every portrait.
    if (keyStates[6] == 1) {
      gameState = 2;
      for (int i = 0; i < 7; i++) {
        characterPortraits[i] = null;
      }
      System.gc();
    }
  }

  private void updateGalleryLoad() {
    // Keeps only the shown portrait in memory, loading it if needed, then shows the gallery.
    for (int i = 0; i < stageList.length; i++) {
      if (i == galleryIndex) {
        if (characterPortraits[stageList[i]] == null) {
          characterPortraits[stageList[i]] = loadImage("res1", "peo_" + stageList[i] + ".png");
        }
      } else {
        characterPortraits[stageList[i]] = null;
        System.gc();
      }
    }
    gameState = 8;
  }

  private static void drawLoading() {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    graphics.drawString("\u8f7d\u5165\u4e2d...", (240 - mediumFont.stringWidth("\u8f7d\u5165\u4e2d...")) / 2,
        320 - mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  private void drawGallery() {
    graphics.setClip(0, 0, 240, 320);
    // If the portrait failed to load, only the loading text is shown.
    if (characterPortraits[stageList[galleryIndex]] == null) {
      graphics.drawString("\u8f7d\u5165\u4e2d...", (240 - mediumFont.stringWidth("\u8f7d\u5165\u4e2d...")) / 2,
          320 - mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      return;
    }
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(characterPortraits[stageList[galleryIndex]], 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(mediumFont);
    graphics.setColor(0);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    // The arrow image holds two 45-pixel arrows side by side. The right arrow shows columns 45–89
    // of the image, the left arrow columns 0–44. Stage 0 gets only the right arrow and stage 6
    // only the left.
    if (stageList[galleryIndex] == 0) {
      graphics.setClip(240 - galleryArrowImage.getWidth() / 2, 160, 45, 49);
      graphics.drawImage(galleryArrowImage, 240 - galleryArrowImage.getWidth() / 2 - 45, 160,
          Graphics.TOP | Graphics.LEFT);
      return;
    }
    if (stageList[galleryIndex] == 6) {
      graphics.setClip(0, 160, 45, 49);
      graphics.drawImage(galleryArrowImage, 0, 160, Graphics.TOP | Graphics.LEFT);
      return;
    }
    graphics.setClip(240 - galleryArrowImage.getWidth() / 2, 160, 45, 49);
    graphics.drawImage(galleryArrowImage, 240 - galleryArrowImage.getWidth() / 2 - 45, 160,
        Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 160, 45, 49);
    graphics.drawImage(galleryArrowImage, 0, 160, Graphics.TOP | Graphics.LEFT);
  }

  private void updateBuyStage() {
    if (keyStates[5] == 1) {
      // Stage index 3 costs unlockCosts[2] = 900 and unlocks stage number 4, the digit of stage
      // index 3.
      if (totalScore >= unlockCosts[stageIndex - 1]) {
        unlock(stageIndex + 1);
        // Either way the result screen returns to state 100, still in stage selection.
        purchaseResult = 100;
        totalScore -= unlockCosts[stageIndex - 1];
        messageText = "\u8d2d\u4e70\u6210\u529f\uff01";
      } else {
        purchaseResult = 100;
        messageText = "\u79ef\u5206\u4e0d\u8db3\uff01\u52a0\u6cb9\u54e6\uff01";
      }
      gameState = 13;
      return;
    }
    if (keyStates[6] == 1) {
      // The right soft key returns to state 100 without buying.
      gameState = 100;
    }
  }

  private void drawBuyStage() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(mediumFont);
    graphics.setColor(16777215);
    String s = "\u60f3\u968f\u6211\u8fdb\u5165\u6e38\u620f\uff1f";
    String s1 = "\u8d76\u7d27\u7528\u79ef\u5206\u6fc0\u6d3b\u5427\uff01";
    String s2 = "\u9700\u8981" + unlockCosts[stageIndex - 1] + "\u79ef\u5206";
    graphics.drawString("\u76ee\u524d\u79ef\u5206\u4e3a\uff1a" + totalScore,
        (240 - mediumFont.stringWidth("\u76ee\u524d\u79ef\u5206\u4e3a\uff1a     ")) / 2,
        (320 - mediumFont.getHeight() * 3) / 2 - mediumFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(s, (240 - mediumFont.stringWidth(s)) / 2, (320 - mediumFont.getHeight() * 3) / 2,
        Graphics.TOP | Graphics.LEFT);
    graphics.drawString(s1, (240 - mediumFont.stringWidth(s1)) / 2,
        (320 - mediumFont.getHeight() * 3) / 2 + mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.drawString(s2, (240 - mediumFont.stringWidth(s2)) / 2,
        (320 - mediumFont.getHeight() * 3) / 2 + mediumFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(okImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void updateBuyTool() {
    if (keyStates[5] != 1 && keyStates[4] != 1) {
      if (keyStates[6] == 1) {
        gameState = 6;
      }
      return;
    }
    // Prices are 200 for bomb and shuffle, 100 for hint and 400 for time, and each tool can be
    // bought while its entry in toolLimits is above 0. A failed purchase reports too few points,
    // or the limit when none are left.
    switch (shopSelect) {
    case 0:
      if (totalScore >= 200 && toolLimits[0] > 0) {
        toolBomb++;
        totalScore -= 200;
        purchaseResult = 6;
        toolLimits[0]--;
        messageText = "\u8d2d\u4e70\u6210\u529f\uff01";
        break;
      }
      purchaseResult = 6;
      if (toolLimits[0] > 0) {
        messageText = "\u79ef\u5206\u4e0d\u8db3\uff01\u52a0\u6cb9\u54e6\uff01";
        break;
      }
      messageText = "\u6bcf\u5c40\u9650\u8d2d\u4e703\u6b21\uff0c\u5df2\u8fbe\u4e0a\u9650";
      break;
    case 1:
      if (totalScore >= 200 && toolLimits[1] > 0) {
        toolShuffle++;
        totalScore -= 200;
        toolLimits[1]--;
        purchaseResult = 6;
        messageText = "\u8d2d\u4e70\u6210\u529f\uff01";
        break;
      }
      purchaseResult = 6;
      if (toolLimits[1] > 0) {
        messageText = "\u79ef\u5206\u4e0d\u8db3\uff01\u52a0\u6cb9\u54e6\uff01";
        break;
      }
      messageText = "\u6bcf\u5c40\u9650\u8d2d\u4e703\u6b21\uff0c\u5df2\u8fbe\u4e0a\u9650";
      break;
    case 2:
      if (totalScore >= 100 && toolLimits[2] > 0) {
        toolHint++;
        totalScore -= 100;
        toolLimits[2]--;
        purchaseResult = 6;
        messageText = "\u8d2d\u4e70\u6210\u529f\uff01";
        break;
      }
      purchaseResult = 6;
      if (toolLimits[2] > 0) {
        messageText = "\u79ef\u5206\u4e0d\u8db3\uff01\u52a0\u6cb9\u54e6\uff01";
        break;
      }
      messageText = "\u6bcf\u5c40\u9650\u8d2d\u4e703\u6b21\uff0c\u5df2\u8fbe\u4e0a\u9650";
      break;
    case 3:
      if (totalScore >= 400 && toolLimits[3] > 0) {
        toolTime++;
        totalScore -= 400;
        toolLimits[3]--;
        purchaseResult = 6;
        messageText = "\u8d2d\u4e70\u6210\u529f\uff01";
        break;
      }
      purchaseResult = 6;
      if (toolLimits[3] > 0) {
        messageText = "\u79ef\u5206\u4e0d\u8db3\uff01\u52a0\u6cb9\u54e6\uff01";
        break;
      }
      messageText = "\u6bcf\u5c40\u9650\u8d2d\u4e703\u6b21\uff0c\u5df2\u8fbe\u4e0a\u9650";
      break;
    default:
      break;
    }
    gameState = 13;
  }

  private void drawToolBuy() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(mediumFont);
    graphics.setColor(16777215);
    String s = "";
    switch (shopSelect) {
    case 0:
      s = "\u5f3a\u529b\u70b8\u5f39";
      break;
    case 1:
      s = "\u91cd\u65b0\u6392\u5217";
      break;
    case 2:
      s = "\u56fe\u6848\u63d0\u793a";
      break;
    case 3:
      s = "\u65f6\u95f4\u5ef6\u957f";
      break;
    default:
      break;
    }
    String s1 = "\u8d2d\u4e70" + s + "\u5417\uff1f";
    String s2 = "\u4e3a\u4f60\u6e38\u620f\u6dfb\u6d3b\u529b\u54e6";
    graphics.drawString(s1, (240 - mediumFont.stringWidth(s1)) / 2, (320 - mediumFont.getHeight() * 3) / 2,
        Graphics.TOP | Graphics.LEFT);
    graphics.drawString(s2, (240 - mediumFont.stringWidth(s2)) / 2,
        (320 - mediumFont.getHeight() * 3) / 2 + mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(buyImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void updatePurchaseResult() {
    if (keyStates[6] == 1) {
      // Returns to the state recorded by the purchase: 6 for the shop, 100 for stage selection.
      gameState = purchaseResult;
      System.gc();
    }
  }

  private void drawPurchaseResult() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(mediumFont);
    graphics.setColor(16777215);
    graphics.drawString(messageText, (240 - mediumFont.stringWidth(messageText)) / 2,
        (320 - mediumFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private static void updateGalleryEnd() {
    if (keyStates[6] == 1) {
      gameState = 8;
    }
  }

  private void drawGalleryEnd() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(mediumFont);
    graphics.setColor(16777215);
    int x0 = (240 - mediumFont.stringWidth(clearTexts[0])) / 2;
    int y0 = (320 - mediumFont.getHeight() * 2) / 2;
    graphics.drawString(clearTexts[0], x0, y0, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(clearTexts[1], x0, y0 + mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.drawString(clearTexts[2], (240 - mediumFont.stringWidth(clearTexts[2])) / 2,
        y0 + mediumFont.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private static int randomRange(int v1, int v2) {
    try {
      // Returns a value in [v1, v2] inclusive, or -1 when v2 < v1. For (0, 55) the modulus is 56,
      // and the absolute remainder falls in 0–55.
      if (v2 == v1) {
        return v1;
      }
      if (v2 < v1) {
        return -1;
      }
      int v3 = Math.abs(random.nextInt() % (v2 - v1 + 1));
      return v3 + v1;
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * Image sizes are cached for the per-frame drawing. Every image read here must already be
   * loaded, which loadGameAssets ensures before steps 11 and 21.
   */
  private void measureImages() {
    this.topBgWidth = topBgImage.getWidth();
    this.topBgHeight = topBgImage.getHeight();
    this.numsHeight = numsImage.getHeight();
    this.bomWidth = bomImages[0].getWidth();
    this.bomHeight = bomImages[0].getHeight();
    this.timeBarWidth = timeBarImage.getWidth();
    this.timeBarHeight = timeBarImage.getHeight();
    this.menuImgWidth = popMenuImage.getWidth();
    this.menuImgHeight = popMenuImage.getHeight();
    levelImages[0].getWidth();
    levelImages[0].getHeight();
    // Centres the 182-pixel board in the space right of a 23-pixel margin: (240 - 182 - 23) / 2 +
    // 23 = 40.
    this.boardDrawX = (240 - this.offWidth - 23) / 2 + 23;
    // Centres the board vertically between the measured top bar and bottom bar.
    this.boardDrawY = this.topBgHeight + (320 - bottomBgImage.getHeight() - this.offHeight - this.topBgHeight) / 2;
    boardX = boardDrawX;
    boardY = boardDrawY;
  }

  /**
   * mainMenuImage holds 8 stacked entries, so mainMenuItemHeight is one eighth of its height and
   * selectedIndex ranges 0–7. The 182x208 offscreen area fits 7x8 tiles of 26 pixels.
   */
  private void initPlayfield() {
    this.introTextWidth = bgImage.getWidth();
    this.mainMenuWidth = mainMenuImage.getWidth();
    this.mainMenuItemHeight = mainMenuImage.getHeight() / 8;
    this.introTextX = (240 - this.introTextWidth) / 2;
    this.offWidth = 182;
    this.offHeight = 208;
    this.boardDrawX = (240 - this.offWidth - 23) / 2 + 23;
    // Before the bars are measured topBgHeight is 0, which gives y = (320 - 208) / 2 = 56;
    // measureImages replaces this later.
    this.boardDrawY = this.topBgHeight + (320 - this.offHeight - this.topBgHeight * 2) / 2;
    try {
      // If creating the image fails, the offscreen image and its graphics stay null.
      this.offscreenImage = Image.createImage(this.offWidth, this.offHeight);
      this.offscreenGraphics = this.offscreenImage.getGraphics();
    } catch (Exception exception) {
    }
    gameState = 2;
  }

  private void startLevel(int mode) {
    // Lowers LLK_MIDlet.maxLevel on each level started while savedMoves is non-zero, unless
    // maxLevel is 6.
    if (LLK_MIDlet.savedMoves != 0 && LLK_MIDlet.maxLevel != 6) {
      LLK_MIDlet.maxLevel--;
    }
    // The cursor starts at the board centre, column 3, row 4.
    this.cursorCol = this.centreCol;
    this.cursorRow = this.centreRow;
    // Full board: 8 x 7 = 56 tiles.
    this.remaining = 56;
    this.timeUsed = 0;
    this.comboCount = 0;
    this.comboTimer = 0;
    // From stage 4 onward, each kind appears only as a pair (copiesPerKind 2, 28 kinds) instead of in
    // fours. Mode 1 stays within currentStage, so it is already the stage of the level dealt here.
    this.copiesPerKind = this.currentStage < 4 ? 4 : 2;
    // Deals the board before the per-mode reshuffle below, which repeats until a joinable pair
    // exists.
    shuffleBoard();
    gameState = 100;
    this.subMode = 0;
    // Drops animations left over from the previous level, so nothing commits an old boardPadded
    // into the new board.
    if (this.pathLines != null && this.pathLines.size() > 0) {
      this.pathLines.removeAllElements();
    }
    if (this.markers != null && this.markers.size() > 0) {
      this.markers.removeAllElements();
    }
    this.firstSelCol = -1;
    this.firstSelRow = -1;
    this.hasSelection = false;
    if (mode == 0) {
      // Mode 0 starts a stage at its first level: stage 2 starts at level 7.
      this.levelNumber = this.currentStage * 3 + 1;
      while (!hasMovesLeft(0)) {
        reshuffle();
      }
    } else if (mode == 1) {
      while (!hasMovesLeft(0)) {
        reshuffle();
      }
      levelNumber++;
    }

    // level -> level type
    switch (this.levelNumber) {
    case 1:
    case 2:
      this.levelType = 0;
      break;
    case 3:
    case 4:
      this.levelType = 1;
      break;
    case 5:
      this.levelType = 2;
      break;
    case 6:
      this.levelType = 4;
      break;
    case 7:
      this.levelType = 0;
      break;
    case 8:
      this.levelType = 3;
      break;
    case 9:
      this.levelType = 5;
      break;
    case 10:
      this.levelType = 6;
      break;
    case 11:
      this.levelType = 7;
      break;
    case 12:
      this.levelType = 8;
      break;
    case 13:
      this.levelType = 0;
      break;
    case 14:
      this.levelType = 9;
      break;
    case 15:
      this.levelType = 10;
      break;
    case 16:
      this.levelType = 11;
      break;
    case 17:
      this.levelType = 12;
      break;
    case 18:
      this.levelType = 0;
      break;
    case 19:
      this.levelType = 1;
      break;
    case 20:
      this.levelType = 3;
      break;
    case 21:
      this.levelType = 6;
      break;
    case 22:
      this.levelType = 0;
      break;
    case 23:
      this.levelType = 8;
      break;
    case 24:
      this.levelType = 9;
      break;
    case 25:
      this.levelType = 0;
      break;
    case 26:
      this.levelType = 11;
      break;
    case 27:
      this.levelType = 12;
      break;
    case 28:
    case 29:
    case 30:
      this.levelType = 0;
      break;
    default:
      break;
    }

    bombActive = false;
    // Recomputed from the new level: level 9 stays in stage 2 and level 10 moves to stage 3.
    this.currentStage = (this.levelNumber - 1) / 3;
    if (this.currentStage == 0) {
      // Stage 0 gets 1800 frames (about 126 s), stages 1–2 get 1550, stage 3 gets 1400 and the
      // others 1600.
      this.timeLimit = 1800;
    } else if (this.currentStage == 1 || this.currentStage == 2) {
      this.timeLimit = 1550;
    } else if (this.currentStage == 3 || this.currentStage == 9) {
      this.timeLimit = 1400;
    } else {
      this.timeLimit = 1600;
    }
  }

  /**
   * Picks tile kinds and fills the 8x7 board with 56 tiles. tileCount = ceil(56 / copiesPerKind):
   * copiesPerKind 4 gives 14 kinds, copiesPerKind 2 gives 28. Each chosen kind gets copiesPerKind
   * copies, and the last kind gets whatever is left. With copiesPerKind 4 that is 56 - 13*4 = 4
   * copies.
   */
  private void shuffleBoard() {
    this.tileCount = 56 % this.copiesPerKind == 0 ? 56 / this.copiesPerKind : 56 / this.copiesPerKind + 1;
    Vector tileIds = new Vector();
    Vector tilesToUse = new Vector();
    // With 14 or 28 kinds the first branch applies and the ids are 0–35. The other branch repeats
    // the id set when more kinds than 36 are needed.
    if (this.tileCount <= this.tilesPerSet) {
      for (int i = 0; i < this.tilesPerSet; i++) {
        tileIds.addElement(new Integer(i));
      }
    } else {
      for (int i = 0; i < this.tileCount / this.tilesPerSet; i++) {
        for (int j = 0; j < this.tilesPerSet; j++) {
          tileIds.addElement(new Integer(j));
        }
      }
      for (int i = 0; i < this.tileCount % this.tilesPerSet; i++) {
        tileIds.addElement(new Integer(i));
      }
    }
    // Each pick removes the id from tileIds, so no kind is chosen twice.
    for (int i = 0; i < this.tileCount - 1; i++) {
      int pick = randomRange(0, tileIds.size() - 1);
      for (int j = 0; j < this.copiesPerKind; j++) {
        tilesToUse.addElement(tileIds.elementAt(pick));
      }
      tileIds.removeElementAt(pick);
    }
    int pick = randomRange(0, tileIds.size() - 1);
    // The last kind gets the remainder: 56 - 27 * 2 = 2 with copiesPerKind 2. Every kind therefore
    // appears an even number of times.
    int rest = 56 - (this.tileCount - 1) * this.copiesPerKind;
    for (int j = 0; j < rest; j++) {
      tilesToUse.addElement(tileIds.elementAt(pick));
    }
    // Deals the tiles to the 56 cells in random order, drawing without replacement.
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 7; j++) {
        int index = randomRange(0, tilesToUse.size() - 1);
        this.board[i][j] = ((Integer) tilesToUse.elementAt(index)).intValue();
        tilesToUse.removeElementAt(index);
      }
    }
    // padded board has an empty border so paths may run around the edge
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 9; j++) {
        if (i != 0 && i != 9 && j != 0 && j != 8) {
          this.boardPadded[i][j] = this.board[i - 1][j - 1];
        } else {
          this.boardPadded[i][j] = -1;
        }
      }
    }
    // Draws the new deal into the offscreen image at once.
    drawBoard(offscreenGraphics);
  }

  private void drawBoard(Graphics g) {
    g.setClip(0, 0, this.offWidth, this.offHeight);
    // The portrait is drawn offset by the board's screen position, so the offscreen background
    // lines up with the portrait behind it.
    g.drawImage(this.characterPortraits[this.currentStage], -this.boardDrawX, -this.boardDrawY,
        Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 7; j++) {
        drawTile(g, j * 26, i * 26, this.board[i][j]);
      }
    }
  }

  private void drawTile(Graphics g, int x, int y, int tileId) {
    // The clip limits drawing to one 26-pixel cell; id t shifts the strip up 26 * t pixels, so id
    // 3 puts its top at y - 78. Empty cells show the background.
    g.setClip(x, y, 26, 26);
    if (tileId != -1) {
      g.drawImage(this.tileImage, x, y - tileId * 26, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawCursor() {
    // selectImage holds two frames side by side; comboTimer % 2 picks one, so the highlight
    // alternates every frame inside a 28x28 clip.
    graphics.setClip(this.boardX + this.cursorCol * 26 - 1, this.boardY + this.cursorRow * 26, 28, 28);
    graphics.drawImage(this.selectImage,
        this.boardX + this.cursorCol * 26 - 1 - this.comboTimer % 2 * (this.selectImage.getWidth() / 2),
        this.boardY + this.cursorRow * 26, Graphics.TOP | Graphics.LEFT);
    if (this.hasSelection) {
      graphics.setClip(this.boardX + this.firstSelCol * 26 - 1, this.boardY + this.firstSelRow * 26, 28, 28);
      graphics.drawImage(this.selectImage,
          this.boardX + this.firstSelCol * 26 - 1 - this.comboTimer % 2 * (this.selectImage.getWidth() / 2),
          this.boardY + this.firstSelRow * 26, Graphics.TOP | Graphics.LEFT);
    }
  }

  private boolean tryConnect(int row1, int col1, int row2, int col2, int mode) {
    // Searches a fresh copy of boardPadded, so failed or hint searches leave the real board
    // unchanged.
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 9; j++) {
        this.boardScratch[i][j] = this.boardPadded[i][j];
      }
    }
    setDirections(row1, col1, row2, col2);
    connectionList.removeAllElements();
    // The start cell is cleared in the copy so the search may leave it; the end cell is reached by
    // the position check in searchPath even though it holds a tile.
    boardScratch[row1 + 1][col1 + 1] = -1;
    // Mode 0 only reports whether a path exists, mode 1 also queues the path for display, and mode
    // 2 removes the pair.
    if (searchPath(row1 + 1, col1 + 1, row2 + 1, col2 + 1, -1, 0) == 1) {
      switch (mode) {
      // show the path only
      case 1: {
        PathDrawer path = new PathDrawer(this, row1, col1, connectionList);
        pathLines.addElement(path);
        break;
      }
      // remove the pair
      case 2: {
        // A removal gives 2 points, empties both cells in boardPadded, clears the pick, queues the
        // path and flashes, then moves tiles by the level type.
        totalScore += 2;
        boardPadded[row1 + 1][col1 + 1] = -1;
        boardPadded[row2 + 1][col2 + 1] = -1;
        hasSelection = false;
        firstSelCol = -1;
        firstSelRow = -1;
        PathDrawer path = new PathDrawer(this, row1, col1, connectionList);
        pathLines.addElement(path);
        FlashEffect light = new FlashEffect(this, row1, col1);
        markers.addElement(light);
        FlashEffect light2 = new FlashEffect(this, row2, col2);
        markers.addElement(light2);
        // Passed in padded coordinates, which the slide helpers and centreCol/centreRow use.
        applyTypeRules(row1 + 1, col1 + 1, row2 + 1, col2 + 1);
        break;
      }
      default:
        break;
      }
      return true;
    }
    return false;
  }

  // compacts a column between fromRow and toRow; direction 0 towards toRow, 1 towards fromRow
  private void slideColumn(int col, int fromRow, int toRow, int direction) {
    // A range of one cell or less needs no compaction.
    if (fromRow >= toRow) {
      return;
    }
    int size = toRow - fromRow + 1;
    int[] buffer = new int[size];
    for (int i = 0; i < size; i++) {
      buffer[i] = -1;
    }
    switch (direction) {
    case 0: {
      // Direction 0 reads from toRow upward and writes back in the same order. Rows 1–4 holding
      // [A, -1, B, -1] become [-1, -1, A, B], keeping the tiles' order.
      int count = 0;
      for (int i = 0; i < size; i++) {
        if (boardPadded[toRow - i][col] != -1) {
          buffer[count++] = boardPadded[toRow - i][col];
        }
      }
      for (int i = 0; i < size; i++) {
        boardPadded[toRow - i][col] = buffer[i];
      }
      return;
    }
    case 1: {
      int count = 0;
      for (int i = 0; i < size; i++) {
        if (boardPadded[fromRow + i][col] != -1) {
          buffer[count++] = boardPadded[fromRow + i][col];
        }
      }
      for (int i = 0; i < size; i++) {
        boardPadded[fromRow + i][col] = buffer[i];
      }
      break;
    }
    default:
      break;
    }
  }

  // compacts a row between fromCol and toCol; direction 0 towards fromCol, 1 towards toCol
  private void slideRow(int row, int fromCol, int toCol, int direction) {
    // Same compaction as slideColumn, along a row. Callers keep the range inside columns 1–7 or
    // rows 1–8, so the -1 border is never moved.
    if (fromCol >= toCol) {
      return;
    }
    int size = toCol - fromCol + 1;
    int[] buffer = new int[size];
    for (int i = 0; i < size; i++) {
      buffer[i] = -1;
    }
    switch (direction) {
    case 0: {
      int count = 0;
      for (int i = 0; i < size; i++) {
        if (boardPadded[row][fromCol + i] != -1) {
          buffer[count++] = boardPadded[row][fromCol + i];
        }
      }
      for (int i = 0; i < size; i++) {
        boardPadded[row][fromCol + i] = buffer[i];
      }
      return;
    }
    case 1: {
      int count = 0;
      for (int i = 0; i < size; i++) {
        if (boardPadded[row][toCol - i] != -1) {
          buffer[count++] = boardPadded[row][toCol - i];
        }
      }
      for (int i = 0; i < size; i++) {
        boardPadded[row][toCol - i] = buffer[i];
      }
      break;
    }
    default:
      break;
    }
  }

  // gravity towards or away from the board centre, by quadrant
  private void applyGravity(int row, int col, int mode) {
    int quadrant;
    // Quadrants by padded position: 2 is top-left, 3 bottom-left, 1 top-right and 4 bottom-right,
    // with centreCol and centreRow counted on the left/top side.
    if (col <= centreCol) {
      if (row <= centreRow) {
        quadrant = 2;
      } else {
        quadrant = 3;
      }
    } else if (row <= centreRow) {
      quadrant = 1;
    } else {
      quadrant = 4;
    }
    switch (quadrant) {
    case 1:
      // Mode 0 packs the row toward the centre column, then closes gaps in the cut columns from
      // the centre side. Mode 1 packs outward instead, toward column 7 or 1 and toward row 1 or 8.
      if (mode == 0) {
        slideRow(row, centreCol + 1, 7, 0);
        for (int c = col; c <= 7; c++) {
          if (boardPadded[row][c] == -1) {
            for (int r = row; r >= 1; r--) {
              if (boardPadded[r][c] != -1) {
                slideColumn(c, 1, row, 0);
                break;
              }
            }
          }
        }
        return;
      }
      if (mode != 1) {
        return;
      }
      slideRow(row, centreCol + 1, 7, 1);
      for (int c = col; c >= centreCol + 1; c--) {
        if (boardPadded[row][c] == -1) {
          for (int r = row; r <= centreRow; r++) {
            if (boardPadded[r][c] != -1) {
              slideColumn(c, 1, centreRow, 1);
              break;
            }
          }
        }
      }
      break;
    case 2:
      if (mode == 0) {
        slideRow(row, 1, centreCol, 1);
        for (int c = col; c >= 1; c--) {
          if (boardPadded[row][c] == -1) {
            for (int r = row; r >= 1; r--) {
              if (boardPadded[r][c] != -1) {
                slideColumn(c, 1, row, 0);
                break;
              }
            }
          }
        }
        return;
      }
      if (mode != 1) {
        return;
      }
      slideRow(row, 1, centreCol, 0);
      for (int c = col; c <= centreCol; c++) {
        if (boardPadded[row][c] == -1) {
          for (int r = row; r <= centreRow; r++) {
            if (boardPadded[r][c] != -1) {
              slideColumn(c, 1, centreRow, 1);
              break;
            }
          }
        }
      }
      break;
    case 3:
      if (mode == 0) {
        slideRow(row, 1, centreCol, 1);
        for (int c = col; c >= 1; c--) {
          if (boardPadded[row][c] == -1) {
            for (int r = row; r <= 8; r++) {
              if (boardPadded[r][c] != -1) {
                slideColumn(c, row, 8, 1);
                break;
              }
            }
          }
        }
        return;
      }
      if (mode != 1) {
        return;
      }
      slideRow(row, 1, centreCol, 0);
      for (int c = col; c <= centreCol; c++) {
        if (boardPadded[row][c] == -1) {
          for (int r = row; r > centreRow; r--) {
            if (boardPadded[r][c] != -1) {
              slideColumn(c, centreRow + 1, 8, 0);
              break;
            }
          }
        }
      }
      break;
    case 4:
      if (mode == 0) {
        slideRow(row, centreCol + 1, 7, 0);
        for (int c = col; c <= 7; c++) {
          if (boardPadded[row][c] == -1) {
            for (int r = row; r <= 8; r++) {
              if (boardPadded[r][c] != -1) {
                slideColumn(c, row, 8, 1);
                break;
              }
            }
          }
        }
        return;
      }
      if (mode != 1) {
        return;
      }
      slideRow(row, centreCol + 1, 7, 1);
      for (int c = col; c >= centreCol + 1; c--) {
        if (boardPadded[row][c] == -1) {
          for (int r = row; r > centreRow; r--) {
            if (boardPadded[r][c] != -1) {
              slideColumn(c, centreRow + 1, 8, 0);
              break;
            }
          }
        }
      }
      break;
    default:
      return;
    }
  }

  // moves the remaining tiles after a pair is removed, depending on the level type
  private void applyTypeRules(int row1, int col1, int row2, int col2) {
    switch (this.levelType) {
    // Type 0 leaves tiles in place. Types 1 and 2 pack both touched columns down or up. Types 3, 7
    // and 8 pack the touched rows left, and types 4, 9 and 10 pack them right. Types 7/9 then pull
    // tiles below up into the gaps, and types 8/10 pull tiles above down.
    case 0:
      return;
    case 1:
      slideColumn(col1, 1, 8, 0);
      slideColumn(col2, 1, 8, 0);
      return;
    case 2:
      slideColumn(col1, 1, 8, 1);
      slideColumn(col2, 1, 8, 1);
      return;
    case 3:
    case 7:
    case 8:
      slideRow(row1, 1, 7, 0);
      slideRow(row2, 1, 7, 0);
      if (this.levelType == 7) {
        for (int c = col1; c <= 7; c++) {
          if (boardPadded[row1][c] == -1) {
            for (int r = row1; r <= 8; r++) {
              if (boardPadded[r][c] != -1) {
                slideColumn(c, row1, 8, 1);
                break;
              }
            }
          }
        }
        for (int c = col2; c <= 7; c++) {
          if (boardPadded[row2][c] == -1) {
            for (int r = row2; r <= 8; r++) {
              if (boardPadded[r][c] != -1) {
                slideColumn(c, row2, 8, 1);
                break;
              }
            }
          }
        }
        return;
      }
      if (this.levelType != 8) {
        return;
      }
      for (int c = col1; c <= 7; c++) {
        if (boardPadded[row1][c] == -1) {
          for (int r = row1; r >= 1; r--) {
            if (boardPadded[r][c] != -1) {
              slideColumn(c, 1, row1, 0);
              break;
            }
          }
        }
      }
      for (int c = col2; c <= 7; c++) {
        if (boardPadded[row2][c] == -1) {
          for (int r = row2; r >= 1; r--) {
            if (boardPadded[r][c] != -1) {
              slideColumn(c, 1, row2, 0);
              break;
            }
          }
        }
      }
      break;
    case 4:
    case 9:
    case 10:
      slideRow(row1, 1, 7, 1);
      slideRow(row2, 1, 7, 1);
      if (this.levelType == 9) {
        for (int c = col1; c >= 1; c--) {
          if (boardPadded[row1][c] == -1) {
            for (int r = row1; r <= 8; r++) {
              if (boardPadded[r][c] != -1) {
                slideColumn(c, row1, 8, 1);
                break;
              }
            }
          }
        }
        for (int c = col2; c >= 1; c--) {
          if (boardPadded[row2][c] == -1) {
            for (int r = row2; r <= 8; r++) {
              if (boardPadded[r][c] != -1) {
                slideColumn(c, row2, 8, 1);
                break;
              }
            }
          }
        }
        return;
      }
      if (this.levelType != 10) {
        return;
      }
      for (int c = col1; c >= 1; c--) {
        if (boardPadded[row1][c] == -1) {
          for (int r = row1; r >= 1; r--) {
            if (boardPadded[r][c] != -1) {
              slideColumn(c, 1, row1, 0);
              break;
            }
          }
        }
      }
      for (int c = col2; c >= 1; c--) {
        if (boardPadded[row2][c] == -1) {
          for (int r = row2; r >= 1; r--) {
            if (boardPadded[r][c] != -1) {
              slideColumn(c, 1, row2, 0);
              break;
            }
          }
        }
      }
      break;
    case 5:
      // Type 5 splits each row at column centreCol. The left part is packed to the left and the
      // right part to the right.
      if (col1 <= this.centreCol) {
        slideRow(row1, 1, this.centreCol, 0);
      } else {
        slideRow(row1, this.centreCol + 1, 7, 1);
      }
      if (col2 <= this.centreCol) {
        slideRow(row2, 1, this.centreCol, 0);
        return;
      }
      slideRow(row2, this.centreCol + 1, 7, 1);
      return;
    case 6:
      // Type 6 splits each column at row centreRow. The upper part is packed up and the lower part
      // down.
      if (row1 <= this.centreRow) {
        slideColumn(col1, 1, this.centreRow, 1);
      } else {
        slideColumn(col1, this.centreRow + 1, 8, 0);
      }
      if (row2 <= this.centreRow) {
        slideColumn(col2, 1, this.centreRow, 1);
        return;
      }
      slideColumn(col2, this.centreRow + 1, 8, 0);
      return;
    case 11:
      applyGravity(row1, col1, 0);
      applyGravity(row2, col2, 0);
      return;
    case 12:
      applyGravity(row1, col1, 1);
      applyGravity(row2, col2, 1);
      break;
    default:
      break;
    }
  }

  // sets the search order so directions towards the target are tried first
  private static void setDirections(int row1, int col1, int row2, int col2) {
    // Tries the direction toward the target first and the one away from it last. A target east on
    // the same row gives E 0, N 1, S 2, W 3.
    if (row2 == row1) {
      if (col2 > col1) {
        dirE = 0;
        dirW = 3;
      } else {
        dirW = 0;
        dirE = 3;
      }
      dirN = 1;
      dirS = 2;
      return;
    }
    if (col2 == col1) {
      if (row2 > row1) {
        dirS = 0;
        dirN = 3;
      } else {
        dirN = 0;
        dirS = 3;
      }
      dirW = 1;
      dirE = 2;
      return;
    }
    // For a diagonal target the vertical direction toward it goes first, then the horizontal
    // direction toward it, then the horizontal one away, then the vertical one away.
    if (row2 > row1) {
      dirS = 0;
      dirN = 3;
    } else {
      dirN = 0;
      dirS = 3;
    }
    if (col2 > col1) {
      dirE = 1;
      dirW = 2;
      return;
    }
    dirW = 1;
    dirE = 2;
  }

  // depth-first search for a path with at most maxPathLen segments; returns 1 when found
  private int searchPath(int row, int col, int endRow, int endCol, int lastDir, int lines) {
    // Cells outside the 10x9 padded board fail, so paths may run only through the empty border
    // ring.
    if (row >= 0 && row < 10 && col >= 0 && col < 9) {
      if (lines > maxPathLen) {
        return -1;
      }
      // The target test comes before the occupied test, so the path may end on a tile.
      if (row == endRow && col == endCol) {
        return 1;
      }
      if (boardScratch[row][col] != -1) {
        return -1;
      }
      // Marks the cell as on the current path (-2), so it counts as blocked and is not entered
      // again.
      boardScratch[row][col] = -2;
      int result = -1;
      // order runs 0 to directionCount-1. In each round the direction whose number setDirections
      // gave that order is tried, so the direction numbers must be a permutation of 0–3.
      for (int order = 0; result != 1 && order != directionCount; order++) {
        if (order == dirN) {
          // A move along the same axis as the last move continues the segment. A move on the other
          // axis, or the first move (lastDir -1), starts a new segment; more than maxPathLen
          // segments fail.
          int nextLines = lastDir != dirN && lastDir != dirS ? lines + 1 : lines;
          if ((result = searchPath(row - 1, col, endRow, endCol, dirN, nextLines)) == 1) {
            // Appended after the deeper call succeeds, so the list ends up with the last step
            // first.
            connectionList.addElement("N");
          }
        } else if (order == dirS) {
          int nextLines = lastDir != dirN && lastDir != dirS ? lines + 1 : lines;
          if ((result = searchPath(row + 1, col, endRow, endCol, dirS, nextLines)) == 1) {
            connectionList.addElement("S");
          }
        } else if (order == dirE) {
          int nextLines = lastDir != dirE && lastDir != dirW ? lines + 1 : lines;
          if ((result = searchPath(row, col + 1, endRow, endCol, dirE, nextLines)) == 1) {
            connectionList.addElement("E");
          }
        } else if (order == dirW) {
          int nextLines = lastDir != dirE && lastDir != dirW ? lines + 1 : lines;
          if ((result = searchPath(row, col - 1, endRow, endCol, dirW, nextLines)) == 1) {
            connectionList.addElement("W");
          }
        }
      }
      // Unmarks the cell when no path passes through it, so other branches may use it.
      if (result != 1) {
        boardScratch[row][col] = -1;
      }
      return result;
    }
    return -1;
  }

  private void reshuffle() {
    if (shuffleBuffer.size() > 0) {
      // Collects the remaining tiles and deals them back in random order to the filled cells only,
      // so empty cells stay empty and the counts per kind stay the same.
      shuffleBuffer.removeAllElements();
    }
    for (int rowPos = 1; rowPos <= 8; rowPos++) {
      for (int colPos = 1; colPos <= 7; colPos++) {
        if (boardPadded[rowPos][colPos] != -1) {
          shuffleBuffer.addElement(new Integer(boardPadded[rowPos][colPos]));
        }
      }
    }
    for (int idx = 1; idx <= 8; idx++) {
      for (int idx2 = 1; idx2 <= 7; idx2++) {
        if (boardPadded[idx][idx2] != -1) {
          int idx3 = randomRange(0, shuffleBuffer.size() - 1);
          boardPadded[idx][idx2] = ((Integer) shuffleBuffer.elementAt(idx3)).intValue();
          shuffleBuffer.removeElementAt(idx3);
        }
      }
    }
    // Copies the result to board at once, unlike removals, which wait for the path animation.
    for (int idx = 1; idx <= 8; idx++) {
      for (int idx2 = 1; idx2 <= 7; idx2++) {
        board[idx - 1][idx2 - 1] = boardPadded[idx][idx2];
      }
    }
  }

  private boolean hasMovesLeft(int flags) {
    // Tests each pair of filled cells once, the second cell coming after the first in row-major
    // order, and stops at the first joinable pair of equal tiles.
    for (int rowPos1 = 1; rowPos1 <= 8; rowPos1++) {
      for (int colPos1 = 1; colPos1 <= 7; colPos1++) {
        if (boardPadded[rowPos1][colPos1] != -1) {
          for (int rowPos2 = rowPos1; rowPos2 <= 8; rowPos2++) {
            for (int colPos2 = rowPos2 == rowPos1 ? colPos1 + 1 : 1; colPos2 <= 7; colPos2++) {
              if (boardPadded[rowPos1][colPos1] == boardPadded[rowPos2][colPos2]
                  && tryConnect(rowPos1 - 1, colPos1 - 1, rowPos2 - 1, colPos2 - 1, flags)) {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  // removes one connectable pair; reshuffles when none is found
  private boolean removeOnePair() {
    // Resets the frame counter so the next pair comes 9 frames later.
    bombTimer = 0;
    int remainingTileCount = 0;
    for (int rowPos = 1; rowPos <= 8; rowPos++) {
      for (int colPos = 1; colPos <= 7; colPos++) {
        if (boardPadded[rowPos][colPos] != -1) {
          remainingTileCount++;
        }
      }
    }
    // An empty board returns false, which makes the bomb branch end the level.
    if (remainingTileCount <= 0) {
      return false;
    }
    int currentLeftCount = remainingTileCount;
    for (int rowPos1 = 1; rowPos1 <= 8; rowPos1++) {
      for (int colPos1 = 1; colPos1 <= 7; colPos1++) {
        if (boardPadded[rowPos1][colPos1] != -1) {
          for (int rowPos2 = rowPos1; rowPos2 <= 8; rowPos2++) {
            for (int colPos2 = rowPos2 == rowPos1 ? colPos1 + 1 : 1; colPos2 <= 7; colPos2++) {
              if (boardPadded[rowPos1][colPos1] == boardPadded[rowPos2][colPos2]
                  && tryConnect(rowPos1 - 1, colPos1 - 1, rowPos2 - 1, colPos2 - 1, 2)) {
                // removeOnePair itself lowers remaining, because tryConnect does not.
                remaining -= 2;
                return true;
              }
            }
          }
        }
      }
    }
    // With no joinable pair the board is reshuffled and bombSteps is taken back, so the step is
    // tried again and the call still returns true.
    if (currentLeftCount == remainingTileCount && remainingTileCount > 0) {
      bombSteps--;
      reshuffle();
      return true;
    }
    return false;
  }

  private void drawIntroAnim() {
    // Advanced once per paint, so the demo's speed follows the paint rate.
    this.outroTick++;
    if (this.outroTick < 65) {
      graphics.drawImage(this.characterPortraits[0], 0, 0, 0);
    }
    for (int i = 0; i < this.outroX.length; i++) {
      this.outroX[i] -= 10;
      // A head that has left on the left is placed after the last head, keeping the strip moving.
      if (this.outroTick > 8 && this.headBgImage.getWidth() * this.outroX.length - 240 + this.outroX[i] < 0) {
        this.outroX[i] = this.outroX[this.outroX.length - 1] + this.headBgImage.getWidth() * i
            + this.headBgImage.getWidth();
      }
    }
    if (this.outroTick < 65) {
      for (int i = 0; i < this.levelImages.length; i++) {
        graphics.drawImage(this.headBgImage, this.outroX[i] - 16, 0, 0);
        graphics.drawImage(this.levelImages[i], this.outroX[i], 13, 0);
      }
    }
    graphics.setClip(0, 0, 240, 320);
    // Timeline in painted frames: the pair of tile 5 is highlighted at 4–8 and explodes at 10–14,
    // the pair of tile 7 is joined at 19–20 and explodes at 22–26, and the pair of tile 9 is
    // joined at 30–31 and explodes at 34–38.
    if (this.outroTick < 10) {
      drawTile(graphics, 160, 106, 5);
      drawTile(graphics, 186, 106, 5);
    }
    graphics.setClip(0, 0, 240, 320);
    if (this.outroTick > 3 && this.outroTick < 9) {
      graphics.setClip(160, 106, 28, 28);
      graphics.drawImage(this.selectImage, 160, 106, Graphics.TOP | Graphics.LEFT);
      if (this.outroTick > 6) {
        graphics.setClip(186, 106, 28, 28);
        graphics.drawImage(this.selectImage, 186, 106, Graphics.TOP | Graphics.LEFT);
      }
    }
    graphics.setClip(0, 0, 240, 320);
    if (this.outroTick > 9 && this.outroTick < 15) {
      // tick - 10 runs 0–4, one frame per tick across the five explosion images.
      graphics.drawImage(this.bomImages[this.outroTick - 10], 160, 106, Graphics.TOP | Graphics.LEFT);
    }
    if (this.outroTick < 22) {
      drawTile(graphics, 120, 106, 7);
      drawTile(graphics, 146, 213, 7);
    }
    graphics.setClip(0, 0, 240, 320);
    if (this.outroTick > 16 && this.outroTick < 21) {
      graphics.setClip(120, 106, 28, 28);
      graphics.drawImage(this.selectImage, 120, 106, Graphics.TOP | Graphics.LEFT);
      if (this.outroTick > 18) {
        graphics.setClip(146, 213, 28, 28);
        graphics.drawImage(this.selectImage, 146, 213, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(this.lineColor);
        graphics.drawLine(133, 119, 133, 226);
        graphics.drawLine(132, 119, 132, 226);
        graphics.drawLine(133, 226, 159, 226);
        graphics.drawLine(133, 227, 159, 227);
      }
    }
    graphics.setClip(0, 0, 240, 320);
    if (this.outroTick > 21 && this.outroTick < 27) {
      graphics.drawImage(this.bomImages[this.outroTick - 22], 120, 106, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.bomImages[this.outroTick - 22], 146, 213, Graphics.TOP | Graphics.LEFT);
    }
    if (this.outroTick < 34) {
      drawTile(graphics, 80, 160, 9);
      drawTile(graphics, 160, 186, 9);
    }
    graphics.setClip(0, 0, 240, 320);
    if (this.outroTick > 27 && this.outroTick < 32) {
      graphics.setClip(80, 160, 28, 28);
      graphics.drawImage(this.selectImage, 80, 160, Graphics.TOP | Graphics.LEFT);
      if (this.outroTick > 29) {
        graphics.setClip(160, 186, 28, 28);
        graphics.drawImage(this.selectImage, 160, 186, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(this.lineColor);
        graphics.drawLine(93, 173, 93, 199);
        graphics.drawLine(92, 173, 92, 199);
        graphics.drawLine(93, 199, 173, 199);
        graphics.drawLine(93, 200, 173, 200);
      }
    }
    graphics.setClip(0, 0, 240, 320);
    if (this.outroTick > 33 && this.outroTick < 39) {
      graphics.drawImage(this.bomImages[this.outroTick - 34], 80, 160, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.bomImages[this.outroTick - 34], 160, 186, Graphics.TOP | Graphics.LEFT);
    }
    // After 65 frames the slide-in phase begins and the demo images are freed.
    if (this.outroTick > 65) {
      this.outroTick = 0;
      this.subState = 0;
      this.frameCounter = 0;
      unloadGameAssets();
    }
  }

  private void drawCreditsScreen() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(smallFont);
    graphics.setColor(16777215);
    // Six centred lines, two small-font line heights apart, starting at y = 20.
    int x0 = (240 - smallFont.stringWidth(creditLines[0])) / 2;
    int x1 = (240 - smallFont.stringWidth(creditLines[1])) / 2;
    int x2 = (240 - smallFont.stringWidth(creditLines[2])) / 2;
    int x3 = (240 - smallFont.stringWidth(creditLines[3])) / 2;
    int x4 = (240 - smallFont.stringWidth(creditLines[4])) / 2;
    int x5 = (240 - smallFont.stringWidth(creditLines[5])) / 2;
    graphics.drawString(creditLines[0], x0, 20, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(creditLines[1], x1, 20 + smallFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(creditLines[2], x2, 20 + smallFont.getHeight() * 4, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(creditLines[3], x3, 20 + smallFont.getHeight() * 6, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(creditLines[4], x4, 20 + smallFont.getHeight() * 8, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(creditLines[5], x5, 20 + smallFont.getHeight() * 10, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private static void updateCreditsBack() {
    if (keyStates[6] == 1) {
      gameState = 2;
    }
  }

  private void updateExitPlatform() {
    // The left soft key opens the URL through platformRequest and then closes the MIDlet; the
    // right soft key closes it directly.
    if (keyStates[5] == 1) {
      try {
        this.midlet.platformRequest("http://portal.example/go/game");
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.midlet.destroyApp(true);
    }
    if (keyStates[6] == 1) {
      this.midlet.destroyApp(true);
    }
  }

  private void drawLastScreen() {
    // Loaded on each visit, since updateTitle releases it.
    if (lastImage == null) {
      try {
        lastImage = Image.createImage("/logo/last.png");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(lastImage, 0, 0, 0);
  }

  private void updateExitScreen() {
    // Copies the score before leaving, for the exit screen.
    this.score = totalScore;
    if (keyStates[6] == 1) {
      gameState = 778;
    }
    if (keyStates[5] == 1) {
      gameState = 2;
    }
  }

  private void drawExitScreen() {
    if (exitImage == null) {
      try {
        exitImage = Image.createImage("/logo/exit.png");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(exitImage, 0, 0, 0);
  }

  private void drawRestartConfirm() {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(this.otherBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(smallFont);
    graphics.setColor(16777215);
    // Three centred lines, two line heights apart, starting at a third of the space above two
    // lines.
    int x0 = (240 - smallFont.stringWidth(restartLines[0])) / 2;
    int x1 = (240 - smallFont.stringWidth(restartLines[1])) / 2;
    int x2 = (240 - smallFont.stringWidth(restartLines[2])) / 2;
    int y0 = (320 - smallFont.getHeight() * 2) / 3;
    graphics.drawString(restartLines[0], x0, y0, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(restartLines[1], x1, y0 + smallFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(restartLines[2], x2, y0 + smallFont.getHeight() * 4, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.okImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(this.backImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void updateBackToTitle() {
    // The left soft key keeps the current tool counts, frees the play images and reloads the menu.
    // The right soft key returns to the pause menu.
    if (keyStates[5] == 1) {
      this.maxBomb = this.toolBomb;
      this.maxShuffle = this.toolShuffle;
      this.maxHint = this.toolHint;
      this.maxTime = this.toolTime;
      unloadGameAssets();
      this.loadStep = 0;
      gameState = 0;
    }
    if (keyStates[6] == 1) {
      gameState = 3;
    }
  }

  private void updateRestart() {
    // Confirming resets unlocks to stage 1, tools to their defaults and the score to 0, sets
    // firstRun, and enters play loading.
    if (keyStates[5] == 1) {
      gameState = 100;
      this.unlockMask = 1000000000;
      this.loadStep = 0;
      this.subMode = -2;
      this.saveStore.open("LLK");
      this.toolBomb = 3;
      this.toolShuffle = 6;
      this.toolHint = 6;
      this.toolTime = 3;
      totalScore = 0;
      this.firstRun = true;
      for (int i = 0; i < toolLimits.length; i++) {
        toolLimits[i] = 3;
      }
      return;
    }
    if (keyStates[6] == 1) {
      // Declining returns to the title menu with the first entry selected.
      gameState = 2;
      this.subState = 2;
      this.selectedIndex = 0;
    }
  }

  // images are packed without PNG signature and IEND chunk; both are restored here
  private Image loadImage(String pack, String name) {
    // The pack is an index: an int count, then entries of name, file, offset and length. The
    // payload is read from the named file at that offset.
    InputStream is = getClass().getResourceAsStream("/" + pack);
    DataInputStream dis = new DataInputStream(is);
    try {
      int count = dis.readInt();
      int length = 0;
      int offset = 0;
      String fileName = null;
      for (int i = 0; i < count; i++) {
        String entryName = dis.readUTF();
        String entryFile = dis.readUTF();
        offset = dis.readInt();
        length = dis.readInt();
        // Stops at the first entry whose name matches; with no match, fileName stays null and the
        // method returns null.
        if (entryName.equals(name)) {
          fileName = entryFile;
          break;
        }
      }
      is.close();
      if (fileName != null) {
        DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/" + fileName));
        data.skipBytes(offset);
        // Sixteen spare bytes: the payload goes at offset 8, with pngHeader in front and pngFooter
        // after it, making one complete buffer for createImage.
        byte[] buffer = new byte[length + 16];
        data.readFully(buffer, 8, length);
        data.close();
        System.arraycopy(pngHeader, 0, buffer, 0, 8);
        System.arraycopy(pngFooter, 0, buffer, length + 8, 8);
        return Image.createImage(buffer, 0, buffer.length);
      }
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private static void openCountStore() {
    try {
      RecordStore countStore = RecordStore.openRecordStore("count", true);
      // Creates the store with one record holding the int 0 when it is empty.
      if (countStore.getNumRecords() == 0) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeInt(0);
        byte[] data = byteArrayOutputStream.toByteArray();
        countStore.addRecord(data, 0, data.length);
        dataOutputStream.close();
        countStore.closeRecordStore();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadCountStore() {
    try {
      System.out.println("==========loadCountSMS==========");
      RecordStore countStore = RecordStore.openRecordStore("count", true);
      if (countStore.getNumRecords() > 0) {
        // Record 1 holds an int score, a boolean that is skipped, an int stage index and a boolean
        // storeOpen. A record with only the int written by openCountStore ends after the score;
        // the next read throws an EOFException, which is caught below, so stageIndex and storeOpen
        // keep their current values.
        byte[] buffer = countStore.getRecord(1);
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(buffer));
        totalScore = dataInputStream.readInt();
        dataInputStream.readBoolean();
        stageIndex = dataInputStream.readInt();
        storeOpen = dataInputStream.readBoolean();
        dataInputStream.close();
      }
      countStore.closeRecordStore();
      System.out.println("!!!load!!!!!countSMS: " + debugCounter);
      System.out.println("============end=============");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
