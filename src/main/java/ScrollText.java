/*
 * Shows a block of text in a framed panel, wrapped to the panel's inner width using the font's
 * measured widths. If every line fits, render draws them still; otherwise style 0 scrolls them
 * upward inside a clip, one pixel every second call, and loops back to the first line after a
 * blank row. refresh draws the frame through GameState and then the text, all on the Graphics
 * given to the constructor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
	public char[][] 	lines; // 行数组。
	private Graphics graphic;
	private int top, left;
	private int height, width; // 该控件的范围。
	private int paddingX, paddingY; // 间隔。
	private int firstLine = 0; // 显示的第一行。
	private int totalLines, visibleLines; // 显示的行数,可见的行数

	private int lineHeight; // 行高度。
	private int nowH = 0;
	public int color;
	public Font font;
	private int style; // 滚屏风格。 0 控制滚动。
	public int scrollTick; // 滚动用的
	public GameState game = null;
	public ScrollText(Graphics graphic, int left, int top, int width, int height, int style, int paddingX, int paddingY, GameState game) {
		this.game = game;
		this.graphic = graphic;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.paddingX = paddingX; // 初始化边界
		this.paddingY = paddingY;
		this.style = style;
		font = Font.getFont(0, 0, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		// Lines that fit inside the vertical padding; e.g. height 100, paddingY 10 and line height
		// 16 give 80 / 16 = 5, and nowH then starts 20 pixels below top.
		visibleLines = (height - (paddingY << 1)) / lineHeight;


		nowH = this.top + this.paddingY // 初始化显示的 top right。
		+ (height - visibleLines * lineHeight) / 2; // 起始显示的位置。
	}

	public final void setBounds(int left, int top, int w, int h) {
		this.left = left;
		this.top = top;
		this.width = w;
		this.height = h;
		lineHeight = font.getHeight();
		visibleLines = (height - (paddingY << 1)) / lineHeight;

		nowH = this.top + this.paddingY + (height - visibleLines * lineHeight) / 2;
		System.out.println(" length =" + visibleLines + "  line =" + totalLines + "   nowh =" + nowH);

	}

	public final void setText(char[] text) {

		lines = wrapText(text);  //lines  已划分
		// Scrolling restarts from the first line of the new text.
		firstLine = 0;
		nowH = this.top + (height - visibleLines * lineHeight) / 2; // 起始显示的位置top
		visibleLines = (height - (paddingY << 1)) / lineHeight;
	}

	/**
	 * Two passes over the same width test: the first counts lines to size the array, and the
	 * second copies them. Each test measures the line up to and including the current char; the
	 * char that overflows starts the next line. Empty text gives zero lines.
	 */
	private char[][] wrapText(char[] text) // 文本自动折行处理。
	{
		char[][] wrapped = null;

		int count = 0, startPos = 0;
		for (int i = 0; i < text.length; i++) {
			if (font.charsWidth(text, startPos, i - startPos + 1) > width - (paddingX << 1)) // 等于一行占有的宽度。
			{
				count++;
				startPos = i;
				// Stepping back makes the next pass measure the overflowing char as the first of
				// the new line.
				i--;
			} else if (i == (text.length - 1)) {
				count++;
			}
		}
		totalLines = count; // 初始化允许显示的行数。
		wrapped = new char[count][];
		int pos = 0;
		int line;
		int lineStart = line = 0;
		while (pos < text.length) {
			if (font.charsWidth(text, lineStart, pos - lineStart + 1) > width - (paddingX << 1)) {
				wrapped[line] = new char[pos - lineStart];
				System.arraycopy(text, lineStart, wrapped[line], 0, pos - lineStart);
				line++;
				lineStart = pos;
				pos--;
			} else if ((text.length - 1) == pos) {
				wrapped[line] = new char[pos - lineStart + 1];
				System.arraycopy(text, lineStart, wrapped[line], 0, pos - lineStart + 1);
			}
			pos++;
		}
		return wrapped;
	}

	/** Empties the panel. */
	public final void hide() {
		setText(new char[0]);
	}

	public final void refresh() {
		drawPanel();
		render();
	}

	private void drawPanel() {
		game.drawFrame(graphic, left, top, width, height);
	}

	public final void render() {
		graphic.setColor(color);
		// When all lines fit, they are drawn once at fixed rows, with no clipping or scrolling.
		if (visibleLines >= this.totalLines) {
			for (int i = 0; i < this.totalLines; i++)
				graphic.drawChars(lines[i],
					0,
					lines[i].length,
					left + paddingX,
					nowH + i
						* lineHeight,
					0);
		} else {

			graphic.setClip(left + paddingX, top + paddingY, width - (paddingX << 1), height - (paddingY << 1));

			if (style == 0) {
				for (int i = 0; i <= (visibleLines + 1); i++) { // 打印行，最多显示多少行。
					if ((i + firstLine) < totalLines) {
						graphic.drawChars(lines[i + firstLine],
							0,
							lines[i + firstLine].length,
							left + paddingX,
							nowH + i * lineHeight,
							0);
					} else if ((i + firstLine) > totalLines) {
						graphic.drawChars(lines[i + firstLine
							- totalLines
							- 1],
							0,
							lines[i + firstLine
									- totalLines - 1].length,
							left + paddingX,
							nowH + i
								* lineHeight,
							0);
					}
				}
				scrollTick++; // 为了放慢移动速度以及可视范围。
				// scrollTick alternates 1, 0, 1, 0, so nowH drops one pixel every other call.
				scrollTick &= 1;
				nowH -= scrollTick;
				// Once the top row has moved a full line height above the inner top, the next line
				// becomes the first row and nowH snaps back.
				if ((firstLine < totalLines) && (nowH <= (top + paddingY - lineHeight))) {

					firstLine++;
					nowH = top + paddingY; // 若移动到范围的 最顶部
				} else if ((firstLine == totalLines) && (nowH <= top + paddingY - lineHeight)) { // 说明最后一行已经打印了。
					firstLine = 0; // 重新开始打印。
					nowH = top + paddingY;
				}
			}
			// The clip is restored to the full screen size from GameState.
			graphic.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		}
	}
}
