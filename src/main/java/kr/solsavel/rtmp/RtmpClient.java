/*
 * Drives one RTMP connection from a URL, either pulling media to a MediaEventListener or
 * publishing. The constructors parse the URL, set up a SocketTransport and start this object's own
 * thread; run connects and then polls the RtmpSession about once a millisecond, moving state from
 * Connecting through Handshaking to Active or Error. Transport callbacks create a fresh session on
 * each connect, pass received data to it and stamp disconnect times, which run turns into errors.
 * Publishers register streams with AddStream, call Start once state is Active, feed PushMediaData,
 * and finish with Stop and close.
 */
package kr.solsavel.rtmp;

import android.net.Uri;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

import kr.solsavel.common.ContentType_t;
import kr.solsavel.common.FileLog;
import kr.solsavel.common.MediaEventListener;
import kr.solsavel.common.MediaType;
import kr.solsavel.common.StreamStatusListener;
import kr.solsavel.transport.SocketTransport;
import kr.solsavel.transport.SocketTransportEventListener;
import kr.solsavel.transport.TransportArgs;

public class RtmpClient extends Thread implements SocketTransportEventListener {
	public enum State {
		Idle,
		Connecting,
		Handshaking,
		Active,
		Error
	};
	
	// ========================================================================
	// Private members
	// ========================================================================
	private volatile State state						= State.Idle;
	
	private RtmpSession session 						= null;
	
	private RtmpError error 							= RtmpError.NoError;
	private String errorDescription						= null;
	private RtmpCredentials credentials					= null;
	
	private SocketTransport transport					= null;
	
	private String url									= null;
	private String host									= null;
	private int port									= 1935;
	
	private SocketAddress remoteAddress 				= null;
	
	private String appName								= null;
	private String streamName							= null;
	
	private boolean publishMode							= false;
	
	private MediaEventListener mediaEventListener		= null;
	
	/**
	 * Ids are handed out in order from 0 and are used only on success.
	 */
	private int nextStreamId							= 0;
	
	/**
	 * Set around the deliberate disconnect during authentication so that onDisconnected does not
	 * record it as a failure.
	 */
	private boolean reconnecting						= false;
	/**
	 * Long.MIN_VALUE means no pending disconnect: run's elapsed-time test overflows to a negative
	 * number for it and never fires.
	 */
	private long lastDisconnectTime						= Long.MIN_VALUE;
	
	/**
	 * Every id from AddStream maps to the single RtmpMessageStream that AddStream puts in streams,
	 * which never holds more than one entry.
	 */
	private HashMap<Integer, RtmpMessageStream> streamsById 	= new HashMap<Integer, RtmpMessageStream>();
	private ArrayList<RtmpMessageStream> streams		= new ArrayList<RtmpMessageStream>();
	
	private StreamStatusListener streamStatusListener	= null;

	// ========================================================================
	// Public methods
	// ========================================================================
	
	public RtmpClient(String pullUrl, MediaEventListener eventListener, StreamStatusListener statusListener) 
			throws Exception {
		url = pullUrl;
		publishMode = false;
		mediaEventListener = eventListener;
		streamStatusListener = statusListener;
		parseUriAndConnect();
	}
	
	public RtmpClient(String publishUrl, StreamStatusListener statusListener) 
			throws Exception {
		url = publishUrl;
		publishMode = true;
		streamStatusListener = statusListener;
		parseUriAndConnect();
	}
	
