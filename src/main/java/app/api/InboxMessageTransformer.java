/*
 * Converts one inbox message JSON object into an InboxMessage, copying each of its five fields
 * only when the key is present. The string overload parses the text and delegates to the
 * JSONObject overload. MessagesTransformer calls that overload through JsonObjectParser for each
 * "messages" element.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.InboxMessage;

public class InboxMessageTransformer implements ResponseParser, JsonObjectParser
{
	@Override
	public InboxMessage parse(String response) throws JSONException
	{
		JSONObject data = new JSONObject(response);
		return parse(data);
	}

	@Override
	public InboxMessage parse(JSONObject data) throws JSONException
	{
		InboxMessage item = new InboxMessage();
		
		if (data.has("messageId"))
		{
			// Ids arrive as objects wrapping a "$oid" string, not as plain strings.
			item.setMessageId(data.getJSONObject("messageId").getString("$oid"));
		}
		if (data.has("userId"))
		{
			item.setUserId(data.getJSONObject("userId").getString("$oid"));
		}
		if (data.has("message"))
		{
			item.setMessage(data.getString("message"));
		}
		if (data.has("read"))
		{
			item.setRead(data.getBoolean("read"));
		}
		if (data.has("archived"))
		{
			item.setArchived(data.getBoolean("archived"));
		}
		
		return item;
	}
}
