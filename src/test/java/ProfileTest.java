/*
 * Sets every profile field, saves through App.saveProfile, and checks that Profile.load, which
 * returns a new object, reads each value back from the in-memory record store. The values stay in
 * the shared profile, so later tests in the same JVM see this name, money and volume.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProfileTest {
	@Test
	public void whatIsSavedIsWhatTheNextStartLoads() throws Exception {
		App app = GameHarness.start();
		Profile p = App.profile;
		p.playerName = "ROSA  ".toCharArray();
		p.hasName = true;
		p.money = 12345;
		p.difficulty = 2;
		p.currentRace = 9;
		p.careerComplete = true;
		// These are the last driver and race indices of the 6 by 18 results table that SeasonTest
		// builds.
		p.raceResults[5][17] = 4;
		p.engineLevel = 1;
		p.chassisLevel = 2;
		p.tyreLevel = 3;
		p.techLevel = 1;
		p.bestTimes[4] = 61234;
		p.lapRewards[3] = 800;
		p.challengeScores[2] = 80000;
		p.modeRewards[1] = 300;
		p.volume = 3;
		p.tutorial = false;
		p.support = true;
		p.training = true;
		app.saveProfile();

		Profile q = Profile.load();
		assertNotSame(p, q);
		assertEquals("ROSA  ", new String(q.playerName));
		assertTrue(q.hasName);
		assertEquals(12345, q.money);
		assertEquals(2, q.difficulty);
		assertEquals(9, q.currentRace);
		assertTrue(q.careerComplete);
		assertEquals(4, q.raceResults[5][17]);
		assertEquals(1, q.engineLevel);
		assertEquals(2, q.chassisLevel);
		assertEquals(3, q.tyreLevel);
		assertEquals(1, q.techLevel);
		assertEquals(61234, q.bestTimes[4]);
		assertEquals(800, q.lapRewards[3]);
		assertEquals(80000, q.challengeScores[2]);
		assertEquals(300, q.modeRewards[1]);
		assertEquals(3, q.volume);
		assertFalse(q.tutorial);
		assertTrue(q.support);
		assertTrue(q.training);
	}
}
