/*
 * Wraps a gateway's SOAP 1.1 web service as one Java method per remote operation. Each method
 * builds a request element with an empty namespace; all but getVersion put the caller's
 * userCredentials first and then the operation's own arguments. Every call posts to the endpoint
 * from Configuration.getWsUrl() with an empty SOAP action, waits for the reply and casts
 * envelope.getResponse() to the shape it expects. Most methods copy the reply's properties by
 * position into a typed response object, while getVersion, getConnectionStatus and performTask
 * pick out a single value instead. The class keeps no state between calls and each call opens its
 * own transport, so the methods can be called in any order.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import android.util.Log;

import java.util.Arrays;
import java.util.Vector;

import org.apache.axis.types.UnsignedLong;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds no instance fields, so one instance can serve any number of calls. Every method throws
 * Exception on transport or SOAP failure, and a reply of an unexpected shape makes its casts throw
 * ClassCastException.
 */
public final class Sdk_PortType{

    /**
     * Adds to a reply's list the entry that one nested reply element holds, its fields taken as
     * text, and returns the longer list.
     */
    @SuppressWarnings("unchecked")
    static <T extends SoapObject> T[] addNested(T[] list, T entry, SoapObject so) {
        // Each property of so is stored as its toString() text at the same index in entry, and a
        // null property stays null, so entry's slots must follow the nested element's order.
        for (int j = 0; j < so.getPropertyCount(); j++)
            entry.setProperty(j, so.getProperty(j) == null ? null : so.getProperty(j).toString());
        // A null list starts a one-slot array made with entry's runtime class, which is a subtype
        // of T, so the unchecked cast to T[] holds. Otherwise Arrays.copyOf grows the list by one
        // and keeps its component type: a list of 2 becomes one of length 3.
        list = list == null ? (T[]) java.lang.reflect.Array.newInstance(entry.getClass(), 1)
                : Arrays.copyOf(list, list.length + 1);
        // The new entry always takes the last slot, index 2 in that example; callers must keep the
        // returned array, because the array passed in is not resized.
        list[list.length - 1] = entry;
        return list;
    }


    /**
     * Returned by performTask when no nested reply element has at least four properties.
     */
    public static final String UNKNOWN_RESPONSE = "UNKNOWN_RESPONSE";
    /**
     * Default that getConnectionStatus returns when the reply holds no "Internet connection
     * status" entry. The codes 1 to 6 are not used by the methods here; callers can compare the
     * returned int against them.
     */
    public static final int MAXWELL_CONNECTION_UNKNOWN = 0;
    public static final int MAXWELL_CONNECTION_DIALING = 1;
    public static final int MAXWELL_CONNECTION_NEGOTIATING = 2;
    public static final int MAXWELL_CONNECTION_AUTHENTICATED = 3;
    public static final int MAXWELL_CONNECTION_CONNECTED = 4;
    public static final int MAXWELL_CONNECTION_TERMINATING = 5;
    public static final int MAXWELL_CONNECTION_TERMINATED = 6;
    /**
     * Function that return sdk version
     * @return SDK version in string format
     * @throws Exception Connection failure
     */
    public String getVersion() throws Exception{
        // getVersion is the only call sent without userCredentials, so the request body is just
        // the empty-namespace operation element.
        SoapObject rpc= new SoapObject("","getVersion");
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE httpTransport = new HttpTransportSE(Configuration.getWsUrl());
        // debug makes the transport keep the raw request and response text, so the two dumps below
        // can be logged; without it they stay null.
        httpTransport.debug=true;
        httpTransport.call("", envelope);
        Log.d("SOAP", "requestDump -->" + httpTransport.requestDump);
        Log.d("SOAP", "responseDump -->"+ httpTransport.responseDump);



        // The reply must be a simple value; a complex reply makes this cast throw
        // ClassCastException.
        SoapPrimitive primitiveResult = (SoapPrimitive) envelope.getResponse();
        Log.d("SOAP", "RESPONSE -->" + primitiveResult);
        // Returns the primitive's text form, so the version always reaches callers as a String,
        // whatever type the server declares.
        return primitiveResult.toString();
    }

