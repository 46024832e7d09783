package app.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Immutable snapshot apart from current. getLanguageNames builds its result from languages rather
 * than returning languageNames.
 */
public class SurveyConfig implements Serializable {

    private final StringArrayMap settings;

    private final String[] languageNames;

    private final SelectOption[] languages;

    private final Currency[] currencies;

    private final int version;

    private final Charity[] logics;

    private final int limit;

    private final Map params;

    private int current;

    public SurveyConfig(final StringArrayMap settings, final String[] languageNames, final SelectOption[] languages, final Currency[] currencies, int version, Charity[] logics, int limit, Map params, int current) {
        this.settings = settings;
        this.languageNames = languageNames;
        this.languages = languages;
        this.currencies = currencies;
        this.version = version;
        this.logics = logics;
        this.limit = limit;
        this.params = params;
        this.current = current;
    }

    public int getVersion() {
        return version;
    }

    public int getCurrent() {
        return current;
    }

    public Map getCapabilityMessages() {
        return params;
    }

    public List<Charity> getCharities() {
        return Arrays.asList(logics);
    }

    public SelectOption[] getLanguages() {
        return languages;
    }

    public String[] getLanguageNames() {
        // Labels are rebuilt from languages on each call. A null languages array gives an empty
        // result, and a null entry throws.
        String labels[] = new String[languages == null ? 0 : languages.length];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = languages[i].getLabel();
        }

        return labels;
    }

    public StringArrayMap getSettings() {
        return settings;
    }

    public Currency[] getCurrencies() {
        return currencies;
    }


    /**
     * The limit itself counts as beyond. With limit 5, index 5 returns true and index 4 returns
     * false.
     */
    public boolean isBeyondLimit(int index) {
        return index >= limit;
    }

    /**
     * A null array and an empty array both mean no logics.
     */
    public boolean isCharityEnabled() {
        return logics != null && logics.length > 0;
    }
}
