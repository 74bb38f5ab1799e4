/*
 * Stand-in for GeoTools, which is not served: a two-dimensional affine transform, that of Apache
 * SIS.
 */
package org.geotools.referencing.operation.transform;

import java.awt.geom.AffineTransform;

public class AffineTransform2D extends org.apache.sis.referencing.util.j2d.AffineTransform2D
{
	public AffineTransform2D(AffineTransform transform)
	{
		super(transform);
	}
}
