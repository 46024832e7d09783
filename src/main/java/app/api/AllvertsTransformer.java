/*
 * Parses a JSON object with optional "askverts", "freeverts" and "example" keys into a ListPair of
 * two lists of Jaltalio items. parse logs the raw string, builds a JSONObject and passes it to
 * parseAllverts, which MessagesTransformer also calls directly on its own payload. parseVerts
 * sends each list key to one of two VertListTransformer instances, fixed to the ASKVERTS or
 * FREEVERTS type. An example entry is parsed with the askverts transformer and appended after the
 * askverts.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.jaltalio.JaltalioLog;
import app.model.Jaltalio;
import app.model.Jaltalio.JaltalioType;
import app.model.ListPair;

public class AllvertsTransformer implements ResponseParser
{
	private VertListTransformer askvertsTransformer;
	private VertListTransformer freevertsTransformer;
	
	public AllvertsTransformer()
	{
		askvertsTransformer = new VertListTransformer(JaltalioType.ASKVERTS);
		freevertsTransformer = new VertListTransformer(JaltalioType.FREEVERTS);
	}
	
    /**
     * Any key other than "askverts" goes to the freeverts transformer. getJSONArray throws
     * JSONException when the value is not an array.
     */
    private List parseVerts(JSONObject data, String key) throws JSONException
    {
    	JSONArray array = data.getJSONArray(key);
    	
    	List results = null;
    	if ("askverts".equals(key))
    	{
    		results = askvertsTransformer.parseList(array);
    	}
    	else
    	{
	    	results = freevertsTransformer.parseList(array);
    	}
    	return results;
    }
    
    @Override
	public ListPair parse(String response) throws JSONException
    {
    	JaltalioLog.log("AllvertsTransformer Raw", response);
    	
    	JSONObject data = new JSONObject(response);
    	return parseAllverts(data);
    }
    
    /**
     * A missing key leaves its list empty rather than null, so both lists in the returned pair are
     * non-null.
     */
    ListPair parseAllverts(JSONObject data) throws JSONException
	{
    	List askverts = new ArrayList();
    	List freeverts = new ArrayList();
    	
        if (data.has("askverts"))
    	{
    		List jaltalioList = parseVerts(data, "askverts");
        	askverts.addAll(jaltalioList);
    	}
    	 
        if (data.has("freeverts"))
    	{
        	List freevertList = parseVerts(data, "freeverts");
        	freeverts.addAll(freevertList);
    	}
        
        // An "example" entry is added to the askverts.
        if (data.has("example"))
        {
        	Jaltalio example = askvertsTransformer.parseExample(data);
        	askverts.add(example);
        }
        
        return new ListPair(askverts, freeverts);
	}
}
