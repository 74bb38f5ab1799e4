/*
 * Each test builds a granule in a temporary folder and sets parameters naming one band, then
 * inspects MTD.xml as a FileNode. The granule holds IMG_DATA with the B02 image copied from test
 * resources, an empty QI_DATA, MTD.xml tile metadata and, when given, the GML mask file. The
 * one-argument inspect wraps a posList into MASK for band B02, so each asserted pixel count
 * follows from how the polygon meets the 4 x 4 zero corner. The other cases change one thing at a
 * time: the band parameter, the mask file, the image file or the data_anomaly_execution system
 * property.
 */
package fr.garrador.olqc.inspection.impl.data_anomaly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.garrador.amalfi.core.inspection.Result;
import fr.garrador.amalfi.core.inspection.ResultStatus;
import fr.garrador.drb.impl.file.FileNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the inspector as the host does on a tile whose band B02 (16 x 16 pixels) is 0 in its
 * 4 x 4 upper-left corner and 100 elsewhere, with an MSK_DEFECT mask for B02 that each test writes.
 */
public class DataAnomalyInspectorTest
{
	/**
	 * The %s slot takes the one band name whose MSK_DEFECT mask is checked. The region polygon is
	 * in longitude and latitude, 0..2 east and 43..45 north.
	 */
	private static final String PARAMETERS = "<applicableRegions><region><name>Occitanie</name>"
			+ "<geometry>POLYGON ((0 43, 2 43, 2 45, 0 45, 0 43))</geometry></region></applicableRegions>"
			+ "<masks><mask><typeName>MSK_DEFECT</typeName><bands><band>%s</band></bands>"
			+ "<subType><name>QT_DEFECTIVE_PIXELS</name><value>0</value></subType></mask></masks>";

	/**
	 * EPSG:32631 is UTM zone 31N, so ULX 300000 and ULY 4900020 put the 16 x 16 tile of 10 m
	 * pixels roughly at 0.5E 44N, inside the region. The MASK_FILENAME text must equal the file
	 * name that inspect writes under QI_DATA.
	 */
	private static final String METADATA = "<Level-1C_Tile_ID><Geometric_Info><Tile_Geocoding>"
			+ "<HORIZONTAL_CS_CODE>EPSG:32631</HORIZONTAL_CS_CODE><Size><NROWS>16</NROWS><NCOLS>16</NCOLS></Size>"
			+ "<Geoposition><ULX>300000</ULX><ULY>4900020</ULY><XDIM>10</XDIM><YDIM>-10</YDIM></Geoposition>"
			+ "</Tile_Geocoding></Geometric_Info><Quality_Indicators_Info><Pixel_Level_QI>"
			+ "<MASK_FILENAME type=\"MSK_DEFECT\" bandId=\"1\">MSK_DEFECT_B02.gml</MASK_FILENAME>"
			+ "</Pixel_Level_QI></Quality_Indicators_Info></Level-1C_Tile_ID>";

	/**
	 * The posList holds x y pairs in image pixels from the upper-left corner, and it closes by
	 * repeating the first point.
	 */
	private static final String MASK = "<hma:Mask xmlns:hma=\"http://earth.esa.int/hma\" "
			+ "xmlns:gml=\"http://www.opengis.net/gml\"><hma:MaskFeature>"
			+ "<hma:maskType codeSpace=\"test\">QT_DEFECTIVE_PIXELS</hma:maskType><hma:extentOf>"
			+ "<gml:Polygon srsName=\"urn:ogc:def:derivedCRSType:OGC:1.0:image\"><gml:exterior><gml:LinearRing>"
			+ "<gml:posList>%s</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>"
			+ "</hma:extentOf></hma:MaskFeature></hma:Mask>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** @param mask the GML mask file's text, or null for no mask file */
	private Result inspect(String band, String mask) throws IOException
	{
		// The folder root is the granule itself. Files.copy without REPLACE_EXISTING throws if the
		// image is already there, so this runs only once per fresh folder.
		Path granule = folder.getRoot().toPath();
		Files.createDirectories(granule.resolve("IMG_DATA"));
		Files.createDirectories(granule.resolve("QI_DATA"));
		Files.copy(Path.of("src/test/resources/T_B02.jp2"), granule.resolve("IMG_DATA/T_B02.jp2"));
		Files.writeString(granule.resolve("MTD.xml"), METADATA);
		if (mask != null)
			Files.writeString(granule.resolve("QI_DATA/MSK_DEFECT_B02.gml"), mask);
		DataAnomalyInspector inspector = new DataAnomalyInspector();
		inspector.setParameters(String.format(PARAMETERS, band));
		// The item is the metadata file, not the folder, and IMG_DATA and QI_DATA sit beside it in
		// its parent directory.
		return inspector.inspect(new FileNode(granule + File.separator + "MTD.xml"));
	}

	private Result inspect(String pos_list) throws IOException
	{
		return inspect("B02", String.format(MASK, pos_list));
	}