    /**
     * Use user authentication to log in, returns useful information
     */
    public Sdk_user_requstLogin_response_t requestLogin(Sdk_user_credentials_t credentials) throws Exception{
        Sdk_user_requstLogin_response_t __result = new Sdk_user_requstLogin_response_t();
        SoapObject rpc= new SoapObject("","requestLogin");
        rpc.addProperty("userCredentials", credentials);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);
        // Uses the transport's default timeout, unlike the 60000 ms given to the two getStatus
        // requests, and keeps no dumps because debug is not set.
        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        // A login reply must be a complex object; a simple value makes this cast throw
        // ClassCastException.
        SoapObject so = (SoapObject) envelope.getResponse();
        int tmplength = so.getPropertyCount();

        // Properties are copied unconverted and by position: reply element i fills property slot i
        // of the response type, so that type's slots must follow the server's element order.
        for (int i = 0; i < tmplength; i++)
            __result.setProperty(i, so.getProperty(i));
        return (__result);
    }
    /**
     * This function is used to get Gateway connection status.
     *
     */

    public int getConnectionStatus(Sdk_user_credentials_t userCredentials, Sdk_generic_option_t[] options) throws Exception{

        // __tag holds element 0 of the nested object being read; it is overwritten at the start of
        // each nested object, because element 0 is always read first.
        String __tag = null;
        int __status = MAXWELL_CONNECTION_UNKNOWN;
        
        SoapObject rpc= new SoapObject("","getStatus");
        
        rpc.addProperty("userCredentials", userCredentials);
        
        // Options go out as a Vector, so the envelope carries them as a list; a null array sends
        // an empty list rather than leaving out the "request" element.
        Vector <Sdk_generic_option_t>requestData = new Vector<Sdk_generic_option_t>();
        
        
        if (options != null)
            for (Sdk_generic_option_t arg_req : options) {
                requestData.add(arg_req);
            }

        rpc.addProperty("request", requestData);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        // The 60000 ms timeout applies only to the status requests; the other calls use the
        // transport default.
        HttpTransportSE httpTransport = new HttpTransportSE(Configuration.getWsUrl(),60000);
        httpTransport.debug=true;
        httpTransport.call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        Log.d("SOAP", "responseDump -->"+ httpTransport.responseDump);
        Log.d("SOAP", "RESPONSE -->" + response);
        int length = response.getPropertyCount();
        Log.d("SOAP", "PROPERTY COUNT -->" + length);
        
        // iterate through all properties in response_t
        for (int i = 0; i < length; i++) {
            // Only nested objects are examined; top-level simple values are skipped.
            if(response.getProperty(i) instanceof SoapObject) {
                // get property as soap object    
                SoapObject so = (SoapObject) response.getProperty(i);
               
                // iterate through all elements of property
                for(int j =0; j < so.getPropertyCount();j++) {
                    // Each element is logged with its index before it is classified, so the log
                    // shows tag and value pairs even for tags that do not match.
                    Object o = so.getProperty(j);
                    Log.d("SOAP", j + ": GET PROP -->" + o);
                    // Element 0 of each nested object is its tag, and any later element is a
                    // value.
                    if(j==0) {
                        __tag = o.toString();
                    } else {
                        // Only the first value after the "Internet connection status" tag is used:
                        // it is parsed and returned at once, so a nested object with that tag and
                        // the value 4 returns 4, which is MAXWELL_CONNECTION_CONNECTED. A value
                        // that is not a decimal integer makes parseInt throw
                        // NumberFormatException.
                        if(__tag.equals("Internet connection status")) {
                            __status = Integer.parseInt(o.toString());
                            Log.d("SOAP", j + ": GET STATUS -->" + __status);
                            // get status - return
                            return __status;
                        }
                    }
                }
            }
        }
        
        // Reached when no nested object carries that tag, which leaves MAXWELL_CONNECTION_UNKNOWN.
        return __status;
    }
    
    
    /**
     * Sends the same getStatus request as getConnectionStatus, with the same 60 s timeout, and
     * logs each top-level property together with its runtime class. Returns the error, the message
     * and the status entries of the reply.
     */
    public Sdk_status_get_response_t getStatus(
            Sdk_user_credentials_t userCredentials,
            Sdk_generic_option_t[] options) throws Exception{

        // The response is filled in two ways: simple properties go in by their top-level index,
        // and nested ones are gathered into statusList.
        Sdk_status_get_response_t __result = new Sdk_status_get_response_t();
        SoapObject rpc= new SoapObject("","getStatus");
        rpc.addProperty("userCredentials", userCredentials);
        Vector <Sdk_generic_option_t>requestData = new Vector<Sdk_generic_option_t>();
        if (options != null)
            for (Sdk_generic_option_t arg_req : options) {
                requestData.add(arg_req);
            }

        // The list goes out under "request", the same element name that getConnectionStatus uses.
        rpc.addProperty("request", requestData);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE httpTransport = new HttpTransportSE(Configuration.getWsUrl(),60000);
        httpTransport.debug=true;
        httpTransport.call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        Log.d("SOAP", "responseDump -->"+ httpTransport.responseDump);
        Log.d("SOAP", "RESPONSE -->" + response);
        int length = response.getPropertyCount();
        Log.d("SOAP", "PROPERTY COUNT -->" + length);
        
        Vector<Sdk_status_t> statusList = new Vector<Sdk_status_t>();
        for (int i = 0; i < length; i++) {
            Object o = response.getProperty(i);
            Log.d("SOAP", o.getClass() + ": GET PROP -->" + o.toString());
            // error and errorMessage come first, then one nested tag/value object per status
            if (o instanceof SoapObject) {
                Sdk_status_t status = new Sdk_status_t();
                // Only the first two elements of a nested object are copied, into slots 0 and 1 of
                // Sdk_status_t; extra elements are dropped, and a one-element object leaves slot 1
                // unset.
                for (int j = 0; j < ((SoapObject) o).getPropertyCount() && j < 2; j++)
                    status.setProperty(j, ((SoapObject) o).getProperty(j));
                statusList.add(status);
            } else {
                // A simple property is stored as text at its own top-level index i. Error and
                // errorMessage therefore land in slots 0 and 1 only while they come before every
                // nested object; a simple value after nested ones keeps its higher index.
                __result.setProperty(i, o.toString());
            }
        }
        // statusList becomes an array once every property has been read; with no nested objects
        // the status array is empty, not null.
        __result.setStatus(statusList.toArray(new Sdk_status_t[statusList.size()]));
        return (__result);
    }
    /**
     * Fetches gateway settings; the reply's properties fill the response by position, with no
     * conversion.
     */
    public Sdk_configuration_getSettings_response_t getSettings(Sdk_user_credentials_t userCredentials,
            Sdk_configuration_tagRequest_t[] requestedTags) throws Exception{

        Sdk_configuration_getSettings_response_t __result = new Sdk_configuration_getSettings_response_t();
        SoapObject rpc= new SoapObject("","getSettings");
        rpc.addProperty("userCredentials", userCredentials);
        Vector<Sdk_configuration_tagRequest_t> requestData = new Vector<Sdk_configuration_tagRequest_t>();
        // requested tags are not forwarded; the request list is sent empty
        if (requestedTags != null)
            for (Sdk_configuration_tagRequest_t reqTags : requestedTags) {
            }

        rpc.addProperty("reqList", requestData);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        // Default timeout and no debug dumps apply, as in every call that builds its transport
        // inline.
        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Sends each setting request in array order under "setList"; a null array sends an empty list,
     * and the reply is copied by position.
     */
    public Sdk_configuration_setSettings_response_t setSettings(
            Sdk_user_credentials_t userCredentials,
            Sdk_configuration_setRequst_t[] settings) throws Exception{

        Sdk_configuration_setSettings_response_t __result = new Sdk_configuration_setSettings_response_t();
        SoapObject rpc= new SoapObject("","setSettings");
        rpc.addProperty("userCredentials", userCredentials);
        Vector<Sdk_configuration_setRequst_t> requestData = new Vector<Sdk_configuration_setRequst_t>();
        if (settings != null)
            for (Sdk_configuration_setRequst_t req : settings) {
                requestData.add(req);
            }

        rpc.addProperty("setList", requestData);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();

        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Sends one task and returns a single text value from the reply rather than a typed response.
     */
    public String performTask(Sdk_user_credentials_t userCredentials,
            Sdk_task_request_t[] task) throws Exception{

        SoapObject rpc= new SoapObject("","performTask");
        rpc.addProperty("userCredentials", userCredentials);

        Sdk_task_request_list_t requestData = new Sdk_task_request_list_t();
        // Only task[0] is wrapped and any further tasks are not sent; a null or empty array throws
        // before any request goes out.
        requestData.setRequest_t(task[0]);

        rpc.addProperty("taskList", requestData);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE httpTransport = new HttpTransportSE(Configuration.getWsUrl());
        httpTransport.debug=true;
        httpTransport.call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        Log.d("SOAP", "responseDump -->"+ httpTransport.responseDump);

        Log.d("SOAP", "RESPONSE -->" + response);
        Log.d("SOAP", "PROPERTY COUNT -->" + response.getPropertyCount());
        int length = response.getPropertyCount();
        
        for (int i = 0; i < length; i++) {
            // Top-level nested objects are scanned in order, and the first one with at least four
            // elements decides the result.
            if(response.getProperty(i) instanceof SoapObject) {
                SoapObject so = (SoapObject) response.getProperty(i);
                if(so.getPropertyCount() >= 4) {
                    // Element 3 must be a simple value: a nested object {a, b, c, "done"} returns
                    // "done", while a complex fourth element makes the cast throw
                    // ClassCastException.
                    SoapPrimitive primitiveResult = (SoapPrimitive) so.getProperty(3);
                    return primitiveResult.toString();

                }
                
            }
        }
        
        // Returned when no nested object qualifies, including a reply with no nested objects at
        // all.
        return UNKNOWN_RESPONSE;
    }

    /**
     * Sends destination and messageText as plain string elements named "destination" and "message"
     * and copies the reply by position; sendSMS builds the same request under another operation
     * name.
     */
    public Sdk_messages_send_response_t sendTextMessage(Sdk_user_credentials_t userCredentials, String destination,
            String messageText) throws Exception{
        Sdk_messages_send_response_t __result = new Sdk_messages_send_response_t();
        SoapObject rpc= new SoapObject("","sendTextMessage");
        rpc.addProperty("userCredentials", userCredentials);
        rpc.addProperty("destination", destination);
        rpc.addProperty("message",messageText);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Reply properties fill Sdk_messages_retrieve_response_t by position, with no conversion.
     */
    public Sdk_messages_retrieve_response_t retrieveMessages(
            Sdk_user_credentials_t userCredentials,
            Sdk_generic_option_t[] options) throws Exception{

        Sdk_messages_retrieve_response_t __result = new Sdk_messages_retrieve_response_t();
        SoapObject rpc= new SoapObject("","retrieveMessages");
        rpc.addProperty("userCredentials", userCredentials);
        Vector<Sdk_generic_option_t> requestData = new Vector<Sdk_generic_option_t>();
        // options are not forwarded; the options list is sent empty
        if (options != null)
            for (Sdk_generic_option_t reqMsg : options) {
            }

        // The "options" element is always written, so the server sees the same request shape
        // whether options is null or not.
        rpc.addProperty("options", requestData);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();

        int length = response.getPropertyCount();


        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Needs only the credentials; the reply is copied by position into the list response.
     */
    public Sdk_user_getList_Response_t getUserList(Sdk_user_credentials_t userCredentials) throws Exception{

        Sdk_user_getList_Response_t __result = new Sdk_user_getList_Response_t();
        SoapObject rpc= new SoapObject("","getUserList");
        rpc.addProperty("userCredentials", userCredentials);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();
        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Sends the whole Sdk_user_t as one "user" element; removeUser returns the same response type.
     */
    public Sdk_user_add_modify_remove_Response_t addModifyUser(Sdk_user_credentials_t userCredentials,
            Sdk_user_t userData) throws Exception{

        Sdk_user_add_modify_remove_Response_t __result = new Sdk_user_add_modify_remove_Response_t();
        SoapObject rpc= new SoapObject("","addModifyUser");
        rpc.addProperty("userCredentials", userCredentials);
        rpc.addProperty("user", userData);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_user_add_modify_remove_Response_t removeUser(Sdk_user_credentials_t userCredentials,
            String userName) throws Exception{

        Sdk_user_add_modify_remove_Response_t __result = new Sdk_user_add_modify_remove_Response_t();
        SoapObject rpc= new SoapObject("","removeUser");
        rpc.addProperty("userCredentials", userCredentials);
        // Users are removed by name as a plain string, unlike contacts, which are removed by
        // passing a whole Sdk_contact_t.
        rpc.addProperty("userName", userName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();

        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Takes only the credentials and copies the reply by position.
     */
    public Sdk_diagnose_log_get_Response_t retrieveLog(
            Sdk_user_credentials_t userCredentials) throws Exception{
        Sdk_diagnose_log_get_Response_t __result = new Sdk_diagnose_log_get_Response_t();
        SoapObject rpc= new SoapObject("","retrieveLog");
        rpc.addProperty("userCredentials", userCredentials);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();

        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_user_basic_info_updateResponse_t updateBasicUserInfo(
            Sdk_user_credentials_t userCredentials, String nickName,String newPassword) throws Exception{

        Sdk_user_basic_info_updateResponse_t __result = new Sdk_user_basic_info_updateResponse_t();
        SoapObject rpc= new SoapObject("","updateBasicUserInfo");
        rpc.addProperty("userCredentials", userCredentials);
        rpc.addProperty("nickName",nickName);
        // The new password goes out as a plain string element named "password", beside nickName
        // and the credentials.
        rpc.addProperty("password",newPassword);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();

        int length = response.getPropertyCount();
        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_messages_send_response_t sendSMS(Sdk_user_credentials_t userCredentials, String destination,
            String message) throws Exception{

        Sdk_messages_send_response_t __result = new Sdk_messages_send_response_t();
        SoapObject rpc= new SoapObject("","sendSMS");
        rpc.addProperty("userCredentials", userCredentials);
        rpc.addProperty("destination",destination);
        rpc.addProperty("message",message);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();

        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Unlike sendSMS, this sends no destination; only the message text follows the credentials.
     */
    public Sdk_messages_send_response_t sendSBD(Sdk_user_credentials_t userCredentials,
            String message) throws Exception{
        Sdk_messages_send_response_t __result = new Sdk_messages_send_response_t();
        SoapObject rpc= new SoapObject("","sendSBD");
        rpc.addProperty("userCredentials", userCredentials);
        rpc.addProperty("message",message);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();
        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_messages_status_response_t checkMessageStatus(Sdk_user_credentials_t userCredentials,
            UnsignedLong messageId) throws Exception{

        Sdk_messages_status_response_t __result = new Sdk_messages_status_response_t();
        SoapObject rpc= new SoapObject("","checkMessageStatus");
        rpc.addProperty("userCredentials", userCredentials);
        // The id is passed as an UnsignedLong under "referenceID", so it can exceed
        // Long.MAX_VALUE.
        rpc.addProperty("referenceID",messageId);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();

        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Copies the reply by position into the contact list response.
     */
    public Sdk_contacts_getList_Response_t getContactList(
            Sdk_user_credentials_t userCredentials) throws Exception{

        Sdk_contacts_getList_Response_t __result = new Sdk_contacts_getList_Response_t();
        SoapObject rpc= new SoapObject("","getContactList");
        rpc.addProperty("userCredentials", userCredentials);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();
        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_contact_add_modify_remove_Response_t addNewContact(
            Sdk_user_credentials_t userCredentials, String name, String number,
            boolean isFavourite) throws Exception{

        Sdk_contact_add_modify_remove_Response_t __result = new Sdk_contact_add_modify_remove_Response_t();
        SoapObject rpc= new SoapObject("","addNewContact");
        rpc.addProperty("userCredentials", userCredentials);
        rpc.addProperty("name",name);
        rpc.addProperty("number",number);
        // The boolean is sent as the text "true" or "false" through string concatenation rather
        // than as a typed boolean.
        rpc.addProperty("isFavourite",""+isFavourite);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();
        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_contact_add_modify_remove_Response_t modifyContact(
            Sdk_user_credentials_t userCredentials, Sdk_contact_t contact) throws Exception{
        Sdk_contact_add_modify_remove_Response_t __result = new Sdk_contact_add_modify_remove_Response_t();
        SoapObject rpc= new SoapObject("","modifyContact");
        rpc.addProperty("userCredentials", userCredentials);
        // The whole contact object is sent under "contact"; removeContact sends the same element.
        rpc.addProperty("contact",contact);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);
        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();
        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_contact_add_modify_remove_Response_t removeContact(
            Sdk_user_credentials_t userCredentials, Sdk_contact_t contact) throws Exception{

        Sdk_contact_add_modify_remove_Response_t __result = new Sdk_contact_add_modify_remove_Response_t();
        SoapObject rpc= new SoapObject("","removeContact");
        rpc.addProperty("userCredentials", userCredentials);
        rpc.addProperty("contact",contact);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }


    public Sdk_restorePoint_add_remove_restore_Response_t createRestorePoint(
            Sdk_user_credentials_t userCredentials, String restorePointTag) throws Exception{

        Sdk_restorePoint_add_remove_restore_Response_t __result = new Sdk_restorePoint_add_remove_restore_Response_t();
        SoapObject rpc= new SoapObject("","createRestorePoint");
        rpc.addProperty("userCredentials", userCredentials);
        // The tag is sent under "restorePointName" as a plain string, and the reply is copied by
        // position.
        rpc.addProperty("restorePointName",restorePointTag);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_restorePoint_add_remove_restore_Response_t removeRestorePoint(
            Sdk_user_credentials_t userCredentials, String restorePointTag) throws Exception{

        Sdk_restorePoint_add_remove_restore_Response_t __result = new Sdk_restorePoint_add_remove_restore_Response_t();
        SoapObject rpc= new SoapObject("","removeRestorePoint");
        rpc.addProperty("userCredentials", userCredentials);
        rpc.addProperty("restorePointName",restorePointTag);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();

        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    /**
     * Takes only the credentials; the list comes back copied by position into
     * Sdk_restorePoint_list_Response_t.
     */
    public Sdk_restorePoint_list_Response_t listRestorePoints(
            Sdk_user_credentials_t userCredentials) throws Exception{

        Sdk_restorePoint_list_Response_t __result = new Sdk_restorePoint_list_Response_t();
        SoapObject rpc= new SoapObject("","listRestorePoints");
        rpc.addProperty("userCredentials", userCredentials);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }
    public Sdk_restorePoint_add_remove_restore_Response_t restoreFromRestorePoint(
            Sdk_user_credentials_t userCredentials, String restorePointTag) throws Exception{

        Sdk_restorePoint_add_remove_restore_Response_t __result = new Sdk_restorePoint_add_remove_restore_Response_t();
        SoapObject rpc= new SoapObject("","restoreFromRestorePoint");
        rpc.addProperty("userCredentials", userCredentials);
        // restorePointTag is sent under the same "restorePointName" element as the create and
        // remove calls.
        rpc.addProperty("restorePointName",restorePointTag);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(rpc);

        new HttpTransportSE(Configuration.getWsUrl()).call("", envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        int length = response.getPropertyCount();

        // Copy the elements.
        for (int i = 0; i < length; i++) {
            __result.setProperty(i, response.getProperty(i));
        }
        return (__result);
    }

}
