/*
 * Turns a configuration JSON object into a SurveyConfig. "demographics", "facebookPermissions" and
 * "countries" are required arrays, and parse throws JSONException if any of them is missing. Each
 * remaining key is optional, and an absent one leaves a default: empty arrays for payment options
 * and charities, an empty map for mobile capabilities, Integer.MIN_VALUE for the two integer
 * settings and 7 for badgeDaysInterval. The demographics array goes to a DemographicsTransformer.
 * The other arrays are converted by private helpers, each of which walks its JSON array by index.
 */
package app.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Charity;
import app.model.Currency;
import app.model.SelectOption;
import app.model.StringArrayMap;
import app.model.SurveyConfig;

public class ConfigTransformer implements ResponseParser
{
    private DemographicsTransformer demographicsTransformer;

    public ConfigTransformer()
    {
        demographicsTransformer = new DemographicsTransformer();
    }

    /**
     * Maps each capabilityKey to its errorMessage. With a duplicate key, the last entry's message
     * wins because HashMap.put overwrites.
     */
    private Map parseMobileCapabilities(JSONArray capabilities) throws JSONException
    {
        Map capabilityData = new HashMap();
        for (int i = 0; i < capabilities.length(); i++)
        {
            JSONObject value = capabilities.getJSONObject(i);
            capabilityData.put(value.getString("capabilityKey"), value.getString("errorMessage"));
        }
        return capabilityData;
    }

    /**
     * Only an exact, case-sensitive name match with "None" counts as an existing None choice.
     * Example: two charities without "None" give a three-element array with the placeholder at
     * index 0.
     */
    private Charity[] parseCharities(JSONArray charities) throws JSONException
    {
        Charity[] charityData = new Charity[charities.length()];
        boolean hasNone = false;
        for (int i = 0; i < charityData.length; i++)
        {
            JSONObject item = charities.getJSONObject(i);
            String id = item.getJSONObject("charityId").getString("$oid");
            String name = item.getString("name");
            hasNone = hasNone || name.equals("None");
            String url = item.getString("url");
            charityData[i] = new Charity(id, name, url);
        }
        // Put a "None" entry first when the list has none.
        if(!hasNone)
        {
            // Each parsed charity moves up one slot. An empty input array therefore yields a
            // one-element array holding only the placeholder.
            Charity[] charityList = new Charity[charityData.length + 1];
            charityList[0] = new Charity("-1", "None", "http://charity.example");
            for(int i = 0; i < charityData.length; i++)
            {
                charityList[i + 1] = charityData[i];
            }
            charityData = charityList;
        }

        return charityData;
    }

    /**
     * Each country needs "key", "value" and "phoneCode" strings. If any is missing, the whole
     * parse throws.
     */
    private SelectOption[] parseCountries(JSONArray countries) throws JSONException
    {
        SelectOption[] countryData = new SelectOption[countries.length()];
        for (int i = 0; i < countryData.length; i++)
        {
            JSONObject value = countries.getJSONObject(i);
            String code = value.getString("key");
            String label = value.getString("value");
            String extra = value.getString("phoneCode");
            countryData[i] = new SelectOption(code, label, extra);
        }
        return countryData;
    }

    private String[] parseFacebookPermissions(JSONArray permissions) throws JSONException
    {
        String[] permissionData = new String[permissions.length()];
        for (int i = 0; i < permissionData.length; i++)
        {
            String permission = permissions.getString(i);
            permissionData[i] = permission;
        }
        return permissionData;
    }

    /**
     * optBoolean gives false when "active" is absent, so only "key" and "displayValue" are
     * required.
     */
    private Currency[] parsePaymentOptions(JSONArray payments) throws JSONException
    {
        Currency[] paymentData = new Currency[payments.length()];
        for (int i = 0; i < paymentData.length; i++)
        {
            JSONObject value = payments.getJSONObject(i);
            String type = value.getString("key");
            String label = value.getString("displayValue");
            boolean active = value.optBoolean("active");
            paymentData[i] = new Currency(type, label, active);
        }
        return paymentData;
    }

    @Override
    public SurveyConfig parse(String response) throws JSONException
    {
        JSONObject data = new JSONObject(response);
        StringArrayMap demographics = demographicsTransformer.parseDemographics(data
                .getJSONArray("demographics"));
        String[] facebookPermissions = parseFacebookPermissions(data
                .getJSONArray("facebookPermissions"));
        SelectOption[] countries = parseCountries(data.getJSONArray("countries"));

        // These defaults remain when the optional keys are absent, so SurveyConfig never receives
        // a null array or map from this method.
        Currency[] paymentOptions = {};
        Charity[] charities = {};
        Map mobileCapabilities = new HashMap();
        if (data.has("mobileCapability"))
        {
            mobileCapabilities = parseMobileCapabilities(data.getJSONArray("mobileCapability"));
        }

        if (data.has("paymentOptions"))
        {
            paymentOptions = parsePaymentOptions(data.getJSONArray("paymentOptions"));
        }

        int backgroundLogFrequencyInSeconds = Integer.MIN_VALUE;
        if (data.has("backgroundLogFrequencyInSeconds"))
        {
            backgroundLogFrequencyInSeconds = data.getInt("backgroundLogFrequencyInSeconds");
        }

        if(data.has("charities"))
        {
            charities = parseCharities(data.getJSONArray("charities"));
        }

        int minimumRequiredAndroidVersion = Integer.MIN_VALUE;
        if (data.has("minimumRequiredAndroidVersion"))
        {
            minimumRequiredAndroidVersion = data.getInt("minimumRequiredAndroidVersion");
        }


        // The interval is read from the nested "location" object. It stays 7 if either "location"
        // or its "badgeDaysInterval" is missing.
        int badgeDaysInterval = 7;
        if (data.has("location"))
        {
            JSONObject location = data.getJSONObject("location");
            if (location.has("badgeDaysInterval"))
            {
                badgeDaysInterval = location.getInt("badgeDaysInterval");
            }
        }

        return new SurveyConfig(demographics, facebookPermissions,
                countries, paymentOptions, backgroundLogFrequencyInSeconds,
                charities, minimumRequiredAndroidVersion, mobileCapabilities, badgeDaysInterval);
    }

}
