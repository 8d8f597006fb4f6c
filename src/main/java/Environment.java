import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Background;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * A track: its centre line read from /tracks/trackN.txt (control points of a closed curve, sampled
 * here), width, ground, start grid and sky, and its scenery, switched on and drawn near the player.
 */
public final class Environment {
	public static Background defaultBackground;
	public static Background topBackground;
	/** centre-line points sampled between two control points */
	public static final int samples = 8;
	/** world units per step of the view ranges RaceScreen passes */
	public static final float viewStep = 4.0F;
	/** grid slots, one per car */
	public static final int gridSlots = 6;

	public App app;
	/** centre line: x, y per point */
	public float[] trackPoints;
	/** unit normals pointing left of the driving direction: x, y per point */
	public float[] trackNormals;
	public int trackPointCount;
	public float trackWidth;
	public float trackLength;
	/** x, y, heading (degrees) per grid slot, slot 0 at the front */
	public float[] startGrid;
	public float groundHeight;
	public float groundSlope;
	public NodeEntry scenery;
	public Node trackNode;
	private Transform transform = new Transform();

	public Environment(App pApp) {
		app = pApp;
	}

	public final void load(int trackId) {
		String[] words = readWords("/tracks/track" + trackId + ".txt");
		float gridGap = 0.5F;
		float gridSide = 0.3F;
		Vector control = new Vector();
		NodeEntry last = null;
		int i = 0;
		while (i < words.length) {
			String key = words[i++];
			if (key.equals("width")) {
				trackWidth = Float.parseFloat(words[i++]);
			} else if (key.equals("ground")) {
				groundHeight = Float.parseFloat(words[i++]);
				groundSlope = Float.parseFloat(words[i++]);
			} else if (key.equals("sky")) {
				defaultBackground = new Background();
				defaultBackground.setColor(0xFF000000 | Integer.parseInt(words[i++], 16));
				topBackground = new Background();
				topBackground.setColor(0xFF000000 | Integer.parseInt(words[i++], 16));
			} else if (key.equals("grid")) {
				gridGap = Float.parseFloat(words[i++]);
				gridSide = Float.parseFloat(words[i++]);
			} else if (key.equals("points")) {
				while (i < words.length && isNumber(words[i])) {
					control.addElement(words[i++]);
				}
			} else if (key.equals("scenery")) {
				while (i + 2 < words.length) {
					NodeEntry entry = new NodeEntry();
					entry.node = (Node) ImageLoader.loadObject(words[i]);
					entry.x = Float.parseFloat(words[i + 1]);
					entry.y = Float.parseFloat(words[i + 2]);
					i += 3;
					if (last == null) {
						scenery = entry;
					} else {
						last.next = entry;
					}
					last = entry;
				}
			}
		}
		sampleCentreLine(control);
		buildGrid(gridGap, gridSide);
		trackNode = (Node) ImageLoader.loadObject("/tracks/track" + trackId + ".m3g");
	}

