package nl.obleza.nieuwsuur.app.helpers;

import com.google.a.aa;
import com.google.a.v;
import com.google.a.y;

/**
 * Each helper returns null for null arguments or when the element check fails, so callers test the
 * result rather than catch exceptions.
 */
public class JsonUtils {

	public static y parseJson(String jsonLine) {
		if (jsonLine != null) {
			v json = new aa().a(jsonLine);
			if (json != null && json.h()) {
				return json.k();
			}
		}
		return null;
	}
	
	public static String getStringField(y jsonObject, String field) {
		String string = null;
		if (jsonObject != null && field != null) {
			v jsonElement = jsonObject.a(field);
			if (jsonElement != null && jsonElement.i()) {
				string = jsonElement.b();
			}
		}
		return string;
	}
	
	public static y getObjectField(y jsonObject, String field) {
		y object = null;
		if (jsonObject != null && field != null) {
			v jsonElement = jsonObject.a(field);
			if (jsonElement != null && jsonElement.h()) {
				object = jsonElement.k();
			}
		}
		return object;
	}
}
