/*
 * Base for background commands: execute runs handleCommand on a new thread and arms a one-shot
 * timer that, if that thread is still alive after 2 seconds, sets errorCode to -1 and notifies the
 * listener through fire. The listener is held weakly, so the caller must keep its own reference or
 * no callback arrives.
 */
package com.pelvedex.tracking;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

abstract class TimedCommand {
	public interface CommandListener {
		void onCommandCompleted(TimedCommand command);
	}
	
	protected WeakReference<CommandListener> listener;
	protected int errorCode = 0;
	protected Thread worker = null;
	private TimerTask timeoutTask;
	private Timer timeoutTimer;

	public abstract void handleCommand();

	/**
	 * Valid only after execute, since worker stays null until then.
	 */
	public void cancel() {
		worker.interrupt();
	}
	
	public void execute() {
		this.worker = new Thread(new Runnable() {
			@Override
			public void run() {
				handleCommand();
			}
		});

		// Reports a timeout when the worker is still running after 2 seconds
		this.timeoutTask = new TimerTask() {
			@Override
			public void run() {
				if (worker.isAlive()) {
					errorCode = -1;
					// Cancels only this TimerTask; the worker thread keeps running.
					this.cancel();
					fire();
				}
			}

		};

		this.timeoutTimer = new Timer();

		this.worker.start();
		this.timeoutTimer.schedule(this.timeoutTask, 2000);
		
	}

	public void fire() {
		if (listener == null) {
			return;
		}
		
		CommandListener callback = listener.get();
		if (callback != null) {
			callback.onCommandCompleted(this);
		}
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public void setOnCommandResult(CommandListener callback) {
		listener = new WeakReference<TimedCommand.CommandListener>(callback);
	}
}
