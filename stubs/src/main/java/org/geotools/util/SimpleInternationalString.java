/*
 * Stand-in for GeoTools, which is not served: a text in one language, that of Apache SIS.
 */
package org.geotools.util;

public class SimpleInternationalString extends org.apache.sis.util.SimpleInternationalString
{
	public SimpleInternationalString(String text)
	{
		super(text);
	}
}
