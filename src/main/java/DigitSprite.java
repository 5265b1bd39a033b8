/*
 * Draws an integer as a row of digit cells cut from a sprite sheet, and animates that number for
 * combo pop-ups. drawNumber splits the value into decimal digits from the right, puts each digit
 * in index and calls drawCell, which clips to one cell and shifts the whole sheet so only that
 * cell shows. drawAnimation lowers count on each call and places the number by what remains; mode
 * 1 also draws the big-digit sprite in next, so createNext must run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitSprite {

	public Image sheet;
	public byte cellWidth, cellHeight;
	public byte index;
	public final int columns;
	public int value;
	public int count;
	public int mode;
	public DigitSprite next;

	public DigitSprite(Image resImage, byte w, byte h) {
		sheet = resImage;
		cellHeight = h;
		cellWidth = w;
		// Cells per sheet row, by integer division: a 600-pixel sheet with 60-pixel cells gives
		// 10.
		columns = sheet.getWidth() / cellWidth;
		mode = 0;
	}

	public DigitSprite(Image resImage, byte w, byte h, int value, int mode) {
		sheet = resImage;
		cellHeight = h;
		cellWidth = w;
		columns = sheet.getWidth() / cellWidth;
		this.value = value;
		this.mode = mode;
		// Mode 1 starts a 20-frame countdown and mode 2 a 10-frame one; any other mode leaves
		// count at 0.
		switch (mode) {
		case 0:
			break;
		case 1:
			count = 20;
			break;
		case 2:
			count = 10;
			break;
		}

	}

	public final void createNext() {
		next = new DigitSprite(GameCanvas.comboNumBigImage, (byte) 60, (byte) 60, value, 1);
	}

	public final void drawAnimation(Graphics g, int x, int y) {
		switch (mode) {
		case 0:
			break;
		case 1:
			count--;
			if (count < 0)
				count = 0;
			// Count is lowered first, so only the calls with count 19 and 18 take this branch.
			// They slide the big number left: 26-(20-count)*6 gives offsets 20, then 14.
			if (count > 17) {
				for (int i = 0; i < count / 2 + 1; i++) {
					g.drawImage(GameCanvas.comboImage, x, y, Graphics.TOP | Graphics.LEFT);
				}

				next.drawNumber(g, x + GameCanvas.comboImage.getWidth() + 3 + 26 - (20 - count) * 6, y, value);
			} else {
				for (int i = 0; i < count / 2 + 1; i++) {
					g.drawImage(GameCanvas.comboImage, x, y - 2 * (17 - count), Graphics.TOP | Graphics.LEFT);
					drawNumber(g, x + GameCanvas.comboImage.getWidth() + 3, y + 2 - 2 * (17 - count), value);
				}
			}
			break;
		case 2:
			count--;
			if (count < 0) {
				count = 0;
			}
			for (int i = 0; i < count + 1; i++) {
				drawNumber(g, x, y + 2 - 2 * count, value);
			}
			break;
		}
	}

	public final void drawNumber(final Graphics g, final int x, final int y, int value) {
		int length = 0;
		int v = value;
		while (v != 0) {
			length++;
			v /= 10;
		}

		int w = cellWidth;
		// In animated modes, digits sit 10 pixels closer than the cell width, so 60-pixel cells
		// are placed 50 apart.
		if (mode != 0) {
			w = cellWidth - 10;
		}
		// Digits are placed right to left from the last slot: 305 with w 50 puts 5 at x+100, 0 at
		// x+50 and 3 at x.
		int dx = x + (length - 1) * w;
		v = value;
		if (value != 0) {
			for (int i = 0; i < length; i++) {
				index = (byte) (v % 10);
				drawCell(g, dx, y);

				v /= 10;
				dx -= w;
			}
			return;
		}

		// A value of 0 has no digits for the loop, so it is drawn as a single 0 cell.
		index = 0;
		drawCell(g, x, y);
	}

	private void drawCell(Graphics g, final int x, final int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		g.setClip(x, y, cellWidth, cellHeight);

		// Index 7 on a 5-column sheet is row 1, column 2, so the sheet is drawn 2 cells left and 1
		// cell up.
		final int dx = x - cellWidth * (index % columns);
		final int dy = y - cellHeight * (index / columns);
		g.drawImage(sheet, dx, dy, 0);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

}
