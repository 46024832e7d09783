/*
 * Builds a Choice from one answer-choice JSON object. parseAnswerChoice creates the instance, and
 * applyCommonFields fills id, label and text, then has applySupportedFeatures set the type; the
 * protected helpers let a subclass fill its own Choice subtype the same way.
 */
package app.api;

import app.model.Choice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnswerChoiceParser  {


    protected void applySupportedFeatures(JSONObject json, Choice choice) throws JSONException {
        if (json.has("supportedFeatures")) {
            JSONArray supportedFeatures = json.getJSONArray("supportedFeatures");
            // This matches the substring anywhere in the array's JSON text, so any entry merely
            // containing it also selects the free-form type.
            if(supportedFeatures.toString().contains("FreeFormAnswerChoice")){
                choice.setType(Choice.ChoiceType.FREEFORMANSWERCHOICE);
            } else{
                choice.setType(Choice.ChoiceType.DEFAULT);
            }
        } else {
            choice.setType(Choice.ChoiceType.DEFAULT);
        }
    };

    protected void applyCommonFields(JSONObject json, Choice choice) throws JSONException {
        choice.setId(json.getInt("id"));
        choice.setLabel(json.getString("value"));
        // optString leaves an empty string when customerImageUrl is absent, while id and value are
        // required and throw JSONException if missing.
        choice.setText(json.optString("customerImageUrl"));
        applySupportedFeatures(json, choice);

    }

    public Choice parseAnswerChoice(JSONObject json) throws JSONException {
        Choice choice = new Choice();
        applyCommonFields(json, choice);

        return choice;
    }

}
