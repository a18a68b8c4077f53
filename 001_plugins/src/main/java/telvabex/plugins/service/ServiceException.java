package telvabex.plugins.service;

/**
 * <strong>An exception raised by service plugins</strong>
 */
public class ServiceException extends Exception {
    /**
     * Checked exception carrying only a message, used for rejected service calls.
     */
    public ServiceException(String message) {
        super(message);
    }
}
