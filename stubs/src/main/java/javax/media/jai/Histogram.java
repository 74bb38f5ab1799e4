/*
 * Stand-in for Java Advanced Imaging, whose jar is not served: a histogram per band, with bins of
 * equal width from the low value (included) to the high value (excluded). Every statistic is
 * computed from the bins, a bin standing for its low value.
 */
package javax.media.jai;

public class Histogram
{
	private final double[] low_value;
	private final double[] high_value;
	private final int[][] bins;

	/** One band per entry of the arrays. */
	public Histogram(int[] num_bins, double[] low_value, double[] high_value)
	{
		this.low_value = low_value;
		this.high_value = high_value;
		bins = new int[num_bins.length][];
		for (int band = 0; band < num_bins.length; band++)
			bins[band] = new int[num_bins[band]];
	}

	private double binWidth(int band)
	{
		return (high_value[band] - low_value[band]) / bins[band].length;
	}

	/** Counts one pixel, given its samples in band order. */
	void count(double[] pixel)
	{
		for (int band = 0; band < bins.length; band++)
			if (pixel[band] >= low_value[band] && pixel[band] < high_value[band])
				bins[band][Math.min(bins[band].length - 1, (int)((pixel[band] - low_value[band]) / binWidth(band)))]++;
	}

	public int[] getBins(int band)
	{
		return bins[band];
	}

	public int[] getTotals()
	{
		int[] totals = new int[bins.length];
		for (int band = 0; band < bins.length; band++)
			for (int count : bins[band])
				totals[band] += count;
		return totals;
	}

	public double[] getLowValue()
	{
		return low_value;
	}

	public double[] getHighValue()
	{
		return high_value;
	}

	public double[] getMean()
	{
		return getMoment(1, false, false);
	}

	/** @return per band, the mean of the n-th power of each value, or of its distance to the mean */
	public double[] getMoment(int moment, boolean is_absolute, boolean is_central)
	{
		double[] mean = is_central ? getMean() : new double[bins.length];
		int[] totals = getTotals();
		double[] moments = new double[bins.length];
		for (int band = 0; band < bins.length; band++)
		{
			for (int bin = 0; bin < bins[band].length; bin++)
			{
				double value = low_value[band] + bin * binWidth(band) - mean[band];
				moments[band] += bins[band][bin] * Math.pow(is_absolute ? Math.abs(value) : value, moment);
			}
			moments[band] /= totals[band];
		}
		return moments;
	}

	public double[] getStandardDeviation()
	{
		double[] deviations = getMoment(2, false, true);
		for (int band = 0; band < deviations.length; band++)
			deviations[band] = Math.sqrt(deviations[band]);
		return deviations;
	}
}
