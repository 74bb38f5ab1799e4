/*
 * Each test builds an SnrInspector, sets applicableRegions from the region snippets, and inspects
 * one metadata file as a FileNode. The result message carries one @SNR(band)@value@ field per
 * band, which snr() pulls out as a double. The regions are listed in both orders across tests, so
 * the region named must be the one containing the footprint, whatever its position.
 */
package fr.garrador.olqc.inspection.impl.snr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.garrador.amalfi.core.inspection.Result;
import fr.garrador.amalfi.core.inspection.ResultStatus;
import fr.garrador.drb.impl.file.FileNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the inspector as the host does on metadata files beside an IMG_DATA folder whose band 02
 * is half 100 and half 300 (mean 200, deviation 100) and band 03 half 100 and half 500 (mean 300,
 * deviation 200). The L1C tile lies near 0.5E 44.2N, the L1B granule at 20E..21E 10N..11N.
 */
public class SnrInspectorTest
{
	private static final String OCCITANIE = "<region><name>Occitanie</name>"
			+ "<geometry>POLYGON ((0 43, 2 43, 2 45, 0 45, 0 43))</geometry></region>";
	private static final String SAHEL = "<region><name>Sahel</name>"
			+ "<geometry>POLYGON ((19 9, 22 9, 22 12, 19 12, 19 9))</geometry></region>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Result inspect(String regions, String metadata_file)
	{
		SnrInspector inspector = new SnrInspector();
		inspector.setParameters("<applicableRegions>" + regions + "</applicableRegions>");
		return inspector.inspect(new FileNode("src/test/resources/GRANULE/" + metadata_file));
	}

	private static double snr(String message, String band)
	{
		// The group captures the text between the @ after SNR(band) and the next @. If the band is
		// absent, assertTrue fails and shows the whole message.
		Matcher matcher = Pattern.compile("@SNR\\(" + band + "\\)@([^@]+)@").matcher(message);
		assertTrue(message, matcher.find());
		return Double.parseDouble(matcher.group(1));
	}

	@Test
	public void tileInsideRegionGivesSnrOfEachBand()
	{
		Result result = inspect(SAHEL + OCCITANIE, "MTD_L1C.xml");
		assertEquals(ResultStatus.PASSED, result.getStatus());
		assertTrue(result.getMessage(), result.getMessage().startsWith("Granule is included into RHA \"Occitanie\" @SNR"));
		// The expected SNR is mean over standard deviation: 200 / 100 = 2.0 for band 02 and 300 /
		// 200 = 1.5 for band 03.
		assertEquals(2.0, snr(result.getMessage(), "02"), 0.001);
		assertEquals(1.5, snr(result.getMessage(), "03"), 0.001);
	}

	@Test
	public void l1bGranuleFootprintIsReadAsLatitudeLongitude()
	{
		// The footprint at 20E..21E 10N..11N lies only in Sahel, so naming Sahel needs its
		// coordinates read as latitude then longitude. Swapped, it would fall at 10E..11E
		// 20N..21N, inside neither region.
		Result result = inspect(OCCITANIE + SAHEL, "MTD_L1B.xml");
		assertEquals(ResultStatus.PASSED, result.getStatus());
		assertTrue(result.getMessage(), result.getMessage().startsWith("Granule is included into RHA \"Sahel\" @SNR"));
	}

	@Test
	public void tileOutsideEveryRegionIsNotIncluded()
	{
		// A tile that no region contains is still PASSED, with the exact message and no SNR field.
		Result result = inspect(SAHEL, "MTD_L1C.xml");
		assertEquals(ResultStatus.PASSED, result.getStatus());
		assertEquals("Granule not included", result.getMessage());
	}

	@Test
	public void metadataOfAnotherLevelFails()
	{
		// Metadata of a level other than L1C or L1B is expected to give FAILED rather than ERROR
		// or a pass.
		assertEquals(ResultStatus.FAILED, inspect(OCCITANIE, "MTD_L2B.xml").getStatus());
	}

	@Test
	public void tileWithoutReadableBandsFails() throws IOException
	{
		// A copy of the L1C metadata in a temporary folder lets the test control IMG_DATA, first
		// empty and then holding one file that is not an image.
		Path granule = folder.getRoot().toPath();
		Files.createDirectories(granule.resolve("IMG_DATA"));
		Files.copy(Path.of("src/test/resources/GRANULE/MTD_L1C.xml"), granule.resolve("MTD_L1C.xml"));
		SnrInspector inspector = new SnrInspector();
		inspector.setParameters("<applicableRegions>" + OCCITANIE + "</applicableRegions>");
		String metadata_file = granule.resolve("MTD_L1C.xml").toString();
		Result no_band = inspector.inspect(new FileNode(metadata_file));
		assertEquals(ResultStatus.FAILED, no_band.getStatus());
		assertEquals("Exception while image band(s) (Empty sequence of image bands).", no_band.getMessage());

		// The same inspector is reused, and the failure is expected to name the unreadable file.
		Files.writeString(granule.resolve("IMG_DATA/T_B02.jp2"), "not an image");
		Result unreadable = inspector.inspect(new FileNode(metadata_file));
		assertEquals(ResultStatus.FAILED, unreadable.getStatus());
		assertTrue(unreadable.getMessage(), unreadable.getMessage().startsWith("Exception while computing SNR of T_B02.jp2"));
	}
}
