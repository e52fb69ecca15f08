// Stand-in over org.json for the SNS SDK's json.JsonArray (no registry serves this package).
package json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArray {
	private final JSONArray array;

	public JsonArray(String text) {
		array = new JSONArray(text);
	}

	public int length() {
		return array.length();
	}

	/** The element; an object comes back as a JsonObject. */
	public Object get(int index) {
		Object value = array.get(index);
		return value instanceof JSONObject ? new JsonObject((JSONObject) value) : value;
	}
}
