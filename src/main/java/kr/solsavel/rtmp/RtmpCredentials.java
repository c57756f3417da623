/*
 * Holds the user id and password taken from the URL, together with fixed 128-byte buffers and
 * their lengths for challenge, opaque and salt values; the mode string defaults to adobe.
 */
package kr.solsavel.rtmp;

public class RtmpCredentials {
	public int ChallengeLength 					= 0;
	public int OpaqueLength 					= 0;
	public int SaltLength 						= 0;
	
	public String UserId 						= "";
	public String UserPassword					= "";
	
	public String AuthenticationMode 			= "adobe";
	
	public byte[] Salt 							= new byte[128];
	public byte[] Challenge 					= new byte[128];
	public byte[] Opaque 						= new byte[128];
	
	public boolean IsEmpty() {
		// Empty only when both are empty, so a user id with no password still counts as provided.
		if(UserId.length() == 0 && UserPassword.length() == 0) {
			return(true);
		}
		else {
			return(false);
		}
	}
}
