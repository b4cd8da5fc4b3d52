/*
 * Wraps one Sdk_task_request_t as the single ksoap2 property of a task request list, published
 * under the name "requstList". The class is not final and declares no setProperty of its own, so
 * its content is set with setRequest_t.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class Sdk_task_request_list_t extends SoapObject
{

    public Sdk_task_request_list_t()
    {
        super("", "");
    }

    public Sdk_task_request_t getRequest_t()
    {
        return request_t;
    }

    public void setRequest_t(Sdk_task_request_t request_t)
    {
        this.request_t = request_t;
    }

    public Object getProperty(int pos)
    {
        switch(pos)
        {
        case 0:
            // Returns null until setRequest_t has been called; any other index also returns null.
            return request_t;
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 1;
    }

    public void getPropertyInfo(int pos, Hashtable props, PropertyInfo pi)
    {
        switch(pos)
        {
        case 0:
            pi.name = "requstList";
            pi.type = Sdk_task_request_t.class;
            break;
        }
    }

    private Sdk_task_request_t request_t;
}
