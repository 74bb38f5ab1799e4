/*
 * Stand-in for Java Advanced Imaging, whose jar is not served: a RenderedImage seen as a
 * PlanarImage.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public class RenderedImageAdapter extends PlanarImage
{
	private final RenderedImage image;

	public RenderedImageAdapter(RenderedImage image)
	{
		this.image = image;
	}

	/** A BufferedImage, as the image reader gives, hands its own raster rather than a copy. */
	@Override
	public Raster getData()
	{
		// JAI gives a copy; writes here change the image.
		return image instanceof BufferedImage ? ((BufferedImage)image).getRaster() : image.getData();
	}

	@Override
	public Rectangle getBounds()
	{
		return new Rectangle(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight());
	}
}
