/*
 * Runs one RTMP connection on its own thread, in the role given by Mode: a server that accepts
 * publishers, a client that plays a stream, or a publisher that sends one. Incoming packets are
 * queued by onReceived, decoded by the RtmpProtocolParser inside run, and dispatched through
 * handleMessage to per-command handlers, which answer by encoding messages into the same parser.
 * Each pass of run then drains the parser's outgoing packets to the SocketTransport, sends
 * acknowledgements, starts the client handshake and pushes queued media of publishing streams. The
 * session state, the parser state, the map of message streams and the table of pending transaction
 * ids are shared by these methods, and they move the connection from handshake through connect and
 * createStream to publish or play.
 */
package kr.solsavel.rtmp;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.solsavel.common.ContentType_t;
import kr.solsavel.common.FileLog;
import kr.solsavel.common.MediaEventListener;
import kr.solsavel.common.PacketBuffer;
import kr.solsavel.common.StreamStatusListener;
import kr.solsavel.transport.SendQueueFullException;
import kr.solsavel.transport.SocketTransport;
import kr.solsavel.transport.SocketTransportEventListener;
import kr.solsavel.transport.TransportArgs;

/**
 * messageStreams, pendingCommands and the byte counters are plain fields read and written by run
 * and the handlers it calls; only receiveQueue and publishQueue are handed across threads, through
 * onReceived and Publish, and close touches the rest only after joining the thread.
 */
public class RtmpSession extends Thread implements SocketTransportEventListener
{
    // Public types
    public enum Mode
    {
        /**
         * Undefined is only the field default and the constructor overwrites it. Server answers
         * handshakes and commands; Client and Publisher start the handshake themselves in run and
         * differ after connect, where Client sends play and Publisher sends publish and then
         * media.
         */
        Undefined,
        Server,
        Client,
        Publisher
    }

    // Private members
    private Mode mode = Mode.Undefined;
    /**
     * Reported to the peer as the clientId number in every status object this session builds, and
     * printed in the lifecycle log lines.
     */
    private long sessionId = 0;
    /**
     * Creation time; in Publisher mode run divides the time elapsed since then by bytesSent to
     * estimate bufferLength.
     */
    private long startTimeMillis = System.currentTimeMillis();
    private SocketTransport transport = null;
    private SocketAddress endPoint = null;
    /**
     * Application name sent in connect and reused in tcUrl and in the authentication query built
     * for connect.
     */
    private String appPath = null;
    /**
     * Name the Client asks to play once connect succeeds; it becomes both names of the stream
     * created for it.
     */
    private String streamName = null;
    private RtmpCredentials credentials = null;
    /**
     * Cleared by close to end the run loop; volatile because close runs on a different thread from
     * the loop.
     */
    private volatile boolean running = true;
    /**
     * Session-level progress, kept apart from protocolParser.State: the parser becomes Active
     * right after the handshake, while on clients this field stays ConnectingToApplication until
     * the connect _result arrives. Volatile so State() and other threads see updates made by the
     * session thread.
     */
    private volatile RtmpSessionState state = RtmpSessionState.Uninitialized;
    private volatile RtmpError error = RtmpError.NoError;
    /**
     * Outgoing chunk size passed to every Encode call; the incoming chunk size is set on the
     * parser separately by SetChunkSize messages. Publisher mode raises it after a successful
     * connect.
     */
    private int chunkSize = RtmpGlobal.RtmpDefaultChunkSize;
    /**
     * Decodes incoming bytes and queues encoded outgoing packets; every reply in this class is
     * produced by Encode on it and leaves through the send loop in run.
     */
    private RtmpProtocolParser protocolParser = new RtmpProtocolParser();
    /**
     * Packets from onReceived waiting for run; its monitor also guards serverPhase.
     */
    private LinkedBlockingQueue<PacketBuffer> receiveQueue = new LinkedBlockingQueue<>();
    /**
     * The C1 or S1 this side sent, kept so the peer's echo in C2 or S2 can be checked by
     * ValidateCS2.
     */
    private RtmpHandshake localHandshake = null;

    /**
     * Next id handed out by the server's createStream reply; starts at 1 because message stream 0
     * is the control stream.
     */
    private int nextMessageStreamId = 1;
    /**
     * Next chunk stream id for client-side streams: the control stream created after the handshake
     * takes 3, the first media stream 4, and so on.
     */
    private int nextChunkStreamId = 3;
    /**
     * Message streams keyed by message stream id. Entry 0 is the control stream on clients, and
     * createMessageStream throws when it is missing.
     */
    private HashMap<Integer, RtmpMessageStream> messageStreams = new HashMap<>();
    private long bytesReceived = 0;
    private long bytesSent = 0;
    /**
     * Value of bytesReceived when the last Acknowledgement was sent; the next ack reports only the
     * bytes received since then.
     */
    private long bytesReceivedAtAck = 0;
    /**
     * Starts at 0, so the time condition for the first acknowledgement in run is met at once.
     */
    private long lastAckTimeMillis = 0;
    /**
     * Byte count taken from the peer's latest Acknowledgement message.
     */
    private long peerReceivedBytes = 0;
    /**
     * Window the peer announced with WindowAcknowledgementSize. It sets how many received bytes
     * trigger an ack in run, is echoed in SetPeerBandwidth when a server accepts connect, and
     * scales the bufferLength estimate; zero turns acks off.
     */
    private long windowAckSize = RtmpGlobal.RtmpDefaultAckWindowSize;
    /**
     * Window this side announces with WindowAcknowledgementSize; a SetPeerBandwidth carrying a
     * different size replaces it and triggers a new announcement.
     */
    private long outWindowAckSize = RtmpGlobal.RtmpDefaultAckWindowSize;
    /**
     * Refreshed at the start of handleMessage for every decoded message, before any state check.
     */
    private long lastActivityMillis = System.currentTimeMillis();
    /**
     * Server-only hand-off between threads under receiveQueue's lock: 0 until the first media
     * message is processed, 1 after it, and 2 once onReceived has set this session as the receive
     * event handler of the transport arguments.
     */
    private int serverPhase = 0;
    /**
     * Starts at 90000; the Client constructor path lowers it, and run raises it in Publisher mode
     * when its estimate is above 90000.
     */
    private int bufferLength = 90000;
    /**
     * Next transaction id for outgoing commands; every command this side sends takes one and
     * increments it, whether or not the command is tracked.
     */
    private int transactionId = 1;
    /**
     * Transaction id to the command that used it, only for commands whose _result or _error must
     * be interpreted: connect, createStream and getStreamLength. releaseStream, FCPublish, play
     * and publish take ids without an entry here.
     */
    private HashMap<Integer, RtmpIntMessageType> pendingCommands = new HashMap<>();
    /**
     * Streams handed in by Publish from another thread, waiting for run to request a message
     * stream for them.
     */
    private LinkedBlockingQueue<RtmpMessageStream> publishQueue = new LinkedBlockingQueue<>();
    /**
     * Streams whose createStream request is in flight, in send order; each createStream _result
     * takes the head of this queue, so replies must come back in request order.
     */
    private LinkedBlockingQueue<RtmpMessageStream> createStreamQueue = new LinkedBlockingQueue<>();
    /**
     * Set false after a fatal send error or after sustained congestion; packets from the parser
     * are then released without being sent.
     */
    private boolean sendEnabled = true;
    private MediaEventListener mediaListener = null;
    private StreamStatusListener statusListener = null;
    /**
     * Time of the first SendQueueFullException in the current congestion run and how many have
     * occurred since; both are reset by a later successful send or when the session gives up.
     */
    private long congestionStartMillis = 0;
    private int congestionCount = 0;


    // Public properties
    public RtmpError ErrorCode() { return error; }
    public RtmpSessionState State() { return state; }

    // Finalizer
    @Override
    protected void finalize()
    {
        // Runs close when the object is collected; the join inside close returns at once when the
        // thread has already ended.
        close();
    }

    // Constructor
    public RtmpSession(final Mode mode,
                       final long sessionId,
                       final SocketTransport transport,
                       final SocketAddress endPoint,
                       final String appPath,
                       final String streamName,
                       final RtmpCredentials credentials,
                       final MediaEventListener mediaListener,
                       final StreamStatusListener statusListener)
    {
        // All fields are assigned before start(), so the new thread sees them; the thread may
        // already be inside run when the log line below executes.
        this.mode = mode;
        this.sessionId = sessionId;
        this.transport = transport;
        this.endPoint = endPoint;
        this.appPath = appPath;
        this.streamName = streamName;
        this.credentials = credentials;
        this.mediaListener = mediaListener;
        this.statusListener = statusListener;
        this.congestionCount = 0;
        this.congestionStartMillis = 0;

        // Client sessions start with 0x7530, that is 30000, instead of the 90000 field default.
        if (this.mode == Mode.Client)
            bufferLength = 0x7530;

        // Start the processing thread
        start();

        // endPoint must be non-null: this line, close and run all call its toString.
        FileLog.Logd("RtmpSession", "End point %s, id %d: created session object",
                this.endPoint.toString(), this.sessionId);
    }

    // Public methods
    public void close()
    {
        // Clearing running makes run leave its loop at the next check, and join waits for the
        // thread so the cleanup below never races with it. Calling close from the session thread
        // itself would make join wait on its own thread forever.
        running = false;
        try { join(); } catch (Exception e) {}

        // Closes every registered stream, control stream included, then empties the map.
        closeMessageStreams();

        // Streams that were handed to Publish but never reached createStream are closed here; each
        // close is isolated so one failure does not stop the drain.
        while (publishQueue.size() > 0)
        {
            try { publishQueue.poll().close(); } catch (Exception e) {}
        }

        // Streams still waiting for their createStream _result are closed the same way.
        if (createStreamQueue != null)
        {
            while (createStreamQueue.size() > 0)
            {
                try { createStreamQueue.poll().close(); } catch (Exception e) {}
            }
        }

        // Packets queued by onReceived but never decoded still hold the reference taken there;
        // Release drops it.
        if (receiveQueue != null)
        {
            while (receiveQueue.size() > 0)
            {
                receiveQueue.poll().Release();
            }
        }

        if (protocolParser != null)
        {
            // The parser is closed and nulled, so nothing may call Encode or Decode on this
            // session afterwards.
            protocolParser.close();
            protocolParser = null;
        }

        try { pendingCommands.clear(); } catch (Exception e) {}

        // Only the status listener reference is dropped here; mediaListener keeps its value.
        statusListener = null;

        FileLog.Logd("RtmpSession", "End point %s, id %d: session object disposed",
                this.endPoint.toString(), this.sessionId);
    }