	/** The closed Catmull-Rom curve through the control points, samples points a span; its normals and length. */
	private void sampleCentreLine(Vector control) {
		int n = control.size() / 2;
		float[] c = new float[n * 2];
		for (int k = 0; k < n * 2; k++) {
			c[k] = Float.parseFloat((String) control.elementAt(k));
		}
		trackPointCount = n * samples;
		trackPoints = new float[trackPointCount * 2];
		trackNormals = new float[trackPointCount * 2];
		for (int span = 0; span < n; span++) {
			for (int s = 0; s < samples; s++) {
				float t = (float) s / samples;
				for (int axis = 0; axis < 2; axis++) {
					float p0 = c[((span + n - 1) % n) * 2 + axis];
					float p1 = c[span * 2 + axis];
					float p2 = c[((span + 1) % n) * 2 + axis];
					float p3 = c[((span + 2) % n) * 2 + axis];
					trackPoints[(span * samples + s) * 2 + axis] = 0.5F * (2.0F * p1 + (p2 - p0) * t
						+ (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t * t + (3.0F * p1 - p0 - 3.0F * p2 + p3) * t * t * t);
				}
			}
		}
		trackLength = 0.0F;
		for (int k = 0; k < trackPointCount; k++) {
			int next = (k + 1) % trackPointCount;
			int prev = (k + trackPointCount - 1) % trackPointCount;
			float dx = trackPoints[next * 2] - trackPoints[k * 2];
			float dy = trackPoints[next * 2 + 1] - trackPoints[k * 2 + 1];
			trackLength += (float) Math.sqrt(dx * dx + dy * dy);
			float tx = trackPoints[next * 2] - trackPoints[prev * 2];
			float ty = trackPoints[next * 2 + 1] - trackPoints[prev * 2 + 1];
			float len = (float) Math.sqrt(tx * tx + ty * ty);
			trackNormals[k * 2] = -ty / len;
			trackNormals[k * 2 + 1] = tx / len;
		}
	}

	/** Grid slots behind the start line (point 0), two abreast, facing the first segment. */
	private void buildGrid(float gap, float side) {
		float dx = trackPoints[2] - trackPoints[0];
		float dy = trackPoints[3] - trackPoints[1];
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		dx /= len;
		dy /= len;
		float heading = (float) Math.toDegrees(MathUtil.atan2(dy, dx));
		startGrid = new float[gridSlots * 3];
		for (int slot = 0; slot < gridSlots; slot++) {
			float back = gap * (slot + 1);
			float lateral = slot % 2 == 0 ? side : -side;
			startGrid[slot * 3] = trackPoints[0] - dx * back - dy * lateral;
			startGrid[slot * 3 + 1] = trackPoints[1] - dy * back + dx * lateral;
			startGrid[slot * 3 + 2] = heading;
		}
	}

	/**
	 * Switches on the scenery within a box around the centre line at segment + offset: sx and sy
	 * view steps across in x and y; the rest is switched off.
	 */
	public final void updateVisibility(int segment, float offset, float sx, float sy) {
		int next = (segment + 1) % trackPointCount;
		float cx = trackPoints[segment * 2] + (trackPoints[next * 2] - trackPoints[segment * 2]) * offset;
		float cy = trackPoints[segment * 2 + 1] + (trackPoints[next * 2 + 1] - trackPoints[segment * 2 + 1]) * offset;
		for (NodeEntry e = scenery; e != null; e = e.next) {
			e.node.setRenderingEnable(MathUtil.abs(e.x - cx) <= sx * viewStep && MathUtil.abs(e.y - cy) <= sy * viewStep);
		}
	}

	/**
	 * Draws the track and the scenery switched on that lies within range view steps of pos and not
	 * behind it (dir is the way the player faces); returns nothing, it renders in immediate mode.
	 */
	public final void updateFocus(float[] pos, float[] dir, float range) {
		transform.setIdentity();
		App.graphics3D.render(trackNode, transform);
		float reach = range * viewStep;
		for (NodeEntry e = scenery; e != null; e = e.next) {
			float dx = e.x - pos[0];
			float dy = e.y - pos[1];
			if (e.node.isRenderingEnabled() && dx * dx + dy * dy <= reach * reach && dx * dir[0] + dy * dir[1] > -viewStep) {
				transform.setIdentity();
				transform.postTranslate(e.x, e.y, groundHeight + groundSlope * e.x);
				App.graphics3D.render(e.node, transform);
			}
		}
	}

	public final void destroy() {
		for (NodeEntry e = scenery; e != null; e = e.next) {
			e.node = null;
		}
		scenery = null;
		trackNode = null;
		trackPoints = null;
		trackNormals = null;
		startGrid = null;
		defaultBackground = null;
		topBackground = null;
	}

	private static boolean isNumber(String word) {
		char c = word.charAt(0);
		return c == '-' || c == '.' || (c >= '0' && c <= '9');
	}

	/** The words of a text resource, '#' starting a comment to the end of its line. */
	private static String[] readWords(String path) {
		Vector words = new Vector();
		try {
			InputStream in = Environment.class.getResourceAsStream(path);
			StringBuffer word = new StringBuffer();
			boolean comment = false;
			int b;
			do {
				b = in.read();
				if (b == '#') {
					comment = true;
				} else if (b == '\n') {
					comment = false;
				}
				if (b <= ' ' || comment) {
					if (word.length() > 0) {
						words.addElement(word.toString());
						word.setLength(0);
					}
				} else {
					word.append((char) b);
				}
			} while (b != -1);
			in.close();
		} catch (Exception e) {
			DeviceUtil.log("Environment.readWords " + path, e);
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}
}
