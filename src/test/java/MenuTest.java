/*
 * Drives the main menu of the one shared game through GameHarness key presses and taps, then
 * checks the menu's public fields (currentScreen, selected, scrollOffset, rowsDrawn) and the saved
 * profile. Each test first puts the menu back on screen 0 with a chosen cursor, because the game,
 * the static currentScreen and App.profile all carry over between tests and test classes in the
 * same JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu navigation, music, options, records, help and about, from the running game. */
public class MenuTest {
	static App app;

	@BeforeClass
	public static void startGame() throws Exception {
		app = GameHarness.start();
	}

	@Test
	public void upDownMoveFireChoosesBackReturnsAndHeldKeysRepeat() throws Exception {
		MainMenuScreen menu = GameHarness.mainMenu(0);
		// -2 and 56 each move the cursor down one item, so from 0 it reaches 2. -1 and 50 each
		// move it up one.
		GameHarness.press(-2);
		GameHarness.press(56);
		assertEquals(2, menu.selected);
		GameHarness.press(-1);
		assertEquals(1, menu.selected);
		GameHarness.press(50);
		GameHarness.press(50);
		assertEquals("up from the first item wraps to the last", 6, menu.selected);

		// Five steps down from item 6 wrap through 0 and stop on item 4, the Options item that
		// fire then opens.
		for (int i = 0; i < 5; i++) {
			GameHarness.press(-2);
		}
		GameHarness.press(-5);
		assertEquals("Options opens", 6, MainMenuScreen.currentScreen);
		GameHarness.press(-7);
		assertEquals(0, MainMenuScreen.currentScreen);
		assertEquals(4, menu.selected);

		// Only the press is sent here, so the key stays down for 25 frames while the menu's
		// auto-repeat moves the cursor. Starting at 4, a single step gives 5. A result of 6 or 0
		// therefore means at least one repeat.
		synchronized (app.canvas) {
			app.canvas.keyPressed(-2);
		}
		GameHarness.frames(25);
		synchronized (app.canvas) {
			app.canvas.keyReleased(-2);
		}
		int reached = menu.selected;
		assertTrue("holding down repeats, reached " + reached, reached == 0 || reached > 5);
		GameHarness.frames(15);
		assertEquals("release stops the repeat", reached, menu.selected);
	}

	@Test
	public void tappingAnItemChoosesIt() throws Exception {
		MainMenuScreen menu = GameHarness.mainMenu(0);
		// the items start below the title at listTop + 8, one itemHeight each: Options is the fifth
		int y = menu.listTop + 8 + 4 * menu.itemHeight + menu.itemHeight / 2;
		GameHarness.tap(60, y);
		assertEquals(6, MainMenuScreen.currentScreen);
		GameHarness.tap(150, 215);
		assertEquals("a tap on the right soft key goes back", 0, MainMenuScreen.currentScreen);
	}

