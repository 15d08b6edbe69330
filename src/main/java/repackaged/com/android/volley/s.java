package repackaged.com.android.volley;

/**
 * An error of a request, as the retry policy (d) receives and rethrows it.
 */
public class s extends Exception {
}
