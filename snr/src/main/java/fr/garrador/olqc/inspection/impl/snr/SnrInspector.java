package fr.garrador.olqc.inspection.impl.snr;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import fr.garrador.amalfi.core.inspection.AbstractInspector;
import fr.garrador.amalfi.core.inspection.DefaultResult;
import fr.garrador.amalfi.core.inspection.Result;
import fr.garrador.amalfi.core.inspection.ResultStatus;
import fr.garrador.drb.DrbItem;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbSequence;
import fr.garrador.drb.impl.xml.XmlDocument;
import fr.garrador.drb.query.Query;
import fr.garrador.drbx.image.ImageFactory;
import fr.garrador.drbx.image.impl.sdi.SdiImageFactory;

import java.awt.image.renderable.ParameterBlock;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.RenderedImageAdapter;
import javax.media.jai.RenderedOp;

import org.apache.log4j.Logger;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * The Signal to Noise Ratio (SNR) inspection executable class.
 *
 */
public class SnrInspector extends AbstractInspector {

	/** Default class logger. */
	private static Logger logger = Logger.getLogger(SnrInspector.class);

	/** The vector of input acquisition data applicable regions. */
	Vector<SnrRegion> regions = new Vector<SnrRegion>();


	/**
	 * Default builder: constructor.
	 */
	public SnrInspector() {
		super("http://www.esa.int/s2#OlqcSnrInspector", "OLQC SNR Inspector");
	}


	/**
	 * Evaluates the geometry of a L1B product.
	 *
	 * @param metadata_root_node The Metadata root node
	 * @param geometry_factory The JTS geometry factory
	 *
	 * @return The computed Geometry
	 *
	 * @throws Throwable in case any fatal evaluation error occurs.
	 */
	private Geometry getL1BExternalCoordinates
		(DrbNode metadata_root_node, GeometryFactory geometry_factory)
		throws Throwable {
		// Retrieves granule footprint
		Query geometry_xquery = new Query
			("Geometric_Info/Granule_Footprint/Granule_Footprint/Footprint/EXT_POS_LIST");
		DrbSequence geometry_xquery_sequence =
			geometry_xquery.evaluate(metadata_root_node);
		if(geometry_xquery_sequence == null) {
			throw (new UnsupportedOperationException
				("Null sequence of external position list"));
		}
		if(geometry_xquery_sequence.getLength() == 0) {
			throw (new UnsupportedOperationException
				("Empty sequence of external position list"));
		}
		DrbItem geometry_item = geometry_xquery_sequence.getItem(0);
		if(geometry_item == null) {
			throw (new UnsupportedOperationException
				("Null item of external position list"));
		}
		String geometry_string = geometry_item.getValue() + "";
		StringTokenizer geometry_string_tokenizer =
			new StringTokenizer(geometry_string, " ,");
		Vector<Coordinate> coordinates = new Vector<Coordinate>();
		// Reads values in triples of latitude, longitude and altitude; a count that is not a
		// multiple of three makes nextToken throw NoSuchElementException, which inspect reports as
		// a failure.
		while(geometry_string_tokenizer.hasMoreTokens()) {
			double latitude =
				Double.parseDouble(geometry_string_tokenizer.nextToken());
			double longitude =
				Double.parseDouble(geometry_string_tokenizer.nextToken());
			@SuppressWarnings("unused")
			double altitude =
				Double.parseDouble(geometry_string_tokenizer.nextToken());
			// The list gives latitude first, but JTS coordinates are (x, y), so longitude becomes
			// x; region WKT therefore has to use longitude/latitude order.
			coordinates.add(new Coordinate(longitude,
				latitude));
		}
		// Needs at least five points, the smallest closed ring (four corners plus the repeated
		// first point); createLinearRing still rejects a list whose first and last points differ.
		if(coordinates.size() < 5) {
			throw (new UnsupportedOperationException
				("Could not extract the products's five external positions."));
		}
		Coordinate[] external_positions = new Coordinate[coordinates.size()];
		return(geometry_factory.createLinearRing(coordinates.toArray
			(external_positions)));
	}


