package repackaged.com.android.volley;

/**
 * A request whose answer is parsed into a T, as a Network performs it.
 */
public abstract class Request<T> {
}
