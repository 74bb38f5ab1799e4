/*
 * Stand-in for GeoTools, which is not served: the features that GML decoding gives.
 */
package org.geotools.data.simple;

import org.opengis.feature.Feature;

public interface SimpleFeatureIterator
{
	boolean hasNext();

	Feature next();
}
