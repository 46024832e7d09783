/*
 * Reads the required boolean "enabled" into a new FeatureFlags. A missing or non-boolean value
 * throws JSONException.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.FeatureFlags;

public class FeatureFlagTransformer implements ResponseParser
{
	@Override
	public FeatureFlags parse(String response) throws JSONException 
	{
		JSONObject obj = new JSONObject(response);
		FeatureFlags flags = new FeatureFlags();
		flags.enabled = obj.getBoolean("enabled");
		return flags;
	}
}
