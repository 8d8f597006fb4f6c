import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/** Small maths for CLDC 1.1. */
public final class MathUtil {

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final float min(float a, float b) {
		return a < b ? a : b;
	}

	public static final float max(float a, float b) {
		return a > b ? a : b;
	}

	public static final float abs(float a) {
		return a < 0.0F ? -a : a;
	}

	public static final float sin(float radians) {
		return (float) Math.sin(radians);
	}

	public static final float cos(float radians) {
		return (float) Math.cos(radians);
	}

	/** The size of an angle in degrees, folded into 0..180. */
	public static final float normalizeAngle(float degrees) {
		degrees %= 360.0F;
		if (degrees < 0.0F) {
			degrees += 360.0F;
		}
		return degrees > 180.0F ? 360.0F - degrees : degrees;
	}

	/** The transform of the camera target in the world's coordinates. */
	public static final void alignCamera(World world, Node target, Transform transform) {
		if (target != null && transform != null) {
			target.getTransformTo(world, transform);
		}
	}
}
