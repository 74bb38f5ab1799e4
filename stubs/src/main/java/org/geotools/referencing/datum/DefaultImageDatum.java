/*
 * Stand-in for GeoTools, which is not served: an image datum, that of Apache SIS.
 */
package org.geotools.referencing.datum;

import java.util.Map;

import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.datum.PixelInCell;

public class DefaultImageDatum extends org.apache.sis.referencing.datum.DefaultImageDatum
{
	public DefaultImageDatum(String name, PixelInCell pixel_in_cell)
	{
		super(Map.of(IdentifiedObject.NAME_KEY, name), pixel_in_cell);
	}
}
