package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import stubs.server.StubServer.MissingParam;
import stubs.server.StubServer.Params;

/**
 * The stub server's data and actions: one in-memory copy of stubs/server/data.json per server
 * instance. Row keys are the names the app reads: NetUtil's upper-case keys for GRV boxes, items
 * and bins; the Java field names of the core model classes for CloudConnection's own actions.
 * Every action runs under this object's lock.
 */
final class Store {
    private static final Set<String> READS = Set.of("REGISTER", "SIGNIN", "STKGRVHEADERS", "STKMASTER", "STKBINS",
            "STKBALBINS", "STKGRVDBOXES", "STKGRVDBOXES-ITEMS", "STKGRVDBOXESBINS");
    private static final Set<String> WRITES = Set.of("SIGNOUT", "SAVE_GRV_BIN", "UPDATE_SYSNUMBER", "SAVE_SALE");

    private static final Set<String> NUMERIC = Set.of("RECID", "GRVNO", "BOXNO", "QUANTITY", "BINQTY", "ONHAND", "ORDERNO");
    private static final String[] HEADER_KEYS = {"GRVno", "TXTP", "GRVDATE", "DOCREFERENCE", "DocNo", "DOCDate", "DRIVER",
            "TRUCKREGNO", "ORDERNO", "GRVSTATUS", "Status"};
    private static final String[] BOX_KEYS = {"CO", "BRANCH", "TXTP", "GRVNO", "BOXNO", "BOXSTATUS", "WH"};
    private static final String[] ITEM_KEYS = {"RECID", "CO", "BRANCH", "STOCKCODE", "LINKCODE", "WH", "TXTP", "GRVNO",
            "BOXNO", "BOXSTATUS", "ACCOUNT", "QUANTITY", "BINLOC", "BINDATE", "BINTIME", "BINUSER", "BINMACID", "SUPPCODE",
            "DESCRIPTION1", "BINLOCATION", "GRVBINLOCATION", "BINLOCMAX", "BINLOCRATE"};
    private static final String[] BIN_KEYS = {"RECID", "CO", "BRANCH", "TXTP", "GRVNO", "BOXNO", "STOCKCODE", "LINKCODE",
            "WH", "BINSTATUS", "ACCOUNT", "BINQTY", "BINLOC", "BINTYPE", "BINDATE", "BINTIME", "BINUSER", "BINMACID",
            "SUPPCODE", "DESCRIPTION1", "BINLOCATION", "GRVBINLOCATION"};
    private static final String[] MASTER_KEYS = {"StockCode", "LinkCode", "Barcode", "Description"};
    private static final String[] BINLOC_KEYS = {"BINLOC", "WH", "BINTYPE", "BINSIZE"};
    private static final String[] BAL_KEYS = {"StockCode", "WH", "BINLOC", "BINTYPE", "BINSIZE", "ONHAND", "INDOCNO",
            "INTXTP", "INDATE", "INTIME"};
    /** Status given to GRV bin lines saved through SAVE_GRV_BIN. */
    private static final String SAVED_BIN_STATUS = "5";

    private final JsonObject server;
    private final JsonObject settings;
    private final List<JsonObject> users;
    private final List<JsonObject> branches;
    private final List<JsonObject> headers = new ArrayList<>();
    private final List<JsonObject> boxes = new ArrayList<>();
    private final List<JsonObject> items = new ArrayList<>();
    private final List<JsonObject> grvBins;
    private final List<JsonObject> master;
    private final List<JsonObject> binLocs;
    private final List<JsonObject> stkBins = new ArrayList<>();
    private final Map<String, Integer> sysNumbers = new LinkedHashMap<>();
    private final List<JsonObject> sales = new ArrayList<>();
    private int nextBinId = 1;

