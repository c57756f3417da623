/*
 * Static helpers for URL encoding and decoding, FNV and digest hashing, date formatting, network
 * state and whitespace cleanup; none of them keeps state or calls another except through the
 * shared JDK and Android APIs. Most return a fixed fallback instead of throwing: "" for empty or
 * malformed URL input or a null date format, "unknown" or false when connectivity can't be read,
 * and zero-filled strings for empty hash input.
 */
package com.pelvedex.tracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * CommonUtils helps some standard network requirements (e.g., encoding, hashes,
 * etc.)
 */
public class CommonUtils {

    /**
     * Decode String with UTF-8
     * 
     * @return Decoded String
     */
    public static String decodeUrl(String s) {
        String result = "";
        
        // Null, empty and malformed input all give ""; a broken percent escape raises
        // IllegalArgumentException, which is swallowed. For example, "a%20b" becomes "a b" and
        // "a%2" becomes "".
        if (s == null || s.length() <= 0) {
        	return result;
        }
        
        try {
        	result = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
			
		}

        return result;
    }

    /**
     * Encode String with UTF-8
     * 
     * @return Encoded String
     */
    public static String encodeUrl(String s) {
		String result = "";
        
        // Null or empty input gives ""; otherwise form encoding applies, for example "a b&c"
        // becomes "a+b%26c".
        if (s == null || s.length() <= 0) {
        	return result;
        }
        
        try {
        	result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
			
		}

        return result;
    }

    /**
     * Standard 32-bit FNV hash function
     * 
     * @return hash result string
     */
    public static String fnv32(String s) {
        // FNV-1a order: each UTF-16 char is XORed into the digest, then the digest is multiplied,
        // and int multiplication wraps modulo 2^32. For "" the loop does nothing, so the result is
        // the offset basis printed unsigned, 2166136261.
        int FNV_offset_basis_32 = 0x811C9DC5;
        int FNV_prime_32 = 16777619;
        int digest = FNV_offset_basis_32;
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char nextByte = s.charAt(i);
            digest ^= nextByte;
            digest *= FNV_prime_32;
        }
            
