/*
 * Starts a separate session with sound on and checks that the main menu wraps between entries 0
 * and 7; the second test, run after it by name order, exits from that menu through entry 5. That
 * exit sends a platform request and writes the progress records. The MIDlet is then started again
 * in the same emulator, and the test checks that it reads the progress back.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest {

  @Test
  public void t01StartShowsLogoSoundPromptIntroLoadingAndTheWrappingMainMenu() {
    Phone.start();
    assertEquals(-1, GameCanvas.gameState);
    Phone.answerSoundPrompt(true);
    assertTrue(GameCanvas.soundOn);
    assertEquals(0, Phone.game().selectedIndex);
    Phone.press(Phone.LEFT);
    assertEquals(7, Phone.game().selectedIndex);
    Phone.press(Phone.RIGHT);
    assertEquals(0, Phone.game().selectedIndex);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);
    assertEquals(6, Phone.game().selectedIndex);
  }

  @Test
  public void t11ExitThroughItsConfirmationWritesTheProgressAndANewStartReadsItBack() {
    GameCanvas game = Phone.game();
    game.unlockMask = 1100000000;
    game.maxBomb = 4;
    game.maxShuffle = 5;
    game.maxHint = 2;
    game.maxTime = 1;
    game.score = 777;
    Phone.menu(5);
    assertEquals(781, GameCanvas.gameState);
    Phone.press(Phone.RSOFT);
    assertEquals(2, GameCanvas.gameState);
    Phone.menu(5);
    Phone.press(Phone.LSOFT);
    // The request text arrives through the Message listener that Phone registers.
    Phone.waitFor("the platform request", () -> Phone.messages.toString().contains("http://portal.example/go"));
    assertArrayEquals(new int[] { 1100000000, 4, 5, 2, 1, 777 }, new ScoreStore("LLK").loadScores());
    // A second store, "check", holds LLK_MIDlet's maxLevel and savedMoves.
    assertArrayEquals(new int[] { LLK_MIDlet.maxLevel, LLK_MIDlet.savedMoves }, new ScoreStore("check").loadScores());

    // Cleared so the wait below sees the new game screen and not the old one.
    LLK_MIDlet.gameScreen = null;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    Phone.waitFor("the new start", () -> Phone.game() != null);
    game = Phone.game();
    assertEquals(1100000000, game.unlockMask);
    assertEquals(4, game.maxBomb);
    assertEquals(5, game.maxShuffle);
    assertEquals(2, game.maxHint);
    assertEquals(1, game.maxTime);
    assertEquals(777, game.score);
  }
}
