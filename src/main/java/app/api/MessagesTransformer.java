/*
 * Parses a message payload into a JaltalioPool. The askverts and freeverts lists come from
 * AllvertsTransformer.parseAllverts applied to the same object. The optional "messages" and
 * "extraCredit" arrays are parsed element by element through the JsonObjectParser interface, using
 * InboxMessageTransformer and ItemTransformer respectively.
 */
package app.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.JaltalioPool;
import app.model.ListPair;
import app.model.PermissionRule;

public class MessagesTransformer implements ResponseParser
{
	private AllvertsTransformer allvertsTransformer;
	private InboxMessageTransformer inboxMessageTransformer;
	private ItemTransformer extraCreditTransformer;
	
	public MessagesTransformer()
	{
		allvertsTransformer = new AllvertsTransformer();
		inboxMessageTransformer = new InboxMessageTransformer();
		extraCreditTransformer = new ItemTransformer();
	}
	
	/**
	 * Every element must be a JSON object. Otherwise getJSONObject throws, and the whole parse is
	 * aborted.
	 */
	private List parseList(JSONArray messages, JsonObjectParser parser) throws JSONException
	{
		List items = new ArrayList();
		for (int i = 0; i < messages.length(); i++)
		{
			JSONObject data = messages.getJSONObject(i);
			Object msg = parser.parse(data);
			items.add(msg);
		}
		return items;
	}

	@Override
	public JaltalioPool parse(String response) throws JSONException
	{
		JSONObject data = new JSONObject(response);
		
		// The askverts and freeverts lists are always set. The other lists are only set when their
		// key is present.
		ListPair allverts = allvertsTransformer.parseAllverts(data);

		JaltalioPool pool = new JaltalioPool();
		pool.setAskverts(allverts.getFirst());
		pool.setFreeverts(allverts.getSecond());
		
		if (data.has("messages"))
		{
			JSONArray messages = data.getJSONArray("messages");
			List inboxMessages = parseList(messages, inboxMessageTransformer);
			pool.setMessages(inboxMessages);
		}
		
		if (data.has("extraCredit"))
		{
			JSONArray extensions = data.getJSONArray("extraCredit");
			List allExtensions = parseList(extensions, extraCreditTransformer);
			List conditions = new ArrayList();
			// Only rules whose isNative() returns true are kept. The cast holds because
			// extraCreditTransformer returns PermissionRule objects.
			Iterator it = allExtensions.iterator();
			while (it.hasNext())
			{
				PermissionRule rule = (PermissionRule)it.next();
				if (rule.isNative())
				{
					conditions.add(rule);
				}
			}
			pool.setExtraCredit(conditions);
		}
		return pool;
	}
}
