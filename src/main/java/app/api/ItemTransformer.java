/*
 * Converts a JSON object into a PermissionRule, setting each field only when its key is present.
 * The string overload parses the text and delegates to the JSONObject overload, which
 * MessagesTransformer uses for "extraCredit" entries.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.PermissionRule;
import app.model.PermissionRule.RuleType;

public class ItemTransformer implements ResponseParser, JsonObjectParser
{

	@Override
	public PermissionRule parse(String response) throws JSONException
	{
		JSONObject data = new JSONObject(response);
		return parse(data);
	}
	

	@Override
	public PermissionRule parse(JSONObject data) throws JSONException
	{
		PermissionRule item = new PermissionRule();
		
		// The JSON "value" key goes to setEnabled, while the "enabled" key further down goes to
		// setGranted.
		if (data.has("value"))
		{
			boolean granted = data.getBoolean("value");
			item.setEnabled(granted);
		}
		if (data.has("url"))
		{
			item.setUrl(data.getString("url"));
		}
		if (data.has("type"))
		{
			// Only the exact string "url" selects RuleType.URL. Any other type string, including
			// an empty one, selects NATIVE.
			if ("url".equals(data.getString("type")))
			{
				item.setType(RuleType.URL);
			}
			else
			{
				item.setType(RuleType.NATIVE);
			}
		}
		if (data.has("enabled"))
		{
			item.setGranted(data.getBoolean("enabled"));
		}
		if (data.has("label"))
		{
			item.setName(data.getString("label"));
		}
		if (data.has("read"))
		{
			item.setRead(data.getBoolean("read"));
		}
		if (data.has("featureId"))
		{
			item.setFeatureId(data.getJSONObject("featureId").getString("$oid"));
		}

		if (data.has("key"))
		{
			item.setKey(data.getString("key"));
		}
		
		return item;
	}
}
