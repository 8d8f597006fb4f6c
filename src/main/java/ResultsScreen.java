import javax.microedition.lcdui.Graphics;

/** SHELL until the season-results issue lands. */
public final class ResultsScreen implements Screen {
	public ResultsScreen(App app, int season, int rank, RaceScreen raceScreen) {}
	public void reset() {}
	public final void paint(Graphics g) {}
	public final void handleKey(int key) {}
}
