/*
 * Stand-in for GeoTools, which is not served: an authority factory, on that of Apache SIS.
 */
package org.geotools.referencing.factory;

import org.apache.sis.referencing.factory.GeodeticAuthorityFactory;
import org.geotools.factory.Hints;

public abstract class DirectAuthorityFactory extends GeodeticAuthorityFactory
{
	/**
	 * @param hints not read
	 * @param priority not read: the factories added at run time are asked in the order added
	 */
	protected DirectAuthorityFactory(Hints hints, int priority)
	{
	}
}
