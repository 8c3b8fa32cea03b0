/*
 * A plain serializable record with public fields, all defaulting to empty strings. Server status,
 * date and time sit beside the document's own key, date, version and user.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A local sales document header.
 */
public class DOCHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public String DOCDATE = "";
    public String SERVERSTATUS = "";
    public String SERVERDATE = "";
    public String SERVERTIME = "";
    public String VERSION = "";
    public String DTOUSER = "";

    public DOCHeader() {
    }
}
