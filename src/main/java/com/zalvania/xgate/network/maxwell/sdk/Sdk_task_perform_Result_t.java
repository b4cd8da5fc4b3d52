/*
 * Describes the outcome of one performed task: its task ID, an error code, an error text and a
 * status string, which ksoap2 sees as four indexed properties. getProperty, getPropertyInfo and
 * setProperty all use indexes 0 to 3 in that order, and getPropertyCount returns 4, so the four
 * must be kept in step. The status is kept as text and is not interpreted here. The typed getters
 * ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_task_perform_Result_t extends SoapObject
{

    public Sdk_task_perform_Result_t()
    {
        super("", "");
    }

    public void setTaskID(int taskID)
    {
        this.taskID = taskID;
    }

    public int getTaskID(int i)
    {
        return taskID;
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

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getStatus(String s)
    {
        return status;
    }

    /**
     * The numeric fields at indexes 0 and 1 are boxed as Integer; indexes outside 0 to 3 return
     * null.
     */
    public Object getProperty(int pos)
    {
        switch(pos)
        {
        case 0:
            return new Integer(taskID);

        case 1:
            return new Integer(error);

        case 2:
            return errorMessage;

        case 3:
            return status;
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 4;
    }

    public void getPropertyInfo(int pos, Hashtable props, PropertyInfo pi)
    {
        switch(pos)
        {
        case 0:
            pi.type = Integer.class;
            pi.name = "taskID";
            break;

        case 1:
            pi.type = Integer.class;
            pi.name = "error";
            break;

        case 2:
            pi.type = String.class;
            pi.name = "errorMessage";
            break;

        case 3:
            pi.type = String.class;
            pi.name = "status";
            break;
        }
    }

    /**
     * Indexes 0 and 1 parse text with Integer.parseInt, so "42" gives 42, and anything non-numeric
     * throws NumberFormatException. Indexes 2 and 3 are cast to String. Unknown indexes are
     * ignored.
     */
    public void setProperty(int pos, Object val)
    {
        switch(pos)
        {
        case 0:
            taskID = Integer.parseInt(val.toString());
            break;

        case 1:
            error = Integer.parseInt(val.toString());
            break;

        case 2:
            errorMessage = (String)val;
            break;

        case 3:
            status = (String)val;
            break;
        }
    }

    private int taskID;
    private int error;
    private String errorMessage;
    private String status;
}
