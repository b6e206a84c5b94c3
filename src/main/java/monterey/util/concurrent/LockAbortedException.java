package monterey.util.concurrent;

/**
 * Thrown when lock acquisition is aborted because the caller's condition
 * became true.
 */
public class LockAbortedException extends RuntimeException {
    public LockAbortedException(String message) {
        super(message);
    }
}
