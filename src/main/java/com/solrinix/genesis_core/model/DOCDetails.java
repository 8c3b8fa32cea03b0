/*
 * Holds one document line: the same company, branch, type and document-number fields as DOCHeader,
 * plus a line number, stock code, quantity and price.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * One line of a local sales document.
 */
public class DOCDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public int LINENO = 0;
    public String STOCKCODE = "";
    public float QTY = 0;
    public float PRICE = 0;

    public DOCDetails() {
    }
}
