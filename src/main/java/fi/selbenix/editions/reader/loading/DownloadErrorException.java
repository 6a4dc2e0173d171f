/*
 * A checked exception that carries a download error text. getMessage returns the text passed to
 * the constructor.
 */
package fi.selbenix.editions.reader.loading;

public final class DownloadErrorException extends Exception {

    public static final int $stable = 8;

    private final String message;

    public DownloadErrorException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
