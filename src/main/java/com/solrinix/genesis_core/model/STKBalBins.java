package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * The on-hand balance of one stock code in one bin location.
 */
public class STKBalBins implements Serializable {
    private static final long serialVersionUID = 1L;

    public String StockCode = "";
    public String WH = "";
    public String BINLOC = "";
    public String BINTYPE = "";
    public String BINSIZE = "";
    public float ONHAND = 0;
    public String INDOCNO = "";
    public String INTXTP = "";
    public String INDATE = "";
    public String INTIME = "";

    public STKBalBins() {
    }
}
