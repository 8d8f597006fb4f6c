import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * The race on a track's centre line: the player's car (index 0) driven by throttle, brake and steering,
 * the rivals driving the line at their pace; laps, places, crashes at the track edge, challenge scores,
 * the engine sound, and the car nodes following their cars. Speeds in units a second (50 km/h a unit).
 */
public final class CarSimulation {
	/** the player's top speed with no engine upgrade, and what each engine level adds */
	public static final float baseTopSpeed = 5.0F;
	public static final float topSpeedStep = 0.2F;
	/** a rival's top speed, cornering grip and braking at 100 % pace */
	public static final float rivalTopSpeed = 4.6F;
	public static final float rivalGrip = 2.6F;
	public static final float rivalBrake = 4.0F;
	/** leaving the tarmac faster than this crashes the car; on the grass it goes no faster than grassSpeed */
	public static final float crashSpeed = 3.5F;
	public static final float grassSpeed = 2.5F;
	/** steering lock in degrees */
	public static final float maxSteering = 18.0F;
	/** seconds each crash state 1..7 lasts, and state 8 before the car is back on the track */
	public static final float crashStep = 0.12F;
	public static final float crashRest = 1.6F;
	/** a speed-run point for each pointTime seconds on the tarmac at pointSpeed or faster */
	public static final float pointTime = 0.7F;
	public static final float pointSpeed = 4.8F;
	/** rivals this far behind show in the mirrors */
	public static final float mirrorRange = 2.0F;
	/** engine volume per sound level */
	public static final int[] volumes = {0, 30, 70, 100};

	public CarState[] cars;
	public int carCount;
	/** the challenge score: mode 0 the longest clean distance, mode 1 speed-run points */
	public int progress;
	/** 0 driving, 1..7 crashing, 8 crashed (the car stands until it is back on the track) */
	public int crashState;
	/** wheel travel, right and left */
	public float[] suspension = new float[2];
	public boolean brakeHeld;
	public boolean throttleHeld;
	public boolean leftHeld;
	public boolean rightHeld;
	/** ticks left in which the player's input is ignored */
	public int idleTicks;
	public float groundHeight;
	public float groundSlope;

	private float[] points;
	private float[] normals;
	private int pointCount;
	private float width;
	private float length;
	private float[] segLength;
	private float[] segStart;
	private float[] segHeading;
	/** the speed a rival at 100 % pace drives at each segment, braking in time for the next corners */
	private float[] cornerSpeed;
	private Group group;
	private int mode;
	private int[] aiConfig;
	private float modeScale;
	private boolean active = true;
	private float topSpeed = baseTopSpeed;
	private float acceleration;
	private float brakeRate;
	private float grip;
	private float steering;
	private float wheelRotation;
	private float lateralAcceleration;
	private float crashTime;
	private float cleanRun;
	private float pointClock;
	private boolean throttlePulse;
	private boolean brakePulse;
	private boolean offTrack;
	private int bumpTick;
	private int engineVolume = -1;
	private static boolean engineFailed;
	private Transform transform = new Transform();

