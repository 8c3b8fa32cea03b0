package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * The registration profile of this app on a server: the address calls go to, the server code it
 * was registered with, the primary database the server named and the company image address.
 * Filled by CloudConnection.Register and kept in the preferences by GLOBAL_SESSION.
 */
public class AppProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ServerURL = "";
    public String ServerCode = "";
    public String Primary_DB_NAME = "";
    public String IMAGE_URL = "";

    public AppProfile() {
    }
}
