/*
 * Stand-in for the GeoAPI feature model, absent from GeoAPI 3.0.2: a feature and its named
 * properties.
 */
package org.opengis.feature;

public interface Feature
{
	/** @return the named property, or null */
	Property getProperty(String name);
}