	/**
	 * The application is the first path segment and the stream name is everything after it; for
	 * example, the path /live/cam1 gives app live and stream cam1 on port 1935, while a
	 * one-segment path throws.
	 */
	private void parseUriAndConnect() throws Exception {
		Uri uri = Uri.parse(url);
		if(!"rtmp".equals(uri.getScheme())) {
			throw new Exception("Unsupported protocol");
		}
		
		host = uri.getHost();		
		if(uri.getPort() > 0 && uri.getPort() <= 0xFFFF) {
			port = uri.getPort();
		}
		
		String path = uri.getPath();
		int cursor = 0;
		
		// TODO: additional parameters are not supported yet!
		cursor = path.indexOf('/');
		if(cursor >= 0) {
			cursor++;
			int nextCursor = path.indexOf('/', cursor);
			if(nextCursor >= 0) {
				appName = path.substring(cursor, nextCursor);
				cursor = nextCursor + 1;
				streamName = path.substring(cursor);
			}
		}

		if(appName == null || appName.isEmpty()) {
			throw new Exception("Application and/or stream name is missing");
		}
		if(streamName == null || streamName.isEmpty()) {
			throw new Exception("Application and/or stream name is missing");
		}		
		
		String userInfo = uri.getUserInfo();
		if(userInfo != null && !userInfo.isEmpty()) {
			// Exactly one colon is required: a user without a password, or a password containing a
			// colon, throws.
			String[] credentialElements = userInfo.split(":");
			if(credentialElements == null || credentialElements.length != 2) {
				throw new Exception("Corrupted credentials");
			}
			credentials = new RtmpCredentials();
			// getUserInfo has already decoded them.
			credentials.UserId = credentialElements[0];
			credentials.UserPassword = credentialElements[1];
		}

		transport = new SocketTransport();
		transport.addSocketTransportEventListener(this);
		if(publishMode) {
			transport.setMaxConnections(1);
		}
		else {
			transport.setMaxConnections(10);
		}
		
		// State is set before start so that the run loop, which stops on Idle, does not exit at
		// once.
		state = State.Connecting;
		transport.initialize();
		start();
	}
	
	/**
	 * Register a media stream containing audio or video content
	 * @param mediaType Type of the content
	 * @return The stream ID
	 */
	public int AddStream(MediaType mediaType) {
		// Returns -1 when the stream rejects the media type; for example, registering audio and
		// then video returns 0 and 1 when both succeed.
		RtmpMessageStream messageStream = null;
		
		synchronized(this) {
			if(streams.size() == 0) {
				messageStream = new RtmpMessageStream();
				messageStream.FullPublishName = streamName;
				messageStream.PublishName(streamName);
				streams.add(messageStream);
			}
			else {
				messageStream = streams.get(0);
			}			
			if(messageStream.RegisterMedia(mediaType) != 0) {
				return(-1);
			}
		
			int streamId = nextStreamId;			
			nextStreamId++;
				
			streamsById.put(streamId, messageStream);
			
			return(streamId);
		}
	}
	
	public State CurrentState() {
		return(state);
	}
	
	public RtmpError ErrorCode() {
		return(error);
	}
	
	public String ErrorDescription() {
		return(errorDescription);
	}
	
	/**
	 * Store incoming media packet to the currently active stream
     * @param streamId Media stream ID
	 * @param contentType Audio or video
	 * @param pts Presentation timestamp
	 * @param dts Decoding timestamp
	 * @param keyFrame True if the content is key frame
	 * @param size Payload size in bytes
	 * @param data Actual payload data
	 * @return 0 if successful or non-zero value on error
	 */
	public int PushMediaData(int streamId, ContentType_t contentType, long pts, long dts, boolean keyFrame, int size, byte[] data) {
		
		synchronized(this) {
			// Returns 1 until the handshake has completed, and also for an id AddStream never
			// returned.
			if(state != State.Active || session == null) {
				return(1);
			}
			if(!streamsById.containsKey(streamId)) {
				return(1);
			}
			return(streamsById.get(streamId).PushMediaData(contentType, RtmpMediaPacketType.Media, pts, dts, keyFrame, size, data));
		}
	}
	
	/**
	 * Start streaming
	 * @return 0 if successful or non-zero value on error
	 */
	public int Start() {
		synchronized(this) {
			if(state != State.Active || session == null) {
				return(1);
			}
			
			for(RtmpMessageStream stream : streams) {
				session.Publish(stream);
			}
			
			return(0);
		}
	}
	
