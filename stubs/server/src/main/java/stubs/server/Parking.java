// Stand-in for the app's own server (not served here): bays, areas and coupon types, costs worked
// out from the tariff periods the way models/RecursiveCostCalculation.kt does, approved purchases,
// purchases that become coupons, extension, start-stop termination with its refund, one-click
// purchases from favourites, current parking, history and occupancy.
package stubs.server;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.Store.Account;
import stubs.server.Store.Area;
import stubs.server.Store.Bay;
import stubs.server.Store.Coupon;
import stubs.server.Store.CouponType;
import stubs.server.Store.Favourite;
import stubs.server.Store.Offering;
import stubs.server.Store.Org;
import stubs.server.Store.Region;
import stubs.server.Store.Tariff;
import stubs.server.Store.TariffPeriod;
import stubs.server.Store.User;
import stubs.server.StubServer.Gen;
import stubs.server.StubServer.Period;
import stubs.server.StubServer.Start;

import static stubs.server.StubServer.bool;
import static stubs.server.StubServer.child;
import static stubs.server.StubServer.integer;
import static stubs.server.StubServer.money;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.round2;
import static stubs.server.StubServer.status;
import static stubs.server.StubServer.str;

final class Parking {

    private final Store s;
    private final Gateways gateways;

    Parking(Store s, Gateways gateways) {
        this.s = s;
        this.gateways = gateways;
    }

    // ------------------------------------------------------------------ locations and periods

    /** A bay or an area with its region and tariff. */
    static final class Loc {
        Region region;
        Bay bay;
        Area area;
        Tariff tariff;

        int id() {
            return bay != null ? bay.id : area.id;
        }

        String kind() {
            return bay != null ? "Bay" : "Area";
        }

        String name() {
            return bay != null ? "Bay " + bay.description : area.name;
        }
    }

    /** Bays first, then areas: both share the id the app sends as userBayId. */
    Loc loc(int regionId, int id) {
        Region r = s.region(regionId);
        if (r == null) {
            return null;
        }
        Loc l = new Loc();
        l.region = r;
        for (Bay b : r.bays) {
            if (b.id == id) {
                l.bay = b;
                l.tariff = s.tariffs.get(b.tariff);
                return l;
            }
        }
        for (Area a : r.areas) {
            if (a.id == id) {
                l.area = a;
                l.tariff = s.tariffs.get(a.tariff);
                return l;
            }
        }
        return null;
    }

    Loc locOf(Coupon c) {
        return c.bayId != null ? loc(c.regionId, c.bayId) : c.areaId != null ? loc(c.regionId, c.areaId) : null;
    }

    CouponType couponType(Region r, int id) {
        if (r != null) {
            for (CouponType ct : r.couponTypes) {
                if (ct.couponTypeId == id) {
                    return ct;
                }
            }
        }
        return null;
    }

    /** One tariff period placed on a date. */
    static final class P {
        TariffPeriod src;
        ZonedDateTime sop;
        ZonedDateTime eop;
        Period status;
    }

    /** The periods that apply on a date, ordered by start (ParkingPeriod.compareTo). */
    List<P> periodsOn(Tariff t, LocalDate d) {
        List<P> list = new ArrayList<>();
        for (TariffPeriod tp : t.periods) {
            if (tp.days == null || tp.days.contains(d.getDayOfWeek().name())) {
                P p = new P();
                p.src = tp;
                p.sop = d.atTime(LocalTime.parse(tp.sop)).atZone(s.zone);
                p.eop = d.atTime(LocalTime.parse(tp.eop)).atZone(s.zone);
                p.status = Period.valueOf(tp.status);
                list.add(p);
            }
        }
        list.sort(Comparator.comparing(p -> p.sop));
        return list;
    }

    /** ParkingPeriod.timeInPeriod: start inclusive, end exclusive. */
    static P activeAt(List<P> ps, ZonedDateTime t) {
        for (P p : ps) {
            if (!t.isBefore(p.sop) && t.isBefore(p.eop)) {
                return p;
            }
        }
        return null;
    }

    /** ParkingPeriod.isNotParkable: free parking counts as not parkable, no payment is taken. */
    static boolean parkable(P p) {
        return p.status != Period.NO_PARKING && p.status != Period.CLEARWAY && p.status != Period.BUSSTOP
                && p.status != Period.FREE_PARKING;
    }

    /** TimeHelper.getMinutesDiff: whole minutes, rounded up. */
    static int minutes(ZonedDateTime a, ZonedDateTime b) {
        return (int) Math.ceil(Duration.between(a, b).toMillis() / 60000.0);
    }

    static int minutes(Instant a, Instant b) {
        return (int) Math.ceil(Duration.between(a, b).toMillis() / 60000.0);
    }

    /** Minutes from start until the run of parkable periods it is in ends. */
    static int minutesToEod(List<P> ps, P cur, ZonedDateTime start) {
        ZonedDateTime end = cur.eop;
        for (P p : ps) {
            if (p.sop.isAfter(cur.sop) && !p.sop.isAfter(end)) {
                if (!parkable(p)) {
                    break;
                }
                if (p.eop.isAfter(end)) {
                    end = p.eop;
                }
            }
        }
        return minutes(start, end);
    }

    // ------------------------------------------------------------------ cost

    /**
     * calculateRawParkingCost: walk the periods from the one active at the start (else the first
     * of the day), taking at most what is left of each (measured from the original start), merge
     * neighbours of equal tariff, align the last span to the increment, and charge tariff per hour.
     */
    double rawCost(Tariff t, ZonedDateTime start, boolean align, int duration) {
        List<P> ps = periodsOn(t, start.toLocalDate());
        P cur = activeAt(ps, start);
        if (cur == null && !ps.isEmpty()) {
            cur = ps.get(0);
        }
        List<double[]> spans = new ArrayList<>();
        int remaining = duration;
        while (remaining > 0 && cur != null && parkable(cur)) {
            ZonedDateTime from = start.isBefore(cur.sop) ? cur.sop : start;
            int inPeriod = Math.min(remaining, minutes(from, cur.eop));
            if (!spans.isEmpty() && spans.get(spans.size() - 1)[0] == cur.src.tariff) {
                spans.get(spans.size() - 1)[1] += inPeriod;
            } else {
                spans.add(new double[]{cur.src.tariff, inPeriod});
            }
            remaining -= inPeriod;
            int i = ps.indexOf(cur);
            cur = i + 1 < ps.size() ? ps.get(i + 1) : null;
        }
        if (align && !spans.isEmpty() && t.incrementPeriod > 0) {
            double[] last = spans.get(spans.size() - 1);
            int rem = (int) last[1] % t.incrementPeriod;
            if (rem != 0) {
                last[1] += t.incrementPeriod - rem;
            }
        }
        double sum = 0;
        for (double[] span : spans) {
            sum += span[1] * (span[0] / 60.0);
        }
        return sum;
    }

    /**
     * parkingCostAt: the raw cost, raised to the minimum on-demand cost when asked, then capped at
     * maxCost when that is positive. A step tariff charges the first step that covers the duration.
     */
    double cost(Tariff t, ZonedDateTime start, int duration, boolean align, boolean applyMinimum) {
        if (duration <= 0) {
            return 0;
        }
        double c;
        if (t.steps != null && t.steps.size() > 1) {
            List<Store.Step> steps = new ArrayList<>(t.steps);
            steps.sort(Comparator.comparingInt(x -> x.minutes));
            c = steps.get(steps.size() - 1).tariff;
            for (Store.Step step : steps) {
                if (step.minutes >= duration) {
                    c = step.tariff;
                    break;
                }
            }
        } else {
            c = rawCost(t, start, align, duration);
        }
        if (applyMinimum) {
            c = Math.max(c, t.minODCost);
        }
        if (t.maxCost > 0) {
            c = Math.min(c, t.maxCost);
        }
        return round2(c);
    }

