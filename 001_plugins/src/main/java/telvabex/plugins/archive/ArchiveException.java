package telvabex.plugins.archive;

/**
 * Exception thrown by archive services 
 */
public class ArchiveException extends Exception {

    /**
     * Creates a new ArchiveException
     * 
     * @param message the message for the exception
     */
    public ArchiveException(String message) {
        // Checked, so callers must catch or declare archive service failures.
        super(message);
    }
    
}
