/*
 * Lazily creates a single Otto event bus and shares it through getBus; ThreadEnforcer.ANY lets any
 * thread post and register.
 */
package nl.obleza.nosvideo.provider;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class CacheHolder {
	private static Bus instance = null;

	public static Bus getBus() {
		if( instance == null )
			instance = new Bus(ThreadEnforcer.ANY);
		return instance;
	}
}
