/*
 * Checked exception carrying a message and, optionally, the cause of a JSON parsing failure.
 */
package fi.selbenix.editions.reader.model;

public class JSONParsingException extends Exception  {
    public JSONParsingException(String string, Exception e) {
        super(string, e);
    }

    public JSONParsingException(String string) {
        super(string);
    }
}
