/*
 * Builds MemberStats from a JSON stats reply, formatting dollarsEarned as currency text and
 * copying response time and counts; a missing required key throws JSONException.
 */
package app.api;

import app.model.MemberStats;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsResponseParser implements ResponseParser {

    @Override
    public MemberStats parse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        MemberStats stats = new MemberStats();

        // Uses the default locale's currency format, so a dollarsEarned of 12.5 becomes $12.50
        // under a US locale; non-numeric text makes BigDecimal throw NumberFormatException.
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        BigDecimal bigDecimal = new BigDecimal(jsonObject.getString("dollarsEarned"));
        double currentDollarsEarned = bigDecimal.doubleValue();
        String formattedDollarsEarned = nf.format(currentDollarsEarned);

        stats.setDollarsEarned(formattedDollarsEarned);
        stats.setAvgResponseTime(jsonObject.getString("avgResponseTime"));

        stats.setNumResponses(jsonObject.getLong("numResponses"));
        stats.setNumAskverts(jsonObject.getLong("numAskverts"));
        // optLong gives 0 when numPendingQuestions is absent.
        stats.setNumPendingQuestions(jsonObject.optLong("numPendingQuestions"));

        return stats;
    }
}
