// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

import java.io.IOException;

/** The .m3g files are not shipped: every name is answered with one new placeholder World. */
public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        World world = new World();
        world.placeholder = true;
        return new Object3D[] {world};
    }
}
