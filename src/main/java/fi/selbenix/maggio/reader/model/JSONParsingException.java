package fi.selbenix.maggio.reader.model;

/**
 * Thrown when a model's JSON is not valid.
 */
public class JSONParsingException extends Exception {
    /**
     * For a model JSON check that fails without an underlying exception.
     */
    public JSONParsingException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for logs and stack traces.
     */
    public JSONParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
