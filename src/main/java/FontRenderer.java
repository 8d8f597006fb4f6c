import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A bitmap font: one image, a strip of equal glyph cells in the order of its kind's characters. */
public final class FontRenderer {
	/** glyphs of each kind: 0 debug text, 2 level bar ticks, 3 prices */
	public static final String[] charsets = {
		" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~",
		"",
		"0123",
		"$0123456789"
	};

	public Image image;
	public String chars;
	public int cellWidth;
	public int cellHeight;

	public FontRenderer(String imagePath, int kind) {
		image = ImageLoader.loadImage(imagePath);
		chars = charsets[kind];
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
