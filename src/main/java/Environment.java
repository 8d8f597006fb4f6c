import javax.microedition.m3g.Background;

/** SHELL until the race issue lands. */
public final class Environment {
	public static Background defaultBackground;
	public static Background topBackground;
	public float[] trackPoints;
	public float[] trackNormals;
	public int trackPointCount;
	public float trackWidth;
	public float trackLength;
	public float[] startGrid;
	public float groundHeight;
	public float groundSlope;

	public Environment(App app) {}
	public final void load(int trackId) {}
	public final void updateVisibility(int segment, float offset, float sx, float sy) {}
	public final void updateFocus(float[] pos, float[] dir, float range) {}
	public final void destroy() {}
}
