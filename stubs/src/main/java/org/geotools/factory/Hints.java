/*
 * Stand-in for GeoTools, which is not served: factory hints, which nothing here reads.
 */
package org.geotools.factory;

public class Hints
{
}
