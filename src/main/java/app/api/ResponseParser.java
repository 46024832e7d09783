/*
 * Contract for turning a raw response body string into a result object.
 */
package app.api;

import org.json.JSONException;

public interface ResponseParser {

    Object parse(String response) throws JSONException;
}
