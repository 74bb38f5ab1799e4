/*
 * Stand-in for the product-tree library's image reader: releases what ImageFactory opened.
 */
package fr.garrador.drbx.image.impl.sdi;

import fr.garrador.drb.DrbItem;
import fr.garrador.drbx.image.ImageFactory;

import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class SdiImageFactory extends ImageFactory
{
	/** Disposes the reader opened for the item and closes its stream. */
	public static void close(DrbItem item)
	{
		ImageReader reader = READERS.remove(item);
		if (reader == null)
			return;
		try
		{
			((ImageInputStream)reader.getInput()).close();
		}
		catch (IOException exception)
		{
			// the image is already read; a failing close loses nothing
		}
		reader.dispose();
	}
}
