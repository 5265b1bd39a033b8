/*
 * Rules screen. The constructor runs the rules text through wrapText and layoutText, which fill
 * the static lineBounds, lineCount and linesPerPage. keyPressed uses these to keep scrollOffset
 * between 0 and lineCount minus linesPerPage, then repaints. paint draws seven fixed strings
 * centred at x 120, 20 pixels apart from y 50. All layout state is static, so every instance
 * shares it and each new instance resets it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RulesCanvas extends Canvas {
	public final static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static int scrollbarWidth = 8;
	private static int padding = 7;
	private final static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private final static int lineHeight = (textFont.getHeight());
	private static int maxLineWidth;
	private static int maxTextWidth;
	public static int scrollOffset;
	private static int lineCount;
	private static int linesPerPage = 0;
	private static int[] lineBounds = null;

	public RulesCanvas(final int x, final int y, int maxWidth, int maxHeight, int index, int offset) {
		super();
		wrapText("【游戏规则】：将游戏画面中的2个相同图案连接起来，连接线不多于3条直线，即可将对子成功消除。\n"
				+ "【胜利条件】：将棋盘上的对子全部消除掉，判定为当前关胜利。", x, y, maxWidth, maxHeight, 0, 0xffffff, 0x000000, true);
	}//RulesCanvas

	public final void keyPressed(int keyCode) {
		// Math.abs makes key codes 1 and -1 scroll up and 2 and -2 scroll down.
		switch (Math.abs(keyCode)) {
		case 1://上
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			break;
		case 2://下
			// Keeps the last page full: with 12 lines and 8 per page, scrollOffset stops at 4.
			if (scrollOffset + linesPerPage < lineCount) {
				scrollOffset++;
			}
			break;

		}
		repaint();
	}//keyPressed

	public final void keyReleased(int keyCode) {
	}//keyReleased

	public final void paint(Graphics g) {
		drawRules(g);
	}//paint

	/**
	 * If the text needs more lines than one page holds, the layout is redone scrollbarWidth pixels
	 * narrower, which leaves room for a scrollbar.
	 */
	private static void wrapText(String line, final int x, final int y, int maxWidth, int maxHeight, int lineGap, final int lineColor, final int textColor,
			boolean scrollbar) {
		layoutText(line, x, y, maxWidth, maxHeight, lineGap, lineColor, textColor);
		if (scrollbar && linesPerPage < lineCount) {
			layoutText(line, x, y, maxWidth - scrollbarWidth, maxHeight, lineGap, lineColor, textColor);
		}
	}//wrapText

	/**
	 * Breaks text into [start, end) pairs in lineBounds and resets the page state and
	 * scrollOffset, and sets lineCount. The pairs go through a data stream first
	 * because the number of lines is not known in advance.
	 */
	private static void layoutText(String line, final int textXPos, final int textYPos, int maxWidth, int maxHeight, int lineGap, final int lColor,
			final int tColor) {

		maxLineWidth = maxWidth;
		maxTextWidth = 0;
		lineCount = 0;
		scrollOffset = 0;
		//每页可显示的行数
		linesPerPage = maxHeight / (lineHeight + lineGap);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		//当前行宽度
		int newLineWidth = 0;
		//行开始标记
		int lineStart = 0;
		int lineEnd = 0;
		//单个字符的宽度
		int charSize = 0;
		char currChar;
		try {
			while (lineEnd < line.length()) {
				charSize = textFont.charWidth(line.charAt(lineEnd));
				boolean forcedBreak = false;

				currChar = line.charAt(lineEnd);
				if (currChar == '\n' || currChar == '\r') {

					forcedBreak = true;
				}

				//字符累加判断
				newLineWidth += charSize;
				// A character fits if the running width including it stays within maxLineWidth.
				// Otherwise lineEnd is not advanced, so that character starts the next line.
				if (newLineWidth <= maxLineWidth && !forcedBreak) {
					lineEnd++;
				} else {
					//新行，写入行对
					dos.writeInt(lineStart);
					if (forcedBreak) {
						// A forced line ends just before the newline, and the newline itself is
						// then skipped.
						dos.writeInt(lineEnd);
						lineEnd++;
						if (lineEnd < line.length()) {
							//判断新行的开头是否为换行标记
							char nextChar = line.charAt(lineEnd);
							// A CR LF or LF CR pair counts as one break, while two identical
							// newlines in a row give an empty line.
							if ((currChar != nextChar) && (nextChar == '\r' | nextChar == '\n')) {
								lineEnd++;
							}
						}
					} else {
						//不换行
						newLineWidth -= charSize;
						dos.writeInt(lineEnd);
					}
					if (newLineWidth > maxTextWidth) {
						maxTextWidth = newLineWidth;
					}
					newLineWidth = 0;
					lineStart = lineEnd;

				}
			}
			// Text left after the last break becomes the final line. A trailing newline adds no
			// empty line, because the width was reset to 0.
			if (newLineWidth > 0) {
				dos.writeInt(lineStart);
				dos.writeInt(line.length());

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		//读取行对
		byte[] lineData = baos.toByteArray();
		// Each int takes 4 bytes, so this array holds two ints per line.
		lineBounds = new int[lineData.length / 4];
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(lineData));
		try {
			for (int i = 0; i < lineData.length / 4; i++) {
				lineBounds[i] = dis.readInt();
			}
			lineCount = lineBounds.length / 2;
		} catch (Exception e) {
			// If reading fails, lineBounds becomes null and lineCount stays 0.
			lineBounds = null;
		}

		// With no text the width is 0, and here the text width falls back to, or is capped at, the
		// line width.
		if (maxTextWidth == 0 || maxTextWidth > maxLineWidth) {
			maxTextWidth = maxLineWidth;
		}

	}//layoutText

	private static void drawRules(final Graphics g) {
		g.setColor(255, 255, 255);
		g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		g.drawString("【游戏规则】：将游戏", 120, 50, Graphics.HCENTER | Graphics.TOP);
		g.drawString("画面中的2个相同图案", 120, 70, Graphics.HCENTER | Graphics.TOP);
		g.drawString("连接起来，连接线不多", 120, 90, Graphics.HCENTER | Graphics.TOP);
		g.drawString("于3条直线成功消除.", 120, 110, Graphics.HCENTER | Graphics.TOP);
		g.drawString("【胜利条件】：将棋盘", 120, 130, Graphics.HCENTER | Graphics.TOP);
		g.drawString("上的对子全部消除掉，", 120, 150, Graphics.HCENTER | Graphics.TOP);
		g.drawString("判定为当前关胜利。", 120, 170, Graphics.HCENTER | Graphics.TOP);
	}//drawRules

}//RulesCanvas
