package app.api;

import app.model.TimingData;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsResponseParser implements ResponseParser {

    @Override
    public TimingData parse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        TimingData countObject = new TimingData();

        NumberFormat nf = NumberFormat.getCurrencyInstance();
        BigDecimal bigDecimal = new BigDecimal(jsonObject.getString("dollarsEarned"));
        double currentDollarsEarned = bigDecimal.doubleValue();
        String formattedDollarsEarned = nf.format(currentDollarsEarned);

        countObject.setSessionId(formattedDollarsEarned);
        countObject.setTraceId(jsonObject.getString("avgResponseTime"));

        countObject.setStartTime(jsonObject.getLong("numResponses"));
        countObject.setEndTime(jsonObject.getLong("numAskverts"));
        countObject.setCount(jsonObject.optLong("numPendingQuestions"));

        return countObject;
    }
}
