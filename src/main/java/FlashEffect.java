import javax.microedition.lcdui.Graphics;

/**
 * A five-frame explosion placed over the board cell at (row, col), using a 26-pixel
 * pitch.
 */
public final class FlashEffect implements ScreenLayout {

	public int x, y;
	public int frame;
	public boolean visible;
	private final GameCanvas board;

	public FlashEffect(GameCanvas board, int row, int col) {
		this.board = board;
		visible = true;
		x = board.boardX + col * 26 - 13;
		y = board.boardY + row * 26 - 13;
	}

	public final void draw(Graphics g) {
		if (visible) {
			if (frame >= 0) {
				g.setClip(x, y, board.bomWidth, board.bomHeight);
				g.drawImage(board.bomImages[frame], x, y, Graphics.TOP | Graphics.LEFT);

			}
		}
		// Frames advance even while the effect is hidden. Once five frames have been drawn it
		// stays invisible.
		frame++;
		if (frame >= 5) {
			visible = false;

		}
	}

}
