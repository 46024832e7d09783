package app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for translating a JSONObject into a model object.
 */
public interface JsonObjectParser {

    /**
     * Consumes a JSON object and produces a model object.
     * @param json to consume
     * @return model object representation of the JSON.
     * @throws JSONException on JSON processing error
     */
    Object parse(JSONObject json) throws JSONException;
}
