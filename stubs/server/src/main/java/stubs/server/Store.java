// Stand-in for the app's own server (not served here): the in-memory store behind StubServer. It
// is seeded from stubs/server/seed.json and holds accounts and tokens, vehicles, organisations,
// saved cards, favourites, coupons, offerings, account history, gateway payments, and what the
// app reported (user events, push settings, e-mails sent), which tests read through the getters.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import static stubs.server.StubServer.Gen;
import static stubs.server.StubServer.child;
import static stubs.server.StubServer.integer;
import static stubs.server.StubServer.money;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.result;
import static stubs.server.StubServer.round2;
import static stubs.server.StubServer.status;
import static stubs.server.StubServer.str;

public final class Store {

    // ------------------------------------------------------------------ seeded data

    /** The shape of seed.json. */
    static final class Seed {
        Settings settings = new Settings();
        List<JsonObject> countries = new ArrayList<>();
        List<Region> regions = new ArrayList<>();
        List<Tariff> tariffs = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Org> organisations = new ArrayList<>();
    }

    static final class Settings {
        int tokenLifetimeMinutes = 1440;
        int maxLoginAttempts = 5;
        boolean activateOnRegister = true;
        int offeringLifetimeMinutes = 30;
        int bayPageSize = 50;
        int monthShortDays = 7;
        int paymentProvider = 1;
        List<Double> userTopUps = new ArrayList<>();
        List<Double> organisationTopUps = new ArrayList<>();
        /** Whole dollars, as models.TopUpLimit holds them. */
        int topUpMinimum;
        int topUpMaximum;
        double cardFeeFixed;
        double cardFeePercent;
        double gstRate;
        String termsUrl;
        int termsVersion;
        String termsText;
        String maintenanceMessage;
        JsonObject appVersion = new JsonObject();
        int osMinimumVersion;
        int osWarnBelowVersion;
        String osUnsupportedMessage;
        String osWarningMessage;
        SimplePay simplePay = new SimplePay();
        String pxPostUsername;
        String pxPostPassword;
        String pxPayUserId;
        String pxPayKey;
    }

    static final class SimplePay {
        String userId;
        String password;
        String entityId;
        String currency;
        String successCode;
        String declineCode;
    }

    static final class Region {
        /** Sent to the app as is (models.Region); "updated" is filled in when absent. */
        JsonObject info = new JsonObject();
        int freeParkingMinutes;
        List<JsonObject> dayBoundaries = new ArrayList<>();
        List<Image> images = new ArrayList<>();
        List<Bay> bays = new ArrayList<>();
        List<Area> areas = new ArrayList<>();
        List<CouponType> couponTypes = new ArrayList<>();
        /** Periods ("yyyy-MM-dd" start and end) that fixed-period coupons are sold for. */
        List<JsonObject> fixedPeriods = new ArrayList<>();

        int id() {
            return info.get("regionId").getAsInt();
        }

        String name() {
            return str(info, "regionName");
        }

        int intInfo(String key) {
            Integer v = integer(info, key);
            return v == null ? 0 : v;
        }
    }

    static final class Image {
        String name;
        int version;
        String colour;
    }

    static final class Bay {
        int id;
        String description;
        double lat;
        double lng;
        boolean mobility;
        String tariff;
        int areaId;
        int penaltyTime;
        int couponTypeId;
        String fontColour;
        String backgroundColour;
    }

    static final class Area {
        int id;
        String name;
        String tariff;
        double lat;
        double lng;
        int bayCount;
        boolean mobility;
        boolean transferable;
        String fontColour;
        String backgroundColour;
        String carparkName;
        String carparkBranch;
        String carparkFontColour;
        String carparkBackgroundColour;
    }

    /** Field names as models.CouponType reads them; limit (coupons on sale at once) is the store's own. */
    static final class CouponType {
        String couponName;
        String couponBranch;
        double couponCost;
        int minPeriod;
        int maxPeriod;
        int incPeriod;
        int onDemandMinPeriod;
        String colour;
        String groupBackgroundColour;
        String couponGroup;
        String startTime;
        String endTime;
        int couponTypeId;
        boolean monthly;
        boolean plateChangeAvailable;
        boolean tradeOnly;
        int regionId;
        int weekly;
        Integer limit;
    }

    static final class Tariff {
        String name;
        int minPeriod;
        int incrementPeriod;
        int maxParking;
        double maxCost;
        int minODPeriod;
        double minODCost;
        List<Step> steps = new ArrayList<>();
        String stepTariffDescription;
        List<TariffPeriod> periods = new ArrayList<>();
    }

    static final class Step {
        @SerializedName("Id") int id;
        @SerializedName("Minutes") int minutes;
        @SerializedName("Tariff") double tariff;
    }

    /** A time-of-day window; days (MONDAY..SUNDAY) limits it to those weekdays. */
    static final class TariffPeriod {
        int id;
        List<String> days;
        String sop;
        String eop;
        double tariff;
        String status = "SUCCESS";
        int maxMinutes;
        String message;
        Integer freeMinutes;
    }