	/**
	 * Stop streaming
	 * @return 0 if successful or non-zero value on error
	 */
	public int Stop() {
		synchronized(this) {
			if(state != State.Active || session == null) {
				return(1);
			}
		
			for(RtmpMessageStream stream : streams) {
				session.Unpublish(stream);
			}
			
			return(0);
		}		
	}
	
	/**
	 * Close
	 */
	public void close() {
		
		// Setting Idle ends the run loop, and join waits for it to finish before the transport is
		// shut down.
		state = State.Idle;
		try {
			this.join();
		}
		catch(Exception ex) {			
		}

		if(transport != null) {
			transport.uninitialize();
		}
		
		synchronized(this) {
			if(session != null) {
				try {
					// Each unpublish and close is wrapped on its own, so one failure does not stop
					// the rest.
					for(RtmpMessageStream stream : streamsById.values()) {					
						try {
							session.Unpublish(stream);
						}
						catch(Exception ccex) {
						}
						try {
							stream.close();
						}
						catch(Exception cccex) {						
						}
					}
				}
				catch(Exception cex) {
				}
				try {
					streamsById.clear();
				}
				catch(Exception dex) {					
				}
				streamsById = null;
				try {
					for(RtmpMessageStream stream : streams) {
						try {
							session.Unpublish(stream);
						}
						catch(Exception ccex) {
						}
						try {
							stream.close();
						}
						catch(Exception cccex) {
						}
					}
				}
				catch(Exception cex) {
				}
				try {
					streams.clear();
				}
				catch(Exception dex) {					
				}
				streams = null;
				
				try {
					session.close();
				}
				catch(Exception fex) {					
				}
				session = null;
			}
		}
				
		transport = null;
		streamStatusListener = null;
	}
	
	@Override
	protected void finalize() {
		this.close();		
	}	
	
	// ========================================================================
	// Socket transport events
	// ========================================================================
	
	@Override
	public void onConnected(TransportArgs e) {
		// Each connect replaces any existing session, closing the old one, and clears
		// lastDisconnectTime so run's 1500 ms check starts fresh.
		synchronized(this) {
			FileLog.Logd("RtmpClient", "Connection to %s has been established", 
					remoteAddress.toString());
			
			state = State.Handshaking;
			// A new connection starts with no disconnect behind it.
			lastDisconnectTime = Long.MIN_VALUE;
			
			if(session != null) {
				try {
					session.close();
				}
				catch(Exception ex) {					
				}
				session = null;
			}
			session = new RtmpSession(
					publishMode ? RtmpSession.Mode.Publisher : RtmpSession.Mode.Client, 
					1, transport, e.endPoint, appName, streamName, credentials, 
					mediaEventListener, streamStatusListener);
		}
	}
	
