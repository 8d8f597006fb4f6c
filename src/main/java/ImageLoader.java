import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

/** Loads the game's images and M3G objects from its resources. */
public final class ImageLoader {

	/** The image, or null when it can't be read. */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			DeviceUtil.log("ImageLoader.loadImage " + path, e);
			return null;
		}
	}

	/** The first root object of the M3G file, or null when it can't be read. */
	public static final Object3D loadObject(String path) {
		try {
			return Loader.load(path)[0];
		} catch (Exception e) {
			DeviceUtil.log("ImageLoader.loadObject " + path, e);
			return null;
		}
	}
}
