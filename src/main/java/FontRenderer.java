import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A bitmap font: one image, a strip of equal glyph cells in the order of its kind's characters. */
public final class FontRenderer {
	/** the debug font's glyphs: printable ASCII */
	public static final String ascii =
		" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

	public Image image;
	public String chars;
	public int cellWidth;
	public int cellHeight;

	public FontRenderer(String imagePath, int kind) {
		image = ImageLoader.loadImage(imagePath);
		// kind 2: the upgrade level bar's ticks, 3: prices, 0: debug text
		chars = kind == 2 ? "0123" : kind == 3 ? "$0123456789" : ascii;
		if (image != null) {
			cellWidth = image.getWidth() / chars.length();
			cellHeight = image.getHeight();
		}
	}

	/** Draws the text's glyphs left to right from (x, y); characters the font lacks are skipped. */
	public final void draw(Graphics g, String text, int x, int y) {
		if (image == null) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		for (int i = 0; i < text.length(); i++) {
			int cell = chars.indexOf(text.charAt(i));
			if (cell >= 0) {
				g.clipRect(x, y, cellWidth, cellHeight);
				g.drawImage(image, x - cell * cellWidth, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipW, clipH);
			}
			x += cellWidth;
		}
	}

	public final int measure(String text) {
		return text.length() * cellWidth;
	}
}