    Store(JsonObject seed) {
        server = seed.getAsJsonObject("SERVER").deepCopy();
        settings = seed.getAsJsonObject("SETTINGS").deepCopy();
        users = rows(seed, "USERS", null);
        branches = rows(seed, "BRANCHES", null);
        master = rows(seed, "STK_MASTER", MASTER_KEYS);
        binLocs = rows(seed, "BIN_LOCATIONS", BINLOC_KEYS);
        for (JsonObject bal : rows(seed, "STK_BINS", null)) {
            JsonObject loc = first(binLocs, b -> eq(b, "BINLOC", s(bal, "BINLOC")) && eq(b, "WH", s(bal, "WH")));
            if (loc != null) {
                bal.addProperty("BINTYPE", s(loc, "BINTYPE"));
                bal.addProperty("BINSIZE", s(loc, "BINSIZE"));
            }
            stkBins.add(row(bal, BAL_KEYS));
        }
        for (JsonObject grv : rows(seed, "GRVS", null)) {
            JsonArray grvBoxes = grv.has("BOXES") ? grv.getAsJsonArray("BOXES") : new JsonArray();
            grv.remove("BOXES");
            headers.add(grv);
            for (JsonElement be : grvBoxes) {
                JsonObject b = be.getAsJsonObject();
                JsonObject box = new JsonObject();
                box.addProperty("CO", s(grv, "CO"));
                box.addProperty("BRANCH", s(grv, "BRANCH"));
                box.addProperty("TXTP", s(grv, "TXTP"));
                box.addProperty("GRVNO", grvNo(grv));
                box.addProperty("BOXNO", b.get("BOXNO").getAsInt());
                box.addProperty("BOXSTATUS", s(b, "BOXSTATUS"));
                box.addProperty("WH", s(b, "WH"));
                boxes.add(box);
                for (JsonElement ie : b.has("ITEMS") ? b.getAsJsonArray("ITEMS") : new JsonArray()) {
                    items.add(item(grv, box, ie.getAsJsonObject()));
                }
            }
        }
        grvBins = rows(seed, "GRV_BINS", BIN_KEYS);
        for (JsonObject bin : grvBins) {
            nextBinId = Math.max(nextBinId, bin.get("RECID").getAsInt() + 1);
        }
    }

    /** A seed item row completed from its box, its GRV header and the stock master. */
    private JsonObject item(JsonObject grv, JsonObject box, JsonObject src) {
        JsonObject stock = first(master, m -> eq(m, "StockCode", s(src, "STOCKCODE")));
        String wh = src.has("WH") ? s(src, "WH") : s(box, "WH");
        JsonObject firstBin = first(stkBins, b -> eq(b, "StockCode", s(src, "STOCKCODE")) && eq(b, "WH", wh));
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("CO", s(grv, "CO"));
        defaults.put("BRANCH", s(grv, "BRANCH"));
        defaults.put("TXTP", s(grv, "TXTP"));
        defaults.put("WH", wh);
        defaults.put("BOXSTATUS", s(box, "BOXSTATUS"));
        defaults.put("LINKCODE", stock == null ? "" : s(stock, "LinkCode"));
        defaults.put("DESCRIPTION1", stock == null ? "" : s(stock, "Description"));
        defaults.put("ACCOUNT", s(grv, "ACCOUNT"));
        defaults.put("SUPPCODE", s(grv, "SUPPCODE"));
        defaults.put("GRVBINLOCATION", s(grv, "GRVBINLOCATION"));
        defaults.put("BINLOCATION", firstBin == null ? "" : s(firstBin, "BINLOC"));
        defaults.put("BINLOCMAX", "0");
        defaults.put("BINLOCRATE", "0");
        JsonObject out = new JsonObject();
        for (String key : ITEM_KEYS) {
            if (key.equals("GRVNO")) {
                out.addProperty(key, grvNo(grv));
            } else if (key.equals("BOXNO")) {
                out.add(key, box.get("BOXNO"));
            } else if (src.has(key) && !src.get(key).isJsonNull()) {
                out.add(key, src.get(key).deepCopy());
            } else if (defaults.containsKey(key)) {
                out.addProperty(key, defaults.get(key));
            } else {
                out.add(key, blank(key));
            }
        }
        return out;
    }

