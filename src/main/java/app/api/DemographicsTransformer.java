/*
 * Builds a StringArrayMap from demographics JSON in which each outer element is an array of
 * objects sharing one scope. The scope name comes from the first object's "enumName", and the
 * values come from every object's "enumValue". parse takes the array as raw text and logs it
 * first, while ConfigTransformer calls parseDemographics directly.
 */
package app.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.jaltalio.JaltalioLog;
import app.model.StringArrayMap;

public class DemographicsTransformer implements ResponseParser
{
	
	public DemographicsTransformer()
	{
		
	}
	
	public StringArrayMap parseDemographics(JSONArray demographics) throws JSONException
	{
		StringArrayMap demographicsData = new StringArrayMap();
    	for (int i = 0; i < demographics.length(); i++)
    	{
    		// The cast throws ClassCastException, not JSONException, when an element is not an
    		// array. An empty inner array makes getJSONObject(0) throw.
    		JSONArray scopedData = (JSONArray)demographics.get(i);
    		
    		JSONObject scope = scopedData.getJSONObject(0);
    		String scopeName = scope.getString("enumName");

    		String[] values = new String[scopedData.length()];
    		for (int j = 0; j < values.length; j++)
    		{
    			JSONObject value = scopedData.getJSONObject(j);
    			values[j] = value.getString("enumValue");
    		}

    		demographicsData.putValues(scopeName, values);
    	}
    	return demographicsData;
	}

	@Override
	public StringArrayMap parse(String response) throws JSONException
	{
		JaltalioLog.log("DemographicsTransformer", response);
		JSONArray demographicsData = new JSONArray(response);
		return parseDemographics(demographicsData);
	}
}
