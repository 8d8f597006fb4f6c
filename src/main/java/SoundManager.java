/** The game's sound channels: one playing track each. */
public final class SoundManager {
	private static SoundManager instance;
	private MediaController[] tracks = new MediaController[2];

	public static final SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public static final MediaController getTrack(int channel) {
		return getInstance().tracks[channel];
	}

	/** Plays the sound resource on the channel, replacing what played there. */
	public final void play(String path, boolean loop, int channel) {
		if (tracks[channel] != null) {
			tracks[channel].release();
		}
		try {
			tracks[channel] = new MediaController(path, loop, channel);
		} catch (Exception e) {
			DeviceUtil.log("SoundManager.play " + path, e);
		}
	}

	final void remove(MediaController track) {
		if (tracks[track.channel] == track) {
			tracks[track.channel] = null;
		}
	}
}
