/*
 * Drives the game's display and input: start() launches a thread that, while running and not
 * suspended, repaints, waits for that paint to finish, then sleeps out the rest of a 30 ms frame.
 * paint and the key and pointer callbacks are synchronized on the canvas, so a frame and an input
 * event never overlap. Each reads app.screen and hands the call to that screen's type; other
 * screens get nothing. hideNotify and showNotify set DeviceUtil.suspended, which halts repainting
 * and is what isMuted reports.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's full-screen Canvas: its thread repaints the current screen, and it hands keys and pointer events on. */
public final class GlRenderer extends Canvas implements Runnable {
	/** milliseconds a frame at most */
	public static final int frameTime = 30;
	/** the keys pressed since the last reset, by code + 128 */
	private static boolean[] held = new boolean[256];

	public App app;
	private Thread thread;
	private volatile boolean running;

	public GlRenderer(App pApp) {
		app = pApp;
		setFullScreenMode(true);
	}

	/** Forgets the keys held, so that their release reaches no screen shown since. */
	public static final void resetKeys() {
		for (int i = 0; i < held.length; i++) {
			held[i] = false;
		}
	}

	/** Sound stays off while the game is paused or hidden. */
	public static final boolean isMuted() {
		return DeviceUtil.suspended;
	}

	public final void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void stop() {
		running = false;
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!DeviceUtil.suspended) {
				repaint();
				serviceRepaints();
			}
			// What is left of the frame, slept at least 5 ms: a 22 ms paint leaves 8 ms, a 27 ms
			// paint leaves 3, so 5 is slept.
			long rest = frameTime - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected final synchronized void paint(Graphics g) {
		// The frame's Graphics goes into app.g before any screen draws.
		app.g = g;
		// The clip spans the whole screen first, so the black fill clears all of it whatever clip
		// was left behind.
		g.setClip(0, 0, App.screenWidth, App.screenHeight);
		Screen screen = app.screen;
		g.setColor(0);
		g.fillRect(0, 0, App.screenWidth, App.screenHeight);
		try {
			if (screen instanceof UpgradeMenu) {
				((UpgradeMenu) screen).paintMenu(g);
			} else if (screen instanceof RaceScreen) {
				((RaceScreen) screen).paint(g);
			} else if (screen instanceof TitleScreen) {
				((TitleScreen) screen).paint(g);
			} else if (screen instanceof ResultsScreen) {
				((ResultsScreen) screen).paint(g);
			}
		} catch (Throwable err) {
			// A screen's paint error is logged rather than thrown out of paint.
			DeviceUtil.log("GlRenderer.paint", err);
		}
	}

	private static int slot(int keyCode) {
		// Maps codes -128..127 onto 0..255; the code -6 lands in slot 122, and codes outside that
		// range wrap, so -127 and 129 share slot 1.
		return (keyCode + 128) & 0xFF;
	}

	protected final synchronized void keyPressed(int keyCode) {
		// Recorded before dispatch, so keyReleased can tell this press was seen.
		held[slot(keyCode)] = true;
		Screen screen = app.screen;
		if (screen instanceof UpgradeMenu) {
			UpgradeMenu menu = (UpgradeMenu) screen;
			// The menu gets each press twice, onSelect first and then handleKey.
			menu.onSelect(keyCode);
			menu.handleKey(keyCode);
		} else if (screen instanceof RaceScreen) {
			((RaceScreen) screen).handleKey(keyCode);
		} else if (screen instanceof ResultsScreen) {
			((ResultsScreen) screen).handleKey(keyCode);
		}
	}

	protected final synchronized void keyReleased(int keyCode) {
		// A release whose press came before the last resetKeys, or never arrived, is dropped.
		if (!held[slot(keyCode)]) {
			return;
		}
		held[slot(keyCode)] = false;
		Screen screen = app.screen;
		if (screen instanceof UpgradeMenu) {
			((UpgradeMenu) screen).onCancel(keyCode);
		} else if (screen instanceof RaceScreen) {
			((RaceScreen) screen).releaseKey(keyCode);
		}
	}

	protected final synchronized void pointerPressed(int x, int y) {
		Screen screen = app.screen;
		if (screen instanceof UpgradeMenu) {
			((UpgradeMenu) screen).selectAt(x, y);
		} else if (screen instanceof RaceScreen) {
			((RaceScreen) screen).handlePointerPress(x, y);
		}
	}

	protected final synchronized void pointerDragged(int x, int y) {
		if (app.screen instanceof UpgradeMenu) {
			((UpgradeMenu) app.screen).hoverAt(x, y);
		}
	}

	/** The end of a tap: a menu item or a race-menu item is activated. */
	protected final synchronized void pointerReleased(int x, int y) {
		Screen screen = app.screen;
		if (screen instanceof UpgradeMenu) {
			((UpgradeMenu) screen).onPointerClick(x, y);
		} else if (screen instanceof RaceScreen) {
			((RaceScreen) screen).handlePointerRelease(x, y);
			((RaceScreen) screen).handlePointerDrag(x, y);
		} else if (screen instanceof ResultsScreen) {
			((ResultsScreen) screen).handleKey(-5);
		}
	}

	protected final void hideNotify() {
		DeviceUtil.suspended = true;
	}

	protected final void showNotify() {
		DeviceUtil.suspended = false;
	}
}
