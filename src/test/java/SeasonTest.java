/*
 * Plays out the end of career seasons. careerUnderWay resets the career part of the shared profile
 * before each test, and season writes made-up places into the results table. lastRaceOfTheSeason
 * then runs the real last race, so the game itself moves to the standings. The tests check
 * computeRank, the ResultsScreen that follows, and the career menu afterwards.
 */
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
		// The table holds six drivers by eighteen races, three seasons of six. A season left all
		// zero counts as not run.
		App.profile.raceResults = new int[6][18];
	}

	/** Each career race of the season, the player's place first, then the rivals' in order. */
	static void season(int season, int[][] places) {
		for (int race = 0; race < places.length; race++) {
			for (int driver = 0; driver < 6; driver++) {
				// Race r of season s goes to column (s - 1) * 6 + r, so race 0 of season 2 is
				// column 6.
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
		// In season 1's last race the player drops to fifth and rival 4 takes fourth. Rival 3
		// keeps third, so it now leads the player on points and the player falls to fourth.
		App.profile.raceResults[0][5] = 5;
		App.profile.raceResults[4][5] = 4;
		assertEquals(4, menu.computeRank(1));
		assertEquals("a season not run has no rank", 0, menu.computeRank(2));
		assertEquals(0, menu.computeRank(4));
	}

	/** Runs the season's last career race (the player wins it) and leaves its results for the standings. */
	static MainMenuScreen lastRaceOfTheSeason(int season, int[][] firstFive) throws Exception {
		season(season, firstFive);
		// season * 6 - 1 is the season's sixth race, for example 5 for season 1. Finishing that
		// race moves currentRace on to the next season's first race.
		App.profile.currentRace = season * 6 - 1;
		RaceScreen race = RaceJobsTest.start(3, RaceScreen.careerTracks[App.profile.currentRace], false);
		RaceJobsTest.finish(race);
		RaceJobsTest.toMenu(race);
		assertEquals(season * 6, App.profile.currentRace);
		assertEquals(1, App.profile.raceResults[0][season * 6 - 1]);
		assertEquals("the season's standings", 24, MainMenuScreen.currentScreen);
		// The menu screen is set to null during the race, so the one shown afterwards is read
		// again from the harness.
		return GameHarness.app.menuScreen;
	}

	@Test
	public void aSeasonOfSixRacesLeadsThroughTheStandingsToTheResultsAndBackToTheCareerMenu() throws Exception {
		int[] second = {2, 1, 3, 4, 5, 6};
		MainMenuScreen menu = lastRaceOfTheSeason(1, new int[][] {second, second, second, second, second});
		assertTrue(menu.pendingSeasonResults);
		GameHarness.paint();
		assertEquals(6, menu.rowsDrawn);
		GameHarness.press(-7);
		ResultsScreen results = (ResultsScreen) app.screen;
		assertEquals(1, results.season);
		assertEquals("behind the rival who won the first five", 2, results.rank);
		// Five second places and one win earn five second-place prizes plus one first-place prize.
		assertEquals(5 * RaceScreen.season1Prizes[1] + RaceScreen.season1Prizes[0], results.prize);
		GameHarness.frames(2);
		GameHarness.press(-5);
		assertSame(menu, app.screen);
		assertEquals(3, MainMenuScreen.currentScreen);
		GameHarness.frames(2);
		assertFalse(App.profile.careerComplete);
		assertEquals("the next season's first race is next", 0, menu.states[0]);
		assertEquals(0, menu.selected);
	}

	@Test
	public void aSeasonWorseThanThirdOrTheThirdSeasonEndsTheCareer() throws Exception {
		int[] last = {6, 1, 2, 3, 4, 5};
		MainMenuScreen menu = lastRaceOfTheSeason(2, new int[][] {last, last, last, last, last});
		GameHarness.press(-7);
		assertTrue(((ResultsScreen) app.screen).rank > 3);
		assertTrue(App.profile.careerComplete);
		GameHarness.press(-5);
		GameHarness.frames(3);
		// With the career over, item 0 is greyed and skipped. Up from 1 wraps to 3, and down from
		// 3 wraps back to 1.
		assertEquals("the first career item is greyed", 2, menu.states[0]);
		assertEquals(1, menu.selected);
		GameHarness.press(-1);
		assertEquals("and cannot be reached", 3, menu.selected);
		GameHarness.press(-2);
		assertEquals(1, menu.selected);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertEquals("statistics still readable", 24, MainMenuScreen.currentScreen);

		App.profile.careerComplete = false;
		int[] win = {1, 2, 3, 4, 5, 6};
		lastRaceOfTheSeason(3, new int[][] {win, win, win, win, win});
		GameHarness.press(-7);
		assertEquals(1, ((ResultsScreen) app.screen).rank);
		assertTrue("the third season ends the career", App.profile.careerComplete);
	}
}