    synchronized JsonObject call(boolean put, String appId, Params p, JsonObject body, String baseUrl) {
        String action = p.get("action").toUpperCase(Locale.ROOT);
        if (action.isEmpty()) {
            return reply("E-PARAM", "Missing parameter [action]");
        }
        boolean write = WRITES.contains(action);
        if (!write && !READS.contains(action)) {
            return reply("E-ACTION", "Unknown action [" + action + "]");
        }
        if (put != write) {
            return reply("E-ACTION", "Action [" + action + "] is served on V1/" + (write ? "LOCAL-PUT" : "LOCAL-STOCK") + "/");
        }
        String sentCode = s(body, "SERVERCODE");
        if (!action.equals("REGISTER") && !sentCode.isEmpty() && !sentCode.equalsIgnoreCase(s(server, "ServerCode"))) {
            return reply("E-REG", "Unknown server code [" + sentCode + "]");
        }
        try {
            switch (action) {
                case "REGISTER": return register(p, baseUrl);
                case "SIGNIN": return signIn(p);
                case "SIGNOUT": return signOut(p);
                case "STKGRVHEADERS": return grvHeaders(p, body);
                case "STKMASTER": return stkMaster(p);
                case "STKBINS": return stkBinLocs(p);
                case "STKBALBINS": return stkBalBins(p);
                case "STKGRVDBOXES": return grvBoxes(p, body);
                case "STKGRVDBOXES-ITEMS": return grvItems(p, body);
                case "STKGRVDBOXESBINS": return grvBinsRead(p, body);
                case "SAVE_GRV_BIN": return saveGrvBin(p, body);
                case "UPDATE_SYSNUMBER": return updateSysNumber(p);
                default: return saveSale(body);
            }
        } catch (MissingParam missing) {
            return reply("E-PARAM", missing.getMessage());
        }
    }

    // ----- CloudConnection's own actions -----

    private JsonObject register(Params p, String baseUrl) {
        String code = p.require("servercode", false);
        if (!code.equalsIgnoreCase(s(server, "ServerCode"))) {
            return reply("E-REG", "Invalid server code [" + code + "]");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("ServerCode", s(server, "ServerCode"));
        profile.addProperty("Primary_DB_NAME", s(server, "Primary_DB_NAME"));
        String image = s(server, "IMAGE_URL");
        boolean absolute = image.isEmpty() || image.startsWith("http://") || image.startsWith("https://");
        profile.addProperty("IMAGE_URL", absolute ? image : baseUrl + image.replaceFirst("^/+", ""));
        return result(List.of(profile), "Registered");
    }

    private JsonObject signIn(Params p) {
        String userCode = p.require("usercode", false);
        p.require("password", true);
        String password = p.all("password").get(0);
        JsonObject user = first(users, u -> eq(u, "USERCODE", userCode));
        if (user == null || !s(user, "PASSWORD").equals(password)) {
            return reply("E-AUTH", "Invalid user code or password");
        }
        JsonObject row = new JsonObject();
        for (String key : new String[]{"USERCODE", "USERID", "USERNAME", "CO", "BRANCH"}) {
            row.addProperty(key, s(user, key));
        }
        JsonObject branch = first(branches, b -> eq(b, "CO", s(user, "CO")) && eq(b, "BRANCH", s(user, "BRANCH")));
        JsonObject reply = result(List.of(row), "Welcome " + s(user, "USERNAME"));
        reply.add("BR_PARAM", branch != null && branch.has("BR_PARAM") ? branch.getAsJsonObject("BR_PARAM").deepCopy() : new JsonObject());
        reply.add("SETTINGS", settings.deepCopy());
        return reply;
    }

    private JsonObject signOut(Params p) {
        String userCode = p.require("usercode", false);
        if (first(users, u -> eq(u, "USERCODE", userCode)) == null) {
            return reply("E-AUTH", "Unknown user [" + userCode + "]");
        }
        return reply("0", "Signed out");
    }

    private JsonObject grvHeaders(Params p, JsonObject body) {
        String keyword = p.get("keyword");
        List<String> statuses = p.statuses();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject h : headers) {
            if (inBranch(h, body) && inStatus(s(h, "Status"), statuses)
                    && (contains(h, "GRVno", keyword) || contains(h, "DOCREFERENCE", keyword) || contains(h, "DocNo", keyword))) {
                rows.add(row(h, HEADER_KEYS));
            }
        }
        return page(rows, p);
    }

