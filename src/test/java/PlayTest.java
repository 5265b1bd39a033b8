/*
 * Drives one running game through JUnit tests that run in name order, so each test starts from
 * wherever the previous one left the game. The class setup starts the MIDlet with sound off. Each
 * test then reaches a known point through Phone (toMenu, play, toStageSelect), writes GameCanvas
 * fields directly to set up a case, and presses keys or taps the screen. It then asserts on
 * gameState, subMode, the board and the counters. Boards are written in setBoard's letters, and
 * the last test ends on the exit screens and checks the records they write.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of one running game, in order: the first run ends before any level starts, and the
 * first levels are played by the pass test, as a new player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  /**
   * Expected message texts, compared exactly with the game's private messageText field after a
   * purchase or an unlock attempt.
   */
  private static final String BOUGHT = "\u8d2d\u4e70\u6210\u529f\uff01";
  private static final String TOO_FEW_POINTS = "\u79ef\u5206\u4e0d\u8db3\uff01\u52a0\u6cb9\u54e6\uff01";
  private static final String LIMIT_REACHED = "\u6bcf\u5c40\u9650\u8d2d\u4e703\u6b21\uff0c\u5df2\u8fbe\u4e0a\u9650";

  /**
   * Runs once for the whole class; answering the sound prompt with the right soft key leaves sound
   * off, which the assertion checks.
   */
  @BeforeClass
  public static void start() {
    Phone.startToMenu(false);
    assertFalse(GameCanvas.soundOn);
  }

  private static GameCanvas game() {
    return Phone.game();
  }

  /**
   * Same order as every expected array in these tests: bomb, shuffle, hint, time.
   */
  private static int[] tools() {
    return new int[] { game().toolBomb, game().toolShuffle, game().toolHint, game().toolTime };
  }

  /**
   * Counts tiles per kind; 36 slots cover every kind setBoard can write (a to z, A to J), and
   * empty cells (-1) are skipped, so "aa....." in row 0 alone gives kinds[0] == 2.
   */
  private static int[] kinds() {
    int[] kinds = new int[36];
    for (int[] row : game().board) {
      for (int kind : row) {
        if (kind != -1) {
          kinds[kind]++;
        }
      }
    }
    return kinds;
  }

  /**
   * Rows joined with '/', used to tell whether tiles moved; kinds above 25 print as the characters
   * after 'z', which still keeps them distinct.
   */
  private static String board() {
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < 8; r++) {
      b.append(Phone.row(r)).append('/');
    }
    return b.toString();
  }

  /**
   * Polls through Phone.waitFor, so it fails after 30 seconds rather than hanging.
   */
  private static void waitForState(int state) {
    Phone.waitFor("state " + state, () -> GameCanvas.gameState == state);
  }

  @Test
  public void t01NewGameOnAFirstRunThenRestartAndContinue() {
    // On a first run, new game goes straight to the stage select, and stage 1 is still locked, so
    // fire opens the locked-stage screen (11), which the right soft key leaves.
    Phone.toMenu();
    Phone.menu(0);
    Phone.waitFor("the stage select", () -> GameCanvas.gameState == 100 && game().subMode == -1);
    Phone.moveToStage(1);
    Phone.press(Phone.FIRE);
    assertEquals(11, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);

    // after the first run, a new game asks first; back keeps everything
    Phone.toMenu();
    // One digit per stage, read from the left: 1110000000 opens stages 0 to 2.
    game().unlockMask = 1110000000;
    game().toolBomb = 9;
    GameCanvas.totalScore = 900;
    Phone.menu(0);
    // Once a game has been played, new game first shows a question (67); the right soft key backs
    // out with nothing reset.
    assertEquals(67, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    assertEquals(2, GameCanvas.gameState);
    assertEquals(1110000000, game().unlockMask);
    Phone.menu(0);
    assertEquals(67, GameCanvas.gameState);
    Phone.press(Phone.LSOFT);
    Phone.waitFor("the stage select", () -> GameCanvas.gameState == 100 && game().subMode == -1);
    assertEquals(1000000000, game().unlockMask);
    // Confirming with the left soft key resets the mask to stage 0 only, the tools to 3, 6, 6, 3
    // and the total score to 0.
    assertArrayEquals(new int[] { 3, 6, 6, 3 }, tools());
    assertEquals(0, GameCanvas.totalScore);

    // continue brings back the saved tools and score
    Phone.toMenu();
    // Continue loads the tools from the max fields and the total score from score, as the two
    // assertions below show.
    game().maxBomb = 4;
    game().maxShuffle = 5;
    game().maxHint = 7;
    game().maxTime = 2;
    game().score = 321;
    Phone.toStageSelect();
    assertArrayEquals(new int[] { 4, 5, 7, 2 }, tools());
    assertEquals(321, GameCanvas.totalScore);
  }

  @Test
  public void t02ClearingPassesEveryThirdLevelUnlocksAStageAndTimeOutFails() {
    Phone.play(0);
    // Only stage 0 open, so finishing its third level must turn the second digit on.
    game().unlockMask = 1000000000;
    for (int level = 1; level <= 3; level++) {
      assertEquals(level, game().levelNumber);
      // One pair on an empty board: joining it clears the level at once.
      Phone.setBoard("aa.....", ".......", ".......", ".......", ".......", ".......", ".......", ".......");
      Phone.join(0, 0, 0, 1);
      Phone.waitFor("the pass", () -> game().subMode == 2);
      int score = GameCanvas.totalScore;
      // Time left over is added to the total on the pass; with a limit of 900 and 100 used, the
      // total rises by 800.
      int unused = game().timeLimit - game().timeUsed;
      Phone.press(Phone.FIRE);
      // The first fire is ignored until idleCounter reaches idleLimit, so a key held over from
      // play cannot skip the pass screen.
      assertEquals("input waits after a pass", 2, game().subMode);
      Phone.waitFor("the pass screen to take keys", () -> game().idleCounter >= GameCanvas.idleLimit);
      Phone.press(Phone.FIRE);
      assertEquals(score + unused, GameCanvas.totalScore);
      if (level < 3) {
        assertEquals(0, game().subMode);
        assertEquals(56, game().remaining);
      }
    }
    // After the third level the game returns to the stage select instead of dealing a fourth.
    assertEquals(-1, game().subMode);
    assertEquals(1100000000, game().unlockMask);

    Phone.press(Phone.FIRE);
    Phone.waitFor("the level", () -> game().subMode == 0 && game().remaining == 56);
    // Leaves one unit of time, so the next frame reaches the limit and fails the level.
    game().timeUsed = game().timeLimit - 1;
    Phone.waitFor("the fail", () -> game().subMode == 3);
    Phone.press(Phone.RSOFT);
    assertEquals(-1, game().subMode);
  }

  @Test
  public void t03PlayDealsPairsMovesTheCursorAndJoinsAPair() {
    Phone.play(0);
    // A fresh deal puts every kind down an even number of times and fills all 56 cells.
    for (int count : kinds()) {
      assertEquals(0, count % 2);
    }
    assertEquals(56, Arrays.stream(kinds()).sum());
    assertEquals(3, game().cursorCol);
    assertEquals(4, game().cursorRow);
    Phone.press(Phone.UP);
    assertEquals(3, game().cursorRow);
    // The cursor wraps at the edges: up from row 0 goes to row 7, left from column 0 goes to
    // column 6, and down and right come back to 0.
    game().cursorRow = 0;
    game().cursorCol = 0;
    Phone.press(Phone.UP);
    Phone.press(Phone.LEFT);
    assertEquals(7, game().cursorRow);
    assertEquals(6, game().cursorCol);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    assertEquals(0, game().cursorRow);
    assertEquals(0, game().cursorCol);

    // The only 'a' tiles are the neighbours at (4,3) and (4,4); the cursor selects the first,
    // moves right and joins them.
    Phone.setBoard("bbccddb", "eeffgge", "hhiijjh", "kkllmmk", "nnoaapn", "qqrrssq", "ttuuvvt", "wwxxyyw");
    game().cursorRow = 4;
    game().cursorCol = 3;
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT);
    int score = GameCanvas.totalScore;
    // The write to timeUsed waits until the game thread sleeps, so a frame running at that moment
    // cannot overwrite it.
    Phone.idle();
    game().timeUsed = 1000;
    Phone.press(Phone.FIRE);
    Phone.idle();
    assertEquals(54, game().remaining);
    // One matched pair is worth 2 points and starts a combo at 1.
    assertEquals(score + 2, GameCanvas.totalScore);
    assertEquals(1, game().comboCount);
    // each frame uses one unit of time (comboTimer counts the frames since the match); the first
    // match of a combo gives two back
    assertEquals(1000 + 1 - 2, game().timeUsed - game().comboTimer);
    Phone.waitFor("the board", () -> game().pathLines.size() == 0);
    // Once the path animation ends, both cells of the pair are empty.
    assertEquals("nno..pn", Phone.row(4));
  }

  @Test
  public void t04ToolsBombShuffleHintAndTimeCountDownToZero() {
    Phone.play(0);
    game().toolBomb = 1;
    game().toolShuffle = 1;
    game().toolHint = 1;
    game().toolTime = 1;
    Phone.press(Phone.BOMB);
    // One bomb removes three pairs, 56 down to 50 tiles.
    Phone.waitFor("three pairs bombed", () -> game().subMode == 0 && game().remaining == 50);
    Phone.waitFor("the board", () -> game().pathLines.size() == 0);
    assertEquals(6, 56 - Arrays.stream(kinds()).sum());

    int[] before = kinds();
    String places = board();
    Phone.press(Phone.SHUFFLE);
    // Shuffle keeps how many tiles there are of each kind and only changes their places.
    assertArrayEquals(before, kinds());
    assertNotEquals(places, board());

    Phone.press(Phone.HINT);
    Phone.waitFor("the hint path", () -> game().pathLines.size() > 0);
    // A hint draws a path but removes no tiles.
    assertEquals(50, game().remaining);

    Phone.idle();
    game().timeUsed = 800;
    // The time tool brings timeUsed from 800 into 300 to 319; the margin covers frames that pass
    // before the check.
    Phone.press(Phone.TIME);
    assertTrue(game().timeUsed >= 300 && game().timeUsed < 320);
    assertArrayEquals(new int[] { 0, 0, 0, 0 }, tools());

    // with none left, nothing happens and the counts stay at 0
    Phone.press(Phone.BOMB);
    Phone.press(Phone.TIME);
    Phone.press(Phone.SHUFFLE);
    assertEquals(0, game().subMode);
    assertTrue(game().timeUsed >= 300);
    assertArrayEquals(new int[] { 0, 0, 0, 0 }, tools());
    assertEquals(50, game().remaining);
  }

  @Test
  public void t05PauseMenuEntries() {
    Phone.play(0);
    // The left soft key pauses (3); the entries are resume, shop (6), controls (7), music on or
    // off, and back to the menu (780).
    Phone.press(Phone.LSOFT);
    assertEquals(3, GameCanvas.gameState);
    Phone.press(Phone.FIRE);
    assertEquals(100, GameCanvas.gameState);
    assertEquals(0, game().subMode);
    Phone.press(Phone.LSOFT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("shop", 6, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    assertEquals(3, GameCanvas.gameState);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("controls", 7, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    Phone.press(Phone.DOWN);
    boolean music = GameCanvas.musicOn;
    Phone.press(Phone.FIRE);
    assertEquals(!music, GameCanvas.musicOn);
    assertEquals(3, GameCanvas.gameState);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(780, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    assertEquals(3, GameCanvas.gameState);
    // Still on the last entry after the right soft key, so fire opens 780 again and the left soft
    // key confirms it.
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LSOFT);
    waitForState(2);
  }

  @Test
  public void t06ShopSellsForPointsThreeTimesAGame() {
    Phone.play(0);
    Phone.idle();
    // Set between frames, as in t03, so the game thread does not overwrite it; the right soft key
    // during play opens the shop (6).
    GameCanvas.totalScore = 650;
    int bombs = game().toolBomb;
    Phone.press(Phone.RSOFT);
    assertEquals(6, GameCanvas.gameState);
    for (int i = 1; i <= 3; i++) {
      // Fire asks for confirmation (12), and the left soft key buys and shows the result (13).
      Phone.press(Phone.FIRE);
      assertEquals(12, GameCanvas.gameState);
      Phone.press(Phone.LSOFT);
      assertEquals(13, GameCanvas.gameState);
      assertEquals(BOUGHT, Phone.get("messageText"));
      assertEquals(bombs + i, game().toolBomb);
      Phone.press(Phone.RSOFT);
      assertEquals(6, GameCanvas.gameState);
    }
    // Three bombs took 650 down to 50, so each costs 200 points.
    assertEquals(50, GameCanvas.totalScore);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LSOFT);
    // The fourth purchase in one game is refused and the bomb count stays the same.
    assertEquals(LIMIT_REACHED, Phone.get("messageText"));
    assertEquals(bombs + 3, game().toolBomb);
    Phone.press(Phone.RSOFT);

    // Two steps down selects the entry whose count is toolHint; 50 points are too few to buy it.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    int hints = game().toolHint;
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LSOFT);
    assertEquals(TOO_FEW_POINTS, Phone.get("messageText"));
    assertEquals(hints, game().toolHint);
    assertEquals(50, GameCanvas.totalScore);
    Phone.press(Phone.RSOFT);
    Phone.press(Phone.RSOFT);
    assertEquals(100, GameCanvas.gameState);
  }

  @Test
  public void t07LockedStageIsUnlockedWithEnoughPoints() {
    Phone.toMenu();
    game().unlockMask = 1000000000;
    Phone.toStageSelect();
    Phone.moveToStage(1);
    Phone.press(Phone.FIRE);
    assertEquals(11, GameCanvas.gameState);
    Phone.idle();
    // Unlocking a stage needs 500 points: 499 is refused, and 600 unlocks it and leaves 100.
    GameCanvas.totalScore = 499;
    Phone.press(Phone.LSOFT);
    assertEquals(13, GameCanvas.gameState);
    assertEquals(TOO_FEW_POINTS, Phone.get("messageText"));
    assertEquals(1000000000, game().unlockMask);
    Phone.press(Phone.RSOFT);
    assertEquals(100, GameCanvas.gameState);
    Phone.press(Phone.FIRE);
    Phone.idle();
    GameCanvas.totalScore = 600;
    Phone.press(Phone.LSOFT);
    assertEquals(1100000000, game().unlockMask);
    assertEquals(100, GameCanvas.totalScore);
    Phone.press(Phone.RSOFT);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the level", () -> game().subMode == 0);
    // Three levels per stage, so stage 1 starts at level 4.
    assertEquals(4, game().levelNumber);
  }

  @Test
  public void t08GalleryShowsTheUnlockedPortraits() {
    Phone.toMenu();
    game().unlockMask = 1100000000;
    Phone.menu(2);
    waitForState(8);
    // Only the portrait shown is loaded; moving on frees the one before.
    assertEquals(0, Phone.get("galleryIndex"));
    assertNotNull(game().characterPortraits[0]);
    Phone.press(Phone.RIGHT);
    waitForState(8);
    assertEquals(1, Phone.get("galleryIndex"));
    assertNotNull(game().characterPortraits[1]);
    assertNull(game().characterPortraits[0]);
    Phone.press(Phone.RIGHT);
    // With two stages open there are two portraits, and moving past either end shows screen 10
    // instead of wrapping.
    assertEquals("no other portrait", 10, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    assertEquals(8, GameCanvas.gameState);
    Phone.press(Phone.LEFT);
    waitForState(8);
    assertEquals(0, Phone.get("galleryIndex"));
    Phone.press(Phone.LEFT);
    assertEquals(10, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    Phone.press(Phone.RSOFT);
    assertEquals(2, GameCanvas.gameState);
  }

  @Test
  public void t09HelpCreditsAndSoundSettings() {
    Phone.toMenu();
    Phone.menu(3);
    // Help (4) lists rules (helpSub 1), controls (2) and a third entry that returns to the main
    // menu.
    assertEquals(4, GameCanvas.gameState);
    Phone.press(Phone.FIRE);
    assertEquals("rules", 1, Phone.get("helpSub"));
    Phone.press(Phone.RSOFT);
    assertEquals(0, Phone.get("helpSub"));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("controls", 2, Phone.get("helpSub"));
    Phone.press(Phone.RSOFT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(2, GameCanvas.gameState);

    Phone.menu(4);
    assertEquals(66, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    assertEquals(2, GameCanvas.gameState);

    Phone.menu(6);
    assertEquals(9, GameCanvas.gameState);
    boolean music = GameCanvas.musicOn;
    Phone.press(Phone.FIRE);
    assertEquals(!music, GameCanvas.musicOn);
    Phone.press(Phone.RSOFT);
    assertEquals(2, GameCanvas.gameState);
  }

  @Test
  public void t10PauseAndResume() throws Exception {
    Phone.play(0);
    // Pausing the MIDlet from the host during play goes to state 777, and the right soft key
    // returns to the level.
    MIDletBridge.getMIDletAccess(LLK_MIDlet.instance).pauseApp();
    assertEquals(777, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    assertEquals(100, GameCanvas.gameState);

    Phone.toMenu();
    // Showing another screen from the main menu also leads to 777; after startApp, the right soft
    // key returns to the main menu rather than to a level.
    Display.getDisplay(LLK_MIDlet.instance).setCurrent(new Canvas() {
      protected void paint(Graphics g) {
      }
    });
    waitForState(777);
    MIDletBridge.getMIDletAccess(LLK_MIDlet.instance).startApp();
    Phone.waitFor("the game screen", () -> game().isShown());
    Phone.press(Phone.RSOFT);
    assertEquals(2, GameCanvas.gameState);
  }

  @Test
  public void t11TouchSelectsCellsUsesToolsAndActsAsSoftKeys() {
    Phone.play(0);
    Phone.setBoard("aa.bb..", ".......", ".......", ".......", ".......", ".......", ".......", ".......");
    Phone.join(0, 0, 0, 1);
    assertEquals("...bb..", Phone.row(0));
    assertEquals(2, game().remaining);
    game().toolTime = 1;
    Phone.idle();
    game().timeUsed = 800;
    // The screen is 240 by 320 (see Phone.start); a tap near the top right uses the time tool, and
    // the bottom-left and bottom-right corners act as the left and right soft keys.
    Phone.tap(200, 10);
    assertEquals(0, game().toolTime);
    assertTrue(game().timeUsed < 320);
    Phone.tap(10, 310);
    assertEquals(3, GameCanvas.gameState);
    Phone.tap(230, 310);
    assertEquals(100, GameCanvas.gameState);
  }

  @Test
  public void t20PairNeedsOneKindAndAtMostThreeLines() {
    Phone.play(0);
    // 'a' at (1,1) and (5,5) can only be joined along four straight lines, so nothing is removed
    // and 49 tiles stay.
    Phone.setBoard("ooooooo", "oa..ooo", "ooo.ooo", "ooo...o", "ooooo.o", "oooooao", "ooooooo", "ooooooo");
    Phone.join(1, 1, 5, 5);
    assertEquals("four lines", 49, game().remaining);
    // Here (1,1) to (3,5) takes three lines (right, down, right), so the pair goes, 51 down to 49.
    Phone.setBoard("ooooooo", "oa..ooo", "ooo.ooo", "ooo..ao", "ooooooo", "ooooooo", "ooooooo", "ooooooo");
    Phone.join(1, 1, 3, 5);
    assertEquals("three lines", 49, game().remaining);
    assertEquals("o...ooo", Phone.row(1));
    // Two cells of different kinds next to each other are not a pair.
    Phone.setBoard("ab.....", "ab.....", ".......", ".......", ".......", ".......", ".......", ".......");
    Phone.join(0, 0, 0, 1);
    assertEquals("two kinds", 4, game().remaining);
  }

  @Test
  public void t21LevelTypesCloseUpARowOrColumn() {
    Phone.play(0);
    String[] column = { "...b...", "...aa..", ".......", "...c...", ".......", "...c...", ".......", "......." };
    String[] row = { ".......", ".......", ".......", "ba.c.c.", ".a.....", ".......", ".......", "......." };
    // Level types 1 and 2 pack the column down or up after a match, and types 3 and 4 pack the row
    // left or right; each case is the level type, column or row, and the expected line.
    String[][] cases = { { "1", "c", ".....bcc" }, { "2", "c", "bcc....." }, { "3", "r", "bcc...." },
        { "4", "r", "....bcc" } };
    for (String[] c : cases) {
      game().levelType = Integer.parseInt(c[0]);
      if (c[1].equals("c")) {
        Phone.setBoard(column);
        Phone.join(1, 3, 1, 4);
        assertEquals("type " + c[0], c[2], Phone.column(3));
      } else {
        Phone.setBoard(row);
        Phone.join(3, 1, 4, 1);
        assertEquals("type " + c[0], c[2], Phone.row(3));
      }
    }
  }

  @Test
  public void t22UnlockMaskHasOneDigitAStage() {
    Phone.toMenu();
    // Digit 5 is off and digit 6 on, so stage index 5 stays locked and index 6 opens at level 19
    // (6 × 3 + 1).
    game().unlockMask = 1000001000;
    Phone.toStageSelect();
    Phone.moveToStage(5);
    Phone.press(Phone.FIRE);
    assertEquals("stage 6 locked", 11, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    Phone.moveToStage(6);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the level", () -> game().subMode == 0);
    assertEquals("stage 7 open", 19, game().levelNumber);
    Phone.idle();
    // Here every one of 28 kinds appears exactly twice, filling the 56 cells.
    assertEquals("from stage 5 on, 28 kinds in pairs", 28, Arrays.stream(kinds()).filter(k -> k == 2).count());
  }

  @Test
  public void t23ScoreStoreRoundTrip() {
    ScoreStore store = new ScoreStore("roundtrip");
    // Covers negative values, zero and values near the int limits; a second save must replace the
    // records, not append.
    int[] values = { 1000000000, -5, 0, 42, -2147483647 };
    store.saveScores(values);
    assertArrayEquals(values, store.loadScores());
    int[] next = { 7, -123, 10, -1, 2147483647 };
    store.saveScores(next);
    assertArrayEquals("records are replaced", next, store.loadScores());
    store.close();
  }

  @Test
  public void t24NoMovesLeftAfterAMatchReshuffles() {
    Phone.play(0);
    // After the x pair at (3,2) and (3,3) goes, no pair can be joined, so the game reshuffles by
    // itself.
    String[] stuck = { "abcdefg", "hnopqrh", "istuvwi", "jyxxzAj", "kBnopqk", "lrstuvl", "mwyzABm", "gbcdefa" };
    // Runs with one shuffle and with none: the count ends at 0 either way, and the board is
    // reshuffled in both cases.
    for (int shuffles = 1; shuffles >= 0; shuffles--) {
      Phone.setBoard(stuck);
      game().toolShuffle = shuffles;
      int[] before = kinds();
      // Index 23 is kind 'x', whose two tiles the join removes.
      before['x' - 'a'] -= 2;
      String places = board().replace('x', '.');
      Phone.join(3, 2, 3, 3);
      assertArrayEquals(before, kinds());
      assertNotEquals(places, board());
      assertEquals(-1, game().board[3][2]);
      assertEquals(0, game().toolShuffle);
    }
  }

  @Test
  public void t99ExitThroughTheExitScreensWritesTheProgress() {
    Phone.toMenu();
    game().unlockMask = 1010000000;
    game().maxBomb = 1;
    game().maxShuffle = 2;
    game().maxHint = 3;
    game().maxTime = 4;
    GameCanvas.totalScore = 555;
    Phone.menu(7);
    // Exit asks twice: the left soft key at 779 goes back to the menu, while the right soft keys
    // at 779 and 778 go on to save.
    assertEquals(779, GameCanvas.gameState);
    Phone.press(Phone.LSOFT);
    assertEquals(2, GameCanvas.gameState);
    Phone.menu(7);
    Phone.press(Phone.RSOFT);
    assertEquals(778, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    // Saved records: unlock mask, the four max tool counts, then the total score.
    int[] saved = { 1010000000, 1, 2, 3, 4, 555 };
    Phone.waitFor("the saved progress", () -> Arrays.equals(saved, new ScoreStore("LLK").loadScores()));
    Phone.sleep(300);
    // The sleep gives a late request time to arrive; this exit route sends the host no text
    // containing "http".
    assertFalse(Phone.messages.toString().contains("http"));
  }
}
