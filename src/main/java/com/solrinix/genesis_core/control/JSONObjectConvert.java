/*
 * Turns org.json rows into the core model objects, with one static factory per model that builds a
 * fresh instance and fills its public fields key by key through the Utils JSON readers. Text
 * fields go through JSON_String, which gives "" for a missing or JSON-null key. Numeric fields go
 * through JSON_Int or JSON_Float, which give 0. So a partial row still yields a fully populated
 * record. The factories share no state and can be called in any order.
 */
package com.solrinix.genesis_core.control;

import com.solrinix.genesis_core.model.AppProfile;
import com.solrinix.genesis_core.model.STKBalBins;
import com.solrinix.genesis_core.model.STKBinLoc;
import com.solrinix.genesis_core.model.STKGRVHeader;
import com.solrinix.genesis_core.model.StkMaster;

import org.json.JSONObject;

/**
 * Maps server rows to the core models. The row keys are the models' field names. A null row gives
 * null; a missing key gives "" or 0.
 */
public class JSONObjectConvert {

    /**
     * Private, so the class is used only through its static converters.
     */
    private JSONObjectConvert() {
    }

    public static STKBalBins JSON2STKBalBins(JSONObject jsonObject) {
        // A null row returns null rather than an empty record, so callers can tell "no row" from a
        // blank one.
        if (jsonObject == null) {
            return null;
        }
        STKBalBins record = new STKBalBins();
        record.StockCode = Utils.JSON_String(jsonObject, "StockCode");
        record.WH = Utils.JSON_String(jsonObject, "WH");
        record.BINLOC = Utils.JSON_String(jsonObject, "BINLOC");
        record.BINTYPE = Utils.JSON_String(jsonObject, "BINTYPE");
        record.BINSIZE = Utils.JSON_String(jsonObject, "BINSIZE");
        // ONHAND is the only numeric field of this model. JSON_Float reads it with optDouble, so
        // numeric text such as "12.5" also gives 12.5f, and a missing key gives 0.
        record.ONHAND = Utils.JSON_Float(jsonObject, "ONHAND");
        record.INDOCNO = Utils.JSON_String(jsonObject, "INDOCNO");
        record.INTXTP = Utils.JSON_String(jsonObject, "INTXTP");
        record.INDATE = Utils.JSON_String(jsonObject, "INDATE");
        record.INTIME = Utils.JSON_String(jsonObject, "INTIME");
        return record;
    }

    public static STKBinLoc JSON2STKBinLoc(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        STKBinLoc record = new STKBinLoc();
        record.BINLOC = Utils.JSON_String(jsonObject, "BINLOC");
        record.WH = Utils.JSON_String(jsonObject, "WH");
        record.BINTYPE = Utils.JSON_String(jsonObject, "BINTYPE");
        record.BINSIZE = Utils.JSON_String(jsonObject, "BINSIZE");
        // Only the location fields are read; any stock or quantity keys in the same row are
        // ignored.
        return record;
    }

    public static StkMaster JSON2StkMaster(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        StkMaster record = new StkMaster();
        record.StockCode = Utils.JSON_String(jsonObject, "StockCode");
        record.LinkCode = Utils.JSON_String(jsonObject, "LinkCode");
        record.Barcode = Utils.JSON_String(jsonObject, "Barcode");
        record.Description = Utils.JSON_String(jsonObject, "Description");
        return record;
    }

    public static STKGRVHeader JSON2STKGRVHeader(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        STKGRVHeader record = new STKGRVHeader();
        record.GRVno = Utils.JSON_String(jsonObject, "GRVno");
        record.TXTP = Utils.JSON_String(jsonObject, "TXTP");
        record.GRVDATE = Utils.JSON_String(jsonObject, "GRVDATE");
        record.DOCREFERENCE = Utils.JSON_String(jsonObject, "DOCREFERENCE");
        record.DocNo = Utils.JSON_String(jsonObject, "DocNo");
        record.DOCDate = Utils.JSON_String(jsonObject, "DOCDate");
        record.DRIVER = Utils.JSON_String(jsonObject, "DRIVER");
        record.TRUCKREGNO = Utils.JSON_String(jsonObject, "TRUCKREGNO");
        // ORDERNO is read through optInt, so a number such as 1234.9 is truncated to 1234, and
        // unreadable text gives 0.
        record.ORDERNO = Utils.JSON_Int(jsonObject, "ORDERNO");
        record.GRVSTATUS = Utils.JSON_String(jsonObject, "GRVSTATUS");
        record.Status = Utils.JSON_String(jsonObject, "Status");
        return record;
    }

    /** A REGISTER row {ServerCode, Primary_DB_NAME, IMAGE_URL}; ServerURL is left for the caller. */
    public static AppProfile JSON2AppProfile(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        AppProfile record = new AppProfile();
        // Each key is read independently, so a row that lacks some of them still gives a profile
        // with "" in those fields.
        record.ServerURL = Utils.JSON_String(jsonObject, "ServerURL");
        record.ServerCode = Utils.JSON_String(jsonObject, "ServerCode");
        record.Primary_DB_NAME = Utils.JSON_String(jsonObject, "Primary_DB_NAME");
        record.IMAGE_URL = Utils.JSON_String(jsonObject, "IMAGE_URL");
        return record;
    }
}
