/*
 * Small working replacement for the product-tree library: a node of the tree, over files and XML
 * alike. A subclass lists its children; the walk between them is written once here.
 */
package fr.garrador.drb;

import java.util.List;

public abstract class DrbNode implements DrbItem
{
	private final DrbNode parent;

	protected DrbNode(DrbNode parent)
	{
		this.parent = parent;
	}

	/** @return the children of this node, the same list on every call */
	protected abstract List<DrbNode> children();

	/** @return the value of the named attribute, or null when there is none */
	public String getAttribute(String name)
	{
		return null;
	}

	public DrbNode getParent()
	{
		return parent;
	}

	@Override
	public int getItemType()
	{
		return 1;
	}

	@Override
	public String getValue()
	{
		return null;
	}

	public String getPath()
	{
		return getParent() == null ? getName() : getParent().getPath() + "/" + getName();
	}

	public DrbNode getFirstChild()
	{
		return getChildAt(0);
	}

	public DrbNode getNextSibling()
	{
		DrbNode parent = getParent();
		int index = parent == null ? -1 : parent.children().indexOf(this);
		return index < 0 ? null : parent.getChildAt(index + 1);
	}

	/** @param occurrence counts from 1 */
	public DrbNode getNamedChild(String name, int occurrence)
	{
		for (DrbNode child : children())
			if (child.getName().equals(name) && --occurrence == 0)
				return child;
		return null;
	}

	public int getChildrenCount()
	{
		return children().size();
	}

	/** @param index counts from 0 */
	public DrbNode getChildAt(int index)
	{
		List<DrbNode> children = children();
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}
}
