/*
 * Plays one MIDI resource through a Player that is created and prefetched at construction, and
 * keeps it running at a set volume. play is throttled by the static lastPlayTime and
 * minReplayIntervalMs, which every instance shares, and it reapplies the stored volume after each
 * start. When restartIfStopped is called repeatedly, it acts at most once per checkIntervalMs and
 * restarts the player if it has fallen back to PREFETCHED. Each method does nothing when no player
 * could be created.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	private Player player;
	private String resourcePath;
	private static long lastCheckTime;
	private static long checkIntervalMs = 1000L;

	public static long lastPlayTime = 0L;
	public static long minReplayIntervalMs = 0L;
	private int volume = 50;

	public MidiPlayer(String resourcePath) {
		this.resourcePath = resourcePath;
		this.player = this.createPlayer(this.resourcePath);
	}

	/**
	 * Returns null if the stream cannot be opened as MIDI or prefetched; errors are printed rather
	 * than thrown.
	 */
	private Player createPlayer(String resourcePath) {
		Player player = null;
		try {
			InputStream stream = this.getClass().getResourceAsStream(resourcePath);
			player = Manager.createPlayer(stream, "audio/midi");
			player.prefetch();
		} catch (MediaException me) {
			me.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		return player;
	}

	/**
	 * With minReplayIntervalMs at 0, a start is allowed once at least one millisecond has passed
	 * since the last play.
	 */
	public final void play() {
		if (this.player != null && System.currentTimeMillis() - lastPlayTime > minReplayIntervalMs)
			try {
				this.player.start();
				this.setVolume(this.volume);
				lastPlayTime = System.currentTimeMillis();
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			} catch (MediaException e) {
				e.printStackTrace();
				return;
			}
	}

	public final void stop() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public final void restartIfStopped() {
		if (this.player != null && System.currentTimeMillis() - lastCheckTime > checkIntervalMs) {
			// A player back in PREFETCHED has ended or was stopped.
			if (this.player.getState() == Player.PREFETCHED) this.play();
			lastCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Clamps the level to 0–100, so 150 becomes 100. The level is stored even with no player, and
	 * play applies it later. Only the first VolumeControl found is set.
	 */
	public final void setVolume(int level) {
		this.volume = level;
		if (this.volume < 0)   this.volume = 0;
		if (this.volume > 100) this.volume = 100;
		if (this.player == null) return;
		try {
			Control[] controls = this.player.getControls();
			if (controls == null) return;
			for (int i = 0; i < controls.length; ++i) {
				if (controls[i] instanceof VolumeControl) {
					VolumeControl vc = (VolumeControl) controls[i];
					vc.setLevel(this.volume);
					break;
				}
			}
		} catch (IllegalArgumentException e) {
			return;
		} catch (IllegalStateException e) {
		}
	}
}
