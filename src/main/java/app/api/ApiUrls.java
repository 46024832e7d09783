/*
 * Builds the endpoint URL strings the app calls by joining path segments onto a host that is
 * chosen at call time from build flags. Public methods build on a few private helpers. rootUrlWith
 * puts an optional version directly after the host, apiUrl and apiUserUrl put it after /api or
 * /api/user, and user-scoped routes add the member id taken from ServerConfig. A null version
 * leaves the version segment out. Nothing is cached: every URL built calls baseUrl once, which
 * checks the flags again and logs the chosen environment each time.
 */
package app.api;

import android.content.Context;

import app.jaltalio.JaltalioLog;
import app.jaltalio.BuildFlags;
import app.model.Jaltalio.JaltalioType;
import app.model.ServerConfig;

public abstract class ApiUrls {

    /**
     * With jaltalio "a1" this gives host/api/v3/jaltalio/a1/response. Ids are joined in as they
     * are, with no encoding.
     */
    public static String responseUrl(String jaltalioId) {
        return jaltalioUrl("v3", jaltalioId) + "/response";
    }

    /**
     * Only ASKVERTS and FREEVERTS are routed, and any other type throws. ASKVERTS puts v1 right
     * after the host and FREEVERTS adds no version. The lowercased type name is the last segment,
     * so ASKVERTS for user "u1" gives host/v1/user/u1/askverts.
     */
    private static String jaltalioTypeUrl(ServerConfig user, JaltalioType jaltalioType) {
        switch (jaltalioType) {
            case ASKVERTS:
                return userUrlFor(user, "v1") + "/" + jaltalioType.toString().toLowerCase();
            case FREEVERTS:
                return userUrl(user) + "/" + jaltalioType.toString().toLowerCase();
            default:
                throw new RuntimeException("invalid jaltalioType");
        }
    }

    /**
     * Uses the /api layout, giving host/api/v1/user/{id}/jaltalio/{jaltalioId}/results, unlike the
     * type routes built by jaltalioTypeUrl.
     */
    public static String jaltalioResultsUrl(ServerConfig user, String jaltalioId) {
        return versionedUserUrl("v1", user) + "/jaltalio/" + jaltalioId + "/results";
    }

    /**
     * Shares its path with phoneVerifyUrl and differs only in the last segment.
     */
    public static String phoneVerificationUrl() {
        return rootUrl() + "/api/user/phone/v2/verification";
    }

    public static String termsUrl() {
        return rootUrl() + "/mobile/terms";
    }

    public static String locationUrl(ServerConfig user) {
        return userUrl(user) + "/location";
    }

    /**
     * Same layout as locationUrl, host/user/{id}/location, but takes the id string directly
     * instead of a ServerConfig.
     */
    public static String locationUrlForId(String id) {
        return userUrlById(id) + "/location";
    }

    public static String demographicsUrl() {
        return rootUrl() + "/user/demographics";
    }

    public static String registrationUrl(ServerConfig user) {
        return userUrl(user) + "/registration";
    }

    /**
     * Gives host/user/{id} with no version segment. Most of the unversioned user routes are built
     * on it.
     */
    private static String userUrl(ServerConfig user) {
        return userUrlFor(user, null);
    }

    /**
     * Puts the version directly after the host, giving host/v1/user/{id}. versionedUserUrl puts
     * it after /api, giving host/api/v1/user/{id}. The two layouts are not interchangeable.
     */
    private static String userUrlFor(ServerConfig user, String version) {
        return rootUrlWith(version) + "/user/" + user.getId();
    }

    private static String userUrlById(String userId) {
        return userUrlWith(userId, null);
    }

    /**
     * Same layout as userUrlFor, but the id comes from the argument instead of
     * ServerConfig.getId().
     */
    private static String userUrlWith(String userId, String version) {
        return rootUrlWith(version) + "/user/" + userId;
    }

    public static String statsUrl(ServerConfig user) {
        return userUrl(user) + "/stats";
    }


    /**
     * A third layout, with the version after /api/user: user "u1" gives host/api/user/v2/u1.
     */
    public static String userIdUrl(ServerConfig user) {
        return apiUserUrl("v2") + "/" + user.getId();
    }

    public static String phoneVerifyUrl() {
        return rootUrl() + "/api/user/phone/v2/verify";
    }

    /**
     * Shared base host/api/v1/user/{id}/messages/{messageId}, which archiveMessageUrl and
     * messageReadUrl extend.
     */
    private static String messagesUrl(ServerConfig user, String messageId) {
        return versionedUserUrl("v1", user) + "/messages" + "/" + messageId;
    }

    public static String userApiUrl() {
        return apiUserUrl("v2");
    }

    public static String passwordResetUrl() {
        return rootUrl() + "/user/password/reset";
    }

