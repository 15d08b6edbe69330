package repackaged.com.android.volley;

/**
 * The answer to a request, as a network (f) returns it.
 */
public class i {
}