	@Test
	public void maskOverExactlyTheDefectivePixelsPasses() throws IOException
	{
		// The mask is exactly the 4 x 4 zero corner, so 4 x 4 = 16 pixels are found.
		Result result = inspect("0 0 4 0 4 4 0 4 0 0");
		assertEquals(result.getMessage(), ResultStatus.PASSED, result.getStatus());
		assertTrue(result.getMessage(), result.getMessage().startsWith("Masks covers all the incorrect pixels regions."));
		assertTrue(result.getMessage(), result.getMessage().contains(
				"@FOUND_PIXEL_NUMBER(BAND(B02),MASK(MSK_DEFECT),SUBTYPE(QT_DEFECTIVE_PIXELS))@16@"));
	}

	@Test
	public void maskMissingDefectivePixelsFails() throws IOException
	{
		// The mask spans x 0..2 of the corner, 2 x 4 = 8 pixels, which leaves the other 8 zero
		// pixels in x 2..4 counted as EXTRA.
		Result result = inspect("0 0 2 0 2 4 0 4 0 0");
		assertEquals(ResultStatus.FAILED, result.getStatus());
		assertTrue(result.getMessage(), result.getMessage().contains(
				"@EXTRA_PIXEL_NUMBER(BAND(B02),MASK(MSK_DEFECT),SUBTYPE(QT_DEFECTIVE_PIXELS))@8@"));
	}

	@Test
	public void maskOverOtherPixelsFails() throws IOException
	{
		// The mask spans x 0..8, so it covers 8 x 4 = 32 pixels, of which only 16 are zero, and
		// the EXPECTED count asserted is the full 32.
		Result result = inspect("0 0 8 0 8 4 0 4 0 0");
		assertEquals(ResultStatus.FAILED, result.getStatus());
		assertTrue(result.getMessage(), result.getMessage().contains(
				"@EXPECTED_PIXEL_NUMBER(BAND(B02),MASK(MSK_DEFECT),SUBTYPE(QT_DEFECTIVE_PIXELS))@32@"));
	}

	@Test
	public void bandNotInParametersIsSkipped() throws IOException
	{
		// B03 is not a band the metadata maps to a mask, so no GML file is needed. The B02 mask is
		// reported as skipped with PASSED, and the exact message ends in a space.
		Result result = inspect("B03", null);
		assertEquals(ResultStatus.PASSED, result.getStatus());
		assertEquals("No mask found for processing.@BAND(B02),MASK(MSK_DEFECT)@skipped@ ", result.getMessage());
	}

	@Test
	public void missingOrMalformedMaskFileIsAnError() throws IOException
	{
		// The parameters name B02 but no GML file exists. A mask that the metadata names but that
		// is absent is expected as ERROR, not FAILED.
		Result missing = inspect("B02", null);
		assertEquals(ResultStatus.ERROR, missing.getStatus());
		assertTrue(missing.getMessage(), missing.getMessage().startsWith("Error of masks definition in metdata."));

		// The granule must be rebuilt before the second inspect, because the band image copy would
		// otherwise throw on the file already there.
		folder.delete();
		folder.create();
		// A truncated GML text drives the malformed-file branch.
		Result malformed = inspect("B02", "<hma:Mask");
		assertEquals(ResultStatus.ERROR, malformed.getStatus());
		assertTrue(malformed.getMessage(), malformed.getMessage().startsWith("Mask file not found or malformed."));
	}

	@Test
	public void unreadableBandImageFails() throws IOException
	{
		// This call only builds the granule, and its result is ignored; the band file is then
		// overwritten with text so that reading the image fails.
		inspect("B02", null);
		Path granule = folder.getRoot().toPath();
		Files.writeString(granule.resolve("IMG_DATA/T_B02.jp2"), "not an image");
		DataAnomalyInspector inspector = new DataAnomalyInspector();
		inspector.setParameters(String.format(PARAMETERS, "B02"));
		Result result = inspector.inspect(new FileNode(granule + File.separator + "MTD.xml"));
		assertEquals(ResultStatus.FAILED, result.getStatus());
		assertTrue(result.getMessage(), result.getMessage().startsWith("Exception while image band T_B02.jp2"));

		// After the rename to B2.jp2, the failure message is still expected to name the file, so
		// the band image is picked up under the shorter name too.
		Files.move(granule.resolve("IMG_DATA/T_B02.jp2"), granule.resolve("IMG_DATA/B2.jp2"));
		Result short_name = inspector.inspect(new FileNode(granule + File.separator + "MTD.xml"));
		assertEquals(ResultStatus.FAILED, short_name.getStatus());
		assertTrue(short_name.getMessage(), short_name.getMessage().startsWith("Exception while image band B2.jp2"));
	}

	@Test
	public void executionTurnedOffPassesWithoutInspecting() throws IOException
	{
		// The property is set before the inspector is built and used. It is cleared in finally so
		// it cannot leak into other tests in the same JVM.
		System.setProperty("data_anomaly_execution", "false");
		try
		{
			assertEquals("Inspection not started on user demand.", inspect("B02", null).getMessage());
		}
		finally
		{
			System.clearProperty("data_anomaly_execution");
		}
	}
}
