/*
 * Declares a callback that maps an object obtained from a nested Source supplier to another
 * object.
 */
package callbacks;

public interface Mapper 
{
	Object map(Source source);
	
	public interface Source 
	{
		Object get();
	}
}