    /** Free minutes of the starting period (regions with freeMinutesType set, first purchase of a chain) come off the front. */
    int freeMinutes(Loc l, P cur, int want, boolean firstInChain) {
        if (!firstInChain || l.region.intInfo("freeMinutesType") == 0 || cur.src.freeMinutes == null) {
            return 0;
        }
        return Math.max(0, Math.min(cur.src.freeMinutes, want));
    }

    double quote(Loc l, ZonedDateTime start, int want, int free, boolean onDemand) {
        return cost(l.tariff, start.plusMinutes(free), want - free, true, onDemand);
    }

    // ------------------------------------------------------------------ listings

    Map<String, Object> bayJson(Region r, Bay b) {
        Tariff t = s.tariffs.get(b.tariff);
        List<P> ps = periodsOn(t, s.now().atZone(s.zone).toLocalDate());
        DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss");
        return obj("bayid", b.id, "baydescription", b.description, "lat", b.lat, "lng", b.lng, "mobility", b.mobility,
                "maxperiod", t.maxParking, "penaltyTime", b.penaltyTime, "coupontypeid", b.couponTypeId,
                "sod", ps.isEmpty() ? "00:00:00" : hms.format(ps.get(0).sop),
                "eod", ps.isEmpty() ? "00:00:00" : hms.format(ps.get(ps.size() - 1).eop),
                "fontColour", b.fontColour, "backgroundColour", b.backgroundColour);
    }

    /** One page of bays after the bay id maxrecdCode (all from the start when it is absent). */
    Object bayList(int regionId, String maxrecdCode) {
        List<Object> page = new ArrayList<>();
        Region r = s.region(regionId);
        if (r == null) {
            return page;
        }
        int after = maxrecdCode == null || maxrecdCode.isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(maxrecdCode.trim());
        List<Bay> bays = new ArrayList<>(r.bays);
        bays.sort(Comparator.comparingInt(b -> b.id));
        for (Bay b : bays) {
            if (b.id > after && page.size() < s.settings.bayPageSize) {
                page.add(bayJson(r, b));
            }
        }
        return page;
    }

    /** The region's areas; with prevAreaId, the areas a vehicle could move to from that one. */
    Object areaList(int regionId, String prevAreaId) {
        List<Object> list = new ArrayList<>();
        Region r = s.region(regionId);
        if (r == null) {
            return list;
        }
        for (Area a : r.areas) {
            if (prevAreaId == null || !prevAreaId.equals(String.valueOf(a.id))) {
                list.add(obj("id", a.id, "name", a.name, "fontColour", a.fontColour, "backgroundColour", a.backgroundColour,
                        "carparkName", a.carparkName, "carparkBranch", a.carparkBranch,
                        "carparkFontColour", a.carparkFontColour, "carparkBackgroundColour", a.carparkBackgroundColour));
            }
        }
        return list;
    }

    /** Bay or ParkingArea details with today's periods, as models.ParkingLocation reads them. */
    Object locationDetails(int regionId, int id, boolean bay) {
        Loc l = loc(regionId, id);
        if (l == null || (l.bay != null) != bay) {
            return obj("id", id, "status", status(Gen.INVALID_PARAMETER), "periods", new ArrayList<>());
        }
        Tariff t = l.tariff;
        boolean free = l.region.intInfo("freeMinutesType") != 0;
        List<Object> periods = new ArrayList<>();
        for (P p : periodsOn(t, s.now().atZone(s.zone).toLocalDate())) {
            periods.add(obj("id", p.src.id, "sop", p.src.sop, "eop", p.src.eop, "tariff", p.src.tariff,
                    "freeMinutes", free ? p.src.freeMinutes : null, "status", status(Gen.SUCCESS, Start.SUCCESS, p.status),
                    "maxMinutes", p.src.maxMinutes, "message", p.src.message));
        }
        List<Object> steps = new ArrayList<>();
        for (Store.Step st : t.steps) {
            steps.add(obj("Id", st.id, "Minutes", st.minutes, "Tariff", st.tariff));
        }
        return obj("id", l.id(), "name", l.bay != null ? l.bay.description : l.area.name, "status", status(Gen.SUCCESS),
                "minPeriod", t.minPeriod, "incrementPeriod", t.incrementPeriod, "maxParking", t.maxParking,
                "maxCost", t.maxCost, "minODPeriod", t.minODPeriod, "minODCost", t.minODCost, "periods", periods,
                "mobility", l.bay != null ? l.bay.mobility : l.area.mobility,
                "transferable", l.area != null && l.area.transferable,
                "tariffSteps", steps, "stepTariffDescription", t.stepTariffDescription);
    }

    Object couponTypes(int regionId, boolean hourlyRate, boolean tradeOnly) {
        List<CouponType> list = new ArrayList<>();
        Region r = s.region(regionId);
        if (r != null && !hourlyRate) {
            for (CouponType ct : r.couponTypes) {
                if (!tradeOnly || ct.tradeOnly) {
                    list.add(ct);
                }
            }
        }
        return list;
    }

    static Instant effectiveEnd(Coupon c) {
        return c.actualEnd != null ? c.actualEnd : c.end;
    }

    boolean active(Coupon c, Instant at) {
        return !c.start.isAfter(at) && effectiveEnd(c).isAfter(at);
    }

    /** Per area: its bays taken now by coupons on the area or on bays inside it. */
    Object occupancy(int regionId) {
        List<Object> lots = new ArrayList<>();
        Region r = s.region(regionId);
        if (r == null) {
            return obj("occupancies", lots, "status", status(Gen.INVALID_PARAMETER));
        }
        Instant now = s.now();
        for (Area a : r.areas) {
            List<String> plates = new ArrayList<>();
            for (Coupon c : s.coupons) {
                boolean here = c.regionId == regionId && (a.id == (c.areaId == null ? -1 : c.areaId)
                        || c.bayId != null && loc(regionId, c.bayId) != null && loc(regionId, c.bayId).bay.areaId == a.id);
                if (here && active(c, now) && !plates.contains(c.plate)) {
                    plates.add(c.plate);
                }
            }
            int occupied = Math.min(a.bayCount, plates.size());
            lots.add(obj("id", a.id, "latitude", String.valueOf(a.lat), "longitude", String.valueOf(a.lng),
                    "bayCount", a.bayCount, "bayType", a.mobility ? "Mobility" : "Standard",
                    "occupied", occupied, "vacant", a.bayCount - occupied, "status", 0));
        }
        return obj("occupancies", lots, "status", status(Gen.SUCCESS));
    }

    // ------------------------------------------------------------------ coupons as the app reads them

