package fi.selbenix.maggio.reader.model;

/**
 * Thrown when issue XML metadata is not valid.
 */
public class XMLParsingException extends Exception {
    public XMLParsingException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying XML failure as the cause.
     */
    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
