package repackaged.com.android.volley;

public class DefaultRetryPolicy implements RetryPolicy {
	
	private int mCurrentTimeoutMs;	// current timeout
	private int mCurrentRetryCount;	// retries done so far
	private final int mMaxNumRetries;	// maximum number of retries
	private final float mBackoffMultiplier;	// growth factor of the timeout per retry

	public DefaultRetryPolicy() {
		// 2500 ms timeout, one retry, multiplier 1, so the retry gets 5000 ms.
		this(2500, 1, 1f);

	}
	
	public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
		this.mCurrentTimeoutMs = initialTimeoutMs;
		this.mMaxNumRetries = maxNumRetries;
		this.mBackoffMultiplier = backoffMultiplier;
	}

	/**
	 * Returns the current timeout.
	 */
	@Override
	public int getCurrentTimeout() {
		return mCurrentTimeoutMs;
	}

	/**
	 * Counts a retry, grows the timeout and rethrows the error once no attempts remain.
	 */
	@Override
	public void retry(VolleyError error) {
		mCurrentRetryCount++;
        // The compound assignment truncates the float result to int: 2500 + 2500 * 1.0 = 5000.
        mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);
        if (!hasAttemptRemaining()) {
        	throw DefaultRetryPolicy.<RuntimeException>sneakyThrow(error);
        }
	}

	/**
	 * Returns the number of retries done so far.
	 */
	@Override
	public int getCurrentRetryCount() {
		return mCurrentRetryCount;
	}
	
	/**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        // Allows mMaxNumRetries+1 attempts: with 1, the first failure passes and the second rethrows.
        return mCurrentRetryCount <= mMaxNumRetries;
    }

	// Rethrows the error without declaring it in the throws clause.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
