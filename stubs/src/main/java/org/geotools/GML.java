/*
 * Stand-in for GeoTools, which is not served: decodes the features of a GML 3 document. Every
 * element of the asked name is a feature; each of its child elements is a property named by its
 * local name. A child holding a gml:Polygon gives a JTS Polygon (posList of x y pairs), whose CRS
 * is its srsName, resolved by the added authority factories and then by CRS.decode, or else the
 * CRS set on this decoder. GML elements are known by their local name, in any GML namespace. Any other child gives a map of its attributes and, under "text", its
 * text.
 */
package org.geotools;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.referencing.CRS;
import org.geotools.referencing.ReferencingFactoryFinder;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.referencing.AuthorityFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GML
{
	public enum Version
	{
		GML3
	}

	private final GeometryFactory geometry_factory = new GeometryFactory();
	private CoordinateReferenceSystem crs;

	/**
	 * The version is ignored; GeoTools picks its GML configuration from it.
	 */
	public GML(Version version)
	{
	}

	public void setCoordinateReferenceSystem(CoordinateReferenceSystem crs)
	{
		this.crs = crs;
	}

	public SimpleFeatureIterator decodeFeatureIterator(InputStream input, QName feature_name) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		NodeList elements = factory.newDocumentBuilder().parse(input)
				.getElementsByTagNameNS(feature_name.getNamespaceURI(), feature_name.getLocalPart());
		List<Feature> features = new ArrayList<Feature>();
		for (int index = 0; index < elements.getLength(); index++)
		{
			Map<String, Property> properties = new HashMap<String, Property>();
			for (Node child = elements.item(index).getFirstChild(); child != null; child = child.getNextSibling())
				if (child instanceof Element)
				{
					Object value = decodeProperty((Element)child);
					properties.put(child.getLocalName(), () -> value);
				}
			features.add(properties::get);
		}
		Iterator<Feature> iterator = features.iterator();
		return new SimpleFeatureIterator()
		{
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}

			@Override
			public Feature next()
			{
				return iterator.next();
			}
		};
	}

	private Object decodeProperty(Element element) throws FactoryException
	{
		// Only the first gml:Polygon is kept, so a multi-surface gives one polygon where GeoTools
		// gives a MultiPolygon.
		NodeList polygons = element.getElementsByTagNameNS("*", "Polygon");
		if (polygons.getLength() > 0)
			return decodePolygon((Element)polygons.item(0));
		Map<String, String> value = new HashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int index = 0; index < attributes.getLength(); index++)
			value.put(((Attr)attributes.item(index)).getLocalName(), attributes.item(index).getNodeValue());
		value.put("text", element.getTextContent().trim());
		return value;
	}

	private Polygon decodePolygon(Element element) throws FactoryException
	{
		List<LinearRing> rings = new ArrayList<LinearRing>();
		NodeList positions = element.getElementsByTagNameNS("*", "posList");
		for (int index = 0; index < positions.getLength(); index++)
		{
			String[] values = positions.item(index).getTextContent().trim().split("\\s+");
			// Pairs are assumed here; GeoTools honours srsDimension.
			Coordinate[] coordinates = new Coordinate[values.length / 2];
			for (int point = 0; point < coordinates.length; point++)
				coordinates[point] = new Coordinate(Double.parseDouble(values[2 * point]),
						Double.parseDouble(values[2 * point + 1]));
			rings.add(geometry_factory.createLinearRing(coordinates));
		}
		if (rings.isEmpty())
			throw new IllegalArgumentException("gml:Polygon without gml:posList");
		Polygon polygon = geometry_factory.createPolygon(rings.get(0),
				rings.subList(1, rings.size()).toArray(new LinearRing[0]));
		polygon.setUserData(element.hasAttribute("srsName") ? decodeCrs(element.getAttribute("srsName")) : crs);
		return polygon;
	}

	private static CoordinateReferenceSystem decodeCrs(String srs_name) throws FactoryException
	{
		for (AuthorityFactory factory : ReferencingFactoryFinder.getAuthorityFactories())
		{
			try
			{
				return (CoordinateReferenceSystem)factory.createObject(srs_name);
			}
			catch (FactoryException exception)
			{
				// not this factory's code: the next one may know it
			}
		}
		return CRS.decode(srs_name);
	}
}
