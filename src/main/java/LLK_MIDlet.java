/*
 * Entry point of the game. On the first start it creates and starts the GameCanvas, and each pause
 * marks the game paused by setting gameState to 777. On destroy it writes progress to two record
 * stores, six values to "LLK" and maxLevel with savedMoves to "check", and then exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class LLK_MIDlet extends MIDlet {
	public static GameCanvas gameScreen = null; //游戏画面
	public static LLK_MIDlet instance = null;
	public Display display;
	public static int maxLevel = 3;
	public static int savedMoves = 0;
	public LLK_MIDlet() {
		instance = this;
		if (display == null) {
			display = Display.getDisplay(this);
		}

	}

	public final void startApp() {
		// getCurrent is null only before any screen has been set, so the canvas is built once and
		// a resume just shows it again.
		Displayable pd = Display.getDisplay(this).getCurrent();
		if (pd == null) {
			gameScreen = new GameCanvas(this, "audio/midi"); //实例化GameCanvas
			gameScreen.start();
		}
		Display.getDisplay(instance).setCurrent(gameScreen);//显示GameCanvas界面
	}

	public final void pauseApp() {
		GameCanvas.gameState = 777;
	}//pauseApp

	public final void destroyApp(boolean unconditional) {
		//保存当前得分
		gameScreen.saveStore.open("LLK"); //打开相应的保存文件
		// Array order becomes record order, since ScoreStore writes element j to record j+1.
		// Whatever reads these values must use the same order.
		int[] temp = new int[6];
		temp[0] = gameScreen.unlockMask;
		temp[1] = gameScreen.maxBomb;
		temp[2] = gameScreen.maxShuffle;
		temp[3] = gameScreen.maxHint;
		temp[4] = gameScreen.maxTime;
		temp[5] = gameScreen.score;
		gameScreen.saveStore.saveScores(temp);
		gameScreen.saveStore.close();
		gameScreen.saveStore.open("check");
		int[] temp2 = new int[2];
		temp2[0] = maxLevel;
		temp2[1] = savedMoves;
		gameScreen.saveStore.saveScores(temp2);
		gameScreen.saveStore.close();

		//结束程序，退出程序
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}//destroyApp
}
