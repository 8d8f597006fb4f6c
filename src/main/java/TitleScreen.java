import javax.microedition.lcdui.Graphics;

/** SHELL until the race issue lands. */
public final class TitleScreen implements Screen {
	public App app;
	public TitleScreen(App pApp) { app = pApp; }
	public final void prepare() {}
	public void reset() {}
	public final void paint(Graphics g) {}
}
