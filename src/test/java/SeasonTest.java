import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The end of a career season: standings, results, and whether the career goes on. */
public class SeasonTest {
	App app;

	@Before
	public void careerUnderWay() throws Exception {
		app = GameHarness.start();
		App.profile.hasName = true;
		App.profile.difficulty = 1;
		App.profile.careerComplete = false;
		App.profile.raceResults = new int[6][18];
	}

	/** Each career race of the season, the player's place first, then the rivals' in order. */
	static void season(int season, int[][] places) {
		for (int race = 0; race < places.length; race++) {
			for (int driver = 0; driver < 6; driver++) {
				App.profile.raceResults[driver][(season - 1) * 6 + race] = places[race][driver];
			}
		}
	}

	@Test
	public void theRankRuleAtItsEdges() throws Exception {
		MainMenuScreen menu = GameHarness.mainMenu(1);
		// the player and rival 3 take third and fourth in turn: 3 x (4 + 3) points each
		int[] p = {3, 1, 2, 4, 5, 6};
		int[] q = {4, 1, 2, 3, 5, 6};
		season(1, new int[][] {p, q, p, q, p, q});
		assertEquals("a tie goes to the player", 3, menu.computeRank(1));
		App.profile.raceResults[0][5] = 5;
		App.profile.raceResults[4][5] = 4;
		assertEquals(4, menu.computeRank(1));
		assertEquals("a season not run has no rank", 0, menu.computeRank(2));
		assertEquals(0, menu.computeRank(4));
	}

	@Test
	public void theSixthRaceLeadsThroughTheStandingsToTheResultsAndBackToTheCareerMenu() throws Exception {
		int[] win = {1, 2, 3, 4, 5, 6};
		int[] second = {2, 1, 3, 4, 5, 6};
		season(1, new int[][] {win, second, win, win, second, win});
		App.profile.currentRace = 6;
		MainMenuScreen menu = GameHarness.mainMenu(1);
		synchronized (app.canvas) {
			menu.showTextScreen(24);
			menu.pendingLevelSelect = true;
		}
		GameHarness.paint();
		assertEquals("the season's standings", 6, menu.rowsDrawn);
		GameHarness.press(-7);
		assertTrue(app.screen instanceof ResultsScreen);
		ResultsScreen results = (ResultsScreen) app.screen;
		assertEquals(1, results.season);
		assertEquals(1, results.rank);
		assertEquals(4 * RaceScreen.rankBonusA[0] + 2 * RaceScreen.rankBonusA[1], results.prize);
		GameHarness.frames(2);
		GameHarness.press(-5);
		assertSame(menu, app.screen);
		assertEquals(3, MainMenuScreen.currentScreen);
		GameHarness.frames(2);
		assertEquals("the career goes on", 0, menu.states[0]);
		assertEquals(0, menu.selected);
	}
}
