package fi.selbenix.editions.reader.model;

/**
 * Runner class similar to JSONParsingException, providing more specific error type
 * in case of XML-related issues.
 */
public class XMLParsingException extends Exception {

    /**
     * Initializes XMLParsingException with error message and nested exceptions.
     */
    public XMLParsingException (String message, Throwable t) {
        // Keeps the cause so the underlying parser failure stays in the stack trace.
        super(message, t);
    }

    /**
     * Initializes XMLParsingException only with error message.
     */
    public XMLParsingException (String message) {
        // For failures detected directly, with no underlying cause.
        super(message);
    }

}
