/*
 * Stand-in for J2ME Loader's ContextHolder, an Android host class that no registry serves. Only the
 * member the engine calls: it gives the named resource ("/name" or "name") from the game's class path.
 */
package javax.microedition.util;

import java.io.InputStream;

public class ContextHolder {

	public static InputStream getResourceAsStream(Class<?> unused, String name) {
		String path = name.startsWith("/") ? name.substring(1) : name;
		return ContextHolder.class.getClassLoader().getResourceAsStream(path);
	}
}
