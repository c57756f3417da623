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
		// Whole seconds and the nanosecond remainder are scaled apart: sub-second precision stays,
		// and the product no longer overflows long after about 922 seconds at scale 10,000,000.
		long elapsed = System.nanoTime() - startNanos;
		return elapsed / 1000000000L * scale + elapsed % 1000000000L * scale / 1000000000L;
	}
}