	/**
	 * Evaluates the geometry of a L1C or L2A tile.
	 *
	 * @param metadata_root_node The Metadata root node
	 * @param geometry_factory The JTS geometry factory
	 *
	 * @return The computed Geometry
	 *
	 * @throws Throwable in case any fatal evaluation error occurs.
	 */
	private Geometry getTileExternalCoordinates
		(DrbNode metadata_root_node, GeometryFactory geometry_factory)
		throws Throwable {
		// Retrieves geographic information
		Query geometry_xquery = new Query
			("let $geo := Geometric_Info/Tile_Geocoding " +
			"return (" +
			"fn:data($geo/HORIZONTAL_CS_CODE)," +
			"fn:data($geo/Size[1]/*)," +
			"fn:data($geo/Geoposition[1]/*)" +
			" )");
		DrbSequence geometry_xquery_sequence =
			geometry_xquery.evaluate(metadata_root_node);
		if(geometry_xquery_sequence == null) {
			throw (new UnsupportedOperationException
				("Null sequence of geometric information."));
		}
		// Expects seven values in this order: CRS code, row count, column count, ULX, ULY, XDIM,
		// YDIM. Any extra values are ignored.
		if(geometry_xquery_sequence.getLength() < 7) {
			throw (new UnsupportedOperationException
				("Only " + geometry_xquery_sequence.getLength() +
					" over 7 " +
					"geometric information could be extracted from input " +
					"products."));
		}
		// Decode product CRS
		CoordinateReferenceSystem product_crs = CRS.decode
			(geometry_xquery_sequence.getItem(0).getValue() + "");
		if(product_crs == null) {
			throw (new UnsupportedOperationException
				("Cannot decode product CRS \"" +
				geometry_xquery_sequence.getItem(0).getValue() + "\"."));
		}
		// Computes math transform from product CRS to geographic CRS (WGS84)
		MathTransform transform = CRS.findMathTransform
			(product_crs, DefaultGeographicCRS.WGS84, false);
		if(transform == null) {
			throw (new UnsupportedOperationException
				("Cannot find a mathematical transformation from " +
				"product CRS to default Geographic CRS (WGS84)."));
		}
		int line_number = Integer.parseInt(geometry_xquery_sequence.getItem(1).getValue() + "");
		if(line_number < 1) {
			throw (new UnsupportedOperationException
				("Invalid image row count in geometric " +
				"information: " + line_number));
		}
		int pixel_number = Integer.parseInt(geometry_xquery_sequence.getItem(2).getValue() + "");
		if(pixel_number < 1) {
			throw (new UnsupportedOperationException
				("Invalid image column count in geometric " +
				"information: " + pixel_number));
		}
		double ulx = Double.parseDouble(geometry_xquery_sequence.getItem(3).getValue() + "");
		double uly = Double.parseDouble(geometry_xquery_sequence.getItem(4).getValue() + "");
		double xdim = Double.parseDouble(geometry_xquery_sequence.getItem(5).getValue() + "");
		if(xdim == 0) {
			throw (new UnsupportedOperationException
				("Size of pixels is null along X axis."));
		}
		double ydim = Double.parseDouble(geometry_xquery_sequence.getItem(6).getValue() + "");
		if(ydim == 0) {
			throw (new UnsupportedOperationException
				("Size of pixels is null along Y axis."));
		}
		Coordinate ul = new Coordinate(ulx, uly);
		// The row extent is added to Y, so a north-up tile with a negative YDIM moves south.
		// Example: ULY 5000000, YDIM -10 and 10980 rows give a lower Y of 4890200.
		Coordinate ll = new Coordinate
			(ulx, uly + (ydim*line_number));
		Coordinate lr = new Coordinate
			(ulx + (xdim*pixel_number),
			uly + (ydim*line_number));
		Coordinate ur = new Coordinate
			(ulx + (xdim*pixel_number), uly);
		// Traces the corners as UL, UR, LR, LL and back to UL, giving a closed line rather than a
		// polygon; Geometry.contains on that line tests the tile outline.
		Coordinate[] coordinates = new Coordinate[]{ul, ur, lr, ll, ul};
		LineString string = geometry_factory.createLineString(coordinates);
		if(string == null) {
			throw (new UnsupportedOperationException
				("Cannot build product geometry."));
		}
		// Reprojects the outline into WGS84 so it can be compared with region geometries, which
		// are parsed as given and are assumed to be in the same CRS.
		return(JTS.transform(string, transform));
	}


