/*
 * Stand-in for GeoTools, which is not served: an image CRS, that of Apache SIS.
 */
package org.geotools.referencing.crs;

import java.util.Map;

import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.cs.AffineCS;
import org.opengis.referencing.datum.ImageDatum;

public class DefaultImageCRS extends org.apache.sis.referencing.crs.DefaultImageCRS
{
	public DefaultImageCRS(String name, ImageDatum datum, AffineCS cs)
	{
		super(Map.of(IdentifiedObject.NAME_KEY, name), datum, cs);
	}
}