    private JsonObject stkMaster(Params p) {
        String keyword = p.get("keyword");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : master) {
            if (keyword.isEmpty() || eq(m, "StockCode", keyword) || eq(m, "LinkCode", keyword) || eq(m, "Barcode", keyword)
                    || contains(m, "Description", keyword)) {
                rows.add(m.deepCopy());
            }
        }
        return page(rows, p);
    }

    /** Bin locations; stockcode and linkcode name the stock being placed, any bin may take it. */
    private JsonObject stkBinLocs(Params p) {
        String wh = p.get("wh");
        String keyword = p.get("keyword");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : binLocs) {
            if ((wh.isEmpty() || eq(b, "WH", wh)) && contains(b, "BINLOC", keyword)) {
                rows.add(b.deepCopy());
            }
        }
        return page(rows, p);
    }

    private JsonObject stkBalBins(Params p) {
        String stockCode = p.require("stockcode", true);
        String wh = p.get("wh");
        String binLoc = p.get("binloc");
        return page(balances(b -> (stockCode.isEmpty() || eq(b, "StockCode", stockCode))
                && (wh.isEmpty() || eq(b, "WH", wh)) && (binLoc.isEmpty() || eq(b, "BINLOC", binLoc))), p);
    }

    private JsonObject updateSysNumber(Params p) {
        String co = p.require("co", false);
        String branch = p.require("branch", false);
        String param1 = p.require("param1", true);
        String txtp = p.require("txtp", false);
        p.require("docno", false);
        int docNo = p.integer("docno", 0);
        String key = (co + "|" + branch + "|" + txtp + "|" + param1).toUpperCase(Locale.ROOT);
        sysNumbers.put(key, docNo);
        JsonObject row = new JsonObject();
        row.addProperty("CO", co);
        row.addProperty("BRANCH", branch);
        row.addProperty("TXTP", txtp);
        row.addProperty("PARAM1", param1);
        row.addProperty("DOCNO", docNo);
        return result(List.of(row), "System number updated");
    }

    private JsonObject saveSale(JsonObject body) {
        if (!body.has("HEADER") || !body.get("HEADER").isJsonObject()) {
            throw new MissingParam("HEADER");
        }
        JsonObject sale = new JsonObject();
        for (String key : new String[]{"CO", "BRANCH", "USERCODE", "HEADER", "DETAILS", "PAYMENTS", "SERIALS", "IMPORTS", "VERSION", "DTOUSER"}) {
            if (body.has(key)) {
                sale.add(key, body.get(key).deepCopy());
            }
        }
        String docNo = s(body.getAsJsonObject("HEADER"), "DOCNO");
        if (!docNo.isEmpty()) {
            sales.removeIf(old -> eq(old.getAsJsonObject("HEADER"), "DOCNO", docNo) && eq(old, "CO", s(body, "CO"))
                    && eq(old, "BRANCH", s(body, "BRANCH")));
        }
        sales.add(sale);
        return reply("0", "Sale [" + docNo + "] saved");
    }

    // ----- NetUtil's actions -----

    private JsonObject grvBoxes(Params p, JsonObject body) {
        JsonObject grv = findGrv(p, body);
        int boxNo = p.integer("boxno", 0);
        String keyword = p.get("keyword");
        List<String> statuses = p.statuses();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject box : boxes) {
            if (grv != null && sameGrv(box, grv) && (boxNo <= 0 || box.get("BOXNO").getAsInt() == boxNo)
                    && inStatus(s(box, "BOXSTATUS"), statuses)
                    && (keyword.isEmpty() || s(box, "BOXNO").equals(keyword) || eq(box, "WH", keyword)
                    || first(items, i -> sameBox(i, box) && itemMatches(i, keyword)) != null)) {
                rows.add(row(box, BOX_KEYS));
            }
        }
        return page(rows, p);
    }

    /** Items of one GRV; the reply also carries BOX_BINS (the GRV's saved bins) and STK_BINS. */
    private JsonObject grvItems(Params p, JsonObject body) {
        JsonObject grv = findGrv(p, body);
        int boxNo = p.integer("boxno", 0);
        String keyword = p.get("keyword");
        List<String> statuses = p.statuses();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject item : items) {
            if (grv != null && sameGrv(item, grv) && (boxNo <= 0 || item.get("BOXNO").getAsInt() == boxNo)
                    && inStatus(s(item, "BOXSTATUS"), statuses) && itemMatches(item, keyword)) {
                rows.add(item.deepCopy());
            }
        }
        JsonObject reply = page(rows, p);
        JsonArray boxBins = new JsonArray();
        Set<String> stockCodes = new LinkedHashSet<>();
        for (JsonElement r : reply.getAsJsonArray("RESULT")) {
            stockCodes.add(s(r.getAsJsonObject(), "STOCKCODE").toUpperCase(Locale.ROOT));
        }
        if (grv != null) {
            for (JsonObject bin : grvBins) {
                if (sameGrv(bin, grv)) {
                    boxBins.add(bin.deepCopy());
                }
            }
        }
        JsonArray stk = new JsonArray();
        balances(b -> stockCodes.contains(s(b, "StockCode").toUpperCase(Locale.ROOT))).forEach(stk::add);
        reply.add("BOX_BINS", boxBins);
        reply.add("STK_BINS", stk);
        return reply;
    }

    private JsonObject grvBinsRead(Params p, JsonObject body) {
        JsonObject grv = findGrv(p, body);
        int boxNo = p.integer("boxno", 0);
        String stockCode = p.get("stockcode");
        String linkCode = p.get("linkcode");
        String keyword = p.get("keyword");
        List<String> statuses = p.statuses();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject bin : grvBins) {
            if (grv != null && sameGrv(bin, grv) && (boxNo <= 0 || bin.get("BOXNO").getAsInt() == boxNo)
                    && (stockCode.isEmpty() || eq(bin, "STOCKCODE", stockCode)) && (linkCode.isEmpty() || eq(bin, "LINKCODE", linkCode))
                    && inStatus(s(bin, "BINSTATUS"), statuses)
                    && (contains(bin, "BINLOC", keyword) || contains(bin, "STOCKCODE", keyword))) {
                rows.add(bin.deepCopy());
            }
        }
        return page(rows, p);
    }

    /**
     * Stores the posted bin lines (body "items", keys as NetUtil.getJSON writes them). A line
     * replaces the stored line with its recid, or else the one for the same GRV, box, stock and
     * bin. Nothing is stored when any line is unusable or a stock line's bins would hold more than
     * the box received.
     */
    private JsonObject saveGrvBin(Params p, JsonObject body) {
        String grvNo = p.require("grvno", false);
        int boxParam = p.integer("boxno", 0);
        JsonObject grv = first(headers, h -> eq(h, "GRVno", grvNo) && inBranch(h, body));
        if (grv == null) {
            return reply("E-GRV", "GRV [" + grvNo + "] not found");
        }
        if (!body.has("items") || !body.get("items").isJsonArray()) {
            throw new MissingParam("items");
        }
        List<JsonObject> work = new ArrayList<>();
        grvBins.forEach(b -> work.add(b.deepCopy()));
        int nextId = nextBinId;
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
        Set<String> touched = new LinkedHashSet<>();
        int count = 0;
        for (JsonElement le : body.getAsJsonArray("items")) {
            count++;
            if (!le.isJsonObject()) {
                return reply("E-PARAM", "Line " + count + " is not an object");
            }
            JsonObject line = le.getAsJsonObject();
            String stockCode = s(line, "stockcode");
            String linkCode = s(line, "linkcode");
            String binLoc = s(line, "binloc");
            int boxNo = (int) num(line, "boxno") > 0 ? (int) num(line, "boxno") : boxParam;
            double qty = num(line, "binqty");
            int recId = (int) num(line, "recid");
            if (stockCode.isEmpty() || binLoc.isEmpty() || boxNo <= 0) {
                return reply("E-PARAM", "Line " + count + ": stockcode, binloc and boxno are needed");
            }
            if (qty < 0) {
                return reply("E-QTY", "Line " + count + ": the quantity can not be negative");
            }
            JsonObject item = first(items, i -> sameGrv(i, grv) && i.get("BOXNO").getAsInt() == boxNo
                    && eq(i, "STOCKCODE", stockCode) && (linkCode.isEmpty() || eq(i, "LINKCODE", linkCode)));
            if (item == null) {
                return reply("E-ITEM", "Stock [" + stockCode + "] is not in box [" + boxNo + "] of GRV [" + grvNo + "]");
            }
            String wh = s(line, "wh").isEmpty() ? s(item, "WH") : s(line, "wh");
            JsonObject loc = first(binLocs, b -> eq(b, "BINLOC", binLoc) && (wh.isEmpty() || eq(b, "WH", wh)));
            if (loc == null) {
                return reply("E-BIN", "Bin [" + binLoc + "] is not a bin of warehouse [" + wh + "]");
            }
            JsonObject bin = recId > 0 ? first(work, b -> sameGrv(b, grv) && b.get("RECID").getAsInt() == recId) : null;
            if (bin == null) {
                bin = first(work, b -> sameGrv(b, grv) && b.get("BOXNO").getAsInt() == boxNo && eq(b, "STOCKCODE", stockCode)
                        && eq(b, "LINKCODE", s(item, "LINKCODE")) && eq(b, "BINLOC", binLoc));
            }
            if (bin == null) {
                bin = new JsonObject();
                bin.addProperty("RECID", nextId++);
                work.add(bin);
            }
            bin.addProperty("CO", s(grv, "CO"));
            bin.addProperty("BRANCH", s(grv, "BRANCH"));
            bin.addProperty("TXTP", s(grv, "TXTP"));
            bin.addProperty("GRVNO", grvNo(grv));
            bin.addProperty("BOXNO", boxNo);
            bin.addProperty("STOCKCODE", s(item, "STOCKCODE"));
            bin.addProperty("LINKCODE", s(item, "LINKCODE"));
            bin.addProperty("WH", s(loc, "WH"));
            bin.addProperty("BINSTATUS", SAVED_BIN_STATUS);
            bin.addProperty("ACCOUNT", s(item, "ACCOUNT"));
            bin.addProperty("BINQTY", qty);
            bin.addProperty("BINLOC", s(loc, "BINLOC"));
            bin.addProperty("BINTYPE", s(line, "bintype").isEmpty() ? s(loc, "BINTYPE") : s(line, "bintype"));
            bin.addProperty("BINDATE", now.substring(0, 10));
            bin.addProperty("BINTIME", now.substring(11));
            bin.addProperty("BINUSER", s(body, "USERCODE"));
            bin.addProperty("BINMACID", s(body, "DEVICEID"));
            bin.addProperty("SUPPCODE", s(item, "SUPPCODE"));
            bin.addProperty("DESCRIPTION1", s(item, "DESCRIPTION1"));
            bin.addProperty("BINLOCATION", s(item, "BINLOCATION"));
            bin.addProperty("GRVBINLOCATION", s(item, "GRVBINLOCATION"));
            touched.add(boxNo + "|" + s(item, "STOCKCODE") + "|" + s(item, "LINKCODE"));
        }
        for (String key : touched) {
            String[] k = key.split("\\|", -1);
            int boxNo = Integer.parseInt(k[0]);
            double received = 0;
            double placed = 0;
            for (JsonObject i : items) {
                if (sameGrv(i, grv) && i.get("BOXNO").getAsInt() == boxNo && eq(i, "STOCKCODE", k[1]) && eq(i, "LINKCODE", k[2])) {
                    received += num(i, "QUANTITY");
                }
            }
            for (JsonObject b : work) {
                if (sameGrv(b, grv) && b.get("BOXNO").getAsInt() == boxNo && eq(b, "STOCKCODE", k[1]) && eq(b, "LINKCODE", k[2])) {
                    placed += num(b, "BINQTY");
                }
            }
            if (placed > received + 0.0001) {
                return reply("E-QTY", "Bins of [" + k[1] + "] in box [" + boxNo + "] would hold " + placed + ", more than the "
                        + received + " received");
            }
        }
        List<JsonObject> stored = new ArrayList<>();
        for (JsonObject b : work) {
            stored.add(row(b, BIN_KEYS));
        }
        grvBins.clear();
        grvBins.addAll(stored);
        nextBinId = nextId;
        return reply("0", "Saved " + count + " bin line(s) of GRV [" + grvNo + "]");
    }

    // ----- helpers -----

    /** The GRV named by grvno (and txtp when sent) in the caller's company and branch, or null. */
    private JsonObject findGrv(Params p, JsonObject body) {
        String grvNo = p.require("grvno", false);
        String txtp = p.get("txtp");
        return first(headers, h -> eq(h, "GRVno", grvNo) && (txtp.isEmpty() || eq(h, "TXTP", txtp)) && inBranch(h, body));
    }

    private List<JsonObject> balances(Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : stkBins) {
            if (filter.test(b)) {
                rows.add(b.deepCopy());
            }
        }
        return rows;
    }

    private boolean itemMatches(JsonObject item, String keyword) {
        if (keyword.isEmpty() || contains(item, "STOCKCODE", keyword) || contains(item, "LINKCODE", keyword)
                || contains(item, "DESCRIPTION1", keyword)) {
            return true;
        }
        JsonObject stock = first(master, m -> eq(m, "Barcode", keyword));
        return stock != null && eq(item, "STOCKCODE", s(stock, "StockCode"));
    }

    /** CO and BRANCH of the post body narrow the rows when they are sent. */
    private static boolean inBranch(JsonObject row, JsonObject body) {
        String co = s(body, "CO");
        String branch = s(body, "BRANCH");
        return (co.isEmpty() || eq(row, "CO", co)) && (branch.isEmpty() || eq(row, "BRANCH", branch));
    }

    private static boolean sameGrv(JsonObject row, JsonObject grv) {
        return eq(row, "CO", s(grv, "CO")) && eq(row, "BRANCH", s(grv, "BRANCH")) && eq(row, "TXTP", s(grv, "TXTP"))
                && row.get("GRVNO").getAsInt() == grvNo(grv);
    }

    private static boolean sameBox(JsonObject item, JsonObject box) {
        return eq(item, "CO", s(box, "CO")) && eq(item, "BRANCH", s(box, "BRANCH")) && eq(item, "TXTP", s(box, "TXTP"))
                && item.get("GRVNO").getAsInt() == box.get("GRVNO").getAsInt() && item.get("BOXNO").getAsInt() == box.get("BOXNO").getAsInt();
    }

    private static int grvNo(JsonObject grv) {
        try {
            return Integer.parseInt(s(grv, "GRVno"));
        } catch (NumberFormatException notNumeric) {
            return 0;
        }
    }

    private static boolean inStatus(String value, List<String> statuses) {
        return statuses.isEmpty() || statuses.stream().anyMatch(value::equalsIgnoreCase);
    }

    /** Paging as the protocol says: pagination=Y applies page (1-based) and pagemax. */
    private static JsonObject page(List<JsonObject> rows, Params p) {
        int totalPages = 1;
        int pageNum = 1;
        List<JsonObject> out = rows;
        if (p.get("pagination").equalsIgnoreCase("Y")) {
            int max = p.integer("pagemax", 10);
            if (max <= 0) {
                max = 10;
            }
            pageNum = Math.max(1, p.integer("page", 1));
            totalPages = Math.max(1, (rows.size() + max - 1) / max);
            int from = (int) Math.min(rows.size(), (long) (pageNum - 1) * max);
            out = rows.subList(from, Math.min(rows.size(), from + max));
        }
        JsonObject reply = result(out, rows.isEmpty() ? "No records found" : rows.size() + " record(s)");
        reply.addProperty("TOTAL_PAGES", totalPages);
        reply.addProperty("PAGE_NUM", pageNum);
        return reply;
    }

    private static JsonObject result(List<JsonObject> rows, String message) {
        JsonObject reply = reply("0", message);
        JsonArray arr = reply.getAsJsonArray("RESULT");
        rows.forEach(arr::add);
        return reply;
    }

    static JsonObject reply(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("CODE", code);
        reply.addProperty("MESSAGE", message);
        reply.add("RESULT", new JsonArray());
        reply.addProperty("TOTAL_PAGES", 1);
        reply.addProperty("PAGE_NUM", 1);
        return reply;
    }

    private static List<JsonObject> rows(JsonObject seed, String key, String[] keys) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(key)) {
            for (JsonElement e : seed.getAsJsonArray(key)) {
                out.add(keys == null ? e.getAsJsonObject().deepCopy() : row(e.getAsJsonObject(), keys));
            }
        }
        return out;
    }

    /** A copy of src with exactly these keys, in this order; a missing key gets "" or 0. */
    private static JsonObject row(JsonObject src, String[] keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            out.add(key, src.has(key) && !src.get(key).isJsonNull() ? src.get(key).deepCopy() : blank(key));
        }
        return out;
    }

    private static JsonElement blank(String key) {
        return NUMERIC.contains(key) ? new JsonPrimitive(0) : new JsonPrimitive("");
    }

    private static JsonObject first(List<JsonObject> rows, Predicate<JsonObject> test) {
        for (JsonObject row : rows) {
            if (test.test(row)) {
                return row;
            }
        }
        return null;
    }

    static String s(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static double num(JsonObject o, String key) {
        try {
            return s(o, key).isEmpty() ? 0 : Double.parseDouble(s(o, key));
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    private static boolean eq(JsonObject o, String key, String value) {
        return s(o, key).equalsIgnoreCase(value.trim());
    }

    private static boolean contains(JsonObject o, String key, String keyword) {
        return keyword.isEmpty() || s(o, key).toUpperCase(Locale.ROOT).contains(keyword.toUpperCase(Locale.ROOT));
    }
}