	/**
	 * Inspects a DRB item.
	 *
	 * @param item Item to inspect.
	 *
	 * @return The inspection Result.
	 *
	 * @see fr.garrador.amalfi.core.inspection.AbstractInspector#inspect(fr.garrador.drb.DrbItem)
	 */
	@Override
	public Result inspect(DrbItem item) {
		DefaultResult result = new DefaultResult
			(ResultStatus.UNDEFINED, "SNR Inspection not already complete.");
		// With no configured region nothing can match, so the inspection passes without reading
		// the item.
		if(regions.size() <= 0) {
			result.setStatus(ResultStatus.PASSED);
			result.setMessage("No applicable region has been defined.");
			return(result);
		}
		// The item shall be a node (item type 1) having a first child
		if((item == null) || (item.getItemType() != 1) ||
			(((DrbNode)item).getFirstChild() == null)) {
			result.setStatus(ResultStatus.FAILED);
			result.setMessage("Input item is invalid: cannot get metadata " +
				"root node.");
			return(result);
		}
		// Retrieve metadata root node
		DrbNode metadata_root_node = ((DrbNode)item).getFirstChild();

		// Computes geographic extends
		Geometry product_geometry = null;
		try {
			GeometryFactory geometry_factory = new GeometryFactory();

			if("Level-1B_Granule_ID".equals(metadata_root_node.getName())) {
				product_geometry = getL1BExternalCoordinates
					(metadata_root_node, geometry_factory);
			} else if("Level-1C_Tile_ID".equals(metadata_root_node.getName()) ||
				"Level-2A_Tile_ID".equals(metadata_root_node.getName())) {
				product_geometry = getTileExternalCoordinates
					(metadata_root_node, geometry_factory);
			} else {
				result.setStatus(ResultStatus.FAILED);
				result.setMessage("Input item is not a valid L1B or " +
					"L1C/L2A MEtadata File.");
				return(result);
			}
			// Checked only when assertions are enabled; otherwise both branches above either
			// return a geometry or throw.
			assert(product_geometry != null):
				"Cannot compute product geometry in default Geographic CRS.";
		} catch(Throwable throwable) {
			result.setStatus(ResultStatus.FAILED);
			result.setMessage("Exception while extracting product " +
				"geographic extents (" +
				throwable.getMessage() +
				").");
			return(result);
		}

		// Checks if the granule or tile is included in any applicable region
		SnrRegion containing_region = null;
		// Takes the first region in configuration order that fully contains the product, so with
		// overlapping regions the order of the parameters decides the name reported.
		for(SnrRegion region: regions) {
			if(region.getGeometry().contains(product_geometry)) {
				containing_region = region;
				break;
			}
		}
		// A product outside every region is not applicable, so it passes rather than fails.
		if(containing_region == null) {
			result.setStatus(ResultStatus.PASSED);
			result.setMessage("Granule not included");
			return(result);
		}

		// Extracts band(s) from input datastream
		DrbSequence bands_sequence = null;
		try {
			// Band files are located relative to the input item, in a sibling IMG_DATA folder,
			// matching a ".jp2" suffix in any letter case.
			Query bands_xquery = new Query("../IMG_DATA/*[fn:matches(fn:name(), '(?i).*\\.jp2')]");
			bands_sequence = bands_xquery.evaluate(item);
			if(bands_sequence == null) {
				throw (new UnsupportedOperationException("Null sequence of image bands"));
			}
			if(bands_sequence.getLength() < 1) {
				throw (new UnsupportedOperationException("Empty sequence of " +
					"image bands"));
			}
		} catch(Throwable throwable) {
			result.setStatus(ResultStatus.FAILED);
			result.setMessage("Exception while image band(s) (" +
				throwable.getMessage() +
				").");
			return(result);
		}

		// Generate SNR report for each band
		String message = "Granule is included into RHA \"" +
			containing_region.getName() + "\"";
		for(int iband = 0; iband < bands_sequence.getLength();
			iband++) {
			String band_identifier =
				bands_sequence.getItem(iband).getName();
			try {
			// Takes the two characters just before the last four of the entry name, so
			// "T31TCJ_B02.jp2" yields "02"; names shorter than six characters make substring
			// throw, which fails the inspection below.
			band_identifier = band_identifier.substring(band_identifier.length() - 6,
				band_identifier.length() - 4);
			// Reads Jpeg 2000 file into a IMG image
			RenderedImageAdapter adapter = new RenderedImageAdapter(ImageFactory.createImage(bands_sequence.getItem(iband)));
			// The histogram parameters are, in order: ROI (none, so the whole image), horizontal
			// and vertical sampling periods of 1 (every pixel), 65535 bins, and the range [1,
			// 65535). Zero-valued pixels lie below the low value and are therefore left out of
			// every statistic.
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(adapter);
			pb.add(null);
			pb.add(Integer.valueOf(1));
			pb.add(Integer.valueOf(1));
			pb.add(new int[] { 65535 });
			pb.add(new double[] { 1 });
			pb.add(new double[] { 65535 });

			// Makes histogram
			RenderedOp histimage = JAI.create("histogram", pb);
			Histogram histogram = (Histogram)histimage.getProperty("histogram");

			double mean = histogram.getMean()[0];

			double variance = histogram.getMoment(2, false, false)[0];

			double stdv = histogram.getStandardDeviation()[0];

			// Computes SNR
			double snr = 0;
			if(!Double.isNaN(stdv)) {
				// A stdv of zero (a uniform band) makes snr Infinity, or NaN when the mean is also
				// zero, and that value is written into the message as is.
				snr = mean / stdv;
			} else {
				// When JAI returns NaN, falls back to sqrt(|E[x²] − mean²|), taking the raw second
				// moment as E[x²]. Example: mean 100, moment 10400 gives stdv 20 and SNR 5. The
				// absolute value keeps rounding from producing the square root of a negative
				// number.
				stdv = Math.sqrt(Math.abs(variance - (mean * mean)));
				snr = mean / stdv;
			}

			if(logger.isDebugEnabled()) {
				logger.debug(bands_sequence.getItem(iband).getName() +
					": " +
					" Pixel count = " + histogram.getTotals()[0] +
					", Low value = " + histogram.getLowValue()[0] +
					", High value = " + histogram.getHighValue()[0] +
					", Mean = " + histogram.getMean()[0] +
					", Variance = " + histogram.getMoment(2, false, false)[0] +
					", Stdv (JAI) = " + histogram.getStandardDeviation()[0] +
					", Stdv (corrected) = " + stdv +
					" => SNR = " + snr);
			}
			// The "@SNR(id)@value@" markers are appended one per band after the region text, and
			// their layout is what any consumer of the message has to parse.
			message += " @SNR(" + band_identifier + ")@" + snr + "@";
			} catch(Throwable throwable) {
				result.setStatus(ResultStatus.FAILED);
				result.setMessage("Exception while computing SNR of " +
					bands_sequence.getItem(iband).getName() + " (" +
					throwable.getMessage() +
					").");
				return(result);
			} finally {
			// Closes the image opened from this entry before the next one is read.
			SdiImageFactory.close(bands_sequence.getItem(iband));
			}
		}
		result.setStatus(ResultStatus.PASSED);
		result.setMessage(message);
		return(result);
	}


