// Stand-in for the app's own server and for the card gateways it talks to (neither can be had
// here): one HTTP server on 127.0.0.1 that answers every endpoint of WsCouponParkingInterface, the
// push and countries calls, SimplePay, DPS PX Fusion, PxPost, PxPay and the A2A bank page (the same
// also over HTTPS on a second port, with stubs/server/stub-tls.p12), working on the in-memory Store
// seeded from stubs/server/seed.json.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the server and routes each request by the last segment of its path, compared without
 * case, so the app's base URL may carry any prefix and "/GetCoupons" meets "/getCoupons" as on
 * the real server. Every request is handled under the store's lock.
 */
public final class StubServer {

    /** General results; the ordinals are the codes the app compares (utils.Constants.GenStatus). */
    enum Gen { SUCCESS, USER_EXISTS, UNKNOWN_USER, TRANSACTION_FAILED, MULTIPLE_COUPONS, RECEIPT_UNKNOWN,
        NOT_ON_DEMAND, LESS_THAN_MIN_PERIOD, INVALID_AUTH_TOKEN, INTIALISED, UNVALIDATED, LOCKOUT,
        DUPLICATE_PURCHASE, OPEN_ONDEMAND, ORG_LAST_ADMIN, INVALID_PARAMETER, ASK_MOVED, ASK_MONTH_SHORT,
        WRONG_PASSWORD, INVALID_COUPON_TIME, INSUFFICIENT_FUNDS, VEHICLE_NOT_FOUND, CREDIT_CARD_EXPIRED,
        CREDIT_CARD_NOT_FOUND, NO_RESULT, SUMMARY_PERIOD_EXCEEDED, UNIQUE_ID_ALREADY_USED, OFFERING_TOO_OLD,
        CHANGE_PLATE_FAILED, ASK_FIXED_PERIOD_COUPON_SHORT, PAY_BY_PLATE_METER_PARKING_EXISTS, SOLD_OUT }

    /** Start of a session (utils.Constants.StartStatus). */
    enum Start { SUCCESS, OTHER_EXT, PMP_EXT, SOD, NO_COUPON, YES_COUPON, OWNED_COUPON, INITIALISED, EOD,
        PMP_EXT_COST_CHANGE, MONTHSHORT, PBP_EXT, STEP_TARIFF }

