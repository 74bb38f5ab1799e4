/*
 * Stand-in for the GeoAPI feature model, absent from GeoAPI 3.0.2: a property of a feature.
 */
package org.opengis.feature;

public interface Property
{
	Object getValue();
}
