package repackaged.com.android.volley;

public interface Network {
	/**
	 * The wildcard lets callers pass a Request of any type argument.
	 */
	public NetworkResponse performRequest(Request<?> request);

}
