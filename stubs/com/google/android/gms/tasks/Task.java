// Stand-in for Play services' Task: an already finished result or failure (see GoogleSignIn).
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (this.exception != null) {
            if (exceptionType.isInstance(this.exception)) {
                throw exceptionType.cast(this.exception);
            }
            // Other failures come wrapped in plain RuntimeException, not Play services'
            // RuntimeExecutionException.
            throw new RuntimeException(this.exception);
        }
        return this.result;
    }
}