    /**
     * A null version gives host/api/user, and "v2" gives host/api/user/v2.
     */
    public static String apiUserUrl(String version) {
        return baseUrl() + "/api/user" + ((version == null) ? "" : "/" + version);
    }
    /**
     * A null version gives host/api, and "v3" gives host/api/v3.
     */
    private static String apiUrl(String version) {
        return baseUrl() + "/api" + ((version == null) ? "" : "/" + version);
    }

    /**
     * With a null version this gives host/api/jaltalio/{id}. Callers here pass v2 or v3.
     */
    public static String jaltalioUrl(String version, String id) {
        return apiUrl(version) +  "/jaltalio/" + id;
    }

    /**
     * Produces host/api/{version}/user/{id}, with the version after /api. With "v3",
     * activityUrl becomes host/api/v3/user/{id}/activity.
     */
    private static String versionedUserUrl(String version, ServerConfig user) {
        return apiUrl(version) + "/user/" + user.getId();
    }

    public static String authenticateUrl() {
        return rootUrl() + "/user/authenticate";
    }

    /**
     * The dev flag is checked first, so when both flags are set the mocked host wins. The test
     * host is used only when logging is on and the build is not a dev build.
     */
    private static String baseUrl() {
        if (BuildFlags.isDevBuild()) {
            JaltalioLog.log("Environment Switcher: ", "MOCKED");
            return "https://functions.example/users";
        }
        if (BuildFlags.isLoggingEnabled()) {
            JaltalioLog.log("Environment Switcher: ", "TEST");
            return "https://test.api.example";
        }
        JaltalioLog.log("Environment Switcher: ", "PROD");
        return "https://api.example";
    }

    private static String rootUrl() {
        return rootUrlWith(null);
    }

    /**
     * Base of the host-first layout. A null version returns the bare host.
     */
    private static String rootUrlWith(String version) {
        return baseUrl() + ((version == null) ? "" : "/" + version);
    }

    /**
     * Shared base host/api/v1/user/{id}/extraCredit/{uuid}, which extraCreditReadUrl extends.
     */
    private static String extraCreditUrl(ServerConfig user, String uuid) {
        return versionedUserUrl("v1", user) + "/extraCredit" + "/" + uuid;
    }

    public static  String activityUrl(ServerConfig user) {
        return versionedUserUrl("v3", user) + "/activity";
    }

    public static String archiveMessageUrl(ServerConfig user, String messageId) {
        return messagesUrl(user, messageId) + "/archive";
    }

    /**
     * Throws like jaltalioTypeUrl for any type other than ASKVERTS or FREEVERTS.
     */
    public static String jaltalioArchiveUrl(ServerConfig user, JaltalioType jaltalioType, String titleId) {
        return jaltalioTypeUrl(user, jaltalioType) + "/" + titleId + "/archive";
    }

    public static String consentMetaUrl() {
        return rootUrl() + "/api/consent/v1/user/meta";
    }

    public static  String contactUsUrl() {
        return  rootUrl() + "/contact-us";
    }

    /**
     * Writes the /api/v1 path out by hand, which gives the same prefix as apiUrl("v1").
     */
    public static String exampleJaltalioUrl() {
        return baseUrl() + "/api/v1/example/jaltalio";
    }

    public static String faqUrl() {
        return rootUrl() + "/faq";
    }

    public static String freeNotificationsUrl(ServerConfig user) {
        return versionedUserUrl("v1", user) + "/freeNotifications";
    }

    public static String photoUrl(String jaltalioId, String questionId) {
        // With jaltalio "a1" and question "q9", this gives
        // host/api/v3/jaltalio/a1/response/q9/question/current/photoURL.
        return jaltalioUrl("v3", jaltalioId) + "/response" + "/" + questionId + "/question/current/photoURL";
    }

    public static String locationStatusUrl(ServerConfig user) {
        return versionedUserUrl("v1", user) + "/location/status";
    }

    public static String extraCreditReadUrl(ServerConfig user, String extraCreditUuid) {
        return extraCreditUrl(user, extraCreditUuid) + "/read";
    }

    public static String messageReadUrl(ServerConfig user, String messageId) {
        return messagesUrl(user, messageId) + "/read";
    }

    /**
     * Gives host/v1/user/meta, with the version after the host, while consentMetaUrl puts it after
     * /api/consent.
     */
    public static String userMetaUrl(Context context) {
        return rootUrl() + "/v1/user/meta";
    }

    /**
     * The user id comes from the argument, giving host/api/consent/v1/user/{userId}/parental.
     */
    public static String parentalConsentUrl(String userId) {
        return rootUrl() + "/api/consent/v1/user/" + userId + "/parental";
    }

    public static String privacyUrl() {
        return rootUrl() + "/mobile/privacy";
    }

    /**
     * Uses the v3 jaltalio route, like responseUrl and photoUrl.
     */
    public static String optOutUrl(String id) {
        return jaltalioUrl("v3", id) + "/opt-out";
    }

    public static String reportUrl(String id) {
        // Report goes through v2 of the jaltalio route, while response, opt-out and photo go
        // through v3.
        return jaltalioUrl("v2", id) + "/report";
    }
}
