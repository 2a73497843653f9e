import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextLine
{
	public int width;
	public int color;
	public String[] lines;

	/**
	 * Text is wrapped once, here, to width using the given font.
	 */
	public TextLine(String text, int color, int width, Font font)
	{
		this.width = width;
		this.lines = UiUtil.wrapTextLines(text, font, this.width, "\n");
		this.color = color;
	}

	public final int draw(Graphics graphics, int startX, int startY, int anchor)
	{
		graphics.setColor(this.color);
		// Drawing always uses largeFont, so wrapping matches only when the construction font was
		// the same. It returns total height, e.g. 3 lines × 16 px = 48.
		graphics.setFont(UiUtil.largeFont);
		for (int i = 0; i < this.lines.length; i++) {
			graphics.drawString(this.lines[i], startX, startY + i * graphics.getFont().getHeight(), anchor);
		}
		return this.lines.length * graphics.getFont().getHeight();
	}
}
