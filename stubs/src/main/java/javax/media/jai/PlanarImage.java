/*
 * Stand-in for Java Advanced Imaging, whose jar is not served: an image whose pixels the histogram
 * operation reads.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.Raster;

public abstract class PlanarImage
{
	/** @return the pixels of the image */
	public abstract Raster getData();

	public Rectangle getBounds()
	{
		return getData().getBounds();
	}
}
