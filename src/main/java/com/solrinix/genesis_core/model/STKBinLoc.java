package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A stock bin location. Travels in Intents under "STKBINLOC".
 */
public class STKBinLoc implements Serializable {
    private static final long serialVersionUID = 1L;

    public String BINLOC = "";
    public String WH = "";
    public String BINTYPE = "";
    public String BINSIZE = "";

    public STKBinLoc() {
    }
}
