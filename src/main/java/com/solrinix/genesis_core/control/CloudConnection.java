package com.solrinix.genesis_core.control;

import android.util.SparseArray;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.solrinix.genesis_core.model.AppProfile;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.DOCImports;
import com.solrinix.genesis_core.model.STKBalBins;
import com.solrinix.genesis_core.model.STKBinLoc;
import com.solrinix.genesis_core.model.STKGRVHeader;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The HTTP/JSON gateway to the company's server. Every call is a POST to
 * ServerURL + "V1/LOCAL-STOCK/" + APPID + "/" (reads) or "V1/LOCAL-PUT/" (writes), with the
 * parameters in the query string and getMainPostObject() as the JSON body. The reply is
 * {CODE, MESSAGE, RESULT, TOTAL_PAGES, PAGE_NUM}.
 * <p>
 * The list methods never throw: a failure leaves the list empty (or partly filled) and appends an
 * HTML CODE/MESSAGE pair to ErrorMessage, as NetUtil does.
 */
public class CloudConnection {
    public static final int CONNECT_TIMEOUT = 5000;
    public static final int READ_TIMEOUT = 15000;

    /** Base address of the server, ending with "/". */
    public String ServerURL = "";
    /** HTML text of the last call's failures ("" = none). Never null. */
    public final StringBuilder ErrorMessage = new StringBuilder();
    /** Appended to "failed to reach the server" messages. */
    public String FailedResultTips = "<br>Please Check Your Network Connection And The Server Address.";
    public int TOTAL_PAGES = 0;
    public int PAGE_NUM = 0;

    private final Gson gson = new Gson();

    public CloudConnection() {
    }

