package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * One serial number sold on a local sales document.
 */
public class TempSerials implements Serializable {
    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public String STOCKCODE = "";
    public String SERIALNO = "";

    public TempSerials() {
    }
}
