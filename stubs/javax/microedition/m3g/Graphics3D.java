// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

/** Binds and releases the target, keeps viewport and camera; render and clear leave the picture as it is. */
public class Graphics3D {
    private static Graphics3D instance;

    Object target;
    int viewportX, viewportY, viewportWidth, viewportHeight;
    Camera camera;
    final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** The transform (copied; null = identity) is the camera's transform to world coordinates. */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }

    public void clear(Background background) {
        checkTarget();
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        checkTarget();
    }

    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException();
        }
        checkTarget();
    }

    private void checkTarget() {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
    }
}
