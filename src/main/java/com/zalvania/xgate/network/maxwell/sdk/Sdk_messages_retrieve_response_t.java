/*
 * Holds a message retrieval reply: an integer error code, its message and an array of received
 * messages, exposed to ksoap2 through the indexed property methods. When writing, the serializer
 * reads the count and then each index. When reading, it calls setProperty for each received
 * element in order. Indexes 0 and 1 set the scalar fields. Every later index may add one message
 * to the array, so a reply with four messages produces four calls from index 2 onward.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_retrieve_response_t extends SoapObject {
    public Sdk_messages_retrieve_response_t()
    {
        super("", "");
    }
    private int error;
    private String errorMessage;
    private Sdk_messages_incomming_t[] messages;
    
    public void setError(int error) {
        this.error = error;
    }
    public int getError(int v) {
        return error;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public String getErrorMessage(String v) {
        return errorMessage;
    }
    
    public void setMessages(Sdk_messages_incomming_t[] messages) {
        this.messages = messages;
    }
    public Sdk_messages_incomming_t[] getMessages(Sdk_messages_incomming_t[] v) {
        return messages;
    }
    /**
     * The order here must match getPropertyInfo and setProperty. Index 2 returns the whole array,
     * which is null if no message has been added.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                return messages;
        }
        return null;
    }

    public int getPropertyCount() {
        // Includes messages at index 2. A reply holds one element per message from index 2 on, and
        // setProperty adds each to the array.
        return 3;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // Parses the text form, so "0" gives 0. Non-numeric text throws
                // NumberFormatException, and a null value throws NullPointerException.
                error = Integer.parseInt(obj.toString());
                break;
            case 1:
                errorMessage = (String) obj;
                break;
            // Takes every index other than 0 and 1, negative ones included. A value that is not a
            // SoapObject adds nothing.
            default:
                // One message per nested element, its fields taken as text.
                if (obj instanceof SoapObject)
                    messages = Sdk_PortType.addNested(messages, new Sdk_messages_incomming_t(), (SoapObject) obj);
                break;
        }
    }

    public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "error";
                info.type = Integer.class;
                break;
            case 1:
                info.name = "errorMessage";
                info.type = String.class;
                break;
            case 2:
                info.name = "messages";
                info.type = Sdk_messages_incomming_t[].class;
                break;
        }
    }
}
