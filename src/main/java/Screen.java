/** A screen the game shows: the menu, the loading screen, the race, the season results. */
public interface Screen {
	public void reset();
}
