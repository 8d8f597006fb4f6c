/** One car of a race: its speed (current) and the speed its driver aims for (target), where it is, and its laps. */
public final class CarState {
	public float current;
	public float target;
	public float x;
	public float y;
	/** degrees, 0 along +x, counter-clockwise */
	public float heading;
	/** distance covered along the centre line from the start line, negative on the grid */
	public float dist;
	/** the centre-line position 0..track length the last step saw */
	public float along;
	/** left of the centre line (negative: right) */
	public float lateral;
	public int segment;
	/** 0..1 along the segment */
	public float offset;
	public int lap;
	public int bestLap;
	public int lapStart;
	/** a rival's pace against the reference rival (1 = 100 %) */
	public float pace;
	public float gridX;
	public float gridY;
	public float gridHeading;
}