	@Test
	public void menuMusicPlaysAtTheSavedVolumeAndOffMutesIt() throws Exception {
		GameHarness.mainMenu(4);
		// The running game starts the menu track, not this test, so the loop polls for up to ten
		// seconds until track 0 exists.
		long end = System.currentTimeMillis() + 10000;
		while (SoundManager.getTrack(0) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		MediaController track = SoundManager.getTrack(0);
		assertNotNull(track);
		// Saved levels 0 to 3 map to player volumes 0, 30, 70 and 100. For example, a saved level
		// of 2 must give 70.
		assertEquals(new int[] {0, 30, 70, 100}[App.profile.volume], track.volume);

		// Options, Settings, Volume, Off
		GameHarness.press(-5);
		GameHarness.press(-5);
		GameHarness.press(-5);
		assertEquals(8, MainMenuScreen.currentScreen);
		// The Volume screen opens with its cursor on the saved level. Two steps up and fire then
		// choose level 0, which mutes the track instead of releasing it.
		GameHarness.press(50);
		GameHarness.press(50);
		GameHarness.press(-5);
		assertEquals(0, App.profile.volume);
		assertTrue(track.muted);
		GameHarness.frames(3);
		assertTrue("stays muted while the menu plays", track.muted);

		GameHarness.press(-5);
		assertEquals("the saved level is selected when the screen opens again", 0, app.menuScreen.selected);
		GameHarness.press(56);
		GameHarness.press(56);
		GameHarness.press(-5);
		assertEquals(2, App.profile.volume);
		assertEquals(70, track.volume);
		assertFalse(track.muted);

		GameHarness.press(-5);
		// Releasing the track and choosing a level run under one hold of the canvas lock. press
		// takes the same lock again, which works because Java locks are reentrant. One step up
		// from level 2 chooses level 1, and the profile must keep that level even with no track to
		// set.
		synchronized (app.canvas) {
			track.release();
			GameHarness.press(50);
			GameHarness.press(-5);
		}
		assertEquals("a level chosen while no music plays is kept", 1, App.profile.volume);
	}

	@Test
	public void optionsAreSavedAndShownWhenReopened() throws Exception {
		GameHarness.mainMenu(4);
		GameHarness.press(-5);
		GameHarness.press(-5);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals(9, MainMenuScreen.currentScreen);
		GameHarness.press(-2);
		GameHarness.press(-5);
		// The choice is written to the record store at once, so Profile.load already reads it back
		// as false.
		assertFalse(App.profile.tutorial);
		assertFalse(Profile.load().tutorial);
		GameHarness.press(-5);
		assertEquals(1, app.menuScreen.selected);
		GameHarness.press(-7);
		GameHarness.press(-7);

		assertEquals(6, MainMenuScreen.currentScreen);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals(11, MainMenuScreen.currentScreen);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals(2, App.profile.techLevel);
		assertEquals(2, Profile.load().techLevel);
		GameHarness.press(-5);
		assertEquals(2, app.menuScreen.selected);
	}

	@Test
	public void recordsPlaceThePlayersBestTimeAmongTheRivalsPerTrack() throws Exception {
		MainMenuScreen menu = GameHarness.mainMenu(3);
		GameHarness.press(-5);
		assertEquals(23, MainMenuScreen.currentScreen);
		GameHarness.paint();
		assertEquals("five rival times, no time of the player's yet", 5, menu.rowsDrawn);
		// A best time one below rival time index 2 of track 1 puts the player's time among the
		// rivals. Right moves to track 1, whose table then draws six rows instead of five.
		App.profile.bestTimes[1] = RaceScreen.trackRecords[1][2] - 1;
		GameHarness.press(-4);
		assertEquals(1, menu.selected);
		GameHarness.paint();
		assertEquals(6, menu.rowsDrawn);
		GameHarness.press(-3);
		GameHarness.press(-3);
		assertEquals("left from the first track goes to the sixth", 5, menu.selected);
		// bestTimes belongs to the shared profile, so the time is cleared for later tests.
		App.profile.bestTimes[1] = 0;
	}

	@Test
	public void helpAndAboutScrollWithKeysAndThePointersArrows() throws Exception {
		MainMenuScreen menu = GameHarness.mainMenu(5);
		GameHarness.press(-5);
		assertEquals(1, MainMenuScreen.currentScreen);
		assertEquals(3, menu.itemCount);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals(21, MainMenuScreen.currentScreen);
		// Painting once fills totalLines and visibleRowCount. The scroll keys and the scroll bar's
		// arrows need both values.
		GameHarness.paint();
		assertTrue(menu.totalLines > menu.visibleRowCount);
		GameHarness.press(-2);
		GameHarness.press(56);
		assertEquals(2, menu.scrollOffset);
		GameHarness.press(-1);
		assertEquals(1, menu.scrollOffset);
		GameHarness.tap(160, 90);
		assertEquals("the scroll bar's up arrow", 0, menu.scrollOffset);
		GameHarness.tap(160, 208 - Layout.softKeyHeight - 10);
		assertEquals("its down arrow", 1, menu.scrollOffset);
		GameHarness.press(-7);
		assertEquals(1, MainMenuScreen.currentScreen);

		GameHarness.mainMenu(6);
		GameHarness.press(-5);
		assertEquals(18, MainMenuScreen.currentScreen);
		assertEquals("the version from App.jad", "1.0.0", App.version);
		GameHarness.paint();
		assertTrue(menu.totalLines > 1);
	}
}
