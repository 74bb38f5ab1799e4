/*
 * Checks the band images of a product node by running gdalinfo on each matching JPEG 2000 file and
 * turning its output into a pass/fail Result. setParameters must run before inspect: it reads a
 * typeName value from an XML fragment and splits it into product folder, image filter, test kind,
 * expected mode and band number, stored in the m_param fields and m_band_number that inspect
 * reads. inspect queries the item for .jp2 children under the product filter, then either compares
 * each image's highest band number with the wanted count (NB_BANDS) or reads per-band approximate
 * means (PERCENTAGE) and checks one band. A failed query, a nonzero exit code or an exception
 * returns FAILED at once.
 */
package fr.garrador.olqc.inspection.impl.band_stats;

import fr.garrador.amalfi.core.inspection.AbstractInspector;
import fr.garrador.amalfi.core.inspection.DefaultResult;
import fr.garrador.amalfi.core.inspection.Result;
import fr.garrador.amalfi.core.inspection.ResultStatus;
import fr.garrador.drb.DrbItem;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbSequence;
import fr.garrador.drb.impl.xml.XmlDocument;
import fr.garrador.drb.query.Query;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BandStatsInspector extends AbstractInspector
{
	/**
	 * logger
	 */
	private static Logger logger = Logger.getLogger(BandStatsInspector.class);

	/**
	 * Allowed values for each part of the parameter string; checkStringParameter accepts a part
	 * only if it equals one entry exactly. Expected is picked by index in parseParameterString: 0
	 * with no '=' or '?', 1 for '=', 2 for '?'.
	 */
	private String[] ProductFilter = {"IMG_DATA", "QI_DATA"};
	private String[] ImageFilter = {"L1A", "L1B", "L1C", "L2A", "MSK_QUALIT", "MSK_DETFOO", "MSK_CLASSI"};
	private String[] BandTest = {"NB_BANDS", "PERCENTAGE"};
	private String[] Expected = {"NOTHING", "EQUALS", "NOT_ZERO"};

	/**
	 * Default empty constructor
	 */
	public BandStatsInspector()
	{
		super("http://www.esa.int/s2#OlqcBandStatsInspector", "OLQC Band Statistics Inspector");
	}

	@Override
	public Result inspect(DrbItem item)
	{
		// The result starts UNDEFINED; every return path below sets its own status.
		DefaultResult result = new DefaultResult(ResultStatus.UNDEFINED, "Band stats Inspection not already complete.");

		// Only an item with type code 1 and at least one child is accepted, which the cast to
		// DrbNode below relies on.
		if (item == null || item.getItemType() != 1
				|| ((DrbNode)item).getFirstChild() == null)
		{
			result.setStatus(ResultStatus.FAILED);
			result.setMessage("Input item is invalid: cannot get metadata root node.");
			return result;
		}

		DrbNode metadata_root_node = (DrbNode)item;

		DrbSequence band_sequence = null;

		/* find band images */
		try
		{
			Query metadata_xquery = null;
			if (metadata_root_node.getName().contains("L1C"))
			{
				logger.debug("root node" + metadata_root_node.getName());
				metadata_xquery = new Query(m_param_product_filter + "/*[fn:matches(fn:name(), '.*" + m_param_image_filter + ".*\\.jp2')]");
			}
			else
			{
				logger.debug("other: " + metadata_root_node.getName());
				metadata_xquery = new Query(m_param_product_filter + "/*[fn:matches(fn:name(), '^" + m_param_image_filter + ".*\\.jp2')]");
			}

			// No matching image fails the inspection rather than letting the loops test nothing.
			band_sequence = metadata_xquery.evaluate(item);

			if (band_sequence == null)
				throw new UnsupportedOperationException("Null sequence of image bands");
			if (band_sequence.getLength() < 1)
				throw new UnsupportedOperationException("Empty sequence of images");
			if (band_sequence.getItem(0).getName() == null)
				throw new UnsupportedOperationException("Empty image name");
		}
		catch (Throwable throwable)
		{
			result.setStatus(ResultStatus.FAILED);
			result.setMessage("Exception while image band(s) (" + throwable.getMessage() + ").");
			return result;
		}

		/* Initialisation */
		String message = "";
		boolean passed = true;
		boolean add_message = false;

		// Summary message used when no image fails; for PERCENTAGE each image's result replaces it
		// inside the loop.
		if (m_param_band_test.equals("NB_BANDS"))
		{
			if (m_param_expected.equals("EQUALS"))
			{
				message += "All " + m_param_image_filter+ " images in " + m_param_product_filter + " have " + m_band_number + " bands";
			}
			else
			{
				message += "All " + m_param_image_filter+ " images in " + m_param_product_filter + " have at least one band";
			}
		}
		else if (m_param_band_test.equals("PERCENTAGE"))
		{
			if (m_param_expected.equals("NOT_ZERO"))
			{
				message += "All " + m_param_image_filter+ " images in " + m_param_product_filter + " are empty";
			}
			else
			{
				message += "All " + m_param_image_filter+ " images in " + m_param_product_filter + " are not empty";
			}
		}

		// One bash process is spawned per image through this Runtime.
		Runtime rt = Runtime.getRuntime();

		/* Test each image */

		String added_message = "";

		if (m_param_band_test.equals("NB_BANDS"))
		{
			// Only the EQUALS mode of NB_BANDS runs a loop; in the other mode passed stays true
			// and the summary message above is returned.
			if (m_param_expected.equals("EQUALS"))
			{
				for (int i = 0 ; i < band_sequence.getLength() ; i++ )
				{
					String band_name = band_sequence.getItem(i).getName();
					logger.debug("Image: " + band_name);
					String image_path = ((DrbNode)band_sequence.getItem(i)).getPath();

					// bash -c lets the pipeline run, and shellQuote keeps the path one argument
					// even with spaces or quotes. tail keeps the last line containing "Band",
					// which in gdalinfo output is the highest band, such as "Band 3 Block=...".
					String[] commands = {"bash",
							   	   "-c",
							   	   "/dpc/app/s2ipf/cots/cs/GDAL_cots/1.10.1/bin/gdalinfo " + shellQuote(image_path) + " 2> /dev/null | grep Band | tail -n 1"};

					try
					{
						Process proc = rt.exec(commands);
						BufferedReader std_input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						BufferedReader std_error = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

						// Without pipefail bash reports the exit status of the last command, tail,
						// so a failing gdalinfo usually shows up as empty output rather than a
						// nonzero code.
						proc.waitFor();

						/* code: 0: ok, 1: else */
						if (proc.exitValue() != 0)
						{
							message = "Error in command " + Arrays.toString(commands) + ":";

							String s = null;
							while ((s = std_error.readLine()) != null)
								message += s + "\n";

							result.setStatus(ResultStatus.FAILED);
							result.setMessage(message);
							return result;
						}
						String s = null;
						s = std_input.readLine();

						if (s.length() == 0)
						{
							passed = false;
						}

						// Splitting "Band 3 Block=..." on spaces puts "3" at index 1; a line that
						// does not parse throws and is caught below, failing the whole inspection.
						String[] s_split = s.split(" ");

						int actual_band_number = Integer.parseInt(s_split[1]);

						added_message = "";
						// Example: with m_band_number 3 and the line "Band 4 Block=...",
						// added_message becomes "<name> has 4 bands" and passed is cleared.
						if (m_band_number != actual_band_number)
						{
							added_message = "" + band_name + " has " + actual_band_number + " bands";
							passed = false;
						}

						// passed is never reset per image, so after the first failure every later
						// image also enters this block; added_message is cleared for each image, so
						// only an image with a wrong count appends its text.
						if (passed == false)
						{
							// The first failing image replaces the summary message; later failures
							// are appended after a comma.
							if (add_message)
							{
								if (!"".equals(added_message))
									message += ", " + added_message;
							}
							else
							{
								message = added_message;
								add_message = true;
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						result.setStatus(ResultStatus.FAILED);
						result.setMessage("Exception with band " + band_name + ": " + ex.getMessage());
						return result;
					}

				}
			}
		}
		else if (m_param_band_test.equals("PERCENTAGE"))
		{
			// Collects a token from each image flagged in NOT_ZERO mode, across all images of the
			// loop.
			String failed_bands = "";

			for (int i = 0 ; i < band_sequence.getLength() ; i++ )
			{
				String band_name = band_sequence.getItem(i).getName();
				logger.debug("Image: " + band_name);
				String image_path = ((DrbNode)band_sequence.getItem(i)).getPath();
				// Command to get the approximate mean value of each band
				String[] commands = {"bash",
						   	   "-c",
						   	   "/dpc/app/s2ipf/cots/cs/GDAL_cots/1.10.1/bin/gdalinfo "
						   	   + shellQuote(image_path) + " -approx_stats --config GDAL_PAM_ENABLED NO"
						   + " | grep \"STATISTICS_MEAN\" | sed -r 's/STATISTICS_MEAN=//' | sed -r 's/ //g'"};

				// -approx_stats makes gdalinfo compute approximate band statistics, and
				// GDAL_PAM_ENABLED NO stops it writing an .aux.xml file beside the image. grep and
				// sed leave one bare number per band, in band order.
				try
				{
					logger.debug("Executing gdal command : " + Arrays.toString(commands));
					Process proc = rt.exec(commands);
					BufferedReader std_input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					BufferedReader std_error = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

					proc.waitFor();

					/* code: 0: ok, 1: else */
					if (proc.exitValue() != 0)
					{
						message = "Error in command " + Arrays.toString(commands) + ":";

						String s = null;
						while ((s = std_error.readLine()) != null)
							message += s + "\n";

						result.setStatus(ResultStatus.FAILED);
						result.setMessage(message);
						return result;
					}

					String s = null;
					int nb_bands = 0;
					Vector<Double> percentages = new Vector<Double>();

					// while loop to get all the lines in the terminal (one line = one band)
					while (true)
					{
						s = std_input.readLine();
						if (s == null)
							break;

						// Each mean is scaled by 100, so 0.25 becomes 25.0.
						percentages.add(100 * Double.parseDouble(s));
						logger.debug("Found band " + Integer.toString(nb_bands) + " with mean = " + Double.toString(percentages.get(nb_bands)));
						nb_bands++;
					}

					// m_band_number is a zero-based index into the means: 0 checks the first band,
					// and 2 with three bands reads the third.
					if (m_band_number < nb_bands)
					{
						double p = percentages.get(m_band_number);
						if (m_param_expected.equals("NOT_ZERO"))
						{
							if (p > 0.0)
							{
								// The token is the second-to-last underscore-separated part of the
								// image name, so X_B02_10m.jp2 gives B02; a name with no
								// underscore throws and is caught below.
								failed_bands += band_name.split("_")[band_name.split("_").length - 2] + " ";
								passed = false;
							}
						}
						else
						{
							// For EQUALS or NOTHING, a mean of exactly 0.0 clears passed.
							if (p == 0.0)
							{
								String debug_message = "" + band_name + " is empty";
								logger.debug(debug_message);
								passed = false;
							}
						}
					}
					else
					{
						// Too few means for the index also clears passed; nb_bands 0 means the
						// pipeline printed nothing.
						if (nb_bands == 0)
						{
							String debug_message = "gdal_info command output empty";
							logger.debug(debug_message);
							passed = false;
						}
						else
						{
							String debug_message = "" + band_name + " has no band " + m_band_number
										+ " (only " + nb_bands + " bands)";
							logger.debug(debug_message);
							passed = false;
						}
					}

					// The message is rebuilt for each image and passed never returns to true, so
					// once one image fails every later message is the data-loss form, listing all
					// tokens gathered so far.
					if (passed == false)
					{
						message = "There is data loss in this tile@Affected_Bands@" +failed_bands.trim()+"@";
						add_message = true;
					}
					else
					{
						message = "No data loss in this tile.";
						add_message = true;
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					result.setStatus(ResultStatus.FAILED);
					result.setMessage("Exception with band " + band_name + ": " + e.getMessage());
					return result;
				}
			}
		}

		// For NB_BANDS, and for PERCENTAGE with NOT_ZERO, a cleared flag gives FAILED; for
		// PERCENTAGE with EQUALS or NOTHING the status stays PASSED and only the message carries
		// the outcome.
		if (passed == false)
		{
			if (!m_param_band_test.equals("PERCENTAGE") || m_param_expected.equals("NOT_ZERO"))
				result.setStatus(ResultStatus.FAILED);
			else
				result.setStatus(ResultStatus.PASSED);
		}
		else
			result.setStatus(ResultStatus.PASSED);

		result.setMessage(message);
		return result;
	}

	/**
	 * Quote a value so that the shell passes it as a single literal argument
	 * @param value
	 *      value to quote
	 * @return
	 *      quoted value
	 */
	private static String shellQuote(String value)
	{
		// Each quote becomes '\'' (close, escaped quote, reopen) inside single quotes, so a'b
		// turns into 'a'\''b'; String.valueOf turns null into the text "null".
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/* parameters */

	private String m_param_product_filter;
	/**
	 * Set by parseParameterString and read by inspect, which calls equals on them, so they must be
	 * filled before inspect runs.
	 */
	private String m_param_image_filter;
	private String m_param_band_test;
	private String m_param_expected;
	private int m_band_number;

	/**
	 * Get child node from a parameter node
	 * @param node
	 * @param child_name
	 *      child name to find
	 * @return
	 *      DrbNode child
	 * @throws NullPointerException
	 *      if missing
	 */
	private DrbNode getParameterChild(DrbNode node, String child_name)
			throws NullPointerException
	{
		// A missing child becomes a NullPointerException naming the parameter, which aborts
		// setParameters.
		DrbNode child_node = node.getNamedChild(child_name, 1);
		if (child_node == null)
			throw new NullPointerException("OLQC Band Stats Inspector's parameter "
					+ child_name + " not found.");

		return child_node;
	}

	@Override
	public void setParameters(String parameter_string)
			throws NullPointerException
	{
		if (parameter_string == null)
			throw new NullPointerException("OLQC Band Stats Inspector's "
									+ "parameter string shall not be null.");

		// Wrapping the fragment in a dummy element gives it a single root so it parses as one
		// document; masks, mask and typeName are then looked up in turn below that root.
		DrbNode parameter_node = (new XmlDocument("<dummy> " + parameter_string
														+ " </dummy>")).getFirstChild();
		DrbNode curr_node = getParameterChild(parameter_node, "masks");
		curr_node = getParameterChild(curr_node, "mask");
		curr_node = getParameterChild(curr_node, "typeName");
		// Concatenating with "" turns a null value into the text "null", which then fails the
		// delimiter check in parseParameterString.
		String paramStr = curr_node.getValue()+"";

		parseParameterString(paramStr);

		System.out.println("parameters:");
		System.out.println("product filter = " + m_param_product_filter);
		System.out.println("image filter = " + m_param_image_filter);
		System.out.println("band test = " + m_param_band_test);
		System.out.println("expected = " + m_param_expected);
		System.out.println("band number = " + Integer.toString(m_band_number));
	}

	private void parseParameterString(String parameter_string)
			throws UnsupportedOperationException
	{
		// The expected format is product/image:test with an optional =n or ?n. Example:
		// IMG_DATA/L1C:NB_BANDS=3 gives product IMG_DATA, image L1C, test NB_BANDS, expected
		// EQUALS and number 3; with no suffix expected is NOTHING and the number 0.
		int slash_index = parameter_string.indexOf("/");
		int colon_index = parameter_string.indexOf(":");
		int equals_index = parameter_string.indexOf("=");
		int question_index = parameter_string.indexOf("?");

		// Only '/' and ':' are required; a colon before the slash makes substring throw
		// StringIndexOutOfBoundsException.
		if (slash_index == -1 || colon_index == -1)
			throw new UnsupportedOperationException("OLQC Band Stats Inspector's delimiter \"/\", \":\", \"=\" or \">\" is missing");

		String product_filter_string = parameter_string.substring(0, slash_index);
		String image_filter_string = parameter_string.substring(slash_index + 1, colon_index);
		String band_test_string = "";
		String band_number_string = "";

		m_param_product_filter = checkStringParameter(product_filter_string, ProductFilter, true);
		m_param_image_filter = checkStringParameter(image_filter_string, ImageFilter, true);
		// When both '=' and '?' are present, '=' wins and the band number is everything after it.
		if (equals_index > -1)
		{
			m_param_expected = Expected[1];
			band_test_string= parameter_string.substring(colon_index + 1, equals_index);
			band_number_string= parameter_string.substring(equals_index + 1);
		}
		else
			if (question_index > -1)
			{
				m_param_expected = Expected[2];
				band_test_string = parameter_string.substring(colon_index + 1, question_index);
				band_number_string = parameter_string.substring(question_index + 1);
			}
			else
			{
				m_param_expected = Expected[0];
				band_test_string = parameter_string.substring(colon_index + 1);
			}


		m_param_band_test = checkStringParameter(band_test_string, BandTest, true);
		if ("".equals(band_number_string))
			m_band_number = 0;
		else
			m_band_number = Integer.parseInt(band_number_string);
	}

	private String checkStringParameter(String value, String[] test, boolean mandatory)
			throws UnsupportedOperationException
	{
		// Returns the matching entry of test or throws; an empty value maps to test[0] only when
		// mandatory is false, and every call in this class passes true.
		String result = "error";

		if (mandatory == false && "".equals(value))
			result = test[0];

		for (String possible: test)
			if ( value.equals(possible))
				result = possible;

		if (result.equals("error"))
			throw
					new UnsupportedOperationException("OLQC Band Stats Inspector's "
										+ "parameter <productFilter> invalid");

		return result;
	}

	private String parseStringChild(DrbNode parameter_node, String child_name, String[] test, boolean mandatory)
	{
		DrbNode node = parameter_node.getNamedChild(child_name, 1);
		if (mandatory && node == null)
			throw new NullPointerException("OLQC Band Stats Inspector's parameter <productFilter> not found.");

		String value = "";
		if (node != null)
			value = node.getValue()+"";

		return checkStringParameter(value, test, true);
	}

	private void parseBandNumber(DrbNode parameter_node)
	{
		// A missing bandNumber child gives 0; a non-numeric value throws NumberFormatException
		// from parseInt.
		DrbNode node = parameter_node.getNamedChild("bandNumber", 1);
		if (node == null)
		{
			m_band_number = 0;
		}
		else
		{
			String value = node.getValue()+"";
			m_band_number = Integer.parseInt(value);
		}
	}
}
