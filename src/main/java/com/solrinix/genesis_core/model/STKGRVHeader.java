package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A goods received voucher (GRV) header as the server lists it. Travels in Intents under "STKGRVHEADER".
 */
public class STKGRVHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    public String GRVno = "";
    public String TXTP = "";
    public String GRVDATE = "";
    public String DOCREFERENCE = "";
    public String DocNo = "";
    public String DOCDate = "";
    public String DRIVER = "";
    public String TRUCKREGNO = "";
    public int ORDERNO = 0;
    public String GRVSTATUS = "";
    public String Status = "";

    public STKGRVHeader() {
    }
}
