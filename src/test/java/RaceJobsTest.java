/*
 * Plays whole races through the running game. start goes from the menu into a race and past its
 * start sequence, and hold and press drive the race through canvas keys. finish moves the player's
 * car so that its next crossing of the line ends the race, and toMenu leaves the results screen.
 * All tests share one game, so start first leaves any race still on screen.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

import org.junit.Test;

/** The race as a player meets it, from the menu (MainMenuScreen.unloadScene, as its items call it) in the headless host. */
public class RaceJobsTest {
	static App app;

	/**
	 * GameHarness.press releases a key at once. Here the key stays down for the given number of
	 * frames, so the game sees it held.
	 */
	static void hold(int key, int frames) throws Exception {
		synchronized (app.canvas) {
			app.canvas.keyPressed(key);
		}
		GameHarness.frames(frames);
		synchronized (app.canvas) {
			app.canvas.keyReleased(key);
		}
	}

	/** Starts a race from the menu and waits until the start lights are over. */
	static RaceScreen start(int mode, int track, boolean tutorial) throws Exception {
		app = GameHarness.start();
		if (app.raceScreen != null && app.screen == app.raceScreen) {
			synchronized (app.canvas) {
				app.raceScreen.exitRace();
			}
		}
		for (int i = 0; i < 100 && !(app.screen instanceof MainMenuScreen); i++) {
			GameHarness.frames(5);
		}
		synchronized (app.canvas) {
			App.profile.tutorial = tutorial;
			app.raceSetup.mode = mode;
			// unloadScene switches to the title screen before returning. The race screen and its
			// intro follow over later frames, and the menu screen is set to null in the meantime.
			app.menuScreen.unloadScene(track);
			assertSame(app.titleScreen, app.screen);
		}
		for (int i = 0; i < 300 && (app.screen != app.raceScreen || app.raceScreen.introStep < 46); i++) {
			GameHarness.frames(1);
		}
		assertNull(app.menuScreen);
		RaceScreen race = app.raceScreen;
		if (tutorial) {
			// With the tutorial on, the race first waits with the controls shown, and the right
			// soft key dismisses them.
			assertTrue(race.waiting && race.controlsShown);
			GameHarness.press(-7);
		}
		// racing stays true through the start sequence. Once it ends, the race timer must be
		// running and the race no longer waiting.
		for (int i = 0; i < 400 && race.racing; i++) {
			GameHarness.frames(1);
		}
		assertTrue(RaceScreen.timerActive && !race.waiting);
		return race;
	}

	/** Puts the player's car, still behind the start line, the race's laps further on, and drives over the line. */
	static void finish(RaceScreen race) throws Exception {
		synchronized (app.canvas) {
			// A negative dist means the car has not yet crossed the start line. For example, 3
			// laps of 500 added to -1 give 1499, so the car's next crossing completes every lap.
			assertTrue(race.carSim.cars[0].dist < 0.0F);
			race.carSim.cars[0].dist += race.lapCount * race.environment.trackLength;
		}
		// -1 is the throttle here. It is held in bursts of ten frames, at most ten times, until
		// the simulation reports the race over.
		for (int i = 0; i < 10 && race.carSim.isRaceRunning(); i++) {
			hold(-1, 10);
		}
		GameHarness.frames(3);
		assertFalse(race.carSim.isRaceRunning());
		assertTrue(race.showResults);
	}

	static void toMenu(RaceScreen race) throws Exception {
		GameHarness.press(-5);
		GameHarness.frames(10);
		assertSame(app.menuScreen, app.screen);
		assertNull(race.carSim);
	}

