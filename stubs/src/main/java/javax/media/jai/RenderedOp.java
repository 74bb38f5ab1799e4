/*
 * Stand-in for Java Advanced Imaging, whose jar is not served: the result of an operation, which
 * passes its source's pixels through and carries the operation's result as a property.
 */
package javax.media.jai;

import java.awt.image.Raster;

public class RenderedOp extends PlanarImage
{
	private final PlanarImage source;
	private final String property_name;
	private final Object property;

	RenderedOp(PlanarImage source, String property_name, Object property)
	{
		this.source = source;
		this.property_name = property_name;
		this.property = property;
	}

	@Override
	public Raster getData()
	{
		return source.getData();
	}

	public Object getProperty(String name)
	{
		// Unknown names give null; JAI gives Image.UndefinedProperty.
		return property_name.equalsIgnoreCase(name) ? property : null;
	}
}
