/*
 * Pairs an M3G Node with x and y floats, chained through next.
 */
import javax.microedition.m3g.Node;

public final class NodeEntry {
	public Node node;
	public float x;
	public float y;
	public NodeEntry next;
}
