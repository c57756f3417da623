package kr.solsavel.rtmp;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kr.solsavel.common.FileLog;
import kr.solsavel.common.GlobalContext;
import kr.solsavel.common.PacketBufferAllocator;
import kr.solsavel.common.StreamStatusListener;
import kr.solsavel.player.LivePlayer;

/**
 * Wraps an RTMP client and a LivePlayer, reconnecting the client from a worker loop after it
 * reports an error and reporting start, stop, restart and errors to listeners.
 */
public class RtmpToPlayerProxy implements StreamStatusListener {	
	
	/**
	 * onRestart(false) is posted to the main looper when a new client is about to be created,
	 * onRestart(true) on a later loop pass once one exists.
	 */
	public interface EventListener {
		void onStarted();
		void onStopped();
		void onRestart(boolean success);
		void onError(String message);
	}

	// configuration
	private final int timeout = 10000; // fixed
	private String uri = null;
	
	// run state
	private RtmpClient client = null;
	private LivePlayer player = null;
	private final ReentrantLock lock = new ReentrantLock();
	private boolean closed = false;
	private boolean initialized = false;
	/**
	 * Starts at construction time, so it holds a real timestamp before the first reconnect.
	 */
	private long lastConnectTime = System.currentTimeMillis();
	/**
	 * Zero lets the first reconnect pass the restart-delay check at once.
	 */
	private long lastErrorTime = 0;
	/**
	 * Milliseconds that must pass after an Error state before a new client is created.
	 */
	private int restartDelay = 600;
	
	// playback
	private SurfaceView surface = null;
	private Rect surfaceRect = null;

	// event
	private Vector listeners = new Vector();

	// threading
	private volatile boolean running = false;
	private Thread workerThread = null;
	/**
	 * Set by reconnect only when listeners exist, and cleared by runLoop once it sees a non-null
	 * client.
	 */
	private boolean restartPending = false;

	/**
	 * Constructor. Initializes library internal data structures.
	 */
	public RtmpToPlayerProxy() {
		RtmpGlobal.OpenProxies.incrementAndGet();
		// The allocators are shared statics, so only the first instance creates them; later
		// instances reuse whatever is there.
		if( RtmpGlobal.Allocator == null ) {
			RtmpGlobal.Allocator = new PacketBufferAllocator(51200, 100);
			RtmpGlobal.Allocator.setMaxGrowth(5);
			
			RtmpGlobal.MediaAllocator = new PacketBufferAllocator(RtmpGlobal.OneMediaBufferSize, 10);
			RtmpGlobal.MediaAllocator.setMaxGrowth(10);
			
			// No growth limit is set on the segment allocator, unlike the other two.
			RtmpGlobal.SegmentAllocator = new PacketBufferAllocator(RtmpGlobal.SegmentBufferSize, 2);
			
			GlobalContext.allocator = RtmpGlobal.Allocator;
			GlobalContext.mediaAllocator = RtmpGlobal.MediaAllocator;
		}
	}
	
