/*
 * Small working replacement for the product-tree library: a parsed XML text, whose first child is
 * its root element.
 */
package fr.garrador.drb.impl.xml;

import fr.garrador.drb.DrbNode;

import java.io.StringReader;
import java.util.List;

import org.xml.sax.InputSource;

public class XmlDocument extends DrbNode
{
	private final List<DrbNode> children;

	public XmlDocument(String xml)
	{
		super(null);
		children = XmlElement.parse(this, new InputSource(new StringReader(xml)));
	}

	@Override
	protected List<DrbNode> children()
	{
		return children;
	}

	@Override
	public String getName()
	{
		return "document";
	}
}
