import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs LLK_MIDlet in MicroEmulator's headless host inside the test JVM and presses its keys.
 */
final class Phone {
  /**
   * Negative codes are the arrow, fire and soft keys the canvas receives; 49, 51, 42 and 35 are
   * the MIDP key codes of 1, 3, * and #.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
  static final int BOMB = 49, SHUFFLE = 51, HINT = 42, TIME = 35;
  /**
   * Zero means the last input was a tap, or nothing yet, so the next press waits for the key to be
   * free.
   */
  private static int lastKey;
  /** What the host was asked to show: platform requests come here. */
  static final Vector<String> messages = new Vector<>();

  static {
    // Only the text of each message is kept, in arrival order.
    Message.addListener((level, title, text, e) -> messages.add(text));
  }

  static GameCanvas game() {
    return LLK_MIDlet.gameScreen;
  }

  static void start() {
    // A resizable 240 by 320 screen, with record stores kept in memory.
    Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory",
        "LLK_MIDlet" });
    // Keys sent before runFlag is 1 would reach a game thread that is not running yet.
    waitFor("the game screen", () -> game() != null && game().runFlag == 1);
  }

  /** Starts the MIDlet and goes on to the main menu. */
  static void startToMenu(boolean sound) {
    start();
    answerSoundPrompt(sound);
  }

  /** Answers the sound prompt on the logo and waits through the intro for the main menu. */
  static void answerSoundPrompt(boolean sound) {
    waitFor("the sound prompt", () -> GameCanvas.introDone);
    press(sound ? LSOFT : RSOFT);
    // subState is private, so it is read by reflection.
    waitFor("the main menu", () -> GameCanvas.gameState == 2 && (Integer) get("subState") == 2);
  }

  /** Chooses a main menu entry: right until it is selected, then fire. */
  static void menu(int entry) {
    // Relies on right wrapping round the menu, from 7 back to 0.
    while (game().selectedIndex != entry) {
      press(RIGHT);
    }
    press(FIRE);
  }

  /** Goes back to the main menu through the "back to the main menu?" screen (state 780). */
  static void toMenu() {
    // Setting the state between frames jumps to the confirmation screen from any screen.
    idle();
    GameCanvas.gameState = 780;
    press(LSOFT);
    waitFor("the main menu", () -> GameCanvas.gameState == 2);
    // Lets one menu frame run before the next input.
    frame();
  }

  /** From the main menu, continue (entry 1) leads through loading to the stage select. */
  static void toStageSelect() {
    menu(1);
    waitFor("the stage select", () -> GameCanvas.gameState == 100 && game().subMode == -1);
  }

  /** Starts the level of an unlocked stage from the stage select. */
  static void play(int stage) {
    toMenu();
    toStageSelect();
    moveToStage(stage);
    press(FIRE);
    // 56 tiles is a full 8 by 7 board.
    waitFor("the level", () -> game().subMode == 0 && game().remaining == 56);
  }

  /** Moves the stage-select hand: down and up switch rows (0-2, 3-6), right wraps in a row. */
  static void moveToStage(int stage) {
    while (GameCanvas.stageIndex != stage) {
      // Down when the target is in the other row, otherwise right, which wraps inside the row.
      press((stage > 2) != (GameCanvas.stageIndex > 2) ? DOWN : RIGHT);
    }
  }

  /** Puts a board in place: '.' is an empty cell, a to z are kinds 0 to 25, A to J kinds 26 to 35. */
  static void setBoard(String... rows) {
    // A path still being drawn would remove its pair from the new board.
    waitFor("the path to be drawn", () -> game().pathLines.size() == 0);
    idle();
    GameCanvas g = game();
    g.remaining = 0;
    for (int r = 0; r < 8; r++) {
      for (int c = 0; c < 7; c++) {
        char ch = rows[r].charAt(c);
        // For example 'c' is kind 2 and 'B' is kind 27.
        int kind = ch == '.' ? -1 : Character.isLowerCase(ch) ? ch - 'a' : ch - 'A' + 26;
        g.board[r][c] = kind;
        // The padded board has a one-cell border, so cell (r, c) sits at (r + 1, c + 1).
        g.boardPadded[r + 1][c + 1] = kind;
        g.remaining += kind == -1 ? 0 : 1;
      }
    }
    // Restarts the level clock and drops any half-made selection from the old board.
    g.timeUsed = 0;
    g.firstSelCol = -1;
    g.firstSelRow = -1;
  }

  /** Taps two board cells, the second after the first. */
  static void join(int r1, int c1, int r2, int c2) {
    // Cells are 26 pixels square and +13 hits the centre; column 2 is boardDrawX + 65.
    tap(game().boardDrawX + c1 * 26 + 13, game().boardDrawY + r1 * 26 + 13);
    tap(game().boardDrawX + c2 * 26 + 13, game().boardDrawY + r2 * 26 + 13);
    waitFor("the path to be drawn", () -> game().pathLines.size() == 0);
  }

  /** A row of the board as setBoard writes it (kinds 0 to 25). */
  static String row(int r) {
    StringBuilder b = new StringBuilder();
    for (int c = 0; c < 7; c++) {
      b.append(cell(r, c));
    }
    return b.toString();
  }

  static String column(int c) {
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < 8; r++) {
      b.append(cell(r, c));
    }
    return b.toString();
  }

  private static char cell(int r, int c) {
    int kind = game().board[r][c];
    // Only kinds 0 to 25 come back as letters; kind 26 would give '{'.
    return kind == -1 ? '.' : (char) ('a' + kind);
  }

  static void waitFor(String what, BooleanSupplier condition) {
    // Each wait gives up after 30 seconds and reports the state it was stuck in.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ", subMode "
          + (game() == null ? "-" : "" + game().subMode) + ")", System.currentTimeMillis() < end);
      sleep(5);
    }
  }

  /** Waits until the game thread has run one more frame, or the game screen has gone. */
  static void frame() {
    int count = GameCanvas.keyHoldCount;
    // Also ends once the screen is hidden, where no more frames can be counted.
    waitFor("a frame", () -> GameCanvas.keyHoldCount != count || !game().isShown());
  }

  /**
   * Presses and releases a key between two frames. A key pressed again within four frames counts
   * as held, so a repeated key waits for that first.
   */
  static void press(int code) {
    // A new key after another key needs no wait.
    if (code == lastKey || lastKey == 0) {
      waitFor("the key to be free", () -> GameCanvas.keyHoldCount > 4);
    }
    lastKey = code;
    idle();
    // Press and release both land within one sleep, so the next frame sees a single press.
    game().keyPressed(code);
    game().keyReleased(code);
    frame();
  }

  /** Taps the screen. A tap on a soft-key corner presses that key, so the next press waits. */
  static void tap(int x, int y) {
    idle();
    game().pointerPressed(x, y);
    lastKey = 0;
    frame();
  }

  /** Waits until the game thread sleeps between frames, so an input is seen by the next frame. */
  static void idle() {
    // TIMED_WAITING means the game thread is inside its sleep between frames.
    waitFor("the game thread to sleep", () -> GameCanvas.mainThread.getState() == Thread.State.TIMED_WAITING);
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Reads one of the game's private fields. */
  static Object get(String name) {
    try {
      Field f = GameCanvas.class.getDeclaredField(name);
      // Needed because the fields are private.
      f.setAccessible(true);
      return f.get(game());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
