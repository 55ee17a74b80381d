package ru.bellania.trainnote.util;

/**
 * Outcome of a background job: Success carries the data, Error the exception.
 */
public abstract class Result<T> {

    /**
     * Private so that Success and Error, nested here, stay the only subclasses of Result.
     */
    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        private final T data;

        public Success(T data) {
            this.data = data;
        }
    }

    public static final class Error<T> extends Result<T> {
        private final Exception exception;

        public Error(Exception exception) {
            this.exception = exception;
        }
    }
}
