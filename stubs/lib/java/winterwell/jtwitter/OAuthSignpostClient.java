/*
 * Stand-in for JTwitter's OAuthSignpostClient (the JTwitter library is served by no registry):
 * the Twitter OAuth PIN sign-in, played locally as a plain stand-in of the sign-in service. It
 * contacts no network.
 *
 * Rule:
 *  - authorizeUrl() needs a non-empty consumer key and secret (else TwitterException), makes a
 *    fresh random request token and returns the "authorize" page as a data: URI
 *    (data:text/html;charset=utf-8,<URL-encoded html>), so a WebView shows it without a server.
 *    The page shows the PIN as "PIN: ddddddd" (seven digits; URL-decode the URI to read it).
 *    The PIN is derived (HMAC-SHA1) from the consumer key, secret and request token.
 *  - setAuthorizationCode(pin) takes the PIN the user typed.
 *  - getAccessToken() returns {token, secret} (derived from the consumer key, secret, request token
 *    and PIN) when the PIN is the one shown on the page; a wrong or empty PIN, or no authorizeUrl()
 *    before, throws TwitterException ("401 Unauthorized").
 */
package winterwell.jtwitter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthSignpostClient {
    private final String consumerKey;
    private final String consumerSecret;
    private final String callbackUrl;
    private String requestToken;
    private String pin;

    public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.callbackUrl = callbackUrl;
    }

    public URI authorizeUrl() {
        if (consumerKey == null || consumerKey.isEmpty() || consumerSecret == null || consumerSecret.isEmpty()) {
            throw new TwitterException("401 Unauthorized: no consumer key or secret");
        }
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        requestToken = hex(random);
        String html = "<html><body><h3>Authorize XGate</h3>"
                + "<p>Request token " + requestToken + " (callback " + callbackUrl + ")</p>"
                + "<p>PIN: " + expectedPin() + "</p></body></html>";
        try {
            return URI.create("data:text/html;charset=utf-8,"
                    + URLEncoder.encode(html, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new TwitterException(e.toString());
        }
    }

    public void setAuthorizationCode(String pin) {
        this.pin = pin;
    }

    public String[] getAccessToken() {
        if (requestToken == null || pin == null || !pin.trim().equals(expectedPin())) {
            throw new TwitterException("401 Unauthorized: wrong or missing PIN");
        }
        String token = hex(mac("token&" + requestToken + "&" + pin.trim())).substring(0, 32);
        String secret = hex(mac("secret&" + requestToken + "&" + pin.trim()));
        return new String[] { token, secret };
    }

    private String expectedPin() {
        byte[] h = mac("pin&" + requestToken);
        long n = ((h[0] & 0xffL) << 24) | ((h[1] & 0xffL) << 16) | ((h[2] & 0xffL) << 8) | (h[3] & 0xffL);
        return String.format("%07d", n % 10000000L);
    }

    private byte[] mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((consumerKey + "&" + consumerSecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new TwitterException(e.toString());
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
