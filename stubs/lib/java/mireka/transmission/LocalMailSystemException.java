/*
 * Stand-in for mireka's LocalMailSystemException (the mireka mail server library is served by no
 * registry): a failure of the local mail store, e.g. a maildrop folder or message file that cannot
 * be created or stored.
 */
package mireka.transmission;

public class LocalMailSystemException extends Exception {
    public LocalMailSystemException(String message) {
        super(message);
    }

    public LocalMailSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
