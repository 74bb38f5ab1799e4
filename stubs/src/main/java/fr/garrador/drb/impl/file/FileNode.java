/*
 * Small working replacement for the product-tree library: a file or directory as a node. A
 * directory's children are its entries sorted by name; an .xml file's only child is its root
 * element; the parent of a node is its directory.
 */
package fr.garrador.drb.impl.file;

import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.xml.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.InputSource;

public class FileNode extends DrbNode
{
	private final File file;
	private List<DrbNode> children;

	public FileNode(String path)
	{
		this(null, new File(path).getAbsoluteFile());
	}

	private FileNode(DrbNode parent, File file)
	{
		super(parent);
		this.file = file;
	}

	@Override
	public DrbNode getParent()
	{
		if (super.getParent() != null || file.getParentFile() == null)
			return super.getParent();
		return new FileNode(file.getParentFile().getPath());
	}

	@Override
	protected List<DrbNode> children()
	{
		if (children == null)
		{
			children = new ArrayList<DrbNode>();
			if (file.isDirectory())
			{
				File[] entries = file.listFiles();
				Arrays.sort(entries);
				for (File entry : entries)
					children.add(new FileNode(this, entry));
			}
			else if (file.getName().endsWith(".xml"))
				children = XmlElement.parse(this, new InputSource(file.toURI().toString()));
		}
		return children;
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public String getPath()
	{
		return file.getPath();
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof FileNode && ((FileNode)other).file.equals(file);
	}

	@Override
	public int hashCode()
	{
		return file.hashCode();
	}
}
