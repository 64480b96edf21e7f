/*
 * Stand-in for the partner web API, for local runs and tests. It is not the partner's server: it
 * answers the endpoints the app calls (routed on the last path segment) from the data file
 * /partner-api.json on the class path (stubs/data), keeps customers and worksheets created or saved
 * through the API in memory, and serves small files (thumbnails, pages) from /partner-files/ on the
 * class path under .../files/NAME. Only the JDK's HttpServer and org.json are used; it binds
 * 127.0.0.1 only.
 */
package com.welbenia.goodfeet.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PartnerApiServer {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /** Request keys that are transport or addressing, not worksheet fields. */
    private static final Set<String> NOT_FIELDS = Set.of("Username", "Password", "CurrentPageNumber",
            "WorksheetID", "CustomerID", "LeadCustomerID");
    /** Worksheet keys kept as arrays beside the plain fields. */
    private static final Set<String> POINT_ARRAYS = Set.of("footpointdetails", "bodypointdetails",
            "fittedproductsdetails");
    /** Request key -> customer key, for the contact fields a request may update. */
    private static final String[][] CONTACT = {{"FirstName", "firstname"}, {"LastName", "lastname"},
            {"Phone", "phonenumber"}, {"Email", "email"}, {"Zipcode", "zipcode"}, {"Address", "address"}};

    private JSONObject data;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Set<String> failing = new java.util.HashSet<>();
    private HttpServer server;
    private String baseUrl;

    public PartnerApiServer() {
        reset();
    }

    /** Test hook: back to the data file, with no request received and none set to fail. */
    public synchronized void reset() {
        received.clear();
        failing.clear();
        try (InputStream in = PartnerApiServer.class.getResourceAsStream("/partner-api.json")) {
            if (in == null) {
                throw new IllegalStateException("/partner-api.json is not on the class path");
            }
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load /partner-api.json: " + e.getMessage(), e);
        }
    }

    /** Starts on 127.0.0.1; port 0 picks any free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/webapi";
    }

    /** The server the app appends its paths to, e.g. http://127.0.0.1:8099/webapi. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Test hook: the bodies received for an endpoint (e.g. "SaveWorksheet"), in order. */
    public synchronized List<JSONObject> requests(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, Collections.emptyList()));
    }

    /** Test hook: the next call of that endpoint is answered with an error (HTTP 500). */
    public synchronized void failNext(String endpoint) {
        failing.add(endpoint);
    }

    /** Test hook: the live data (stores, customers, worksheets, update_url, ...). */
    public JSONObject data() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        PartnerApiServer api = new PartnerApiServer();
        api.start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println(api.getBaseUrl());
    }

    // ---- HTTP ----

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] segments = exchange.getRequestURI().getPath().split("/");
            String name = segments.length > 0 ? segments[segments.length - 1] : "";
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && segments.length > 1 && segments[segments.length - 2].equals("files")) {
                serveFile(exchange, name);
                return;
            }
            if (!method.equals("POST")) {
                throw new ApiError(405, "Only POST is answered here");
            }
            JSONObject body;
            try {
                body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new ApiError(400, "Bad JSON: " + e.getMessage());
            }
            JSONObject reply;
            synchronized (this) {
                received.computeIfAbsent(name, k -> new ArrayList<>()).add(body);
                if (failing.remove(name)) {
                    throw new ApiError(500, "Failed once on request: " + name);
                }
                reply = answer(name, body);
            }
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (ApiError e) {
            sendError(exchange, e.status, e.getMessage());
        } catch (Exception e) {
            sendError(exchange, 500, String.valueOf(e));
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        InputStream in = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")
                ? PartnerApiServer.class.getResourceAsStream("/partner-files/" + name) : null;
        if (in == null) {
            throw new ApiError(404, "No such file: " + name);
        }
        byte[] bytes;
        try (in) {
            bytes = readAll(in);
        }
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(exchange, 200, type, bytes);
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject error = new JSONObject();
        try {
            error.put("errormessage", message);
        } catch (JSONException ignored) {
            // a String value cannot fail
        }
        send(exchange, status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- endpoints ----

    private JSONObject answer(String endpoint, JSONObject body) throws JSONException {
        switch (endpoint) {
            case "VerifyPIN":
                return verifyPin(body);
            case "GetStaticContent":
                return staticContent();
            case "VerifySessionKey":
                // The licence server's stand-in refuses every key.
                return new JSONObject().put("validkey", false);
            case "GetAllCustomers":
                return allCustomers();
            case "RetrieveCustomer":
                return retrieveCustomer(body);
            case "CreateWorksheet":
                return createWorksheet(body);
            case "CreateWorksheetFromLead":
                return createWorksheetFromLead(body);
            case "RetrieveWorksheet":
                return retrieveWorksheet(body);
            case "SaveWorksheet":
                return saveWorksheet(body);
            case "RetrieveSessions":
                return retrieveSessions(body);
            case "GetLatestFitting":
                return latestFitting(body);
            default:
                throw new ApiError(404, "Unknown endpoint: " + endpoint);
        }
    }

    private JSONObject verifyPin(JSONObject body) throws JSONException {
        boolean valid = false;
        if (body.has("pin")) {
            int pin = body.optInt("pin", Integer.MIN_VALUE);
            for (JSONObject person : list("salepersons")) {
                valid |= person.optInt("pin", Integer.MAX_VALUE) == pin;
            }
        }
        return new JSONObject().put("validpin", valid);
    }

    private JSONObject staticContent() throws JSONException {
        JSONArray videos = new JSONArray();
        for (JSONObject video : list("videos")) {
            JSONObject copy = copy(video);
            copy.put("thumbnails", absolute(video.optString("thumbnails")));
            copy.put("videolinks", absolute(video.optString("videolinks")));
            videos.put(copy);
        }
        // One row per product, each carrying its category, as the app merges them back.
        JSONArray categoriesProducts = new JSONArray();
        for (JSONObject category : list("categories")) {
            JSONArray products = category.optJSONArray("products");
            for (int i = 0; products != null && i < products.length(); i++) {
                categoriesProducts.put(new JSONObject()
                        .put("categoryid", category.getInt("categoryid"))
                        .put("categoryname", category.getString("categoryname"))
                        .put("productcontent", products.getString(i)));
            }
        }
        return new JSONObject()
                .put("stores", new JSONArray(array("stores").toString()))
                .put("videos", videos)
                .put("salepersons", new JSONArray(array("salepersons").toString()))
                .put("categories_products", categoriesProducts)
                .put("update_url", new JSONArray().put(new JSONObject()
                        .put("update_url", absolute(data.optString("update_url")))));
    }

    private JSONObject allCustomers() throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject customer : list("customers")) {
            result.put(customer.optString("firstname") + " " + customer.optString("lastname"),
                    customer.optString("phonenumber"));
        }
        return result;
    }

    /** One record per worksheet of each matching customer, newest first (one with worksheetid 0 when none). */
    private JSONObject retrieveCustomer(JSONObject body) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject customer : list("customers")) {
            if (!matches(customer, body)) {
                continue;
            }
            List<JSONObject> sheets = worksheetsOf(customer.getInt("customerid"));
            Collections.reverse(sheets);
            if (sheets.isEmpty()) {
                result.put(customerRecord(customer, null));
            }
            for (JSONObject sheet : sheets) {
                result.put(customerRecord(customer, sheet));
            }
        }
        return new JSONObject().put("customers", result);
    }

    private JSONObject createWorksheet(JSONObject body) throws JSONException {
        JSONObject customer = null;
        for (JSONObject candidate : list("customers")) {
            if (matches(candidate, body)) {
                customer = candidate;
                break;
            }
        }
        if (customer == null) {
            customer = new JSONObject()
                    .put("customerid", nextId("customers", "customerid", 501))
                    .put("isfromlead", 0);
            array("customers").put(customer);
        }
        JSONObject sheet = newWorksheet(customer, body);
        return new JSONObject()
                .put("customerid", customer.getInt("customerid"))
                .put("worksheetid", sheet.getInt("worksheetid"));
    }

    private JSONObject createWorksheetFromLead(JSONObject body) throws JSONException {
        JSONObject customer = findBy("customers", "customerid", body.optInt("LeadCustomerID", -1));
        if (customer == null || customer.optInt("isfromlead") != 1) {
            throw new ApiError(404, "No lead with LeadCustomerID " + body.opt("LeadCustomerID"));
        }
        return new JSONObject().put("worksheetid", newWorksheet(customer, body).getInt("worksheetid"));
    }

    private JSONObject retrieveWorksheet(JSONObject body) throws JSONException {
        JSONObject sheet = requireWorksheet(body);
        return new JSONObject()
                .put("worksheetdetails", new JSONArray().put(record(sheet)))
                .put("bodypointdetails", copyArray(sheet, "bodypointdetails"))
                .put("footpointdetails", copyArray(sheet, "footpointdetails"));
    }

    private JSONObject saveWorksheet(JSONObject body) throws JSONException {
        JSONObject sheet = requireWorksheet(body);
        keepFields(sheet, body);
        updateContact(findBy("customers", "customerid", sheet.getInt("customerid")), body);
        return new JSONObject();
    }

    /** originalsession: the customer's first worksheet; existingsessions: the later ones, newest first. */
    private JSONObject retrieveSessions(JSONObject body) throws JSONException {
        List<JSONObject> sheets = worksheetsOf(body.optInt("CustomerID", -1));
        if (sheets.isEmpty()) {
            throw new ApiError(404, "No sessions for CustomerID " + body.opt("CustomerID"));
        }
        JSONArray existing = new JSONArray();
        for (int i = sheets.size() - 1; i > 0; i--) {
            existing.put(session(sheets.get(i)));
        }
        return new JSONObject()
                .put("originalsession", session(sheets.get(0)))
                .put("existingsessions", existing);
    }

    /**
     * The fitting styles, plus the fitting of the worksheet, or, when it has none yet, of the
     * customer's latest earlier worksheet that has one.
     */
    private JSONObject latestFitting(JSONObject body) throws JSONException {
        JSONObject result = new JSONObject().put("styles", styles());
        JSONObject sheet = findBy("worksheets", "worksheetid", body.optInt("WorksheetID", -1));
        JSONObject source = null;
        if (sheet != null) {
            for (JSONObject candidate : worksheetsOf(sheet.getInt("customerid"))) {
                if (hasFitting(candidate) && before(candidate, sheet)) {
                    source = candidate;
                }
            }
            if (hasFitting(sheet)) {
                source = sheet;
            }
        }
        if (source != null) {
            for (String key : new String[]{"exitquestionnaire_clientfitted_additionalcomment",
                    "exitquestionnaire_clientfitted_shoesaccessories"}) {
                if (source.has(key)) {
                    result.put(key, source.get(key));
                }
            }
            result.put("fittedproductsdetails", copyArray(source, "fittedproductsdetails"));
        }
        return result;
    }

    // ---- data helpers ----

    /** Styles flattened to one row per size; displayorder counts the styles of a category from 0. */
    private JSONArray styles() throws JSONException {
        JSONArray rows = new JSONArray();
        Map<String, Integer> stylesPerCategory = new HashMap<>();
        for (JSONObject style : list("styles")) {
            String category = style.getString("category");
            int order = stylesPerCategory.merge(category, 1, Integer::sum) - 1;
            JSONArray sizes = style.optJSONArray("sizes");
            for (int i = 0; sizes != null && i < sizes.length(); i++) {
                rows.put(new JSONObject()
                        .put("style", style.getString("style"))
                        .put("displayorder", String.valueOf(order))
                        .put("size", sizes.getString(i))
                        .put("category", category));
            }
        }
        return rows;
    }

    private JSONObject newWorksheet(JSONObject customer, JSONObject body) throws JSONException {
        updateContact(customer, body);
        customer.put("isfromlead", 0);
        JSONObject sheet = new JSONObject()
                .put("worksheetid", nextId("worksheets", "worksheetid", 1001))
                .put("customerid", customer.getInt("customerid"))
                .put("createddate", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()))
                .put("footpointdetails", new JSONArray())
                .put("bodypointdetails", new JSONArray())
                .put("fittedproductsdetails", new JSONArray());
        keepFields(sheet, body);
        // A returning customer's worksheet is created with their choice of visit as its Type.
        String type = str(body, "Type");
        if (!type.isEmpty() && !type.equalsIgnoreCase("NEW") && !type.equalsIgnoreCase("Returning")) {
            sheet.put("whatbringyoutoday_returning_csv", type);
        }
        array("worksheets").put(sheet);
        return sheet;
    }

    /** Keeps each field under its lower-case name (Phone as phonenumber), the point lists mapped. */
    private static void keepFields(JSONObject sheet, JSONObject body) throws JSONException {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (NOT_FIELDS.contains(key)) {
                continue;
            }
            switch (key) {
                case "FootPainPoints":
                    sheet.put("footpointdetails", pains(body, key));
                    break;
                case "BodyPainPoints":
                    sheet.put("bodypointdetails", pains(body, key));
                    break;
                case "ProductsFitted": {
                    JSONArray out = new JSONArray();
                    for (JSONObject product : items(body, key)) {
                        out.put(new JSONObject()
                                .put("product", product.optString("ProductName"))
                                .put("style", product.optString("ProductStyle"))
                                .put("size", product.optString("ProductSize")));
                    }
                    sheet.put("fittedproductsdetails", out);
                    break;
                }
                case "Phone":
                    sheet.put("phonenumber", body.get(key));
                    break;
                default:
                    sheet.put(key.toLowerCase(Locale.ROOT), body.get(key));
            }
        }
    }

    private static JSONArray pains(JSONObject body, String key) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject pain : items(body, key)) {
            out.put(new JSONObject()
                    .put("painpoint", pain.optString("PainPoints"))
                    .put("possibleconcerns", pain.optString("PossibleConcerns"))
                    .put("painlevel", pain.optInt("PainLevel"))
                    .put("howlongithasbeen", pain.optString("HowLongItHasBeen")));
        }
        return out;
    }

    private static List<JSONObject> items(JSONObject body, String key) throws JSONException {
        JSONArray array = body.optJSONArray(key);
        if (array == null) {
            throw new ApiError(400, key + " must be an array");
        }
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    /** Same first and last name (or full name), and the same phone digits or email. */
    private static boolean matches(JSONObject customer, JSONObject body) {
        String first = customer.optString("firstname");
        String last = customer.optString("lastname");
        boolean name = (str(body, "FirstName").equalsIgnoreCase(first) && str(body, "LastName").equalsIgnoreCase(last))
                || str(body, "FullName").replaceAll("\\s+", " ").equalsIgnoreCase(first + " " + last);
        String phone = str(body, "Phone").replaceAll("\\D", "");
        String email = str(body, "Email");
        boolean contact = (!phone.isEmpty() && phone.equals(customer.optString("phonenumber").replaceAll("\\D", "")))
                || (!email.isEmpty() && email.equalsIgnoreCase(customer.optString("email")));
        return name && contact;
    }

    private static void updateContact(JSONObject customer, JSONObject body) throws JSONException {
        if (customer == null) {
            return;
        }
        for (String[] pair : CONTACT) {
            if (!str(body, pair[0]).isEmpty()) {
                customer.put(pair[1], str(body, pair[0]));
            }
        }
    }

    /** What RetrieveCustomer gives per customer and worksheet. */
    private JSONObject customerRecord(JSONObject customer, JSONObject sheet) throws JSONException {
        JSONObject record = copy(customer);
        String date = sheet == null ? "" : sheet.optString("createddate");
        JSONObject fitter = sheet == null ? null : findBy("salepersons", "salepersonid", sheet.optInt("fitterid", -1));
        if (sheet != null && sheet.has("customertype")) {
            record.put("customertype", sheet.get("customertype"));
        }
        return record
                .put("fullname", customer.optString("firstname") + " " + customer.optString("lastname"))
                .put("worksheetid", sheet == null ? 0 : sheet.getInt("worksheetid"))
                .put("createddate", date)
                .put("fitter", fitter == null ? "" : fitter.optString("saleperson"));
    }

    /** A worksheet's plain fields, over its customer's contact fields, with the customer id key the app reads. */
    private JSONObject record(JSONObject sheet) throws JSONException {
        JSONObject record = new JSONObject();
        JSONObject customer = findBy("customers", "customerid", sheet.getInt("customerid"));
        if (customer != null) {
            for (String[] pair : CONTACT) {
                if (customer.has(pair[1])) {
                    record.put(pair[1], customer.get(pair[1]));
                }
            }
        }
        Iterator<String> keys = sheet.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!POINT_ARRAYS.contains(key)) {
                record.put(key, sheet.get(key));
            }
        }
        return record.put("austadcustomerid", sheet.getInt("customerid"));
    }

    /** A session as RetrieveSessions gives it: the record with the Fitting tab's fields from its fitted products. */
    private JSONObject session(JSONObject sheet) throws JSONException {
        JSONObject record = record(sheet);
        for (JSONObject product : items(sheet, "fittedproductsdetails")) {
            String prefix = "exitquestionnaire_clientfitted_" + product.optString("product").toLowerCase(Locale.ROOT);
            record.put(prefix + "_style", product.optString("style"))
                    .put(prefix + "_size", product.optString("size"))
                    .put(prefix + "_fitted", true);
        }
        return new JSONObject()
                .put("worksheetdata", new JSONArray().put(record))
                .put("footpain", copyArray(sheet, "footpointdetails"))
                .put("bodypain", copyArray(sheet, "bodypointdetails"));
    }

    private static boolean hasFitting(JSONObject sheet) {
        JSONArray products = sheet.optJSONArray("fittedproductsdetails");
        return (products != null && products.length() > 0)
                || !sheet.optString("exitquestionnaire_clientfitted_additionalcomment").isEmpty();
    }

    private static boolean before(JSONObject a, JSONObject b) {
        int byDate = a.optString("createddate").compareTo(b.optString("createddate"));
        return byDate < 0 || (byDate == 0 && a.optInt("worksheetid") < b.optInt("worksheetid"));
    }

    /** The customer's worksheets, oldest first. */
    private List<JSONObject> worksheetsOf(int customerId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject sheet : list("worksheets")) {
            if (sheet.optInt("customerid", -1) == customerId) {
                result.add(sheet);
            }
        }
        result.sort((a, b) -> before(a, b) ? -1 : before(b, a) ? 1 : 0);
        return result;
    }

    private JSONObject requireWorksheet(JSONObject body) {
        JSONObject sheet = findBy("worksheets", "worksheetid", body.optInt("WorksheetID", -1));
        if (sheet == null) {
            throw new ApiError(404, "No worksheet with WorksheetID " + body.opt("WorksheetID"));
        }
        return sheet;
    }

    private JSONObject findBy(String arrayKey, String idKey, int id) {
        for (JSONObject item : list(arrayKey)) {
            if (item.optInt(idKey, Integer.MIN_VALUE) == id) {
                return item;
            }
        }
        return null;
    }

    private int nextId(String arrayKey, String idKey, int first) {
        int next = first;
        for (JSONObject item : list(arrayKey)) {
            next = Math.max(next, item.optInt(idKey) + 1);
        }
        return next;
    }

    private JSONArray array(String key) {
        JSONArray array = data.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            try {
                data.put(key, array);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return array;
    }

    private List<JSONObject> list(String key) {
        JSONArray array = array(key);
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static JSONArray copyArray(JSONObject object, String key) throws JSONException {
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : new JSONArray(array.toString());
    }

    /** A string field of a request; "" when absent or JSON null. */
    private static String str(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key).trim();
    }

    /** Relative paths in the data (files/NAME) become URLs on this server; "" stays "". */
    private String absolute(String url) {
        if (url.isEmpty() || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        return baseUrl + "/" + (url.startsWith("/") ? url.substring(1) : url);
    }
}