	/**
	 * Defines input specific parameters of this inspector.
	 *
	 * @param parameter_string The parameter string as found on the DTD file.
	 * @throws NullPointerException if <i>parameter_string</i> is <i>null</i>.
	 */
	public void setParameters(String parameter_string)
		throws NullPointerException {
		if(parameter_string == null) {
			throw (new NullPointerException("QLQC SNR Ispector's parameter string shall not be null."));
		}
		// Instantiates a DRB node for parameter string
		DrbNode parameter_node = new XmlDocument("<dummy> " +
				parameter_string + " </dummy>").getFirstChild();
		// Creates DRB nodes for regions
		DrbNode regions_node = parameter_node.getNamedChild("applicableRegions",
			1);
		// Creates WKT reader
		WKTReader wkt_reader = new WKTReader();
		if(regions_node != null) {
			DrbNode region_node = regions_node.getFirstChild();
			while(region_node != null) {
				// Non-region children are logged and skipped rather than failing, so one bad entry
				// does not discard the other regions.
				if(!"region".equals(region_node.getName())) {
					logger
						.error("OLQC SNR Inspector: unexpected \"" +
							region_node.getName() +
							"\" as child of the " +
							"\"applicableRegions\" parameter element (skipped).");
					region_node = region_node.getNextSibling();
					continue;
				}
				// Region Name
				String region_name = null;
				DrbNode region_name_node =
					region_node.getNamedChild("name", 1);
				if(region_name_node != null) {
					// A region without a name is still kept; its name then stays null and appears
					// as "null" in the result message.
					region_name = region_name_node.getValue() + "";
				}
				// Region Geometry
				Geometry region_geometry = null;
				DrbNode region_geometry_node =
					region_node.getNamedChild("geometry", 1);
				if(region_geometry_node != null) {
					try {
						region_geometry = wkt_reader.read(region_geometry_node
							.getValue()
							+ "");
					} catch(ParseException exception) {
						logger
							.error
								("OLQC SNR Inspector: cannot parse WKT geometry \"" +
									region_geometry_node.getValue() +
									"\" (skipped).",
									exception);
						region_node = region_node.getNextSibling();
						continue;
					}
				}
				if(region_geometry == null) {
					logger
						.error("OLQC SNR Inspector: one region provided in " +
							"parameter " +
							" has no or an invalid geometry (skipped).");
					region_node = region_node.getNextSibling();
					continue;
				}
				// Regions accumulate across calls, since the vector is never cleared here.
				regions.addElement(new SnrRegion(region_name,
					region_geometry));
				region_node = region_node.getNextSibling();
			}
		}
	}

	/**
	 * Class regrouping information of an input acquisition data regions for
	 * SNR inspections.
	 *
	 */
	private class SnrRegion {
		/** Region name. */
		String name = null;

		/** The region geometry. */
		final Geometry geometry;

		/**
		 * Default builder: constructor.
		 *
		 * @param name Region name
		 * @param geometry The region geometry
		 */
		SnrRegion(String name, Geometry geometry) {
			this.name = name;
			this.geometry = geometry;
		}

		/**
		 * Get region name.
		 * @return  Region name.
		 */
		String getName() {
			return(name);
		}

		/**
		 * Get region geometry.
		 *
		 * @return The region geometry.
		 */
		Geometry getGeometry() {
			return(geometry);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return(getName());
		}
	}

}