        // unsigned conversion
        long unsignedDigest = digest & 0xFFFFFFFFL;
        return String.valueOf(unsignedDigest);
    }

    /***
     * Standard 64-bit FNV hash function
     * 
     * @return hash result string
     * ***/
    public static String fnv64(String s) {
        // Same FNV-1a loop on 64 bits, where long multiplication wraps modulo 2^64.
        long FNV_offset_basis_64 = 0xcbf29ce484222325L;
        long FNV_prime_64 = 1099511628211L;
        long digest = FNV_offset_basis_64;
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char nextByte = s.charAt(i);
            digest ^= nextByte;
            digest *= FNV_prime_64;
        }

        // unsigned conversion
        BigInteger unsignedDigest = BigInteger.valueOf(digest);
        // A negative long stands for a value at or above 2^63, so adding 2^64 gives its unsigned
        // decimal; for example, -1 becomes 18446744073709551615.
        if (unsignedDigest.signum() < 0) {
            unsignedDigest = unsignedDigest.add(BigInteger.ONE.shiftLeft(64));
        }

        return unsignedDigest.toString();
    }

    /**
     * Obtain string containing the current date.
     * 
     * @param format
     *            date format
     * @return date or "" when failed
     */
    public static String getDateNow(String format) {
    	String result = "";
        
        // A null format gives ""; an invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException to the caller.
        if (format != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(true);
            Locale locale = Locale.getDefault();
            SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
            result = formatter.format(calendar.getTime());
        }
        
        return result;
    }

    /**
     * Obtain the current network status.
     * 
     * @param context
     *            context for getting network status
     * @return network status
     */
    public static String getNetworkStatus(Context context) {
        
        NetworkInfo wifi = null;
        NetworkInfo hotspot = null;
        NetworkInfo cellular = null;
        
        try {
        	NetworkInfo activeNetwork;
	    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
	    	activeNetwork = cm.getActiveNetworkInfo();
			// Only the active network is inspected, so at most one of the three is set; a null
			// context or no active network throws inside the try, and the result is "unknown".
			switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				wifi = activeNetwork;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				hotspot = activeNetwork;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				cellular = activeNetwork;
				break;
			default:
				break;
			}
        } catch (Exception e) {
        	
        }
        
        if (wifi != null && wifi.isConnected()) {
            return "wifi";
        }
        if (hotspot != null && hotspot.isConnected()) {
            return "wimax";
        }
        if (cellular != null && cellular.isConnected()) {
        	// For mobile, the subtype name (such as "LTE") is returned when present, else
        	// "mobile".
        	if (cellular.getSubtypeName() != null) {
        		return cellular.getSubtypeName();
        	}
        	
            return "mobile";
        }
        
        return "unknown";
    }

    /**
     * Check whether network is connected
     * 
     * @param context
     *            context for connectivity manager
     * @return true when network is connected
     */
    public static boolean isNetworkConnected(Context context) {
        
        NetworkInfo wifi = null;
        NetworkInfo hotspot = null;
        NetworkInfo cellular = null;
        NetworkInfo activeNetwork = null;
        
        try {
	    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
	    	activeNetwork = cm.getActiveNetworkInfo();
			// Only WIFI, WIMAX and MOBILE count; any other active type is discarded, so the last
			// clause of the result sees null and gives false.
			switch (activeNetwork.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					wifi = activeNetwork;
					break;
				case ConnectivityManager.TYPE_WIMAX:
					hotspot = activeNetwork;
					break;
				case ConnectivityManager.TYPE_MOBILE:
					cellular = activeNetwork;
					break;
				default:
					// other network types are not counted as connected
					activeNetwork = null;
					break;
			}
        } catch (Exception e) {
        	
        }
        
        return (wifi != null && wifi.isConnected()) || (hotspot != null && hotspot.isConnected())
                || (cellular != null && cellular.isConnected())
                || (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Standard MD5 hash function
     * 
     * @return MD5 string, 32 zeros for null or empty input
     */
    public static String md5(String s) {
    	String result = "";
    	
    	// BigInteger with signum 1 reads the digest as positive, and %032x pads it to 32 hex
    	// chars; null or empty input skips hashing, and the loop below turns "" into 32 zeros.
    	if (s != null && s.length() > 0) {
	        try {
	        	MessageDigest digest = MessageDigest.getInstance("MD5");
	        	digest.update(s.getBytes(StandardCharsets.UTF_8));
	        	result = String.format("%032x", new BigInteger(1, digest.digest()));
	        } catch (NoSuchAlgorithmException e) {
	        	result = s.substring(0, 32);
			}
    	}
    	
        while (result.length() < 32) {
        	result = "0" + result;
        }
        
        return result;
    }

    /**
     * Standard SHA1 hash function
     * 
     * @return SHA1 string, 40 zeros for null or empty input
     */
    public static String sha1(String s) {
    	String result = "";
    	
    	// Same scheme as md5 with 40 hex chars, so null or empty input yields 40 zeros.
    	if (s != null && s.length() > 0) {
	        try {
	        	MessageDigest digest = MessageDigest.getInstance("SHA-1");
	        	digest.update(s.getBytes(StandardCharsets.UTF_8));
	        	result = String.format("%040x", new BigInteger(1, digest.digest()));
	        } catch (NoSuchAlgorithmException e) {
	        	result = s.substring(0, 40);
			}
    	}
    	
        while (result.length() < 40) {
        	result = "0" + result;
        }
        
        return result;
    }

    /**
     * Replace whitespace with underbar.
     * 
     * @return String changed whitespace to underbar
     */
    public static String whiteToUnderbar(String s) {
        String result = s;
        if (s != null && s.length() > 0) {
        	// Trims first, then replaces each remaining whitespace char one for one; for example,
        	// " a b\tc " becomes "a_b_c". Null and "" come back unchanged.
        	result = s.trim().replaceAll("[\\p{Space}\\t\\n\\r]", "_");
        }
        return result;
    }
}
