/*
 * Stand-in for the product-tree library's image reader: opens the file of an item with ImageIO
 * (the JPEG 2000 reader of jai-imageio) and keeps the reader until SdiImageFactory closes it.
 */
package fr.garrador.drbx.image;

import fr.garrador.drb.DrbItem;
import fr.garrador.drb.DrbNode;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageFactory
{
	/** The reader opened for each item. */
	protected static final Map<DrbItem, ImageReader> READERS = new HashMap<DrbItem, ImageReader>();

	public static RenderedImage createImage(DrbItem item)
	{
		String path = ((DrbNode)item).getPath();
		try
		{
			ImageInputStream stream = ImageIO.createImageInputStream(new File(path));
			Iterator<ImageReader> readers = stream == null ? null : ImageIO.getImageReaders(stream);
			if (readers == null || !readers.hasNext())
				throw new IllegalArgumentException("Cannot read image \"" + path + "\"");
			ImageReader reader = readers.next();
			reader.setInput(stream);
			READERS.put(item, reader);
			return reader.read(0);
		}
		catch (IOException exception)
		{
			throw new UncheckedIOException("Cannot read image \"" + path + "\"", exception);
		}
	}
}
