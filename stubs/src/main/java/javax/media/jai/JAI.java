/*
 * Stand-in for Java Advanced Imaging, whose jar is not served: the "histogram" operation, counted
 * from the pixels of its source that lie in its region of interest.
 */
package javax.media.jai;

import java.awt.image.Raster;
import java.awt.image.renderable.ParameterBlock;

public final class JAI
{
	private JAI()
	{
	}

	/**
	 * @param parameters the source image, then a ROI (null for the whole image), the x and y
	 *        sampling periods, and the bin counts, low values and high values of each band
	 */
	public static RenderedOp create(String operation, ParameterBlock parameters)
	{
		if (!"histogram".equalsIgnoreCase(operation))
			throw new IllegalArgumentException("Unsupported operation \"" + operation + "\"");
		// The histogram is counted at once here, while JAI defers it until the property is asked
		// for.
		PlanarImage source = (PlanarImage)parameters.getSource(0);
		ROI roi = (ROI)parameters.getObjectParameter(0);
		int x_period = parameters.getIntParameter(1);
		int y_period = parameters.getIntParameter(2);
		Histogram histogram = new Histogram((int[])parameters.getObjectParameter(3),
				(double[])parameters.getObjectParameter(4), (double[])parameters.getObjectParameter(5));
		Raster data = source.getData();
		double[] pixel = new double[data.getNumBands()];
		for (int y = data.getMinY(); y < data.getMinY() + data.getHeight(); y += y_period)
			for (int x = data.getMinX(); x < data.getMinX() + data.getWidth(); x += x_period)
				if (roi == null || roi.contains(x, y))
					histogram.count(data.getPixel(x, y, pixel));
		return new RenderedOp(source, "histogram", histogram);
	}
}
