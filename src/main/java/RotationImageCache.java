/*
 * Pre-renders a 3D node into a grid of 2D sprite frames, one per yaw and pitch pair, plus a
 * horizontally mirrored copy of each, and later hands back the frame nearest a requested angle.
 * Callers run prepare to size the frame arrays and, outside mode 4, build a World holding the node
 * and camera. They then call renderNextFrame repeatedly until it returns false, and afterwards
 * query getFrameForAngle. Frames are stored yaw-major, at index yawIndex * pitchSteps +
 * pitchIndex. In mode 4 frames are loaded from image resources instead of being rendered.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

public final class RotationImageCache {
	
	public Vector items;
	public Node rootNode;
	public Image normalFrames[];
	public Image mirroredFrames[];
	public World world;
	public int width;
	public int height;
	public byte pixelBuffer[];
	public int mode;
	public float[] yawAngles;
	public float[] pitchAngles;
	public int yawSteps;
	public int pitchSteps;
	public int frameIndex;
	public Graphics3D graphics3D;
	
	public RotationImageCache(App pApp, int pWidth, int pHeight, int pMode) {
		normalFrames = null;
		mirroredFrames = null;
		pixelBuffer = null;
		yawAngles = null;
		pitchAngles = null;
		graphics3D = Graphics3D.getInstance();
		
		width = pWidth;
		height = pHeight;
		mode = pMode;
		normalFrames = null;
		mirroredFrames = null;
	}
	/**
	 * Drops the frame and angle arrays and empties items so prepare can start fresh; world,
	 * pixelBuffer and rootNode are not touched here.
	 */
	public final void release() {
		if (mirroredFrames != null) {
			mirroredFrames = null;
		}
		if (normalFrames != null) {
			normalFrames = null;
		}
		if (yawAngles != null) {
			yawAngles = null;
		}
		if (pitchAngles != null) {
			pitchAngles = null;
		}
		if (items != null) {
			items.removeAllElements();
		}
	}
	
	/**
	 * Any earlier frames are released first. Both frame arrays get yawSteps * pitchSteps slots, so
	 * 8 yaw steps by 3 pitch steps gives 24 each. Mode 4 returns before any 3D state is built, so
	 * the camera arguments are then unused.
	 */
	public final void prepare(Node pRootNode, Camera pCamera, Node pCameraNode, float[] pYawAngles,
		float[] pPitchAngles, int pYawSteps, int pPitchSteps) {
		if (normalFrames != null || mirroredFrames != null) {
			release();
		}
		
		rootNode = pRootNode;
		yawAngles = pYawAngles;
		pitchAngles = pPitchAngles;
		yawSteps = pYawSteps;
		pitchSteps = pPitchSteps;
		normalFrames = new Image[yawSteps * pitchSteps];
		mirroredFrames = new Image[yawSteps * pitchSteps];
		frameIndex = 0;
		
		if (mode == 4) {
			return;
		}
		graphics3D = Graphics3D.getInstance();
		world = new World();
		world.setBackground(new Background());
		// Colour clearing is disabled so that rendering keeps the key colour that renderNextFrame
		// paints into the target, which is how empty pixels are found afterwards.
		world.getBackground().setColorClearEnable(false);
		// Four bytes per pixel of the render size.
		pixelBuffer = new byte[width * height * 4];
		for (int k = 0; k < width * height * 4; k++) {
			pixelBuffer[k] = 0;
		}

		float[] pCameraNodePos = new float[3];
		// The camera copies only the position of pCameraNode, not its orientation.
		pCameraNode.getTranslation(pCameraNodePos);
		pCamera.setTranslation(pCameraNodePos[0], pCameraNodePos[1], pCameraNodePos[2]);
		world.addChild(pRootNode);
		world.addChild(pCamera);
		world.setActiveCamera(pCamera);
	}
	
	/**
	 * Produces at most one frame per call and returns false once the grid is full. After the last
	 * frame it drops the world, buffer, root node and Graphics3D, so rendering again needs a new
	 * prepare.
	 */
	public final boolean renderNextFrame() {
		if (frameIndex == yawSteps * pitchSteps) {
			return false;
		}
		if (mode != 4) {
			// The quotient picks the yaw and the remainder picks the pitch; with pitchSteps 3,
			// frame 7 uses yaw 2 and pitch 1.
			float yaw = yawAngles[frameIndex / pitchSteps];
			float pitch = pitchAngles[frameIndex % pitchSteps];
			// setOrientation replaces the previous rotation, so angles from earlier frames do not
			// accumulate; the yaw about Z is then applied on top.
			rootNode.setOrientation(pitch, 1.0F, 0.0F, 0.0F);
			rootNode.preRotate(yaw, 0.0F, 0.0F, 1.0F);
		}
		switch (mode) {
		case 0:
			Image pRenderTarget = Image.createImage(width, height);
			Graphics pRenderTargetGfx = pRenderTarget.getGraphics();
			
			// Fill with a key colour; pixels still showing it after rendering become transparent.
			int displayColor = 0x4FFE0C; // MicroEmulator has no getDisplayColor (it answers -1); its images keep 24-bit colours
			pRenderTargetGfx.setColor(displayColor);
			pRenderTargetGfx.fillRect(0, 0, width, height);

			graphics3D.bindTarget(pRenderTargetGfx, true, 0);
			graphics3D.render(world);
			graphics3D.releaseTarget();
			Image image = null;
			try {
				
				App.flushResources();
				// This local int array shadows the byte field of the same name.
				int pixelBuffer[] = new int[width * height * 4];
				pRenderTarget.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
				for (int i = 0; i < width * height; i++) {
					// The top byte is masked off so the comparison sees only RGB; matching pixels
					// become fully transparent.
					int color = pixelBuffer[i] & 0x00FFFFFF;
					if (color == displayColor) {
						pixelBuffer[i] = 0x00000000;
					}
				}
				image = Image.createRGBImage(pixelBuffer, width, height, true);
				// The mirrored frame is built from the same already keyed buffer, so it shares the
				// transparency.
				mirroredFrames[frameIndex] = mirrorImage(pixelBuffer, width, height);
			} catch (Throwable _ex) {
			}
			// If anything above threw, image is still null, so a null frame is stored and
			// frameIndex still advances.
			normalFrames[frameIndex++] = image;
			break;
		case 4:
			try {
				// frameIndex advances only when both loads succeed; after a failure the same index
				// is tried again on the next call.
				mirroredFrames[frameIndex] = ImageLoader.loadImage("/icon.png");
				normalFrames[frameIndex] = ImageLoader.loadImage("/hud/wheel1" + frameIndex + ".png");
				frameIndex++;
			} catch (Throwable _ex) {
			}
			break;
		case 1:
		case 2:
		case 3:
		default:
			break;
		}
		if (frameIndex == yawSteps * pitchSteps) {
			world = null;
			pixelBuffer = null;
			rootNode = null;
			graphics3D = null;
			return false;
		}
		return true;
	}
	
	/**
	 * A negative yaw selects the mirrored set; the yaw is normalised before matching. Each axis
	 * keeps the first index with the smallest distance and stops early on an exact match. The
	 * pitch is not normalised.
	 */
	public final Image getFrameForAngle(float pYaw, float pPitch) {
		boolean negativeYaw = false;
		if (pYaw < 0) {
			negativeYaw = true;
		}
		pYaw = MathUtil.normalizeAngle(pYaw);

		int bestYaw = 0;
		int bestPitch = 0;
		float bestDistance = 360F;
		for (int i = 0; i < yawSteps; i++) {

			// Each stored angle is compared both directly and shifted by 360 degrees, and the
			// smaller normalised difference counts.
			float distance = MathUtil.min(MathUtil.normalizeAngle(yawAngles[i] - pYaw),
				MathUtil.normalizeAngle(yawAngles[i] + 360F - pYaw));
			if (distance < bestDistance) {
				bestDistance = distance;
				bestYaw = i;
				if (bestDistance == 0.0F) {
					break;
				}
			}
		}
		
		bestDistance = 360F;
		for (int i = 0; i < pitchSteps; i++) {
			float distance = MathUtil.min(MathUtil.normalizeAngle(pitchAngles[i] - pPitch),
				MathUtil.normalizeAngle(pitchAngles[i] + 360F - pPitch));
			if (distance < bestDistance) {
				bestDistance = distance;
				bestPitch = i;
				if (bestDistance == 0.0F) {
					break;
				}
			}
		}
		if (!negativeYaw) {
			return normalFrames[bestYaw * pitchSteps + bestPitch];
		}
		return mirroredFrames[bestYaw * pitchSteps + bestPitch];
	}

	/**
	 * Reverses each row: the row start (i / width) * width plus the reversed column. With width 4,
	 * i = 5 (row 1, column 1) reads index 4 + 2 = 6.
	 */
	private Image mirrorImage(int pPixelBuffer[], int pWidth, int pHeight) {
		int pixelCount = pWidth * pHeight;
		int mirroredColor[] = new int[pixelCount];
		for (int i = 0; i < pixelCount; i++) {
			mirroredColor[i] =
				pPixelBuffer[(i / pWidth) * pWidth + ((pWidth - 1) - i % pWidth)];
		}
		
		return Image.createRGBImage(mirroredColor, pWidth, pHeight, true);
	}
	
	/**
	 * For example, 24 slots with frameIndex 10 leaves 14.
	 */
	public final int remainingFrames() {
		return yawSteps * pitchSteps - frameIndex;
	}
}
