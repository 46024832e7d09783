package app.model;

public abstract class ConfigHolder {

    public static SurveyConfig config;

    public static Object LOCK = new Object();

    public static String findNameForUser(final SessionState state) {
        String code = state.user.country;

        // A device without a country code is matched as "usa".
        if (code == null) {
            code = "usa";
        }

        if (hasConfig()) {
            SelectOption[] languages = getConfig().getLanguages();

            for (int i = 0; i < languages.length; i++) {
                SelectOption language = languages[i];
                if (language.getKey().equals(code)) {
                    return language.getLabel();
                }
            }
        }

        // Null when no config is set or no language key matches the code.
        return null;
    }

    public static String findCodeForName(String label) {
        if (hasConfig()) {
            SelectOption[] languages = getConfig().getLanguages();

            for (int i = 0; i < languages.length; i++) {
                SelectOption language = languages[i];
                if (language.getLabel().equals(label)) {
                    return language.getKey();
                }
            }
        }

        return null;
    }

    /**
     * Reading under LOCK makes a config written inside setConfig's lock visible here.
     */
    public static SurveyConfig getConfig() {
        synchronized (LOCK) {
            return config;
        }
    }

    public static boolean hasConfig() {
        return config != null;
    }

    /**
     * Only the first non-null config is kept, and later calls have no effect. The inner check
     * stops a second thread from writing after waiting on the lock.
     */
    public static void setConfig(SurveyConfig config) {
        if (!hasConfig() && config != null) {
            synchronized (LOCK) {
                if (!hasConfig()) {
                    ConfigHolder.config = config;
                }
            }
        }
    }
}
