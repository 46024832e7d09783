package apiserver;

import static apiserver.Json.o;

import java.io.File;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Member accounts of the stand-in backend: registration, login, password reset, the user document, phone
 * verification codes, parental consent requests, push registrations, location reports and the free-notifications
 * flag. Members are kept as JSON records in memory, seeded from data/users.json.
 */
final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24L * 3600 * 1000;

    final JSONObject meta;
    final JSONObject consentMeta;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final JSONObject devices = new JSONObject();
    private final Map<String, String> tokens = new HashMap<>();
    private final JSONObject referral;
    private final JSONArray seedUsers;
    private Surveys surveys;
    private long seq;

    Accounts(File dataDir) {
        meta = Json.read(new File(dataDir, "meta.json"));
        consentMeta = Json.read(new File(dataDir, "consent.json"));
        JSONObject data = Json.read(new File(dataDir, "users.json"));
        referral = Json.child(data, "referralProgram");
        seedUsers = Json.arr(data, "users");
    }

    /** Adds the seeded members once the question store exists, since each member gets a state for every item. */
    void start(Surveys store) {
        surveys = store;
        for (JSONObject seed : Json.objects(seedUsers)) {
            JSONObject user = Json.copy(seed);
            Json.put(user, "createdAt", System.currentTimeMillis());
            add(user);
            String token = Json.str(seed, "authToken");
            if (token != null) {
                tokens.put(token, Json.str(user, "_id"));
                Json.list(user, "authTokens").put(token);
            }
            if (needsPhone(user)) {
                makeCode(user);
            }
        }
    }

    private void add(JSONObject user) {
        users.put(Json.str(user, "_id"), user);
        surveys.enroll(user);
    }

    // ---- authentication -------------------------------------------------------------------------------------

    /** The member whose Auth-Token came with the request; 401 without a known token, 403 for another member's path. */
    /** Demographics update: each enumerated answer given replaces the member's, and child details are kept. */
    JSONObject demographics(Req r) {
        JSONObject user = auth(r, null);
        JSONObject given = Json.obj(r.body, "demographics");
        Req.require(given != null, 400, "demographics are required");
        JSONObject kept = Json.child(user, "demographics");
        JSONObject enumerated = Json.child(kept, "enumerated");
        JSONObject answers = given.optJSONObject("enumerated");
        if (answers != null) {
            for (java.util.Iterator<String> keys = answers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Json.put(enumerated, key, answers.opt(key));
            }
        }
        List<JSONObject> children = Json.objects(Json.arr(given, "childInfos"));
        Json.put(kept, "childInfos", children.isEmpty() ? Json.arr(kept, "childInfos") : new JSONArray(children));
        return o("message", "Your profile was updated");
    }

    JSONObject auth(Req r, String pathUserId) {
        String token = r.header("Auth-Token");
        String id = token == null ? null : tokens.get(token);
        Req.require(id != null, 401, "Your session has expired. Please log in again.");
        Req.require(pathUserId == null || pathUserId.equals(id), 403,
                "This account does not belong to the logged-in member");
        return users.get(id);
    }

    /** A userId in the body must be the logged-in member's. */
    static void sameUser(Req r, JSONObject user) {
        String claimed = Json.str(r.body, "userId");
        Req.require(claimed == null || claimed.equals(Json.str(user, "_id")), 403,
                "userId does not match the logged-in member");
    }

    private String issueToken(JSONObject user) {
        String token = hex(16);
        tokens.put(token, Json.str(user, "_id"));
        Json.list(user, "authTokens").put(token);
        return token;
    }

    private JSONObject authReply(JSONObject user, String token) {
        return o("Auth-Token", token, "_id", Json.str(user, "_id"),
                "isValid", !needsPhone(user) && !needsParentalConsent(user));
    }

    // ---- E3 register, E4 login, E5 password reset ------------------------------------------------------------

    JSONObject register(Req r) {
        JSONObject contact = Json.obj(r.body, "contact");
        Req.require(contact != null, 400, "Please fill in your details");
        String first = text(contact, "firstName");
        String last = text(contact, "lastName");
        String email = text(contact, "email");
        String phone = text(contact, "phone");
        String country = text(contact, "country");
        String password = Json.str(contact, "password");
        Req.require(!first.isEmpty() && !last.isEmpty(), 400, "Please enter your first and last name");
        Req.require(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 400, "Please enter a valid email address");
        Req.require(password != null && password.length() >= 6, 400, "Your password must have at least 6 characters");
        Req.require(digits(phone).length() >= 7, 400, "Please enter a valid phone number");
        Req.require(countryKeys().contains(country), 400, "Please select your country");
        long birth = Json.parseIso(Json.str(Json.obj(r.body, "birthDate"), "$dt"));
        int age = age(birth);
        Req.require(age >= 0, 400, "Please enter your birth date");
        Req.require(age >= 13, 400, "You must be at least 13 years old to join");
        JSONArray consentTo = Json.arr(Json.obj(r.body, "consent"), "consentTo");
        List<String> consented = new ArrayList<>();
        for (int i = 0; i < consentTo.length(); i++) {
            consented.add(consentTo.optString(i));
        }
        for (JSONObject item : Json.objects(Json.arr(consentMeta, "profile"))) {
            Req.require(age >= 18 || !item.optBoolean("requiredUnder18") || consented.contains(item.optString("key")),
                    400, item.optString("validationMessage", "Please accept the required consents"));
        }
        String registration = new String(r.raw, java.nio.charset.StandardCharsets.UTF_8);
        JSONObject existing = findByLogin(email);
        if (existing != null) {
            if (registration.equals(Json.str(existing, "registration"))) {
                return authReply(existing, Json.list(existing, "authTokens").optString(0));   // the same request again
            }
            throw new Req.Failure(409, "An account with this email address already exists");
        }
        JSONObject user = o("_id", newId(), "password", password,
                "contact", o("firstName", first, "lastName", last, "email", email, "phone", phone, "country", country),
                "birthDate", Json.iso(birth), "consentTo", new JSONArray(consented), "scan", Json.obj(r.body, "scan"),
                "phoneVerified", false, "freeNotifications", true, "registration", registration,
                "createdAt", System.currentTimeMillis());
        add(user);
        makeCode(user);
        return authReply(user, issueToken(user));
    }

    JSONObject login(Req r) {
        String username = text(r.body, "username");
        String password = Json.str(r.body, "password");
        Req.require(!username.isEmpty() && password != null && !password.isEmpty(), 400,
                "Please enter your email and password");
        JSONObject user = findByLogin(username);
        Req.require(user != null && password.equals(Json.str(user, "password")), 400, "Invalid username or password");
        return authReply(user, issueToken(user));
    }

    JSONObject resetPassword(Req r) {
        String key = text(r.body, "mobileOrEmail");
        Req.require(!key.isEmpty(), 400, "Please enter your email address or mobile number");
        JSONObject user = findByLogin(key);
        Req.require(user != null, 404, "We could not find an account for " + key);
        // Only a record of the request is kept on the member; nothing in this method sends the
        // instructions the reply speaks of.
        Json.list(user, "passwordResets").put(o("via", key, "at", System.currentTimeMillis()));
        return message("Password reset instructions were sent to " + Json.child(user, "contact").optString("email"));
    }

    // ---- E6 user document --------------------------------------------------------------------------------------

    JSONObject userDocument(Req r) {
        return document(auth(r, r.param(0)), r.origin());
    }

    JSONObject document(JSONObject user, String origin) {
        String id = Json.str(user, "_id");
        JSONObject doc = o("_id", Json.oid(id),
                "contact", Json.copy(Json.child(user, "contact")),
                "status", o("agreeToTerms", true, "memberPayment", money(surveys.earnings(user))),
                "state", o("needsDemographics", !Json.present(user, "demographics"),
                        "needsPhoneVerified", needsPhone(user),
                        "needsParentalConsent", needsParentalConsent(user),
                        "needsFacebookConnect", false, "giveCouncilMemberExperience", false),
                "consent", o("alreadyConsentedTo", Json.copy(Json.list(user, "consentTo")),
                        "parentEmail", Json.str(Json.obj(user, "parentalConsent"), "parentEmail")),
                "referrer", referrer(user, origin + "/r/" + id),
                "demographics", Json.copy(Json.obj(user, "demographics")),
                "scan", Json.copy(Json.obj(user, "scan")));
        if (Json.present(user, "birthDate")) {
            Json.put(doc, "birthDate", o("$dt", Json.str(user, "birthDate")));
        }
        return doc;
    }

    private JSONObject referrer(JSONObject user, String link) {
        String first = Json.child(user, "contact").optString("firstName");
        return o("mrpStatus", referral.optString("status", "Active"), "mrpStatusText", referral.optString("statusText"),
                "mrpLink", link, "mrpEarnings", "$" + money(0), "mrpCurrentPayout", referral.optString("payout"),
                "mrpHideBonusTab", false,
                "mrpEmailShareSubjectLine", fill(referral.optString("emailSubject"), first, link),
                "mrpEmailShareMessage", fill(referral.optString("emailMessage"), first, link),
                "mrpFBShareMessage", fill(referral.optString("facebookMessage"), first, link),
                "mrpSMSShareMessage", fill(referral.optString("smsMessage"), first, link),
                "mrpTwitterShareMessage", fill(referral.optString("twitterMessage"), first, link));
    }

    // ---- E7 phone verification, E8 parental consent ---------------------------------------------------------

    JSONObject sendCode(Req r) {
        JSONObject user = auth(r, null);
        sameUser(r, user);
        Req.require(needsPhone(user), 409, "Your phone number is already verified");
        // The new code is only stored on the member record and counted; nothing here sends it to
        // the phone, though the reply says it was sent.
        makeCode(user);
        return message("We sent a verification code to " + Json.child(user, "contact").optString("phone"));
    }

    JSONObject verify(Req r) {
        JSONObject user = auth(r, null);
        sameUser(r, user);
        if (!needsPhone(user)) {
            return message("Your phone number is already verified");
        }
        String expected = Json.str(user, "verificationCode");
        String code = text(r.body, "verificationCode");
        Req.require(expected != null, 400, "Please request a new verification code");
        Req.require(expected.equals(code), 400, "That verification code is not correct");
        Json.put(user, "phoneVerified", true);
        user.remove("verificationCode");
        return message("Thank you, your phone number is verified");
    }

    private void makeCode(JSONObject user) {
        Json.put(user, "verificationCode", String.format("%06d", RANDOM.nextInt(1_000_000)));
        Json.put(user, "verificationCodesSent", user.optInt("verificationCodesSent") + 1);
    }

    /** The app sends the member id, not the auth token, in the Auth-Token header here, so both are accepted. */
    JSONObject parentalConsent(Req r) {
        String id = r.param(0);
        String header = r.header("Auth-Token");
        JSONObject user = users.get(id);
        Req.require(user != null && header != null && (header.equals(id) || id.equals(tokens.get(header))), 401,
                "Your session has expired. Please log in again.");
        String parent = text(r.body, "parentEmail");
        Req.require(parent.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 400,
                "Please enter a valid email address for your parent or guardian");
        Req.require(!parent.equalsIgnoreCase(Json.child(user, "contact").optString("email")), 400,
                "Please enter your parent's email address, not your own");
        Req.require(needsParentalConsent(user), 409, "Parental consent is not needed for this account");
        // The request is only recorded on the member, and no email goes out from here; this class
        // never sets parentalConsentGranted, so the member keeps needing consent unless the seed
        // data set it.
        Json.put(user, "parentalConsent", o("parentEmail", parent, "requesterEmail", Json.str(r.body, "requesterEmail"),
                "at", System.currentTimeMillis()));
        Json.put(user, "parentalConsentRequests", user.optInt("parentalConsentRequests") + 1);
        return message("We sent a consent request to " + parent);
    }

    // ---- E9 location, E10 push registration, E15 free notifications --------------------------------------------

    /** Logged in, the path holds the member id; otherwise it holds the device's push id and no token is sent. */
    JSONObject location(Req r) {
        String id = r.param(0);
        double lat = r.body.optDouble("latitude", Double.NaN);
        double lon = r.body.optDouble("longitude", Double.NaN);
        Req.require(Math.abs(lat) <= 90 && Math.abs(lon) <= 180, 400, "A valid latitude and longitude are needed");
        double accuracy = r.body.optDouble("accuracy", Double.NaN);
        JSONObject record = o("latitude", lat, "longitude", lon, "accuracy", Double.isNaN(accuracy) ? null : accuracy,
                "at", System.currentTimeMillis());
        if (users.containsKey(id)) {
            Json.list(auth(r, id), "locations").put(record);
            return message("Location saved");
        }
        JSONObject owner = null;
        for (JSONObject user : users.values()) {
            for (JSONObject push : Json.objects(Json.list(user, "pushTokens"))) {
                owner = id.equals(push.optString("pushNotificationId")) ? user : owner;
            }
        }
        if (owner == null) {
            Req.require(!"null".equals(id), 401, "Your session has expired. Please log in again.");
            Json.list(devices, id).put(record);
        } else {
            Json.list(owner, "locations").put(Json.put(record, "device", id));
        }
        return message("Location saved");
    }

    JSONObject pushRegistration(Req r) {
        JSONObject user = auth(r, r.param(0));
        String pushId = text(r.body, "pushNotificationId");
        Req.require(!pushId.isEmpty(), 400, "A push notification id is needed");
        JSONArray pushTokens = Json.list(user, "pushTokens");
        for (JSONObject push : Json.objects(pushTokens)) {
            if (pushId.equals(push.optString("pushNotificationId"))) {
                return message("This device is already registered for notifications");
            }
        }
        pushTokens.put(o("pushNotificationId", pushId, "deliveryType", Json.str(r.body, "deliveryType"),
                "android", r.body.optBoolean("android"), "at", System.currentTimeMillis()));
        return message("This device is now registered for notifications");
    }

    JSONObject freeNotifications(Req r) {
        JSONObject user = auth(r, r.param(0));
        if ("GET".equals(r.method)) {
            return o("enabled", user.optBoolean("freeNotifications", true));
        }
        Object value = r.body.opt("enabled");
        Req.require(value instanceof Boolean, 400, "enabled must be true or false");
        Json.put(user, "freeNotifications", value);
        return message("Free question notifications are now " + ((Boolean) value ? "on" : "off"));
    }

    // ---- helpers ---------------------------------------------------------------------------------------------

    boolean needsPhone(JSONObject user) {
        return !user.optBoolean("phoneVerified");
    }

    boolean needsParentalConsent(JSONObject user) {
        int age = age(Json.parseIso(Json.str(user, "birthDate")));
        return age >= 0 && age < 18 && !user.optBoolean("parentalConsentGranted");
    }

    /**
     * Age in whole years today. The app writes local midnight as UTC, so the instant is rounded to the nearest day
     * first. -1 for a missing or future date.
     */
    static int age(long birthMillis) {
        if (birthMillis == Long.MIN_VALUE || birthMillis > System.currentTimeMillis()) {
            return -1;
        }
        LocalDate birth = Instant.ofEpochMilli(birthMillis + DAY / 2).atZone(ZoneOffset.UTC).toLocalDate();
        return Period.between(birth, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    /** A member by email (any case) or by phone number (digits compared). */
    JSONObject findByLogin(String key) {
        String digits = digits(key);
        for (JSONObject user : users.values()) {
            JSONObject contact = Json.child(user, "contact");
            if (key.equalsIgnoreCase(contact.optString("email"))
                    || (digits.length() >= 7 && digits.equals(digits(contact.optString("phone"))))) {
                return user;
            }
        }
        return null;
    }

    private List<String> countryKeys() {
        List<String> keys = new ArrayList<>();
        for (JSONObject country : Json.objects(Json.arr(meta, "countries"))) {
            keys.add(country.optString("key"));
        }
        return keys;
    }

    String newId() {
        return String.format("6a%022x", ++seq);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static JSONObject message(String text) {
        return o("message", text);
    }

    static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }

    private static String text(JSONObject o, String key) {
        String s = Json.str(o, key);
        return s == null ? "" : s.trim();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String fill(String template, String firstName, String link) {
        return template.replace("{firstName}", firstName).replace("{link}", link);
    }
}
