/*
 * Defines string constants that name protocol message kinds: room creation and closing, room
 * events, ping, joins, exits and messages.
 */
package tv.welnenia.km3.network;

public class PROTOCOL_DATA {

	public static final String ROOM_MAKE 	= "io.agora.ws.CreateRoom";
	public static final String ROOM_REMAKE 	= "io.agora.ws.ReCreateRoom";
	public static final String ROOM_CLOSE 	= "io.agora.wm.CloseRoom";
	public static final String ROOM_EVENT 	= "io.agora.wm.LiveEvent";
	public static final String PING 		= "io.agora.wm.Ping";
	
	public static final String ROOM_JOIN 	= "io.agora.ws.JoinRoom";
	public static final String ROOM_MSG_BYE = "io.agora.ws.ByeRoom";
	
	public static final String USER_JOIN 	= "io.agora.wm.JoinUser";
	public static final String USER_OUT		= "io.agora.wm.ExitUser";
	
	public static final String ROOM_MSG_SEND = "io.agora.ws.SendRoomMessage";
	public static final String SYSTEM_MSG 	 = "io.agora.wm.System";
	public static final String MSG 			 = "io.agora.wm.Message";

	/**
	 * Uses a "msg." prefix, unlike the other constants, which all begin with "io.agora.".
	 */
	public static final String LIVE_START 	 	= "msg.live_start";
}
