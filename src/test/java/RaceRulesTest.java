/*
 * Runs the race simulation directly on loaded track data, with no emulator. track loads an
 * Environment, and race builds a CarSimulation on it with the grid placed. drive plays the player
 * by steering along the track in fixed 50 ms ticks on a clock the caller owns. The tests then read
 * laps, positions, the wrong-way flag and the crash sequence from the simulation.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the race on a real track's data, without the host: laps, places, wrong way, crashes. */
public class RaceRulesTest {
	static Environment track(int id) {
		Environment env = new Environment(null);
		env.load(id);
		return env;
	}

	static CarSimulation race(Environment env, int mode) {
		CarSimulation sim = new CarSimulation(env.trackPoints, env.trackNormals, null, env.trackPointCount, env.trackWidth, mode,
			new int[] {100, 97, 94, 91, 88}, 1.0F);
		sim.placeCars(env.startGrid, 0, 0, 0);
		sim.reset();
		return sim;
	}

	/** Steers the player at the centre line a few points ahead, full throttle below the speed given. */
	static void drive(CarSimulation sim, Environment env, float speed, int ms, int[] clock) {
		// Each step aims at the track point two ahead of the player's segment, wrapping past the
		// last point. It holds the throttle only below the given speed, so a speed of 0 leaves the
		// car parked.
		for (int t = 0; t < ms; t += 50) {
			int p = (sim.getSegment(0) + 2) % env.trackPointCount;
			float[] pos = new float[2];
			sim.getCarPosition(pos, 0);
			float want = (float) Math.toDegrees(MathUtil.atan2(env.trackPoints[p * 2 + 1] - pos[1], env.trackPoints[p * 2] - pos[0]));
			// Java's % keeps the sign of the dividend, so err lies between -360 and 360 and is
			// folded into -180 to 180. For example, wanting 10 degrees at heading 350 gives -340,
			// which folds to 20, so left is held. Within one degree, neither side is held.
			float err = (want - sim.getHeading(0)) % 360.0F;
			err = err > 180.0F ? err - 360.0F : err < -180.0F ? err + 360.0F : err;
			sim.leftHeld = err > 1.0F;
			sim.rightHeld = err < -1.0F;
			sim.throttleHeld = sim.getSpeed(0) < speed;
			clock[0] += 50;
			sim.tick(0, 20.0F, true, true, clock[0], true);
		}
	}

	@Test
	public void sixTracksEachTheirOwnAndLapsAreCountedWithTheBestLap() {
		java.util.Hashtable lengths = new java.util.Hashtable();
		// All nine tracks load. Their lengths, cut to whole numbers, give nine different keys, so
		// no two tracks share a length.
		for (int id = 1; id <= 9; id++) {
			Environment env = track(id);
			assertTrue(env.trackLength > 100.0F && env.startGrid.length == 18 && env.scenery != null);
			lengths.put(new Integer((int) env.trackLength), env);
		}
		assertEquals(9, lengths.size());

		Environment env = track(4);
		CarSimulation sim = race(env, 4);
		int[] clock = {0};
		drive(sim, env, 3.2F, 2000, clock);
		assertEquals(1, sim.getLap(0));
		assertEquals(0, sim.crashState);
		assertFalse(sim.isWrongWay());
		while (sim.getLap(0) < 3 && clock[0] < 200000) {
			drive(sim, env, 3.2F, 50, clock);
		}
		assertEquals(3, sim.getLap(0));
		// The expected lap time in ms is the length divided by the speed, times 1000. For example,
		// a 320-unit track at 3.2 gives 100000, and the best lap must then fall between 90000 and
		// 130000.
		int lapTime = (int) (env.trackLength / 3.2F * 1000.0F);
		assertTrue("best lap " + sim.getBestLap(0), sim.getBestLap(0) > lapTime * 9 / 10 && sim.getBestLap(0) < lapTime * 13 / 10);
		// rivals count their laps the same way
		assertTrue(sim.getLap(1) >= 3 && sim.getBestLap(1) > 0);
	}

	@Test
	public void carsAreRankedByDistanceCovered() {
		Environment env = track(5);
		CarSimulation sim = race(env, 4);
		assertEquals(6, sim.carCount);
		assertEquals(6, sim.getPosition(0));
		int[] clock = {0};
		drive(sim, env, 0.0F, 1000, clock);
		assertEquals(1, sim.getPosition(1)); // the fastest rival leads, the parked player is last
		assertEquals(6, sim.getPosition(0));
		drive(sim, env, 4.5F, 30000, clock);
		assertTrue("player's place " + sim.getPosition(0), sim.getPosition(0) < 6); // the player drove past rivals
		boolean[] seen = new boolean[7];
		// Every pair of cars is checked: the car further along must have the lower position
		// number, and positions 1 to 6 must each appear once.
		for (int k = 0; k < 6; k++) {
			seen[sim.getPosition(k)] = true;
			for (int j = 0; j < 6; j++) {
				assertEquals(sim.cars[j].dist > sim.cars[k].dist, sim.getPosition(j) < sim.getPosition(k));
			}
		}
		for (int p = 1; p <= 6; p++) {
			assertTrue(seen[p]);
		}
		sim.setActive(false);
		assertFalse(sim.isRaceRunning());
		sim.reset();
		assertTrue(sim.isRaceRunning());
		assertEquals(1, sim.getLap(1));
	}

	@Test
	public void drivingAgainstTheTrackIsWrongWay() {
		Environment env = track(4);
		CarSimulation sim = race(env, 4);
		sim.cars[0].heading += 180.0F;
		int[] clock = {0};
		sim.throttleHeld = true;
		for (int i = 0; i < 20; i++) {
			sim.tick(0, 20.0F, true, true, clock[0] += 50, true);
		}
		assertTrue(sim.isWrongWay());
		assertEquals(1, sim.getLap(0));
	}

	@Test
	public void leavingTheTrackAtSpeedCrashesThenTheCarIsBackOnTheTrack() {
		Environment env = track(1);
		CarSimulation sim = race(env, 0);
		int[] clock = {0};
		drive(sim, env, 4.5F, 6000, clock);
		assertTrue(sim.progress > 10);
		sim.cars[0].heading += 80.0F;
		sim.leftHeld = sim.rightHeld = false;
		boolean[] states = new boolean[9];
		// crashState is recorded each tick in states, which has room for states 0 to 8. The crash
		// must pass through every state from 1 to 8 and end at 0, with the car back on the centre
		// line.
		for (int i = 0; i < 80; i++) {
			sim.tick(0, 20.0F, true, true, clock[0] += 50, true);
			states[sim.crashState] = true;
		}
		for (int s = 1; s <= 8; s++) {
			assertTrue("state " + s, states[s]);
		}
		assertEquals(0, sim.crashState);
		assertTrue(Math.abs(sim.cars[0].lateral) < 0.01F);
		int clean = sim.progress;
		drive(sim, env, 2.0F, 2000, clock);
		assertEquals(clean, sim.progress); // a new clean run starts at 0
		// slowly onto the grass: no crash
		sim.cars[0].heading += 90.0F;
		for (int i = 0; i < 20; i++) {
			sim.throttleHeld = sim.getSpeed(0) < 1.5F;
			sim.tick(0, 20.0F, true, true, clock[0] += 50, true);
		}
		assertTrue(sim.hasFrontEffect());
		assertEquals(0, sim.crashState);
	}
}
