package repackaged.com.android.volley;

/**
 * A request whose answer is parsed into a T, as a network (f) performs it.
 */
public abstract class l<T> {
}