    Map<String, Object> couponJson(Coupon c, Start start) {
        Loc l = locOf(c);
        Region r = s.region(c.regionId);
        CouponType ct = couponType(r, c.couponTypeId);
        return obj("startDate", Store.commsZ(c.start), "id", c.id, "endDate", Store.commsZ(c.end), "licPlate", c.plate,
                "cost", money(c.cost), "areaNumber", c.areaId == null ? 0 : c.areaId,
                "areaDescription", l != null && l.area != null ? l.area.name : null,
                "bayNumber", c.bayId == null ? 0 : c.bayId, "bayDescription", l != null && l.bay != null ? l.bay.description : null,
                "couponTypeId", c.couponTypeId, "receipt", c.receipt, "couponName", ct == null ? null : ct.couponName,
                "registeredPurchase", c.user != null, "alreadyExtended", c.alreadyExtended, "onDemand", c.onDemand,
                "timeSlot", c.couponTypeId == 0 ? 1 : 0, "subTotal", c.cost, "status", status(Gen.SUCCESS, start, Period.SUCCESS),
                "extendedRef", c.extendedRef, "actualCost", c.cost, "organisationId", c.org == null ? 0 : c.org.id,
                "latitude", c.lat, "longitude", c.lng, "jobNote", c.jobNote, "regionId", c.regionId, "isManualTimer", false,
                "actualEndDate", c.settled ? Store.commsZ(effectiveEnd(c)) : null, "regionName", r == null ? null : r.name(),
                "baseStartDate", Store.commsZ(c.baseStart), "movedDate", Store.commsZ(c.movedDate),
                "freeMinutes", c.freeMinutes, "purchaseDate", Store.commsZ(c.purchased));
    }

    static Map<String, Object> couponStatus(Gen g, Start st, String message) {
        return obj("status", status(g, st, Period.SUCCESS), "message", message);
    }

    boolean owns(User u, Coupon c) {
        return u != null && (c.user == u || c.org != null && s.member(c.org, u) != null);
    }

    /** Coupons of the user not ended more than a day ago (the app keeps them that long). */
    Object currentCoupons(String token, int regionId) {
        User u = s.user(token);
        List<Object> list = new ArrayList<>();
        if (u == null) {
            list.add(couponStatus(Gen.INVALID_AUTH_TOKEN, Start.SUCCESS, "Your session has expired."));
            return list;
        }
        Instant since = s.now().minus(Duration.ofHours(24));
        for (Coupon c : s.coupons) {
            if (c.user == u && (regionId == 0 || c.regionId == regionId) && effectiveEnd(c).isAfter(since)) {
                list.add(couponJson(c, Start.OWNED_COUPON));
            }
        }
        return list;
    }

    /** Parking started in a local date range, newest first, with the card fee and organisation; none without a valid token. */
    Object history(String token, int regionId, String startDate, String endDate) {
        User u = s.user(token);
        List<Object> list = new ArrayList<>();
        if (u == null) {
            return list;
        }
        Instant from = s.parseDate(startDate, true);
        Instant to = s.parseDate(endDate, true);
        List<Coupon> found = new ArrayList<>();
        for (Coupon c : s.coupons) {
            if (owns(u, c) && (regionId == 0 || c.regionId == regionId)
                    && (from == null || !c.start.isBefore(from)) && (to == null || !c.start.isAfter(to))) {
                found.add(c);
            }
        }
        found.sort(Comparator.comparing((Coupon c) -> c.start).reversed());
        for (Coupon c : found) {
            Map<String, Object> m = couponJson(c, Start.OWNED_COUPON);
            m.put("totalFee", c.fee);
            m.put("organisationName", c.org == null ? null : c.org.name);
            list.add(m);
        }
        return list;
    }

    Object couponByReceipt(int regionId, String receipt) {
        Coupon c = s.couponByReceipt(receipt);
        if (c == null || (regionId != 0 && c.regionId != regionId)) {
            return couponStatus(Gen.RECEIPT_UNKNOWN, Start.NO_COUPON, "No parking with receipt " + receipt + ".");
        }
        return couponJson(c, Start.SUCCESS);
    }

    /** The coupon on a bay now: the caller's own (OWNED_COUPON), someone else's (YES_COUPON), or none. */
    Object bayCoupon(int regionId, String bayNumber, String token) {
        User u = s.user(token);
        Instant now = s.now();
        Coupon found = null;
        for (Coupon c : s.coupons) {
            if (c.regionId == regionId && c.bayId != null && String.valueOf(c.bayId).equals(bayNumber) && active(c, now)
                    && (found == null || effectiveEnd(c).isAfter(effectiveEnd(found)))) {
                found = c;
            }
        }
        if (found == null) {
            return couponStatus(Gen.SUCCESS, Start.NO_COUPON, null);
        }
        return couponJson(found, owns(u, found) ? Start.OWNED_COUPON : Start.YES_COUPON);
    }

    Object previousAreaPurchase(int regionId, int areaId, String plate, String token) {
        User u = s.user(token);
        Coupon found = null;
        for (Coupon c : s.coupons) {
            if (c.regionId == regionId && c.areaId != null && c.areaId == areaId && c.plate.equalsIgnoreCase(Store.plate(plate))
                    && owns(u, c) && (found == null || c.start.isAfter(found.start))) {
                found = c;
            }
        }
        return found == null ? couponStatus(Gen.SUCCESS, Start.NO_COUPON, null) : couponJson(found, Start.OWNED_COUPON);
    }

    /** Free-parking regions: how long the plate has parked today and what is left of the free allowance. */
    Object currentParkingSession(int regionId, String plate) {
        Region r = s.region(regionId);
        String p = Store.plate(plate);
        Instant now = s.now();
        Instant dayStart = now.atZone(s.zone).toLocalDate().atStartOfDay(s.zone).toInstant();
        int total = 0;
        for (Coupon c : s.coupons) {
            if (c.regionId == regionId && c.plate.equalsIgnoreCase(p) && c.start.isBefore(now) && effectiveEnd(c).isAfter(dayStart)) {
                Instant from = c.start.isBefore(dayStart) ? dayStart : c.start;
                Instant to = effectiveEnd(c).isBefore(now) ? effectiveEnd(c) : now;
                total += Math.max(0, minutes(from, to));
            }
        }
        int free = r == null ? 0 : Math.max(0, r.freeParkingMinutes - total);
        return obj("freeParking", free, "totalParked", total,
                "message", p + " has parked " + total + " min today in " + (r == null ? "this region" : r.name())
                        + ". " + free + " min of free parking remain today.");
    }

    // ------------------------------------------------------------------ approved purchases

    private Map<String, Object> approved(Gen g, Start st, Period p, String message, Offering o, User u, Org org) {
        return obj("escrow", u == null ? 0.0 : u.escrow, "organisation", org == null ? null : s.orgJson(org, u),
                "balance", u == null ? 0.0 : u.balance, "status", status(g, st, p),
                "netCost", o == null ? 0.0 : o.netCost, "offeringId", o == null ? 0 : o.id,
                "startDate", o == null ? null : Store.comms(o.start), "endDate", o == null ? null : Store.comms(o.end),
                "freeMinutes", o == null || o.freeMinutes == null || o.freeMinutes == 0 ? null : o.freeMinutes,
                "message", message);
    }

    private Map<String, Object> refuse(Gen g, Period p, String message, User u, Org org) {
        return approved(g, Start.SUCCESS, p, message, null, u, org);
    }

    private Offering offer(User u, Org org, String plate, Region r, Loc l, int couponTypeId, Instant start, Instant end,
                           double cost, boolean onDemand, int free, String extendedRef, boolean moved) {
        Offering o = new Offering();
        o.id = s.newId();
        o.created = s.now();
        o.user = u;
        o.org = org;
        o.plate = plate;
        o.regionId = r.id();
        o.bayId = l != null && l.bay != null ? l.bay.id : null;
        o.areaId = l != null && l.area != null ? l.area.id : null;
        o.couponTypeId = couponTypeId;
        o.start = start;
        o.end = end;
        o.netCost = cost;
        o.onDemand = onDemand;
        o.freeMinutes = free;
        o.extendedRef = extendedRef;
        o.moved = moved;
        s.offerings.put(o.id, o);
        return o;
    }

