/*
 * Builds one Jaltalio from a JSON object and stamps it with the JaltalioType fixed at
 * construction. VertListTransformer calls parseJaltaLio for each list element and for an "example"
 * object, while parse handles a standalone JSON string. Questions go to a QuestionParser one
 * object at a time. A createdAt value that fails to parse is logged and skipped rather than
 * aborting the item.
 */
package app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.jaltalio.JaltalioLog;
import app.model.Jaltalio;
import app.model.Jaltalio.JaltalioType;

public class JaltaLioTransformer implements ResponseParser
{
	private final JaltalioType vertType;
	private final QuestionParser questionTransformer;
	
	public JaltaLioTransformer(JaltalioType type)
	{
		vertType = type;
		questionTransformer = new QuestionParser();
	}
	
	@Override
	public Jaltalio parse(String response) throws JSONException
	{
		JSONObject data = new JSONObject(response);
		return parseJaltaLio(data);
	}
	
	/**
	 * Without "_id", both "jaltalioId" and "responseId" must be objects holding "$oid", or
	 * JSONException is thrown. All other fields are optional.
	 */
	protected Jaltalio parseJaltaLio(JSONObject data) throws JSONException
	{
		Jaltalio jaltalio = new Jaltalio();
		
		// Questions keep their JSON order.
		if (data.has("questions"))
		{
			JSONArray questions = data.getJSONArray("questions");
			ArrayList questionList = new ArrayList();
			for (int i = 0; i < questions.length(); i++)
			{
				JSONObject questionObj = questions.getJSONObject(i);
				
				questionList.add(questionTransformer.parseQuestion(questionObj));
			}
			jaltalio.setQuestions(questionList);
		}
		
		if (data.has("showResults"))
			jaltalio.setShowResults(data.getBoolean("showResults"));
		
		if (data.has("hidden"))
			jaltalio.setHidden(data.getBoolean("hidden"));
		
		// The id comes from _id.$oid when present, otherwise from jaltalioId.$oid.
		if (data.has("_id"))
		{
			JSONObject jsonId = data.getJSONObject("_id");
			jaltalio.setId(jsonId.getString("$oid"));
		}
		else
		{
			JSONObject jsonId = data.getJSONObject("jaltalioId");
			jaltalio.setId(jsonId.getString("$oid"));
		}
		
		// The title holds _id.$oid when "_id" is present, otherwise responseId.$oid. With "_id",
		// the id and title are therefore equal.
		if (data.has("_id"))
	    	jaltalio.setTitle(data.getJSONObject("_id").getString("$oid"));
	    else
	    	jaltalio.setTitle(data.getJSONObject("responseId").getString("$oid"));
	   
		if (data.has("jaltalioState"))
			jaltalio.setStatus(data.getString("jaltalioState"));
		
		if (data.has("maximumQuestions"))
			jaltalio.setMaximumQuestions(data.getInt("maximumQuestions"));
		
		// The reward is set only when "answerEarnings" contains "amount".
		if (data.has("answerEarnings"))
		{
			JSONObject earnings = data.getJSONObject("answerEarnings");
			if (earnings.has("amount"))
				jaltalio.setReward(earnings.getDouble("amount"));
		}
		
		if (data.has("createdAt"))
		{
			// Any exception here, such as a missing "$dt" or a bad date string, is caught and
			// logged. The date stays unset and the remaining fields still parse.
			try 
			{
				JSONObject dateObj = data.getJSONObject("createdAt");
				String createdAtDate = dateObj.getString("$dt");	
				jaltalio.setDate(DateUtils.parseIso8601(createdAtDate));
			} 
			catch (Exception e) 
			{
				JaltalioLog.log("JaltaLioTransformer",
						"failed to parse createdAt date - " + e.getMessage());
			}
		}
		
		if (data.has("requiredCapabilities"))
		{
			JSONArray extras = data.getJSONArray("requiredCapabilities");
			ArrayList<String> extrasList = new ArrayList<>();
			if(extras != null) 
			{
				for(int i=0; i < extras.length(); i++)
				{
					// Each element is stored through toString, so numbers or nested objects become
					// their string forms.
					extrasList.add(extras.get(i).toString());
				}
			}
			jaltalio.setRequiredCapabilities(extrasList);
		}
		
		// The type comes from the constructor, not from the JSON. The same object parsed by the
		// askverts and freeverts transformers therefore gets different types.
		jaltalio.setType(vertType);
		return jaltalio;
	}
}