	@Override
	public void onDisconnected(TransportArgs e) {
		synchronized(this) {
			// Only disconnects from the current remote address count, and none while Idle or
			// during the authentication reconnect; otherwise the time is stamped for run to act
			// on.
			if(remoteAddress == null || !remoteAddress.equals(e.endPoint)) {
				FileLog.Logd("RtmpClient", "Session %s doesn't exist", e.endPoint.toString());
			}
			else if(state == State.Idle || reconnecting) {
				// Do nothing in idle state
			}
			else {
				FileLog.Logd("RtmpClient", "Connection to %s failed", remoteAddress.toString());
				lastDisconnectTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void onReceived(TransportArgs e) {
		synchronized(this) {
			// Data is passed to the session under the client lock, so it is serialized with run's
			// polling and the public methods.
			if(session != null) {
				session.onReceived(e);
			}
			else {
				FileLog.Logd("RtmpClient", "Out of bound message received from %s, size %d",
						e.endPoint.toString(), (e.packet != null ? e.packet.ActualSize() : 0));				
			}
		}
	}

	@Override
	public void onSent(TransportArgs e) {
	}
	
	@Override
	public void run() {
		
		FileLog.Logd("RtmpClient", "RTMP client %s started", url);
		
		// The address is built on this thread, since InetSocketAddress tries to resolve the host
		// name.
		remoteAddress = new InetSocketAddress(host, port);
		
		transport.connect(remoteAddress);
		
		while(state != State.Idle && state != State.Error && !interrupted()) {
			
			RtmpSessionState sessionState = RtmpSessionState.Uninitialized;
			RtmpError sessionErrorCode = RtmpError.NoError;
			String sessionErrorDescription = null;
			// Session state is sampled under the lock and acted on outside it; a stamped
			// disconnect becomes an error once 1500 ms have passed, for example stamped at t it
			// fails at t + 1500 or later, with or without a session.
			synchronized(this) {
				if(session != null) {
					sessionState = session.State();
					if(sessionState == RtmpSessionState.Error) {
						sessionErrorCode = session.ErrorCode();
						sessionErrorDescription = "Session error";
					}
					else if(sessionState == RtmpSessionState.AuthenticationInProgress) {
						// This text is reported only when run then finds no credentials; otherwise
						// the connection is retried.
						sessionErrorDescription = "Authentication error";
					}
					else if(lastDisconnectTime != System.currentTimeMillis() &&
						System.currentTimeMillis() - lastDisconnectTime >= 1500) {
						sessionState = RtmpSessionState.Error;
						sessionErrorDescription = "Server disconnected";
					}
				}
				else {
					if(lastDisconnectTime != System.currentTimeMillis() &&
						System.currentTimeMillis() - lastDisconnectTime >= 1500) {						
						sessionState = RtmpSessionState.Error;
						sessionErrorDescription = "Connection failed";
					}
				}	
			}
			
			switch(sessionState) {
			case Active:
				// Only a handshaking client moves to Active; in any other state it is left as it
				// is.
				if(state == State.Handshaking) {
					state = State.Active;
				}
				break;
			case Error:
				FileLog.Loge("RtmpClient", "RTMP client %s error: %s %s", url, sessionErrorCode, sessionErrorDescription);
				try {
					transport.disconnect(remoteAddress);
				}
				catch(Exception ex) {					
				}
				// For "Server disconnected" and "Connection failed" the code stays NoError, and
				// only the description tells them apart.
				error = sessionErrorCode;
				errorDescription = sessionErrorDescription;
				state = State.Error;
				break;
				
			case AuthenticationInProgress:
				if(credentials == null || credentials.IsEmpty()) {
					FileLog.Loge("RtmpSession", "Authentication credentials not provided");
					try {
						transport.disconnect(remoteAddress);
					}
			    	catch(Exception ex) {			    		
					}
					errorDescription = sessionErrorDescription;
					state = State.Error;
					break;
				}
				
				// Authentication request received; reconnect and continue in a new session
				FileLog.Logd("RtmpSession", "Continue authentication in a new session");
				// Keeps onDisconnected from stamping this deliberate disconnect.
				reconnecting = true;
		    	try {
					transport.disconnect(remoteAddress);
				}
		    	catch(Exception ex) {			    		
				}
	    		reconnecting = false;
	    		// If the new connection has not arrived within 1500 ms, the null-session branch
	    		// then reports "Connection failed".
	    		lastDisconnectTime = System.currentTimeMillis();
	    		// The challenged session is dropped, so the next passes wait for the new connection
	    		// instead of reconnecting again.
	    		RtmpSession challenged = session;
	    		// Cleared under the lock so that receive callbacks stop reaching the challenged
	    		// session before it is closed.
	    		synchronized(this) {
	    			session = null;
	    		}
	    		challenged.close();
		    	transport.connect(remoteAddress);
				break;
			}
			
			try {
				// The 1 ms sleep paces the polling loop.
				Thread.sleep(1);
			}
			catch(Exception ex) {
			}
		}
		
		FileLog.Logd("RtmpClient", "RTMP client %s finished", url);
	}
}
