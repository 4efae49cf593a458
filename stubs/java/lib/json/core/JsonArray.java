package lib.json.core;

import org.json.JSONArray;
import org.json.JSONException;

/** Stand-in for the JSON library's array: hands on to org.json, failures throw JsonException. */
public class JsonArray {
	private final JSONArray json;

	public JsonArray(String text) {
		try {
			json = new JSONArray(text);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	JsonArray(JSONArray json) {
		this.json = json;
	}

	public int length() {
		return json.length();
	}

	public JsonObject getJsonObject(int index) {
		try {
			return new JsonObject(json.getJSONObject(index));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}
}
