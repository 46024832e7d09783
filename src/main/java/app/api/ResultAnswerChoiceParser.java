/*
 * Parses a result-data answer choice into a WeightedChoice: the shared fields come from
 * applyCommonFields, then order from count and weight from percentage, narrowed to float, are set
 * when present.
 */
package app.api;

import app.model.Choice;
import app.model.WeightedChoice;

import org.json.JSONException;
import org.json.JSONObject;

class ResultAnswerChoiceParser extends AnswerChoiceParser {

    @Override
    public Choice parseAnswerChoice(JSONObject json) throws JSONException {
        WeightedChoice choice = new WeightedChoice();
        applyCommonFields(json, choice);

        if (json.has("count")) {
            choice.setOrder(json.getInt("count"));
        }
        if (json.has("percentage")) {
            choice.setWeight((float) json.getDouble("percentage"));
        }

        return choice;
    }
}
