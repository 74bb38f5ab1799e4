/*
 * Stand-in for Java Advanced Imaging, whose jar is not served: a region of interest, the set of
 * pixels that it contains. This base region is empty.
 */
package javax.media.jai;

public class ROI
{
	public ROI()
	{
	}

	/** @return whether the pixel at column x, row y is in the region */
	public boolean contains(int x, int y)
	{
		return false;
	}

	/** @return the pixels of this region that are not in the other */
	public ROI subtract(ROI roi)
	{
		ROI self = this;
		return new ROI()
		{
			@Override
			public boolean contains(int x, int y)
			{
				return self.contains(x, y) && !roi.contains(x, y);
			}
		};
	}
}
