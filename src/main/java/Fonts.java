import javax.microedition.lcdui.Font;

/** A host font the game draws text with, and its metrics. */
public final class Fonts {
	public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public Font font;
	public int height;
	public int lineHeight;

	public Fonts(Font pFont) {
		font = pFont;
		height = pFont.getHeight();
		lineHeight = height + Layout.lineSpacing;
	}
}
