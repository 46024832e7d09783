package app.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.QuestionEntry;

/**
 * Transforms a response holding an jaltalio id and its questions into an entry with the first
 * question.
 */
public class JaltalioResponseTransformer implements ResponseParser
{
	private final QuestionParser questionTransformer;

	public JaltalioResponseTransformer()
	{
		questionTransformer = new QuestionParser(new ResultAnswerChoiceParser());
	}

	@Override
	public QuestionEntry parse(String response) throws JSONException
	{
		JSONObject data = new JSONObject(response);
		return parseResponse(data);
	}
	
	
	
	QuestionEntry parseResponse(JSONObject data) throws JSONException
	{
		QuestionEntry entry = new QuestionEntry();
		// jaltalioId is read here as a plain string, whereas JaltaLioTransformer reads it as an
		// object holding $oid.
		entry.label =  data.getString("jaltalioId");
		
		JSONArray questions = data.getJSONArray("questions");
		// Only the first question is used. An empty array throws JSONException.
		JSONObject questionObj = questions.getJSONObject(0);

		entry.question =  questionTransformer.parseQuestion(questionObj);

		return entry;
	}
}
