// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    final Texture2D[] textures = new Texture2D[2]; // texture units

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    Object3D copy() {
        Appearance a = new Appearance();
        copyInto(a);
        System.arraycopy(textures, 0, a.textures, 0, textures.length);
        return a;
    }
}
