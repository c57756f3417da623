/*
 * Keeps the selected sticker set and serves it to callers while two background threads update it.
 * switchSticker records the choice and queues either a switch or a clear on a single-thread
 * executor, so requests are applied in the order they arrive. doSwitchFace reads the folder's
 * config.json, builds the set, hands its sound to the sound controller and publishes the set under
 * currentStickerSetLock. onResume starts a loader thread that keeps calling loadBitmaps on the
 * published set, parking on stopWait while no sticker is selected; onPause ends that loop. Readers
 * take the current set under the same lock, so they get either the old set or a new one on which
 * init has already run.
 */
package com.draviria.sticker;

import android.app.Activity;
import android.util.Log;

import com.draviria.sticker.utils.FileUtils;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.StickerSet;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.face.IStickerMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StickerMgr implements IStickerMgr{
	private static final String TAG = StickerMgr.class.getCanonicalName();
	private StickerSet currentStickerSet;
	private boolean killed = false;
	private Thread loadStickerThread;
	private boolean  stoped = true;
	private Object stopWait = new Object();
	private final Object currentStickerSetLock = new Object();
	private String lastFaceDir = null;
	private StickerConfig currentSticker = StickerConfig.NO_STICKER;
	private ExecutorService switchFaceExecutor = Executors.newSingleThreadExecutor();
	private SoundController soundController = new SilentSoundController();

	@Override
	public void setSoundController(SoundController controller) {
		soundController = controller;
	}

	public void doSwitchFace(String faceDir) {
		// faceDir is relative to the sticker root from Config, and every file of the set is
		// resolved inside dir.
		String dir = Config.getStickerPath() + File.separator + faceDir;

		String configPath = dir + File.separator + "config.json";
		File configFile = new File(configPath);
		// A missing config leaves the current set, directory and sound unchanged.
		if(!configFile.exists()) {
			Log.i(TAG, "config.json is not exist,path:"+configPath);
			return;
		}

		String content = FileUtils.readFile2String(configFile, "UTF-8");

		Log.i(TAG, "config.json is "+content);

		StickerSet newStickerSet = StickerSet.fromJson(content);

		String sound = null;
		if(newStickerSet.getSoundName() != null) {
			// The sound file lives in the same sticker folder as config.json; a set with no sound
			// name passes null to loadSound.
			sound = dir + File.separator + newStickerSet.getSoundName();
		}

		soundController.loadSound(sound);

		// init runs outside the lock so readers are not blocked meanwhile, and the set is
		// published only after it finishes.
		newStickerSet.init(dir);
		synchronized (currentStickerSetLock) {
			currentStickerSet = newStickerSet;
			lastFaceDir = faceDir;
		}
		Log.i(TAG, "load bitmap config success");
	}
	
	@Override
	public List<Sticker> getCurrentStickers() {
		// Returns a copy so callers can iterate without holding the lock; the list is empty when
		// no set is selected.
		List<Sticker> ret = new ArrayList<Sticker>();
		synchronized (currentStickerSetLock) {
			if(currentStickerSet != null) {
				ret.addAll(currentStickerSet.getItemList());
			}

			return ret;
		}
	}
	
	@Override
	public List<Sticker> loadCurrentStickersTexture() {
		// Returns null when no set is selected; otherwise the list from getItemList is returned
		// without copying, and textures are loaded outside the lock.
		List<Sticker> stickerList = null;
		synchronized (currentStickerSetLock) {
			if(currentStickerSet == null) {
				return null;
			}

			stickerList = currentStickerSet.getItemList();
		}

		for(Sticker sticker : stickerList) {
			sticker.loadTexture();
		}

		return stickerList;
	}

	@Override
	public void onCreate(Activity activity) {
		initStickers(activity);
	}
	
	/**
	 * 初始化信息。
	 */
	public void initStickers(Activity activity) {

	}
	
	@Override
	public void onResume(Activity activity) {
		killed = false;
		
		//用来做加载信息用的线程。
		Runnable task = new Runnable() {
			@Override
			public void run() {

				while (!killed) {
					try {
						// Parks while no sticker is selected; switchSticker clears stoped and
						// notifies to wake it, onPause notifies to end it. Both flags are read
						// under the lock, so a notify cannot come between the check and the wait.
						synchronized (stopWait) {
							if (stoped && !killed) {
								stopWait.wait();
							}
						}

						StickerSet stickerSet = null;
						synchronized (currentStickerSetLock) {
							stickerSet = currentStickerSet;
						}
						
						// Pads each pass to at least 100 ms: a 30 ms load sleeps 70 ms, so bitmaps
						// are polled at most about ten times a second.
						long start = System.currentTimeMillis();
						if (stickerSet != null) {
							stickerSet.loadBitmaps();
						}
						long cost = System.currentTimeMillis() - start;
						if (cost < 100) {
							Thread.sleep(100 - cost);
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}
			}
		};

		// A new thread is started on every resume; the previous one stops once onPause has set
		// killed.
		loadStickerThread = new Thread(task, "sticker_load_thread");
		loadStickerThread.start();
	}

	@Override
	public void switchSticker(final StickerConfig config) {
		final String dir = config.getDir();
		currentSticker = config;
		// NO_STICKER is compared by identity, so only that exact instance clears the selection.
		if (currentSticker == StickerConfig.NO_STICKER) {
			soundController.release();
			stoped = true;
			// Dropped in request order, after any switch still loading, so none is returned.
			switchFaceExecutor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (currentStickerSetLock) {
						currentStickerSet = null;
						lastFaceDir = null;
					}
				}
			});
			return;
		} else {
			// Cleared before the notify so the loader it wakes sees stoped as false and does not
			// park again.
			stoped = false;

			synchronized (stopWait) {
				stopWait.notify();
			}

			// dir is captured as final because this runs later on the executor thread, queued
			// behind earlier switches.
			switchFaceExecutor.execute(new Runnable() {
				@Override
				public void run() {
					doSwitchFace(dir);
				}
			});
		}
	}

	@Override
	public void onPause(Activity activity) {
		// The loader sees this when it next checks the loop condition; one parked in wait is
		// woken to do so.
		killed = true;
		synchronized (stopWait) {
			stopWait.notify();
		}
	}

	@Override
	public void onDestory(Activity activity) {

	}

	/**
	 * loadSound receives the absolute path of the set's sound file, or null when the set names
	 * none.
	 */
	public interface SoundController {
		void release();
		boolean loadSound(String f);
	}

	/**
	 * Default controller until setSoundController is called: it ignores release and reports every
	 * load as successful.
	 */
	class SilentSoundController implements SoundController {

		@Override
		public void release() {

		}

		@Override
		public boolean loadSound(String f) {
			return true;
		}
	}
}
