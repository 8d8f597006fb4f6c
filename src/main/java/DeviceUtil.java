/** Device state and the error log. */
public final class DeviceUtil {
	/** true while the MIDlet is paused or its canvas hidden */
	public static boolean suspended;

	public static final void log(String where, Throwable err) {
		System.out.println(where + ": " + err);
	}
}
