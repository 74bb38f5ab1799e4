/*
 * Small working replacement for the product-tree library: an XML element as a node. Its name is
 * the local name, its value its own text, its children its child elements.
 */
package fr.garrador.drb.impl.xml;

import fr.garrador.drb.DrbNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlElement extends DrbNode
{
	private final Element element;
	private List<DrbNode> children;

	XmlElement(DrbNode parent, Element element)
	{
		super(parent);
		this.element = element;
	}

	/**
	 * Parses an XML text.
	 * @return a list holding its root element, as the only child of the given parent
	 */
	public static List<DrbNode> parse(DrbNode parent, InputSource source)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();
			return List.of(new XmlElement(parent, root));
		}
		catch (Exception exception)
		{
			throw new IllegalArgumentException("Cannot parse XML: " + exception.getMessage(), exception);
		}
	}

	@Override
	protected List<DrbNode> children()
	{
		if (children == null)
		{
			children = new ArrayList<DrbNode>();
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
				if (child instanceof Element)
					children.add(new XmlElement(this, (Element)child));
		}
		return children;
	}

	@Override
	public String getName()
	{
		return element.getLocalName();
	}

	@Override
	public String getValue()
	{
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		String value = text.toString().trim();
		return value.isEmpty() ? null : value;
	}

	@Override
	public String getAttribute(String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
