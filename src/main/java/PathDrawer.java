/*
 * Turns a list of compass moves into a chain of board cells and draws it as lines on a 26-pixel
 * grid using the shared canvas graphics. The constructor reads the vector from last element to
 * first, and each move steps one cell from the previous point, starting at (row, col). drawPath
 * counts its calls in frames and draws each segment twice to make it two pixels thick.
 */
import java.util.Vector;

public final class PathDrawer implements ScreenLayout {

	public int rows[], cols[];
	public int segmentCount;
	public int frames;
	private final GameCanvas board;

	//路径画笔
	public PathDrawer(GameCanvas board, int row, int col, Vector path) {
		this.board = board;
		frames = 0;
		int i = 0;
		//路径的步数
		segmentCount = path.size();
		// One more point than there are moves: the start cell plus one cell per step.
		rows = new int[segmentCount + 1];
		cols = new int[segmentCount + 1];
		
		rows[0] = row;
		cols[0] = col;


		for (int index = segmentCount - 1; index >= 0; index--) {
			String move = (String) path.elementAt(index);
			//上
			if (move.equals("N")) {
				rows[i + 1] = rows[i] - 1;
				cols[i + 1] = cols[i];
				//下
			} else if (move.equals("S")) {
				rows[i + 1] = rows[i] + 1;
				cols[i + 1] = cols[i];
				//右
			} else if (move.equals("E")) {
				rows[i + 1] = rows[i];
				cols[i + 1] = cols[i] + 1;
				//左
			} else if (move.equals("W")) {
				rows[i + 1] = rows[i];
				cols[i + 1] = cols[i] - 1;
			}
			i++;
		}// for

	}//PathDrawer

	
	//路径绘制
	public final void drawPath() {
		frames++;
		// Resets the clip to the full 240x320 screen, so a clip left by earlier drawing cannot
		// hide part of the line.
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		GameCanvas.graphics.setColor(board.lineColor);
		for (int i = 0; i < rows.length - 1; i++) {
			final int x1 = board.boardX + cols[i] * 26 + board.lineOffsetX;
			final int y1 = board.boardY + rows[i] * 26 + board.lineOffsetY;
			final int x2 = board.boardX + cols[i + 1] * 26 + board.lineOffsetX;
			final int y2 = board.boardY + rows[i + 1] * 26 + board.lineOffsetY;

			GameCanvas.graphics.drawLine(x1, y1, x2, y2);
			// Vertical segments get a second line one pixel to the left, and horizontal ones one
			// pixel above.
			if (cols[i] == cols[i + 1])//同列连接，加粗线条
				GameCanvas.graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
			else if (rows[i] == rows[i + 1])//同行连接，加粗线条
				GameCanvas.graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
		}

	}//drawPath

}
