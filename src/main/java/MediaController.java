import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** One playing sound: a host Player and its volume (0..100). */
public final class MediaController {
	public Player player;
	public int channel;
	public int volume = 100;
	public boolean muted;
	/** true when the player has no volume control */
	public boolean volumeLocked;
	private VolumeControl volumeControl;

	public MediaController(String path, boolean loop, int pChannel) throws Exception {
		channel = pChannel;
		player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
		// If realizing or starting fails, the player is closed before the exception is passed on,
		// so no half-made player stays open.
		try {
			player.realize();
			if (loop) {
				// A loop count of -1 repeats the sound without end.
				player.setLoopCount(-1);
			}
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			// Without a volume control, setVolume still records the level and the muted flag but
			// changes nothing audible.
			volumeLocked = volumeControl == null;
			player.start();
		} catch (Exception e) {
			player.close();
			throw e;
		}
	}

	/**
	 * Level 0 also sets muted, and any other level clears it.
	 */
	public final void setVolume(int level) {
		volume = level;
		muted = level == 0;
		if (volumeControl != null) {
			volumeControl.setMute(muted);
			volumeControl.setLevel(level);
		}
	}

	public final void mute() {
		setVolume(0);
	}

	/** Stops playing; the channel is free again. */
	public final void stop() {
		try {
			player.stop();
		} catch (Exception e) {
			DeviceUtil.log("MediaController.stop", e);
		}
		// Runs even when stop throws, so the player is always closed and removed from the sound
		// manager.
		release();
	}

	/** Frees the player; the channel is free again. */
	public final void release() {
		player.close();
		SoundManager.getInstance().remove(this);
	}
}