    /** Users and organisations both hold money: available = balance - escrow. */
    static class Account {
        double balance;
        double escrow;
        List<Vehicle> vehicles = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
    }

    static final class User extends Account {
        int id;
        String email;
        String password;
        String firstName;
        String lastName;
        boolean activated = true;
        List<Favourite> favourites = new ArrayList<>();
        transient String activationCode;
    }

    static final class Org extends Account {
        int id;
        String name;
        int jobNotesLevel;
        List<Member> members = new ArrayList<>();
        List<Invite> invites = new ArrayList<>();
    }

    static final class Member {
        String email;
        boolean admin;
        int access;
    }

    static final class Invite {
        int id;
        String email;
        String token;
        String invitedBy;
        int status = 1;
        String date;
    }

    static final class Vehicle {
        String licPlate;
        String nickname;
        List<Integer> tradeRegionIds;
    }

    /** A saved card as the app sees it; number is the gateway's copy of the card, never sent to the app. */
    static final class Card {
        String cardReference;
        String redactCard;
        String note;
        int creditProviderId;
        Integer expiryMonth;
        Integer expiryYear;
        String number;
        String holder;
    }

    static final class Favourite {
        int id;
        int userId;
        int bayAreaId;
        int couponId;
        String licplate;
        int regionId;
        int organisationId;
        int sequence;
        String nickname;
        String paymentType;
        String cardNumber;
        String dpsBillingId;
    }

    // ------------------------------------------------------------------ runtime records

    static final class Session {
        String token;
        User user;
        Instant expires;
    }

    static final class Coupon {
        int id;
        String receipt;
        User user;
        Org org;
        String plate;
        int regionId;
        Integer bayId;
        Integer areaId;
        int couponTypeId;
        Instant start;
        Instant end;
        Instant actualEnd;
        Instant purchased;
        Instant baseStart;
        Instant movedDate;
        boolean onDemand;
        double cost;
        double fee;
        /** Max cost held in the payer's escrow (or on the card) while a start-stop session runs. */
        double held;
        boolean settled = true;
        Integer freeMinutes;
        String extendedRef;
        boolean alreadyExtended;
        String jobNote;
        Double lat;
        Double lng;
        String email;
        Account account;
        Payment payment;
    }

    /** What getApprovedPurchase approved; purchaseParking buys it by offeringId. */
    static final class Offering {
        int id;
        Instant created;
        User user;
        Org org;
        String plate;
        int regionId;
        Integer bayId;
        Integer areaId;
        int couponTypeId;
        Instant start;
        Instant end;
        double netCost;
        boolean onDemand;
        Integer freeMinutes;
        String extendedRef;
        boolean moved;
        boolean bought;
    }

    /** One money movement shown in account history (top-ups). */
    static final class Txn {
        int id;
        String receipt;
        String reference;
        User user;
        Org org;
        Instant date;
        double amount;
        double fee;
        double net;
    }

    /** A card payment or held session at a gateway; approved decides, message is the gateway's text. */
    static final class Payment {
        String id;
        String provider;
        double amount;
        boolean approved;
        boolean pending;
        String code;
        String message;
        String number;
        String holder;
        int expiryMonth;
        int expiryYear;
        boolean saveCard;
        String registrationId;
        boolean used;
        double refunded;
        Map<String, String> extra = new HashMap<>();
    }

    /** What the app reported through AddUserEvent. */
    public static final class UserEvent {
        public Instant received;
        public String userEmail;
        public String authenticationToken;
        public String date;
        public String eventType;
        public String message;
        public String deviceVersion;
    }

    /** An e-mail the server would have sent. */
    public static final class Email {
        public String to;
        public String subject;
        public String body;
    }

    // ------------------------------------------------------------------ state

    final Settings settings;
    final List<JsonObject> countries;
    final List<Region> regions;
    final Map<String, Tariff> tariffs = new HashMap<>();
    final List<User> users;
    final List<Org> orgs;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Integer> failedLogins = new HashMap<>();
    final List<Coupon> coupons = new ArrayList<>();
    final Map<Integer, Offering> offerings = new HashMap<>();
    final List<Txn> txns = new ArrayList<>();
    final Map<String, Payment> payments = new HashMap<>();
    final Map<String, Object> idempotent = new HashMap<>();
    final Map<String, Boolean> uniqueIds = new HashMap<>();
    final String updated;
    private final List<UserEvent> userEvents = new ArrayList<>();
    private final List<Email> outbox = new ArrayList<>();
    private final List<JsonObject> pushSettings = new ArrayList<>();
    private final List<JsonObject> pushMutes = new ArrayList<>();
    private int nextId = 1000;

    /** The server's clock; tests may replace it. */
    public volatile Clock clock = Clock.systemUTC();
    /** Tariff periods and day boundaries are local times of day in this zone (the device's, as in the app). */
    public volatile ZoneId zone = ZoneId.systemDefault();

