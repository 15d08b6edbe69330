package repackaged.com.android.volley;

/**
 * An error of a request, as the retry policy receives and rethrows it.
 */
public class VolleyError extends Exception {
}
