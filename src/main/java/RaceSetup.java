/** What the menu chose for the next race. */
public final class RaceSetup {
	/** 0-2 challenges, 3 career, 4 quick race */
	public int mode;
	/** 1-9 */
	public int trackId;
}
