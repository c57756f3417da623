/*
 * Public tracking API that queues track, event, conversion and purchase calls on one shared
 * single-thread scheduler and sends them through the TrackManager singleton once a referrer time
 * and an advertising id are known. Each public track method first refreshes the derived device id,
 * then schedules an EventTask or PurchaseTask with no delay when both are ready and one second
 * otherwise. A task that finds either one missing counts a miss in a per-type counter and calls
 * the same public method again, so it polls about once a second until the data appears or the cap
 * is reached (30 referrer tries, then 10 advertising-id tries), and then it sends anyway. Referrer
 * time, gender, age and advertising id are kept in PrefsHelper storage and restored by the
 * constructor.
 */
package com.pelvedex.tracking;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Public entry point for configuring the tracker and sending tracking calls.
 */
public class AdTracker {
	
    /**
     * Delayed task that retries until the referrer and the advertising id
     * are available, then sends the event.
     */
    private static class EventTask implements Runnable {
        /**
         * Type codes double as indexes into sessionAttempts and adIdAttempts; PurchaseTask uses
         * index 2, so this class never uses that slot.
         */
        private final static int TRACK_TRACK = 0;
        private final static int TRACK_EVENT = 1;
        private final static int TRACK_CONVERSION = 4;
        
    	/**
    	 * Held weakly so a queued task does not keep a discarded tracker alive; run exits silently
    	 * once the tracker has been collected.
    	 */
    	private WeakReference<AdTracker> trackerRef = null;
    	private String eventValue = null;
    	private int trackType = -1;
    	
        /**
         * An EventTask.
         * 
         * @param tracker the owning tracker
         * @param eventValue a value of a event
         * @param trackType a type of a event
         */
        public EventTask(AdTracker tracker, String eventValue, int trackType) {
            super();
            this.trackerRef = new WeakReference<AdTracker>(tracker);
            this.eventValue = eventValue;
            this.trackType = trackType;
        }

        @Override
        public void run() {
        	AdTracker tracker = this.trackerRef.get();
        	if (tracker == null) {
        		return;
        	}
        	
        	// Keeps the index within the five slots of sessionAttempts, so an unset type of -1 is
        	// dropped instead of indexing the array.
        	if (trackType < TRACK_TRACK || trackType >= 5) {
        		return;
        	}
        	
            // Referrer phase: checkAttempt re-reads IRT_ and counts a miss, then the public method
            // is called again, which schedules a fresh task after one second unless both referrer
            // and ad id are now ready. Example: if no referrer is ever stored, the event waits
            // about 30 seconds before moving on.
            if (!tracker.referrerReceived && tracker.sessionAttempts[trackType] < 30) {
            	Log.d("NSW", "Referrer is null");
            	tracker.referrerReceived = tracker.checkAttempt(trackType);
            	switch (trackType) {
	            	case TRACK_TRACK:
	                	tracker.track(eventValue);
	            		break;
	            	case TRACK_EVENT:
	                	tracker.trackEvent(eventValue);
	            		break;
	            	case TRACK_CONVERSION:
	            		tracker.trackConversion(eventValue);
                		break;
            		default:
            			break;
            	}
    			return;
    		}
    		
            // Advertising-id phase: up to 10 more retries; checkAdIdAttempt hands a newly stored
            // id to TrackManager, and the re-entered public method rebuilds the device id from
            // prefs before rescheduling.
            if (!TrackManager.getInstance().getHasAdvertisingId() && tracker.adIdAttempts[trackType] < 10) {
            	tracker.checkAdIdAttempt(trackType);
            	Log.d("NSW", "Google Advertising ID is null");
        		switch (trackType) {
	        		case TRACK_TRACK:
	                	tracker.track(eventValue);
	            		break;
	            	case TRACK_EVENT:
	                	tracker.trackEvent(eventValue);
	            		break;
	            	case TRACK_CONVERSION:
	            		tracker.trackConversion(eventValue);
            		default:
            			break;
        		}
                return;
            }
            
        	// Reached when both waits are satisfied or used up, so the event is sent with whatever
        	// advertisingId holds at this point, which may be empty.
        	switch (trackType) {
	        	case TRACK_TRACK:
	        		TrackManager.getInstance().track(tracker.contextRef, tracker.appId, tracker.advertisingId, eventValue);
	            	break;
	        	case TRACK_EVENT:
	        		TrackManager.getInstance().trackEvent(tracker.contextRef, tracker.appId, tracker.advertisingId, eventValue);
	            	break;
	            case TRACK_CONVERSION:
	            	TrackManager.getInstance().trackGoal(tracker.contextRef, tracker.appId, tracker.advertisingId, eventValue, 2);
	         		break;
        		default:
        			break;
        	}
        	
            // If the referrer wait ran out, the current time is stored as IRT_, so later tasks and
            // later trackers treat the referrer as received and skip the 30 retries.
            if (!tracker.referrerReceived) {
                tracker.markReferrerTime();
                tracker.referrerReceived = true;
            }
        }
    } 
    
