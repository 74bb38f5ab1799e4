/*
 * Stand-in for GeoTools, which is not served: coordinate reference systems handed to Apache SIS.
 */
package org.geotools.referencing;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public final class CRS
{
	private CRS()
	{
	}

	/** @param code such as "EPSG:32631" */
	public static CoordinateReferenceSystem decode(String code) throws FactoryException
	{
		return org.apache.sis.referencing.CRS.forCode(code);
	}

	/** decode keeps no cache, so there is nothing to clear. */
	public static void reset(String aspects)
	{
	}

	/** SIS is lenient of its own accord: it falls back on an approximate operation. */
	public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
			boolean lenient) throws FactoryException
	{
		return org.apache.sis.referencing.CRS.findOperation(source, target, null).getMathTransform();
	}
}
