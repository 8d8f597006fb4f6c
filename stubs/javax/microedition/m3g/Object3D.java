// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    Object3D() {
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * Matches only itself, unlike JSR-184, which also searches referenced objects.
     */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    public final Object3D duplicate() {
        return copy();
    }

    /** Nothing is animated: the scene stays as it is at any time. */
    public final int animate(int time) {
        return 0x7FFFFFFF;
    }

    /** A new object of the same class with this object's state (subtrees copied deeply). */
    abstract Object3D copy();

    void copyInto(Object3D o) {
        o.userID = userID;
    }
}
