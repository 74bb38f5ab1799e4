/*
 * Stand-in for GeoTools, which is not served: the authority factories added at run time, which
 * GML decoding asks first to resolve a srsName.
 */
package org.geotools.referencing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.opengis.referencing.AuthorityFactory;

public final class ReferencingFactoryFinder
{
	private static final List<AuthorityFactory> FACTORIES = new CopyOnWriteArrayList<AuthorityFactory>();

	private ReferencingFactoryFinder()
	{
	}

	public static void addAuthorityFactory(AuthorityFactory factory)
	{
		FACTORIES.add(factory);
	}

	public static void removeAuthorityFactory(AuthorityFactory factory)
	{
		FACTORIES.remove(factory);
	}

	/** Forgets every added factory. */
	public static void reset()
	{
		FACTORIES.clear();
	}

	public static List<AuthorityFactory> getAuthorityFactories()
	{
		return FACTORIES;
	}
}
