package com.solrinix.genesis_core.model;

import java.io.Serializable;

/**
 * A cart (trolley) item. StockType "M"/"X" and ChangeSelling "Y" decide whether a line may be edited.
 */
public class TrolleyItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String StockCode = "";
    public String StockType = "";
    public String ChangeSelling = "";

    public TrolleyItem() {
    }

    public String getStockType() {
        return StockType == null ? "" : StockType;
    }

    public String getChangeSelling() {
        return ChangeSelling == null ? "" : ChangeSelling;
    }
}