    /** State of a parking period (utils.Constants.PeriodStatus); seed periods name these. */
    enum Period { SUCCESS, FREE_PARKING, NO_PARKING, EOD, MAX_PERIOD, PERIOD_EXCEEDED, MIN_CHARGE_APPLIED,
        PERIOD_INSUFFICIENT, INITIALISED, OUTSIDE_DAYBOUND, CLEARWAY, BUSSTOP, RESTRICT_BY_BALANCE,
        PREVIOUS_PARKING, PERIOD_CLOSURE }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    /** The same routes over HTTPS, for code that casts its connections to HttpsURLConnection. */
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Store store;
    private final Parking parking;
    private final Gateways gateways;
    /** The endpoint name (last path segment, lower case) of every request, in arrival order. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The NTP time server stand-in (UDP), answering with the store's clock. */
    private final Ntp ntp;

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        this.gateways = new Gateways(store);
        this.parking = new Parking(store, gateways);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        https.start();
        ntp = new Ntp(store);
    }

    /**
     * TLS with the self-signed certificate for 127.0.0.1 in stubs/server/stub-tls.p12 (system property
     * stub.keystore, password "stubserver"); it serves the HTTPS listener, and a client that uses its socket
     * factory trusts it (HttpsURLConnection.setDefaultSSLSocketFactory).
     */
    public static SSLContext sslContext() {
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "stubs/server/stub-tls.p12")))) {
            char[] password = "stubserver".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("stub keystore", e);
        }
    }

    /** Starts on the given port (0 = a free one) with the store seeded from the given file. */
    public static StubServer start(int port, Path seed) throws IOException {
        return new StubServer(port, Store.load(seed));
    }

    /** Seed file: the system property stub.seed, else stubs/server/seed.json under the working directory. */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json")));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The HTTPS listener's base, e.g. https://127.0.0.1:41234 */
    public String httpsBaseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** The UDP port of the NTP stand-in on 127.0.0.1. */
    public int ntpPort() {
        return ntp.port();
    }

    /** The endpoint names requested so far (see {@link #requests}). */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        ntp.stop();
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(server.port());
    }

    // ------------------------------------------------------------------ request and response

    /** One parsed request: query and form fields, a JSON body when there is one, and the base URL. */
    static final class Req {
        String method;
        String name;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        String body = "";
        JsonObject json = new JsonObject();
        Headers headers;
        String base;

        String q(String key) {
            return query.get(key);
        }

        int qi(String key, int fallback) {
            String v = query.get(key);
            if (v == null || v.isEmpty()) {
                return fallback;
            }
            try {
                return (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean qb(String key) {
            return Boolean.parseBoolean(query.get(key));
        }

        String f(String key) {
            return form.get(key);
        }

        String header(String key) {
            return headers.getFirst(key);
        }
    }

    /** A raw answer; anything else a route returns is written as JSON. */
    static final class Resp {
        int code = 200;
        String type;
        byte[] body = new byte[0];
        String location;

        static Resp of(int code, String type, String text) {
            Resp r = new Resp();
            r.code = code;
            r.type = type;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp redirect(String location) {
            Resp r = of(302, "text/html; charset=utf-8", "<html><body>Redirecting</body></html>");
            r.location = location;
            return r;
        }

        static Resp bytes(String type, byte[] body) {
            Resp r = new Resp();
            r.type = type;
            r.body = body;
            return r;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = parse(ex);
            requests.add(req.name);
            Object out;
            synchronized (store) {
                store.settle();
                out = route(req);
            }
            resp = out instanceof Resp ? (Resp) out
                    : Resp.of(200, "application/json; charset=utf-8", out == null ? "null" : GSON.toJson(out));
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.of(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        if (resp.location != null) {
            ex.getResponseHeaders().set("Location", resp.location);
        }
        if (resp.type != null) {
            ex.getResponseHeaders().set("Content-Type", resp.type);
        }
        boolean empty = resp.code == 204 || resp.code == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.code, empty ? -1 : resp.body.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(resp.body);
            }
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.headers = ex.getRequestHeaders();
        String host = r.headers.getFirst("Host");
        r.base = (ex instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        String path = ex.getRequestURI().getPath();
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        r.name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        decodeInto(ex.getRequestURI().getRawQuery(), r.query);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            r.body = buf.toString(StandardCharsets.UTF_8);
        }
        String type = String.valueOf(r.headers.getFirst("Content-Type")).toLowerCase();
        if (type.contains("x-www-form-urlencoded")) {
            decodeInto(r.body, r.form);
        } else if (type.contains("json") && !r.body.isBlank()) {
            JsonElement e = JsonParser.parseString(r.body);
            if (e.isJsonObject()) {
                r.json = e.getAsJsonObject();
            }
        }
        return r;
    }

    private static void decodeInto(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ router

    private Object route(Req r) {
        switch (r.name) {
            // app start, regions and their data
            case "generate_204": return Resp.of(204, null, "");
            case "getcountries": return store.countries();
            case "getregionlist": return store.regionList();
            case "getregionimagesversion": return store.regionImageVersions(r.qi("regionId", 0));
            case "getregionimagebyname": return store.regionImage(r.qi("regionId", 0), r.q("imageName"));
            case "getdayboundarylist": return store.dayBoundaries(r.qi("regionId", 0));
            case "getbaylist": return parking.bayList(r.qi("regionId", 0), r.q("maxrecdCode"));
            case "getarealist": return parking.areaList(r.qi("regionId", 0), r.q("prevAreaId"));
            case "getbaydetails": return parking.locationDetails(r.qi("regionId", 0), r.qi("bayId", 0), true);
            case "getareadetails": return parking.locationDetails(r.qi("regionId", 0), r.qi("areaId", 0), false);
            case "getavailablecouponlist": return parking.couponTypes(r.qi("regionId", 0), r.qb("hourlyRate"), r.qb("tradeCoupons"));
            case "getoccupancylist": return parking.occupancy(r.qi("regionId", 0));
            case "getminoslevel": return store.appVersion();
            case "getoswarningmessage": return store.osWarning(r.q("platformType"), r.qi("platformVersion", 0));
            case "gettermsinformation": return store.terms(r.base);
            case "terms": return store.termsPage();
            case "getactivepaymentprovider": return store.activePaymentProvider();
            case "gettopuplist": return store.topUpList(r.qb("isUserOnly"));
            case "gettopupminandmax": return store.topUpLimit();
            case "getuniqueid": return store.uniqueId();
            case "getsimplepaycredentials": return gateways.simplePayCredentials(r.base);
            // accounts
            case "registeruser": return store.register(r.json, r.base);
            case "activate": return store.activate(r.q("email"), r.q("code"));
            case "loginuser": return store.login(r.json);
            case "emailpassword": return store.emailPassword(r.json, r.base);
            case "edituser": return store.editUser(r.json);
            case "logout": return store.logout(r.json);
            case "getuserdetails": return store.userDetails(r.q("authenticationToken"));
            case "adduserevent": return store.addUserEvent(r.json);
            case "updatepushnotification": return store.pushSettings(r.json);
            case "mutepushnotification": return store.pushMute(r.json);
            case "emailreceipt": return store.emailReceipt(r.json);
            // vehicles, favourites, cards, organisations
            case "addvehicle": return store.addVehicle(r.json);
            case "editvehicle": return store.editVehicle(r.json);
            case "deletevehicle": return store.deleteVehicle(r.json);
            case "getvehiclelist": return store.vehicleList(r.q("authenticationToken"));
            case "getuserfavorites": return parking.favourites(r.q("authenticationToken"));
            case "edituserfavorite": return store.editFavourite(r.json);
            case "reorderuserfavourites": return store.reorderFavourites(r.json);
            case "removeuserfavorite": return store.removeFavourite(r.json);
            case "savecreditcard": return store.saveCard(r.json);
            case "deletecreditcard": return store.deleteCard(r.json);
            case "getuserorganisations": return store.organisations(r.q("authenticationToken"));
            case "changeuseraccess": return store.changeUserAccess(r.json);
            case "getuserpendinginvites": return store.pendingInvites(r.header("AuthToken"));
            case "rsvp": return store.rsvp(r.q("authenticationToken"), r.q("inviteToken"), r.qi("status", 0));
            case "getuseraccounthistory": return store.accountHistory(r.q("authenticationToken"), null, r.q("startDate"), r.q("endDate"));
            case "getaccounthistory": return store.accountHistory(r.q("authenticationToken"), r.qi("organisationId", 0), r.q("startDate"), r.q("endDate"));
            // parking
            case "getcoupons":
                return r.q("startDate") != null || r.q("endDate") != null
                        ? parking.history(r.q("authenticationToken"), r.qi("regionId", 0), r.q("startDate"), r.q("endDate"))
                        : parking.currentCoupons(r.q("authenticationToken"), r.qi("regionId", 0));
            case "getsessioncost": return parking.sessionCost(r);
            case "getapprovedpurchase": return parking.approvedPurchase(r);
            case "purchaseparking": return parking.purchase(r.json, r.header("IdempotentKey"));
            case "parkingtermination": return parking.terminate(r.json);
            case "oneclickpurchase": return parking.oneClick(r.json);
            case "setcouponvehicle": return parking.setCouponVehicle(r.json);
            case "getbaycoupon": return parking.bayCoupon(r.qi("regionId", 0), r.q("bayNumber"), r.q("authenticationToken"));
            case "getcouponbyreceipt": return parking.couponByReceipt(r.qi("regionId", 0), r.q("receipt"));
            case "getpreviousareapurchase": return parking.previousAreaPurchase(r.qi("regionId", 0), r.qi("areaId", 0), r.q("licplate"), r.q("authenticationToken"));
            case "getcurrenttimeparked": return parking.currentParkingSession(r.qi("regionId", 0), r.q("licplate"));
            // top-ups and card gateways
            case "getsessionid": return gateways.dpsSession(r.json, r.base);
            case "purchasetopup": return gateways.purchaseTopUp(r.json, r.header("IdempotentKey"));
            case "generatea2arequest": return gateways.a2aRequest(r.json, r.base);
            case "purchasea2atopup": return gateways.a2aTopUp(r.json);
            case "a2abank": return gateways.a2aBankPage(r);
            case "a2acomplete": return Resp.of(200, "text/html; charset=utf-8", "<html><body><p>Bank transfer finished. Return to the app.</p></body></html>");
            case "payments": return gateways.spPayment(r.form);
            case "registrations": return gateways.spRegistration(r.form);
            case "pxfusionauth": return gateways.pxFusion(r.form, r.base);
            case "pxfusionreturn": return Resp.of(200, "text/html; charset=utf-8", "<html><body>Done</body></html>");
            case "pxpost.aspx": return gateways.pxPost(r.body);
            case "pxpay.aspx": return gateways.pxPay(r.body, r.base);
            case "pxpaypage": return gateways.pxPayPage(r);
            default: return Resp.of(404, "text/plain; charset=utf-8", "No such endpoint: " + r.name);
        }
    }

    // ------------------------------------------------------------------ JSON helpers

    /** An ordered JSON object from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The status object every response carries (models.Status: GenStatus, StartStatus, PeriodStatus). */
    static Map<String, Object> status(Gen gen, Start start, Period period) {
        return obj("GenStatus", gen.ordinal(), "StartStatus", start.ordinal(), "PeriodStatus", period.ordinal());
    }

    static Map<String, Object> status(Gen gen) {
        return status(gen, Start.SUCCESS, Period.SUCCESS);
    }

    /** { status, message } for the calls the app reads as an untyped map. */
    static Map<String, Object> result(Gen gen, String message) {
        return obj("status", status(gen), "message", message);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Integer integer(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean bool(JsonObject o, String key) {
        return Boolean.parseBoolean(str(o, key));
    }

    static JsonObject child(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String money(double v) {
        return String.format(java.util.Locale.ENGLISH, "%.2f", v);
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
