/*
 * Parses JSON arrays of Jaltalio objects into lists through a single JaltaLioTransformer. Every
 * item is tagged with the type passed to the constructor. AllvertsTransformer keeps one instance
 * per type and also calls parseExample for its "example" object.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Jaltalio;
import app.model.Jaltalio.JaltalioType;

public class VertListTransformer implements ResponseParser
{
	private final JaltaLioTransformer jaltaLioTransformer;
	
	public VertListTransformer(JaltalioType type)
	{
		jaltaLioTransformer = new JaltaLioTransformer(type);
	}
	
    /**
     * Items keep array order. A single malformed element throws JSONException, and no partial list
     * is returned.
     */
    protected List parseList(JSONArray array) throws JSONException
    {
    	List verts = new ArrayList();
    	for (int i = 0; i < array.length(); i++)
    	{
    		JSONObject jaltalioObj = array.getJSONObject(i);

    		Jaltalio jaltalio = jaltaLioTransformer.parseJaltaLio(jaltalioObj);
    		verts.add(jaltalio);
    	}
        return verts;
    }
    
    /**
     * "example" must hold an object, or getJSONObject throws.
     */
    public Jaltalio parseExample(JSONObject data) throws JSONException
    {
    	JSONObject jaltalioObj = data.getJSONObject("example");
    	Jaltalio jaltalio = jaltaLioTransformer.parseJaltaLio(jaltalioObj);
    	return jaltalio;
    }
    

	@Override
	public List parse(String response) throws JSONException
	{
    	JSONArray array = new JSONArray(response);
    	return parseList(array);
	}
}