	/**
	 * Starts RTMP client.
	 */
	private void startClient() {
		try {			
			// create and initialize
			this.lock.lock();
			try {
				// The player is created before the client because the client is handed the player.
				this.player = new LivePlayer(this.surface, this.surfaceRect);
				this.client = new RtmpClient(this.uri, this.player, this);
				
				this.workerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						runLoop();
					}
				});
				this.workerThread.start();
			} finally {
				this.lock.unlock();
			}

			// notify
			if( !this.listeners.isEmpty() ) {
	        	Enumeration e = this.listeners.elements();
	        	while( e.hasMoreElements() ) {
	        		EventListener l = (EventListener)e.nextElement();
	        		l.onStarted();
	        	}
	        }
		} catch( Exception ex ) {
			// notify
			if( !this.listeners.isEmpty() ) {
	        	Enumeration e = this.listeners.elements();
	        	while( e.hasMoreElements() ) {
	        		EventListener l = (EventListener) e.nextElement();
	        		l.onError(ex.toString());
	        	}
	        }
		}
	}
	
	/**
	 * Stops RTMP client.
	 */
	private void stopClient() {
		// Waits for the worker under the lock; runLoop also takes this lock, so it can only finish
		// if running was cleared first.
		this.lock.lock();
		try {
			if( this.workerThread != null ) {
				try {
					this.workerThread.join();
					this.workerThread = null;
				} catch(Exception ex) {}
			}
			
			if( this.client != null ) {
				this.client.close();
				this.client = null;
			}
			
			try {
				if( this.player != null ) {
					this.player.close();
					this.player = null;
				}
			} catch( Exception ex ) {
				FileLog.Loge("RtmpToPlayerProxy", "Failed to stop player: " + ex.toString());
				ex.printStackTrace();
				// The player is dropped even when close throws, so a later start always creates a
				// fresh one.
				this.player = null;
			}
		}
		finally {
			this.lock.unlock();
		}

		// notify
		if( !this.listeners.isEmpty() ) {
        	Enumeration e = this.listeners.elements();
        	while( e.hasMoreElements() ) {
        		EventListener l = (EventListener) e.nextElement();
        		l.onStopped();
        	}
        }
	}
	
	/**
	 * RTMP client management loop.
	 */
	private void runLoop() {
		// Checks the client state every 100 ms until running is cleared. The wait for the lock is
		// bounded: stop and close hold it while they join this thread, which ends once it sees
		// running cleared.
		while( this.running ) {
			try {
				if( !this.lock.tryLock(100, TimeUnit.MILLISECONDS) )
					continue;
			} catch( InterruptedException ex ) {
				continue;
			}
			try {
				// check if client is valid
				if( this.client == null )
					this.reconnect();
				else {
					// check status
					switch(this.client.CurrentState()) {
					// client failed due to errors
					case Error:	
						this.lastErrorTime = System.currentTimeMillis();
						this.reconnect();
						break;
	
					default:
						break;
					}
					
					// notify client restart
					if( this.restartPending ) {
						this.restartPending = false;
						
				        // Listener callbacks are posted to the main looper so they run on the UI
				        // thread, never on this worker.
				        new Handler(Looper.getMainLooper()).post(new Runnable() {
				            public void run() {
				            	// notify
				            	Enumeration e = listeners.elements();
				        		while( e.hasMoreElements() ) {
				        			EventListener l = (EventListener)e.nextElement();
				        			try {
										l.onRestart(true);
									} catch (Exception e1) {}
				        		}
				            }
				        });
					}
				}
			} catch( Exception ex ) {
				FileLog.Loge("RtmpToPlayerProxy", "Main loop exception: " + ex.toString());
				ex.printStackTrace();
			} finally {
				this.lock.unlock();
			}
			
			// sleep
			try {
				Thread.sleep(100);
			} catch(Exception ex) {}
		}
	}
	
	/**
	 * Reconnect to RTMP server.
	 */
	private void reconnect() {
		// close former client
		if( this.client != null ) {
			try {
				this.client.close();
			} catch( Exception ex ) {
				FileLog.Loge("RtmpToPlayerProxy", "Failed to close RTMP client gracefully: " + ex.toString());
			}
			this.client = null;
		}
		
		// check timeout
		if( System.currentTimeMillis() - this.lastErrorTime < this.restartDelay )
			return;
		
		// notify
		if( !this.listeners.isEmpty() ) {
			this.restartPending = true;
			
	        new Handler(Looper.getMainLooper()).post(new Runnable() {
	            public void run() {
	            	// notify
	            	Enumeration e = listeners.elements();
	        		while( e.hasMoreElements() ) {
	        			EventListener l = (EventListener) e.nextElement();
	        			try {
							l.onRestart(false);
						} catch (Exception ex) {}
	        		}
	            }
	        });
		}
		
		// create client
		try {
			// Reuses the existing player, so playback keeps the same surface across reconnects.
			this.client = new RtmpClient(this.uri, this.player, this);
		} catch( Exception ex ) {
			FileLog.Loge("RtmpToPlayerProxy", "Failed to create RTMP client: " + ex.toString());
			this.client = null;
			return;
		}
		
		// update information
		this.lastConnectTime = System.currentTimeMillis();
	}
	
	/**
	 * Attach event listener to this instance.
	 * @param listener
	 */
	public void addEventListener( EventListener listener ) {
		this.listeners.addElement(listener);
	}

	/**
	 * Close this instance.
	 */
	public void close() {
		this.lock.lock();
		try {
			this.running = false;
			this.stopClient();

			// The closed flag makes sure each instance is counted off once; the shared allocators
			// are cleared when no other player or publisher proxy is open.
			if( !this.closed && RtmpGlobal.OpenProxies.decrementAndGet() == 0 && RtmpGlobal.Allocator != null ) {
				RtmpGlobal.Allocator = null;
				RtmpGlobal.MediaAllocator = null;
				RtmpGlobal.SegmentAllocator = null;

				GlobalContext.allocator = null;
				GlobalContext.mediaAllocator = null;
			}
			
			this.closed = true;
		} catch( Exception ex ) {
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Runs close from the garbage collector as well, which also clears the shared allocators when
	 * no other player or publisher proxy is open.
	 */
	@Override
	protected void finalize() {
		this.close();
	}
	
	/**
	 * Start playback.
	 */
	public void play() {
		this.lock.lock();
		try {
			// A second call while running does nothing.
			if( !this.running ) {
				// check playback surface
				if( this.surface == null )
					throw new IllegalArgumentException("Playback surface is not set");
				else if( this.surfaceRect == null )
					throw new IllegalArgumentException("Playback surface outer rectangle is not set");
				else if( this.uri == null || this.uri.isEmpty() )
					throw new IllegalArgumentException("RTMP URI is not set");
				
				// toggle running flag
				this.running = true;
				
				// start RTMP client
				new Thread(new Runnable() {
					@Override
					public void run() {
						startClient();
					}
				}).run();
			}
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Gets playback surface view.
	 * @return
	 */
	public SurfaceView playbackSurface() {
		this.lock.lock();
		SurfaceView v =  this.surface;
		this.lock.unlock();
		return v;
	}
	
	/**
	 * Sets playback surface view.
	 * @param view
	 */
	public void playbackSurface(SurfaceView view) {
		this.lock.lock();
		try {
			// check running
			if( this.running )
				throw new IllegalStateException("Value can't be changed after the playback started");

			// update
			this.surface = view;
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Gets playback surface rect.
	 * @return
	 */
	public Rect playbackSurfaceRect() {
		this.lock.lock();
		Rect v = this.surfaceRect;
		this.lock.unlock();
		return v;
	}
	
	/**
	 * Sets playback surface rect.
	 * @param rect
	 */
	public void playbackSurfaceRect(Rect rect) {
		this.lock.lock();
		try {
			// check running
			if( this.running )
				throw new IllegalStateException("Value can't be changed after the playback started");	
		
			// update
			this.surfaceRect = rect;
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Gets RTMP URI used for playback.
	 * @return
	 */
	public String rtmpUri() {
		this.lock.lock();
		String v = this.uri;
		this.lock.unlock();
		return v;
	}
	
	/**
	 * Sets RTMP URI used for playback.
	 * @param uri
	 */
	public void rtmpUri(String uri) {
		this.lock.lock();
		try {
			// check running
			if( this.running )
				throw new IllegalStateException("Value can't be changed after the playback started");	
		
			// update
			this.uri = uri;
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Stop playback.
	 */
	public void stop() {
		this.lock.lock();
		try {
			if( this.running ) {
				// Cleared before stopClient joins the worker, so the worker loop can exit.
				this.running = false;
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						stopClient();
					}
				}).run();
			}
		} finally {
			this.lock.unlock();
		}
	}
}