    Coupon openStartStop(String plate) {
        Instant now = s.now();
        for (Coupon c : s.coupons) {
            if (c.onDemand && !c.settled && c.plate.equalsIgnoreCase(plate) && effectiveEnd(c).isAfter(now)) {
                return c;
            }
        }
        return null;
    }

    /** The latest-ending timed coupon for the plate in the region, on this location (same) or elsewhere. */
    Coupon activeTimed(String plate, Loc l, boolean same) {
        Instant now = s.now();
        Coupon found = null;
        for (Coupon c : s.coupons) {
            boolean here = l.bay != null ? l.bay.id == (c.bayId == null ? -1 : c.bayId) : l.area.id == (c.areaId == null ? -1 : c.areaId);
            if (c.couponTypeId == 0 && c.regionId == l.region.id() && c.plate.equalsIgnoreCase(plate) && here == same
                    && effectiveEnd(c).isAfter(now) && (found == null || effectiveEnd(c).isAfter(effectiveEnd(found)))) {
                found = c;
            }
        }
        return found;
    }

    /** The user's timed parking for the plate in the region that ends last and has not ended: the one an extension extends. */
    Coupon latestOwned(User u, String plate, int regionId) {
        Coupon found = null;
        for (Coupon c : s.coupons) {
            if (owns(u, c) && c.couponTypeId == 0 && !c.onDemand && c.regionId == regionId && c.plate.equalsIgnoreCase(plate)
                    && effectiveEnd(c).isAfter(s.now()) && (found == null || effectiveEnd(c).isAfter(effectiveEnd(found)))) {
                found = c;
            }
        }
        return found;
    }

    /** Minutes a chain of extensions has used so far, back to its first purchase. */
    int chainMinutes(Coupon c) {
        Instant first = c.baseStart != null ? c.baseStart : c.start;
        return Math.max(0, minutes(first, effectiveEnd(c)));
    }

