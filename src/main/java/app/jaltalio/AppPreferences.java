/*
 * Wraps one private SharedPreferences file named "prefs" behind typed getters and setters for app
 * flags, stored times, the saved user and the push registration. Each public method maps to one
 * fixed key through a private put or get helper, and each put helper opens its own editor and
 * commits it, so every setter is a separate synchronous write. Getters supply a default when a key
 * is absent, which is how callers tell "never set" from a stored value. An instance holds only the
 * Context, so of() can be called freely and every instance reads and writes the same file.
 */
package app.jaltalio;

import app.model.PushRegistration;
import app.model.PushUtils;
import app.model.ServerConfig;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * Used only to reach the preferences file; getPrefs looks the file up again on every call
     * instead of keeping it in a field.
     */
    final private Context context;

    private AppPreferences(Context context) {
        this.context = context;
    }

    /**
     * commit() writes synchronously, so the value is on disk when this returns; all four put
     * helpers follow the same pattern.
     */
    private void putIntPref(String key, int val) {
        SharedPreferences.Editor ed = this.getEditor();
        ed.putInt(key, val);
        ed.commit();
    }

    private void putStringPref(String key, String val) {
        SharedPreferences.Editor ed = this.getEditor();
        ed.putString(key, val);
        ed.commit();
    }

    private void putBooleanPref(String key, boolean val) {
        SharedPreferences.Editor ed = this.getEditor();
        ed.putBoolean(key, val);
        ed.commit();
    }

    private void putLongPref(String key, long val) {
        SharedPreferences.Editor ed = this.getEditor();
        ed.putLong(key, val);
        ed.commit();
    }

    /**
     * Returns defVal when the key is absent; reading a key that was stored with a different type
     * makes getInt throw ClassCastException.
     */
    private int getIntPref(String key, int defVal) {
        return getPrefs().getInt(key, defVal);
    }

    /**
     * Factory; each call builds a new wrapper over the same file, so callers need not keep an
     * instance around.
     */
    public static AppPreferences of(Context context) {
        return new AppPreferences(context);
    }

    private String getStringPref(String key, String defVal) {
        return getPrefs().getString(key, defVal);
    }

    private boolean getBooleanPref(String key, boolean defVal) {
        return getPrefs().getBoolean(key, defVal);
    }

    private long getLongPref(String key, long defVal) {
        return getPrefs().getLong(key, defVal);
    }

    private SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    /**
     * MODE_PRIVATE limits the file to this app, and every helper routes through here, so all keys
     * live in the one "prefs" file.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
    }

    /**
     * After removal, any getter for this key returns its default again.
     */
    private void removePref(String key) {
        SharedPreferences.Editor ed = this.getEditor();
        ed.remove(key);
        ed.commit();
    }

    public boolean isLocationBadgeShown() {
        return this.getBooleanPref("showLocationBadge", false);
    }

    public boolean isLocationDontRemindMe() {
        return this.getBooleanPref("locationDontRemindMeAgain", false);
    }

    public boolean isViewExpired() { return this.getBooleanPref("viewExpired", false); }

    /**
     * getDemographicsDisplayTime reads this value back and gives 0 until it has been set.
     */
    public void setDemographicsDisplayTime(long when) { this.putLongPref("whenToDisplayDemographicsActivity", when); }

    public void setHasShownExampleQuestion(boolean b) { this.putBooleanPref("hasShownExampleQuestion", b); }

    public void setHasShownCameraExplanation(boolean shown) { this.putBooleanPref("hasShownCameraExplanation", shown); }

    /**
     * getPhoneHomeInterval returns -1 until this is called, so -1 means no interval has been
     * stored.
     */
    public void setPhoneHomeInterval(int interval) { this.putIntPref("phone.home.interval", interval); }

    public void setShowDemographicsActivity(boolean b) { this.putBooleanPref("showDemographicsActivity", b); }

    /**
     * wasDemographicsNotified reads the same key string exactly as spelled here, so both must
     * change together.
     */
    public void setWasDemographicsNotified(boolean b) { this.putBooleanPref("wasDemographicsActivityNotififed", b); }

    public boolean isShowDemographicsActivity() {
        return this.getBooleanPref("showDemographicsActivity", false);
    }

    /**
     * Can only store true; clearJaltalioSubmission removes the key to reset it.
     */
    public void setJaltalioSubmission() {
        this.putBooleanPref("jaltalioSubmission", true);
    }

    public void setBadgeClearedDate(long when) { this.putLongPref("badgeClearedDate", when); }

    /**
     * Stores the current wall-clock time in milliseconds; getLastLocationAlertDate gives 0 until
     * the first call.
     */
    public void setLastLocationAlertDate() { this.putLongPref("lastLocationAlertDate",
            System.currentTimeMillis()); }

    public void setLastNotificationAlertDate() { this.putLongPref("lastShownNotificationAlertDate",
            System.currentTimeMillis()); }

    /**
     * getAuthToken() goes under "authToken" and getId() under "id". getUser() uses the same
     * pairing, so change both together.
     */
    public void saveUser(ServerConfig user) {
        // Each helper call below commits its own change, so the token, the id and the removal of
        // isNewUser reach disk as three separate writes.
        SharedPreferences.Editor ed = this.getEditor();
        this.putStringPref("authToken", user.getAuthToken());
        this.putStringPref("id", user.getId());
        this.removePref("isNewUser");
        ed.commit();
    }

    public void setNewRegistration() { this.putBooleanPref("newRegistration", true); }

    /**
     * Unlike the single-key setters, all three values go into one editor and one commit, so they
     * are written together.
     */
    public void saveRegistration(PushRegistration reg) {
        SharedPreferences.Editor ed = this.getEditor();

        ed.putString("registration_id", reg.getToken());
        ed.putString("registration_sender_id", reg.getSenderId());
        ed.putInt("appVersion", reg.getAppVersion());

        ed.commit();
    }

    public void setLocationBadge(boolean val) { this.putBooleanPref("showLocationBadge", val); }

    public void setLocationDontRemindMe(boolean val) { this.putBooleanPref("locationDontRemindMeAgain", val); }

    public void setViewExpired() { this.putBooleanPref("viewExpired", true); }

    public boolean wasDemographicsNotified() { return this.getBooleanPref("wasDemographicsActivityNotififed", false); }

    /**
     * Writes false instead of removing the key; hasReceivedUnauth reads false either way.
     */
    public void clearUnauthReceived() { this.putBooleanPref("received.unauth", false); }

    public int getPhoneHomeInterval() { return this.getIntPref("phone.home.interval", -1); }

    public void markUnauthReceived() { this.putBooleanPref("received.unauth", true); }

    public long getDemographicsDisplayTime() { return this.getLongPref("whenToDisplayDemographicsActivity", 0); }

    public boolean hasShownExampleQuestion () { return this.getBooleanPref("hasShownExampleQuestion", false); }

    public boolean isDontBotherForRatings() { return this.getBooleanPref("dontBotherForRatings", false); }

    public boolean hasRatedVersion(Context context) {
        // A version never rated reads as 0.
        int ratedVersion = this.getIntPref("ratedVersion", 0);
        int currentVersion = PushUtils.getAppVersionCode(context);

        // True when the stored rated version is at least the running version code. Example: rated
        // 12, running 12 gives true; after an update to 13 it gives false, so each new version
        // counts as unrated again.
        if (currentVersion <= ratedVersion) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean hasShownCameraExplanation() { return this.getBooleanPref("hasShownCameraExplanation", false); }

    public boolean hasReceivedUnauth() { return this.getBooleanPref("received.unauth", false); }

    /**
     * Stores the running version code, which keeps hasRatedVersion true until the version code
     * rises.
     */
    public void setRatedVersion(Context context) { this.putIntPref("ratedVersion", PushUtils.getAppVersionCode(context)); }

    public void setDontBotherForRatings() { this.putBooleanPref("dontBotherForRatings", true); }

    /**
     * Removes the key, so hasJaltalioSubmission falls back to false.
     */
    public void clearJaltalioSubmission() {
        this.removePref("jaltalioSubmission");
    }

    public boolean hasJaltalioSubmission() {
        return this.getBooleanPref("jaltalioSubmission", false);
    }

    public long getBadgeClearedDate() { return this.getLongPref("badgeClearedDate", 0); }

    public long getLastLocationAlertDate() { return this.getLongPref("lastLocationAlertDate", 0); }

    public long getLastNotificationAlertDate() { return this.getLongPref("lastShownNotificationAlertDate", 0); }

    /**
     * Builds a new ServerConfig on every call and never returns null; when saveUser has never run,
     * both fields are null, so callers must check the fields themselves.
     */
    public ServerConfig getUser() {
        ServerConfig user = new ServerConfig();
        user.setAuthToken(this.getStringPref("authToken", null));
        user.setId(this.getStringPref("id", null));
        return user;
    }

    public PushRegistration getRegistration() {
        PushRegistration reg = new PushRegistration();

        // Integer.MIN_VALUE marks that no app version was saved, since Android version codes are
        // positive.
        reg.setAppVersion(this.getIntPref("appVersion", Integer.MIN_VALUE));
        // Absent keys give a fixed default sender id and an empty token, so an empty token means
        // no registration has been saved.
        reg.setSenderId(this.getStringPref("registration_sender_id", "YOUR_PUSH_SENDER_ID"));
        reg.setToken(this.getStringPref("registration_id", ""));

        return reg;

    }

}
