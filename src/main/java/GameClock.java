/** A millisecond clock that can be started, paused and set. */
public final class GameClock {
	public boolean running;
	private long base;
	private int pausedAt;

	/** Runs on from where it stands: 0 when new, the time it was paused at, or the time it was set to. */
	public final void start() {
		if (!running) {
			base = System.currentTimeMillis() - pausedAt;
			running = true;
		}
	}

	/** Milliseconds since start, less the time paused. */
	public final int now() {
		if (!running) {
			return pausedAt;
		}
		return (int) (System.currentTimeMillis() - base);
	}

	public final void set(int ms) {
		base = System.currentTimeMillis() - ms;
		pausedAt = ms;
	}

	public final void pause() {
		if (running) {
			pausedAt = now();
			running = false;
		}
	}
}
