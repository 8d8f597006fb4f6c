import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game as a player does (App in MicroEmulator, headless) and drives it as the canvas would. */
public final class GameHarness {
	public static App app;

	/** The running game past its intro (skipped with the left soft key). */
	public static App start() throws Exception {
		launch();
		// Presses the left soft key at most 100 times, two frames apart, until the intro ends.
		for (int i = 0; i < 100 && !app.introFinished; i++) {
			press(-6);
			frames(2);
		}
		frames(2);
		return app;
	}

	/** The game started once per test JVM, with its record store in memory. */
	public static synchronized App launch() throws Exception {
		// Synchronized and null-checked, so one host runs per JVM and every test shares the same
		// app and in-memory store.
		if (app == null) {
			Thread host = new Thread() {
				public void run() {
					Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "App.jad", "App"});
				}
			};
			// A daemon thread, so the host does not keep the JVM alive after the tests.
			host.setDaemon(true);
			host.start();
			// Waits at most 20 seconds for the app and its first screen; after that, app may still
			// be null.
			long end = System.currentTimeMillis() + 20000;
			while ((App.instance == null || App.instance.screen == null) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			app = App.instance;
		}
		return app;
	}

	/** The main menu shown afresh, with the cursor on the item, painted once. */
	public static MainMenuScreen mainMenu(int item) throws InterruptedException {
		// Holds the canvas lock, as every call into the game here does.
		synchronized (app.canvas) {
			app.menuScreen.setScreen(0, item);
		}
		frames(2);
		return app.menuScreen;
	}

	public static void press(int key) {
		synchronized (app.canvas) {
			// Pressed and released at once, so no key stays held and nothing repeats.
			app.canvas.keyPressed(key);
			app.canvas.keyReleased(key);
		}
	}

	public static void tap(int x, int y) {
		synchronized (app.canvas) {
			app.canvas.pointerPressed(x, y);
			app.canvas.pointerReleased(x, y);
		}
	}

	/** Paints one frame of the current screen off screen. */
	public static void paint() {
		synchronized (app.canvas) {
			// Paints into a new image of the screen's size, so drawing state such as rowsDrawn is
			// updated without waiting for a frame.
			app.canvas.paint(Image.createImage(App.screenWidth, App.screenHeight).getGraphics());
		}
	}

	/** Lets the canvas paint a few frames. */
	public static void frames(int count) throws InterruptedException {
		// With a frameTime of 50 ms, frames(2) sleeps 120 ms.
		Thread.sleep(count * (GlRenderer.frameTime + 10));
	}
}
