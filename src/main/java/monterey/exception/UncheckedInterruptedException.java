package monterey.exception;

/**
 * Thrown in place of an {@link InterruptedException}, for callers that
 * declare no checked exception.
 */
public class UncheckedInterruptedException extends RuntimeException {
    public UncheckedInterruptedException(InterruptedException cause) {
        super(cause);
    }
}
