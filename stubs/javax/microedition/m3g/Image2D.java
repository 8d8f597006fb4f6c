// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    final int format;
    final Object image;

    /** image: the javax.microedition.lcdui.Image it is made from (kept, never read). */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (format < ALPHA || format > RGBA) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.image = image;
    }

    Object3D copy() {
        Image2D i = new Image2D(format, image);
        copyInto(i);
        return i;
    }
}
