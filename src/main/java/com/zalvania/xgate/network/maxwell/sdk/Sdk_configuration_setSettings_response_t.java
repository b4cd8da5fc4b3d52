/*
 * Holds the reply to a settings write: an integer error code, its message and one result entry per
 * submitted tag, exposed to ksoap2 through the indexed property methods. The serializer reads
 * getPropertyCount, getPropertyInfo and getProperty by index when writing, and calls setProperty
 * by index when reading. Indexes 0 and 1 fill the scalar fields, and every later index appends to
 * the results array. Each call to setProperty also prints the current stack trace and logs the
 * index and value under the "SOAP" tag.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import android.util.Log;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_setSettings_response_t extends SoapObject {
    public Sdk_configuration_setSettings_response_t()
    {
        super("", "");
    }
    private int error;
    private String errorMessage;
    private Sdk_configuration_set_Result_t[] setResults;
    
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
    
    public void setSetResults(Sdk_configuration_set_Result_t[] setResults) {
        this.setResults = setResults;
    }
    public Sdk_configuration_set_Result_t[] getSetResults(Sdk_configuration_set_Result_t[] v) {
        return setResults;
    }
    /**
     * Index 2 returns the whole results array, which is null until setSetResults is called or a
     * nested element arrives. Other indexes return null.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                return setResults;
        }
        return null;
    }

    public int getPropertyCount() {
        // Includes setResults at index 2. A reply holds one element per submitted tag from index 2
        // on, and setProperty adds each to the array.
        return 3;
    }

    public void setProperty(int index, Object obj) {
    	Thread.dumpStack();
    	Log.d("SOAP", "setProperty index="+index+" obj="+obj);
         switch (index) {
            case 0:
                // Parses the text form, so "3" gives 3. Non-numeric text throws
                // NumberFormatException, and a null value throws NullPointerException.
                error = Integer.parseInt(obj.toString());
                break;
            case 1:
                errorMessage = (String) obj;
                break;
            // Catches index 2 and above, and negative indexes too. Values that are not SoapObject
            // instances are dropped, so the array only grows for nested elements.
            default:
                // One result per nested element, its fields taken as text.
                if (obj instanceof SoapObject)
                    setResults = Sdk_PortType.addNested(setResults, new Sdk_configuration_set_Result_t(), (SoapObject) obj);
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
                info.name = "setResults";
                info.type = Sdk_configuration_set_Result_t[].class;
                break;
        }
    }
}
