/*
 * Fetches goods-received boxes, box item lines and bin allocation lines from a stock web service,
 * and posts bin allocations back to it. Every method reads the current app id, server URL and
 * connection helper from the static GLOBAL_SESSION. Each fetch follows the same order: call
 * ResetGlobals, check the session ids, build a multimap of form parameters, merge in the global
 * parameters, then post the connection's main JSON body with HttpRequestJSON. The list-returning
 * fetches turn each element of the reply's RESULT array into a model object through the static
 * JSON2 mappers, and report failures by appending coded messages to the shared ErrorMessage
 * instead of throwing. SaveBinAllocation goes the other way: it turns bin lines into JSON with
 * getJSON, posts them, and returns a code and message pair instead of touching ErrorMessage.
 */
package za.co.melsania.binutility.control;

import android.util.SparseArray;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.melsania.binutility.model.STKGRVDBOX;
import za.co.melsania.binutility.model.STKGRVDBOX_BINS;
import za.co.melsania.binutility.model.STKGRVDBOX_ITEMS;

/**
 * The class has no fields of its own. All state lives in GLOBAL_SESSION, so two instances see the
 * same connection, the same ErrorMessage buffer and the same globals set by the last call.
 */
public class NetUtil {
    public NetUtil() {
    }

    /**
     * Returns one page of boxes for a transaction type and GRV number, filtered by keyword and any
     * number of status values. The list is empty both when the server sends no rows and on every
     * failure path. A caller tells the two apart only by what this call appended to
     * GLOBAL_SESSION.connection.ErrorMessage.
     */
    public List<STKGRVDBOX> GetGRVBoxes(String txtp, String grvno, String keyword, String[] status, int page, int pagemax, boolean includePagination) {
        List<STKGRVDBOX> result = new ArrayList<>();

        // ResetGlobals runs before the request, and SetGlobals runs after any non-null reply.
        // Moving this call below the request would let globals from an earlier call leak into this
        // one.
        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            // Both the app id and the module must be non-empty. If either is blank, no request is
            // sent and only the X-APP code and message are appended. A null id would throw here
            // instead and end in the X-0013 branch below.
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                // The app id is upper-cased into the path. For example, app id "bins" gives
                // ServerURL followed by "V1/LOCAL-STOCK/BINS/", so the server sees one form
                // whatever case the session holds.
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-STOCK/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                // A ListMultimap is used rather than a Map because the same key "status[]" must be
                // able to appear several times, once per status value, in insertion order.
                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "STKGRVDBOXES");
                params.put("txtp", txtp);
                params.put("grvno", grvno);
                params.put("keyword", keyword);
                // Each status becomes its own "status[]" entry. For example, {"O", "C"} adds two
                // entries, while an empty array adds no status key at all. A null array throws
                // inside the try and is reported as X-0013.
                for (String txnStatus : status) {
                    params.put("status[]", txnStatus);
                }
                params.put("page", String.valueOf(page));
                params.put("pagemax", String.valueOf(pagemax));
                // The boolean is sent as the text "Y" or "N", not as true/false. The page and
                // pagemax numbers are sent as decimal strings whether or not pagination is on.
                params.put("pagination", includePagination ? "Y" : "N");

                // The returned multimap is assigned back because AddGlobalParams hands back the
                // map to send, and the code relies on that return value rather than on the
                // original object.
                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                // The request body comes from the connection itself. Only the query-style params
                // above differ between the fetch methods.
                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();

