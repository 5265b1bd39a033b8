import java.util.Vector;

public final class PathDrawer implements ScreenLayout {

	public int xs[], ys[];
	public int segmentCount;
	public int frames;
	private final GameCanvas board;

	//路径画笔
	public PathDrawer(GameCanvas board, int src, int dest, Vector path) {
		this.board = board;
		frames = 0;
		int i = 0;
		Object obj = null;
		//路径的步数
		segmentCount = path.size();
		xs = new int[segmentCount + 1];
		ys = new int[segmentCount + 1];
		
		xs[0] = src;
		ys[0] = dest;


		for (int index = segmentCount - 1; index >= 0; index--) {
			obj = path.elementAt(index);
			String vector = (String) obj;
			//上
			if (vector.equals("N")) {
				xs[i + 1] = xs[i] - 1;
				ys[i + 1] = ys[i];
				//下
			} else if (vector.equals("S")) {
				xs[i + 1] = xs[i] + 1;
				ys[i + 1] = ys[i];
				//右
			} else if (vector.equals("E")) {
				xs[i + 1] = xs[i];
				ys[i + 1] = ys[i] + 1;
				//左
			} else if (vector.equals("W")) {
				xs[i + 1] = xs[i];
				ys[i + 1] = ys[i] - 1;
			}
			i++;
		}// for

	}//PathDrawer

	
	//路径绘制
	public final void drawPath() {
		// Draws lines between successive cell centres on the 26-pixel grid. Each segment is drawn
		// twice, one pixel apart, to make it 2 pixels thick.
		frames++;
		// The clip is reset to the full 240x320 screen because earlier drawing may have left a
		// smaller clip.
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		GameCanvas.graphics.setColor(board.lineColor);
		for (int i = 0; i < xs.length - 1; i++) {
			final int x1 = board.boardX + ys[i] * 26 + board.lineOffsetX;
			final int y1 = board.boardY + xs[i] * 26 + board.lineOffsetY;
			final int x2 = board.boardX + ys[i + 1] * 26 + board.lineOffsetX;
			final int y2 = board.boardY + xs[i + 1] * 26 + board.lineOffsetY;

			GameCanvas.graphics.drawLine(x1, y1, x2, y2);
			if (ys[i] == ys[i + 1])//同列连接，加粗线条
				GameCanvas.graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
			else if (xs[i] == xs[i + 1])//同行连接，加粗线条
				GameCanvas.graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
		}

	}//drawPath

}