    /**
     * Delayed task that retries until the referrer and the advertising id
     * are available, then sends the purchase event.
     */
    private static class PurchaseTask implements Runnable {
    	/**
    	 * Held weakly like EventTask; on a retry the same product, price and currency are passed
    	 * back into trackPurchaseEvent.
    	 */
    	private WeakReference<AdTracker> trackerRef = null;
    	private String productId = null;
    	private String currency = null;
    	private double price = 0;
    	
        /**
         * A PurchaseTask.
         * 
         * @param tracker the owning tracker
         * @param productId a id of product
         * @param price price of product
         * @param currency unit of currency
         */
    	public PurchaseTask(AdTracker tracker, String productId, double price, String currency) {
    		super();

    		trackerRef = new WeakReference<AdTracker>(tracker);
    		this.productId = productId;
    		this.currency = currency;
    		this.price = price;
    	}

		@Override
		public void run() {
        	AdTracker tracker = trackerRef.get();
        	if (tracker == null) {
        		return;
        	}
		
	        // Slot 2 of both counters is shared by every pending purchase on this tracker, so the
	        // 30-try and 10-try caps are spent across all of them, not per purchase.
	        if (!tracker.referrerReceived && tracker.sessionAttempts[2] < 30) {
	        	tracker.referrerReceived = tracker.checkAttempt(2);
	        
	            tracker.trackPurchaseEvent(productId, price, currency);
	            return;
	        }
	
	        // Sends once the id is known or 10 retries are used up; otherwise execution falls
	        // through to count a miss and reschedule.
	        if (TrackManager.getInstance().getHasAdvertisingId() || tracker.adIdAttempts[2] >= 10) {
				TrackManager.getInstance().trackPurchaseEvent(tracker.contextRef, tracker.appId, tracker.advertisingId, productId, price, currency);
				
	            if (!tracker.referrerReceived) {
	                tracker.markReferrerTime();
	                tracker.referrerReceived = true;
	            }
	
	            return;
	        }
	
	        tracker.checkAdIdAttempt(2);
	        Log.d("NSW", "Google Advertising ID is null");
	        tracker.trackPurchaseEvent(productId, price, currency);
		}

    }
	
    
    /**
     * Core attributes.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    
    /**
     * Set once in the constructor and never null afterwards; if the Context itself is collected,
     * the PrefsHelper calls fail quietly and reads return null.
     */
    private WeakReference<Context> contextRef = null;
    private String appId = null;
    /**
     * Holds the device id derived by DeviceInfo.getDeviceUDID ("g_" plus an MD5 hex of the stored
     * id), not the raw advertising id.
     */
    private String advertisingId = null;
    /**
     * True once an IRT_ time is known; the tasks read and write it on the scheduler thread while
     * the public methods read it on the caller's thread.
     */
    private boolean referrerReceived = false;
    /**
     * Retry counters indexed by track type (0 track, 1 event, 2 purchase, 4 conversion), shared by
     * all pending calls of that type; only the constructor zeroes them, so once a cap is hit,
     * later calls of that type no longer wait.
     */
    private int sessionAttempts[] = new int[5];
    private int adIdAttempts[] = new int[6];
    
	
    /**
     * Creates a tracker and restores the user settings saved earlier.
     * 
     * @param context context for AdTracker
     * @param appId app id used to identify the application
     */
    public AdTracker(Context context, String appId) {
    	contextRef = new WeakReference<Context>(context);
        this.appId = appId;

        referrerReceived = false;
        for (int i = 0; i < 5; i++) {
        	sessionAttempts[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
        	adIdAttempts[i] = 0;
        }
        
        // A referrer time stored in an earlier run means this tracker needs no referrer wait.
        String referrerTime = PrefsHelper.readPrefs(context, "IRT_");
        if (referrerTime != null && referrerTime.length() > 0) {
            referrerReceived = true;
        }   
        
        // The setters below store gender and age as decimal strings ("1" male, "2" female), and
        // they are re-applied to TrackManager here.
        String gender = PrefsHelper.readPrefs(context, "Gender");
        if (gender != null && gender.length() > 0) {
        	TrackManager.getInstance().setGender(Integer.parseInt(gender));
        }
        
        String age = PrefsHelper.readPrefs(context, "Age");
        if (age != null && age.length() > 0) {
        	TrackManager.getInstance().setAge(Integer.parseInt(age));
        }        
        
        // With a stored advertising id the device id is ready at once; otherwise an
        // AdvertisingIdCommand is run and the tasks keep re-reading GLAdvertisingID until it shows
        // up.
        String advertisingId = PrefsHelper.readPrefs(context, "GLAdvertisingID");
        if (advertisingId != null && advertisingId.length() > 0) {
        	TrackManager.getInstance().setAdvertisingId(advertisingId);
        	
            this.advertisingId = DeviceInfo.getDeviceUDID(context, advertisingId);
        } else { 
        	this.fetchAdvertisingId(context);
        }
    }
    
    private void fetchAdvertisingId(Context context) {
    	if(context == null) {
    		return;
    	}
    	
		AdvertisingIdCommand command = new AdvertisingIdCommand(context);
		command.execute();
    }

    /**
     * Refreshes the device id from the stored advertising id.
     * 
     * @return false when the context reference or the app id is missing
     */
    private boolean ensureAdvertisingId() {
    	// A null appId is the only way to get false here, which makes every public track call log
    	// and drop the event.
    	if (contextRef == null || appId == null) {
    		return false;
    	}
    	
        String advertisingId = PrefsHelper.readPrefs(contextRef.get(), "GLAdvertisingID");
        if (advertisingId != null && advertisingId.length() > 0) {
        	this.advertisingId = DeviceInfo.getDeviceUDID(contextRef.get(), advertisingId);
        } else if (this.advertisingId == null) {
        	this.advertisingId = "";
        }
    	
        
        return true;
    }
    
    /**
     * Returns true when IRT_ holds a value; otherwise counts one miss for trackType (ignored
     * outside 0..4) and returns false.
     */
    private boolean checkAttempt(int trackType) {
		String referrer = PrefsHelper.readPrefs(contextRef.get(), "IRT_");
		if (referrer != null && referrer.length() > 0) {
			return true;
		}
    	
		if (trackType >= 0 && trackType < 5) {
			sessionAttempts[trackType]++;
		}
    	
    	return false;
    }
    
    private boolean shouldLog() {
        return TrackManager.getInstance().isLoggable();
    }
    
    /**
     * Returns true and hands the id to TrackManager when GLAdvertisingID holds a value; otherwise
     * counts one miss for trackType and returns false.
     */
    private boolean checkAdIdAttempt(int trackType) {
		String advertisingId = PrefsHelper.readPrefs(contextRef.get(), "GLAdvertisingID");
		if (advertisingId != null && advertisingId.length() > 0) {
			TrackManager.getInstance().setAdvertisingId(advertisingId);
			return true;
		}
    	
		if (trackType >= 0 && trackType < 6) {
			adIdAttempts[trackType]++;
		}
    	
    	return false;
    }
    
    /**
     * Stores the current time as whole seconds; for example, 12,345,678 ms is written as "12345".
     */
    private void markReferrerTime() {
        double nowDate = System.currentTimeMillis();
        nowDate /= 1000; // seconds!
        String now = String.valueOf((long)nowDate);
        PrefsHelper.writePrefs(contextRef.get(), "IRT_", now);
    }
    
    /**
     * Retrieve an instance of {@link TrackManager}
     * 
     * @return an {@link TrackManager} instance
     */
    public TrackManager getTrackManager() {
    	return TrackManager.getInstance();
    }
    
    /**
     * Initialize the session
     */
    public void initSession() {
    	TrackManager.getInstance().initSession();
    }
    
    /**
     * Set age for device user
     * 
     * @param age an age 
     */
    public void setAge(int age) {
    	TrackManager.getInstance().setAge(age);
    	
    	if (contextRef == null) {
    		return;
    	}
    	
    	Context context = contextRef.get();
    	if (context != null) {
        	PrefsHelper.writePrefs(context, "Age", String.valueOf(age));
    	}
    }
    
    /**
     * Set female for device user
     */
    public void setGenderFemale() {
    	TrackManager.getInstance().setGenderFemale();
    	
    	if (contextRef == null) {
    		return;
    	}
    	
    	Context context = contextRef.get();
    	if (context != null) {
        	PrefsHelper.writePrefs(context, "Gender", "2");
    	}
    }
    
    /**
     * Set male for device user
     */
    public void setGenderMale() {
    	TrackManager.getInstance().setGenderMale();

    	if (contextRef == null) {
    		return;
    	}
    	
    	Context context = contextRef.get();
    	if (context != null) {
        	PrefsHelper.writePrefs(context, "Gender", "1");
    	}
    }
    
    /**
     * Set a time applied to user's session expiration
     * 
     * @param sessionExpirationTime expiration time
     */
    public void setSessionExpirationTime(long sessionExpirationTime) {
    	TrackManager.getInstance().setSessionExpirationTime(sessionExpirationTime);
    }
    
	/**
     * Enable or disable test mode.
     */
    public void setTestMode(boolean testMode) {
    	TrackManager.getInstance().setTestMode(testMode);
    }
    
    /**
     * Track
     */
    public void track() {
    	// The delay is 0 seconds when the referrer and the advertising id are both ready, and 1
    	// second otherwise.
    	if (ensureAdvertisingId()) {
            scheduler.schedule(new EventTask(this, null, EventTask.TRACK_TRACK), 
            		referrerReceived && TrackManager.getInstance().getHasAdvertisingId() ? 0 : 1, 
                    TimeUnit.SECONDS);
        } else if (shouldLog()) {
            Log.e("NSW", "track start failed.");
        }
    }
    
    /**
     * Track
     * 
     * @param eventValue value of a event
     */
    public void track(String eventValue) {
    	if (ensureAdvertisingId()) {
            // An empty value is turned into null before scheduling, so an empty value and no value
            // are sent the same way.
            if (eventValue != null && eventValue.length() > 0) {

            	scheduler.schedule(new EventTask(this, eventValue, EventTask.TRACK_TRACK), 
                		referrerReceived && TrackManager.getInstance().getHasAdvertisingId() ? 0 : 1, 
                        TimeUnit.SECONDS);
            } else {
            	scheduler.schedule(new EventTask(this, null, EventTask.TRACK_TRACK), 
                		referrerReceived && TrackManager.getInstance().getHasAdvertisingId() ? 0 : 1, 
                        TimeUnit.SECONDS);            	
            }
        } else if (shouldLog()) {
            Log.e("NSW", "track start failed.");
        }
    }
    
    /**
     * Track conversion
     * 
     * @param eventValue goal(conversion) type of a event
     */
    public void trackConversion(String eventValue) {
    	// Unlike track(String), the value is passed through unchanged, including null or empty.
    	if (ensureAdvertisingId()) {
        	scheduler.schedule(new EventTask(this, eventValue, EventTask.TRACK_CONVERSION), 
            		referrerReceived && TrackManager.getInstance().getHasAdvertisingId() ? 0 : 1, 
                    TimeUnit.SECONDS);
        } else if (shouldLog()) {
            Log.e("NSW", "track conversion failed.");
        }
    }
    
    /**
     * Track event
     * 
     * @param eventValue value of a event
     */
    public void trackEvent(String eventValue) {
    	if (ensureAdvertisingId()) {
        	scheduler.schedule(new EventTask(this, eventValue, EventTask.TRACK_EVENT), 
            		referrerReceived && TrackManager.getInstance().getHasAdvertisingId() ? 0 : 1, 
                    TimeUnit.SECONDS);
        } else if (shouldLog()) {
            Log.e("NSW", "track event failed.");
        }
    }
    
    /**
     * Track purchase event
     * 
     * @param productId a id of product
     * @param price price of amount
     * @param currency unit of currency
     */
    public void trackPurchaseEvent(String productId, double price, String currency) {
    	// PurchaseTask applies the same referrer and advertising-id waits as EventTask, using
    	// counter slot 2.
    	if (ensureAdvertisingId()) {
        	scheduler.schedule(new PurchaseTask(this, productId, price, currency), 
            		referrerReceived && TrackManager.getInstance().getHasAdvertisingId() ? 0 : 1, 
                    TimeUnit.SECONDS);
        } else if (shouldLog()) {
            Log.e("NSW", "track purchase event failed.");
        }
    }
}
