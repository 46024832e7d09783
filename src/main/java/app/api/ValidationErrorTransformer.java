/*
 * Turns a validation-error JSON object into a Section holding an optional global message and an
 * array of per-field errors. Field errors are read only from the "profile" array, and each entry
 * becomes a SectionItem. Without "profile" the error array is empty, and without "globalMessage"
 * the message is null.
 */
package app.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Section;
import app.model.SectionItem;

public class ValidationErrorTransformer implements ResponseParser
{
    /**
     * JSON keys land on SectionItem fields with different names: message becomes label,
     * detailMessage becomes value, validationMessage becomes hint and requiredUnder18 becomes
     * selected. Each field is filled only when its key exists, so entries may be partly set.
     */
    private SectionItem[] parseErrors(JSONArray errors) throws JSONException
    {
        SectionItem[] messages = new SectionItem[errors.length()];
        for (int i = 0; i < messages.length; i++)
        {
            SectionItem item = new SectionItem();

            JSONObject messageData = errors.getJSONObject(i);
            if (messageData.has("key"))
            {
                item.key = messageData.getString("key");
            }
            if (messageData.has("message"))
            {
                item.label = messageData.getString("message");
            }
            if (messageData.has("detailMessage"))
            {
                item.value = messageData.getString("detailMessage");
            }
            if (messageData.has("validationMessage"))
            {
                item.hint = messageData.getString("validationMessage");
            }
            if (messageData.has("requiredUnder18"))
            {
                item.selected = messageData.getBoolean("requiredUnder18");
            }
            messages[i] = item;
        }
        return messages;
    }
    
	@Override
	public Section parse(String response) throws JSONException 
	{
		JSONObject data = new JSONObject(response);

        SectionItem[] errors = {};

        String globalMessage = null;
        if (data.has("globalMessage"))
        {
            globalMessage = data.getString("globalMessage");
        }

        if (data.has("profile"))
        {
            JSONArray profileErrors = data.getJSONArray("profile");
            errors = parseErrors(profileErrors);
        }
        
        return new Section(globalMessage, errors);
	}

}
