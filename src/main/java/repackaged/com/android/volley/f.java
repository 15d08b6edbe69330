package repackaged.com.android.volley;

public interface f {
	/**
	 * The wildcard lets callers pass an l of any type argument.
	 */
	public i a(l<?> request);

}
