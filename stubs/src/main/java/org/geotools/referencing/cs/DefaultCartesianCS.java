/*
 * Stand-in for GeoTools, which is not served: the grid coordinate system of images, on Apache SIS.
 */
package org.geotools.referencing.cs;

import java.util.Map;

import org.apache.sis.measure.Units;
import org.apache.sis.referencing.cs.DefaultCoordinateSystemAxis;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.cs.CartesianCS;

public final class DefaultCartesianCS
{
	/** Column and row axes, in pixels. */
	public static final CartesianCS GRID = new org.apache.sis.referencing.cs.DefaultCartesianCS(
			Map.of(IdentifiedObject.NAME_KEY, "Grid"),
			new DefaultCoordinateSystemAxis(Map.of(IdentifiedObject.NAME_KEY, "Column"), "i",
					AxisDirection.COLUMN_POSITIVE, Units.PIXEL),
			new DefaultCoordinateSystemAxis(Map.of(IdentifiedObject.NAME_KEY, "Row"), "j",
					AxisDirection.ROW_POSITIVE, Units.PIXEL));

	private DefaultCartesianCS()
	{
	}
}
