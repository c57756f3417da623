/*
 * Plays one looping sound sample for the sticker manager, pausing and resuming it on activity
 * lifecycle events and on an explicit pause flag. loadSound replaces the pool and sample unless
 * the same path is asked for again. Playback starts only in the load-complete callback, which sets
 * loaded and playing. resumePlayback does nothing until that first load has completed, and also
 * while paused (set by setPaused) or inBackground (set by onPause and onDestory, cleared by
 * onResume) is true. release stops and frees everything and clears the path.
 */
package com.draviria.sticker;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;

import com.draviria.tracker.face.ActivityChangeCallback;

public class SoundPoolController implements StickerMgr.SoundController, ActivityChangeCallback{
	private String className  = SoundPoolController.class.getName();
	private SoundPool soundPool;
	private int soundId;
	private String soundPath;

	private boolean paused = false;
	private boolean loaded = false;
	private boolean playing = false;

	private boolean inBackground = false;

	public void resumePlayback() {
		if (soundPool == null || paused || inBackground) {
			return;
		}

		if (!loaded) {
			return;
		}

		if (loaded && !playing) {
			soundPool.resume(soundId);
			playing = true;
		}
	}

	public void setPaused(boolean b) {
		paused = b;
		if (paused) {
			pausePlayback();
		} else {
			resumePlayback();
		}
	}

	@Override
	public boolean loadSound(final String sound) {
		if (soundPath != null && soundPath.equals(sound)) {
			resumePlayback();
			return true;
		}

		// Stops and unloads the old sample and releases its pool before the path changes.
		release();

		soundPath = sound;

		if (soundPath == null) {
			return false;
		}

		// Allows up to three simultaneous streams on the music stream; the trailing 0 is the
		// sample-rate conversion quality argument.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(soundPath, 1);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool sp, int sampleId, int status) {
				if (paused) {
					return;
				}
				
				// Ignores completion events for any sample other than the one just requested.
				if (soundId != sampleId) {
					return;
				}

				// Left and right volume 1, priority 0, loop -1 repeats forever, and rate 1 is
				// normal speed.
				sp.play(soundId, 1, 1, 0, -1, 1);
				loaded = true;
				playing = true;
			}
		});
		return true;
	}

	@Override
	public void release() {
		if (soundPool == null) {
			return;
		}

		soundPool.stop(soundId);
		soundPool.unload(soundId);
		soundPool.release();
		soundPool = null;
		// forgotten, so the same sound asked for again is loaded again
		soundPath = null;
		playing = false;
		loaded = false;
	}

	public void pausePlayback() {
		if (soundPath == null || soundPool == null) {
			return;
		}

		if (playing) {
			soundPool.pause(soundId);
			playing = false;
		}
	}

	@Override
	public void onCreate(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {
		inBackground = false;
		resumePlayback();
	}

	@Override
	public void onPause(Activity activity) {
		inBackground = true;
		pausePlayback();
	}

	@Override
	public void onDestory(Activity activity) {
		inBackground = true;
		pausePlayback();
	}
}
