/*
 * Holds the reply to a task-perform call: an error code, an error text and an array of
 * Sdk_task_perform_Result_t. getPropertyCount reports three properties and getPropertyInfo names
 * index 2 "taskResults" without a type, while getProperty and setProperty cover only indexes 0 and
 * 1. The results array is therefore filled and read through setTaskResults and getTaskResults. The
 * typed getters ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_task_perform_response_t extends SoapObject
{

    public Sdk_task_perform_response_t()
    {
        super("", "");
    }

    public void setError(int error)
    {
        this.error = error;
    }

    public int getError(int i)
    {
        return error;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage(String s)
    {
        return errorMessage;
    }

    public void setTaskResults(Sdk_task_perform_Result_t taskResults[])
    {
        this.taskResults = taskResults;
    }

    public Sdk_task_perform_Result_t[] getTaskResults(Sdk_task_perform_Result_t unused[])
    {
        return taskResults;
    }

    /**
     * Index 2 and any other index outside 0 and 1 return null.
     */
    public Object getProperty(int pos)
    {
        switch(pos)
        {
        case 0:
            return new Integer(error);

        case 1:
            return errorMessage;
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 3;
    }

    public void getPropertyInfo(int pos, Hashtable props, PropertyInfo pi)
    {
        switch(pos)
        {
        case 0:
            pi.type = Integer.class;
            pi.name = "error";
            break;

        case 1:
            pi.type = String.class;
            pi.name = "errorMessage";
            break;

        // Index 2 gets only a name; pi.type is left as the caller supplied it.
        case 2:
            pi.name = "taskResults";
            break;
        }
    }

    /**
     * Index 0 is parsed from text and throws NumberFormatException on non-numeric input. A value
     * at index 2 or beyond is discarded, and taskResults stays as last set.
     */
    public void setProperty(int pos, Object val)
    {
        switch(pos)
        {
        case 0:
            error = Integer.parseInt(val.toString());
            break;

        case 1:
            errorMessage = (String)val;
            break;
        }
    }

    private int error;
    private String errorMessage;
    private Sdk_task_perform_Result_t taskResults[];
}
