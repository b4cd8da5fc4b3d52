/*
 * Holds one user record for SOAP exchange through ksoap2: a user name, a password, an integer
 * priority and ten boolean permission flags. Serialization goes through getPropertyCount,
 * getPropertyInfo and getProperty, and parsing writes back through setProperty. All four share
 * indexes 0–12, so each index must name the same field in every one of them. The typed setters and
 * getters touch the same fields directly, and each getter takes an argument it does not read.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_t extends SoapObject {
    private String  userName;
    private String  password;
    private boolean outgoingCall;         // outgoing calls
    private boolean incomingCall;         // receive calls

    /**
     * Sent as an Integer at index 4, and setProperty parses it back from text, so a value of "3"
     * becomes 3.
     */
    private int     userPriority;
    private boolean sendSms;              // send sms
    private boolean receiveSms;           // receive sms
    private boolean dataCall;             // data call
    private boolean tracking;             // location tracking
    private boolean emergency;
    private boolean isAdmin;
    private boolean canManageUsers;
    private boolean isSystemUser;

    public Sdk_user_t(){
        super ("", "");
    }

    public void setUserName(String userName){
        this.userName = userName;
    }

    /**
     * The String argument is not read; the result is whatever setUserName or setProperty index 0
     * stored last, or null if neither ran.
     */
    public String getUserName(String ignored){
        return userName;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public String getPassword(String ignored){
        return password;
    }

    public void setOutgoingCall(boolean value){
        this.outgoingCall = value;
    }

    public boolean getOutgoingCall(boolean ignored){
        return outgoingCall;
    }

    public void setIncomingCall(boolean value){
        this.incomingCall = value;
    }

    public boolean getIncomingCall(boolean ignored){
        return incomingCall;
    }

    public void setUserPriority(int value){
        this.userPriority = value;
    }

    public int getUserPriority(int ignored){
        return userPriority;
    }

    public void setSendSms(boolean value){
        this.sendSms = value;
    }

    public boolean getSendSms(boolean ignored){
        return sendSms;
    }

    public void setReceiveSms(boolean value){
        this.receiveSms = value;
    }

    public boolean getReceiveSms(boolean ignored){
        return receiveSms;
    }

    public void setDataCall(boolean value){
        this.dataCall = value;
    }

    public boolean getDataCall(boolean ignored){
        return dataCall;
    }

    public void setTracking(boolean value){
        this.tracking = value;
    }

    public boolean getTracking(boolean ignored){
        return tracking;
    }

    public void setEmergency(boolean value){
        this.emergency = value;
    }

    public boolean getEmergency(boolean ignored){
        return emergency;
    }

    public void setIsAdmin(boolean value){
        this.isAdmin = value;
    }

    public boolean getIsAdmin(boolean ignored){
        return isAdmin;
    }

    public void setCanManageUsers(boolean value){
        this.canManageUsers = value;
    }

    public boolean getCanManageUsers(boolean ignored){
        return canManageUsers;
    }

    public void setIsSystemUser(boolean value){
        this.isSystemUser = value;
    }

    public boolean getIsSystemUser(boolean ignored){
        return isSystemUser;
    }

    /**
     * Returns the field for a serialization index, boxing primitives into an Object; for example,
     * index 4 with userPriority 7 yields Integer 7. Any index outside 0–12 falls out of the switch
     * and returns null.
     */
    public Object getProperty(int index) {
        switch(index) {
            case 0:
                return userName;
            case 1:
                return password;
            case 2:
                return new Boolean(outgoingCall);
            case 3:
                return new Boolean(incomingCall);
            case 4:
                return new Integer(userPriority);
            case 5:
                return new Boolean(sendSms);
            case 6:
                return new Boolean(receiveSms);
            case 7:
                return new Boolean(dataCall);
            case 8:
                return new Boolean(tracking);
            case 9:
                return new Boolean(emergency);
            case 10:
                return new Boolean(isAdmin);
            case 11:
                return new Boolean(canManageUsers);
            case 12:
                return new Boolean(isSystemUser);
        }
        return null;
    }

    /**
     * Stores a parsed value at a serialization index. Indexes 0 and 1 cast directly, so a
     * non-String value throws ClassCastException. The other indexes call value.toString(), so a
     * null value throws NullPointerException there. Unknown indexes are ignored.
     */
    public void setProperty(int index, Object value) {
        switch(index) {
            case 0:
                this.userName = (String) value;
                break;
            case 1:
                this.password = (String) value;
                break;
            case 2:
                // Only the exact text "true" sets the flag; "True", "1" or anything else clears
                // it. The same rule holds for every boolean index below.
                this.outgoingCall = ("true".equals(value.toString()));
                break;
            case 3:
                this.incomingCall = ("true".equals(value.toString()));
                break;
            case 4:
                // Non-numeric text such as "high", or an empty string, throws
                // NumberFormatException and leaves the field unchanged.
                this.userPriority = Integer.parseInt(value.toString());
                break;
            case 5:
                this.sendSms = ("true".equals(value.toString()));
                break;
            case 6:
                this.receiveSms = ("true".equals(value.toString()));
                break;
            case 7:
                this.dataCall = ("true".equals(value.toString()));
                break;
            case 8:
                this.tracking = ("true".equals(value.toString()));
                break;
            case 9:
                this.emergency = ("true".equals(value.toString()));
                break;
            case 10:
                this.isAdmin = ("true".equals(value.toString()));
                break;
            case 11:
                this.canManageUsers = ("true".equals(value.toString()));
                break;
            case 12:
                this.isSystemUser = ("true".equals(value.toString()));
                break;
            default:
                break;
        }
    }

    /**
     * Fills in the wire name and Java type for an index. The names match the field names, and the
     * types match the boxing done in getProperty. The Hashtable argument is not read, and an index
     * outside 0–12 leaves info untouched.
     */
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        switch(index){
            case 0:
                info.name = "userName";
                info.type = String.class;
                break;
            case 1:
                info.name = "password";
                info.type = String.class;
                break;
            case 2:
                info.name = "outgoingCall";
                info.type = Boolean.class;
                break;
            case 3:
                info.name = "incomingCall";
                info.type = Boolean.class;
                break;
            case 4:
                info.name = "userPriority";
                info.type = Integer.class;
                break;
            case 5:
                info.name = "sendSms";
                info.type = Boolean.class;
                break;
            case 6:
                info.name = "receiveSms";
                info.type = Boolean.class;
                break;
            case 7:
                info.name = "dataCall";
                info.type = Boolean.class;
                break;
            case 8:
                info.name = "tracking";
                info.type = Boolean.class;
                break;
            case 9:
                info.name = "emergency";
                info.type = Boolean.class;
                break;
            case 10:
                info.name = "isAdmin";
                info.type = Boolean.class;
                break;
            case 11:
                info.name = "canManageUsers";
                info.type = Boolean.class;
                break;
            case 12:
                info.name = "isSystemUser";
                info.type = Boolean.class;
                break;
        }
    }

    /**
     * Must equal the number of handled cases, so that callers walking indexes from 0 up to count
     * minus one reach exactly 0–12 and never the null default.
     */
    public int getPropertyCount() {
        return 13;
    }
}
