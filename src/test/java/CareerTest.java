/*
 * Drives the career menu through GameHarness key presses and checks three things after each step:
 * MainMenuScreen.currentScreen, the live App.profile, and the profile read back with Profile.load.
 * Reading it back proves each change was saved as well as set. Each test starts from a fresh
 * harness and seeds the profile fields it needs before opening main menu entry 1.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The career menu: difficulty, upgrades, statistics and reset. */
public class CareerTest {
	App app;

	/**
	 * Runs before each test and gives the driver a name six characters long, padded with spaces
	 * like Profile's default.
	 */
	@Before
	public void namedDriver() throws Exception {
		app = GameHarness.start();
		App.profile.hasName = true;
		App.profile.playerName = "ALEX  ".toCharArray();
	}

	@Test
	public void difficultyIsAskedOnceBeforeTheFirstCareerRace() throws Exception {
		// -1 is the profile's value for not chosen, so entering the career first shows screen 10;
		// once a choice is made, a second entry goes straight to screen 3.
		App.profile.difficulty = -1;
		GameHarness.mainMenu(1);
		GameHarness.press(-5);
		assertEquals(10, MainMenuScreen.currentScreen);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals(2, App.profile.difficulty);
		// Profile.load reads the record store, so this checks that the choice was saved.
		assertEquals(2, Profile.load().difficulty);
		assertEquals(17, MainMenuScreen.currentScreen);
		GameHarness.mainMenu(1);
		GameHarness.press(-5);
		assertEquals("not asked again", 3, MainMenuScreen.currentScreen);
	}

	@Test
	public void anUpgradeTakesItsPriceAndRaisesTheLevel() throws Exception {
		App.profile.difficulty = 1;
		App.profile.money = 2000;
		App.profile.chassisLevel = 1;
		GameHarness.mainMenu(1);
		GameHarness.press(-5);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals(12, MainMenuScreen.currentScreen);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals("chassis: confirm", 14, MainMenuScreen.currentScreen);
		GameHarness.press(-5);
		// The price taken is chassisPrices[2], the level being bought from level 1.
		assertEquals(2000 - MainMenuScreen.chassisPrices[2], App.profile.money);
		assertEquals(2, App.profile.chassisLevel);
		assertEquals(2, Profile.load().chassisLevel);
		assertEquals(12, MainMenuScreen.currentScreen);
		assertEquals("back on the chassis", 1, app.menuScreen.selected);

		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals("tyres: confirm", 15, MainMenuScreen.currentScreen);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals("No keeps the money", 2000 - MainMenuScreen.chassisPrices[2], App.profile.money);
		assertEquals(0, App.profile.tyreLevel);
	}

	@Test
	public void aLevelAtFiveOrAPriceAboveTheMoneyCannotBeBought() throws Exception {
		// The engine is at level 5, and the money is one below tyrePrices[3], the price of the
		// next tyre level.
		App.profile.difficulty = 1;
		App.profile.engineLevel = 5;
		App.profile.tyreLevel = 2;
		App.profile.money = MainMenuScreen.tyrePrices[3] - 1;
		GameHarness.mainMenu(1);
		GameHarness.press(-5);
		GameHarness.press(-2);
		GameHarness.press(-5);
		GameHarness.press(-5);
		assertEquals(12, MainMenuScreen.currentScreen);
		// The frames let the menu refresh its soft keys before leftSoftKey is read.
		GameHarness.frames(2);
		assertEquals("no Select on a full level", 0, app.leftSoftKey);
		GameHarness.press(50);
		GameHarness.press(-5);
		assertEquals(12, MainMenuScreen.currentScreen);
		assertEquals(2, App.profile.tyreLevel);
		// The money now equals the price exactly, and the confirm screen opens, so an equal sum is
		// enough.
		App.profile.money++;
		GameHarness.press(-5);
		assertEquals(15, MainMenuScreen.currentScreen);
	}

	@Test
	public void statisticsPagesFollowTheSeasonsRun() throws Exception {
		App.profile.difficulty = 1;
		// With races 0..6 run and six races a season, as ResultsScreen counts them, season 2 holds
		// only race 6, hence one row on its page.
		App.profile.currentRace = 7;
		for (int driver = 0; driver < 6; driver++) {
			for (int race = 0; race < 7; race++) {
				// (driver + race) % 6 + 1 gives every race six different places; race 0 gives
				// drivers 0..5 the places 1..6.
				App.profile.raceResults[driver][race] = (driver + race) % 6 + 1;
			}
		}
		GameHarness.mainMenu(1);
		GameHarness.press(-5);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals(24, MainMenuScreen.currentScreen);
		MainMenuScreen menu = app.menuScreen;
		assertEquals("the last race's standings first", 1, menu.selected);
		GameHarness.paint();
		assertEquals(6, menu.rowsDrawn);
		int[] pages = new int[5];
		for (int i = 0; i < 5; i++) {
			GameHarness.press(-4);
			pages[i] = menu.selected;
		}
		// The pages start at 1, and after page 4 they wrap back to 0.
		assertArrayEquals("two seasons begun: pages up to season 2", new int[] {2, 3, 4, 0, 1}, pages);
		GameHarness.press(-3);
		assertEquals(0, menu.selected);
		GameHarness.press(-3);
		assertEquals(4, menu.selected);
		GameHarness.paint();
		assertEquals("season 2 has one race run", 1, menu.rowsDrawn);
	}

	@Test
	public void resetCareerKeepsTheSettingsAndAsksForANewName() throws Exception {
		// Volume, techLevel and tutorial are set here so the test can show that the reset leaves
		// them untouched.
		App.profile.difficulty = 0;
		App.profile.money = 900;
		App.profile.currentRace = 4;
		App.profile.engineLevel = 3;
		App.profile.volume = 1;
		App.profile.techLevel = 2;
		App.profile.tutorial = false;
		GameHarness.mainMenu(1);
		GameHarness.press(-5);
		GameHarness.press(-1);
		GameHarness.press(-5);
		assertEquals(16, MainMenuScreen.currentScreen);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals(25, MainMenuScreen.currentScreen);
		Profile saved = Profile.load();
		assertEquals(0, saved.money);
		assertEquals(-1, saved.currentRace);
		assertEquals(0, saved.engineLevel);
		assertEquals(-1, saved.difficulty);
		assertFalse(saved.hasName);
		assertEquals(1, App.profile.volume);
		assertEquals(2, App.profile.techLevel);
		assertFalse(App.profile.tutorial);
	}
}
