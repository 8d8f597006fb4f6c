// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

/**
 * In the stand-in a Mesh is a placeholder group: the .m3g models are not shipped, so every Mesh
 * comes from a placeholder (see Group). It keeps the appearances set on it, at any index.
 */
public class Mesh extends Group {
    final Vector appearances = new Vector();

    Mesh() {
        placeholder = true;
    }

    public void setAppearance(int index, Appearance appearance) {
        if (index < 0) {
            throw new IndexOutOfBoundsException();
        }
        while (appearances.size() <= index) {
            appearances.addElement(null);
        }
        appearances.setElementAt(appearance, index);
    }

    Object3D copy() {
        Mesh m = new Mesh();
        copyInto(m);
        for (int i = 0; i < appearances.size(); i++) {
            m.appearances.addElement(appearances.elementAt(i));
        }
        return m;
    }
}
