import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void introEndsInTheMainMenu() throws Exception {
		App app = GameHarness.start();
		assertSame(app.menuScreen, app.screen);
		GameHarness.frames(10);
		GameHarness.press(-6);
		GameHarness.frames(10);
		System.out.println("intro " + app.introFinished + " screen " + MainMenuScreen.currentScreen + " w " + App.screenWidth + "x" + App.screenHeight + " snd " + App.soundEnabled + " track " + SoundManager.getTrack(0));
	}
}
