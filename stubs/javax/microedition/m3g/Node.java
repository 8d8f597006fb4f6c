// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    /**
     * The transform from this node's coordinates to the target's: false (and the transform
     * left as it is) if the two nodes have no common ancestor.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        Transform from = new Transform();
        Transform to = new Transform();
        if (toRoot(this, from) != toRoot(target, to)) {
            return false;
        }
        to.invert();
        to.postMultiply(from);
        transform.set(to);
        return true;
    }

    /** Sets out to the node's transform into its root's coordinates and answers the root. */
    private static Node toRoot(Node node, Transform out) {
        Transform c = new Transform();
        while (node.parent != null) {
            node.getCompositeTransform(c);
            c.postMultiply(out);
            out.set(c);
            node = node.parent;
        }
        return node;
    }

    void copyInto(Object3D o) {
        super.copyInto(o);
        ((Node) o).renderingEnabled = renderingEnabled;
    }
}
