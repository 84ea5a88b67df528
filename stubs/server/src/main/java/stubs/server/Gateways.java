// Stand-in for the card gateways the app pays through (not served here): SimplePay payments and
// registrations, DPS PX Fusion, the payment module's PxPost and PxPay XML, and the A2A bank page,
// plus the app server's calls that settle through them (getSessionId, purchaseTopUp, the A2A
// top-up). A card number that passes the Luhn check with an expiry not yet past is approved; any
// other is declined with the gateway's error text.
package stubs.server;

import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.server.Store.Account;
import stubs.server.Store.Card;
import stubs.server.Store.Org;
import stubs.server.Store.Payment;
import stubs.server.Store.User;
import stubs.server.StubServer.Gen;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import static stubs.server.StubServer.child;
import static stubs.server.StubServer.html;
import static stubs.server.StubServer.integer;
import static stubs.server.StubServer.money;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.result;
import static stubs.server.StubServer.round2;
import static stubs.server.StubServer.status;
import static stubs.server.StubServer.str;

final class Gateways {

    private final Store s;

    Gateways(Store s) {
        this.s = s;
    }

    // ------------------------------------------------------------------ card checks

    static boolean luhn(String number) {
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    static int year4(int year) {
        return year < 100 ? 2000 + year : year;
    }

    /** A card is good through the last day of its expiry month. */
    static boolean expired(Store s, Integer month, Integer year) {
        if (month == null || year == null || month < 1 || month > 12) {
            return true;
        }
        return YearMonth.of(year4(year), month).isBefore(YearMonth.now(s.clock.withZone(s.zone)));
    }

    /** null when the card is good, else the decline text. */
    String cardError(String number, String month, String year) {
        String digits = number == null ? "" : number.replace(" ", "").replace("-", "");
        if (!digits.matches("[0-9]{12,19}") || !luhn(digits)) {
            return "Invalid card number";
        }
        try {
            if (expired(s, Integer.parseInt(month.trim()), Integer.parseInt(year.trim()))) {
                return "Card expired";
            }
        } catch (RuntimeException e) {
            return "Invalid expiry date";
        }
        return null;
    }

    static String clean(String number) {
        return number == null ? "" : number.replace(" ", "").replace("-", "");
    }

    /** As the app redacts cards: the first six digits, dots, and the last two. */
    static String redact(String number) {
        String n = clean(number);
        return n.length() < 8 ? n : n.substring(0, 6) + "........" + n.substring(n.length() - 2);
    }

    static String cardName(String number) {
        String n = clean(number);
        return n.startsWith("4") ? "Visa" : n.startsWith("5") ? "MasterCard" : n.startsWith("3") ? "Amex" : "Card";
    }

    private Payment newPayment(String provider, double amount, String number, String holder, String month, String year) {
        Payment p = new Payment();
        p.id = provider + s.newId();
        p.provider = provider;
        p.amount = amount;
        p.number = clean(number);
        p.holder = holder;
        try {
            p.expiryMonth = Integer.parseInt(month.trim());
            p.expiryYear = year4(Integer.parseInt(year.trim()));
        } catch (RuntimeException e) {
            p.expiryMonth = 0;
        }
        String error = cardError(number, month, year);
        p.approved = error == null;
        p.message = error == null ? "Approved" : error;
        s.payments.put(p.id, p);
        return p;
    }

    /** A card kept by the gateway for later charges (SimplePay registration, DPS billing id). */
    private Payment keepCard(String provider, Payment from) {
        Payment k = new Payment();
        k.id = provider + s.newId();
        k.provider = provider;
        k.number = from.number;
        k.holder = from.holder;
        k.expiryMonth = from.expiryMonth;
        k.expiryYear = from.expiryYear;
        k.approved = true;
        s.payments.put(k.id, k);
        from.registrationId = k.id;
        return k;
    }

    // ------------------------------------------------------------------ charging for the app server

    /** The outcome of charging a card for a purchase or top-up; card is the card saved with it, if any. */
    static final class Charge {
        boolean approved;
        Gen gen = Gen.TRANSACTION_FAILED;
        String code;
        String message;
        Payment payment;
        Card card;
    }

    private static Charge declined(Gen gen, String code, String message) {
        Charge c = new Charge();
        c.gen = gen;
        c.code = code;
        c.message = message;
        return c;
    }

    /**
     * Takes an amount by a gateway payment the app made (creditCard.transactionId, or the DPS
     * session), which must be approved, unused and cover the amount; or by a saved card
     * (creditCard.cardReference) of the payer or the user, which must still be in date. A payment
     * made with "save card" leaves the card saved to the payer.
     */
    Charge charge(JsonObject card, String dpsTransactionId, double amount, User u, Org org) {
        String txn = str(card, "transactionId") != null ? str(card, "transactionId") : dpsTransactionId;
        String ref = str(card, "cardReference");
        Account owner = org != null ? org : u;
        Charge c = new Charge();
        if (txn != null) {
            Payment p = s.payments.get(txn);
            if (p == null || p.pending) {
                return declined(Gen.TRANSACTION_FAILED, "12", "Card payment not found at the gateway");
            }
            if (!p.approved) {
                return declined(Gen.TRANSACTION_FAILED, p.code, p.message);
            }
            if (p.used) {
                return declined(Gen.TRANSACTION_FAILED, "94", "Card payment already used");
            }
            if (p.amount + 0.005 < amount) {
                return declined(Gen.TRANSACTION_FAILED, "13", "Card payment of $" + money(p.amount) + " does not cover $" + money(amount));
            }
            p.used = true;
            if (owner != null && p.registrationId != null && (p.saveCard || ref != null)) {
                Integer month = integer(card, "expiryMonth");
                Integer year = integer(card, "expiryYear");
                s.addCard(owner, p.registrationId, str(card, "redactCard") != null ? str(card, "redactCard") : redact(p.number),
                        str(card, "note"), "SP".equals(p.provider) ? 1 : 0, month, year, s.payments.get(p.registrationId));
                c.card = Store.card(owner, p.registrationId);
            }
            c.payment = p;
        } else if (ref != null) {
            Card saved = owner == null ? null : Store.card(owner, ref);
            if (saved == null && u != null) {
                saved = Store.card(u, ref);
            }
            if (saved == null) {
                return declined(Gen.CREDIT_CARD_NOT_FOUND, "91", "Saved card not found");
            }
            if (expired(s, saved.expiryMonth, saved.expiryYear)) {
                return declined(Gen.CREDIT_CARD_EXPIRED, "54", "Card expired");
            }
            Payment p = new Payment();
            p.id = (saved.creditProviderId == 1 ? "SP" : "DPS") + s.newId();
            p.provider = saved.creditProviderId == 1 ? "SP" : "DPS";
            p.amount = amount;
            p.number = saved.number;
            p.approved = true;
            p.used = true;
            s.payments.put(p.id, p);
            c.payment = p;
            c.card = saved;
        } else {
            return declined(Gen.INVALID_PARAMETER, "30", "No card details were sent");
        }
        c.approved = true;
        c.gen = Gen.SUCCESS;
        c.code = "00";
        c.message = "Approved";
        return c;
    }

    /** getSessionId: opens a DPS PX Fusion session for the amount; the card is posted to it next. */
    Object dpsSession(JsonObject w, String base) {
        String token = str(w, "authenticationToken");
        if (token != null && s.user(token) == null) {
            return result(Gen.INVALID_AUTH_TOKEN, "Your session has expired.");
        }
        double amount;
        try {
            amount = Double.parseDouble(str(w, "amount"));
        } catch (RuntimeException e) {
            return result(Gen.INVALID_PARAMETER, "No amount was given.");
        }
        Payment p = new Payment();
        p.id = UUID.randomUUID().toString().replace("-", "");
        p.provider = "DPS";
        p.amount = amount;
        p.pending = true;
        p.saveCard = "true".equalsIgnoreCase(str(w, "saveCard"));
        s.payments.put(p.id, p);
        Map<String, Object> m = result(Gen.SUCCESS, null);
        m.put("sessionId", p.id);
        return m;
    }

    /**
     * purchaseTopUp: charges the card the total (the top-up plus its card fee) and credits the
     * top-up to the user or organisation. The reply carries the token and the user's balance and
     * escrow as text, which the app stores as the logged-in user's details.
     */
    Object purchaseTopUp(JsonObject w, String idempotentKey) {
        if (idempotentKey != null && s.idempotent.containsKey(idempotentKey)) {
            return s.idempotent.get(idempotentKey);
        }
        String token = str(w, "authenticationToken");
        User u = s.user(token);
        Map<String, Object> out;
        if (u == null) {
            out = result(Gen.INVALID_AUTH_TOKEN, "Your session has expired.");
        } else {
            Integer orgId = integer(w, "organisationId");
            Org org = orgId == null || orgId == 0 ? null : s.org(orgId);
            double total;
            try {
                total = Double.parseDouble(str(w, "topupAmount"));
            } catch (RuntimeException e) {
                total = -1;
            }
            double base = s.baseOfTotal(total);
            if (orgId != null && orgId != 0 && s.member(org, u) == null) {
                out = result(Gen.INVALID_PARAMETER, "You are not a member of this organisation.");
            } else if (base < s.settings.topUpMinimum || base > s.settings.topUpMaximum) {
                out = result(Gen.INVALID_PARAMETER, "Top-ups must be between $" + money(s.settings.topUpMinimum)
                        + " and $" + money(s.settings.topUpMaximum) + ".");
            } else {
                Charge c = charge(child(w, "creditCard"), str(w, "dpsTransactionId"), total, u, org);
                if (!c.approved) {
                    out = result(c.gen, c.message);
                    out.put("paymentStatus", obj("Code", c.code, "Message", c.message));
                } else {
                    Store.Txn t = s.credit(u, org, total, round2(total - base), c.payment.id);
                    out = result(Gen.SUCCESS, null);
                    out.put("receipt", t.receipt);
                }
            }
            out.put("authenticationToken", token);
            out.put("balance", money(u.balance));
            out.put("escrow", money(u.escrow));
        }
        if (idempotentKey != null) {
            s.idempotent.put(idempotentKey, out);
        }
        return out;
    }

    // ------------------------------------------------------------------ SimplePay

    /** GetSimplePayCredentials: the gateway is this server, under /simplepay. */
    Object simplePayCredentials(String base) {
        Store.SimplePay sp = s.settings.simplePay;
        return obj("password", sp.password, "entityId", sp.entityId, "userId", sp.userId,
                "paymentsUrl", base + "/simplepay", "registrationUrl", base + "/simplepay",
                "presentationCurrency", sp.currency, "successCode", sp.successCode);
    }

    private Map<String, Object> spAuthError(Map<String, String> f) {
        Store.SimplePay sp = s.settings.simplePay;
        if (sp.userId.equals(f.get("authentication.userId")) && sp.password.equals(f.get("authentication.password"))
                && sp.entityId.equals(f.get("authentication.entityId"))) {
            return null;
        }
        return obj("result", obj("code", "800.900.300", "description", "invalid authentication information"));
    }

    private Map<String, Object> spResult(Payment p) {
        p.code = p.approved ? s.settings.simplePay.successCode : s.settings.simplePay.declineCode;
        return obj("code", p.code, "description", p.approved ? "Request successfully processed" : p.message);
    }

    /** POST /payments: a preauthorisation ("PA"); createRegistration also keeps the card. */
    Object spPayment(Map<String, String> f) {
        Map<String, Object> authError = spAuthError(f);
        if (authError != null) {
            return authError;
        }
        double amount;
        try {
            amount = Double.parseDouble(f.get("amount"));
        } catch (RuntimeException e) {
            amount = 0;
        }
        Payment p = newPayment("SP", amount, f.get("card.number"), f.get("card.holder"), f.get("card.expiryMonth"), f.get("card.expiryYear"));
        p.extra.put("paymentType", f.get("paymentType"));
        p.extra.put("currency", f.get("currency"));
        Map<String, Object> out = obj("id", p.id);
        if (p.approved && "true".equalsIgnoreCase(f.get("createRegistration"))) {
            out.put("registrationId", keepCard("SP-REG", p).id);
        }
        String n = p.number;
        out.put("card", obj("bin", n.length() >= 6 ? n.substring(0, 6) : n, "last4Digits", n.length() >= 4 ? n.substring(n.length() - 4) : n));
        out.put("amount", money(amount));
        out.put("result", spResult(p));
        return out;
    }

    /** POST /registrations: keeps a card without charging it. */
    Object spRegistration(Map<String, String> f) {
        Map<String, Object> authError = spAuthError(f);
        if (authError != null) {
            return authError;
        }
        Payment p = newPayment("SP-CHECK", 0, f.get("card.number"), f.get("card.holder"), f.get("card.expiryMonth"), f.get("card.expiryYear"));
        String id = p.approved ? keepCard("SP-REG", p).id : p.id;
        return obj("id", id, "result", spResult(p));
    }

    // ------------------------------------------------------------------ DPS PX Fusion

    /**
     * POST /pxfusionauth: the card for a session. As PX Fusion does, it always answers with a 302
     * to the return page; the outcome stays with the session, where the app server reads it.
     */
    Object pxFusion(Map<String, String> f, String base) {
        Payment session = s.payments.get(f.get("SessionId"));
        if (session == null || !session.pending) {
            return Resp.of(200, "text/html; charset=utf-8", "<html><body>Session not found or already used</body></html>");
        }
        Payment p = newPayment("DPS", session.amount, f.get("CardNumber"), f.get("CardHolderName"), f.get("ExpiryMonth"), f.get("ExpiryYear"));
        s.payments.remove(p.id);
        session.pending = false;
        session.approved = p.approved;
        session.message = p.approved ? "APPROVED" : p.message;
        session.code = p.approved ? "00" : "05";
        session.number = p.number;
        session.holder = p.holder;
        session.expiryMonth = p.expiryMonth;
        session.expiryYear = p.expiryYear;
        if (session.approved && session.saveCard) {
            keepCard("DPS-BILL", session);
        }
        return Resp.redirect(base + "/pxmi3/pxfusionreturn?sessionid=" + session.id);
    }

    // ------------------------------------------------------------------ PxPost (payment module)

    /** Text of each child element of the XML root, by name. */
    static Map<String, String> xmlFields(String xml, String[] rootName) {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            rootName[0] = root.getTagName();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    m.put(((Element) n).getTagName(), n.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            rootName[0] = null;
        }
        return m;
    }

    private static void el(StringBuilder b, String name, Object value) {
        if (value != null && !String.valueOf(value).isEmpty()) {
            b.append('<').append(name).append('>').append(html(String.valueOf(value))).append("</").append(name).append('>');
        }
    }

    private static Resp xml(String body) {
        return Resp.of(200, "text/xml; charset=utf-8", body);
    }

    /**
     * POST pxpost.aspx: a <Txn> of TxnType Purchase or Auth (card details, or a rebill by
     * DpsBillingId, BillingId or CardNumber2), or Status for an earlier TxnId.
     */
    Object pxPost(String body) {
        String[] root = new String[1];
        Map<String, String> f = xmlFields(body, root);
        if (!"Txn".equals(root[0])) {
            return xml("<Txn><ReCo>XX</ReCo><ResponseText>INVALID XML</ResponseText><Success>0</Success></Txn>");
        }
        if (!s.settings.pxPostUsername.equals(f.get("PostUsername")) || !s.settings.pxPostPassword.equals(f.get("PostPassword"))) {
            return xml("<Txn><ReCo>IU</ReCo><ResponseText>INVALID USERNAME/PASSWORD</ResponseText><HelpText>Check the PostUsername and PostPassword</HelpText><Success>0</Success></Txn>");
        }
        if ("Status".equalsIgnoreCase(f.get("TxnType"))) {
            for (Payment p : s.payments.values()) {
                if ("PXPOST".equals(p.provider) && f.get("TxnId") != null && f.get("TxnId").equals(p.extra.get("TxnId"))) {
                    return xml(pxPostAnswer(p));
                }
            }
            return xml("<Txn><Transaction success=\"0\" reco=\"TQ\" responseText=\"TRANSACTION NOT FOUND\"><Authorized>0</Authorized>"
                    + "<StatusRequired>0</StatusRequired></Transaction><ReCo>TQ</ReCo><ResponseText>TRANSACTION NOT FOUND</ResponseText>"
                    + "<HelpText>No transaction with this TxnId</HelpText><Success>0</Success></Txn>");
        }
        double amount;
        try {
            amount = Double.parseDouble(f.get("Amount"));
        } catch (RuntimeException e) {
            amount = 0;
        }
        String number = f.get("CardNumber");
        String month = null;
        String year = null;
        String expiry = f.get("DateExpiry");
        if (expiry != null && expiry.length() == 4) {
            month = expiry.substring(0, 2);
            year = expiry.substring(2);
        }
        Payment kept = null;
        boolean rebill = number == null || number.isEmpty();
        for (String key : new String[]{"DpsBillingId", "BillingId", "CardNumber2"}) {
            if (rebill && kept == null && f.get(key) != null && !f.get(key).isEmpty()) {
                for (Payment k : s.payments.values()) {
                    if ("PXPOST-BILL".equals(k.provider) && (k.id.equals(f.get(key)) || f.get(key).equals(k.extra.get(key)))) {
                        kept = k;
                    }
                }
                if (kept == null) {
                    Payment p = newPayment("PXPOST", amount, "0", f.get("CardHolderName"), "0", "0");
                    p.approved = false;
                    p.message = "Billing id not found";
                    p.code = "BN";
                    p.extra.putAll(f);
                    return xml(pxPostAnswer(p));
                }
            }
        }
        if (kept != null) {
            number = kept.number;
            month = String.valueOf(kept.expiryMonth);
            year = String.valueOf(kept.expiryYear);
        }
        Payment p = newPayment("PXPOST", amount, number, f.get("CardHolderName") != null ? f.get("CardHolderName") : kept == null ? null : kept.holder,
                month == null ? "0" : month, year == null ? "0" : year);
        p.code = p.approved ? "00" : "05";
        p.extra.putAll(f);
        p.used = true;
        if (p.approved && "1".equals(f.get("EnableAddBillCard"))) {
            Payment k = keepCard("PXPOST-BILL", p);
            k.extra.put("BillingId", f.get("BillingId"));
            k.extra.put("CardNumber2", String.valueOf(1000000000000000L + s.newId()));
            p.extra.put("DpsBillingId", k.id);
            p.extra.put("CardNumber2", k.extra.get("CardNumber2"));
        }
        return xml(pxPostAnswer(p));
    }

    private String pxPostAnswer(Payment p) {
        String text = p.approved ? "APPROVED" : p.message.toUpperCase();
        StringBuilder t = new StringBuilder();
        el(t, "Authorized", p.approved ? "1" : "0");
        el(t, "ReCo", p.code);
        el(t, "MerchantReference", p.extra.get("MerchantReference"));
        el(t, "CardName", cardName(p.number));
        el(t, "Amount", money(p.amount));
        el(t, "CurrencyName", p.extra.get("InputCurrency"));
        el(t, "TxnType", p.extra.get("TxnType"));
        el(t, "CardNumber", redact(p.number));
        el(t, "CardNumber2", p.extra.get("CardNumber2"));
        el(t, "CardHolderName", p.holder);
        // The auth code here is cut from the payment id, whereas a real gateway returns the
        // authorisation code given by the card's issuing bank.
        el(t, "AuthCode", p.approved ? p.id.substring(p.id.length() - 6) : null);
        el(t, "DpsTxnRef", p.id);
        el(t, "DpsBillingId", p.extra.get("DpsBillingId"));
        el(t, "BillingId", p.extra.get("BillingId"));
        el(t, "TxnId", p.extra.get("TxnId"));
        el(t, "StatusRequired", "0");
        el(t, "ResponseText", text);
        StringBuilder b = new StringBuilder("<Txn><Transaction success=\"").append(p.approved ? 1 : 0).append("\" reco=\"")
                .append(p.code).append("\" responseText=\"").append(html(text)).append("\">").append(t).append("</Transaction>");
        el(b, "ReCo", p.code);
        el(b, "ResponseText", text);
        el(b, "HelpText", p.approved ? "Transaction Approved" : p.message);
        el(b, "Success", p.approved ? "1" : "0");
        el(b, "DpsTxnRef", p.id);
        el(b, "TxnRef", p.extra.get("TxnId") != null ? p.extra.get("TxnId") : p.id);
        return b.append("</Txn>").toString();
    }

    // ------------------------------------------------------------------ PxPay (payment module)

    /**
     * POST pxpay.aspx: GenerateRequest answers the URI of this server's payment page;
     * ProcessResponse answers the outcome of the page for its result token.
     */
    Object pxPay(String body, String base) {
        String[] root = new String[1];
        Map<String, String> f = xmlFields(body, root);
        boolean creds = s.settings.pxPayUserId.equals(f.get("PxPayUserId")) && s.settings.pxPayKey.equals(f.get("PxPayKey"));
        if ("GenerateRequest".equals(root[0])) {
            if (!creds) {
                return xml("<Request valid=\"1\"><Reco>IU</Reco><ResponseText>Invalid Key</ResponseText></Request>");
            }
            double amount;
            try {
                amount = Double.parseDouble(f.get("AmountInput"));
            } catch (RuntimeException e) {
                return xml("<Request valid=\"1\"><Reco>IA</Reco><ResponseText>Invalid Amount</ResponseText></Request>");
            }
            Payment p = new Payment();
            p.id = "PXPAY" + UUID.randomUUID().toString().replace("-", "");
            p.provider = "PXPAY";
            p.amount = amount;
            p.pending = true;
            p.extra.putAll(f);
            s.payments.put(p.id, p);
            return xml("<Request valid=\"1\"><URI>" + html(base + "/pxaccess/pxpaypage?request=" + p.id) + "</URI></Request>");
        }
        if ("ProcessResponse".equals(root[0])) {
            Payment p = s.payments.get(f.get("Response"));
            if (!creds || p == null || !"PXPAY".equals(p.provider)) {
                return xml("<Response valid=\"0\"></Response>");
            }
            String text = p.pending ? "TRANSACTION NOT COMPLETE" : p.approved ? "APPROVED" : p.message.toUpperCase();
            StringBuilder b = new StringBuilder("<Response valid=\"1\">");
            String[][] tags = {
                    {"AmountSettlement", money(p.amount)}, {"AuthCode", p.approved ? p.id.substring(p.id.length() - 6) : ""},
                    {"BillingId", p.extra.get("BillingId")}, {"CardHolderName", p.holder}, {"CardName", p.pending ? "" : cardName(p.number)},
                    {"CardNumber", p.pending ? "" : redact(p.number)}, {"CardNumber2", p.extra.get("CardNumber2")}, {"ClientInfo", "127.0.0.1"},
                    {"CurrencyInput", p.extra.get("CurrencyInput")}, {"CurrencySettlement", p.extra.get("CurrencyInput")},
                    {"DateExpiry", p.pending ? "" : String.format("%02d%02d", p.expiryMonth, p.expiryYear % 100)},
                    {"DpsBillingId", p.extra.get("DpsBillingId")}, {"DpsTxnRef", p.id}, {"EmailAddress", p.extra.get("EmailAddress")},
                    {"MerchantReference", p.extra.get("MerchantReference")}, {"ResponseText", text},
                    {"Success", p.approved && !p.pending ? "1" : "0"}, {"TxnData1", p.extra.get("TxnData1")},
                    {"TxnData2", p.extra.get("TxnData2")}, {"TxnData3", p.extra.get("TxnData3")}, {"TxnId", p.extra.get("TxnId")},
                    {"TxnMac", Integer.toHexString(p.id.hashCode())}, {"TxnType", p.extra.get("TxnType")}};
            for (String[] tag : tags) {
                b.append('<').append(tag[0]).append('>').append(html(tag[1])).append("</").append(tag[0]).append('>');
            }
            return xml(b.append("</Response>").toString());
        }
        return xml("<Request valid=\"0\"><Reco>XX</Reco><ResponseText>Unknown request</ResponseText></Request>");
    }

    /** The hosted payment page: GET shows the card form; POST pays and returns to UrlSuccess or UrlFail with ?result=. */
    Object pxPayPage(Req r) {
        Map<String, String> in = "POST".equals(r.method) ? r.form : r.query;
        Payment p = s.payments.get(in.get("request"));
        if (p == null || !"PXPAY".equals(p.provider)) {
            return Resp.of(404, "text/html; charset=utf-8", "<html><body>Payment request not found</body></html>");
        }
        if ("POST".equals(r.method) && p.pending) {
            if (in.get("cancel") != null) {
                p.approved = false;
                p.message = "Cancelled by user";
                p.code = "UC";
            } else {
                Payment check = newPayment("PXPAY-CHECK", p.amount, in.get("CardNumber"), in.get("CardHolderName"), in.get("ExpiryMonth"), in.get("ExpiryYear"));
                s.payments.remove(check.id);
                p.approved = check.approved;
                p.message = check.message;
                p.code = check.approved ? "00" : "05";
                p.number = check.number;
                p.holder = check.holder;
                p.expiryMonth = check.expiryMonth;
                p.expiryYear = check.expiryYear;
                if (p.approved && "1".equals(p.extra.get("EnableAddBillCard"))) {
                    p.extra.put("DpsBillingId", keepCard("PXPOST-BILL", p).id);
                }
            }
            p.pending = false;
        }
        if (!p.pending) {
            String to = p.approved ? p.extra.get("UrlSuccess") : p.extra.get("UrlFail");
            return Resp.redirect(to + (to.contains("?") ? "&" : "?") + "result=" + p.id);
        }
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Payment</title></head><body>"
                + "<h3>Pay $" + money(p.amount) + " " + html(p.extra.get("CurrencyInput")) + "</h3>"
                + "<p>" + html(p.extra.get("MerchantReference")) + "</p>"
                + "<form method=\"post\"><input type=\"hidden\" name=\"request\" value=\"" + html(p.id) + "\">"
                + "<p>Name on card <input name=\"CardHolderName\" id=\"CardHolderName\"></p>"
                + "<p>Card number <input name=\"CardNumber\" id=\"CardNumber\" inputmode=\"numeric\"></p>"
                + "<p>Expiry <input name=\"ExpiryMonth\" id=\"ExpiryMonth\" size=\"2\" placeholder=\"MM\"> / "
                + "<input name=\"ExpiryYear\" id=\"ExpiryYear\" size=\"2\" placeholder=\"YY\"></p>"
                + "<p>CVC <input name=\"Cvc2\" id=\"Cvc2\" size=\"4\"></p>"
                + "<p><button type=\"submit\" id=\"submit\">Pay</button> <button type=\"submit\" name=\"cancel\" value=\"1\" id=\"cancel\">Cancel</button></p>"
                + "</form></body></html>";
        return Resp.of(200, "text/html; charset=utf-8", page);
    }

    // ------------------------------------------------------------------ A2A bank transfer

    /** GenerateA2ARequest: the bank page to send the user to, and the page it returns to when done. */
    Object a2aRequest(JsonObject body, String base) {
        User u = s.user(str(body, "authenticationToken"));
        if (u == null) {
            return obj("status", status(Gen.INVALID_AUTH_TOKEN));
        }
        Integer orgId = integer(body, "organisationId");
        Org org = orgId == null || orgId == 0 ? null : s.org(orgId);
        double amount;
        try {
            amount = Double.parseDouble(str(body, "amount"));
        } catch (RuntimeException e) {
            amount = -1;
        }
        if ((org == null && orgId != null && orgId != 0) || (org != null && s.member(org, u) == null)
                || amount < s.settings.topUpMinimum || amount > s.settings.topUpMaximum) {
            return obj("status", status(Gen.INVALID_PARAMETER));
        }
        Payment p = new Payment();
        p.id = "A2A" + s.newId();
        p.provider = "A2A";
        p.amount = amount;
        p.pending = true;
        p.extra.put("user", String.valueOf(u.id));
        p.extra.put("org", org == null ? "0" : String.valueOf(org.id));
        s.payments.put(p.id, p);
        return obj("status", status(Gen.SUCCESS), "redirectUrl", base + "/a2a/a2abank?ref=" + p.id,
                "transactionCompleteUrl", base + "/a2a/a2acomplete");
    }

    /** The bank's page: Pay or Cancel, then back to the transaction-complete page with ?result=. */
    Object a2aBankPage(Req r) {
        Map<String, String> in = "POST".equals(r.method) ? r.form : r.query;
        Payment p = s.payments.get(in.get("ref"));
        if (p == null || !"A2A".equals(p.provider)) {
            return Resp.of(404, "text/html; charset=utf-8", "<html><body>Payment not found</body></html>");
        }
        if ("POST".equals(r.method) && p.pending) {
            p.pending = false;
            p.approved = "pay".equals(in.get("action"));
            p.message = p.approved ? "Paid" : "Payment cancelled at the bank";
        }
        if (!p.pending) {
            return Resp.redirect(r.base + "/a2a/a2acomplete?result=" + p.id + "&status=" + (p.approved ? "success" : "cancelled"));
        }
        return Resp.of(200, "text/html; charset=utf-8", "<html><head><title>Bank</title></head><body><h3>Pay $"
                + money(p.amount) + " from your bank account</h3><form method=\"post\"><input type=\"hidden\" name=\"ref\" value=\""
                + html(p.id) + "\"><button name=\"action\" value=\"pay\" id=\"pay\">Pay</button> "
                + "<button name=\"action\" value=\"cancel\" id=\"cancel\">Cancel</button></form></body></html>");
    }

    /** PurchaseA2ATopUp: credits a bank payment the user made; result is its reference (or the return URL carrying it). */
    Object a2aTopUp(JsonObject body) {
        User u = s.user(str(body, "authenticationToken"));
        if (u == null) {
            return obj("status", status(Gen.INVALID_AUTH_TOKEN), "message", "Your session has expired.");
        }
        String ref = str(body, "result");
        if (ref != null && ref.contains("result=")) {
            ref = ref.substring(ref.indexOf("result=") + 7).split("&")[0];
        }
        Payment p = ref == null ? null : s.payments.get(ref);
        if (p == null || !"A2A".equals(p.provider) || !String.valueOf(u.id).equals(p.extra.get("user"))) {
            return obj("status", status(Gen.TRANSACTION_FAILED), "message", "Bank payment not found.");
        }
        if (p.pending || !p.approved || p.used) {
            return obj("status", status(Gen.TRANSACTION_FAILED), "message", p.pending ? "The bank payment has not finished."
                    : p.used ? "This bank payment has already been credited." : p.message);
        }
        p.used = true;
        Org org = s.org(Integer.parseInt(p.extra.get("org")));
        Store.Txn t = s.credit(u, org, p.amount, 0, p.id);
        return obj("balance", money(u.balance), "escrow", money(u.escrow), "status", status(Gen.SUCCESS), "message", null,
                "receipt", t.receipt);
    }
}
