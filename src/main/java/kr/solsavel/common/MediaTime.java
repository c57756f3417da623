package kr.solsavel.common;

/**
 * Clock measured from class load; values are relative, never wall-clock.
 */
public class MediaTime {
	private static long startNanos;

	static {
		startNanos = System.nanoTime();
	}
	
	public static long Get() {
		// Default scale of 10,000,000 gives 100 ns ticks, matching InternalTimescale.
		return Get(10000000L);
	}
	
	public static long Get(long scale) {
		// Multiply before divide keeps sub-second precision but overflows long once elapsed nanos
		// times scale passes 2^63; at scale 10,000,000 that is about 922 seconds.
		return ((System.nanoTime() - startNanos) * scale) / 1000000000L;
	}
}