    /**
     * Queues a stream for publishing from any thread and always returns 0. The stream is acted on
     * only by run, only while the session is Active in Publisher mode, and one stream per pass;
     * until then it simply waits in the queue. The lock on publishQueue pairs with the one run
     * takes before polling it.
     */
    public int Publish(final RtmpMessageStream messageStream)
    {
        synchronized (publishQueue)
        {
            try { publishQueue.put(messageStream); } catch (Exception e) {}
        }

        return 0;
    }

    public int Unpublish(final RtmpMessageStream messageStream)
    {
        return 0;
    }

    // Private methods
    private void closeMessageStreams()
    {
        // Close errors are swallowed per stream so every stream gets its close call before the map
        // is cleared.
        Iterator it = messageStreams.values().iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            try { ((RtmpMessageStream)obj).close(); } catch (Exception e) {}
        }

        messageStreams.clear();
    }

    /**
     * Parses the description of a NetConnection.Connect.Rejected reply and never returns normally:
     * every path ends in a throw, which run catches to drop the session. On the way it stores the
     * auth mode and the salt, challenge and opaque values in credentials, which are the fields the
     * connect step reads when it builds the app name with the user query or with
     * buildAuthResponse. The description is expected as three parts split by " : ", the middle
     * holding authmod= and the last a query string of parameters.
     */
    private void processAuthRejection(final String description)
        throws Exception
    {
        String reason = "";
        String authMod = "";
        String authParms = "";

        // Example: "R : [ code=403 need auth; authmod=M ] : ?reason=needauth&salt=S" gives authMod
        // "[ code=403 need auth; authmod=M ]" and authParms "?reason=needauth&salt=S". With only
        // one separator everything after it becomes authMod and authParms stays empty.
        int sep1 = description.indexOf(" : ");
        if (sep1 >= 0)
        {
            int sep2 = description.indexOf(" : ", sep1 + 1);
            if (sep2 >= 0)
            {
                authMod = description.substring(sep1 + 3, sep2);
                authParms = description.substring(sep2 + 3, description.length());
            }
            else
            {
                authMod = description.substring(sep1 + 3, description.length());
            }
        }

        // Default mode, kept when no authmod= value is present or the value is empty; it is the
        // only mode this method accepts.
        String authenticationMode = "adobe";
        int ix = authMod.indexOf("authmod=");
        if (ix >= 0)
        {
            ix += 8;

            // The value ends at the earliest of a space, ']', ';' or ':' found from ix on, or at
            // the end of the string. If the value is empty (ix equals ie), the default "adobe" is
            // kept.
            int ie = authMod.indexOf(' ', ix);
            int i2 = authMod.indexOf(']', ix);
            if (i2 > 0 && (i2 < ie || ie < 0))
                ie = i2;
            i2 = authMod.indexOf(';', ix);
            if (i2 > 0 && (i2 < ie || ie < 0))
                ie = i2;
            i2 = authMod.indexOf(':', ix);
            if (i2 > 0 && (i2 < ie || ie < 0))
                ie = i2;
            if (ie < 0)
                ie = authMod.length();

            if (ix != ie)
                authenticationMode = authMod.substring(ix, ie);
        }

        // Any mode other than the default string is rejected before credentials is touched.
        if (!authenticationMode.equals("adobe"))
            throw new Exception("Unsupported authentication method");

        // First rejection, where the server only asks for authentication: the mode is recorded in
        // credentials and the state set to AuthenticationInProgress, so run logs the exception
        // without marking the session Error.
        if (authMod.indexOf("code=403 need auth") >= 0)
        {
            credentials.AuthenticationMode = authenticationMode;
            state = RtmpSessionState.AuthenticationInProgress;
            throw new Exception("Server requires authentication");
        }
        else if (!authenticationMode.equals(credentials.AuthenticationMode))
        {
            // Reached on a later rejection whose mode differs from the one the first rejection
            // recorded in credentials.
            throw new Exception("Inconsistent authentication method");
        }

        if (authParms.length() > 0)
        {
            // Parse the authentication parameters
            int ip = 0;
            // Each parameter starts one character after ip: the first skips the leading character
            // of authParms, the '?' in the example, and later ones skip the '&' that ended the
            // previous parameter. Example: "?reason=needauth&salt=S" yields "reason=needauth",
            // then ip moves to the '&' and yields "salt=S", after which ip becomes -1.
            while (ip >= 0)
            {
                int ie = authParms.indexOf('&', ip + 1);
                if (ie < 0)
                    ie = authParms.length();
                String param = authParms.substring(ip + 1, ie);

                String name = "";
                String value = "";
                // A parameter without '=' is taken as a bare name with an empty value, and unknown
                // names are skipped.
                int i2 = param.indexOf('=');
                if (i2 >= 0)
                {
                    name = param.substring(0, i2);
                    value = param.substring(i2 + 1, param.length());
                }
                else
                {
                    name = param;
                }

                byte[] bytes;
                // Salt, challenge and opaque are copied as US-ASCII bytes into the fixed arrays of
                // credentials with their lengths recorded; a value longer than its array throws
                // instead of being cut.
                if (name.equals("salt"))
                {
                    bytes = value.getBytes("US-ASCII");
                    if (bytes.length > credentials.Salt.length)
                        throw new Exception("Authentication parameter salt is too long");
                    System.arraycopy(bytes, 0, credentials.Salt, 0, bytes.length);
                    credentials.SaltLength = bytes.length;
                }
                else if (name.equals("challenge"))
                {
                    bytes = value.getBytes("US-ASCII");
                    if (bytes.length > credentials.Challenge.length)
                        throw new Exception("Authentication parameter challenge is too long");
                    System.arraycopy(bytes, 0, credentials.Challenge, 0, bytes.length);
                    credentials.ChallengeLength = bytes.length;
                }
                else if (name.equals("opaque"))
                {
                    bytes = value.getBytes("US-ASCII");
                    if (bytes.length > credentials.Opaque.length)
                        throw new Exception("Authentication parameter opaque is too long");
                    System.arraycopy(bytes, 0, credentials.Opaque, 0, bytes.length);
                    credentials.OpaqueLength = bytes.length;
                }
                else if (name.equals("reason"))
                {
                    reason = value;
                }

                // Stop after the last parameter
                ip = ie < authParms.length() ? ie : -1;
            }

            // needauth falls through to the final throw with the state AuthenticationInProgress;
            // authfailed, nosuchuser and any other reason, the empty one included, throw their own
            // message without changing the state, so run marks the session Error.
            if (reason.equals("needauth"))
            {
            }
            else if (reason.equals("authfailed"))
            {
                throw new Exception("Incorrect username or password");
            }
            else if (reason.equals("nosuchuser"))
            {
                throw new Exception("Incorrect username");
            }
            else
            {
                throw new Exception("Unexpected authentication failure: " + reason);
            }
        }

        // Reached with reason needauth or with no parameters at all.
        state = RtmpSessionState.AuthenticationInProgress;
        throw new Exception("Extended authentication");
    }

    /**
     * Dispatches one decoded message by type. Handshake messages are checked against the expected
     * step; protocol control messages and the bandwidth-check, _result and _error commands need
     * only protocolParser.State to be Active, so a client handles them while its session state is
     * still ConnectingToApplication, and the other commands need the session state Active. A
     * message in the wrong state disconnects the transport and returns instead of throwing; only
     * exceptions from the handlers and the close command reach the drop path in run.
     */
    private void handleMessage(final RtmpMessage msg)
        throws Exception
    {
        RtmpMessage resp;

        lastActivityMillis = System.currentTimeMillis();
        switch (msg.MessageType)
        {
            case HandshakeC0:
            case HandshakeS0:
                // C0/S0 is accepted only while the parser is still Uninitialized, so a repeated
                // version byte drops the session. A client has already set the session state to
                // HanshakeVersionSent in run, which is why this check reads the parser state.
                if (protocolParser.State != RtmpSessionState.Uninitialized)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }
                FileLog.Logd("RtmpSession", "Received handshake %s", msg.MessageType);

                {
                    final RtmpHandshake hs = (RtmpHandshake)msg;
                    if (hs.Version != RtmpGlobal.RtmpVersion)
                    {
                        FileLog.Loge("RtmpSession",
                                "Unsupported protocol version %d, dropping session...",
                                hs.Version);
                        try
                        {
                            transport.disconnect(endPoint);
                        }
                        catch (Exception e)
                        {
                        }
                        return;
                    }

                    // The parser moves on so it decodes the following C1/S1 block. Both roles do
                    // this, but only the server replies here, since a client sent its C0 and C1
                    // from run before S0 arrived.
                    protocolParser.State = RtmpSessionState.HanshakeVersionSent;

                    if (mode == Mode.Server)
                    {
                        state = RtmpSessionState.HanshakeVersionSent;

                        // Server reply: S0, then S1, in that order on the wire; S1 is kept in
                        // localHandshake for checking the peer's C2.
                        resp = RtmpHandshake.GenerateCS0();
                        protocolParser.Encode(resp, chunkSize);

                        localHandshake = RtmpHandshake.GenerateCS1();
                        protocolParser.Encode(localHandshake, chunkSize);
                    }
                }

                break;

            case HandshakeC1:
            case HandshakeS1:
                // Both roles reach HanshakeVersionSent before C1/S1 arrives: the server through
                // the C0 branch above, the client through run.
                if (state != RtmpSessionState.HanshakeVersionSent)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }
                FileLog.Logd("RtmpSession", "Received handshake %s", msg.MessageType);

                {
                    final RtmpHandshake hs = (RtmpHandshake)msg;

                    // The C2/S2 reply is built from the peer's C1/S1; the state moves to
                    // HanshakeAckSent before encoding so the next handshake message is checked
                    // against it.
                    resp = hs.GenerateCS2();
                    state = RtmpSessionState.HanshakeAckSent;
                    protocolParser.State = RtmpSessionState.HanshakeAckSent;
                    protocolParser.Encode(resp, chunkSize);

                    FileLog.Logd("RtmpSession", "Sending C/S2 handshake");
                }

                break;

            case HandshakeC2:
            case HandshakeS2:
                if (state != RtmpSessionState.HanshakeAckSent)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }
                FileLog.Logd("RtmpSession", "Received handshake %s", msg.MessageType);

                {
                    final RtmpHandshake hs = (RtmpHandshake)msg;

                    // ValidateCS2 compares the peer's echo with the C1/S1 this side sent;
                    // localHandshake is set in both roles before this point.
                    if (!hs.ValidateCS2(localHandshake))
                    {
                        FileLog.Loge("RtmpSession", "Handshake validation failed, dropping session...");
                        try
                        {
                            transport.disconnect(endPoint);
                        }
                        catch (Exception e)
                        {
                        }
                        return;
                    }

                    // From here the parser decodes chunked messages, with message stream 0
                    // registered as the control stream.
                    protocolParser.State = RtmpSessionState.Active;
                    protocolParser.RegisterMessageStream(0);

                    // Client and Publisher open the application: they create control stream entry
                    // 0 with the next chunk stream id, 3 on a fresh session, and send connect. A
                    // server only marks itself Active and waits for the peer's connect.
                    if (mode == Mode.Client || mode == Mode.Publisher)
                    {
                        state = RtmpSessionState.ConnectingToApplication;

                        RtmpMessageStream cs = new RtmpMessageStream(0);
                        cs.ChunkStreamId = nextChunkStreamId++;
                        messageStreams.put(0, cs);

                        String appName = appPath;
                        ArrayList params = new ArrayList();
                        // With credentials present the app name carries the auth query. Before any
                        // salt is known, SaltLength 0, only authmod and user are sent; once a
                        // rejection has stored a salt, buildAuthResponse adds challenge and
                        // response.
                        if (credentials != null && !credentials.IsEmpty())
                        {
                            if (credentials.SaltLength == 0)
                                appName = String.format("%s?authmod=%s&user=%s",
                                        appPath, credentials.AuthenticationMode, credentials.UserId);
                            else
                                appName = buildAuthResponse();
                        }

                        RtmpAmfObject amf = new RtmpAmfObject();
                        amf.Strings.put("app", appName);
                        amf.Strings.put("tcUrl", "rtmp://" + ((InetSocketAddress)endPoint).getHostString() + ":"
                                + ((InetSocketAddress)endPoint).getPort() + "/" + appName);
                        amf.Strings.put("type", "nonprivate");
                        amf.Strings.put("flashVer", "FMLE/3.0 (Wooya RTMP Lib)");

                        params.add(amf);

                        // connect is recorded under its transaction id so handleResult or
                        // handleError can recognise its reply; the id is used and then incremented
                        // by the next statement.
                        pendingCommands.put(transactionId, RtmpIntMessageType.CommandNetConnectionConnect);
                        RtmpMessageCommand cmd = new RtmpMessageCommand("connect",
                                transactionId++, params);
                        cmd.ChunkStreamId = cs.ChunkStreamId;
                        cmd.MessageStreamId = 0;

                        protocolParser.Encode(cmd, chunkSize);

                        FileLog.Logd("RtmpSession", "Sending connect");
                    }
                    else
                    {
                        state = RtmpSessionState.Active;
                    }
                }

                break;

            case ProtoControlSetChunkSize:
                if (protocolParser.State != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                {
                    RtmpMessageSetChunkSize cscMsg = (RtmpMessageSetChunkSize)msg;
                    // The peer's chunk size applies to decoding only; the outgoing chunkSize field
                    // is left unchanged.
                    protocolParser.ChunkSize(cscMsg.ChunkSize());
                    FileLog.Logd("RtmpSession", "Received %s, new chunk size %d",
                            msg.MessageType, cscMsg.ChunkSize());
                }

                break;

            case ProtoControlAbort:
                if (protocolParser.State != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                {
                    RtmpMessageAbort abortMsg = (RtmpMessageAbort)msg;
                    // The parser discards the partly received message on the named chunk stream.
                    protocolParser.Abort(abortMsg.TargetChunkStreamId);
                    FileLog.Logd("RtmpSession", "Received %s, aborted chunk stream %d",
                            msg.MessageType, abortMsg.TargetChunkStreamId);
                }

                break;

            case ProtoControlAknowledgement:
                if (protocolParser.State != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                {
                    RtmpMessageAck ackMsg = (RtmpMessageAck)msg;
                    peerReceivedBytes = ackMsg.ReceivedBytes;
                }

                break;

            case ProtoControlUserControl:
                if (protocolParser.State != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                {
                    RtmpMessageUserControl umMsg = (RtmpMessageUserControl)msg;
                    // Only a ping request gets an answer, a ping response carrying the request's
                    // PingTimestamp; every other event, set buffer length included, is just
                    // logged.
                    switch (umMsg.EventType)
                    {
                        case RtmpMessageUserControl.EventTypePingRequest:
                            FileLog.Logd("RtmpSession",
                                    "Received %s, event PingRequest, timestamp %d, sending response",
                                    msg.MessageType, umMsg.Timestamp);

                            umMsg = new RtmpMessageUserControl(RtmpMessageUserControl.EventTypePingResponse,
                                    umMsg.PingTimestamp);
                            protocolParser.Encode(umMsg, chunkSize);

                            break;

                        case RtmpMessageUserControl.EventTypePingResponse:
                            FileLog.Logd("RtmpSession", "Received %s, event %d, timestamp %d",
                                    msg.MessageType, umMsg.EventType, umMsg.Timestamp);
                            break;

                        case RtmpMessageUserControl.EventTypeSetBufferLength:
                            FileLog.Logd("RtmpSession",
                                    "Received %s, event SetBufferLength, message stream id %d, buffer length %d",
                                    msg.MessageType, umMsg.TargetMessageStreamId, umMsg.BufferLength);
                            break;

                        default:
                            FileLog.Logd("RtmpSession", "Received %s, event %d, message stream id %d",
                                    msg.MessageType, umMsg.EventType, umMsg.TargetMessageStreamId);
                            break;
                    }
                }

                break;

            case ProtoControlWindowAknowledgementSize:
                if (protocolParser.State != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                {
                    RtmpMessageWindowAckSize wasMsg = (RtmpMessageWindowAckSize)msg;
                    windowAckSize = wasMsg.AckSize;
                    FileLog.Logd("RtmpSession", "Received %s, new recv window size %d",
                            msg.MessageType, wasMsg.AckSize);
                }

                break;

            case ProtoControlSetPeerBandwidth:
                if (protocolParser.State != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                {
                    RtmpMessageSetPeerBandwidth spbMsg = (RtmpMessageSetPeerBandwidth)msg;
                    // The limit type is not read; only a change of size updates outWindowAckSize
                    // and is answered with a WindowAcknowledgementSize announcing it, while a
                    // repeat of the current size sends nothing.
                    if (outWindowAckSize != spbMsg.AckSize)
                    {
                        outWindowAckSize = spbMsg.AckSize;
                        resp = new RtmpMessageWindowAckSize(outWindowAckSize);
                        protocolParser.Encode(resp, chunkSize);
                    }
                    FileLog.Logd("RtmpSession", "Received %s, new send window size %d",
                            msg.MessageType, spbMsg.AckSize);
                }

                break;

            case CommandNetConnectionConnect:
                handleConnect(msg);
                break;

            case CommandNetConnectionClose:
                // The exception takes the drop path in run: the session is marked Error, the
                // transport disconnected and the thread ends.
                throw new Exception("Remote peer closed the session");

            case CommandNetConnectionReleaseStream:
                if (state != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                // releaseStream is accepted and logged without any reply.
                FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);
                break;

            case CommandNetConnectionFCPublish:
                handleFcPublish(msg);
                break;

            case CommandNetConnectionCreateStream:
                if (state != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                {
                    RtmpMessageCommand cmd = (RtmpMessageCommand)msg;
                    FileLog.Logd("RtmpSession", "Received command %s, message stream %d",
                            msg.MessageType, msg.MessageStreamId);

                    // Hands out the next message stream id: it is registered with the parser,
                    // given a stream object and returned as a number in the _result, which echoes
                    // the request's transaction, chunk and message stream ids. Example: on a fresh
                    // session the first createStream gets 1 and the second 2.
                    protocolParser.RegisterMessageStream(nextMessageStreamId);
                    messageStreams.put(nextMessageStreamId,
                            new RtmpMessageStream(nextMessageStreamId));

                    ArrayList lst = new ArrayList();
                    lst.add(new RtmpAmfNull());
                    lst.add(Double.valueOf(nextMessageStreamId++));

                    resp = new RtmpMessageCommand("_result", cmd.TransactionId, lst);
                    resp.ChunkStreamId = cmd.ChunkStreamId;
                    resp.MessageStreamId = cmd.MessageStreamId;
                    protocolParser.Encode(resp, chunkSize);
                }

                break;

            case CommandNetConnectionOnBWCheck:
            case CommandNetConnectionOnBWDone:
                handleBandwidthCheck(msg);
                break;

            case CommandNetConnectionFCUnpublish:
                handleFcUnpublish(msg);
                break;

            case CommandNetConnectionOnFCPublish:
                handleOnFcPublish(msg);
                break;

            case CommandNetStreamPublish:
                handlePublish(msg);
                break;

            case CommandNetStreamOnStatus:
                handleOnStatus(msg);
                break;

            case CommandNetStreamCloseStream:
                if (state != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);

                // Only stops publishing on the stream the command arrived on; the stream stays in
                // the map until deleteStream.
                if (messageStreams.containsKey(msg.MessageStreamId))
                {
                    messageStreams.get(msg.MessageStreamId).Publishing(false);
                    FileLog.Logd("RtmpSession", "Closed message stream %d", msg.MessageStreamId);
                }
                break;

            case CommandNetStreamDeleteStream:
                if (state != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                {
                    RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

                    // Parameter 1 carries the message stream id as an AMF number; it is truncated
                    // to int, and an id without an entry is ignored after logging.
                    if (cmd.Parameters.size() < 2 || !(cmd.Parameters.get(1) instanceof Double))
                    {
                        FileLog.Loge("RtmpSession", "Command %s, corrupted parameters",
                                msg.MessageType);
                        try
                        {
                            transport.disconnect(endPoint);
                        }
                        catch (Exception e)
                        {
                        }
                        return;
                    }

                    FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);

                    int ix = (int)(double)((Double)cmd.Parameters.get(1));

                    if (messageStreams.containsKey(ix))
                    {
                        messageStreams.get(ix).close();
                        messageStreams.remove(ix);
                        FileLog.Logd("RtmpSession", "Deleted message stream %d", ix);
                    }
                }

                break;

            // Metadata and timestamp data messages both go to the stream's ProcessMetadata.
            case DataMetadata:
            case DataTimestamp:
                handleMetadata(msg);
                break;

            case Audio:
            case Video:
                handleMediaData(msg);
                break;

            // _result and _error are matched to this side's outgoing commands through
            // pendingCommands.
            case CommandResult:
                handleResult(msg);
                break;

            case CommandError:
                handleError(msg);
                break;

            default:
                // Unknown types are tolerated and logged once the session is Active; before that
                // they drop the session.
                if (state != RtmpSessionState.Active)
                {
                    FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                            msg.MessageType, state);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                FileLog.Logw("RtmpSession", "Received unsupported message %s", msg.MessageType);
                break;
        }
    }

    /**
     * Server side of a peer's connect. The first parameter must be an AMF object whose app is
     * exactly "live"; otherwise an _error with NetConnection.Connect.Failed is sent and the
     * session stays open. On success the reply sequence is encoded in this order:
     * WindowAcknowledgementSize, SetPeerBandwidth, StreamBegin for stream 0, SetChunkSize, then
     * _result.
     */
    private void handleConnect(final RtmpMessage msg)
        throws Exception
    {
        RtmpMessageCommand resp;

        if (state != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);

        {
            RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

            if (cmd.Parameters.size() == 0 || !(cmd.Parameters.get(0) instanceof RtmpAmfObject))
            {
                FileLog.Logd("RtmpSession", "Unrecognized command parameters");

                ArrayList lst = new ArrayList();
                lst.add(new RtmpAmfNull());

                RtmpAmfObject amf = new RtmpAmfObject();
                amf.Strings.put("level", "status");
                amf.Strings.put("code", "NetConnection.Connect.Failed");
                amf.Strings.put("description", "Unrecognized command parameters");
                amf.Numbers.put("clientId", (double)sessionId);

                lst.add(amf);

                // The reply uses transaction id 1 instead of the request's, as do the other
                // connect replies in this method.
                resp = new RtmpMessageCommand("_error", 1, lst);
                resp.ChunkStreamId = cmd.ChunkStreamId;
                resp.MessageStreamId = cmd.MessageStreamId;
                protocolParser.Encode(resp, chunkSize);

                return;
            }

            RtmpAmfObject amf = (RtmpAmfObject)cmd.Parameters.get(0);
            // Example: app "live" passes, while "live/x", "Live" or a missing key fail.
            if (!amf.Strings.containsKey("app") || !amf.Strings.get("app").equals("live"))
            {
                FileLog.Logd("RtmpSession", "Unsupported application %s",
                        amf.Strings.containsKey("app") ? amf.Strings.get("app") : "");

                ArrayList lst = new ArrayList();
                lst.add(new RtmpAmfNull());

                amf = new RtmpAmfObject();
                amf.Strings.put("level", "status");
                amf.Strings.put("code", "NetConnection.Connect.Failed");
                amf.Strings.put("description", "Unsupported application");
                amf.Numbers.put("clientId", (double)sessionId);

                lst.add(amf);

                resp = new RtmpMessageCommand("_error", 1, lst);
                resp.ChunkStreamId = cmd.ChunkStreamId;
                resp.MessageStreamId = cmd.MessageStreamId;
                protocolParser.Encode(resp, chunkSize);

                return;
            }

            // outWindowAckSize announces this side's window; SetPeerBandwidth echoes the window
            // the peer gave, initially the default, with the dynamic limit type.
            protocolParser.Encode(new RtmpMessageWindowAckSize(outWindowAckSize), chunkSize);
            protocolParser.Encode(new RtmpMessageSetPeerBandwidth(windowAckSize, RtmpMessageSetPeerBandwidth.LimitTypesDynamic), chunkSize);
            protocolParser.Encode(new RtmpMessageUserControl(RtmpMessageUserControl.EventTypeStreamBegin, 0), chunkSize);
            protocolParser.Encode(new RtmpMessageSetChunkSize(chunkSize), chunkSize);

            // The first _result argument describes the server; the second is the status object
            // with NetConnection.Connect.Success and this session's id as clientId.
            ArrayList args = new ArrayList();

            amf = new RtmpAmfObject();
            amf.Strings.put("fmsVer", "FMS/3,0,1,123");
            amf.Numbers.put("capabilities", (double)31);
            args.add(amf);

            amf = new RtmpAmfObject();
            amf.Strings.put("level", "status");
            amf.Strings.put("code", "NetConnection.Connect.Success");
            amf.Strings.put("description", "Connection succeeded.");
            amf.Numbers.put("clientId", (double)sessionId);
            amf.Numbers.put("objectEncoding", 0.0);

            args.add(amf);

            resp = new RtmpMessageCommand("_result", 1, args);
            resp.ChunkStreamId = cmd.ChunkStreamId;
            resp.MessageStreamId = cmd.MessageStreamId;
            protocolParser.Encode(resp, chunkSize);
        }
    }

    /**
     * Answers FCPublish with onFCPublish carrying NetStream.Publish.Start and the stream name from
     * parameter 1, or an empty name when parameter 1 is missing or not a string. No stream is
     * changed; publishing starts with the publish command.
     */
    private void handleFcPublish(final RtmpMessage msg)
        throws Exception
    {
        RtmpMessageCommand resp;

        if (state != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        {
            RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

            String name = "";
            if (cmd.Parameters.size() >= 2 && cmd.Parameters.get(1) instanceof String)
                name = (String)cmd.Parameters.get(1);

            FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);

            ArrayList lst = new ArrayList();
            lst.add(new RtmpAmfNull());

            RtmpAmfObject amf = new RtmpAmfObject();
            amf.Strings.put("level", "status");
            amf.Strings.put("code", "NetStream.Publish.Start");
            amf.Strings.put("description", "FCPublish to stream " + name);
            amf.Numbers.put("clientId", (double)sessionId);

            lst.add(amf);

            resp = new RtmpMessageCommand("onFCPublish", 0, lst);
            resp.ChunkStreamId = cmd.ChunkStreamId;
            resp.MessageStreamId = cmd.MessageStreamId;
            protocolParser.Encode(resp, chunkSize);
        }
    }

    /**
     * Client and Publisher side of onFCPublish: parameter 1 must be a status object with code
     * NetStream.Publish.Start, and anything else drops the session. It declares no checked
     * exception and only logs or disconnects.
     */
    private void handleOnFcPublish(final RtmpMessage msg)
    {
        if (state != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        if (mode == Mode.Server)
        {
            FileLog.Loge("RtmpSession",
                    "Command %s is unexpected in mode %s, dropping session...",
                    msg.MessageType, mode);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        {
            RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

            if (cmd.Parameters.size() < 2 || !(cmd.Parameters.get(1) instanceof RtmpAmfObject))
            {
                FileLog.Loge("RtmpSession", "Command %s, corrupted parameters",
                        msg.MessageType);
                try
                {
                    transport.disconnect(endPoint);
                }
                catch (Exception e)
                {
                }
                return;
            }

            RtmpAmfObject amf = (RtmpAmfObject)cmd.Parameters.get(1);
            if (amf.Strings.containsKey("code") &&
                    amf.Strings.get("code").equals("NetStream.Publish.Start"))
            {
                FileLog.Logd("RtmpSession", "Received command onFCPublish");
            }
            else
            {
                String code = amf.Strings.containsKey("code") ? amf.Strings.get("code") : "";

                FileLog.Loge("RtmpSession", "Command %s unexpected result code %s",
                        msg.MessageType, code);
                try
                {
                    transport.disconnect(endPoint);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Server side of FCUnpublish. The name is cut at its first '?' and every stream whose
     * FullPublishName equals it stops publishing; then onFCUnpublish with NetStream.Publish.Stop
     * and onStatus with NetStream.Unpublish.Success are sent, both with transaction 0. A missing
     * or non-string name gets an onFCUnpublish with NetStream.Publish.Failed instead.
     */
    private void handleFcUnpublish(final RtmpMessage msg)
        throws Exception
    {
        RtmpMessageCommand resp;

        if (state != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        {
            RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

            if (cmd.Parameters.size() < 2 || !(cmd.Parameters.get(1) instanceof String))
            {
                FileLog.Loge("RtmpSession", "Command %s, corrupted parameters",
                        msg.MessageType);

                {
                    ArrayList lst = new ArrayList();
                    lst.add(new RtmpAmfNull());

                    RtmpAmfObject amf = new RtmpAmfObject();
                    amf.Strings.put("level", "status");
                    amf.Strings.put("code", "NetStream.Publish.Failed");
                    amf.Strings.put("description", "Unrecognized command parameters");
                    amf.Numbers.put("clientId", (double)sessionId);

                    lst.add(amf);

                    resp = new RtmpMessageCommand("onFCUnpublish", 0, lst);
                    resp.ChunkStreamId = msg.ChunkStreamId;
                    resp.MessageStreamId = msg.MessageStreamId;
                    protocolParser.Encode(resp, chunkSize);
                }

                return;
            }

            FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);

            String name = (String)cmd.Parameters.get(1);
            // Example: "cam1?key=k" becomes "cam1", matching the FullPublishName stored by
            // handlePublish, which strips the query the same way.
            int ix = name.indexOf('?');
            if (ix >= 0)
                name = name.substring(0, ix);

            // All streams are scanned, so several sharing the name all stop; finding none is not
            // an error and both replies are still sent.
            Iterator it = messageStreams.values().iterator();
            while (it.hasNext())
            {
                RtmpMessageStream rms = (RtmpMessageStream)it.next();
                if (name.equals(rms.FullPublishName))
                {
                    rms.Publishing(false);
                    FileLog.Logd("RtmpSession", "Unpublished message stream %d, publish name %s",
                            rms.MessageStreamId, rms.FullPublishName);
                }
            }

            {
                ArrayList lst = new ArrayList();
                lst.add(new RtmpAmfNull());

                RtmpAmfObject amf = new RtmpAmfObject();
                amf.Strings.put("level", "status");
                amf.Strings.put("code", "NetStream.Publish.Stop");
                amf.Strings.put("description", "Unpublishing " + name);
                amf.Numbers.put("clientId", (double)sessionId);

                lst.add(amf);

                resp = new RtmpMessageCommand("onFCUnpublish", 0, lst);
                resp.ChunkStreamId = cmd.ChunkStreamId;
                resp.MessageStreamId = cmd.MessageStreamId;
                protocolParser.Encode(resp, chunkSize);
            }

            {
                ArrayList lst = new ArrayList();
                lst.add(new RtmpAmfNull());

                RtmpAmfObject amf = new RtmpAmfObject();
                amf.Strings.put("level", "status");
                amf.Strings.put("code", "NetStream.Unpublish.Success");
                amf.Strings.put("description", "Stream " + name + " has been unpublished");
                amf.Numbers.put("clientId", (double)sessionId);

                lst.add(amf);

                resp = new RtmpMessageCommand("onStatus", 0, lst);
                resp.ChunkStreamId = cmd.ChunkStreamId;
                resp.MessageStreamId = cmd.MessageStreamId;
                protocolParser.Encode(resp, chunkSize);
            }
        }
    }

    /**
     * Handles onBWCheck and onBWDone. The numbers in the AMF object of parameter 1 are read for
     * logging only, each truncated to int and 0 when absent, and either command is answered with a
     * _result of null and 0 on the request's transaction id; a missing or malformed object still
     * gets that reply.
     */
    private void handleBandwidthCheck(final RtmpMessage msg)
        throws Exception
    {
        RtmpMessageCommand resp;

        if (protocolParser.State != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);

        {
            RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

            switch (cmd.MessageType)
            {
                case CommandNetConnectionOnBWCheck:
                    {
                        int sent = 0;
                        int latency = 0;
                        int count = 0;
                        int cumLatency = 0;
                        int timePassed = 0;

                        if (cmd.Parameters.size() >= 2 && (cmd.Parameters.get(1) instanceof RtmpAmfObject))
                        {
                            RtmpAmfObject amf = (RtmpAmfObject)cmd.Parameters.get(1);
                            sent = amf.Numbers.containsKey("sent") ? (int)(double)amf.Numbers.get("sent") : 0;
                            latency = amf.Numbers.containsKey("latency") ? (int)(double)amf.Numbers.get("latency") : 0;
                            count = amf.Numbers.containsKey("count") ? (int)(double)amf.Numbers.get("count") : 0;
                            cumLatency = amf.Numbers.containsKey("cumLatency") ? (int)(double)amf.Numbers.get("cumLatency") : 0;
                            timePassed = amf.Numbers.containsKey("timePassed") ? (int)(double)amf.Numbers.get("timePassed") : 0;
                        }

                        FileLog.Logd("RtmpSession",
                                "onBWCheck sent %d, latency %d, count %d, cumLatency %d, timePassed %d",
                                sent, latency, count, cumLatency, timePassed);
                    }
                    break;

                case CommandNetConnectionOnBWDone:
                    {
                        int latency = 0;
                        int deltaTime = 0;
                        int deltaDown = 0;
                        int kbitDown = 0;

                        if (cmd.Parameters.size() >= 2 && (cmd.Parameters.get(1) instanceof RtmpAmfObject))
                        {
                            RtmpAmfObject amf = (RtmpAmfObject)cmd.Parameters.get(1);
                            latency = amf.Numbers.containsKey("latency") ? (int)(double)amf.Numbers.get("latency") : 0;
                            deltaTime = amf.Numbers.containsKey("deltaTime") ? (int)(double)amf.Numbers.get("deltaTime") : 0;
                            deltaDown = amf.Numbers.containsKey("deltaDown") ? (int)(double)amf.Numbers.get("deltaDown") : 0;
                            kbitDown = amf.Numbers.containsKey("kbitDown") ? (int)(double)amf.Numbers.get("kbitDown") : 0;
                        }

                        FileLog.Logd("RtmpSession",
                                "onBWDone latency %d, deltaTime %d, deltaDown %d, kbitDown %d",
                                latency, deltaTime, deltaDown, kbitDown);
                    }
                    break;
            }

            ArrayList lst = new ArrayList();
            lst.add(new RtmpAmfNull());
            lst.add(Double.valueOf(0));

            resp = new RtmpMessageCommand("_result", cmd.TransactionId, lst);
            resp.ChunkStreamId = cmd.ChunkStreamId;
            resp.MessageStreamId = cmd.MessageStreamId;
            protocolParser.Encode(resp, chunkSize);
        }
    }

    /**
     * Server side of publish. The command must arrive on a message stream handed out by
     * createStream, with parameters null, name and type, and the type must be "live"; each failure
     * is answered with onStatus NetStream.Publish.Failed and the session stays open. On success
     * the stream gets its names and starts publishing, then StreamBegin and onStatus
     * NetStream.Publish.Start are sent on the command's chunk and message stream.
     */
    private void handlePublish(final RtmpMessage msg)
        throws Exception
    {
        RtmpMessageCommand resp;

        if (state != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        RtmpMessageStream messageStream = null;
        if (messageStreams.containsKey(msg.MessageStreamId))
            messageStream = messageStreams.get(msg.MessageStreamId);

        if (messageStream == null)
        {
            FileLog.Loge("RtmpSession", "Command %s, unregistered message stream %d",
                    msg.MessageType, msg.MessageStreamId);

            ArrayList lst = new ArrayList();
            lst.add(new RtmpAmfNull());

            RtmpAmfObject amf = new RtmpAmfObject();
            amf.Strings.put("level", "status");
            amf.Strings.put("code", "NetStream.Publish.Failed");
            amf.Strings.put("description", "Unregistered message stream");
            amf.Numbers.put("clientId", (double)sessionId);

            lst.add(amf);

            resp = new RtmpMessageCommand("onStatus", 0, lst);
            resp.ChunkStreamId = msg.ChunkStreamId;
            resp.MessageStreamId = msg.MessageStreamId;
            protocolParser.Encode(resp, chunkSize);

            return;
        }

        {
            RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

            if (cmd.Parameters.size() < 3 || !(cmd.Parameters.get(1) instanceof String) ||
                    !(cmd.Parameters.get(2) instanceof String))
            {
                FileLog.Loge("RtmpSession", "Command %s, corrupted parameters",
                        msg.MessageType);

                ArrayList lst = new ArrayList();
                lst.add(new RtmpAmfNull());

                RtmpAmfObject amf = new RtmpAmfObject();
                amf.Strings.put("level", "status");
                amf.Strings.put("code", "NetStream.Publish.Failed");
                amf.Strings.put("description", "Unrecognized command parameters");
                amf.Numbers.put("clientId", (double)sessionId);

                lst.add(amf);

                resp = new RtmpMessageCommand("onStatus", 0, lst);
                resp.ChunkStreamId = msg.ChunkStreamId;
                resp.MessageStreamId = msg.MessageStreamId;
                protocolParser.Encode(resp, chunkSize);

                return;
            }

            String pubType = (String)cmd.Parameters.get(2);
            if (!pubType.equals("live"))
            {
                FileLog.Loge("RtmpSession", "Command %s, unsupported publish type %s",
                        msg.MessageType, pubType);

                ArrayList lst = new ArrayList();
                lst.add(new RtmpAmfNull());

                RtmpAmfObject amf = new RtmpAmfObject();
                amf.Strings.put("level", "status");
                amf.Strings.put("code", "NetStream.Publish.Failed");
                amf.Strings.put("description", "Unsupported application");
                amf.Numbers.put("clientId", (double)sessionId);

                lst.add(amf);

                resp = new RtmpMessageCommand("onStatus", 0, lst);
                resp.ChunkStreamId = msg.ChunkStreamId;
                resp.MessageStreamId = msg.MessageStreamId;
                protocolParser.Encode(resp, chunkSize);

                return;
            }

            String fullName = (String)cmd.Parameters.get(1);
            // The query part after the first '?' is dropped from the full name.
            int ix = fullName.indexOf('?');
            if (ix >= 0)
                fullName = fullName.substring(0, ix);

            String pubName;
            try
            {
                pubName = fullName;
                // The greedy .+ leaves only the last digit to the group, so at most one trailing
                // digit is removed. Example: "camera12" gives pubName "camera1", while "cam" and
                // "7" stay as they are because the pattern needs at least one character before a
                // final digit. The catch keeps the full name if matching fails.
                Pattern pat = Pattern.compile(".+([0-9]+)$");
                Matcher m = pat.matcher(fullName);
                if (m.matches() && m.groupCount() > 0)
                    pubName = pubName.substring(0, pubName.length() - m.group(1).length());
            }
            catch (Exception e)
            {
                pubName = fullName;
            }

            // PublishName receives the shortened name and FullPublishName the query-free name used
            // to match FCUnpublish.
            messageStream.PublishName(pubName);
            messageStream.FullPublishName = fullName;
            messageStream.Publishing(true);

            FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);

            protocolParser.Encode(new RtmpMessageUserControl(RtmpMessageUserControl.EventTypeStreamBegin,
                    cmd.MessageStreamId), chunkSize);

            ArrayList lst = new ArrayList();
            lst.add(new RtmpAmfNull());

            RtmpAmfObject amf = new RtmpAmfObject();
            amf.Strings.put("level", "status");
            amf.Strings.put("code", "NetStream.Publish.Start");
            amf.Strings.put("description", "Publishing " + messageStream.FullPublishName);
            amf.Numbers.put("clientId", (double)sessionId);

            lst.add(amf);

            resp = new RtmpMessageCommand("onStatus", 0, lst);
            resp.ChunkStreamId = cmd.ChunkStreamId;
            resp.MessageStreamId = cmd.MessageStreamId;
            protocolParser.Encode(resp, chunkSize);
        }
    }

    /**
     * Client and Publisher side of onStatus, decided by the status object in parameter 1.
     * NetStream.Publish.Start sends the stream's metadata and then enables publishing;
     * NetStream.Unpublish.Success and, in Client mode only, the play and data start codes are
     * logged; any other code, or a missing object, drops the session.
     */
    private void handleOnStatus(final RtmpMessage msg)
        throws Exception
    {
        if (state != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        if (mode == Mode.Server)
        {
            FileLog.Loge("RtmpSession",
                    "Command %s is unexpected in mode %s, dropping session...",
                    msg.MessageType, mode);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        {
            RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

            if (cmd.Parameters.size() < 2 || !(cmd.Parameters.get(1) instanceof RtmpAmfObject))
            {
                FileLog.Loge("RtmpSession", "Command %s, corrupted parameters",
                        msg.MessageType);
                try
                {
                    transport.disconnect(endPoint);
                }
                catch (Exception e)
                {
                }
                return;
            }

            RtmpAmfObject amf = (RtmpAmfObject)cmd.Parameters.get(1);
            if (amf.Strings.containsKey("code") &&
                    amf.Strings.get("code").equals("NetStream.Publish.Start"))
            {
                if (!messageStreams.containsKey(msg.MessageStreamId))
                {
                    FileLog.Loge("RtmpSession", "Command %s, message stream %d not found, dropping session...",
                            msg.MessageType, msg.MessageStreamId);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                RtmpMessageStream messageStream = messageStreams.get(msg.MessageStreamId);
                RtmpMessageMetadata metadata = messageStream.GetMetadata();
                if (metadata == null)
                {
                    FileLog.Loge("RtmpSession",
                            "Command %s, message stream %d returned empty metadata, dropping session...",
                            msg.MessageType, msg.MessageStreamId);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                FileLog.Logd("RtmpSession",
                        "Message stream %d received command onStatus, result code NetStream.Publish.Start",
                        msg.MessageStreamId);

                // Metadata is encoded on the stream's own chunk and message stream ids before
                // Publishing(true), so it goes out ahead of every media message run pops from this
                // stream.
                metadata.ChunkStreamId = messageStream.ChunkStreamId;
                metadata.MessageStreamId = messageStream.MessageStreamId;
                protocolParser.Encode(metadata, chunkSize);
                messageStream.Publishing(true);

                FileLog.Logd("RtmpSession", "Message stream %d sending metadata",
                        msg.MessageStreamId);
            }
            else if (amf.Strings.containsKey("code") &&
                    amf.Strings.get("code").equals("NetStream.Unpublish.Success"))
            {
                FileLog.Logd("RtmpSession", "Received command onStatus, result code NetStream.Unpublish.Success");
            }
            else if (mode == Mode.Client && amf.Strings.containsKey("code") &&
                    (amf.Strings.get("code").equals("NetStream.Play.Start") ||
                    amf.Strings.get("code").equals("NetStream.Play.Reset") ||
                    amf.Strings.get("code").equals("NetStream.Data.Start") ||
                    amf.Strings.get("code").equals("NetStream.Play.PublishNotify")))
            {
                if (!messageStreams.containsKey(msg.MessageStreamId))
                {
                    FileLog.Loge("RtmpSession", "Command %s, message stream %d not found, dropping session...",
                            msg.MessageType, msg.MessageStreamId);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                RtmpMessageStream messageStream = messageStreams.get(msg.MessageStreamId);

                FileLog.Logd("RtmpSession", "Message stream %d received command onStatus, result code %s",
                        msg.MessageStreamId, amf.Strings.get("code"));
            }
            else
            {
                String code = amf.Strings.containsKey("code") ? amf.Strings.get("code") : "";

                FileLog.Loge("RtmpSession", "Command %s unexpected result code %s",
                        msg.MessageType, code);
                try
                {
                    transport.disconnect(endPoint);
                }
                catch (Exception e)
                {
                }
                return;
            }
        }
    }

    /**
     * Hands metadata and timestamp data to the stream it arrived on. Data for an unknown stream is
     * logged and dropped without ending the session; a CriticalStreamException from the stream
     * disconnects, and any other exception is only logged.
     */
    private void handleMetadata(final RtmpMessage msg)
    {
        if (state != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        RtmpMessageStream messageStream = null;
        if (messageStreams.containsKey(msg.MessageStreamId))
            messageStream = messageStreams.get(msg.MessageStreamId);

        if (messageStream == null)
        {
            FileLog.Loge("RtmpSession", "Command %s, unregistered message stream %d",
                    msg.MessageType, msg.MessageStreamId);
            return;
        }

        if (msg.MessageType == RtmpIntMessageType.DataMetadata)
        {
            FileLog.Logd("RtmpSession", "Received command %s", msg.MessageType);
        }

        try
        {
            messageStream.ProcessMetadata((RtmpMessageMetadata)msg);
        }
        catch (CriticalStreamException e)
        {
            FileLog.Loge("RtmpSession", e.getMessage());
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception ee)
            {
            }
        }
        catch (Exception e)
        {
            FileLog.Loge("RtmpSession", "Failed to process metadata: %s", e.toString());
        }
    }

    /**
     * Passes audio or video to the stream it arrived on, with the same error rules as
     * handleMetadata. Once the stream is found, the media buffer is released after processing
     * whatever ProcessMediaData does, so anything the stream keeps beyond this call needs its own
     * reference.
     */
    private void handleMediaData(final RtmpMessage msg)
    {
        if (state != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        RtmpMessageStream messageStream = null;
        if (messageStreams.containsKey(msg.MessageStreamId))
            messageStream = messageStreams.get(msg.MessageStreamId);

        if (messageStream == null)
        {
            FileLog.Loge("RtmpSession", "Command %s, unregistered message stream %d",
                    msg.MessageType, msg.MessageStreamId);
            return;
        }

        try
        {
            messageStream.ProcessMediaData((RtmpMessageMedia)msg);
            // In Server mode the first processed media message moves serverPhase from 0 to 1 under
            // the receiveQueue lock, the same lock onReceived holds when it reads the phase.
            if (mode == Mode.Server && serverPhase == 0)
            {
                synchronized (receiveQueue)
                {
                    serverPhase = 1;
                }
            }
        }
        catch (CriticalStreamException e)
        {
            FileLog.Loge("RtmpSession", e.getMessage());
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception ee)
            {
            }
        }
        catch (Exception e)
        {
            FileLog.Loge("RtmpSession", "Failed to process media data: %s", e.toString());
        }

        ((RtmpMessageMedia)msg).MediaData.Release();
    }

    /**
     * Client and Publisher handling of _result. The transaction id selects, through
     * pendingCommands, the command being answered; unknown ids, among them the untracked
     * releaseStream, FCPublish, play and publish, are logged and ignored. The entry is removed at
     * the end only on paths that get there, since the disconnecting paths return first.
     */
    private void handleResult(final RtmpMessage msg)
        throws Exception
    {
        RtmpMessage resp;

        if (protocolParser.State != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        if (mode == Mode.Server)
        {
            FileLog.Loge("RtmpSession",
                    "Command %s is unexpected in mode %s, dropping session...",
                    msg.MessageType, mode);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

        if (!pendingCommands.containsKey(cmd.TransactionId))
        {
            FileLog.Loge("RtmpSession", "Command %s unexpected transaction %d",
                    msg.MessageType, cmd.TransactionId);
            return;
        }

        switch (pendingCommands.get(cmd.TransactionId))
        {
            case CommandNetConnectionConnect:
                if (cmd.Parameters.size() >= 2 && (cmd.Parameters.get(1) instanceof RtmpAmfObject))
                {
                    RtmpAmfObject amf = (RtmpAmfObject)cmd.Parameters.get(1);
                    if (amf.Strings.containsKey("code") &&
                            amf.Strings.get("code").equals("NetConnection.Connect.Success"))
                    {
                        FileLog.Logd("RtmpSession", "Received successful result for command %s",
                                pendingCommands.get(cmd.TransactionId));

                        // connect succeeded: the session becomes Active, which also lets run start
                        // taking streams from publishQueue in Publisher mode.
                        state = RtmpSessionState.Active;

                        switch (mode)
                        {
                            case Client:
                                // Client: announce this side's window, then request one media
                                // stream for streamName. The stream object's id 1 is overwritten
                                // when the createStream _result arrives, and it must be queued
                                // before createMessageStream sends the request.
                                protocolParser.Encode(new RtmpMessageWindowAckSize(outWindowAckSize), chunkSize);

                                {
                                    RtmpMessageStream cs = new RtmpMessageStream(1);
                                    cs.PublishName(streamName);
                                    cs.FullPublishName = streamName;
                                    if (mediaListener != null)
                                        cs.addEventListener(mediaListener);
                                    createStreamQueue.put(cs);
                                    createMessageStream(cs);
                                }

                                break;

                            case Publisher:
                                // chunkSize is raised before SetChunkSize is encoded, so that
                                // message and every later one are split at the new size.
                                chunkSize = RtmpGlobal.RtmpDefaultOurChunkSize;
                                resp = new RtmpMessageSetChunkSize(chunkSize);
                                protocolParser.Encode(resp, chunkSize);
                                FileLog.Logd("RtmpSession", "Sending SetChunkSize, size %d", chunkSize);
                                break;
                        }
                    }
                    else
                    {
                        String code = "";
                        if (amf.Strings.containsKey("code"))
                            code = amf.Strings.get("code");

                        // A rejection with a description goes to processAuthRejection, which
                        // always throws, so the log and disconnect below run only for other codes
                        // or for a rejection without a description.
                        if (amf.Strings.containsKey("code") && amf.Strings.containsKey("description"))
                        {
                            String description = amf.Strings.get("description");
                            if (code.equals("NetConnection.Connect.Rejected"))
                            {
                                processAuthRejection(description);
                            }
                        }

                        FileLog.Loge("RtmpSession", "Command %s unexpected result code %s",
                                msg.MessageType, code);
                        try
                        {
                            transport.disconnect(endPoint);
                        }
                        catch (Exception e)
                        {
                        }
                        return;
                    }
                }
                else
                {
                    FileLog.Loge("RtmpSession", "Command %s received unexpected/corrupted parameters",
                            msg.MessageType);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                break;

            case CommandNetConnectionCreateStream:
                if (cmd.Parameters.size() >= 2 && (cmd.Parameters.get(1) instanceof Double))
                {
                    FileLog.Logd("RtmpSession", "Received successful result for command %s",
                            pendingCommands.get(cmd.TransactionId));

                    int newStreamId = (int)(double)((Double)cmd.Parameters.get(1));
                    FileLog.Logd("RtmpSession", "Created new message stream %d", newStreamId);

                    // The head of createStreamQueue is taken as the stream this reply belongs to.
                    // It receives the server's id and the next chunk stream id, 4 for the first
                    // stream after the control stream's 3, and is registered with the parser and
                    // the map.
                    RtmpMessageStream mediaStream = createStreamQueue.poll();
                    mediaStream.MessageStreamId = newStreamId;
                    mediaStream.ChunkStreamId = nextChunkStreamId++;
                    mediaStream.Registered = true;
                    protocolParser.RegisterMessageStream(newStreamId);
                    messageStreams.put(newStreamId, mediaStream);

                    switch (mode)
                    {
                        case Client:
                            {
                                ArrayList lst = new ArrayList();
                                lst.add(new RtmpAmfNull());
                                lst.add(mediaStream.FullPublishName);

                                // getStreamLength is tracked so its reply reaches the duration
                                // check below; play follows at once without waiting for it, and
                                // then SetBufferLength 3000 for the new stream.
                                pendingCommands.put(transactionId,
                                        RtmpIntMessageType.CommandNetStreamGetStreamLength);
                                resp = new RtmpMessageCommand("getStreamLength", transactionId++, lst);
                                resp.ChunkStreamId = mediaStream.ChunkStreamId;
                                resp.MessageStreamId = newStreamId;

                                protocolParser.Encode(resp, chunkSize);

                                FileLog.Logd("RtmpSession", "Sending getStreamLength for %s",
                                        mediaStream.FullPublishName);
                            }

                            {
                                ArrayList lst = new ArrayList();
                                lst.add(new RtmpAmfNull());
                                lst.add(mediaStream.FullPublishName);
                                lst.add(-2000.0);

                                resp = new RtmpMessageCommand("play", transactionId++, lst);
                                resp.ChunkStreamId = mediaStream.ChunkStreamId;
                                resp.MessageStreamId = newStreamId;

                                protocolParser.Encode(resp, chunkSize);

                                FileLog.Logd("RtmpSession", "Sending play for %s",
                                        mediaStream.FullPublishName);
                            }

                            protocolParser.Encode(new RtmpMessageUserControl(RtmpMessageUserControl.EventTypeSetBufferLength, newStreamId, 3000L), chunkSize);

                            break;

                        // publish is sent untracked; the server's answer comes as onStatus, where
                        // handleOnStatus sends metadata and enables publishing on
                        // NetStream.Publish.Start.
                        case Publisher:
                            {
                                ArrayList lst = new ArrayList();
                                lst.add(new RtmpAmfNull());
                                lst.add(mediaStream.FullPublishName);
                                lst.add("live");

                                resp = new RtmpMessageCommand("publish", transactionId++, lst);
                                resp.ChunkStreamId = mediaStream.ChunkStreamId;
                                resp.MessageStreamId = newStreamId;

                                protocolParser.Encode(resp, chunkSize);

                                FileLog.Logd("RtmpSession", "Sending publish for %s",
                                        mediaStream.FullPublishName);
                            }

                            break;
                    }
                }
                else
                {
                    FileLog.Loge("RtmpSession", "Command %s received unexpected/corrupted parameters",
                            msg.MessageType);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                break;

            case CommandNetStreamGetStreamLength:
                if (cmd.Parameters.size() >= 2 && (cmd.Parameters.get(1) instanceof Double))
                {
                    double duration = (Double)cmd.Parameters.get(1);

                    FileLog.Logd("RtmpSession", "Received successful result for command %s: %f",
                            pendingCommands.get(cmd.TransactionId), duration);

                    // Only a zero duration is accepted; any other length drops the session.
                    if (duration != 0)
                    {
                        FileLog.Loge("RtmpSession", "VOD streams are not supported",
                                msg.MessageType);
                        try
                        {
                            transport.disconnect(endPoint);
                        }
                        catch (Exception e)
                        {
                        }
                        return;
                    }
                }
                else
                {
                    FileLog.Loge("RtmpSession", "Command %s received unexpected/corrupted parameters",
                            msg.MessageType);
                    try
                    {
                        transport.disconnect(endPoint);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }

                break;

            default:
                FileLog.Logd("RtmpSession", "Received result for command %s",
                        pendingCommands.get(cmd.TransactionId));
                break;
        }

        // Reached by the success paths and the default branch; the disconnecting paths above
        // return before it.
        pendingCommands.remove(cmd.TransactionId);
    }

    /**
     * Client and Publisher handling of _error. A known transaction always ends in a disconnect; a
     * rejected connect with code and description goes through processAuthRejection first, whose
     * exception then takes the drop path in run instead. Unknown transaction ids are logged and
     * ignored.
     */
    private void handleError(final RtmpMessage msg)
        throws Exception
    {
        if (protocolParser.State != RtmpSessionState.Active)
        {
            FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...",
                    msg.MessageType, state);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        if (mode == Mode.Server)
        {
            FileLog.Loge("RtmpSession",
                    "Command %s is unexpected in mode %s, dropping session...",
                    msg.MessageType, mode);
            try
            {
                transport.disconnect(endPoint);
            }
            catch (Exception e)
            {
            }
            return;
        }

        RtmpMessageCommand cmd = (RtmpMessageCommand)msg;

        if (!pendingCommands.containsKey(cmd.TransactionId))
        {
            FileLog.Loge("RtmpSession", "Command %s unexpected transaction %d",
                    msg.MessageType, cmd.TransactionId);
            return;
        }

        if (pendingCommands.get(cmd.TransactionId) == RtmpIntMessageType.CommandNetConnectionConnect &&
                (cmd.Parameters.size() == 2 || (cmd.Parameters.get(1) instanceof RtmpAmfObject)))
        {
            final RtmpAmfObject amf = (RtmpAmfObject)cmd.Parameters.get(1);
            if (amf.Strings.containsKey("code") && amf.Strings.containsKey("description"))
            {
                String code = amf.Strings.get("code");
                String description = amf.Strings.get("description");
                if (code.equals("NetConnection.Connect.Rejected"))
                {
                    processAuthRejection(description);
                }
            }
        }

        FileLog.Loge("RtmpSession", "Command %s, transaction %d failed, dropping session...",
                msg.MessageType, cmd.TransactionId);

        try
        {
            transport.disconnect(endPoint);
        }
        catch (Exception e)
        {
        }
    }

    // SocketTransportEventListener implementation
    @Override
    public void onConnected(final TransportArgs args)
    {
    }

    @Override
    public void onSent(final TransportArgs args)
    {
    }

    @Override
    public void onDisconnected(final TransportArgs args)
    {
    }

    /**
     * Called by the transport with each incoming packet, possibly on another thread;
     * receiveQueue's lock guards the hand-off. The packet is queued and gets an extra reference,
     * which run or close releases later. A Server session whose first media message has been
     * processed sets itself as the receive event handler in args and moves serverPhase to 2, so
     * this happens once.
     */
    @Override
    public void onReceived(final TransportArgs args)
    {
        synchronized (receiveQueue)
        {
            try
            {
                receiveQueue.put(args.packet);
                args.packet.AddRef();
            }
            catch (Exception e)
            {
            }

            if (mode == Mode.Server && serverPhase == 1)
            {
                args.receiveEventHandler = this;
                serverPhase = 2;
            }
        }
    }

    // Thread implementation
    @Override
    public void run()
    {
        // One pass per iteration: take at most one received packet, decode and handle every
        // message the parser can produce, send an acknowledgement when due, do the state-driven
        // work, flush outgoing packets, update bufferLength, and sleep 1 ms when nothing happened.
        // A decode or processing exception disconnects and ends the thread, while send failures
        // only turn sending off.
        RtmpMessage msg;
        PacketBuffer rcvPkt;
        PacketBuffer sndPkt;
        boolean idle;

        FileLog.Logi("RtmpSession", "End point %s, id %d: session thread started...",
                endPoint.toString(), sessionId);

        // Runs until close clears running or a decode or processing failure breaks out.
        while (running)
        {
            rcvPkt = null;
            idle = true;

            synchronized (receiveQueue)
            {
                if (receiveQueue.size() > 0)
                {
                    // Bytes are counted when the packet is taken, before decoding.
                    rcvPkt = receiveQueue.poll();
                    bytesReceived += rcvPkt.ActualSize();
                    idle = false;
                }
            }

            try
            {
                // The packet reaches Decode only on the first call; after the first message is
                // handled it is released and later calls pass null, draining messages from what
                // the parser already holds. When the first call returns null, the packet is
                // released after the loop instead.
                while ((msg = protocolParser.Decode(rcvPkt)) != null)
                {
                    idle = false;
                    handleMessage(msg);

                    if (rcvPkt != null)
                    {
                        rcvPkt.Release();
                        rcvPkt = null;
                    }
                }
            }
            catch (Exception e)
            {
                FileLog.printStackTrace(e);

                if (rcvPkt != null)
                    rcvPkt.Release();

                // Exceptions thrown by processAuthRejection keep the state
                // AuthenticationInProgress, visible through State(); any other exception marks the
                // session Error.
                if (state == RtmpSessionState.AuthenticationInProgress)
                {
                    FileLog.Loge("RtmpSession", "%s, dropping session...", e.toString());
                }
                else
                {
                    FileLog.Loge("RtmpSession", "Decode exception %s, dropping session...", e.toString());
                    state = RtmpSessionState.Error;
                }
                try
                {
                    transport.disconnect(endPoint);
                }
                catch (Exception ee)
                {
                }
                // The break ends the thread without flushing pending outgoing packets.
                break;
            }

            if (rcvPkt != null)
                rcvPkt.Release();

            try {
                // An Acknowledgement is sent only when the peer's window is non-zero, at least
                // that many bytes arrived since the last ack and more than 60 s have passed since
                // it. Example: window 1,000,000, bytesReceived 3,200,000, bytesReceivedAtAck
                // 1,000,000 and 70 s since the last ack send 2,200,000 and move the mark to
                // 3,200,000.
                if (windowAckSize > 0 && bytesReceived - bytesReceivedAtAck >= windowAckSize && (System.currentTimeMillis() - lastAckTimeMillis) > 60000) {
                    protocolParser.Encode(new RtmpMessageAck(bytesReceived - bytesReceivedAtAck), chunkSize);
                    bytesReceivedAtAck = bytesReceived;
                    lastAckTimeMillis = System.currentTimeMillis();
                }

                switch (state)
                {
                    case Active:
                        // Publisher only: at most one stream per pass moves from publishQueue to
                        // createStreamQueue and gets its createStream request, under
                        // publishQueue's lock, which Publish also takes.
                        if (mode == Mode.Publisher)
                        {
                            synchronized (publishQueue)
                            {
                                if (publishQueue.size() > 0)
                                {
                                    RtmpMessageStream messageStream = publishQueue.poll();
                                    createStreamQueue.put(messageStream);
                                    createMessageStream(messageStream);
                                }
                            }

                            // More than one entry means at least one media stream besides control
                            // stream 0.
                            if (messageStreams.size() > 1)
                            {
                                Iterator it = messageStreams.values().iterator();

                                while (it.hasNext())
                                {
                                    RtmpMessageStream stream = (RtmpMessageStream)it.next();
                                    // Streams not yet confirmed by onStatus
                                    // NetStream.Publish.Start are skipped, so their media stays
                                    // queued in the stream.
                                    if (!stream.Publishing())
                                        continue;

                                    while ((msg = stream.PopMediaData()) != null)
                                    {
                                        // Drop non-keyframe video packets while the send queue is over its limit
                                        try
                                        {
                                            // While the transport reports its send queue for this
                                            // endpoint over the limit, non-key video frames are
                                            // released and skipped; audio, key frames and other
                                            // packet types are still encoded. If the check itself
                                            // throws, the message is sent.
                                            if (transport.checkOverQueue(endPoint) > 0 &&
                                                    ((RtmpMessageMedia)msg).PacketType == RtmpMediaPacketType.Media &&
                                                    ((RtmpMessageMedia)msg).ContentType == ContentType_t.Video &&
                                                    !((RtmpMessageMedia)msg).KeyFrame)
                                            {
                                                if (((RtmpMessageMedia)msg).MediaData != null)
                                                {
                                                    ((RtmpMessageMedia)msg).MediaData.Release();
                                                    ((RtmpMessageMedia)msg).MediaData = null;
                                                }
                                                continue;
                                            }
                                        }
                                        catch (Exception e) {}

                                        try
                                        {
                                            // The finally releases the media buffer after
                                            // encoding, whether or not it succeeded, and clears
                                            // the reference so it is never released twice.
                                            if (((RtmpMessageMedia)msg).MediaData != null)
                                                protocolParser.Encode(msg, chunkSize);
                                        }
                                        catch (Exception e)
                                        {
                                            FileLog.printStackTrace(e);
                                        }
                                        finally
                                        {
                                            if (((RtmpMessageMedia)msg).MediaData != null)
                                            {
                                                ((RtmpMessageMedia)msg).MediaData.Release();
                                                ((RtmpMessageMedia)msg).MediaData = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case Uninitialized:
                        // Only Client and Publisher start the handshake, sending C0 and C1 and
                        // keeping C1 to check S2 against; a server stays Uninitialized until the
                        // peer's C0 arrives. The state changes first, so this branch runs once.
                        if (mode == Mode.Client || mode == Mode.Publisher)
                        {
                            state = RtmpSessionState.HanshakeVersionSent;

                            RtmpHandshake hs = RtmpHandshake.GenerateCS0();
                            protocolParser.Encode(hs, chunkSize);

                            FileLog.Logd("RtmpSession", "Sending C/S0 handshake");

                            localHandshake = RtmpHandshake.GenerateCS1();
                            protocolParser.Encode(localHandshake, chunkSize);

                            FileLog.Logd("RtmpSession", "Sending C/S1 handshake");
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                // Failures while acknowledging, setting up streams or starting the handshake end
                // the thread the same way as decode failures.
                FileLog.printStackTrace(e);
                FileLog.Loge("RtmpSession", "Processing exception %s, dropping session...", e.toString());
                state = RtmpSessionState.Error;
                try
                {
                    transport.disconnect(endPoint);
                }
                catch (Exception ee)
                {
                }
                break;
            }

            // Drains every packet the parser encoded this pass, replies from handleMessage
            // included; the finally releases each one after the attempt, sent or not.
            while ((sndPkt = protocolParser.GetSendPacket()) != null)
            {
                idle = false;

                if (sendEnabled)
                {
                    try
                    {
                        transport.send(endPoint, sndPkt);
                        bytesSent += sndPkt.ActualSize();

                        // Keeps the counter within int range; example: 2,147,483,700 becomes 53.
                        if (bytesSent > Integer.MAX_VALUE)
                            bytesSent -= Integer.MAX_VALUE;

                        // A successful send more than 3 s after the first queue-full error of a
                        // run clears the congestion count.
                        if (congestionCount != 0 && congestionStartMillis + 3000 < System.currentTimeMillis())
                        {
                            congestionCount = 0;
                            congestionStartMillis = 0;
                        }
                    }
                    catch (SendQueueFullException e)
                    {
                        // A full send queue drops pending media: each publishing stream's queue
                        // and the parser's media are cleared. The first error of a run records its
                        // time, and the fifteenth before a reset turns sending off, marks the
                        // session Error and disconnects.
                        FileLog.Loge("RtmpSession", e.toString());
                        try
                        {
                            if (messageStreams.size() > 0)
                            {
                                Iterator it = messageStreams.values().iterator();

                                while (it.hasNext())
                                {
                                    RtmpMessageStream stream = (RtmpMessageStream)it.next();
                                    if (!stream.Publishing())
                                        continue;

                                    stream.clearMediaData();
                                }
                            }
                        }
                        catch (Exception ee)
                        {
                            FileLog.printStackTrace(ee);
                        }
                        protocolParser.clearMediaData();
                        if (congestionCount++ == 0)
                        {
                            congestionStartMillis = System.currentTimeMillis();
                        }
                        else if (congestionCount >= 15)
                        {
                            sendEnabled = false;
                            FileLog.Loge("RtmpSession", "Bandwidth is too low, dropping session...: %s", e.toString());

                            congestionStartMillis = 0;
                            congestionCount = 0;

                            state = RtmpSessionState.Error;
                            try
                            {
                                transport.disconnect(endPoint);
                            }
                            catch (Exception ee)
                            {
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        FileLog.printStackTrace(e);
                        // Any other send failure is fatal at once; the loop keeps running, but
                        // with sendEnabled false later packets are only released.
                        sendEnabled = false;
                        FileLog.Loge("RtmpSession", "Critical send exception: %s", e.toString());

                        congestionStartMillis = 0;
                        congestionCount = 0;

                        state = RtmpSessionState.Error;
                        try
                        {
                            transport.disconnect(endPoint);
                        }
                        catch (Exception ee)
                        {
                        }
                    }
                    finally
                    {
                        if (sndPkt != null)
                        {
                            try
                            {
                                sndPkt.Release();
                            }
                            catch (Exception e)
                            {
                            }
                            // Nulling the local keeps the release after this block from running a
                            // second time.
                            sndPkt = null;
                        }
                    }
                }

                // Reached with a packet only when sending is off; the packet is discarded.
                if (sndPkt != null)
                {
                    try
                    {
                        sndPkt.Release();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if (mode == Mode.Publisher && bytesSent > 0)
            {
                // Publisher estimate: windowAckSize times elapsed milliseconds, divided by
                // bytesSent, times 3, computed in long and cast to int. It replaces bufferLength
                // only when above 90000 and more than a tenth away from the current value.
                // Example: window 2,500,000, 10,000 ms and 500,000 bytes sent give 150,000, which
                // replaces 90000 since 60,000 exceeds 9,000.
                int bufLen = (int)(windowAckSize * (System.currentTimeMillis() - startTimeMillis) / bytesSent * 3);
                if (bufLen > 90000 && Math.abs(bufLen - bufferLength) > bufferLength / 10)
                    bufferLength = bufLen;
            }

            if (idle)
            {
                try
                {
                    // A pass with no packet received, decoded or sent sleeps 1 ms instead of
                    // spinning.
                    sleep(1);
                }
                catch (Exception e)
                {
                }
            }
        }

        FileLog.Logi("RtmpSession", "End point %s, id %d: session thread finished...",
                endPoint.toString(), sessionId);
    }

    /**
     * Requests a new message stream on control stream 0, which must exist or an exception is
     * thrown. The caller queues the stream in createStreamQueue beforehand, because the
     * createStream _result is matched to the head of that queue. Only createStream is recorded in
     * pendingCommands; a Publisher first sends releaseStream and FCPublish with the stream's full
     * name, whose replies are not tracked.
     */
    private void createMessageStream(final RtmpMessageStream messageStream)
        throws Exception
    {
        RtmpMessageCommand resp;

        FileLog.Logd("RtmpSession", "Creating new message stream...");

        if (!messageStreams.containsKey(0))
        {
            FileLog.Loge("RtmpSession", "Control message stream not found, dropping session...");
            throw new Exception("Control message stream not found");
        }

        RtmpMessageStream cs = messageStreams.get(0);

        if (mode == Mode.Publisher)
        {
            {
                ArrayList lst = new ArrayList();
                lst.add(new RtmpAmfNull());
                lst.add(messageStream.FullPublishName);
                resp = new RtmpMessageCommand("releaseStream", transactionId++, lst);
                resp.ChunkStreamId = cs.ChunkStreamId;
                resp.MessageStreamId = cs.MessageStreamId;
                protocolParser.Encode(resp, chunkSize);

                FileLog.Logd("RtmpSession", "Sending releaseStream");
            }

            {
                ArrayList lst = new ArrayList();
                lst.add(new RtmpAmfNull());
                lst.add(messageStream.FullPublishName);
                resp = new RtmpMessageCommand("FCPublish", transactionId++, lst);
                resp.ChunkStreamId = cs.ChunkStreamId;
                resp.MessageStreamId = cs.MessageStreamId;
                protocolParser.Encode(resp, chunkSize);

                FileLog.Logd("RtmpSession", "Sending FCPublish");
            }
        }

        {
            ArrayList lst = new ArrayList();
            lst.add(new RtmpAmfNull());
            pendingCommands.put(transactionId, RtmpIntMessageType.CommandNetConnectionCreateStream);
            resp = new RtmpMessageCommand("createStream", transactionId++, lst);
            resp.ChunkStreamId = cs.ChunkStreamId;
            resp.MessageStreamId = cs.MessageStreamId;
            protocolParser.Encode(resp, chunkSize);

            FileLog.Logd("RtmpSession", "Sending createStream");
        }
    }

    /**
     * Builds the app name for an authenticated connect from the values processAuthRejection
     * stored. The first hash is Base64 of MD5 over user id, salt and password; the second is
     * Base64 of MD5 over that hash, then the opaque value if set, otherwise the server challenge
     * if set, then a random local challenge. Both challenge and response go into the query with
     * authmod and user, plus opaque when set.
     */
    private String buildAuthResponse()
        throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Buffer sizes use String.length(), so user id and password must be ASCII for the
        // character count to equal the byte count of their US-ASCII encoding.
        byte[] buffer = new byte[credentials.UserId.length() + credentials.UserPassword.length() +
                credentials.SaltLength];
        System.arraycopy(credentials.UserId.getBytes("US-ASCII"), 0, buffer, 0, credentials.UserId.length());
        final int sz1 = credentials.UserId.length();
        // Layout: user id at 0, salt at sz1, password at sz2. Example: user "u", a 4-byte salt and
        // password "pw" give a 7-byte buffer with the salt at 1 to 4 and the password at 5 and 6.
        System.arraycopy(credentials.Salt, 0, buffer, sz1, credentials.SaltLength);
        final int sz2 = sz1 + credentials.SaltLength;
        System.arraycopy(credentials.UserPassword.getBytes("US-ASCII"), 0, buffer, sz2, credentials.UserPassword.length());

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(buffer);
        byte[] digest = md.digest();
        String hashStr1 = Base64.encodeToString(digest, Base64.NO_WRAP);

        // %08X pads the random long to at least eight upper-case hex digits; a long can need up to
        // sixteen, and negative values print in two's complement.
        String challenge = String.format("%08X", new Random().nextLong());

        // Second buffer: hash text, then opaque or server challenge, opaque winning when both are
        // set, then the local challenge; the size counts only the one middle value that is copied.
        buffer = new byte[hashStr1.length() + challenge.length() + (credentials.OpaqueLength > 0 ?
                credentials.OpaqueLength : (credentials.ChallengeLength > 0 ? credentials.ChallengeLength : 0))];
        System.arraycopy(hashStr1.getBytes("US-ASCII"), 0, buffer, 0, hashStr1.length());
        final int sz3 = hashStr1.length();
        if (credentials.OpaqueLength > 0)
        {
            System.arraycopy(credentials.Opaque, 0, buffer, sz3, credentials.OpaqueLength);
            final int sz4 = sz3 + credentials.OpaqueLength;
            System.arraycopy(challenge.getBytes("US-ASCII"), 0, buffer, sz4, challenge.length());
        }
        else if (credentials.ChallengeLength > 0)
        {
            System.arraycopy(credentials.Challenge, 0, buffer, sz3, credentials.ChallengeLength);
            final int sz5 = sz3 + credentials.ChallengeLength;
            System.arraycopy(challenge.getBytes("US-ASCII"), 0, buffer, sz5, challenge.length());
        }
        else
        {
            System.arraycopy(challenge.getBytes("US-ASCII"), 0, buffer, sz3, challenge.length());
        }

        md = MessageDigest.getInstance("MD5");
        md.update(buffer);
        digest = md.digest();
        String hashStr2 = Base64.encodeToString(digest, Base64.NO_WRAP);

        String appName = "";
        appName += String.format("%s?authmod=%s&user=%s&challenge=%s&response=%s",
                appPath, credentials.AuthenticationMode, credentials.UserId, challenge, hashStr2);
        // Opaque is appended only when set; a server challenge goes into the hash but is not sent
        // back.
        if (credentials.OpaqueLength > 0)
        {
            appName += String.format("&opaque=%s", new String(credentials.Opaque,
                    0, credentials.OpaqueLength, "US-ASCII"));
        }

        return appName;
    }
}
