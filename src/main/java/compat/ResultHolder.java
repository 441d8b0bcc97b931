package compat;

/**
 * The callback that both listeners of one request share.
 */
public final class ResultHolder {
    /**
     * Must be set before the request is queued, because both listeners run it without a null
     * check.
     */
    public Runnable callback;
}
