package repackaged.com.android.volley;

/**
 * getCurrentTimeout() gives the timeout, retry(VolleyError) records a retry and
 * getCurrentRetryCount() counts them.
 */
public interface RetryPolicy {
	public int getCurrentTimeout();
	public void retry(VolleyError error);
	public int getCurrentRetryCount();
}
