/*
 * Scrolls one line of text sideways inside a clip rectangle set by p[0..7]: clip x, y, width,
 * height, start x, y, direction and speed. On each draw call the text is painted at textX and then
 * moved by speed, left for direction 1 and right for 2. Direction 0 paints nothing. Once the text
 * passes the middle of the clip, a second copy enters from the far edge. When the first copy
 * leaves the clip, textX jumps to where the second copy is, so the scroll wraps without a gap.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {

	private Graphics graphics;
	private int clipX;
	public int clipY;
	private int clipWidth;
	private int clipHeight;
	private int direction = 0;
	public String text;//字符串参数
	private int textX;
	private int textY;
	private int textWidth;
	private int speed;
	private int scrollOffset = 0;
	private int[] params = null;
	private Font font = null;

	/**
	 * 构造方法
	 * 
	 * @param g
	 *            绘图句柄
	 * @param t
	 *            显示的字符串
	 * @param p
	 *            传递参数
	 * @param f
	 *            显示字体
	 */
	public ScrollingText(Graphics g, String t, int[] p, Font f) {
		this.graphics = g;
		this.text = t;
		this.params = p;
		this.clipX = p[0];
		this.clipY = p[1];
		this.clipWidth = p[2];
		this.clipHeight = p[3];
		this.textX = p[4];
		this.textY = p[5];
		this.font = f;
		this.textWidth = f.stringWidth(t);
		this.direction = p[6];
		this.speed = p[7];
		// 确定显示初位置
		if (direction == 2) {
			textX -= this.textWidth;
		}

	}//ScrollingText

	/**
	 * 显示字符函数
	 */
	public final void draw() {
		// 当direction==0,直接退出
		if (direction == 0) {
			return;
		}

		// Width is measured again on every call because setText can replace the text.
		textWidth = font.stringWidth(text);
		graphics.setFont(font);
		graphics.setColor(0xFFF1BD);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
		// 位置确定
		if (direction == 1) {
			textX -= this.speed;
		} else if (direction == 2) {
			textX += this.speed;
		}

		switch (direction) {
		case 1:// 方向向左的单行滚动文字
			// Example: clip x 0, width 200, text 100 wide at textX -60. Its right edge, 40, is
			// left of the middle at 100, and 60*2 is more than 100, so the copy is drawn at 200
			// minus scrollOffset.
			if (textX + textWidth < clipX + (clipWidth / 2)) {
				if ((clipX - textX) * 2 > textWidth) {
					scrollOffset += this.speed;
					graphics.drawString(text, clipX + clipWidth - scrollOffset, textY, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (textX + textWidth < clipX) {// 文字已经完全显示在了文字框外，则表示完毕前一段文字
				// The second copy becomes the main one, and its offset starts again from 0.
				textX = clipX + clipWidth - scrollOffset;
				scrollOffset = 0;
			}
			break;
		case 2:// 方向向右的单行滚动文字
			// This mirrors the left case: the copy starts once textX is past the middle and less
			// than half the text is still inside.
			if ((textX - clipX) * 2 > clipWidth) {
				if ((clipX + clipWidth - textX) * 2 < textWidth) {
					scrollOffset += this.speed;
					graphics.drawString(text, clipX - textWidth + scrollOffset, textY, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (textX > clipX + clipWidth) {// 文字已经完全显示在了文字框外，则表示完毕前一段文字
				textX = clipX - textWidth + scrollOffset;
				scrollOffset = 0;
			}
			break;
		}// switch
	}//draw

	/**
	 * 更换显示的字符串
	 * 
	 * @param t
	 *            所要改动的字符串
	 */
	public final void setText(String t) {
		// New text restarts from the original x in params.
		this.textX = params[4];
		this.text = t;
	}//setText

}//ScrollingText
