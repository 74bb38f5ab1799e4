/*
 * Stand-in for GeoTools, which is not served: a CRS derived from another by an affine transform,
 * that of Apache SIS.
 */
package org.geotools.referencing.crs;

import java.util.Map;

import org.apache.sis.referencing.operation.transform.DefaultMathTransformFactory;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.operation.MathTransform;

public class DefaultDerivedCRS extends org.apache.sis.referencing.crs.DefaultDerivedCRS
{
	public DefaultDerivedCRS(String name, SingleCRS base, MathTransform base_to_derived, CoordinateSystem cs)
	{
		super(Map.of(IdentifiedObject.NAME_KEY, name, "conversion.name", name), base, null,
				affine(), base_to_derived, cs);
	}

	private static org.opengis.referencing.operation.OperationMethod affine()
	{
		try
		{
			return DefaultMathTransformFactory.provider().getOperationMethod("Affine");
		}
		catch (Exception exception)
		{
			throw new IllegalStateException("No affine operation method", exception);
		}
	}
}
