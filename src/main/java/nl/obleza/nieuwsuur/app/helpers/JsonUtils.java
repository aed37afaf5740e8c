/*
 * Null-tolerant helpers over Gson: they parse a string into a JsonObject and read a string or
 * nested object field. They return null for null input, a missing field or a field of the wrong
 * JSON type.
 */
package nl.obleza.nieuwsuur.app.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtils {

	public static JsonObject parseJson(String jsonLine) {
		if (jsonLine != null) {
			JsonElement json = new JsonParser().parse(jsonLine);
			if (json != null && json.isJsonObject()) {
				return json.getAsJsonObject();
			}
		}
		return null;
	}
	
	public static String getStringField(JsonObject jsonObject, String field) {
		String string = null;
		if (jsonObject != null && field != null) {
			JsonElement jsonElement = jsonObject.get(field);
			// Any primitive passes, so numbers and booleans come back as text; a field holding 5
			// returns "5".
			if (jsonElement != null && jsonElement.isJsonPrimitive()) {
				string = jsonElement.getAsString();
			}
		}
		return string;
	}
	
	public static JsonObject getObjectField(JsonObject jsonObject, String field) {
		JsonObject object = null;
		if (jsonObject != null && field != null) {
			JsonElement jsonElement = jsonObject.get(field);
			if (jsonElement != null && jsonElement.isJsonObject()) {
				object = jsonElement.getAsJsonObject();
			}
		}
		return object;
	}
}
