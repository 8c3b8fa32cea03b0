package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A local task row that TriggerService runs (SYSNUMBER, SALES) and writes its result back to.
 */
public class AppTrigger implements Serializable {
    private static final long serialVersionUID = 1L;

    public int RECID = 0;
    public String CO = "";
    public String BRANCH = "";
    public String TASK = "";
    public String TASK_ACTION = "";
    public String TXTP = "";
    public String DOCNO = "";
    public String PARAM_1 = "";
    public String STATUS = "";
    public String RES_MSG = "";
    public String RES_DATE = "";
    public String RES_TIME = "";
    public String RES_USER = "";

    public AppTrigger() {
    }
}
