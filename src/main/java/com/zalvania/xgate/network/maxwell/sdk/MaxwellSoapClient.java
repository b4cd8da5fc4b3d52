/*
 * Turns the app's requests to a Maxwell box into SOAP calls. Each public method builds its request
 * objects with credentials() and options(), or an Sdk_configuration_setRequst_t, and gets a fresh
 * Sdk_PortType from service(), which first points the shared Configuration at this client's URL.
 * Any exception from the call is rethrown as a MaxwellException with the original as its cause.
 * getAllStatus then folds the reply's tag/value entries into a MaxwellStatus, while
 * toggleInternetConnection and setSetting return a numeric code read from the reply.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import android.util.Log;

/**
 * What the app asks of a Maxwell box, each call one SOAP request through Sdk_PortType to the
 * service URL given to the constructor. The task ids and setting/status tags the box knows are
 * named here once.
 */
public class MaxwellSoapClient {

    /** performTask ids: bring the satellite data link up or down. */
    public static final int TASK_INTERNET_CONNECT = 1;
    /**
     * toggleInternetConnection sends 1 when asked to connect and 2 when asked to disconnect, never
     * both.
     */
    public static final int TASK_INTERNET_DISCONNECT = 2;

    /** getStatus tags. TAG_INTERNET_STATUS is the one Sdk_PortType.getConnectionStatus reads. */
    public static final String TAG_INTERNET_STATUS = "Internet connection status";
    /**
     * getAllStatus matches reply entries against these texts with equals, so each must match the
     * box's tag exactly, case and spaces included.
     */
    public static final String TAG_SIGNAL_STRENGTH = "Signal strength";
    public static final String TAG_REGISTRATION = "Registration status";
    public static final String TAG_CALL_STATUS = "Call status";
    public static final String TAG_CALL_TYPE = "Call type";

    /** setSettings tags. */
    public static final String SETTING_PHONE_NUMBER = "internet.phoneNumber";
    /**
     * setFirewall sends these three in this order, one request each.
     */
    public static final String SETTING_FIREWALL_ENABLED = "firewall.enabled";
    public static final String SETTING_FIREWALL_INSPECTION = "firewall.inspection";
    public static final String SETTING_FIREWALL_EXCEPTIONS = "firewall.exceptions";

    /**
     * Kept for service(), which writes it into the static Configuration before every call, and for
     * the error messages.
     */
    private final String url;

    public MaxwellSoapClient(String url) {
        this.url = url;
    }

    /**
     * @return the box's internet connection status code (Sdk_PortType.MAXWELL_CONNECTION_*)
     */
    public int getStatus(String username, String password) throws MaxwellException {
        try {
            // Catching Exception also wraps runtime failures from building or sending the request,
            // so callers only see MaxwellException.
            return service().getConnectionStatus(credentials(username, password),
                    options(TAG_INTERNET_STATUS));
        } catch (Exception e) {
            throw new MaxwellException("can't get the status of " + url, e);
        }
    }

    /**
     * Everything the status bar shows. A box that answers has wifi.
     */
    public MaxwellStatus getAllStatus(String username, String password) throws MaxwellException {
        Sdk_status_get_response_t response;
        try {
            response = service().getStatus(credentials(username, password),
                    options(TAG_INTERNET_STATUS, TAG_SIGNAL_STRENGTH, TAG_REGISTRATION,
                            TAG_CALL_STATUS, TAG_CALL_TYPE));
        } catch (Exception e) {
            // Only the request sits inside the try, so parsing the entries below is not wrapped.
            throw new MaxwellException("can't get the status of " + url, e);
        }
        MaxwellStatus status = new MaxwellStatus();
        // Reaching this line means the box answered, which is what the status treats as wifi being
        // up.
        status.setWifiStatus(true);
        Sdk_status_t[] entries = response.getStatus(null);
        // With no entries the status keeps MaxwellStatus's defaults apart from wifi.
        if (entries != null) {
            for (Sdk_status_t entry : entries) {
                String tag = entry.getTag(null);
                // A missing value becomes empty text, so the string fields stay non-null; for the
                // two numeric tags empty or non-numeric text makes parseInt throw
                // NumberFormatException out of this method.
                String value = entry.getValue(null) == null ? "" : entry.getValue(null);
                // Tags not listed here are skipped; if a tag comes twice, the later entry wins.
                if (TAG_INTERNET_STATUS.equals(tag)) {
                    status.setInternetConnectionStatus(Integer.parseInt(value));
                } else if (TAG_SIGNAL_STRENGTH.equals(tag)) {
                    status.setSignalStrength(Integer.parseInt(value));
                } else if (TAG_REGISTRATION.equals(tag)) {
                    status.setRegistration(value);
                } else if (TAG_CALL_STATUS.equals(tag)) {
                    status.setCallStatus(value);
                } else if (TAG_CALL_TYPE.equals(tag)) {
                    status.setCallType(value);
                }
            }
        }
        return status;
    }

