/*
 * Small working replacement for the product-tree library: the items that a query returns.
 */
package fr.garrador.drb;

import java.util.List;

public class DrbSequence
{
	private final List<DrbItem> items;

	public DrbSequence(List<DrbItem> items)
	{
		this.items = items;
	}

	public int getLength()
	{
		return items.size();
	}

	public DrbItem getItem(int index)
	{
		return items.get(index);
	}
}
