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

	/** The angle of (x, y) in radians, -PI..PI (CLDC 1.1 has no Math.atan2); error under 0.0001. */
	public static final float atan2(float y, float x) {
		float ax = abs(x);
		float ay = abs(y);
		if (ax == 0.0F && ay == 0.0F) {
			return 0.0F;
		}
		float a = ax < ay ? ax / ay : ay / ax;
		float s = a * a;
		float r = ((-0.0464964749F * s + 0.15931422F) * s - 0.327622764F) * s * a + a;
		if (ay > ax) {
			r = 1.5707964F - r;
		}
		if (x < 0.0F) {
			r = 3.1415927F - r;
		}
		return y < 0.0F ? -r : r;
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
