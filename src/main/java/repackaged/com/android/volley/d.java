package repackaged.com.android.volley;

public class d implements p {
	
	private int c;			// current timeout
	private int d;			// retries done so far
	private final int a;	// maximum number of retries
	private final float b;	// growth factor of the timeout per retry

	public d() {
		// 2500 ms timeout, one retry, multiplier 1, so the retry gets 5000 ms.
		this(2500, 1, 1f);

	}
	
	public d(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
		this.c = initialTimeoutMs;
		this.a = maxNumRetries;
		this.b = backoffMultiplier;
	}

	/**
	 * Returns the current timeout.
	 */
	@Override
	public int a() {
		return c;
	}

	/**
	 * Counts a retry, grows the timeout and rethrows the error once no attempts remain.
	 */
	@Override
	public void a(s error) {
		d++;
        // The compound assignment truncates the float result to int: 2500 + 2500 * 1.0 = 5000.
        c += (c * b);
        if (!c()) {
        	throw repackaged.com.android.volley.d.<RuntimeException>sneakyThrow(error);
        }
	}

	/**
	 * Returns the number of retries done so far.
	 */
	@Override
	public int b() {
		return d;
	}
	
	/**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean c() {
        // Allows a+1 attempts: with a=1, the first failure passes and the second rethrows.
        return d <= a;
    }

	// Rethrows the error without declaring it in the throws clause.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
