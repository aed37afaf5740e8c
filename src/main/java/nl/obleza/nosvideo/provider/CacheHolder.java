package nl.obleza.nosvideo.provider;

import com.b.a.l;

public class CacheHolder {
	private static com.b.a.b_2 instance = null;

	/**
	 * Built on the first call and shared by every later caller.
	 */
	public static com.b.a.b_2 getCache() {
		if( instance == null )
			instance = new com.b.a.b_2(l.a);
		return instance;
	}
}
