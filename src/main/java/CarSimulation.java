import javax.microedition.m3g.Group;

/** SHELL until the race issue lands. */
public final class CarSimulation {
	public CarState[] cars;
	public int carCount;
	public int progress;
	public int crashState;
	public float[] suspension = new float[2];
	public boolean brakeHeld;
	public boolean throttleHeld;
	public boolean leftHeld;
	public boolean rightHeld;
	public int idleTicks;
	public float groundHeight;
	public float groundSlope;

	public CarSimulation(float[] trackPoints, float[] trackNormals, Group carGroup, int trackPointCount, float trackWidth, int gameMode, int[] aiConfig, float modeScale) {
	}
	public final void tick(int camera, float fps, boolean timerRunning, boolean muted, int raceTime, boolean controllable) {}
	public final void turnLeft(float f) {}
	public final void turnRight(float f) {}
	public final void pushThrottle(int raceTime, boolean muted) {}
	public final void pushBrake(int raceTime, boolean muted) {}
	public final void placeCars(float[] startGrid, int engine, int tyre, int brake) {}
	public final void reset() {}
	public final void setActive(boolean b) {}
	public final void destroy() {}
	public final boolean isRaceRunning() { return true; }
	public final boolean isWrongWay() { return false; }
	public final float getSpeed(int car) { return 0; }
	public final float getSpeedRatio() { return 0; }
	public final int getGear() { return 0; }
	public final int getPosition(int car) { return 1; }
	public final int getLap(int car) { return 0; }
	public final int getBestLap(int car) { return 0; }
	public final float getHeading(int car) { return 0; }
	public final float getSteering() { return 0; }
	public final float getTurnAngle() { return 0; }
	public final float getWheelRotation() { return 0; }
	public final float getLightAngle(int car) { return 0; }
	public final void getMirrorState(int[] state) {}
	public final int getSegment(int car) { return 0; }
	public final float getSegmentOffset(int car) { return 0; }
	public final void getCarPosition(float[] pos, int car) {}
	public final void getCarDirection(float[] dir, int car) {}
	public final boolean hasFrontEffect() { return false; }
	public final void syncAnimation() {}
	public final void updateEffects() {}
}
