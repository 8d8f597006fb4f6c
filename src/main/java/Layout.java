/** Layout constants of the 176-pixel-wide screens. */
public final class Layout {
	/**
	 * Pixel height of the soft-key row at the bottom of the screen.
	 */
	public static final int softKeyHeight = 17;
	public static final int lineSpacing = 0;
	/** the bottom margin under the menu lists */
	public static final int bottomMargin = 17;
}