    private static String time(ZonedDateTime t) {
        return DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH).format(t);
    }

    /** Reason text for a period in which parking can't be bought, as ParkingLocation words it. */
    private static String closedMessage(P p, Loc l) {
        if (p.src.message != null) {
            return p.src.message;
        }
        switch (p.status) {
            case CLEARWAY: return "Clearway in operation. Do not park.";
            case BUSSTOP: return "Bus stop in operation. Do not park.";
            case FREE_PARKING: return "Parking is currently free for this " + l.kind().toLowerCase() + ".";
            default: return l.kind() + " closed.";
        }
    }

    /**
     * Approves timed parking on a bay or area: queues behind the plate's parking here (PMP_EXT) or
     * after an extended receipt, starts at the next period when none runs (SOD), refuses closed
     * periods, an open start-stop or a used-up maximum, trims to the maximum period (MAX_PERIOD)
     * and the end of parking (EOD), and when an account pays, checks its available balance
     * (start-stop is cut to fit it: RESTRICT_BY_BALANCE).
     */
    Map<String, Object> approveTimed(User u, Org org, Loc l, int minutes, boolean onDemand, String plate,
                                     String extended, boolean moved, boolean movedAsked, boolean accountPays) {
        Tariff t = l.tariff;
        ZonedDateTime now = s.now().atZone(s.zone);
        ZonedDateTime start = now;
        Start st = Start.SUCCESS;
        Period ps = Period.SUCCESS;
        int used = 0;
        String extendedRef = null;
        if (onDemand && u == null) {
            return refuse(Gen.INVALID_AUTH_TOKEN, Period.SUCCESS, "Log in to use start-stop parking.", null, org);
        }
        if (plate != null) {
            Coupon open = openStartStop(plate);
            if (open != null) {
                return refuse(Gen.OPEN_ONDEMAND, Period.SUCCESS, "Start-stop parking for " + plate + " is still running.", u, org);
            }
        }
        Coupon prev = null;
        if ("true".equalsIgnoreCase(extended) && plate != null) {
            prev = latestOwned(u, plate, l.region.id());
        } else if (extended != null && !extended.isEmpty() && !"false".equalsIgnoreCase(extended)) {
            prev = s.couponByReceipt(extended);
            if (prev == null || !owns(u, prev) || prev.onDemand) {
                return refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "There is no parking with receipt " + extended + " to extend.", u, org);
            }
        }
        if (prev != null) {
            plate = plate != null ? plate : prev.plate;
            if (effectiveEnd(prev).isAfter(now.toInstant())) {
                start = effectiveEnd(prev).atZone(s.zone);
            }
            extendedRef = prev.receipt;
            Loc prevLoc = locOf(prev);
            if (!moved && prevLoc != null && prevLoc.id() == l.id()) {
                used = chainMinutes(prev);
            }
        } else if (plate != null) {
            Coupon same = activeTimed(plate, l, true);
            if (same != null) {
                start = effectiveEnd(same).atZone(s.zone);
                st = Start.PMP_EXT;
                used = chainMinutes(same);
            } else if (!movedAsked) {
                Coupon other = activeTimed(plate, l, false);
                if (other != null) {
                    Loc ol = locOf(other);
                    return refuse(Gen.ASK_MOVED, Period.SUCCESS, plate + " has parking at " + (ol == null ? "another location" : ol.name())
                            + " until " + time(effectiveEnd(other).atZone(s.zone)) + ". Has the vehicle moved to " + l.name() + "?", u, org);
                }
            }
        }
        List<P> periods = periodsOn(t, start.toLocalDate());
        P cur = activeAt(periods, start);
        if (cur == null) {
            for (P p : periods) {
                if (cur == null && p.sop.isAfter(start) && parkable(p)) {
                    cur = p;
                }
            }
            if (cur == null) {
                return refuse(Gen.TRANSACTION_FAILED, Period.EOD, "Parking for this " + l.kind().toLowerCase() + " has ended for today.", u, org);
            }
            start = cur.sop;
            if (st == Start.SUCCESS) {
                st = Start.SOD;
            }
        } else if (!parkable(cur)) {
            return refuse(Gen.TRANSACTION_FAILED, cur.status, closedMessage(cur, l), u, org);
        }
        int toEod = minutesToEod(periods, cur, start);
        int maxLeft = t.maxParking > 0 ? t.maxParking - used : toEod;
        if (maxLeft <= 0) {
            return refuse(Gen.TRANSACTION_FAILED, Period.PERIOD_EXCEEDED, "Maximum parking period for this " + l.kind().toLowerCase() + " has been reached.", u, org);
        }
        int want;
        if (onDemand) {
            want = Math.min(maxLeft, toEod);
        } else {
            want = minutes;
            if (want <= 0) {
                return refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "Choose how long to park.", u, org);
            }
            if (want < t.minPeriod) {
                want = t.minPeriod;
                ps = Period.PERIOD_INSUFFICIENT;
            }
            if (want > maxLeft) {
                want = maxLeft;
                ps = Period.MAX_PERIOD;
            }
            if (want > toEod) {
                want = toEod;
                ps = Period.EOD;
            }
        }
        boolean firstInChain = extendedRef == null && st != Start.PMP_EXT;
        int free = freeMinutes(l, cur, want, firstInChain);
        double cost = quote(l, start, want, free, onDemand);
        Account payer = org != null ? org : u;
        if (accountPays && payer != null && cost > payer.balance - payer.escrow + 1e-9) {
            double available = round2(payer.balance - payer.escrow);
            if (!onDemand) {
                return refuse(Gen.INSUFFICIENT_FUNDS, Period.SUCCESS, (org != null ? org.name + "'s" : "Your") + " available balance ($"
                        + money(available) + ") does not cover $" + money(cost) + ". Top up now?", u, org);
            }
            int step = Math.max(1, t.incrementPeriod);
            while (want > 0 && cost > available + 1e-9) {
                want -= want % step == 0 ? step : want % step;
                free = freeMinutes(l, cur, want, firstInChain);
                cost = want > 0 ? quote(l, start, want, free, true) : 0;
            }
            if (want < Math.max(1, t.minODPeriod)) {
                return refuse(Gen.INSUFFICIENT_FUNDS, Period.SUCCESS, (org != null ? org.name + "'s" : "Your") + " available balance ($"
                        + money(available) + ") is too low for start-stop parking here. Top up now?", u, org);
            }
            ps = Period.RESTRICT_BY_BALANCE;
        }
        Offering o = offer(u, org, plate, l.region, l, 0, start.toInstant(), start.plusMinutes(want).toInstant(), cost,
                onDemand, free, extendedRef, moved);
        String message = st == Start.SOD ? "Parking starts at " + time(start) + "." : null;
        return approved(Gen.SUCCESS, st, ps, message, o, u, org);
    }

    /**
     * Approves a coupon: daily (to the coupon's end time today), N days (weekly 1-7), N hours
     * (weekly 9, maxPeriod minutes), floating month (weekly 8), calendar month (monthly flag; asks
     * when few days are left, then this or next month), or fixed period (weekly 11; asks near the
     * end of a period, then THIS or NEXT). Refuses trade coupons for other vehicles, sold-out types
     * and a second coupon of the type for the plate.
     */
    Map<String, Object> approveCoupon(User u, Org org, Region r, CouponType ct, String plate, boolean shortAsked, boolean change) {
        ZonedDateTime now = s.now().atZone(s.zone);
        LocalDate today = now.toLocalDate();
        LocalTime open = ct.startTime == null ? LocalTime.MIN : LocalTime.parse(ct.startTime);
        LocalTime close = ct.endTime == null ? LocalTime.of(23, 59, 59) : LocalTime.parse(ct.endTime);
        if (ct.tradeOnly && plate != null && !isTrade(u, org, plate, r.id())) {
            return refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, ct.couponName + " coupons are only for registered trade vehicles.", u, org);
        }
        if (ct.limit != null) {
            int sold = 0;
            for (Coupon c : s.coupons) {
                if (c.couponTypeId == ct.couponTypeId && c.regionId == r.id() && effectiveEnd(c).isAfter(now.toInstant())) {
                    sold++;
                }
            }
            if (sold >= ct.limit) {
                return refuse(Gen.SOLD_OUT, Period.SUCCESS, ct.couponName + " coupons are sold out.", u, org);
            }
        }
        ZonedDateTime start;
        ZonedDateTime end;
        String message = null;
        DateTimeFormatter day = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
        if (ct.monthly && ct.weekly == 0) {
            LocalDate first = today.withDayOfMonth(1);
            int daysLeft = today.lengthOfMonth() - today.getDayOfMonth() + 1;
            if (daysLeft <= s.settings.monthShortDays && !shortAsked) {
                return refuse(Gen.ASK_MONTH_SHORT, Period.SUCCESS, String.valueOf(daysLeft), u, org);
            }
            if (shortAsked && change) {
                start = first.plusMonths(1).atStartOfDay(s.zone);
                end = first.plusMonths(2).atStartOfDay(s.zone).minusSeconds(1);
            } else {
                start = now;
                end = first.plusMonths(1).atStartOfDay(s.zone).minusSeconds(1);
            }
        } else if (ct.weekly == 8) {
            start = now;
            end = now.plusMonths(1);
        } else if (ct.weekly == 11) {
            JsonObject cur = null;
            JsonObject next = null;
            for (JsonObject fp : r.fixedPeriods) {
                LocalDate a = LocalDate.parse(str(fp, "start"));
                LocalDate b = LocalDate.parse(str(fp, "end"));
                if (!today.isBefore(a) && !today.isAfter(b)) {
                    cur = fp;
                } else if (a.isAfter(today) && (next == null || a.isBefore(LocalDate.parse(str(next, "start"))))) {
                    next = fp;
                }
            }
            if (cur == null && next == null) {
                return refuse(Gen.INVALID_COUPON_TIME, Period.SUCCESS, "No " + ct.couponName + " period is on sale now.", u, org);
            }
            JsonObject chosen = cur != null ? cur : next;
            if (cur != null && next != null) {
                int daysLeft = (int) (LocalDate.parse(str(cur, "end")).toEpochDay() - today.toEpochDay()) + 1;
                if (daysLeft <= s.settings.monthShortDays && !shortAsked) {
                    return refuse(Gen.ASK_FIXED_PERIOD_COUPON_SHORT, Period.SUCCESS, "There are only <b>" + daysLeft
                            + "</b> days left in the current period (to " + day.format(LocalDate.parse(str(cur, "end")))
                            + "). Type <b>NEXT</b> to buy for the next period (from " + day.format(LocalDate.parse(str(next, "start")))
                            + ") or <b>THIS</b> for the current one.", u, org);
                }
                if (shortAsked && change) {
                    chosen = next;
                }
            }
            start = LocalDate.parse(str(chosen, "start")).atTime(open).atZone(s.zone);
            if (start.isBefore(now)) {
                start = now;
            }
            end = LocalDate.parse(str(chosen, "end")).atTime(close).atZone(s.zone);
            message = "Your " + ct.couponName + " coupon is valid from " + day.format(start) + " to " + day.format(end) + ".";
        } else if (ct.weekly == 9) {
            start = now;
            end = now.plusMinutes(ct.maxPeriod > 0 ? ct.maxPeriod : 60);
        } else {
            int days = ct.weekly >= 1 && ct.weekly <= 7 ? ct.weekly : 1;
            if (days == 1 && now.toLocalTime().isAfter(close)) {
                return refuse(Gen.INVALID_COUPON_TIME, Period.SUCCESS, ct.couponName + " coupons can be bought until "
                        + DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH).format(close) + ".", u, org);
            }
            ZonedDateTime opens = today.atTime(open).atZone(s.zone);
            start = now.isBefore(opens) ? opens : now;
            end = today.plusDays(days - 1).atTime(close).atZone(s.zone);
        }
        if (plate != null) {
            for (Coupon c : s.coupons) {
                if (c.couponTypeId == ct.couponTypeId && c.plate.equalsIgnoreCase(plate)
                        && c.start.isBefore(end.toInstant()) && effectiveEnd(c).isAfter(start.toInstant())) {
                    return refuse(Gen.DUPLICATE_PURCHASE, Period.SUCCESS, plate + " already has a " + ct.couponName + " coupon for this time.", u, org);
                }
            }
        }
        if (org != null && ct.couponCost > org.balance - org.escrow + 1e-9) {
            return refuse(Gen.INSUFFICIENT_FUNDS, Period.SUCCESS, org.name + "'s available balance ($"
                    + money(org.balance - org.escrow) + ") does not cover $" + money(ct.couponCost) + ".", u, org);
        }
        Offering o = offer(u, org, plate, r, null, ct.couponTypeId, start.toInstant(), end.toInstant(), ct.couponCost, false, 0, null, false);
        return approved(Gen.SUCCESS, Start.SUCCESS, Period.SUCCESS, message, o, u, org);
    }

    private boolean isTrade(User u, Org org, String plate, int regionId) {
        for (Account a : new Account[]{u, org}) {
            Store.Vehicle v = a == null ? null : Store.vehicle(a, plate);
            if (v != null && v.tradeRegionIds != null && v.tradeRegionIds.contains(regionId)) {
                return true;
            }
        }
        return false;
    }

    /** getApprovedPurchase: coupon types when couponTypeId is set, else timed parking on userBayId. */
    Object approvedPurchase(StubServer.Req q) {
        String token = q.q("authenticationToken");
        User u = s.user(token);
        if (token != null && u == null) {
            return refuse(Gen.INVALID_AUTH_TOKEN, Period.SUCCESS, "Your session has expired. Please log in again.", null, null);
        }
        int orgId = q.qi("organisationId", 0);
        Org org = null;
        if (orgId > 0) {
            org = s.org(orgId);
            if (org == null || s.member(org, u) == null) {
                return refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "You are not a member of this organisation.", u, null);
            }
        }
        String plate = q.q("licplate") == null || q.q("licplate").trim().isEmpty() ? null : Store.plate(q.q("licplate"));
        Region r = s.region(q.qi("regionId", 0));
        int couponTypeId = q.qi("couponTypeId", 0);
        if (couponTypeId > 0) {
            CouponType ct = couponType(r, couponTypeId);
            if (ct == null) {
                return refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "This coupon is not sold in this region.", u, org);
            }
            return approveCoupon(u, org, r, ct, plate, q.qb("monthShortAsked"), q.qb("changeMonth"));
        }
        Loc l = r == null ? null : loc(r.id(), q.qi("userBayId", 0));
        if (l == null) {
            return refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "Unknown parking location.", u, org);
        }
        boolean onDemand = Boolean.parseBoolean(q.q("onDemand"));
        // The parking screen asks before a vehicle is chosen; the balance is checked once it is.
        return approveTimed(u, org, l, q.qi("minutes", 0), onDemand, plate, q.q("xtnd"),
                "true".equalsIgnoreCase(q.q("moved")), q.qb("movedAsked"), plate != null && (onDemand || org != null));
    }

    /**
     * getSessionCost: the amount asked for (top-ups), else what the matching offering approved,
     * else the coupon cost or the tariff cost between the dates; plus the card fee for card payment.
     */
    Object sessionCost(StubServer.Req q) {
        Region r = s.region(q.qi("regionId", 0));
        int couponTypeId = q.qi("couponTypeId", 0);
        Instant start = s.parseDate(q.q("startDate"), false);
        Instant end = s.parseDate(q.q("endDate"), false);
        int locId = q.qi("userBayId", 0);
        Double base = null;
        if (q.q("amount") != null && !q.q("amount").isEmpty()) {
            try {
                base = Double.parseDouble(q.q("amount"));
            } catch (NumberFormatException e) {
                base = null;
            }
        } else if (r != null) {
            Offering match = null;
            for (Offering o : s.offerings.values()) {
                boolean where = couponTypeId > 0 ? o.couponTypeId == couponTypeId
                        : locId == (o.bayId != null ? o.bayId : o.areaId != null ? o.areaId : -1);
                if (o.regionId == r.id() && where && o.start.equals(start) && o.end.equals(end) && (match == null || o.id > match.id)) {
                    match = o;
                }
            }
            CouponType ct = couponType(r, couponTypeId);
            Loc l = loc(r.id(), locId);
            if (match != null) {
                base = match.netCost;
            } else if (ct != null) {
                base = ct.couponCost;
            } else if (l != null && start != null && end != null) {
                ZonedDateTime zs = start.atZone(s.zone);
                P cur = activeAt(periodsOn(l.tariff, zs.toLocalDate()), zs);
                int want = minutes(start, end);
                base = cur == null ? 0 : quote(l, zs, want, freeMinutes(l, cur, want, true), false);
            }
        }
        if (base == null || base < 0) {
            return obj("status", status(Gen.INVALID_PARAMETER), "totalCost", 0.0, "adminCost", 0.0);
        }
        double fee = q.qb("isCreditCard") ? s.cardFee(base) : 0;
        return obj("status", status(Gen.SUCCESS), "totalCost", round2(base + fee), "adminCost", fee);
    }

    // ------------------------------------------------------------------ purchase

    /** purchaseParking: the same IdempotentKey gets the same answer, without buying twice. */
    Object purchase(JsonObject wrapper, String idempotentKey) {
        if (idempotentKey != null && s.idempotent.containsKey(idempotentKey)) {
            return s.idempotent.get(idempotentKey);
        }
        Object out = buy(child(wrapper, "requiredCoupon"), str(wrapper, "licplate"));
        if (idempotentKey != null) {
            s.idempotent.put(idempotentKey, out);
        }
        return out;
    }

    private static Map<String, Object> failed(Gen g, String message, String code) {
        Map<String, Object> m = couponStatus(g, Start.SUCCESS, message);
        if (code != null) {
            m.put("paymentStatus", obj("Code", code, "Message", message));
        }
        return m;
    }

    /**
     * Buys an offering: from the account balance (start-stop holds its maximum in escrow), or by a
     * card payment the gateway approved, or a saved card. The coupon is e-mailed to the receipt
     * address and, when asked, kept as a favourite.
     */
    Map<String, Object> buy(JsonObject req, String licplate) {
        String token = str(req, "authenticationToken");
        User u = s.user(token);
        if (token != null && u == null) {
            return failed(Gen.INVALID_AUTH_TOKEN, "Your session has expired. Please log in again.", null);
        }
        Integer offeringId = integer(req, "offeringId");
        Offering o = offeringId == null ? null : s.offerings.get(offeringId);
        if (o == null || o.created.plus(Duration.ofMinutes(s.settings.offeringLifetimeMinutes)).isBefore(s.now())) {
            return failed(Gen.OFFERING_TOO_OLD, "This purchase has timed out. Please start again.", null);
        }
        if (o.user != u) {
            return failed(Gen.INVALID_PARAMETER, "This purchase was approved for another account.", null);
        }
        if (o.bought) {
            return failed(Gen.DUPLICATE_PURCHASE, "This purchase has already been made.", null);
        }
        String plate = o.plate != null ? o.plate : licplate == null || licplate.trim().isEmpty() ? null : Store.plate(licplate);
        if (plate == null) {
            return failed(Gen.INVALID_PARAMETER, "A vehicle registration is required.", null);
        }
        String uniqueId = str(req, "uniqueId");
        if (uniqueId != null && Boolean.TRUE.equals(s.uniqueIds.get(uniqueId))) {
            return failed(Gen.UNIQUE_ID_ALREADY_USED, "This purchase has already been made.", null);
        }
        Integer reqOrg = integer(req, "organisationId");
        Org org = o.org;
        if (org == null && reqOrg != null && reqOrg > 0) {
            org = s.org(reqOrg);
            if (org == null || s.member(org, u) == null) {
                return failed(Gen.INVALID_PARAMETER, "You are not a member of this organisation.", null);
            }
        }
        Coupon c = new Coupon();
        JsonObject card = child(req, "creditCard");
        Gateways.Charge charge = null;
        if (card == null) {
            Account payer = org != null ? org : u;
            if (o.netCost > 0 && payer == null) {
                return failed(Gen.INVALID_AUTH_TOKEN, "Log in to pay from your balance.", null);
            }
            if (o.netCost > 0 && o.netCost > payer.balance - payer.escrow + 1e-9) {
                return failed(Gen.INSUFFICIENT_FUNDS, "Your available balance ($" + money(payer.balance - payer.escrow)
                        + ") does not cover $" + money(o.netCost) + ".", null);
            }
            if (payer != null && o.onDemand) {
                payer.escrow = round2(payer.escrow + o.netCost);
            } else if (payer != null) {
                payer.balance = round2(payer.balance - o.netCost);
            }
            c.account = payer;
        } else {
            String amountText = str(req, "purchaseAmount");
            double amount = amountText == null ? o.netCost + s.cardFee(o.netCost) : Double.parseDouble(amountText);
            if (amount + 0.005 < o.netCost) {
                return failed(Gen.INVALID_PARAMETER, "The amount ($" + money(amount) + ") is less than the cost ($" + money(o.netCost) + ").", null);
            }
            charge = gateways.charge(card, str(req, "dpsTransactionId"), amount, u, org);
            if (!charge.approved) {
                return failed(charge.gen, charge.message, charge.code);
            }
            c.payment = charge.payment;
            c.fee = round2(amount - o.netCost);
        }
        o.bought = true;
        if (uniqueId != null) {
            s.uniqueIds.put(uniqueId, true);
        }
        c.id = s.newId();
        c.receipt = s.newReceipt("R");
        c.user = u;
        c.org = org;
        c.plate = plate;
        c.regionId = o.regionId;
        c.bayId = o.bayId;
        c.areaId = o.areaId;
        c.couponTypeId = o.couponTypeId;
        c.start = o.start;
        c.end = o.end;
        c.purchased = s.now();
        c.onDemand = o.onDemand;
        c.cost = o.netCost;
        if (o.onDemand) {
            c.held = o.netCost;
            c.settled = false;
        }
        c.freeMinutes = o.freeMinutes == null || o.freeMinutes == 0 ? null : o.freeMinutes;
        c.jobNote = str(req, "jobNote");
        c.email = str(req, "emailAddress");
        if (req.has("latitude") && !req.get("latitude").isJsonNull()) {
            c.lat = req.get("latitude").getAsDouble();
            c.lng = req.get("longitude").getAsDouble();
        }
        Coupon prev = o.extendedRef != null ? s.couponByReceipt(o.extendedRef) : null;
        Coupon named = s.couponByReceipt(String.valueOf(str(req, "extended")));
        if (named != null && owns(u, named)) {
            prev = named;
        }
        if (prev != null) {
            prev.alreadyExtended = true;
            c.extendedRef = prev.receipt;
            c.baseStart = prev.baseStart != null ? prev.baseStart : prev.start;
        }
        if (o.moved) {
            c.movedDate = c.purchased;
        }
        s.coupons.add(c);
        if (c.email != null && !c.email.isEmpty()) {
            s.mail(c.email, "Parking receipt " + c.receipt, "Parking for " + c.plate + " from " + Store.comms(c.start) + " to "
                    + Store.comms(c.end) + " GMT: $" + money(c.cost + c.fee));
        }
        if (bool(req, "saveFavorite") && u != null) {
            addFavourite(u, c, charge);
        }
        return couponJson(c, Start.SUCCESS);
    }

    private void addFavourite(User u, Coupon c, Gateways.Charge charge) {
        int where = c.bayId != null ? c.bayId : c.areaId != null ? c.areaId : 0;
        int orgId = c.org == null ? 0 : c.org.id;
        for (Favourite f : u.favourites) {
            if (f.bayAreaId == where && f.couponId == c.couponTypeId && f.licplate.equalsIgnoreCase(c.plate) && f.organisationId == orgId) {
                return;
            }
        }
        Favourite f = new Favourite();
        f.id = s.newId();
        f.userId = u.id;
        f.bayAreaId = where;
        f.couponId = c.couponTypeId;
        f.licplate = c.plate;
        f.regionId = c.regionId;
        f.organisationId = orgId;
        f.sequence = u.favourites.size() + 1;
        if (charge != null && charge.card != null) {
            f.paymentType = "Credit Card";
            f.cardNumber = charge.card.redactCard;
            f.dpsBillingId = charge.card.cardReference;
        } else {
            f.paymentType = "Account Balance";
        }
        u.favourites.add(f);
    }

    // ------------------------------------------------------------------ termination

    /**
     * parkingTermination: stops a start-stop session now and charges what was used (the free
     * minutes first, then the tariff, at least the minimum on-demand cost); the rest of what was
     * held comes back. The reply's status is the bare GenStatus number (TerminateParkingResponse);
     * a session already stopped is an HTTP 409 whose message is "Already Terminated".
     */
    Object terminate(JsonObject w) {
        User u = s.user(str(w, "authenticationToken"));
        if (u == null) {
            return obj("status", Gen.INVALID_AUTH_TOKEN.ordinal(), "message", "Your session has expired.");
        }
        Coupon c = s.couponByReceipt(str(w, "receipt"));
        if (c == null || !owns(u, c)) {
            return obj("status", Gen.RECEIPT_UNKNOWN.ordinal(), "message", "No parking with this receipt.");
        }
        if (!c.onDemand) {
            return obj("status", Gen.NOT_ON_DEMAND.ordinal(), "message", "Only start-stop parking can be stopped.");
        }
        if (c.settled) {
            return StubServer.Resp.of(409, "application/json; charset=utf-8",
                    StubServer.GSON.toJson(obj("status", Gen.TRANSACTION_FAILED.ordinal(), "message", "Already Terminated")));
        }
        Loc l = locOf(c);
        Instant now = s.now();
        int elapsed = now.isAfter(c.start) ? minutes(c.start, now) : 0;
        if (elapsed < l.tariff.minODPeriod) {
            return obj("status", Gen.LESS_THAN_MIN_PERIOD.ordinal(), "message", "Less than the minimum period.");
        }
        int free = c.freeMinutes == null ? 0 : Math.min(c.freeMinutes, elapsed);
        double actual = Math.min(c.held, cost(l.tariff, c.start.atZone(s.zone).plusMinutes(free), elapsed - free, true, true));
        double refund = round2(c.held - actual);
        if (c.account != null) {
            c.account.escrow = round2(c.account.escrow - c.held);
            c.account.balance = round2(c.account.balance - actual);
        } else if (c.payment != null) {
            c.payment.refunded = round2(c.payment.refunded + refund);
        }
        c.cost = actual;
        c.held = 0;
        c.settled = true;
        c.actualEnd = now;
        c.freeMinutes = free == 0 ? null : free;
        return obj("status", Gen.SUCCESS.ordinal(), "refundAmount", money(refund), "freeMinutes", c.freeMinutes, "message", null);
    }

    // ------------------------------------------------------------------ vehicle change

    /** SetCouponVehicle: within the region's change-plate minutes of the start (coupons: of the purchase). */
    Object setCouponVehicle(JsonObject w) {
        User u = s.user(str(w, "authenticationToken"));
        if (u == null) {
            return couponStatus(Gen.INVALID_AUTH_TOKEN, Start.SUCCESS, "Your session has expired.");
        }
        Coupon c = s.couponByReceipt(str(w, "receipt"));
        String plate = Store.plate(str(w, "licplate"));
        if (c == null || !owns(u, c) || plate == null || plate.isEmpty()) {
            return couponStatus(Gen.CHANGE_PLATE_FAILED, Start.SUCCESS, "This parking could not be found.");
        }
        Region r = s.region(c.regionId);
        int window = c.couponTypeId == 0 ? r.intInfo("changePlateMinutes") : r.intInfo("changePlateCouponMinutes");
        Instant from = c.couponTypeId == 0 ? (c.baseStart != null ? c.baseStart : c.start) : c.purchased;
        Instant now = s.now();
        if (!effectiveEnd(c).isAfter(now) || now.isAfter(from.plus(Duration.ofMinutes(window)))) {
            Map<String, Object> m = couponJson(c, Start.OWNED_COUPON);
            m.put("status", status(Gen.CHANGE_PLATE_FAILED, Start.OWNED_COUPON, Period.SUCCESS));
            m.put("message", "The vehicle can only be changed within " + window + " minutes of the start.");
            return m;
        }
        c.plate = plate;
        return couponJson(c, Start.OWNED_COUPON);
    }

    // ------------------------------------------------------------------ favourites and one-click

    Object favourites(String token) {
        User u = s.user(token);
        if (u == null) {
            return obj("status", status(Gen.INVALID_AUTH_TOKEN), "userFavorites", new ArrayList<>());
        }
        List<Object> list = new ArrayList<>();
        ZonedDateTime now = s.now().atZone(s.zone);
        for (Favourite f : u.favourites) {
            Region r = s.region(f.regionId);
            Org org = f.organisationId == 0 ? null : s.org(f.organisationId);
            String name;
            String tariff;
            boolean notAvailable;
            if (f.couponId != 0) {
                CouponType ct = couponType(r, f.couponId);
                name = ct == null ? null : ct.couponName;
                tariff = ct == null ? null : "$" + money(ct.couponCost);
                notAvailable = ct == null;
            } else {
                Loc l = r == null ? null : loc(r.id(), f.bayAreaId);
                name = l == null ? null : l.name();
                P cur = l == null ? null : activeAt(periodsOn(l.tariff, now.toLocalDate()), now);
                tariff = l == null ? null : l.tariff.steps.size() > 1 ? l.tariff.stepTariffDescription
                        : cur == null ? "Closed now" : "$" + money(cur.src.tariff) + " per hour";
                notAvailable = l == null || cur == null || !parkable(cur);
            }
            list.add(obj("id", f.id, "userId", f.userId, "bayAreaId", f.bayAreaId, "couponId", f.couponId, "licplate", f.licplate,
                    "regionId", f.regionId, "regionName", r == null ? null : r.name(), "organisationId", f.organisationId,
                    "sequence", f.sequence, "accountName", org == null ? "Personal" : org.name, "couponBayAreaName", name,
                    "tariff", tariff, "paymentType", f.paymentType, "cardNumber", f.cardNumber, "dpsBillingId", f.dpsBillingId,
                    "notAvailable", notAvailable, "nickname", f.nickname));
        }
        return obj("status", status(Gen.SUCCESS), "userFavorites", list);
    }

    /**
     * OneClickPurchase: a favourite's coupon, or start-stop to the maximum on its bay or area,
     * paid as the favourite says. Refusals and warnings come back as ApprovedResponse only; the
     * app resends with its answers (addVehicle, moved, month choice, continuePurchase).
     */
    Object oneClick(JsonObject body) {
        User u = s.user(str(body, "authenticationToken"));
        JsonObject ocp = child(body, "oneClickPurchase");
        JsonObject favJson = child(ocp, "userFavourite");
        Integer favId = integer(favJson, "id");
        Favourite f = u == null || favId == null ? null : s.favourite(u, favId);
        if (u == null) {
            return obj("ApprovedResponse", refuse(Gen.INVALID_AUTH_TOKEN, Period.SUCCESS, "Your session has expired.", null, null));
        }
        if (f == null) {
            return obj("ApprovedResponse", refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "This favourite no longer exists.", u, null));
        }
        Org org = f.organisationId == 0 ? null : s.org(f.organisationId);
        if (f.organisationId != 0 && s.member(org, u) == null) {
            return obj("ApprovedResponse", refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "You are no longer a member of this organisation.", u, null));
        }
        Account owner = org != null ? org : u;
        if (Store.vehicle(owner, f.licplate) == null) {
            if (!bool(ocp, "addVehicle")) {
                return obj("ApprovedResponse", refuse(Gen.VEHICLE_NOT_FOUND, Period.SUCCESS, f.licplate
                        + " is no longer in your vehicles. Add it again and continue?", u, org));
            }
            Store.Vehicle v = new Store.Vehicle();
            v.licPlate = f.licplate;
            owner.vehicles.add(v);
        }
        boolean byCard = f.paymentType != null && !f.paymentType.equalsIgnoreCase("Account Balance");
        Store.Card card = byCard ? Store.card(owner, f.dpsBillingId) : null;
        if (byCard && card == null) {
            return obj("ApprovedResponse", refuse(Gen.CREDIT_CARD_NOT_FOUND, Period.SUCCESS, "The saved card for this favourite was removed.", u, org));
        }
        if (card != null && Gateways.expired(s, card.expiryMonth, card.expiryYear)) {
            return obj("ApprovedResponse", refuse(Gen.CREDIT_CARD_EXPIRED, Period.SUCCESS, "The saved card " + card.redactCard
                    + " has expired. Update your card in Settings.", u, org));
        }
        Region r = s.region(f.regionId);
        Map<String, Object> approved;
        String location;
        if (f.couponId != 0) {
            CouponType ct = couponType(r, f.couponId);
            if (ct == null) {
                return obj("ApprovedResponse", refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "This coupon is no longer sold.", u, org));
            }
            location = "Coupon";
            approved = approveCoupon(u, org, r, ct, Store.plate(f.licplate), bool(ocp, "monthShortAsked"), bool(ocp, "changeMonth"));
        } else {
            Loc l = r == null ? null : loc(r.id(), f.bayAreaId);
            if (l == null) {
                return obj("ApprovedResponse", refuse(Gen.INVALID_PARAMETER, Period.SUCCESS, "This parking location no longer exists.", u, org));
            }
            location = l.kind();
            approved = approveTimed(u, org, l, 0, true, Store.plate(f.licplate), null, "true".equalsIgnoreCase(str(ocp, "moved")),
                    bool(ocp, "movedAsked"), !byCard);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> st = (Map<String, Object>) approved.get("status");
        int gen = (Integer) st.get("GenStatus");
        int start = (Integer) st.get("StartStatus");
        int period = (Integer) st.get("PeriodStatus");
        boolean warning = start == Start.SOD.ordinal() || start == Start.OTHER_EXT.ordinal() || start == Start.PMP_EXT.ordinal()
                || period == Period.PERIOD_INSUFFICIENT.ordinal() || period == Period.PERIOD_CLOSURE.ordinal()
                || period == Period.RESTRICT_BY_BALANCE.ordinal();
        if (gen != Gen.SUCCESS.ordinal() || (warning && !bool(ocp, "continuePurchase"))) {
            return obj("ApprovedResponse", approved, "Location", location);
        }
        JsonObject req = new JsonObject();
        req.addProperty("offeringId", (Integer) approved.get("offeringId"));
        req.addProperty("authenticationToken", str(body, "authenticationToken"));
        req.addProperty("emailAddress", str(ocp, "emailAddress"));
        if (ocp != null && ocp.has("latitude") && ocp.get("latitude").getAsDouble() != 0.0) {
            req.addProperty("latitude", ocp.get("latitude").getAsDouble());
            req.addProperty("longitude", ocp.get("longitude").getAsDouble());
        }
        if (card != null) {
            JsonObject cj = new JsonObject();
            cj.addProperty("cardReference", card.cardReference);
            cj.addProperty("creditProviderId", card.creditProviderId);
            req.add("creditCard", cj);
            double net = (Double) approved.get("netCost");
            req.addProperty("purchaseAmount", money(net + s.cardFee(net)));
        }
        Map<String, Object> coupon = buy(req, null);
        Map<String, Object> response = obj("licPlate", coupon.get("licPlate"), "status", coupon.get("status"),
                "message", coupon.get("message"), "receipt", coupon.get("receipt"), "freeMinutes", coupon.get("freeMinutes"),
                "actualCost", coupon.get("actualCost"), "paymentStatus", coupon.get("paymentStatus"));
        return obj("ApprovedResponse", approved, "Location", location, "Coupon", response);
    }
}
