/*
 * Converts member session data between SessionState objects and the server's JSON. toRequestMap
 * and demographicsMap build nested Maps for request bodies. They leave out null fields and empty
 * sub-objects, and wrap dates as {"$dt": …} and ids as {"$oid": …}. parse reads a response string
 * into a new SessionState and hands nested blocks to parseNeeds, parseReferrer and parseConsent.
 * Top-level blocks are optional and checked with has, but once a block is present some inner keys
 * are read with getters that throw JSONException. Failures in birthDate and state are caught and
 * logged, so those fields keep their defaults while parsing continues.
 */
package app.api;

import app.model.ChildInfo;
import app.model.ConfigHolder;
import app.model.PermissionState;
import app.model.SessionState;
import app.model.ShareSettings;
import app.model.UserState;
import app.jaltalio.JaltalioLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUserParser implements ResponseParser {

    /**
     * Stores result[field] = {"$dt": reportTime}, replacing any value already under that key.
     * parse reads the same "$dt" wrapper back.
     */
    public static void putDateField(Map result, String reportTime, String field) {
        HashMap<Object, Object> dateField = new HashMap<Object, Object>();
        dateField.put("$dt", reportTime);
        result.put(field, dateField);
    }

    /**
     * Dereferences user.user, address, status, capabilities and permissions without checks, so
     * they must be non-null. Each sub-map (contact, address, status, mobile) is added only when at
     * least one of its fields is set.
     */
    public static Map toRequestMap(SessionState user) {
        Map<String, Object> result = new HashMap<String, Object>();

        Map<String, Object> contact = new HashMap<String, Object>();

        if (user.user.email != null) {
            contact.put("email", user.user.email);
        }

        if (user.user.firstName != null) {
            contact.put("firstName", user.user.firstName);
        }
        if (user.user.lastName != null) {
            contact.put("lastName", user.user.lastName);
        }

        if (user.user.phone != null) {
            contact.put("phone", user.user.phone);
        }

        if (user.user.country != null) {
            // Country is lowercased when sent, while parse stores it exactly as received.
            contact.put("country", user.user.country.toLowerCase());
        }

        if (!contact.isEmpty()) {
            result.put("contact", contact);
        }

        if (user.birthDate != null) {
            putDateField(result, DateUtils.formatIso8601(user.birthDate), "birthDate");
        }

        Map<String, Object> address = new HashMap<String, Object>();
        if (user.address.streetAddress != null) {
            address.put("streetAddress", user.address.streetAddress);
        }
        if (user.address.postalCode != null) {
            address.put("postalCode", user.address.postalCode);
        }
        if (!address.isEmpty()) {
            result.put("address", address);
        }

        Map<String, Object> status = new HashMap<String, Object>();
        if (user.status.agreeToTerms != null) {
            status.put("agreeToTerms", user.status.agreeToTerms);
        }
        if (user.status.memberPayment != null) {
            // memberPayment is held as a string but sent as a number, so "12.50" goes out as 12.5.
            // A non-numeric string throws NumberFormatException.
            status.put("memberPayment", Double.parseDouble(user.status.memberPayment));
        }
        if (!status.isEmpty()) {
            result.put("status", status);
        }

        Map<String, Object> mobile = new HashMap<String, Object>();
        if (user.capabilities.android != null) {
            mobile.put("android", user.capabilities.android);
        }
        if (user.capabilities.appVersion != null) {
            mobile.put("appVersion", user.capabilities.appVersion);
        }
        if (user.capabilities.pushNotificationId != null) {
            mobile.put("pushNotificationId", user.capabilities.pushNotificationId);
        }
        if (!mobile.isEmpty()) {
            result.put("mobile", mobile);
        }

        Map<String, Object> consent = new HashMap<String, Object>();
        // checkingForConsent is always put, so the consent map is never empty and is always added
        // to the request.
        consent.put("checkingForConsent", true);
        String[] consents = user.permissions.deniedPermissions;

        if (!consent.isEmpty()) {
            result.put("consent", consent);
        }

        // The charity block is sent only when the config enables it and the member has a charity.
        // parse() sets hasCharity whenever a "charity" key is present.
        if (ConfigHolder.getConfig().isCharityEnabled()) {
            if (user.hasCharity()) {
                Map<String, Object> charity = new HashMap<String, Object>();
                Map<String, String> charityId = null;
                if (user.getCharityId() != null) {
                    charityId = new HashMap<String, String>();
                    charityId.put("$oid", user.getCharityId());
                }
                // With no charity id, charityId is still put, with a null value.
                charity.put("charityId", charityId);
                result.put("charity", charity);
            }
        }

        // _id is always written, even when id is null, in which case it becomes {"$oid": null}.
        Map<String, String> _id = new HashMap<String, String>();
        _id.put("$oid", user.id);
        result.put("_id", _id);

        return result;
    }

    /**
     * Puts the same cis list under both childAges and childInfos. Each key k of enumerated becomes
     * enumerated[k] = {enumName: k, enumValue: enumerated[k]}, so {"income": "3"} becomes
     * {"income": {"enumName": "income", "enumValue": "3"}}. parse reads back enumName and
     * enumValue and ignores the outer key.
     */
    public static Map demographicsMap(Map enumerated, ArrayList cis) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("demographics", new HashMap<String, Object>());
        Map<String, Object> demographics = (Map<String, Object>) result.get("demographics");
        demographics.put("childAges", cis);
        demographics.put("childInfos", cis);
        Map<Object, Object> enumeratedObject = new HashMap<Object, Object>();
        demographics.put("enumerated", enumeratedObject);
        Set keySet = enumerated.keySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            Map<Object, Object> enumField = new HashMap<Object, Object>();
            Object enumName = iterator.next();
            enumField.put("enumName", enumName);
            enumField.put("enumValue", enumerated.get(enumName));
            enumeratedObject.put(enumName, enumField);
        }
        return result;
    }

    /**
     * requested is set to true whenever a consent block exists. grantedPermissions is replaced
     * only when alreadyConsentedTo is present, with each array element read as a string.
     */
    private PermissionState parseConsent(JSONObject consent) throws JSONException {
        PermissionState state = new PermissionState();
        state.requested = true;
        if (consent.has("alreadyConsentedTo")) {
            JSONArray consentedTos = consent.getJSONArray("alreadyConsentedTo");
            String[] consentedToStrs = new String[consentedTos.length()];
            for (int i = 0; i < consentedTos.length(); i++) {
                consentedToStrs[i] = consentedTos.getString(i);
            }
            state.grantedPermissions = consentedToStrs;
        }

        return state;
    }

    /**
     * The six mrp* status fields are required and a missing one throws JSONException.
     * mrpHideBonusTab is copied as it is into enabled. Each share channel is added only when its
     * message key exists, and the email subject is read only inside the email branch.
     */
    private ShareSettings parseReferrer(JSONObject referrer) throws JSONException {
        ShareSettings shareSettings = new ShareSettings();
        shareSettings.title = referrer.getString("mrpStatus");
        shareSettings.message = referrer.getString("mrpStatusText");
        shareSettings.link = referrer.getString("mrpLink");
        shareSettings.tags = referrer.getString("mrpEarnings");
        shareSettings.imageUrl = referrer.getString("mrpCurrentPayout");
        shareSettings.enabled = referrer.getBoolean("mrpHideBonusTab");
        if (referrer.has("mrpEmailShareMessage")) {
            ShareSettings.ShareContent email = new ShareSettings.ShareContent();
            email.body = referrer.getString("mrpEmailShareMessage");
            if (referrer.has("mrpEmailShareSubjectLine")) {
                email.subject = referrer.getString("mrpEmailShareSubjectLine");
            }
            shareSettings.putContent(ShareSettings.ShareChannel.EMAIL, email);
        }
        if (referrer.has("mrpFBShareMessage")) {
            ShareSettings.ShareContent fb = new ShareSettings.ShareContent();
            fb.body = referrer.getString("mrpFBShareMessage");
            shareSettings.putContent(ShareSettings.ShareChannel.FACEBOOK, fb);
        }
        if (referrer.has("mrpSMSShareMessage")) {
            ShareSettings.ShareContent sms = new ShareSettings.ShareContent();
            sms.body = referrer.getString("mrpSMSShareMessage");
            shareSettings.putContent(ShareSettings.ShareChannel.SMS, sms);
        }
        if (referrer.has("mrpTwitterShareMessage")) {
            ShareSettings.ShareContent twitter = new ShareSettings.ShareContent();
            twitter.body = referrer.getString("mrpTwitterShareMessage");
            shareSettings.putContent(ShareSettings.ShareChannel.TWITTER, twitter);
        }
        return shareSettings;
    }

    /**
     * The four needs* flags are required, while giveCouncilMemberExperience is optional and
     * defaults to false. facebookConnect is kept as capabilities and giveCouncilMemberExperience as
     * councilMember.
     */
    private UserState parseNeeds(JSONObject state) throws JSONException {
        boolean demographics = state.getBoolean("needsDemographics");
        boolean phone = state.getBoolean("needsPhoneVerified");
        boolean parentalConsent = state.getBoolean("needsParentalConsent");
        boolean facebookConnect = state.getBoolean("needsFacebookConnect");
        boolean marketingExperience = false;

        if (state.has("giveCouncilMemberExperience")) {
            marketingExperience = state.getBoolean("giveCouncilMemberExperience");
        }

        UserState state2 = new UserState();
        state2.needsDemographics = demographics;
        state2.needsPhoneVerified = phone;
        state2.needsParentalConsent = parentalConsent;
        state2.capabilities = facebookConnect;
        state2.councilMember = marketingExperience;

        // enabled is true only when neither demographics nor phone verification is needed.
        state2.enabled = !(phone || demographics);

        return state2;
    }

    @Override
    public SessionState parse(String source) throws JSONException {
        JSONObject user = new JSONObject(source);
        SessionState session = new SessionState();

        if (user.has("contact")) {
            JSONObject contact = user.getJSONObject("contact");
            if (contact.has("email")) {
                session.user.email = contact.getString("email");
            }
            if (contact.has("firstName")) {
                session.user.firstName = contact.getString("firstName");
            }
            if (contact.has("lastName")) {
                session.user.lastName = contact.getString("lastName");
            }
            if (contact.has("phone")) {
                session.user.phone = contact.getString("phone");
            }

            if (contact.has("country")) {
                session.user.country = contact.getString("country");
            }
        }

        if (user.has("birthDate")) {
            try {
                // Any failure here, including a non-object birthDate or an unparseable $dt, is
                // logged and leaves birthDate unset.
                session.birthDate = DateUtils.parseIso8601(user.getJSONObject("birthDate").getString("$dt"));
            } catch (Exception e) {
                JaltalioLog.log("UserTransformer", "Could not set birthDate info " + e.getMessage());
            }
        }

        if (user.has("address")) {
            JSONObject address = user.getJSONObject("address");
            if (address.has("streetAddress")) {
                session.address.streetAddress = address.getString("streetAddress");
            }
            if (address.has("postalCode")) {
                session.address.postalCode = address.getString("postalCode");
            }
        }

        if (user.has("status")) {
            JSONObject status = user.getJSONObject("status");
            if (status.has("agreeToTerms")) {
                session.status.agreeToTerms = status.getBoolean("agreeToTerms");
            }
            if (status.has("memberPayment")) {
                session.status.memberPayment = status.getString("memberPayment");
            }
        }

        if (user.has("_id")) {
            // Once _id is present it must be an object with a string $oid, or parse throws.
            session.id = user.getJSONObject("_id").getString("$oid");
        }

        if (user.has("demographics")) {
            JSONObject demographics = user.getJSONObject("demographics");
            // Once demographics is present, enumerated is required, while childInfos is optional.
            // A missing childInfos array still calls setItems with an empty list.
            JSONObject enumeratedObject = demographics.getJSONObject("enumerated");

            Iterator<String> iterator = enumeratedObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject enumField = enumeratedObject.getJSONObject(key);
                session.answers.putAnswer(enumField.getString("enumName"), enumField.getString("enumValue"));
            }

            JSONArray childInfos = demographics.optJSONArray("childInfos");
            ArrayList<ChildInfo> cis = new ArrayList<ChildInfo>();
            for (int i=0; childInfos != null && i<childInfos.length(); i++) {
                ChildInfo childInfo = new ChildInfo();
                JSONObject e1 = childInfos.getJSONObject(i);
                // age is optional. optString returns an empty string for a missing month, year or
                // gender rather than null.
                JSONObject age = e1.optJSONObject("age");
                if (age != null) {
                    childInfo.setMonth(age.optString("month"));
                    childInfo.setYear(age.optString("year"));
                }
                childInfo.setGender(e1.optString("gender"));
                cis.add(childInfo);
            }
            session.answers.setItems(cis);
        }

        if (user.has("state")) {
            try {
                // Missing needs* flags make parseNeeds throw. That is caught here, so
                // notifications keeps its default and parsing goes on.
                session.notifications = parseNeeds(user.getJSONObject("state"));
            } catch (Exception e) {
                JaltalioLog.log("UserTransformer", "Unknown user state  : " + user.getString("state"));
            }
        }

        if (user.has("mobile")) {
            // Only analyticsId is read from mobile. The android, appVersion and pushNotificationId
            // fields that toRequestMap sends are not read back.
            JSONObject mobile = user.getJSONObject("mobile");
            if (mobile.has("analyticsId")) {
                session.capabilities.analyticsId = mobile.getString("analyticsId");
            }
        }

        // The presence of the key alone sets hasCharity. The charityId $oid becomes the charity id.
        if (user.has("charity")) {
            Object charity = user.get("charity");
            session.setHasCharity(true);
            // A JSON null charity, or a null or missing charityId, still sets hasCharity but
            // leaves the charity id unset.
            if (charity != JSONObject.NULL) {
                JSONObject cha = (JSONObject) charity;
                if (cha.has("charityId") && !cha.isNull("charityId")) {
                    session.setCharityId(cha.getJSONObject("charityId").getString("$oid"));
                }
            }
        }

        if (user.has("referrer")) {
            session.setShareSettings(parseReferrer(user.getJSONObject("referrer")));
        }


        if (user.has("consent")) {
            // The consent object is looked up twice: once inside parseConsent and again here to
            // read parentEmail, which is optional.
            session.setPermissions(parseConsent(user.getJSONObject("consent")));
            JSONObject consentObject = user.getJSONObject("consent");
            if (consentObject.has("parentEmail")) {
                session.parentEmail =  consentObject.getString("parentEmail");
            }
        }

        if (user.has("scan")) {
            // Every scan field is set through optString, so absent keys overwrite the profile
            // fields with empty strings rather than leaving them as they were.
            JSONObject id = user.getJSONObject("scan");
            session.userProfile.setCity(id.optString("addressCity"));
            session.userProfile.setCountry(id.optString("issuingCountry"));
            session.userProfile.setState(id.optString("addressState"));
            session.userProfile.setAddress1(id.optString("addressStreet"));
            session.userProfile.setZip(id.optString("addressZip"));
            session.userProfile.setBirthDate(id.optString("birthDate"));
            session.userProfile.setDocumentType(id.optString("documentType"));
            session.userProfile.setFirstName(id.optString("firstName"));
            session.userProfile.setLastName(id.optString("lastName"));
            session.userProfile.setMiddleName(id.optString("middleName"));
            session.userProfile.setGender(id.optString("gender"));
        }

        return session;
    }
}
