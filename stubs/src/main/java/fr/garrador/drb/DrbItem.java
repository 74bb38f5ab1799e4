/*
 * Small working replacement for the product-tree library: an item of a product tree or of a query
 * result.
 */
package fr.garrador.drb;

public interface DrbItem
{
	/** @return 1 for a node, 2 for a value */
	int getItemType();

	String getName();

	String getValue();
}
