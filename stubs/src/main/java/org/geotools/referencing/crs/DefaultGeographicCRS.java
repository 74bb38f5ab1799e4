/*
 * Stand-in for GeoTools, which is not served: the geographic CRS of Apache SIS.
 */
package org.geotools.referencing.crs;

import org.apache.sis.referencing.CommonCRS;
import org.opengis.referencing.crs.GeographicCRS;

public final class DefaultGeographicCRS
{
	/** WGS84 with longitude first, as region WKT is written. */
	public static final GeographicCRS WGS84 = CommonCRS.WGS84.normalizedGeographic();

	private DefaultGeographicCRS()
	{
	}
}
