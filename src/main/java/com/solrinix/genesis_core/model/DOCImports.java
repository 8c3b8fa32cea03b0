package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * One import reference of a local sales document.
 */
public class DOCImports implements Serializable {
    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public String IMPORTREF = "";

    public DOCImports() {
    }
}
