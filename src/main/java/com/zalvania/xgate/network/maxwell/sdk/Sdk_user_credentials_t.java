/*
 * Carries the user name and password sent with each Maxwell request.
 * MaxwellSoapClient.credentials() fills it through the two setters, and ksoap2 serializes it
 * through the index-based methods, whose index order must agree.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * The user name and password every request carries as "userCredentials": index 0 userName,
 * index 1 password.
 */
public final class Sdk_user_credentials_t extends SoapObject {
    public Sdk_user_credentials_t()
    {
        super("", "");
    }
    private String userName;
    private String password;

    public void setUserName(String userName) {
        this.userName = userName;
    }
    /**
     * The argument is not used; the stored user name is returned as it is.
     */
    public String getUserName(String v) {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    public String getPassword(String v) {
        return password;
    }
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return userName;
            case 1:
                return password;
        }
        // Indexes other than 0 and 1 give null; setProperty and getPropertyInfo do nothing for
        // them.
        return null;
    }

    public int getPropertyCount() {
        return 2;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // The cast needs a String; any other object throws ClassCastException.
                userName = (String) obj;
                break;
            case 1:
                password = (String) obj;
                break;
        }
    }

    public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
        switch (index) {
            case 0:
                // These names become the element names ksoap2 writes in the request.
                info.name = "userName";
                info.type = String.class;
                break;
            case 1:
                info.name = "password";
                info.type = String.class;
                break;
        }
    }
}
