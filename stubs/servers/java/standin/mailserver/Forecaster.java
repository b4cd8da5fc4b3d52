package standin.mailserver;

/**
 * Stand-in mail server, weather part: computes the forecast that answers a `wx` request.
 */
public class Forecaster {

    /** Takes the request's input.JSON text and returns the output.JSON text. */
    public static String forecast(String inputJson) {
        throw new UnsupportedOperationException("not written yet");
    }
}
