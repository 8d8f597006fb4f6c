// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    boolean colorClearEnabled = true;
    int color = 0x00000000;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public void setColor(int ARGB) {
        color = ARGB;
    }

    Object3D copy() {
        Background b = new Background();
        copyInto(b);
        b.colorClearEnabled = colorClearEnabled;
        b.color = color;
        return b;
    }
}
