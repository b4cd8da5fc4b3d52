/*
 * Stand-in for JTwitter's TwitterException (the JTwitter library is served by no registry): the
 * unchecked failure of a Twitter sign-in step.
 */
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
