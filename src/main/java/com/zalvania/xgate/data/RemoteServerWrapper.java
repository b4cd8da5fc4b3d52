package com.zalvania.xgate.data;

import java.util.ArrayList;

/**
 * Holds the remote servers, so the whole list is stored as one Gson object in the preferences.
 */
public class RemoteServerWrapper {

    private ArrayList<RemoteServer> remoteServers = new ArrayList<RemoteServer>();

    public ArrayList<RemoteServer> getRemoteServers() {
        return remoteServers;
    }
}
