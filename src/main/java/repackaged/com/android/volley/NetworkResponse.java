package repackaged.com.android.volley;

/**
 * The answer to a request, as a Network returns it.
 */
public class NetworkResponse {
}