    private Store(Seed seed) {
        settings = seed.settings;
        countries = seed.countries;
        regions = seed.regions;
        users = seed.users;
        orgs = seed.organisations;
        for (Tariff t : seed.tariffs) {
            tariffs.put(t.name, t);
        }
        updated = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(now());
        for (Region r : regions) {
            for (CouponType ct : r.couponTypes) {
                ct.regionId = r.id();
            }
        }
        for (User u : users) {
            nextId = Math.max(nextId, u.id + 1);
            for (Card c : u.cards) {
                registerCard(c);
            }
        }
        for (Org o : orgs) {
            for (Card c : o.cards) {
                registerCard(c);
            }
        }
    }

    /** Seeded cards are also known to their gateway, so they can be charged. */
    private void registerCard(Card c) {
        Payment p = new Payment();
        p.id = c.cardReference;
        p.provider = c.creditProviderId == 1 ? "SP-REG" : "DPS-BILL";
        p.number = c.number;
        p.holder = c.holder;
        p.expiryMonth = c.expiryMonth == null ? 0 : c.expiryMonth;
        p.expiryYear = c.expiryYear == null ? 0 : c.expiryYear;
        p.approved = true;
        payments.put(p.id, p);
    }

    static Store load(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        return new Store(StubServer.GSON.fromJson(text, Seed.class));
    }

    // ------------------------------------------------------------------ what tests read

    public synchronized List<UserEvent> userEvents() {
        return new ArrayList<>(userEvents);
    }

    public synchronized List<Email> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<JsonObject> pushSettingsReceived() {
        return new ArrayList<>(pushSettings);
    }

    public synchronized List<JsonObject> pushMutesReceived() {
        return new ArrayList<>(pushMutes);
    }

    /** Makes the token expire now, as if its lifetime had run out. */
    public synchronized void expireToken(String token) {
        Session s = sessions.get(token);
        if (s != null) {
            s.expires = now();
        }
    }

    /** Sets a flag of a region's settings (a models.Region field, e.g. couponNestedList), as its operator would. */
    public synchronized void setRegionFlag(int regionId, String name, boolean value) {
        region(regionId).info.addProperty(name, value);
    }

    // ------------------------------------------------------------------ helpers

    Instant now() {
        return clock.instant().truncatedTo(ChronoUnit.SECONDS);
    }

    int newId() {
        return nextId++;
    }

    String newReceipt(String prefix) {
        return prefix + newId();
    }

    private static final DateTimeFormatter COMMS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The app's comms format in GMT, e.g. "2024-05-01 09:30:00". */
    static String comms(Instant i) {
        return i == null ? null : COMMS.withZone(ZoneOffset.UTC).format(i);
    }

    /** Coupon and history dates: comms format plus the trailing character DateHelper strips. */
    static String commsZ(Instant i) {
        return i == null ? null : comms(i) + "Z";
    }