    /**
     * @return the connection status code the box reports for the task
     */
    public int toggleInternetConnection(String username, String password, boolean on) throws MaxwellException {
        Sdk_task_request_t task = new Sdk_task_request_t();
        task.setTaskID(on ? TASK_INTERNET_CONNECT : TASK_INTERNET_DISCONNECT);
        // One option named "task", with an empty value and the string type, as options() builds
        // it.
        task.setOptions(options("task"));
        String result;
        try {
            result = service().performTask(credentials(username, password), new Sdk_task_request_t[] { task });
        } catch (Exception e) {
            throw new MaxwellException("can't toggle the connection of " + url, e);
        }
        Log.d("@@@", "TASK RESULT -->" + result);
        try {
            // A null or non-numeric result, such as "OK", makes parseInt throw, which becomes a
            // MaxwellException with no cause; "0" returns 0.
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            throw new MaxwellException("unexpected task result " + result);
        }
    }

    /**
     * Sets the number the box dials for its data connection.
     * @return the box's error code, 0 when set
     */
    public int setPhone(String username, String password, String number) throws MaxwellException {
        return setSetting(username, password, SETTING_PHONE_NUMBER, number);
    }

    /**
     * @return the error codes of the three settings: firewall on/off, inspection rule, exceptions
     */
    public int[] setFirewall(String username, String password, boolean firewallEnabled,
            boolean inspectionRule, String firewallExceptions) throws MaxwellException {
        // Three separate requests, sent in array order; if one throws, the later settings are not
        // sent and any earlier ones stay applied. The booleans go out as "1" or "0", and null
        // exceptions go out as empty text.
        return new int[] {
                setSetting(username, password, SETTING_FIREWALL_ENABLED, firewallEnabled ? "1" : "0"),
                setSetting(username, password, SETTING_FIREWALL_INSPECTION, inspectionRule ? "1" : "0"),
                setSetting(username, password, SETTING_FIREWALL_EXCEPTIONS,
                        firewallExceptions == null ? "" : firewallExceptions) };
    }

    private int setSetting(String username, String password, String tag, String value) throws MaxwellException {
        Sdk_configuration_setRequst_t setting = new Sdk_configuration_setRequst_t();
        setting.setTag(tag);
        setting.setValue(value);
        try {
            // The request holds one setting, so error 0 of the reply is that setting's code.
            return service().setSettings(credentials(username, password),
                    new Sdk_configuration_setRequst_t[] { setting }).getError(0);
        } catch (Exception e) {
            throw new MaxwellException("can't set " + tag + " on " + url, e);
        }
    }

    private Sdk_PortType service() {
        // Configuration is static and read by each call, so setting it here every time lets
        // clients with different URLs take turns without one using another's address.
        Configuration.setConfiguration(url);
        return new Sdk_PortType();
    }

    private static Sdk_user_credentials_t credentials(String username, String password) {
        Sdk_user_credentials_t credentials = new Sdk_user_credentials_t();
        credentials.setUserName(username);
        credentials.setPassword(password);
        return credentials;
    }

    /**
     * Each tag becomes an option with that name, an empty value and the data type "string"; the
     * box reads the name to know what is asked for.
     */
    private static Sdk_generic_option_t[] options(String... names) {
        Sdk_generic_option_t[] options = new Sdk_generic_option_t[names.length];
        for (int i = 0; i < names.length; i++) {
            options[i] = new Sdk_generic_option_t();
            options[i].setName(names[i]);
            options[i].setValue("");
            options[i].setDataType("string");
        }
        return options;
    }
}
