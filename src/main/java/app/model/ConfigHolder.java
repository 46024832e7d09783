/*
 * Keeps one process-wide SurveyConfig in a static field and looks up countries in its countries
 * list. setConfig stores only the first non-null config, getConfig reads it under LOCK, and both
 * lookups return null until a config is set.
 */
package app.model;

public abstract class ConfigHolder {

    public static SurveyConfig config;

    public static Object LOCK = new Object();

    /**
     * Maps the user's country code to the label of the first country with an equal key. A user
     * with no country is treated as "usa".
     */
    public static String findNameForUser(final SessionState state) {
        String code = state.user.country;

        if (code == null) {
            code = "usa";
        }

        if (hasConfig()) {
            SelectOption[] countries = getConfig().getCountries();

            for (int i = 0; i < countries.length; i++) {
                SelectOption country = countries[i];
                if (country.getKey().equals(code)) {
                    return country.getLabel();
                }
            }
        }

        // Null when no config is set or no country key matches the code.
        return null;
    }

    public static String findCodeForName(String label) {
        if (hasConfig()) {
            SelectOption[] countries = getConfig().getCountries();

            for (int i = 0; i < countries.length; i++) {
                SelectOption country = countries[i];
                if (country.getLabel().equals(label)) {
                    return country.getKey();
                }
            }
        }

        return null;
    }

    public static SurveyConfig getConfig() {
        synchronized (LOCK) {
            return config;
        }
    }

    public static boolean hasConfig() {
        return config != null;
    }

    /**
     * The first non-null config wins and later calls change nothing. The second hasConfig check
     * under LOCK keeps two racing callers from both assigning.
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
