package repackaged.com.android.volley;

/**
 * In d, a() gives the timeout, a(s) records a retry and b() counts them.
 */
public interface p {
	public int a();
	public void a(s error);
	public int b();
}
