/** SHELL until the race issue lands. */
public final class CarState {
	public float current;
	public float target;
}
