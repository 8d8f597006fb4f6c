// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    int projection = GENERIC;
    final float[] params = new float[4];

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (!(fovy > 0.0F && fovy < 180.0F && aspectRatio > 0.0F && near > 0.0F && far > 0.0F)) {
            throw new IllegalArgumentException();
        }
        projection = PERSPECTIVE;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    Object3D copy() {
        Camera c = new Camera();
        copyInto(c);
        c.projection = projection;
        System.arraycopy(params, 0, c.params, 0, 4);
        return c;
    }
}
