/*
 * Extracts a readable message from a response body. A JSON object's message field wins over its
 * error field, and any other body, including non-JSON text, is returned with every backslash
 * removed.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PlainMessageParser implements ResponseParser {

    @Override
    public String parse(String response) {
        String message;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else if (jsonObject.has("error")) {
                message = jsonObject.getString("error");
            } else {
                message = response.replaceAll("\\\\", "");
            }
        } catch (JSONException e) {
            message = response.replaceAll("\\\\", "");
        }
        return message;
    }
}
