// Stand-in over org.json for the SNS SDK's json.JsonObject (no registry serves this package).
package json;

import org.json.JSONObject;

public class JsonObject {
	private final JSONObject object;

	JsonObject(JSONObject object) {
		this.object = object;
	}

	/** The value as text (a number gives its digits), null when the key is missing. */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** The value, null when the key is missing or null. */
	public Object get(String key) {
		Object value = object.opt(key);
		return value == JSONObject.NULL ? null : value;
	}
}
