package com.zalvania.xgate.network.maxwell.sdk;

/**
 * Thrown by MaxwellSoapClient when the Maxwell box cannot be reached or its reply cannot be used.
 */
public class MaxwellException extends Exception {

    public MaxwellException(String message) {
        super(message);
    }

    public MaxwellException(String message, Throwable cause) {
        super(message, cause);
    }
}
