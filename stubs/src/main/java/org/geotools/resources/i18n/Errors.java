/*
 * Stand-in for GeoTools, which is not served: error messages. The one message asked for is that of
 * an authority code that a factory does not know.
 */
package org.geotools.resources.i18n;

public final class Errors
{
	private Errors()
	{
	}

	/**
	 * @param key the message key, which selects nothing here
	 * @return a message naming the code, the authority and the type of object asked for
	 */
	public static String format(int key, Object code, Object authority, Object type)
	{
		String type_name = type instanceof Class ? ((Class<?>)type).getSimpleName() : String.valueOf(type);
		return "No " + type_name + " known by code \"" + code + "\" from authority \"" + authority + "\".";
	}
}
