/*
 * Checks the name entry screen, screen 25, which a menu choice opens when the profile has no
 * usable name. The typed letters are read from the static enteredName buffer. -6 accepts and saves
 * the name, and then the chosen menu opens. Clear on an already empty name goes back to the main
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest {
	static String name() {
		return new String(MainMenuScreen.enteredName);
	}

	@Test
	public void withNoSavedNameTheChosenMenuAsksForOneFirst() throws Exception {
		GameHarness.start();
		// Six spaces count as no name, so fire on Quick race opens name entry instead of the race
		// menu.
		App.profile.playerName = "      ".toCharArray();
		MainMenuScreen menu = GameHarness.mainMenu(0);
		GameHarness.press(-5);
		assertEquals(25, MainMenuScreen.currentScreen);

		GameHarness.press(-5);
		assertEquals("an empty name is refused", 25, MainMenuScreen.currentScreen);

		GameHarness.press(50);
		assertEquals("A     ", name());
		GameHarness.press(50);
		GameHarness.press(50);
		assertEquals("multi-tap cycles the key's letters", "C     ", name());
		// After a pause in multi-tap input the cursor moves on by itself, so the test polls for up
		// to five seconds.
		long end = System.currentTimeMillis() + 5000;
		while (menu.cursorIndex == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("the cursor moves on after a pause", 1, menu.cursorIndex);
		GameHarness.press(56);
		assertEquals("Ct    ", name());
		GameHarness.press(42);
		assertEquals("* switches case", "CT    ", name());
		GameHarness.press(-4);
		GameHarness.press(35);
		GameHarness.press(-4);
		GameHarness.press(57);
		assertEquals("CT w  ", name());
		// In "CT w  ", one step left puts the cursor on the blank at index 2. Clear removes that
		// blank, the w shifts left, and the cursor ends on 1.
		GameHarness.press(-3);
		GameHarness.press(-8);
		assertEquals("clear deletes the letter under the cursor", "CTw   ", name());
		assertEquals(1, menu.cursorIndex);

		GameHarness.press(-6);
		assertTrue(App.profile.hasName);
		assertEquals("CTw   ", new String(App.profile.playerName));
		assertEquals("CTw   ", new String(Profile.load().playerName));
		assertEquals("then the chosen menu: quick race", 4, MainMenuScreen.currentScreen);
	}

	@Test
	public void clearOnAnEmptyNameLeaves() throws Exception {
		App app = GameHarness.start();
		App.profile.hasName = false;
		App.profile.playerName = "AB    ".toCharArray();
		GameHarness.mainMenu(2);
		GameHarness.press(-5);
		assertEquals(25, MainMenuScreen.currentScreen);
		GameHarness.press(-8);
		GameHarness.press(-8);
		assertEquals("      ", name());
		assertEquals(25, MainMenuScreen.currentScreen);
		GameHarness.press(-8);
		assertEquals(0, MainMenuScreen.currentScreen);
		assertEquals(2, app.menuScreen.selected);
	}
}