	@Test
	public void quickRaceLoadsDrivesAndEnds() throws Exception {
		// raceSetup.mode 4 on track 8 gives gameMode 4 with six cars, and the best lap of this
		// track is saved under bestTimes index 3.
		RaceScreen race = start(4, 8, true);
		assertEquals(4, race.gameMode);
		assertEquals(6, race.carSim.carCount);
		assertEquals(8, race.trackId);
		RotationImageCache wheels = race.renderer;
		synchronized (app.canvas) {
			wheels.prepare(new Group(), new Camera(), new Camera(), wheels.yawAngles, wheels.pitchAngles, 5, 5);
			while (wheels.renderNextFrame()) {
			}
		}
		// renderNextFrame is called until it returns false. After that, a wheel frame for these
		// angles must exist.
		assertNotNull("the wheel frames can be made again", wheels.getFrameForAngle(9.5F, 36.0F));
		// driving: throttle, steering, camera, timer
		int t0 = race.raceTimer;
		hold(-1, 30);
		assertTrue("speed " + race.carSim.getSpeed(0) + " " + race.carSim.idleTicks + " " + race.crashed + " " + race.waiting + " " + race.carSim.crashState, race.carSim.getSpeed(0) > 1.0F && race.carSim.getGear() >= 2);
		float heading = race.carSim.getHeading(0);
		hold(-3, 5);
		assertTrue(race.carSim.getHeading(0) != heading);
		GameHarness.press(35);
		assertEquals(3, RaceScreen.cameraMode);
		GameHarness.press(35);
		assertTrue(race.raceTimer > t0 + 500);
		int money = App.profile.money;
		// Pause, two steps down and fire choose restart. Up and fire then answer Yes, which puts
		// the car back behind the line at rest.
		GameHarness.press(-6); // pause, restart: Yes
		assertTrue(race.waiting);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-5);
		GameHarness.press(-1);
		GameHarness.press(-5);
		assertTrue(race.carSim.cars[0].dist < 0.0F && race.carSim.getSpeed(0) == 0.0F);
		for (int i = 0; i < 400 && race.racing; i++) {
			GameHarness.frames(1);
		}
		finish(race);
		assertEquals(App.profile.bestTimes[3], race.carSim.getBestLap(0));
		assertEquals(money + 1800, App.profile.money);
		assertEquals(App.profile.money, Profile.load().money);
		toMenu(race);
	}

	@Test
	public void pauseMenuSoundLevelControlsAndQuit() throws Exception {
		RaceScreen race = start(4, 5, false);
		GameHarness.press(-6);
		GameHarness.press(-2);
		int level = App.profile.volume;
		GameHarness.press(-4);
		assertEquals((level + 1) % 4, Profile.load().volume);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertTrue(race.controlsShown);
		GameHarness.press(-7);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertTrue(race.quitConfirm);
		GameHarness.press(-5);
		GameHarness.frames(10);
		assertSame(app.menuScreen, app.screen);
	}

	@Test
	public void careerRacePlacesAndPrize() throws Exception {
		app = GameHarness.start();
		App.profile.difficulty = 1;
		App.profile.currentRace = 0;
		RaceScreen race = start(3, RaceScreen.careerTracks[0], false);
		assertEquals(3, race.gameMode);
		int money = App.profile.money;
		finish(race);
		int place = race.placeResults[0];
		toMenu(race);
		assertEquals(1, App.profile.currentRace);
		assertEquals(place, App.profile.raceResults[0][0]);
		// The prize is read at place minus one, so second place reads season1Prizes[1], and
		// bonusAmount is added to it.
		assertEquals(money + RaceScreen.season1Prizes[place - 1] + race.bonusAmount, App.profile.money);
	}

	@Test
	public void challengeRewardPaidOnceAndPointerTaps() throws Exception {
		// raceSetup.mode 4 on track 3 gives gameMode 2 with the player's car alone on the track.
		RaceScreen race = start(4, 3, false);
		assertEquals(2, race.gameMode);
		assertEquals(1, race.carSim.carCount);
		GameHarness.tap(88, 100); // a tap on the race pauses it; a tap on Continue resumes
		assertTrue(race.waiting);
		GameHarness.tap(88, 58);
		assertFalse(race.waiting);
		int money = App.profile.money;
		finish(race);
		assertEquals(600, App.profile.modeRewards[2]);
		assertEquals(money + 600, App.profile.money);
		assertEquals(race.targetScore, App.profile.challengeScores[2]);
		GameHarness.tap(88, 140); // Retry, then Yes
		assertEquals(1, race.menuCursor);
		GameHarness.tap(30, 58);
		GameHarness.press(-1);
		GameHarness.press(-5);
		assertTrue(race.carSim.isRaceRunning());
		for (int i = 0; i < 400 && race.racing; i++) {
			GameHarness.frames(1);
		}
		finish(race);
		// The reward of 600 is paid on the first finish only. After Retry, the second finish
		// leaves rewardPoints at 0 and the money unchanged.
		assertEquals(0, race.rewardPoints);
		assertEquals(money + 600, App.profile.money);
		toMenu(race);
	}
}
