import javax.microedition.lcdui.Graphics;

/**
 * The loading screen: builds the race the menu chose (app.raceSetup) a step a frame, with a progress
 * bar, and shows it when it is ready.
 */
public final class TitleScreen implements Screen {
	/** laps of a race, and of a challenge */
	public static final int raceLaps = 3;
	public static final int challengeLaps = 1;

	public App app;
	public RaceScreen raceScreen;
	/** 0 make the race screen, 1 its wheel frames, 2 the track, 3 the race, 4 the cars, 5 done */
	public int phase;
	public int stepsDone;
	public int stepsTotal;

	public TitleScreen(App pApp) {
		app = pApp;
	}

	/** Starts building the race app.raceSetup describes. */
	public final void prepare() {
		phase = 0;
		stepsDone = 0;
		stepsTotal = 1;
		raceScreen = null;
		if (App.flagScreenImage == null) {
			App.flagScreenImage = ImageLoader.loadImage("/menu/flagscreen.png");
		}
	}

	public void reset() {
		app.setSoftKeys(0, 0);
	}

	public final void paint(Graphics g) {
		int w = App.screenWidth;
		int h = App.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (App.flagScreenImage != null) {
			g.drawImage(App.flagScreenImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		// Two lines of text sit above the bar, which is 30 pixels from the bottom.
		int textY = h - 40 - 2 * app.textFont.height;
		app.drawText(App.texts[144], textY, app.textFont.font, 0xFFFFFF);
		app.drawText(App.texts[145], textY + app.textFont.height, app.textFont.font, 0xFFC600);
		int barW = w - 40;
		g.setColor(0x7F6200);
		g.drawRect(20, h - 30, barW, 8);
		g.setColor(0xFFC600);
		// stepsTotal starts at 1, so this never divides by zero. With w 176, 3 steps done of 12
		// gives (136 - 3) * 3 / 12 = 33 pixels.
		g.fillRect(22, h - 28, (barW - 3) * stepsDone / stepsTotal, 5);
		try {
			// Building runs inside paint, one step per frame, after the bar is drawn. A step that
			// throws is logged and leaves the phase unchanged, so the next frame runs that step
			// again.
			step();
		} catch (Throwable e) {
			DeviceUtil.log("TitleScreen.step " + phase, e);
		}
	}

	/** One step of building the race. */
	private void step() {
		switch (phase) {
			case 0:
				// The menu is dropped and memory freed before the race screen is made.
				app.menuScreen = null;
				App.freeMemory();
				raceScreen = new RaceScreen(app);
				int trackId = app.raceSetup.trackId;
				// Tracks 1 to 3 are the challenges: their mode is trackId - 1 (0 to 2) and they
				// run one lap. Other tracks keep the menu's mode and run three laps.
				raceScreen.gameMode = trackId <= 3 ? trackId - 1 : app.raceSetup.mode;
				raceScreen.trackId = trackId;
				raceScreen.lapCount = trackId <= 3 ? challengeLaps : raceLaps;
				app.raceScreen = raceScreen;
				// For example, a career race (mode 3) with 10 wheel frames left gives 4 + 10 + 6 =
				// 20.
				stepsTotal = 4 + raceScreen.renderer.remainingFrames() + (raceScreen.gameMode == 3 ? 6 : 1);
				phase = 1;
				break;
			case 1:
				// Ends when no frame is rendered or none remain.
				if (!raceScreen.renderer.renderNextFrame() || raceScreen.renderer.remainingFrames() == 0) {
					phase = 2;
				}
				break;
			case 2:
				raceScreen.initRace();
				phase = 3;
				break;
			case 3:
				raceScreen.startRaceSession();
				phase = 4;
				break;
			case 4:
				// spawnCars is called once a frame until it returns false.
				if (!raceScreen.spawnCars()) {
					phase = 5;
				}
				break;
			default:
				// This phase adds no step.
				app.showScreen(raceScreen);
				return;
		}
		stepsDone++;
	}
}
