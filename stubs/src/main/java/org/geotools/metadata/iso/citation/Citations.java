/*
 * Stand-in for GeoTools, which is not served: citations, handed to Apache SIS.
 */
package org.geotools.metadata.iso.citation;

import org.opengis.metadata.citation.Citation;

public final class Citations
{
	private Citations()
	{
	}

	public static Citation fromName(String name)
	{
		return org.apache.sis.metadata.iso.citation.Citations.fromName(name);
	}
}
