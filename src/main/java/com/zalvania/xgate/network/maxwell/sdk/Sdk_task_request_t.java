/*
 * Describes one task request: a task ID and an array of Sdk_generic_option_t options, which ksoap2
 * sees as two properties. setProperty can fill only the task ID, so the options come from
 * setOptions. The typed getters ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_task_request_t extends SoapObject
{

    public Sdk_task_request_t()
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

    public void setOptions(Sdk_generic_option_t options[])
    {
        this.options = options;
    }

    public Sdk_generic_option_t[] getOptions(Sdk_generic_option_t unused[])
    {
        return options;
    }

    public Object getProperty(int pos)
    {
        switch(pos)
        {
        case 0:
            return new Integer(taskID);

        // options must be set and hold at least one entry before index 1 is read; a null array
        // throws NullPointerException and an empty one throws ArrayIndexOutOfBoundsException.
        case 1:
            // only the first option is serialized
            return options[0];
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 2;
    }

    public void getPropertyInfo(int pos, Hashtable props, PropertyInfo pi)
    {
        switch(pos)
        {
        case 0:
            pi.type = Integer.class;
            pi.name = "taskID";
            break;

        // Index 1 gets only a name; pi.type is left as the caller supplied it.
        case 1:
            pi.name = "options";
            break;
        }
    }

    /**
     * Only index 0 is stored, parsed from text such as "7"; a value arriving at index 1 is
     * discarded.
     */
    public void setProperty(int pos, Object val)
    {
        switch(pos)
        {
        case 0:
            taskID = Integer.parseInt(val.toString());
            break;
        }
    }

    private int taskID;
    private Sdk_generic_option_t options[];
}
