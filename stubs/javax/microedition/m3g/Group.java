// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A group built by the game keeps the strict JSR-184 behaviour. A placeholder group (the World
 * that Loader hands out for an .m3g file, and its placeholder Meshes) answers a child index it
 * lacks, and find() of a user ID it lacks, with a new empty placeholder Mesh that it keeps.
 */
public class Group extends Node {
    final Vector children = new Vector();
    boolean placeholder;

    public Group() {
    }

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is this group or one of its ancestors");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    /** A node that is not a child of this group is silently ignored. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        if (placeholder && index >= 0) {
            while (children.size() <= index) {
                addChild(new Mesh());
            }
        }
        if (index < 0 || index >= children.size()) {
            throw new IndexOutOfBoundsException("child " + index + " of " + children.size());
        }
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        Object3D found = findInTree(userID);
        if (found == null && placeholder) {
            Mesh mesh = new Mesh();
            mesh.setUserID(userID);
            addChild(mesh);
            found = mesh;
        }
        return found;
    }

    /** This group or the first node of its subtree with the user ID, or null. */
    Object3D findInTree(int userID) {
        if (this.userID == userID) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Node child = (Node) children.elementAt(i);
            Object3D found = child instanceof Group ? ((Group) child).findInTree(userID) : child.find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    Object3D copy() {
        Group g = new Group();
        copyInto(g);
        return g;
    }

    void copyInto(Object3D o) {
        super.copyInto(o);
        Group g = (Group) o;
        g.placeholder = placeholder;
        for (int i = 0; i < children.size(); i++) {
            g.addChild((Node) ((Node) children.elementAt(i)).copy());
        }
    }
}