    /**
     * Reads a date the app sent: "yyyy-MM-dd HH:mm:ss" (optionally with a trailing character) or
     * "HH:mm:ss dd-MM-yyyy", in GMT, or in this store's zone when local is set.
     */
    Instant parseDate(String s, boolean local) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String t = s.trim();
        ZoneId z = local ? zone : ZoneOffset.UTC;
        try {
            if (t.length() >= 19 && t.charAt(4) == '-') {
                return LocalDateTime.parse(t.substring(0, 19).replace('T', ' '), COMMS).atZone(z).toInstant();
            }
            if (t.length() >= 19 && t.charAt(2) == ':') {
                return LocalDateTime.parse(t.substring(0, 19), DateTimeFormatter.ofPattern("HH:mm:ss dd-MM-yyyy")).atZone(z).toInstant();
            }
            if (t.length() == 10) {
                return LocalDate.parse(t).atStartOfDay(z).toInstant();
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    Session session(String token) {
        if (token == null) {
            return null;
        }
        Session s = sessions.get(token);
        if (s != null && !s.expires.isAfter(now())) {
            sessions.remove(token);
            return null;
        }
        return s;
    }

    /** The user a token belongs to, or null when it is unknown or expired. */
    User user(String token) {
        Session s = session(token);
        return s == null ? null : s.user;
    }

    User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    Org org(int id) {
        for (Org o : orgs) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    Member member(Org o, User u) {
        if (o == null || u == null) {
            return null;
        }
        for (Member m : o.members) {
            if (m.email.equalsIgnoreCase(u.email)) {
                return m;
            }
        }
        return null;
    }

    List<Org> orgsOf(User u) {
        List<Org> list = new ArrayList<>();
        for (Org o : orgs) {
            if (member(o, u) != null) {
                list.add(o);
            }
        }
        return list;
    }

    Region region(int id) {
        for (Region r : regions) {
            if (r.id() == id) {
                return r;
            }
        }
        return null;
    }

    static String plate(String p) {
        return p == null ? null : p.trim().toUpperCase().replace(" ", "");
    }

    static Vehicle vehicle(Account a, String plate) {
        for (Vehicle v : a.vehicles) {
            if (v.licPlate.equalsIgnoreCase(plate(plate))) {
                return v;
            }
        }
        return null;
    }

    Coupon couponByReceipt(String receipt) {
        for (Coupon c : coupons) {
            if (c.receipt.equals(receipt)) {
                return c;
            }
        }
        return null;
    }

    void mail(String to, String subject, String body) {
        Email e = new Email();
        e.to = to;
        e.subject = subject;
        e.body = body;
        outbox.add(e);
    }

    /** Start-stop sessions that reached their maximum end unstopped are charged what was held. */
    void settle() {
        Instant now = now();
        for (Coupon c : coupons) {
            if (!c.settled && !c.end.isAfter(now)) {
                c.settled = true;
                if (c.account != null) {
                    c.account.escrow = round2(c.account.escrow - c.held);
                    c.account.balance = round2(c.account.balance - c.held);
                }
                c.cost = c.held;
                c.held = 0;
            }
        }
    }

    /** Card fee for a base amount: fixed part plus a percentage. */
    double cardFee(double base) {
        return base <= 0 ? 0 : round2(settings.cardFeeFixed + base * settings.cardFeePercent / 100.0);
    }

    /** The base amount that, with its card fee, makes up the given total. */
    double baseOfTotal(double total) {
        return round2((total - settings.cardFeeFixed) / (1 + settings.cardFeePercent / 100.0));
    }

    static Map<String, Object> cardJson(Card c, Org org) {
        return obj("cardReference", c.cardReference, "redactCard", c.redactCard, "note", c.note,
                "creditProviderId", c.creditProviderId, "organisationId", org == null ? null : org.id,
                "expiryMonth", c.expiryMonth, "expiryYear", c.expiryYear);
    }

    static Card card(Account a, String reference) {
        for (Card c : a.cards) {
            if (c.cardReference.equals(reference)) {
                return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ regions and settings

    List<JsonObject> countries() {
        return countries;
    }

    List<JsonObject> regionList() {
        List<JsonObject> list = new ArrayList<>();
        for (Region r : regions) {
            JsonObject o = r.info.deepCopy();
            if (!o.has("updated")) {
                o.addProperty("updated", updated);
            }
            list.add(o);
        }
        return list;
    }

    List<JsonObject> dayBoundaries(int regionId) {
        Region r = region(regionId);
        return r == null ? Collections.emptyList() : r.dayBoundaries;
    }

    List<Map<String, Object>> regionImageVersions(int regionId) {
        List<Map<String, Object>> list = new ArrayList<>();
        Region r = region(regionId);
        if (r != null) {
            for (Image i : r.images) {
                list.add(obj("fileName", i.name + "_" + regionId + ".png", "version", i.version));
            }
        }
        return list;
    }

    /** The region's background as a PNG drawn from its seed colour, base64 as RegionImage carries it. */
    Object regionImage(int regionId, String fileName) {
        Region r = region(regionId);
        if (r != null) {
            for (Image i : r.images) {
                if ((i.name + "_" + regionId + ".png").equals(fileName)) {
                    BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    Color c = Color.decode(i.colour == null ? "#2A6F97" : i.colour);
                    g.setPaint(new GradientPaint(0, 0, c, 0, 640, c.darker().darker()));
                    g.fillRect(0, 0, 360, 640);
                    g.dispose();
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    try {
                        ImageIO.write(img, "png", png);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return obj("fileName", fileName, "base64File", Base64.getEncoder().encodeToString(png.toByteArray()),
                            "version", i.version);
                }
            }
        }
        return null;
    }

    /** The minimum app version (AppVersion.level); in maintenance an HTTP 503 carrying the message. */
    Object appVersion() {
        if (settings.maintenanceMessage != null) {
            return StubServer.Resp.of(503, "application/json; charset=utf-8",
                    StubServer.GSON.toJson(obj("message", settings.maintenanceMessage, "level", 0)));
        }
        return settings.appVersion;
    }

    /** null (no dialog) on a supported version; a warning, or a hard stop below the minimum. */
    Object osWarning(String platform, int version) {
        if (version < settings.osMinimumVersion) {
            return obj("bypassable", false, "message", settings.osUnsupportedMessage);
        }
        if (version < settings.osWarnBelowVersion) {
            return obj("bypassable", true, "message", settings.osWarningMessage);
        }
        return null;
    }

    /** GetTermsInformation: a CommonConfig whose keyDescription is the terms link and value their version. */
    Object terms(String base) {
        String url = settings.termsUrl != null && settings.termsUrl.startsWith("/") ? base + settings.termsUrl : settings.termsUrl;
        return obj("keyDescription", url, "value", String.valueOf(settings.termsVersion));
    }

    Object termsPage() {
        return StubServer.Resp.of(200, "text/html; charset=utf-8", "<html><body><h3>Terms and conditions</h3><p>Version "
                + settings.termsVersion + ".</p><p>" + StubServer.html(settings.termsText) + "</p></body></html>");
    }

    Object activePaymentProvider() {
        return obj("id", settings.paymentProvider);
    }

    Object topUpList(boolean userOnly) {
        return obj("topUpList", userOnly ? settings.userTopUps : settings.organisationTopUps);
    }

    Object topUpLimit() {
        return obj("minimum", settings.topUpMinimum, "maximum", settings.topUpMaximum);
    }

    Object uniqueId() {
        String id = UUID.randomUUID().toString();
        uniqueIds.put(id, false);
        return obj("uniqueId", id);
    }

    // ------------------------------------------------------------------ accounts

    Object register(JsonObject body, String base) {
        JsonObject u = child(body, "user");
        String email = str(u, "emailAddress");
        String password = str(u, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return result(Gen.INVALID_PARAMETER, "An e-mail address and a password are required.");
        }
        if (userByEmail(email) != null) {
            return result(Gen.USER_EXISTS, "An account already exists for " + email.trim() + ".");
        }
        User user = new User();
        user.id = newId();
        user.email = email.trim();
        user.password = password;
        user.firstName = str(u, "firstName");
        user.lastName = str(u, "lastName");
        user.activated = settings.activateOnRegister;
        users.add(user);
        if (user.activated) {
            mail(user.email, "Welcome", "Your account is ready. You can log in now.");
        } else {
            user.activationCode = UUID.randomUUID().toString();
            mail(user.email, "Activate your account", base + "/activate?email=" + user.email + "&code=" + user.activationCode);
        }
        return result(Gen.SUCCESS, null);
    }

    Object activate(String email, String code) {
        User u = userByEmail(email);
        boolean ok = u != null && (u.activated || (u.activationCode != null && u.activationCode.equals(code)));
        if (ok) {
            u.activated = true;
        }
        return StubServer.Resp.of(ok ? 200 : 400, "text/html; charset=utf-8",
                "<html><body><p>" + (ok ? "Account activated." : "Activation link not valid.") + "</p></body></html>");
    }

    Object login(JsonObject body) {
        JsonObject u = child(body, "user");
        String email = str(u, "emailAddress");
        String password = str(u, "password");
        User user = userByEmail(email);
        String key = email == null ? "" : email.trim().toLowerCase();
        int failed = failedLogins.getOrDefault(key, 0);
        if (user == null) {
            failedLogins.put(key, failed + 1);
            Map<String, Object> m = result(Gen.UNKNOWN_USER, "No account for this e-mail address.");
            m.put("attemptAccount", Math.max(0, settings.maxLoginAttempts - failed - 1));
            return m;
        }
        if (failed >= settings.maxLoginAttempts) {
            return result(Gen.LOCKOUT, "Account locked after too many incorrect passwords.");
        }
        if (!user.password.equals(password)) {
            failedLogins.put(key, failed + 1);
            if (failed + 1 >= settings.maxLoginAttempts) {
                return result(Gen.LOCKOUT, "Account locked after too many incorrect passwords.");
            }
            Map<String, Object> m = result(Gen.WRONG_PASSWORD, "Incorrect password.");
            m.put("attemptAccount", settings.maxLoginAttempts - failed - 1);
            return m;
        }
        if (!user.activated) {
            return result(Gen.UNVALIDATED, "Account not activated.");
        }
        failedLogins.remove(key);
        Session s = new Session();
        s.token = UUID.randomUUID().toString();
        s.user = user;
        s.expires = now().plus(settings.tokenLifetimeMinutes, ChronoUnit.MINUTES);
        sessions.put(s.token, s);
        Map<String, Object> m = result(Gen.SUCCESS, null);
        m.put("authenticationToken", s.token);
        m.put("balance", money(user.balance));
        m.put("escrow", money(user.escrow));
        m.put("firstName", user.firstName);
        m.put("lastName", user.lastName);
        m.put("emailAddress", user.email);
        return m;
    }

    /** With a password: resend the activation e-mail. Without: reset, which unlocks the account. */
    Object emailPassword(JsonObject body, String base) {
        JsonObject u = child(body, "user");
        String email = str(u, "emailAddress");
        User user = userByEmail(email);
        if (user == null) {
            return result(Gen.UNKNOWN_USER, "No account for " + email + ".");
        }
        if (str(u, "password") != null) {
            if (user.activated) {
                return result(Gen.SUCCESS, "Account already activated.");
            }
            if (user.activationCode == null) {
                user.activationCode = UUID.randomUUID().toString();
            }
            mail(user.email, "Activate your account", base + "/activate?email=" + user.email + "&code=" + user.activationCode);
            return result(Gen.SUCCESS, null);
        }
        failedLogins.remove(user.email.toLowerCase());
        mail(user.email, "Password reset", "Your account has been unlocked. Log in with your password, or change it in Settings.");
        return result(Gen.SUCCESS, null);
    }

    Object editUser(JsonObject body) {
        User user = user(str(body, "authenticationToken"));
        if (user == null || !user.password.equals(str(body, "password"))) {
            return result(Gen.INVALID_AUTH_TOKEN, "Invalid password or session.");
        }
        JsonObject u = child(body, "user");
        String email = str(u, "emailAddress");
        if (email != null && !email.trim().isEmpty() && !email.trim().equalsIgnoreCase(user.email)) {
            if (userByEmail(email) != null) {
                return result(Gen.USER_EXISTS, email.trim() + " is already in use.");
            }
            user.email = email.trim();
        }
        if (str(u, "firstName") != null) {
            user.firstName = str(u, "firstName");
        }
        if (str(u, "lastName") != null) {
            user.lastName = str(u, "lastName");
        }
        if (str(u, "password") != null && !str(u, "password").isEmpty()) {
            user.password = str(u, "password");
        }
        return result(Gen.SUCCESS, null);
    }

    Object logout(JsonObject body) {
        String token = str(body, "authenticationToken");
        if (token != null) {
            sessions.remove(token);
        }
        return result(Gen.SUCCESS, null);
    }

    Object userDetails(String token) {
        User u = user(token);
        if (u == null) {
            return obj("status", status(Gen.INVALID_AUTH_TOKEN));
        }
        List<Object> cards = new ArrayList<>();
        for (Card c : u.cards) {
            cards.add(cardJson(c, null));
        }
        return obj("emailAddress", u.email, "firstName", u.firstName, "lastName", u.lastName,
                "balance", u.balance, "escrow", u.escrow, "userCards", cards, "status", status(Gen.SUCCESS));
    }

    Object addUserEvent(JsonObject body) {
        UserEvent e = new UserEvent();
        e.received = now();
        e.authenticationToken = str(body, "authenticationToken");
        User u = user(e.authenticationToken);
        e.userEmail = u == null ? null : u.email;
        e.date = str(body, "date");
        e.eventType = str(body, "eventType");
        e.message = str(body, "message");
        e.deviceVersion = str(body, "deviceVersion");
        userEvents.add(e);
        return status(Gen.SUCCESS);
    }

    Object pushSettings(JsonObject body) {
        if (user(str(body, "authenticationToken")) == null) {
            return status(Gen.INVALID_AUTH_TOKEN);
        }
        pushSettings.add(body);
        return status(Gen.SUCCESS);
    }

    Object pushMute(JsonObject body) {
        if (user(str(body, "authenticationToken")) == null) {
            return status(Gen.INVALID_AUTH_TOKEN);
        }
        if (couponByReceipt(str(body, "receipt")) == null) {
            return status(Gen.RECEIPT_UNKNOWN);
        }
        pushMutes.add(body);
        return status(Gen.SUCCESS);
    }

    Object emailReceipt(JsonObject body) {
        Coupon c = couponByReceipt(str(body, "receipt"));
        Txn t = null;
        for (Txn x : txns) {
            if (x.receipt.equals(str(body, "receipt"))) {
                t = x;
            }
        }
        String to = str(body, "email");
        if (to == null || (c == null && t == null)) {
            return status(Gen.RECEIPT_UNKNOWN);
        }
        mail(to, "Receipt " + str(body, "receipt"), c != null
                ? "Parking for " + c.plate + " from " + comms(c.start) + " to " + comms(c.actualEnd != null ? c.actualEnd : c.end) + " GMT: $" + money(c.cost + c.fee)
                : "Top-up of $" + money(t.net) + " (fee $" + money(t.fee) + ") on " + comms(t.date) + " GMT");
        return status(Gen.SUCCESS);
    }

    // ------------------------------------------------------------------ vehicles

    /** The account a vehicle call works on: the organisation named (admins only) or the user. */
    private Account vehicleOwner(User u, JsonObject body) {
        Integer orgId = integer(body, "organisationId");
        if (orgId == null || orgId == 0) {
            return u;
        }
        Org o = org(orgId);
        Member m = member(o, u);
        return m != null && m.admin ? o : null;
    }

    Object addVehicle(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        if (u == null) {
            return result(Gen.INVALID_AUTH_TOKEN, "Session expired.");
        }
        Account owner = vehicleOwner(u, body);
        JsonObject v = child(body, "reqdVehicle");
        String plate = plate(str(v, "licPlate"));
        if (owner == null || plate == null || plate.isEmpty()) {
            return result(Gen.INVALID_PARAMETER, "A vehicle registration is required.");
        }
        if (vehicle(owner, plate) != null) {
            return result(Gen.INVALID_PARAMETER, plate + " is already in your vehicles.");
        }
        Vehicle nv = new Vehicle();
        nv.licPlate = plate;
        nv.nickname = str(v, "nickname");
        owner.vehicles.add(nv);
        return result(Gen.SUCCESS, null);
    }

    Object editVehicle(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        if (u == null) {
            return result(Gen.INVALID_AUTH_TOKEN, "Session expired.");
        }
        Account owner = vehicleOwner(u, body);
        Vehicle v = owner == null ? null : vehicle(owner, str(child(body, "reqdVehicle"), "licPlate"));
        if (v == null) {
            return result(Gen.VEHICLE_NOT_FOUND, "Vehicle not found.");
        }
        v.nickname = str(child(body, "reqdVehicle"), "nickname");
        return result(Gen.SUCCESS, null);
    }

    Object deleteVehicle(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        if (u == null) {
            return result(Gen.INVALID_AUTH_TOKEN, "Session expired.");
        }
        Account owner = vehicleOwner(u, body);
        Vehicle v = owner == null ? null : vehicle(owner, str(child(body, "reqdVehicle"), "licPlate"));
        if (v == null) {
            return result(Gen.VEHICLE_NOT_FOUND, "Vehicle not found.");
        }
        owner.vehicles.remove(v);
        return result(Gen.SUCCESS, null);
    }

    /** The user's vehicles, then those of each organisation the user belongs to. */
    Object vehicleList(String token) {
        User u = user(token);
        List<Object> list = new ArrayList<>();
        if (u == null) {
            return list;
        }
        for (Vehicle v : u.vehicles) {
            list.add(obj("licPlate", v.licPlate, "nickname", v.nickname, "organisationId", 0, "tradeRegionIds", v.tradeRegionIds));
        }
        for (Org o : orgsOf(u)) {
            for (Vehicle v : o.vehicles) {
                list.add(obj("licPlate", v.licPlate, "nickname", v.nickname, "organisationId", o.id,
                        "organisationName", o.name, "tradeRegionIds", v.tradeRegionIds, "jobNotesLevel", o.jobNotesLevel));
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ cards

    /** SaveCreditCard: the card must be registered at the gateway; the reply is a bare Status. */
    Object saveCard(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        if (u == null) {
            return status(Gen.INVALID_AUTH_TOKEN);
        }
        JsonObject c = child(body, "creditCard");
        String ref = str(c, "cardReference");
        Payment reg = ref == null ? null : payments.get(ref);
        if (reg == null || !"SP-REG".equals(reg.provider)) {
            return status(Gen.CREDIT_CARD_NOT_FOUND);
        }
        Integer orgId = integer(body, "organisationId");
        Account owner = orgId == null || orgId == 0 ? u : org(orgId);
        if (owner == null) {
            return status(Gen.INVALID_PARAMETER);
        }
        addCard(owner, ref, str(c, "redactCard"), str(c, "note"), 1, integer(c, "expiryMonth"), integer(c, "expiryYear"), reg);
        return status(Gen.SUCCESS);
    }

    void addCard(Account owner, String ref, String redact, String note, int provider, Integer month, Integer year, Payment gatewayCard) {
        if (card(owner, ref) != null) {
            return;
        }
        Card card = new Card();
        card.cardReference = ref;
        card.redactCard = redact;
        card.note = note;
        card.creditProviderId = provider;
        card.expiryMonth = month != null ? month : gatewayCard.expiryMonth;
        card.expiryYear = year != null ? year : gatewayCard.expiryYear;
        card.number = gatewayCard.number;
        card.holder = gatewayCard.holder;
        owner.cards.add(card);
    }

    Object deleteCard(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        if (u == null) {
            return result(Gen.INVALID_AUTH_TOKEN, "Session expired.");
        }
        Integer orgId = integer(body, "organisationId");
        Account owner = u;
        if (orgId != null && orgId != 0) {
            Member m = member(org(orgId), u);
            owner = m != null && m.admin ? org(orgId) : null;
        }
        Card c = owner == null ? null : card(owner, str(body, "cardReference"));
        if (c == null) {
            return result(Gen.CREDIT_CARD_NOT_FOUND, "Card not found.");
        }
        owner.cards.remove(c);
        return result(Gen.SUCCESS, null);
    }

    // ------------------------------------------------------------------ organisations

    Map<String, Object> orgJson(Org o, User u) {
        List<Object> cards = new ArrayList<>();
        for (Card c : o.cards) {
            cards.add(cardJson(c, o));
        }
        Member m = member(o, u);
        return obj("organisationName", o.name, "id", o.id, "balance", o.balance, "escrow", o.escrow,
                "savedCards", cards, "adminUser", m != null && m.admin, "jobNotesLevel", o.jobNotesLevel);
    }

    Object organisations(String token) {
        User u = user(token);
        List<Object> list = new ArrayList<>();
        if (u != null) {
            for (Org o : orgsOf(u)) {
                list.add(orgJson(o, u));
            }
        }
        return list;
    }

    /** requiredAccessStatus 2 leaves the organisation (refused for its last admin); others are recorded. */
    Object changeUserAccess(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        if (u == null) {
            return result(Gen.INVALID_AUTH_TOKEN, "Session expired.");
        }
        Integer orgId = integer(body, "organisationId");
        Org o = orgId == null ? null : org(orgId);
        Member m = member(o, u);
        if (m == null) {
            return result(Gen.INVALID_PARAMETER, "You are not a member of this organisation.");
        }
        Integer access = integer(body, "requiredAccessStatus");
        if (access != null && access == 2) {
            int admins = 0;
            for (Member x : o.members) {
                if (x.admin) {
                    admins++;
                }
            }
            if (m.admin && admins == 1) {
                return result(Gen.ORG_LAST_ADMIN, "You are the last administrator of " + o.name + ".");
            }
            o.members.remove(m);
        } else if (access != null) {
            m.access = access;
        }
        return result(Gen.SUCCESS, null);
    }

    Object pendingInvites(String token) {
        User u = user(token);
        List<Object> list = new ArrayList<>();
        if (u == null) {
            return list;
        }
        for (Org o : orgs) {
            for (Invite i : o.invites) {
                if (i.status == 1 && i.email.equalsIgnoreCase(u.email)) {
                    User from = userByEmail(i.invitedBy);
                    list.add(obj("id", i.id, "status", i.status, "inviteDate", i.date, "token", i.token,
                            "invitingUserId", from == null ? 0 : from.id, "organisationId", o.id, "organisationName", o.name));
                }
            }
        }
        return list;
    }

    /** status 2 accepts (the user joins), 3 declines (OrgUtils.INVITE_ACCEPT / INVITE_REJECT). */
    Object rsvp(String token, String inviteToken, int answer) {
        User u = user(token);
        if (u == null) {
            return status(Gen.INVALID_AUTH_TOKEN);
        }
        for (Org o : orgs) {
            for (Invite i : o.invites) {
                if (i.token.equals(inviteToken) && i.email.equalsIgnoreCase(u.email) && i.status == 1) {
                    if (answer != 2 && answer != 3) {
                        return status(Gen.INVALID_PARAMETER);
                    }
                    i.status = answer;
                    if (answer == 2 && member(o, u) == null) {
                        Member m = new Member();
                        m.email = u.email;
                        o.members.add(m);
                    }
                    return status(Gen.SUCCESS);
                }
            }
        }
        return status(Gen.NO_RESULT);
    }

    // ------------------------------------------------------------------ favourites

    Favourite favourite(User u, int id) {
        for (Favourite f : u.favourites) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    Object editFavourite(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        Gen g;
        if (u == null) {
            g = Gen.INVALID_AUTH_TOKEN;
        } else {
            JsonObject f = child(body, "userFavorite");
            Integer id = integer(f, "id");
            Favourite fav = id == null ? null : favourite(u, id);
            if (fav == null) {
                g = Gen.NO_RESULT;
            } else {
                fav.nickname = str(f, "nickname");
                g = Gen.SUCCESS;
            }
        }
        return obj("EditUserFavoriteResult", obj("status", status(g)));
    }

    Object reorderFavourites(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        if (u == null) {
            return status(Gen.INVALID_AUTH_TOKEN);
        }
        JsonElement list = body.get("userFavorites");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                Integer id = integer(e.getAsJsonObject(), "id");
                Integer seq = integer(e.getAsJsonObject(), "sequence");
                Favourite f = id == null ? null : favourite(u, id);
                if (f != null && seq != null) {
                    f.sequence = seq;
                }
            }
        }
        u.favourites.sort(Comparator.comparingInt(f -> f.sequence));
        return status(Gen.SUCCESS);
    }

    Object removeFavourite(JsonObject body) {
        User u = user(str(body, "authenticationToken"));
        if (u == null) {
            return status(Gen.INVALID_AUTH_TOKEN);
        }
        Integer id = integer(body, "favoriteId");
        Favourite f = id == null ? null : favourite(u, id);
        if (f == null) {
            return status(Gen.NO_RESULT);
        }
        u.favourites.remove(f);
        return status(Gen.SUCCESS);
    }

    // ------------------------------------------------------------------ account history

    /** Top-ups of the user (orgId null) or of an organisation the user administers, in a local date range. */
    Object accountHistory(String token, Integer orgId, String startDate, String endDate) {
        User u = user(token);
        Org o = orgId == null ? null : org(orgId);
        if (u == null || (orgId != null && (o == null || member(o, u) == null || !member(o, u).admin))) {
            return obj("transactions", new ArrayList<>(), "organisationId", orgId == null ? 0 : orgId, "account", 0);
        }
        Instant from = parseDate(startDate, true);
        Instant to = parseDate(endDate, true);
        List<Object> list = new ArrayList<>();
        for (Txn t : txns) {
            boolean mine = o != null ? t.org == o : t.user == u && t.org == null;
            if (mine && (from == null || !t.date.isBefore(from)) && (to == null || !t.date.isAfter(to))) {
                double gst = settings.gstRate <= 0 ? 0 : round2(t.fee - t.fee / (1 + settings.gstRate));
                list.add(obj("userId", t.user == null ? 0 : t.user.id,
                        "userName", t.user == null ? null : (t.user.firstName + " " + t.user.lastName).trim(),
                        "receipt", t.receipt, "transactionReference", t.reference, "purchaseDate", commsZ(t.date),
                        "amount", money(t.amount), "transactionFee", money(t.fee), "netAmount", money(t.net),
                        "pending", false, "generatedInvoiceId", t.id, "gstCost", gst,
                        "localExpiryDate", null, "organisationId", o == null ? 0 : o.id,
                        "organisationName", o == null ? null : o.name));
            }
        }
        Collections.reverse(list);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("transactions", list);
        m.put("organisationId", o == null ? 0 : o.id);
        m.put("organisationName", o == null ? null : o.name);
        m.put("account", o == null ? u.id : o.id);
        return m;
    }

    /** Adds a top-up to an account and to its history. */
    Txn credit(User u, Org o, double charged, double fee, String reference) {
        Account a = o != null ? o : u;
        double net = round2(charged - fee);
        a.balance = round2(a.balance + net);
        Txn t = new Txn();
        t.id = newId();
        t.receipt = "T" + t.id;
        t.reference = reference;
        t.user = u;
        t.org = o;
        t.date = now();
        t.amount = charged;
        t.fee = fee;
        t.net = net;
        txns.add(t);
        return t;
    }
}
