/*
 * Process-wide static holders for the app context, the main activity, the application name and
 * three packet buffer allocators with their sizes. The context and allocators must be set before
 * the classes that read them run.
 */
package kr.solsavel.common;

import android.app.Activity;
import android.content.Context;

public class GlobalContext {
	public static Context context;
	public static Activity mainActivity;
	public static String applicationName;
	public static final int allocatorBufferSize = 50 * 1024;
	public static PacketBufferAllocator allocator, smallAllocator, mediaAllocator;
	public static final int mediaAllocatorBufferSize = 1024 * 1024;
	public static final int smallAllocatorBufferSize = 1024, smallAllocatorBufferCount = 500;
}
