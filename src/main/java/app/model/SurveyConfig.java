package app.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Immutable snapshot apart from badgeDaysInterval. getCountryNames builds its result from countries.
 */
public class SurveyConfig implements Serializable {

    private final StringArrayMap demographics;

    private final String[] facebookPermissions;

    private final SelectOption[] countries;

    private final Currency[] paymentOptions;

    private final int backgroundLogFrequencyInSeconds;

    private final Charity[] charities;

    private final int minimumRequiredAndroidVersion;

    private final Map mobileCapabilities;

    private int badgeDaysInterval;

    public SurveyConfig(final StringArrayMap demographics, final String[] facebookPermissions, final SelectOption[] countries, final Currency[] paymentOptions, int backgroundLogFrequencyInSeconds, Charity[] charities, int minimumRequiredAndroidVersion, Map mobileCapabilities, int badgeDaysInterval) {
        this.demographics = demographics;
        this.facebookPermissions = facebookPermissions;
        this.countries = countries;
        this.paymentOptions = paymentOptions;
        this.backgroundLogFrequencyInSeconds = backgroundLogFrequencyInSeconds;
        this.charities = charities;
        this.minimumRequiredAndroidVersion = minimumRequiredAndroidVersion;
        this.mobileCapabilities = mobileCapabilities;
        this.badgeDaysInterval = badgeDaysInterval;
    }

    public int getBackgroundLogFrequencyInSeconds() {
        return backgroundLogFrequencyInSeconds;
    }

    public int getBadgeDaysInterval() {
        return badgeDaysInterval;
    }

    public Map getCapabilityMessages() {
        return mobileCapabilities;
    }

    public List<Charity> getCharities() {
        return Arrays.asList(charities);
    }

    public SelectOption[] getCountries() {
        return countries;
    }

    public String[] getCountryNames() {
        // Labels are rebuilt from countries on each call. A null countries array gives an empty
        // result, and a null entry throws.
        String labels[] = new String[countries == null ? 0 : countries.length];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = countries[i].getLabel();
        }

        return labels;
    }

    public StringArrayMap getDemographics() {
        return demographics;
    }

    public Currency[] getPaymentOptions() {
        return paymentOptions;
    }


    /**
     * The minimum itself is met. With minimum 5, version 5 returns true and version 4 returns
     * false.
     */
    public boolean meetsMinimumAndroidVersion(int version) {
        return version >= minimumRequiredAndroidVersion;
    }

    /**
     * A null array and an empty array both mean no charities.
     */
    public boolean isCharityEnabled() {
        return charities != null && charities.length > 0;
    }
}
