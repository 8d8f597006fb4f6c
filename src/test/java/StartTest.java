/*
 * Checks the start of the game. launch is used without any key, so the intro must end on its own
 * timeline and the main menu must then show. The exit dialog comes last; choosing to exit there
 * leaves the emulator with no context for the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The intro, then (last, since it ends the MIDlet) the exit dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void introPlaysItsTimelineThenTheMainMenuShows() throws Exception {
		App app = GameHarness.launch();
		// no key was pressed: the intro ends by itself after its timeline
		long end = System.currentTimeMillis() + 15000;
		// If another test already started the game in this JVM, introFinished is already true and
		// the wait ends at once.
		while (!app.introFinished && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(app.introFinished);
		GameHarness.frames(5);
		MainMenuScreen menu = app.menuScreen;
		assertSame(menu, app.screen);
		assertEquals(0, MainMenuScreen.currentScreen);
		assertEquals(7, menu.itemCount);
		assertEquals("Quick race", menu.labels[0]);
		assertEquals("About", menu.labels[6]);
		assertEquals(App.texts[54], menu.title);
		assertEquals(1, app.leftSoftKey);
		assertEquals(3, app.rightSoftKey);
	}

	@Test
	public void theBackKeyOnTheMainMenuAsksToExitNoReturnsYesEndsTheMidlet() throws Exception {
		GameHarness.start();
		MainMenuScreen menu = GameHarness.mainMenu(2);
		GameHarness.press(-7);
		assertEquals(22, MainMenuScreen.currentScreen);
		// Fire on the dialog as first shown returns to the menu and keeps the cursor. Down and
		// then fire end the MIDlet, so its context is gone.
		GameHarness.press(-5);
		assertEquals(0, MainMenuScreen.currentScreen);
		assertEquals(2, menu.selected);
		GameHarness.press(-7);
		GameHarness.press(-2);
		assertNotNull(MIDletBridge.getMIDletContext(GameHarness.app));
		GameHarness.press(-5);
		assertNull(MIDletBridge.getMIDletContext(GameHarness.app));
	}
}
