/*
 * Stand-in for the quality-control host's inspector base class: the host itself is not available,
 * so this holds only what the inspectors call.
 */
package fr.garrador.amalfi.core.inspection;

import fr.garrador.drb.DrbItem;

public abstract class AbstractInspector
{
	private final String uri;
	private final String name;

	public AbstractInspector(String uri, String name)
	{
		this.uri = uri;
		this.name = name;
	}

	public abstract Result inspect(DrbItem item);

	public abstract void setParameters(String parameter_string);
}