    /** Trims the address, adds http:// when no scheme is given and makes it end with "/". */
    public static String NormaliseURL(String url) {
        String u = url == null ? "" : url.trim();
        if (u.isEmpty()) {
            return "";
        }
        if (!u.contains("://")) {
            u = "http://" + u;
        }
        if (!u.endsWith("/")) {
            u = u + "/";
        }
        return u;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private String readURL() {
        return ServerURL + "V1/LOCAL-STOCK/" + nz(GLOBAL_SESSION.CURRENT_APPID).toUpperCase() + "/";
    }

    private String putURL() {
        return ServerURL + "V1/LOCAL-PUT/" + nz(GLOBAL_SESSION.CURRENT_APPID).toUpperCase() + "/";
    }

    // ---------------------------------------------------------------- globals

    /** Clears ErrorMessage and the paging fields; run before every request. */
    public void ResetGlobals() {
        ErrorMessage.setLength(0);
        TOTAL_PAGES = 0;
        PAGE_NUM = 0;
    }

    /** Reads the paging fields (TOTAL_PAGES, PAGE_NUM) of a reply. */
    public void SetGlobals(JSONObject response) {
        if (response == null) {
            return;
        }
        TOTAL_PAGES = response.optInt("TOTAL_PAGES", 0);
        PAGE_NUM = response.optInt("PAGE_NUM", 0);
    }

    /**
     * Adds the running app and module ("appid", "module") to params; with withUser also the signed-in
     * user's "usercode", "co" and "branch". Returns params (a new multimap when params is null).
     */
    public ListMultimap<String, String> AddGlobalParams(ListMultimap<String, String> params, boolean withUser) {
        ListMultimap<String, String> result = params == null ? ArrayListMultimap.create() : params;
        result.removeAll("appid");
        result.removeAll("module");
        result.put("appid", nz(GLOBAL_SESSION.CURRENT_APPID));
        result.put("module", nz(GLOBAL_SESSION.CURRENT_MODULE));
        if (withUser) {
            result.removeAll("usercode");
            result.removeAll("co");
            result.removeAll("branch");
            result.put("usercode", nz(GLOBAL_SESSION.CURRENT_USERCODE));
            result.put("co", nz(GLOBAL_SESSION.ACCOUNT_COMPANY));
            result.put("branch", nz(GLOBAL_SESSION.ACCOUNT_BRANCH));
        }
        return result;
    }

    /** The JSON body every call sends: who is calling, from which app and device. */
    public JSONObject getMainPostObject() {
        JSONObject obj = new JSONObject();
        try {
            String serverCode = "";
            String dbName = "";
            AppProfile profile = GLOBAL_SESSION.CurrentProfile;
            if (profile != null) {
                serverCode = nz(profile.ServerCode);
                dbName = nz(profile.Primary_DB_NAME);
            }
            obj.put("APPID", nz(GLOBAL_SESSION.CURRENT_APPID));
            obj.put("MODULE", nz(GLOBAL_SESSION.CURRENT_MODULE));
            obj.put("SERVERCODE", serverCode);
            obj.put("DB_NAME", dbName);
            obj.put("USERCODE", nz(GLOBAL_SESSION.CURRENT_USERCODE));
            obj.put("USERID", nz(GLOBAL_SESSION.CURRENT_USERID));
            obj.put("CO", nz(GLOBAL_SESSION.ACCOUNT_COMPANY));
            obj.put("BRANCH", nz(GLOBAL_SESSION.ACCOUNT_BRANCH));
            obj.put("DEVICEID", nz(GLOBAL_SESSION.DEVICEID));
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        return obj;
    }

    /**
     * POSTs body (JSON) to url with params URL-encoded in the query string. Returns the parsed reply,
     * or null when the server cannot be reached or does not answer with a JSON object.
     */
    public JSONObject HttpRequestJSON(String url, ListMultimap<String, String> params, String body) {
        HttpURLConnection conn = null;
        try {
            StringBuilder address = new StringBuilder(nz(url));
            if (params != null && !params.isEmpty()) {
                boolean first = !address.toString().contains("?");
                for (Map.Entry<String, String> entry : params.entries()) {
                    address.append(first ? '?' : '&');
                    first = false;
                    address.append(URLEncoder.encode(nz(entry.getKey()), "UTF-8"));
                    address.append('=');
                    address.append(URLEncoder.encode(nz(entry.getValue()), "UTF-8"));
                }
            }

            conn = (HttpURLConnection) new URL(address.toString()).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");

            byte[] payload = nz(body).getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
                out.flush();
            }

            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return null;
            }
            String text;
            try (InputStream input = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                text = buffer.toString("UTF-8").trim();
            }
            if (text.isEmpty()) {
                return null;
            }
            return new JSONObject(text);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------- shared request flows

    private interface RowMapper<T> {
        T map(JSONObject row);
    }

    private void appendError(String code, String message) {
        ErrorMessage.append("CODE: <b>").append(code).append("</b>").append("<br>");
        ErrorMessage.append("MESSAGE: <b>").append(message).append("</b>");
    }

    /** The NetUtil flow for a read that returns RESULT rows; maintains ErrorMessage and paging. */
    private <T> List<T> fetchList(ListMultimap<String, String> params, RowMapper<T> mapper) {
        List<T> result = new ArrayList<>();
        ResetGlobals();
        try {
            if (!GLOBAL_SESSION.CURRENT_APPID.isEmpty() && !GLOBAL_SESSION.CURRENT_MODULE.isEmpty()) {
                ListMultimap<String, String> p = AddGlobalParams(params, false);
                JSONObject mainPost = getMainPostObject();
                JSONObject jsonObj = HttpRequestJSON(readURL(), p, mainPost.toString());

                if (jsonObj != null) {
                    if (jsonObj.getString("CODE").equalsIgnoreCase("0")) {
                        if (jsonObj.opt("RESULT") instanceof JSONArray) {
                            final JSONArray arr = jsonObj.getJSONArray("RESULT");
                            for (int i = 0; i < arr.length(); i++) {
                                T item = mapper.map(arr.getJSONObject(i));
                                if (item != null) {
                                    result.add(item);
                                }
                            }
                        }
                    } else {
                        String message = jsonObj.optString("MESSAGE", "");
                        appendError(jsonObj.getString("CODE"), message.isEmpty() ? "[CLOUD] Failed To Get Message!!" : message);
                    }
                    SetGlobals(jsonObj);
                } else {
                    appendError("X-NULL", "Sorry, Failed To Get Result From Server(" + ServerURL + ")!!");
                }
            } else {
                appendError("X-APP", "Sorry, App-ID is Missing!!");
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
            appendError("X-0013", String.valueOf(ex.getMessage()));
        }
        return result;
    }

    /** The NetUtil SaveBinAllocation flow for a write: {0: code, 1: message}. */
    private SparseArray<String> put(String url, ListMultimap<String, String> params, JSONObject body) {
        SparseArray<String> result = new SparseArray<>();
        result.put(0, "X-000");
        result.put(1, "Failed To Connect");

        ResetGlobals();
        try {
            if (GLOBAL_SESSION.CURRENT_APPID.isEmpty()) {
                result.put(0, "X-APP");
                result.put(1, "Sorry, AppID is Missing!!");
                return result;
            }
            ListMultimap<String, String> p = AddGlobalParams(params, false);
            JSONObject jsonObj = HttpRequestJSON(url, p, body.toString());
            return codeMessage(jsonObj);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            result.put(0, "X-0013");
            result.put(1, String.valueOf(ex.getMessage()));
            return result;
        }
    }

    /** {0: CODE, 1: MESSAGE} of a reply; {E-NULL, ...} when there is none. */
    private SparseArray<String> codeMessage(JSONObject jsonObj) {
        SparseArray<String> result = new SparseArray<>();
        if (jsonObj == null) {
            result.put(0, "E-NULL");
            result.put(1, "Sorry, Failed To Get Result From Server(" + ServerURL + ")!!" + FailedResultTips);
            return result;
        }
        String code = jsonObj.optString("CODE", "");
        String message = jsonObj.optString("MESSAGE", "");
        if (code.isEmpty()) {
            code = "X-CODE";
        }
        if (!code.equalsIgnoreCase("0") && message.isEmpty()) {
            message = "[CLOUD] Failed To Get Message!!";
        }
        result.put(0, code);
        result.put(1, message);
        return result;
    }

    private static ListMultimap<String, String> action(String name) {
        ListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("action", name);
        return params;
    }

    // ---------------------------------------------------------------- registration and sign-in

    /**
     * Registers this app with the server at serverURL using serverCode. On CODE "0" fills
     * GLOBAL_SESSION.CurrentProfile and ServerURL (not yet saved: see GLOBAL_SESSION.SaveProfile).
     * Returns {0: CODE or "E-NULL" (unreachable), 1: MESSAGE}.
     */
    public SparseArray<String> Register(String serverURL, String serverCode) {
        SparseArray<String> result = new SparseArray<>();
        ResetGlobals();
        try {
            final String base = NormaliseURL(serverURL);
            final String URL = base + "V1/LOCAL-STOCK/" + nz(GLOBAL_SESSION.CURRENT_APPID).toUpperCase() + "/";

            ListMultimap<String, String> params = action("REGISTER");
            params.put("servercode", nz(serverCode));
            params = AddGlobalParams(params, false);

            JSONObject mainPost = getMainPostObject();
            mainPost.put("SERVERCODE", nz(serverCode));

            JSONObject jsonObj = HttpRequestJSON(URL, params, mainPost.toString());
            if (jsonObj == null) {
                result.put(0, "E-NULL");
                result.put(1, "Sorry, Failed To Get Result From Server(" + base + ")!!" + FailedResultTips);
                return result;
            }

            SparseArray<String> reply = codeMessage(jsonObj);
            if (!nz(reply.get(0)).equalsIgnoreCase("0")) {
                return reply;
            }

            JSONArray rows = jsonObj.optJSONArray("RESULT");
            JSONObject row = rows != null && rows.length() > 0 ? rows.optJSONObject(0) : null;
            if (row == null) {
                result.put(0, "X-RESULT");
                result.put(1, "Sorry, The Server Returned No Profile!!");
                return result;
            }

            AppProfile profile = JSONObjectConvert.JSON2AppProfile(row);
            profile.ServerURL = base;
            if (profile.ServerCode.isEmpty()) {
                profile.ServerCode = nz(serverCode);
            }
            GLOBAL_SESSION.CurrentProfile = profile;
            GLOBAL_SESSION.Full_IMAGE_URL_360 = profile.IMAGE_URL;
            this.ServerURL = base;

            result.put(0, "0");
            result.put(1, nz(reply.get(1)));
        } catch (Exception ex) {
            ex.fillInStackTrace();
            result.put(0, "X-0013");
            result.put(1, String.valueOf(ex.getMessage()));
        }
        return result;
    }

    /** Asks the server to sign userCode in. Returns the raw reply, null when unreachable. */
    public JSONObject SignIn(String userCode, String password) {
        ResetGlobals();
        try {
            ListMultimap<String, String> params = action("SIGNIN");
            params.put("usercode", nz(userCode));
            params.put("password", nz(password));
            params = AddGlobalParams(params, false);

            JSONObject mainPost = getMainPostObject();
            mainPost.put("USERCODE", nz(userCode));

            return HttpRequestJSON(readURL(), params, mainPost.toString());
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return null;
        }
    }

    /** Tells the server userCode signs out. {0: CODE or "E-NULL", 1: MESSAGE}. */
    public SparseArray<String> SignOut(String userCode) {
        ListMultimap<String, String> params = action("SIGNOUT");
        params.put("usercode", nz(userCode));
        return put(putURL(), params, getMainPostObject());
    }

    // ---------------------------------------------------------------- reads

    /** GRV headers matching keyword with one of the statuses, paged. */
    public List<STKGRVHeader> SearchGRVHeaders(String keyword, String[] status, int page, int pageMax, boolean pagination) {
        ListMultimap<String, String> params = action("STKGRVHEADERS");
        params.put("keyword", nz(keyword));
        if (status != null) {
            for (String s : status) {
                params.put("status[]", nz(s));
            }
        }
        params.put("page", String.valueOf(page));
        params.put("pagemax", String.valueOf(pageMax));
        params.put("pagination", pagination ? "Y" : "N");
        return fetchList(params, JSONObjectConvert::JSON2STKGRVHeader);
    }

    /** Products matching keyword (code, link code, barcode or description), paged. */
    public List<StkMaster> SearchStkMaster(String keyword, int page, int pageMax, boolean pagination) {
        ListMultimap<String, String> params = action("STKMASTER");
        params.put("keyword", nz(keyword));
        params.put("page", String.valueOf(page));
        params.put("pagemax", String.valueOf(pageMax));
        params.put("pagination", pagination ? "Y" : "N");
        return fetchList(params, JSONObjectConvert::JSON2StkMaster);
    }

    /** Bin locations of warehouse wh ("" or null = all) whose name contains keyword, paged. */
    public List<STKBinLoc> SearchSTKBins(String stockCode, String linkCode, String keyword, String wh, int page, int pageMax, boolean pagination) {
        ListMultimap<String, String> params = action("STKBINS");
        params.put("stockcode", nz(stockCode));
        params.put("linkcode", nz(linkCode));
        params.put("keyword", nz(keyword));
        params.put("wh", nz(wh));
        params.put("page", String.valueOf(page));
        params.put("pagemax", String.valueOf(pageMax));
        params.put("pagination", pagination ? "Y" : "N");
        return fetchList(params, JSONObjectConvert::JSON2STKBinLoc);
    }

    /** Stock balances of stockCode in every bin of warehouse wh ("" = all). */
    public List<STKBalBins> SearchSTKBalBins(String stockCode, String wh) {
        return balBins(stockCode, "", wh);
    }

    /** The stock balance of stockCode in bin binLoc of warehouse wh, null when there is none. */
    public STKBalBins getSTKBalBin(String stockCode, String binLoc, String wh) {
        List<STKBalBins> rows = balBins(stockCode, binLoc, wh);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Stock balances of stockCode in bin binLoc ("" = every bin) of warehouse wh. */
    private List<STKBalBins> balBins(String stockCode, String binLoc, String wh) {
        ListMultimap<String, String> params = action("STKBALBINS");
        params.put("stockcode", nz(stockCode));
        params.put("wh", nz(wh));
        params.put("binloc", nz(binLoc));
        return fetchList(params, JSONObjectConvert::JSON2STKBalBins);
    }

    // ---------------------------------------------------------------- writes

    /** Sets the server's document number of (co, branch, param1, txtp) to docNumber. */
    public SparseArray<String> UpdateSysNumber(String co, String branch, String param1, String txtp, int docNumber) {
        ListMultimap<String, String> params = action("UPDATE_SYSNUMBER");
        params.put("co", nz(co));
        params.put("branch", nz(branch));
        params.put("param1", nz(param1));
        params.put("txtp", nz(txtp));
        params.put("docno", String.valueOf(docNumber));
        return put(putURL(), params, getMainPostObject());
    }

    /** Uploads one sales document with its lines, payments, serials and imports. */
    public SparseArray<String> SaveSale(DOCHeader header, List<DOCDetails> details, List<TempPayments> payments,
                                        List<TempSerials> serials, List<DOCImports> imports, String version, String dtoUser) {
        SparseArray<String> result = new SparseArray<>();
        try {
            JSONObject body = getMainPostObject();
            body.put("HEADER", header == null ? new JSONObject() : new JSONObject(gson.toJson(header)));
            body.put("DETAILS", new JSONArray(gson.toJson(details == null ? new ArrayList<>() : details)));
            body.put("PAYMENTS", new JSONArray(gson.toJson(payments == null ? new ArrayList<>() : payments)));
            body.put("SERIALS", new JSONArray(gson.toJson(serials == null ? new ArrayList<>() : serials)));
            body.put("IMPORTS", new JSONArray(gson.toJson(imports == null ? new ArrayList<>() : imports)));
            body.put("VERSION", nz(version));
            body.put("DTOUSER", nz(dtoUser));
            return put(putURL(), action("SAVE_SALE"), body);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            result.put(0, "X-0013");
            result.put(1, String.valueOf(ex.getMessage()));
            return result;
        }
    }
}
