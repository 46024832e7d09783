package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ServerConfig;

public class AuthTokenTransformer implements ResponseParser
{
	@Override
	public ServerConfig parse(String response) throws JSONException 
	{
		JSONObject data = new JSONObject(response);
		ServerConfig token = new ServerConfig();
		// "Auth-Token" is required.
		token.setAuthToken(data.getString("Auth-Token"));
		// A string _id takes precedence over user._id.$oid. With neither, the id stays unset.
		if (data.has("_id"))
		{
			token.setId(data.getString("_id"));
		}
		else if (data.has("user"))
		{
			JSONObject user = data.getJSONObject("user");
			token.setId(user.getJSONObject("_id").getString("$oid"));
		}
		if (data.has("isValid"))
		{
			token.setValid(data.getBoolean("isValid"));
		}
		return token;
	}
}
