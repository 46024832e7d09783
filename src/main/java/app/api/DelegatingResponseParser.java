/*
 * Forwards each response string to one shared PlainMessageParser and returns its message text.
 */
package app.api;

import org.json.JSONException;

public class DelegatingResponseParser implements ResponseParser {

    private static ResponseParser parser = new PlainMessageParser();

    @Override
    public Object parse(String response) throws JSONException {
        return parser.parse(response);
    }
}
