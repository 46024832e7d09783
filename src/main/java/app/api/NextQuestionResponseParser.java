/*
 * Parses a next-question reply into a QuestionRef whose label is the reply's message text, and
 * whose question is built by QuestionParser when nextQuestion is present.
 */
package app.api;

import app.model.Question;
import app.model.QuestionRef;

import org.json.JSONException;
import org.json.JSONObject;

public class NextQuestionResponseParser implements ResponseParser {

    @Override
    public QuestionRef parse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        QuestionParser questionParser = new QuestionParser();
        QuestionRef questionRef = new QuestionRef();

        final String responseMessage = jsonResponse.optString("responseMessage");
        final String msg;

        // optString gives an empty string for a missing key, so an absent or empty responseMessage
        // falls back to message.
        if (responseMessage != null && responseMessage.length() < 1) {
            msg = jsonResponse.optString("message");
        } else {
            msg = responseMessage;
        }

        questionRef.setLabel(msg);


        if (jsonResponse.has("nextQuestion")) {
            JSONObject nextQuestionJsonObj = jsonResponse.getJSONObject("nextQuestion");
            Question question = questionParser.parseQuestion(nextQuestionJsonObj);
            questionRef.setQuestion(question);
        }

        return questionRef;
    }
}