	public CarSimulation(float[] trackPoints, float[] trackNormals, Group carGroup, int trackPointCount, float trackWidth,
		int gameMode, int[] config, float scale) {
		points = trackPoints;
		normals = trackNormals;
		group = carGroup;
		pointCount = trackPointCount;
		width = trackWidth;
		mode = gameMode;
		aiConfig = config;
		modeScale = scale;
		// The points are x, y pairs forming a closed loop; the last segment runs from the last
		// point back to the first.
		segLength = new float[pointCount];
		segStart = new float[pointCount];
		segHeading = new float[pointCount];
		for (int i = 0; i < pointCount; i++) {
			int next = (i + 1) % pointCount;
			float dx = points[next * 2] - points[i * 2];
			float dy = points[next * 2 + 1] - points[i * 2 + 1];
			segLength[i] = (float) Math.sqrt(dx * dx + dy * dy);
			// segStart holds the distance from the first point to each segment's start, and length
			// the lap length.
			segStart[i] = length;
			segHeading[i] = (float) Math.toDegrees(MathUtil.atan2(dy, dx));
			length += segLength[i];
		}
		cornerSpeed = new float[pointCount];
		for (int i = 0; i < pointCount; i++) {
			// The sharpest bend among the five corners around i sets the segment's curvature.
			float curvature = 0.0F;
			for (int k = i - 2; k <= i + 2; k++) {
				int s = (k + pointCount) % pointCount;
				int p = (s + pointCount - 1) % pointCount;
				// Turn angle in radians over the two segments' mean length gives the curvature:
				// 0.2 rad between segments of 1 unit each is 0.2.
				float turn = MathUtil.abs(angleDiff(segHeading[s], segHeading[p])) * 0.017453292F;
				curvature = MathUtil.max(curvature, turn * 2.0F / (segLength[s] + segLength[p]));
			}
			// From v² × curvature = grip: curvature 0.2 gives sqrt(2.6 / 0.2) ≈ 3.6, under the 4.6
			// top speed.
			cornerSpeed[i] = curvature > 0.0F ? MathUtil.min(rivalTopSpeed, (float) Math.sqrt(rivalGrip / curvature)) : rivalTopSpeed;
		}
		// Two backward passes let a limit from the start of the lap carry back across the wrap to
		// the last segments.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = pointCount - 1; i >= 0; i--) {
				float next = cornerSpeed[(i + 1) % pointCount];
				// A segment's speed may exceed the next one's only by what braking over its length
				// can shed: next 2.0 over 0.5 units allows sqrt(4 + 4) ≈ 2.83.
				cornerSpeed[i] = MathUtil.min(cornerSpeed[i], (float) Math.sqrt(next * next + 2.0F * rivalBrake * segLength[i]));
			}
		}
		// Modes 3 and above race six cars; the others have only the player.
		cars = new CarState[gameMode >= 3 ? 6 : 1];
		for (int k = 0; k < cars.length; k++) {
			cars[k] = new CarState();
		}
	}

	/** Angle a - b in degrees, -180..180. */
	private static float angleDiff(float a, float b) {
		float d = (a - b) % 360.0F;
		if (d > 180.0F) {
			d -= 360.0F;
		} else if (d < -180.0F) {
			d += 360.0F;
		}
		return d;
	}

	/**
	 * Puts cars on their grid slots (the player at the back): the career places one car a call, the other
	 * modes all their cars (six in a race, the player alone in a challenge). The upgrades set the player's car.
	 */
	public final void placeCars(float[] startGrid, int engine, int tyre, int brake) {
		// Recomputed on every call from the upgrade levels, and applied only to the player's car.
		topSpeed = baseTopSpeed + topSpeedStep * engine;
		acceleration = 1.4F + 0.15F * engine;
		brakeRate = 4.0F + 0.5F * brake;
		grip = 3.0F + 0.25F * tyre;
		int total = cars.length;
		// Mode 3 adds only cars[carCount] per call, up to six cars; the other modes place every
		// car not yet placed.
		int last = mode == 3 ? MathUtil.min(carCount, total - 1) : total - 1;
		for (int k = carCount; k <= last; k++) {
			CarState c = cars[k];
			// Slots rotate by one: with six cars the player takes the last slot and rival k takes
			// slot k-1; a single car takes slot 0. startGrid holds x, y and heading per slot.
			int slot = (k + total - 1) % total;
			c.gridX = startGrid[slot * 3];
			c.gridY = startGrid[slot * 3 + 1];
			c.gridHeading = startGrid[slot * 3 + 2];
			c.pace = 1.0F;
			// Rival k takes entry k-1 of aiConfig, scaled from half to full by modeScale: 94 with
			// scale 0.6 gives 0.94 × 0.8 = 0.752.
			if (k > 0 && aiConfig != null) {
				c.pace = aiConfig[(k - 1) % aiConfig.length] / 100.0F * (0.5F + 0.5F * modeScale);
			}
			placeOnGrid(c);
		}
		carCount = last + 1;
		syncAnimation();
	}

	private void placeOnGrid(CarState c) {
		c.x = c.gridX;
		c.y = c.gridY;
		c.heading = c.gridHeading;
		c.current = 0.0F;
		c.target = 0.0F;
		// Starting from the last segment lets a slot behind the line project onto the lap's end.
		c.segment = pointCount - 1;
		project(c);
		// A slot behind the line counts as a small negative distance, not almost a full lap: along
		// 98 on a 100 lap gives -2, still lap 1.
		c.dist = c.along > length / 2.0F ? c.along - length : c.along;
		c.lap = 1;
		c.bestLap = 0;
		c.lapStart = 0;
	}

	/** All cars back on the grid, the race running again. */
	public final void reset() {
		active = true;
		crashState = 0;
		crashTime = 0.0F;
		progress = 0;
		cleanRun = 0.0F;
		pointClock = 0.0F;
		steering = 0.0F;
		throttlePulse = false;
		brakePulse = false;
		offTrack = false;
		idleTicks = 0;
		suspension[0] = 0.0F;
		suspension[1] = 0.0F;
		for (int k = 0; k < carCount; k++) {
			placeOnGrid(cars[k]);
		}
		syncAnimation();
	}

	/** Finds the car's segment from its x, y (searching from its last one) and its distance covered. */
	private void project(CarState c) {
		int step = 0;
		float t = 0.0F;
		// The search only walks one way (step) and checks at most pointCount + 1 segments, so it
		// always ends.
		for (int guard = 0; guard <= pointCount; guard++) {
			int i = c.segment;
			int next = (i + 1) % pointCount;
			float dx = points[next * 2] - points[i * 2];
			float dy = points[next * 2 + 1] - points[i * 2 + 1];
			// t is the position along the segment, 0 at its start and 1 at its end.
			t = ((c.x - points[i * 2]) * dx + (c.y - points[i * 2 + 1]) * dy) / (segLength[i] * segLength[i]);
			// Positive to the left of the segment's direction, taking x to the right and y up.
			c.lateral = ((c.y - points[i * 2 + 1]) * dx - (c.x - points[i * 2]) * dy) / segLength[i];
			if (t > 1.0F && step >= 0) {
				c.segment = next;
				step = 1;
			} else if (t < 0.0F && step <= 0) {
				c.segment = (i + pointCount - 1) % pointCount;
				step = -1;
			} else {
				break;
			}
		}
		// Clamped so a point in a corner's gap counts at the nearest segment end.
		c.offset = MathUtil.max(0.0F, MathUtil.min(1.0F, t));
		float along = segStart[c.segment] + c.offset * segLength[c.segment];
		float delta = along - c.along;
		// The change is wrapped to within half a lap, so crossing the start line adds a small
		// step: along 99 to 1 on a 100 lap adds 2, not -98.
		if (delta < -length / 2.0F) {
			delta += length;
		} else if (delta > length / 2.0F) {
			delta -= length;
		}
		c.dist += delta;
		c.along = along;
	}

	/** Puts the car at its distance covered on the line, lateral to its left, facing along the line. */
	private void followLine(CarState c) {
		// dist can be negative or past the first lap; along is kept within 0..length.
		float along = c.dist % length;
		if (along < 0.0F) {
			along += length;
		}
		// The segment is searched forward from the current one, at most one lap of segments.
		for (int guard = 0; guard < pointCount && !(along >= segStart[c.segment] && along < segStart[c.segment] + segLength[c.segment]); guard++) {
			c.segment = (c.segment + 1) % pointCount;
		}
		int i = c.segment;
		int next = (i + 1) % pointCount;
		float t = MathUtil.max(0.0F, MathUtil.min(1.0F, (along - segStart[i]) / segLength[i]));
		// The normal is blended between the segment's ends so the car's offset stays smooth
		// through a corner.
		float nx = normals[i * 2] + (normals[next * 2] - normals[i * 2]) * t;
		float ny = normals[i * 2 + 1] + (normals[next * 2 + 1] - normals[i * 2 + 1]) * t;
		c.x = points[i * 2] + (points[next * 2] - points[i * 2]) * t + nx * c.lateral;
		c.y = points[i * 2 + 1] + (points[next * 2 + 1] - points[i * 2 + 1]) * t + ny * c.lateral;
		// The blend goes the short way round: 350 to 10 passes through 0.
		c.heading = segHeading[i] + angleDiff(segHeading[next], segHeading[i]) * t;
		c.offset = t;
		c.along = along;
	}

	/**
	 * One frame: fps frames a second; the cars move while the race timer runs (raceTime, ms, times the laps);
	 * the player's input counts when controllable; muted silences the engine.
	 */
	public final void tick(int camera, float fps, boolean timerRunning, boolean muted, int raceTime, boolean controllable) {
		// A frame rate of 0 or less counts as 0.03 s, and no frame counts more than 0.5 s.
		float dt = fps > 0.0F ? 1.0F / fps : 0.03F;
		if (!(dt <= 0.5F)) {
			dt = 0.5F;
		}
		boolean input = controllable && idleTicks == 0;
		// The idle countdown runs every tick, including when the race timer is stopped.
		if (idleTicks > 0) {
			idleTicks--;
		}
		if (timerRunning && cars != null) {
			// Steps of at most 0.05 s: 0.12 s runs 3 steps of 0.04 s.
			int steps = (int) (dt / 0.05F) + 1;
			for (int s = 0; s < steps; s++) {
				step(dt / steps, input, raceTime);
			}
		}
		// Presses act for one tick only.
		throttlePulse = false;
		brakePulse = false;
		engineSound(muted);
		syncAnimation();
	}

	private void step(float h, boolean input, int raceTime) {
		for (int k = 0; k < carCount; k++) {
			CarState c = cars[k];
			float before = c.dist;
			if (k == 0 && active) {
				drivePlayer(c, h, input);
				score(c, c.dist - before, h);
			} else {
				// Once the race has ended, the player's car is driven like a rival at 0.7 pace.
				driveRival(c, h, k == 0 ? 0.7F : c.pace);
			}
			if (active) {
				// A negative distance, behind the line at the start, is still lap 1.
				int lap = c.dist < 0.0F ? 1 : (int) (c.dist / length) + 1;
				if (lap > c.lap) {
					int time = raceTime - c.lapStart;
					if (c.bestLap == 0 || time < c.bestLap) {
						c.bestLap = time;
					}
					c.lapStart = raceTime;
					c.lap = lap;
				}
			}
		}
	}

	private void drivePlayer(CarState c, float h, boolean input) {
		boolean crashing = crashState != 0;
		boolean throttle = input && !crashing && (throttleHeld || throttlePulse);
		boolean brake = input && !crashing && (brakeHeld || brakePulse);
		float top = offTrack ? grassSpeed : topSpeed;
		float rate;
		if (crashing) {
			c.target = 0.0F;
			rate = 6.0F;
		} else if (throttle) {
			c.target = top;
			// The pull fades with speed, down to 40 % of acceleration at top speed.
			rate = acceleration * (1.0F - 0.6F * c.current / topSpeed);
		} else if (brake) {
			// Above 0.05 the brake stops the car; below that it reverses towards -1 at half
			// acceleration.
			c.target = c.current > 0.05F ? 0.0F : -1.0F;
			rate = c.current > 0.05F ? brakeRate : acceleration * 0.5F;
		} else {
			c.target = 0.0F;
			rate = 0.4F;
		}
		// Above the limit, for instance after entering the grass at 4.0, the car slows by at least
		// 3 a second down to it.
		if (c.current > top) {
			c.target = top;
			rate = MathUtil.max(rate, 3.0F);
		}
		c.current = c.current < c.target ? MathUtil.min(c.target, c.current + rate * h) : MathUtil.max(c.target, c.current - rate * h);

		float aim = 0.0F;
		if (input && !crashing) {
			if (leftHeld && !rightHeld) {
				aim = maxSteering;
			} else if (rightHeld && !leftHeld) {
				aim = -maxSteering;
			}
		}
		// The wheel turns 150 degrees a second, reaching full lock from centre in 0.12 s.
		float turn = 150.0F * h;
		steering = steering < aim ? MathUtil.min(aim, steering + turn) : MathUtil.max(aim, steering - turn);

		float v = c.current;
		float speed = MathUtil.abs(v);
		// Yaw grows with speed until grip caps it: grip 3 at speed 5 gives min(9, 0.6) = 0.6 rad/s
		// at full lock.
		float yawRate = speed < 0.01F ? 0.0F : MathUtil.min(speed * 1.8F, grip / speed) * steering / maxSteering;
		// In reverse the yaw flips, so the car turns the way the wheels point.
		if (v < 0.0F) {
			yawRate = -yawRate;
		}
		lateralAcceleration = yawRate * v;
		c.heading += (float) Math.toDegrees(yawRate * h);
		// The car spins at 500 degrees a second during crash states 1..7.
		if (crashing && crashState < 8) {
			c.heading += 500.0F * h;
		}
		// Heading kept within 0..360.
		c.heading = (c.heading % 360.0F + 360.0F) % 360.0F;
		// Steering scrubs speed, 25 % of it a second at full lock.
		c.current -= v * MathUtil.abs(steering) / maxSteering * 0.25F * h;
		float rad = c.heading * 0.017453292F;
		c.x += v * MathUtil.cos(rad) * h;
		c.y += v * MathUtil.sin(rad) * h;
		wheelRotation = (wheelRotation + v * h * 400.0F) % 360.0F;
		project(c);

		// Past 1.5 track widths the car is pushed back along the normal and loses half its speed.
		float limit = width * 1.5F;
		if (MathUtil.abs(c.lateral) > limit) {
			float push = (c.lateral > 0.0F ? limit : -limit) - c.lateral;
			c.x += normals[c.segment * 2] * push;
			c.y += normals[c.segment * 2 + 1] * push;
			c.lateral += push;
			c.current *= 0.5F;
		}
		// Off the tarmac once the car is beyond half the track width from the centre line.
		offTrack = MathUtil.abs(c.lateral) > width / 2.0F;
		// A crash needs the car off the tarmac while faster than crashSpeed; slower, it only
		// drives on the grass.
		if (!crashing && offTrack && MathUtil.abs(c.current) > crashSpeed) {
			crashState = 1;
			crashTime = 0.0F;
		} else if (crashing) {
			crashTime += h;
			if (crashState < 8) {
				// States 1..7 take 0.12 s each, 0.84 s in all; then the car stands in state 8.
				crashState = 1 + (int) (crashTime / crashStep);
				if (crashState >= 8) {
					crashState = 8;
					crashTime = 0.0F;
					c.current = 0.0F;
				}
			} else if (crashTime >= crashRest) {
				// After crashRest the car returns to the centre line at its segment's start, with
				// dist cut by the distance it lost.
				c.lateral = 0.0F;
				c.dist -= c.offset * segLength[c.segment];
				c.along = segStart[c.segment];
				followLine(c);
				c.current = 0.0F;
				c.target = 0.0F;
				steering = 0.0F;
				offTrack = false;
				crashState = 0;
			}
		}
	}

	private void driveRival(CarState c, float h, float pace) {
		int next = (c.segment + 1) % pointCount;
		// The lower of this and the next segment's speeds, so a rival brakes before a corner
		// starts.
		c.target = MathUtil.min(cornerSpeed[c.segment], cornerSpeed[next]) * pace;
		// Rivals gain 1.6 × pace a second and brake at rivalBrake.
		float rate = c.current < c.target ? 1.6F * pace : rivalBrake;
		c.current = c.current < c.target ? MathUtil.min(c.target, c.current + rate * h) : MathUtil.max(c.target, c.current - rate * h);
		// A rival keeps its lateral offset and is placed back on the line from its new distance.
		c.dist += c.current * h;
		followLine(c);
	}

	/** The challenge scores: the longest distance driven on the tarmac, or points for driving flat out. */
	private void score(CarState c, float moved, float h) {
		boolean clean = !offTrack && crashState == 0;
		if (mode == 0) {
			if (!clean) {
				cleanRun = 0.0F;
			} else if (moved > 0.0F) {
				cleanRun += moved;
			}
			// A crash or the grass starts the run again from 0; driving backwards adds nothing,
			// and progress keeps the best run.
			progress = (int) MathUtil.max(progress, cleanRun);
		} else if (mode == 1 && clean && c.current >= pointSpeed) {
			pointClock += h;
			// The remainder carries over: 2.1 s flat out gives 3 points.
			while (pointClock >= pointTime) {
				pointClock -= pointTime;
				progress++;
			}
		}
	}

	private void engineSound(boolean muted) {
		// Once the engine track cannot be started, the engine is never tried again while the
		// program runs, in any simulation.
		if (!App.soundEnabled || engineFailed) {
			return;
		}
		MediaController track = SoundManager.getTrack(1);
		if (muted || !active || GlRenderer.isMuted() || App.profile.volume == 0) {
			if (track != null) {
				track.stop();
			}
			// -1 makes the next start set the volume whatever level it gets.
			engineVolume = -1;
			return;
		}
		if (track == null) {
			SoundManager.getInstance().play("/sounds/engine.mid", true, 1);
			track = SoundManager.getTrack(1);
			if (track == null) {
				engineFailed = true;
				return;
			}
		}
		// Level 2 (70) at half the top speed gives 70 × 70 / 100 = 49.
		int level = volumes[App.profile.volume] * (40 + (int) (60.0F * getSpeedRatio())) / 100;
		// The volume is set only when it moves by more than 4, not on every frame.
		if (!track.volumeLocked && (level > engineVolume + 4 || level < engineVolume - 4)) {
			track.setVolume(level);
			engineVolume = level;
		}
	}

	private static float pulse(float f) {
		// f is capped at 6: f 3 turns to 9 degrees, f 0 or less to 3.
		return f > 0.0F ? MathUtil.min(f, 6.0F) / 6.0F * maxSteering : maxSteering / 6.0F;
	}

	/** A press of the steering key: the wheel turns at once, further the faster the presses come (f). */
	public final void turnLeft(float f) {
		if (idleTicks == 0 && crashState == 0) {
			// A press never takes back lock that is already applied in its direction.
			steering = MathUtil.max(steering, pulse(f));
		}
	}

	public final void turnRight(float f) {
		if (idleTicks == 0 && crashState == 0) {
			steering = MathUtil.min(steering, -pulse(f));
		}
	}

	/** A press of the throttle: the next tick accelerates, and the engine sounds unless muted. */
	public final void pushThrottle(int raceTime, boolean muted) {
		throttlePulse = true;
		engineSound(muted);
	}

	public final void pushBrake(int raceTime, boolean muted) {
		brakePulse = true;
		engineSound(muted);
	}

	/** false ends the race: laps stop counting, the player's car drives on by itself, the engine is silent. */
	public final void setActive(boolean b) {
		active = b;
		engineSound(!b);
	}

	public final boolean isRaceRunning() {
		return active;
	}

	public final void destroy() {
		active = false;
		engineSound(true);
		cars = null;
		carCount = 0;
		group = null;
	}

	/** The player moves against the direction of the track. */
	public final boolean isWrongWay() {
		CarState c = cars[0];
		float d = angleDiff(c.heading, segHeading[c.segment]) * 0.017453292F;
		// True when the speed along the track direction is below -0.3, moving forward while facing
		// backward or reversing.
		return active && crashState == 0 && MathUtil.cos(d) * c.current < -0.3F;
	}

	public final float getSpeed(int car) {
		return cars[car].current;
	}

	public final float getSpeedRatio() {
		return MathUtil.min(1.0F, MathUtil.abs(cars[0].current) / topSpeed);
	}

	/** 0 reverse, 1 neutral, 2.. gears 1..6 */
	public final int getGear() {
		float v = cars[0].current;
		if (v < -0.01F) {
			return 0;
		}
		if (v < 0.01F) {
			return 1;
		}
		// Six equal bands of the top speed; at or above it the gear stays at 6: topSpeed 5 and v
		// 2.6 gives 2 + 3, gear 4.
		return 2 + MathUtil.min(5, (int) (v / topSpeed * 6.0F));
	}

	/** 1..carCount, by distance covered. */
	public final int getPosition(int car) {
		int place = 1;
		for (int k = 0; k < carCount; k++) {
			// On equal distance the lower index is ahead.
			if (k != car && (cars[k].dist > cars[car].dist || cars[k].dist == cars[car].dist && k < car)) {
				place++;
			}
		}
		return place;
	}

	/** The lap the car drives, 1 from the start; lapCount + 1 when it has finished lapCount laps. */
	public final int getLap(int car) {
		return cars[car].lap;
	}

	/** The car's best lap in ms, 0 before its first lap is done. */
	public final int getBestLap(int car) {
		return cars[car].bestLap;
	}

	public final float getHeading(int car) {
		return cars[car].heading;
	}

	public final float getSteering() {
		return steering;
	}

	/** How far the track turns in the next segments, degrees (positive: left). */
	public final float getTurnAngle() {
		int s = cars[0].segment;
		return angleDiff(segHeading[(s + Environment.samples + 2) % pointCount], segHeading[s]);
	}

	public final float getWheelRotation() {
		return wheelRotation;
	}

	/** The direction of the track where the car is, degrees. */
	public final float getLightAngle(int car) {
		return segHeading[cars[car].segment];
	}

	/** Rivals close behind the player, [0] left and [1] right: 0 none, 1..3 nearer. */
	public final void getMirrorState(int[] state) {
		state[0] = 0;
		state[1] = 0;
		CarState p = cars[0];
		float rad = p.heading * 0.017453292F;
		float dx = MathUtil.cos(rad);
		float dy = MathUtil.sin(rad);
		for (int k = 1; k < carCount; k++) {
			float rx = cars[k].x - p.x;
			float ry = cars[k].y - p.y;
			float ahead = rx * dx + ry * dy;
			float side = ry * dx - rx * dy;
			if (ahead < 0.0F && ahead > -mirrorRange && MathUtil.abs(side) < mirrorRange) {
				// Level 3 within 0.5 units behind, 2 within 1, 1 within 2.
				int level = ahead > -mirrorRange / 4.0F ? 3 : ahead > -mirrorRange / 2.0F ? 2 : 1;
				int index = side >= 0.0F ? 0 : 1;
				if (level > state[index]) {
					state[index] = level;
				}
			}
		}
	}

	public final int getSegment(int car) {
		return cars[car].segment;
	}

	public final float getSegmentOffset(int car) {
		return cars[car].offset;
	}

	public final void getCarPosition(float[] pos, int car) {
		pos[0] = cars[car].x;
		pos[1] = cars[car].y;
	}

	public final void getCarDirection(float[] dir, int car) {
		float rad = cars[car].heading * 0.017453292F;
		dir[0] = MathUtil.cos(rad);
		dir[1] = MathUtil.sin(rad);
	}

	/** The player's car throws up dirt: it is on the grass. */
	public final boolean hasFrontEffect() {
		return offTrack && crashState == 0;
	}

	/** The car nodes take their cars' places; nodes without a car are hidden. */
	public final void syncAnimation() {
		if (group == null) {
			return;
		}
		for (int k = 0; k < group.getChildCount(); k++) {
			Node node = group.getChild(k);
			if (k < carCount) {
				CarState c = cars[k];
				// Height follows the ground plane: groundHeight plus groundSlope × x.
				node.setTranslation(c.x, c.y, groundHeight + groundSlope * c.x);
				node.setOrientation(c.heading, 0.0F, 0.0F, 1.0F);
				node.setRenderingEnable(true);
			} else {
				node.setRenderingEnable(false);
			}
		}
	}

	/** The wheels' travel from the cornering and the grass; draws the cars near the player. */
	public final void updateEffects() {
		// Roll is limited to ±0.003.
		float roll = MathUtil.max(-0.003F, MathUtil.min(0.003F, lateralAcceleration * 0.001F));
		// On the grass the bump cycles 0, 0.001 and 0.002.
		float bump = offTrack ? (bumpTick++ % 3) * 0.001F : 0.0F;
		suspension[0] = 0.003F - roll + bump;
		suspension[1] = 0.003F + roll + bump;
		CarState p = cars[0];
		for (int k = 0; k < carCount && k < group.getChildCount(); k++) {
			float dx = cars[k].x - p.x;
			float dy = cars[k].y - p.y;
			// Only cars within 8 units of the player (8² = 64) are drawn.
			if (dx * dx + dy * dy < 64.0F) {
				Node node = group.getChild(k);
				node.getCompositeTransform(transform);
				App.graphics3D.render(node, transform);
			}
		}
	}
}
