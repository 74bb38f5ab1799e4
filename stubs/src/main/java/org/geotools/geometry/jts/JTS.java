/*
 * Stand-in for GeoTools, which is not served: transforms a JTS geometry.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public final class JTS
{
	private JTS()
	{
	}

	/** @return a copy of the geometry with every coordinate transformed */
	public static Geometry transform(Geometry geometry, MathTransform transform) throws TransformException
	{
		Geometry copy = (Geometry)geometry.clone();
		// getCoordinates gives the copy's own coordinate objects, so each is transformed in place.
		for (Coordinate coordinate : copy.getCoordinates())
		{
			double[] point = { coordinate.x, coordinate.y };
			transform.transform(point, 0, point, 0, 1);
			coordinate.x = point[0];
			coordinate.y = point[1];
		}
		copy.geometryChanged();
		return copy;
	}
}
