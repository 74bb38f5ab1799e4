/*
 * Stand-in for Java Advanced Imaging, whose jar is not served: the pixels whose centre lies inside
 * a shape.
 */
package javax.media.jai;

import java.awt.Shape;

public class ROIShape extends ROI
{
	private final Shape shape;

	public ROIShape(Shape shape)
	{
		this.shape = shape;
	}

	@Override
	public boolean contains(int x, int y)
	{
		return shape.contains(x + 0.5, y + 0.5);
	}
}