                JSONObject jsonObj = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());

                if (jsonObj != null) {
                    // A CODE of "0", compared without regard to case, is the only success value.
                    // If CODE is absent, getString throws JSONException, which lands in the X-0013
                    // branch and skips SetGlobals.
                    if (jsonObj.getString("CODE").equalsIgnoreCase("0")) {
                        // get throws if RESULT is missing, but a RESULT that is present and not an
                        // array is silently ignored. In that case the call succeeds with an empty
                        // list and nothing is added to ErrorMessage.
                        if (jsonObj.get("RESULT") instanceof JSONArray) {
                            final JSONArray arr = jsonObj.getJSONArray("RESULT");

                            for (int i = 0; i < arr.length(); i++) {
                                final JSONObject JSONObj = arr.getJSONObject(i);

                                if (JSONObj != null) {
                                    // Rows are appended in the order the server sent them. A row
                                    // that is not an object makes getJSONObject throw, which
                                    // abandons the rest of the array but keeps the rows already
                                    // added.
                                    result.add(JSON2GRVBOX(JSONObj));
                                }
                            }
                        }
                    } else {
                        // Non-zero codes are written as two lines, the code then the message,
                        // using bold and line-break tags so the text can be shown as formatted
                        // HTML. An empty MESSAGE is replaced by a fixed "[CLOUD]" placeholder.
                        if (!jsonObj.getString("MESSAGE").isEmpty()) {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(jsonObj.getString("MESSAGE")).append("</b>");
                        } else {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>[CLOUD] Failed To Get Message!!</b>");
                        }
                    }

                    // SetGlobals receives the reply on both the success and the error-code paths.
                    // It is skipped only when the reply is null or parsing threw before this line.
                    GLOBAL_SESSION.connection.SetGlobals(jsonObj);
                } else {
                    // A null reply is reported as X-NULL together with the server URL that was
                    // tried, which helps tell a wrong address from a server-side error.
                    GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-NULL</b>").append("<br>");
                    GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, Failed To Get Result From Server(").append(GLOBAL_SESSION.connection.ServerURL).append(")!!</b>");
                }
            } else {
                // This branch and the X-NULL one never reach SetGlobals, so the globals stay as
                // ResetGlobals left them.
                GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-APP</b>").append("<br>");
                GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, App-ID is Missing!!</b>");
            }
        } catch (Exception ex) {
            // Every exception in the try block ends here, including network errors from
            // HttpRequestJSON and missing JSON keys. They are all reported under the single code
            // X-0013 with the exception's own message.
            ex.fillInStackTrace();

            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-0013</b>").append("<br>");
            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(ex.getMessage()).append("</b>");
        }

        // Whatever rows were mapped before a failure are still returned, so a partial list is
        // possible when an exception interrupts the loop.
        return result;
    }

    /**
     * Same flow as GetGRVBoxes, but it asks for the item lines of one box with action
     * STKGRVDBOXES-ITEMS and maps rows with JSON2GRVBOX_ITEMS. It adds the box number as a filter.
     */
    public List<STKGRVDBOX_ITEMS> GetGRVBox_Items(String txtp, String grvno, int boxno, String keyword, String[] status, int page, int pagemax, boolean includePagination) {
        List<STKGRVDBOX_ITEMS> result = new ArrayList<>();

        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-STOCK/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "STKGRVDBOXES-ITEMS");
                params.put("txtp", txtp);
                params.put("grvno", grvno);
                // boxno is sent as its decimal text, so box 0 is sent as "0" rather than being
                // left out. Whether that means all boxes is up to the server.
                params.put("boxno", String.valueOf(boxno));
                params.put("keyword", keyword);
                for (String txnStatus : status) {
                    params.put("status[]", txnStatus);
                }
                params.put("page", String.valueOf(page));
                params.put("pagemax", String.valueOf(pagemax));
                params.put("pagination", includePagination ? "Y" : "N");

                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();

                JSONObject jsonObj = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());

                if (jsonObj != null) {
                    // The success and error handling here match GetGRVBoxes, so a change to the
                    // reply format must be made in every fetch method separately.
                    if (jsonObj.getString("CODE").equalsIgnoreCase("0")) {
                        if (jsonObj.get("RESULT") instanceof JSONArray) {
                            final JSONArray arr = jsonObj.getJSONArray("RESULT");

                            for (int i = 0; i < arr.length(); i++) {
                                final JSONObject JSONObj = arr.getJSONObject(i);

                                if (JSONObj != null) {
                                    result.add(JSON2GRVBOX_ITEMS(JSONObj));
                                }
                            }
                        }
                    } else {
                        if (!jsonObj.getString("MESSAGE").isEmpty()) {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(jsonObj.getString("MESSAGE")).append("</b>");
                        } else {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>[CLOUD] Failed To Get Message!!</b>");
                        }
                    }

                    GLOBAL_SESSION.connection.SetGlobals(jsonObj);
                } else {
                    GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-NULL</b>").append("<br>");
                    GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, Failed To Get Result From Server(").append(GLOBAL_SESSION.connection.ServerURL).append(")!!</b>");
                }
            } else {
                GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-APP</b>").append("<br>");
                GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, App-ID is Missing!!</b>");
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();

            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-0013</b>").append("<br>");
            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(ex.getMessage()).append("</b>");
        }

        return result;
    }

    /**
     * Fetches every item line of a GRV across all boxes. It sends no boxno, keyword, page or
     * pagemax, and forces pagination off so the server returns the full set in one reply.
     */
    public List<STKGRVDBOX_ITEMS> GetGRVBox_AllItems(String txtp, String grvno, String[] status) {
        List<STKGRVDBOX_ITEMS> result = new ArrayList<>();

        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-STOCK/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "STKGRVDBOXES-ITEMS");
                params.put("txtp", txtp);
                params.put("grvno", grvno);
                for (String txnStatus : status) {
                    params.put("status[]", txnStatus);
                }
                // Only "N" is sent here, so a caller that needs paging must use the seven-argument
                // overload of this method instead.
                params.put("pagination", "N");

                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();

                JSONObject jsonObj = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());

                if (jsonObj != null) {
                    if (jsonObj.getString("CODE").equalsIgnoreCase("0")) {
                        if (jsonObj.get("RESULT") instanceof JSONArray) {
                            final JSONArray arr = jsonObj.getJSONArray("RESULT");

                            for (int i = 0; i < arr.length(); i++) {
                                final JSONObject JSONObj = arr.getJSONObject(i);

                                if (JSONObj != null) {
                                    result.add(JSON2GRVBOX_ITEMS(JSONObj));
                                }
                            }
                        }
                    } else {
                        if (!jsonObj.getString("MESSAGE").isEmpty()) {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(jsonObj.getString("MESSAGE")).append("</b>");
                        } else {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>[CLOUD] Failed To Get Message!!</b>");
                        }
                    }

                    GLOBAL_SESSION.connection.SetGlobals(jsonObj);
                } else {
                    GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-NULL</b>").append("<br>");
                    GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, Failed To Get Result From Server(").append(GLOBAL_SESSION.connection.ServerURL).append(")!!</b>");
                }
            } else {
                GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-APP</b>").append("<br>");
                GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, App-ID is Missing!!</b>");
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();

            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-0013</b>").append("<br>");
            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(ex.getMessage()).append("</b>");
        }

        return result;
    }

    /**
     * Sends the same request as the three-argument GetGRVBox_AllItems but returns the reply object
     * as it came back. It does not check CODE, map rows or call SetGlobals.
     */
    public JSONObject GetGRVBox_AllItemsRaw(String txtp, String grvno, String[] status) {
        // The empty object is what callers receive on the X-APP path and when an exception is
        // thrown before the request completes.
        JSONObject result = new JSONObject();

        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-STOCK/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "STKGRVDBOXES-ITEMS");
                params.put("txtp", txtp);
                params.put("grvno", grvno);
                for (String txnStatus : status) {
                    params.put("status[]", txnStatus);
                }
                params.put("pagination", "N");

                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();

                // The reply from HttpRequestJSON replaces the empty default outright, so callers
                // must read CODE, MESSAGE and RESULT themselves.
                result = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());
            } else {
                GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-APP</b>").append("<br>");
                GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, App-ID is Missing!!</b>");
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();

            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-0013</b>").append("<br>");
            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(ex.getMessage()).append("</b>");
        }

        return result;
    }

    /**
     * Paged and keyword-filtered variant of GetGRVBox_AllItems. It differs from GetGRVBox_Items
     * only in sending no boxno, so it covers all boxes of the GRV.
     */
    public List<STKGRVDBOX_ITEMS> GetGRVBox_AllItems(String txtp, String grvno, String[] status, String keyword, int page, int pagemax, boolean includePagination) {
        List<STKGRVDBOX_ITEMS> result = new ArrayList<>();

        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-STOCK/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "STKGRVDBOXES-ITEMS");
                params.put("txtp", txtp);
                params.put("grvno", grvno);
                // keyword is put in as given. A null keyword is passed on to AddGlobalParams and
                // the request code with no check here.
                params.put("keyword", keyword);
                for (String txnStatus : status) {
                    params.put("status[]", txnStatus);
                }
                params.put("page", String.valueOf(page));
                params.put("pagemax", String.valueOf(pagemax));
                params.put("pagination", includePagination ? "Y" : "N");

                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();

                JSONObject jsonObj = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());

                if (jsonObj != null) {
                    if (jsonObj.getString("CODE").equalsIgnoreCase("0")) {
                        if (jsonObj.get("RESULT") instanceof JSONArray) {
                            final JSONArray arr = jsonObj.getJSONArray("RESULT");

                            for (int i = 0; i < arr.length(); i++) {
                                final JSONObject JSONObj = arr.getJSONObject(i);

                                if (JSONObj != null) {
                                    result.add(JSON2GRVBOX_ITEMS(JSONObj));
                                }
                            }
                        }
                    } else {
                        if (!jsonObj.getString("MESSAGE").isEmpty()) {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(jsonObj.getString("MESSAGE")).append("</b>");
                        } else {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>[CLOUD] Failed To Get Message!!</b>");
                        }
                    }

                    GLOBAL_SESSION.connection.SetGlobals(jsonObj);
                } else {
                    GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-NULL</b>").append("<br>");
                    GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, Failed To Get Result From Server(").append(GLOBAL_SESSION.connection.ServerURL).append(")!!</b>");
                }
            } else {
                GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-APP</b>").append("<br>");
                GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, App-ID is Missing!!</b>");
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();

            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-0013</b>").append("<br>");
            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(ex.getMessage()).append("</b>");
        }

        return result;
    }

    /**
     * Fetches the saved bin allocation lines of a whole GRV with action STKGRVDBOXESBINS, mapped
     * with JSON2GRVBOX_Bin.
     */
    public List<STKGRVDBOX_BINS> GetGRVBox_AllBins(String txtp, String grvno, String[] status) {
        List<STKGRVDBOX_BINS> result = new ArrayList<>();

        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-STOCK/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "STKGRVDBOXESBINS");
                params.put("txtp", txtp);
                params.put("grvno", grvno);
                // Unlike the box and item fetches, an empty status array still sends a key. The
                // key is a single plain "status" with an empty value, not "status[]", so the
                // server always receives some status parameter.
                if(status.length > 0) {
                    for (String boxStatus : status) {
                        params.put("status[]", boxStatus);
                    }
                } else {
                    // Example: status {} sends status= once, while status {"A"} sends status[]=A
                    // and no plain status key.
                    params.put("status", "");
                }
                params.put("pagination", "N");

                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();

                JSONObject jsonObj = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());

                if (jsonObj != null) {
                    if (jsonObj.getString("CODE").equalsIgnoreCase("0")) {
                        if (jsonObj.get("RESULT") instanceof JSONArray) {
                            final JSONArray arr = jsonObj.getJSONArray("RESULT");

                            for (int i = 0; i < arr.length(); i++) {
                                final JSONObject JSONObj = arr.getJSONObject(i);

                                if (JSONObj != null) {
                                    // Each row goes through JSON2GRVBOX_Bin. That mapper copies
                                    // the server RECID into DB_RECID, which later lets getJSON
                                    // send the same record id back when saving.
                                    result.add(JSON2GRVBOX_Bin(JSONObj));
                                }
                            }
                        }
                    } else {
                        if (!jsonObj.getString("MESSAGE").isEmpty()) {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(jsonObj.getString("MESSAGE")).append("</b>");
                        } else {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>[CLOUD] Failed To Get Message!!</b>");
                        }
                    }

                    GLOBAL_SESSION.connection.SetGlobals(jsonObj);
                } else {
                    GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-NULL</b>").append("<br>");
                    GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, Failed To Get Result From Server(").append(GLOBAL_SESSION.connection.ServerURL).append(")!!</b>");
                }
            } else {
                GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-APP</b>").append("<br>");
                GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, App-ID is Missing!!</b>");
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();

            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-0013</b>").append("<br>");
            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(ex.getMessage()).append("</b>");
        }

        return result;
    }

    /**
     * Narrows the bin fetch to one box, one stock code and one link code. boxno is taken as text
     * here, unlike the int in GetGRVBox_Items, and the three filters are sent exactly as passed.
     */
    public List<STKGRVDBOX_BINS> GetGRVBox_AllBins(String txtp, String grvno, String boxno, String[] status, String stockcode, String linkcode) {
        List<STKGRVDBOX_BINS> result = new ArrayList<>();

        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-STOCK/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "STKGRVDBOXESBINS");
                params.put("txtp", txtp);
                params.put("grvno", grvno);
                // boxno, stockcode and linkcode are always added, even when empty. Any filtering
                // on empty values is decided by the server.
                params.put("boxno", boxno);
                params.put("stockcode", stockcode);
                params.put("linkcode", linkcode);
                if(status.length > 0) {
                    for (String boxStatus : status) {
                        params.put("status[]", boxStatus);
                    }
                } else {
                    params.put("status", "");
                }
                params.put("pagination", "N");

                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();

                JSONObject jsonObj = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());

                if (jsonObj != null) {
                    if (jsonObj.getString("CODE").equalsIgnoreCase("0")) {
                        if (jsonObj.get("RESULT") instanceof JSONArray) {
                            final JSONArray arr = jsonObj.getJSONArray("RESULT");

                            for (int i = 0; i < arr.length(); i++) {
                                final JSONObject JSONObj = arr.getJSONObject(i);

                                if (JSONObj != null) {
                                    result.add(JSON2GRVBOX_Bin(JSONObj));
                                }
                            }
                        }
                    } else {
                        if (!jsonObj.getString("MESSAGE").isEmpty()) {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(jsonObj.getString("MESSAGE")).append("</b>");
                        } else {
                            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>").append(jsonObj.getString("CODE")).append("</b>").append("<br>");
                            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>[CLOUD] Failed To Get Message!!</b>");
                        }
                    }

                    GLOBAL_SESSION.connection.SetGlobals(jsonObj);
                } else {
                    GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-NULL</b>").append("<br>");
                    GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, Failed To Get Result From Server(").append(GLOBAL_SESSION.connection.ServerURL).append(")!!</b>");
                }
            } else {
                GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-APP</b>").append("<br>");
                GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, App-ID is Missing!!</b>");
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();

            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-0013</b>").append("<br>");
            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(ex.getMessage()).append("</b>");
        }

        return result;
    }

    /**
     * Raw form of the filtered bin fetch. It returns the reply unparsed, with no CODE check and no
     * SetGlobals, and returns an empty object on the X-APP and exception paths.
     */
    public JSONObject GetGRVBox_AllBinsRaw(String txtp, String grvno, String boxno, String[] status, String stockcode, String linkcode) {
        JSONObject result = new JSONObject();

        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-STOCK/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "STKGRVDBOXESBINS");
                params.put("txtp", txtp);
                params.put("grvno", grvno);
                params.put("boxno", boxno);
                params.put("stockcode", stockcode);
                params.put("linkcode", linkcode);
                if(status.length > 0) {
                    for (String boxStatus : status) {
                        params.put("status[]", boxStatus);
                    }
                } else {
                    params.put("status", "");
                }
                params.put("pagination", "N");

                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();

                // The reply replaces the default object as is. Any mapping into STKGRVDBOX_BINS is
                // left to whoever calls this.
                result = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());
            } else {
                GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-APP</b>").append("<br>");
                GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>Sorry, App-ID is Missing!!</b>");
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();

            GLOBAL_SESSION.connection.ErrorMessage.append("CODE: <b>X-0013</b>").append("<br>");
            GLOBAL_SESSION.connection.ErrorMessage.append("MESSAGE: <b>").append(ex.getMessage()).append("</b>");
        }

        return result;
    }

    /**
     * Posts the savable bin lines for one GRV box and returns a SparseArray. Key 0 holds the
     * result code, key 1 the message, and key 2 additional notes, which every path leaves as "".
     * Nothing is appended to ErrorMessage; the outcome is carried only in the returned array.
     */
    public SparseArray<String> SaveBinAllocation(String grvno, int boxno, List<STKGRVDBOX_BINS> items, boolean isStrict) {
        SparseArray<String> result = new SparseArray<>();
        // The starting values X-000 and "Failed To Connect" are returned only if no later branch
        // overwrites them. Every branch below sets its own code before returning.
        result.put(0, "X-000");
        result.put(1, "Failed To Connect");
        result.put(2, ""); // ADDITIONAL NOTES

        GLOBAL_SESSION.connection.ResetGlobals();
        try {
            // Only the app id is checked here. Unlike the fetch methods, an empty CURRENT_MODULE
            // does not stop the save.
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty()) {
                // Saves go to the LOCAL-PUT path rather than LOCAL-STOCK, with the upper-cased app
                // id as the last segment.
                final String URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-PUT/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/";

                ListMultimap<String, String> params = ArrayListMultimap.create();
                params.put("action", "SAVE_GRV_BIN");
                params.put("grvno", grvno);
                params.put("boxno", String.valueOf(boxno));

                JSONObject mainPost = GLOBAL_SESSION.connection.getMainPostObject();
                JSONArray arrItems = new JSONArray();

                // Only lines that pass every check are sent. Lines that fail are dropped without
                // any message, so the server may receive fewer lines than the caller passed in.
                for (STKGRVDBOX_BINS line : items) {
                    // A line is kept only if it has a stock code, a bin location, a non-zero box
                    // number, and CAN_SAVE equal to "Y" in any case. For example, a line with
                    // STOCKCODE "A1", BINLOC "" and BOXNO 3 is skipped because its bin location is
                    // empty. A null STOCKCODE, BINLOC or CAN_SAVE throws and ends the call as
                    // X-0013.
                    if(!line.STOCKCODE.isEmpty() && !line.BINLOC.isEmpty() && line.BOXNO != 0 && line.CAN_SAVE.equalsIgnoreCase("Y")) {
                        // getJSON returns null only for a null line. It can throw JSONException,
                        // for example when putting a non-finite float, and that exception is
                        // caught below as X-0013.
                        JSONObject objItem = getJSON(line);

                        if(objItem != null) {
                            arrItems.put(objItem);
                        }
                    }
                }

                // In strict mode an empty set of savable lines stops the save before any request
                // is made. In non-strict mode the request still goes out with an empty items
                // array.
                if(isStrict && arrItems.length() <= 0) {
                    result.put(0, "X-APP");
                    result.put(1, "Sorry, Count Can Not Be Empty.\nIf The Cart Is Not Empty Please Check Your Device Data Formats.");
                    result.put(2, ""); // ADDITIONAL NOTES

                    return result;
                } else {
                    // The items array is attached to the connection's main post object, so the
                    // body carries the shared base fields plus the key "items".
                    mainPost.put("items", arrItems);
                }

                // Global parameters are merged only after the items are built. The early strict
                // return above therefore never calls AddGlobalParams.
                params = GLOBAL_SESSION.connection.AddGlobalParams(params, false);

                if(isStrict && mainPost.toString().isEmpty()) {
                    result.put(0, "X-APP");
                    result.put(1, "Sorry, JSON Can Not Be Empty.\nPlease Check Your Device Data Formats.");
                    result.put(2, ""); // ADDITIONAL NOTES

                    return result;
                }

                // The body is sent as text, while params carry the action, GRV number and box
                // number.
                JSONObject jsonObj = GLOBAL_SESSION.connection.HttpRequestJSON(URL, params, mainPost.toString());

                if (jsonObj != null) {
                    // On success the server's own CODE and MESSAGE are returned through
                    // Utils.JSON_String. Key 2 keeps the "" set at the start.
                    if (jsonObj.getString("CODE").equalsIgnoreCase("0")) {
                        result.put(0, Utils.JSON_String(jsonObj, "CODE"));
                        result.put(1, Utils.JSON_String(jsonObj, "MESSAGE"));

                        return result;
                    } else if (!jsonObj.getString("MESSAGE").isEmpty()) {
                        result.put(0, Utils.JSON_String(jsonObj, "CODE"));
                        result.put(1, Utils.JSON_String(jsonObj, "MESSAGE"));
                        result.put(2, ""); // ADDITIONAL NOTES

                        return result;
                    } else {
                        result.put(0, Utils.JSON_String(jsonObj, "CODE"));
                        // The fixed "[CLOUD]" text is used when the server gives a non-zero code
                        // with an empty message.
                        result.put(1, "[CLOUD] Failed To Get Message!!");
                        result.put(2, ""); // ADDITIONAL NOTES

                        return result;
                    }
                } else {
                    result.put(0, "X-NULL");
                    // The X-NULL message names the base URL plus "V1/" rather than the full
                    // LOCAL-PUT path, and appends the connection's FailedResultTips text.
                    result.put(1, "Sorry, Failed To Get Result From Server(" + GLOBAL_SESSION.connection.ServerURL + "V1/)!!" + GLOBAL_SESSION.connection.FailedResultTips);
                    result.put(2, ""); // ADDITIONAL NOTES

                    return result;
                }
            } else {
                result.put(0, "X-APP");
                result.put(1, "Sorry, AppID is Missing!!");
                result.put(2, ""); // ADDITIONAL NOTES

                return result;
            }
        } catch (Exception ex) {
            // Any exception yields X-0013 with the exception message in key 1. That message may be
            // null, and SparseArray stores the null as the value.
            result.put(0, "X-0013");
            result.put(1, ex.getMessage());
            result.put(2, ""); // ADDITIONAL NOTES

            return result;
        }
    }

    /**
     * Builds the save payload for one bin line, using lower-case keys, while the mappers below
     * read upper-case keys. recid is taken from DB_RECID, so a line whose DB_RECID was never set
     * sends whatever default the model holds. Returns null only when item is null.
     */
    public static JSONObject getJSON(STKGRVDBOX_BINS item) throws JSONException {
        if(item != null) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("recid", item.DB_RECID);
            jsonObject.put("stockcode", item.STOCKCODE);
            jsonObject.put("linkcode", item.LINKCODE);
            jsonObject.put("grvno", item.GRVNO);
            jsonObject.put("boxno", item.BOXNO);
            jsonObject.put("description", item.DESCRIPTION1);
            jsonObject.put("binloc", item.BINLOC);
            jsonObject.put("bintype", item.BINTYPE);
            // binqty is put as the field's value, so the number sent is the quantity the user
            // allocated, not TARGETQTY.
            jsonObject.put("binqty", item.BINQTY);
            jsonObject.put("wh", item.WH);

            return jsonObject;
        }

        return null;
    }

    /**
     * Maps one box row into STKGRVDBOX by reading upper-case keys through Utils helpers. GRVNO and
     * BOXNO are read as ints and the rest as strings. Returns null for a null object.
     */
    public static STKGRVDBOX JSON2GRVBOX(JSONObject jsonObject) {
        if (jsonObject != null) {
            STKGRVDBOX record = new STKGRVDBOX();

            record.CO = Utils.JSON_String(jsonObject, "CO");
            record.BRANCH = Utils.JSON_String(jsonObject, "BRANCH");
            record.TXTP = Utils.JSON_String(jsonObject, "TXTP");
            // GRVNO is read with JSON_Int here even though the fetch methods take grvno as a
            // String parameter.
            record.GRVNO = Utils.JSON_Int(jsonObject, "GRVNO");
            record.BOXNO = Utils.JSON_Int(jsonObject, "BOXNO");
            record.BOXSTATUS = Utils.JSON_String(jsonObject, "BOXSTATUS");
            record.WH = Utils.JSON_String(jsonObject, "WH");

            return record;
        }

        return null;
    }

    /**
     * Maps one box item row into STKGRVDBOX_ITEMS. The bin fields it fills (BINLOC, BINDATE and
     * the rest) are read from the item reply itself, not from the separate bins fetch.
     */
    public static STKGRVDBOX_ITEMS JSON2GRVBOX_ITEMS(JSONObject jsonObject) {
        if (jsonObject != null) {
            STKGRVDBOX_ITEMS record = new STKGRVDBOX_ITEMS();

            record.RECID = Utils.JSON_Int(jsonObject, "RECID");
            record.CO = Utils.JSON_String(jsonObject, "CO");
            record.BRANCH = Utils.JSON_String(jsonObject, "BRANCH");
            record.STOCKCODE = Utils.JSON_String(jsonObject, "STOCKCODE");
            record.LINKCODE = Utils.JSON_String(jsonObject, "LINKCODE");
            record.WH = Utils.JSON_String(jsonObject, "WH");
            record.TXTP = Utils.JSON_String(jsonObject, "TXTP");
            record.GRVNO = Utils.JSON_Int(jsonObject, "GRVNO");
            record.BOXNO = Utils.JSON_Int(jsonObject, "BOXNO");
            record.BOXSTATUS = Utils.JSON_String(jsonObject, "BOXSTATUS");
            record.ACCOUNT = Utils.JSON_String(jsonObject, "ACCOUNT");
            // QUANTITY is read as a float. BOXLINE2BINLINE later copies it into the bin line's
            // TARGETQTY.
            record.QUANTITY = Utils.JSON_Float(jsonObject, "QUANTITY");
            record.BINLOC = Utils.JSON_String(jsonObject, "BINLOC");
            record.BINDATE = Utils.JSON_String(jsonObject, "BINDATE");
            record.BINTIME = Utils.JSON_String(jsonObject, "BINTIME");
            record.BINUSER = Utils.JSON_String(jsonObject, "BINUSER");
            record.BINMACID = Utils.JSON_String(jsonObject, "BINMACID");
            record.SUPPCODE = Utils.JSON_String(jsonObject, "SUPPCODE");
            record.DESCRIPTION1 = Utils.JSON_String(jsonObject, "DESCRIPTION1");
            record.BINLOCATION = Utils.JSON_String(jsonObject, "BINLOCATION");
            record.GRVBINLOCATION = Utils.JSON_String(jsonObject, "GRVBINLOCATION");
            // BINLOCMAX and BINLOCRATE are kept as strings, so any numeric use needs its own
            // parsing.
            record.BINLOCMAX = Utils.JSON_String(jsonObject, "BINLOCMAX");
            record.BINLOCRATE = Utils.JSON_String(jsonObject, "BINLOCRATE");

            return record;
        }

        return null;
    }

    /**
     * Maps one saved allocation row into STKGRVDBOX_BINS. It uses the same key names as the item
     * mapper but reads BINSTATUS, BINQTY and BINTYPE in place of BOXSTATUS, QUANTITY and the bin
     * limits.
     */
    public static STKGRVDBOX_BINS JSON2GRVBOX_Bin(JSONObject jsonObject) {
        if (jsonObject != null) {
            STKGRVDBOX_BINS record = new STKGRVDBOX_BINS();

            record.RECID = Utils.JSON_Int(jsonObject, "RECID");
            // The server RECID is stored twice, in RECID and in DB_RECID. getJSON sends DB_RECID
            // back as recid, so a line read here and then saved refers to the same server record.
            record.DB_RECID = Utils.JSON_Int(jsonObject, "RECID");
            record.CO = Utils.JSON_String(jsonObject, "CO");
            record.BRANCH = Utils.JSON_String(jsonObject, "BRANCH");
            record.STOCKCODE = Utils.JSON_String(jsonObject, "STOCKCODE");
            record.LINKCODE = Utils.JSON_String(jsonObject, "LINKCODE");
            record.WH = Utils.JSON_String(jsonObject, "WH");
            record.TXTP = Utils.JSON_String(jsonObject, "TXTP");
            record.GRVNO = Utils.JSON_Int(jsonObject, "GRVNO");
            record.BOXNO = Utils.JSON_Int(jsonObject, "BOXNO");
            record.BINSTATUS = Utils.JSON_String(jsonObject, "BINSTATUS");
            record.ACCOUNT = Utils.JSON_String(jsonObject, "ACCOUNT");
            // BINQTY is read as a float and sent back by getJSON under "binqty".
            record.BINQTY = Utils.JSON_Float(jsonObject, "BINQTY");
            record.BINLOC = Utils.JSON_String(jsonObject, "BINLOC");
            record.BINDATE = Utils.JSON_String(jsonObject, "BINDATE");
            record.BINTIME = Utils.JSON_String(jsonObject, "BINTIME");
            record.BINUSER = Utils.JSON_String(jsonObject, "BINUSER");
            record.BINMACID = Utils.JSON_String(jsonObject, "BINMACID");
            record.SUPPCODE = Utils.JSON_String(jsonObject, "SUPPCODE");
            record.DESCRIPTION1 = Utils.JSON_String(jsonObject, "DESCRIPTION1");
            record.BINLOCATION = Utils.JSON_String(jsonObject, "BINLOCATION");
            record.GRVBINLOCATION = Utils.JSON_String(jsonObject, "GRVBINLOCATION");
            record.BINTYPE = Utils.JSON_String(jsonObject, "BINTYPE");

            return record;
        }

        return null;
    }

    /**
     * Creates a fresh allocation line from a box item so a bin can be assigned to it. It copies
     * the identifying fields and the item quantity as the target, and blanks the bin fields.
     * RECID, DB_RECID, BINQTY, BINTYPE and CAN_SAVE are not assigned, so they keep the
     * STKGRVDBOX_BINS defaults. Returns null for a null item.
     */
    public static STKGRVDBOX_BINS BOXLINE2BINLINE(STKGRVDBOX_ITEMS ITEM) {
        if(ITEM != null) {
            STKGRVDBOX_BINS BINLINE = new STKGRVDBOX_BINS();

            BINLINE.CO = ITEM.CO;
            BINLINE.BRANCH = ITEM.BRANCH;
            BINLINE.STOCKCODE = ITEM.STOCKCODE;
            BINLINE.LINKCODE = ITEM.LINKCODE;
            BINLINE.TXTP = ITEM.TXTP;
            BINLINE.GRVNO = ITEM.GRVNO;
            BINLINE.BOXNO = ITEM.BOXNO;
            BINLINE.ACCOUNT = ITEM.ACCOUNT;
            // The item quantity becomes the target, not the allocated amount. For example, an item
            // with QUANTITY 12.0 yields TARGETQTY 12.0 while BINQTY keeps its default.
            BINLINE.TARGETQTY = ITEM.QUANTITY;

            BINLINE.WH = ITEM.WH;
            // BINLOC starts empty, so SaveBinAllocation skips this line until a bin location is
            // filled in.
            BINLINE.BINLOC = "";
            BINLINE.BINDATE = "";
            BINLINE.BINTIME = "";
            BINLINE.BINUSER = "";
            BINLINE.BINMACID = "";
            BINLINE.SUPPCODE = ITEM.SUPPCODE;
            BINLINE.DESCRIPTION1 = ITEM.DESCRIPTION1;
            BINLINE.BINLOCATION = ITEM.BINLOCATION;
            BINLINE.GRVBINLOCATION = ITEM.GRVBINLOCATION;

            return BINLINE;
        }

        return null;
    }
}
