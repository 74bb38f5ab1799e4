/*
 * Each test builds a fresh BandStatsInspector, gives it a one-mask parameter string, and inspects
 * the fixed granule folder as a FileNode. The mask's typeName is a folder and image kind, a colon,
 * then a check: NB_BANDS=n for a band count, or PERCENTAGE?n for a band index. Every case asserts
 * the status, and most also assert the exact message text, so any change in wording breaks them.
 */
package fr.garrador.olqc.inspection.impl.band_stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import fr.garrador.amalfi.core.inspection.Result;
import fr.garrador.amalfi.core.inspection.ResultStatus;
import fr.garrador.drb.impl.file.FileNode;

import org.junit.Test;

/**
 * Runs the inspector as the host does on a granule whose IMG_DATA holds images of 3, 4 and 4
 * bands, and whose QI_DATA holds one MSK_QUALIT image of 2 bands, band 0 partly set, band 1 zero.
 */
public class BandStatsInspectorTest
{
	private static final String GRANULE = "src/test/resources/S2A_OPER_MSI_L1C_TL_TEST";

	private static Result inspect(String type_name)
	{
		BandStatsInspector inspector = new BandStatsInspector();
		inspector.setParameters("<masks><mask><typeName>" + type_name + "</typeName></mask></masks>");
		return inspector.inspect(new FileNode(GRANULE));
	}

	@Test
	public void bandCountThatEveryImageHasPasses()
	{
		Result result = inspect("QI_DATA/MSK_QUALIT:NB_BANDS=2");
		assertEquals(ResultStatus.PASSED, result.getStatus());
		assertEquals("All MSK_QUALIT images in QI_DATA have 2 bands", result.getMessage());
	}

	@Test
	public void wrongBandCountNamesOnlyTheWrongImage()
	{
		// Two of the three L1C images have 4 bands, so the failure message is expected to name
		// only the 3-band one.
		Result result = inspect("IMG_DATA/L1C:NB_BANDS=4");
		assertEquals(ResultStatus.FAILED, result.getStatus());
		assertEquals("L1C_T_B01.jp2 has 3 bands", result.getMessage());
	}

	@Test
	public void nonZeroBandIsDataLossAndZeroBandIsNot()
	{
		// Index 0 is the partly set band of the MSK_QUALIT image, and its loss is expected to be
		// reported as B02. Index 1 is the all-zero band, which is expected to pass.
		Result loss = inspect("QI_DATA/MSK_QUALIT:PERCENTAGE?0");
		assertEquals(ResultStatus.FAILED, loss.getStatus());
		assertEquals("There is data loss in this tile@Affected_Bands@B02@", loss.getMessage());

		Result no_loss = inspect("QI_DATA/MSK_QUALIT:PERCENTAGE?1");
		assertEquals(ResultStatus.PASSED, no_loss.getStatus());
		assertEquals("No data loss in this tile.", no_loss.getMessage());
	}

	@Test
	public void noMatchingImageFails()
	{
		// No L2A image exists in IMG_DATA, so the expected result is FAILED with an empty-sequence
		// message, not a vacuous pass.
		Result result = inspect("IMG_DATA/L2A:NB_BANDS=4");
		assertEquals(ResultStatus.FAILED, result.getStatus());
		assertEquals("Exception while image band(s) (Empty sequence of images).", result.getMessage());
	}

	@Test
	public void parameterWithoutColonIsRefused()
	{
		// The typeName lacks the colon and check part, and the refusal is expected from
		// setParameters itself, before any inspection.
		assertThrows(UnsupportedOperationException.class,
				() -> new BandStatsInspector().setParameters("<masks><mask><typeName>IMG_DATA/L1C</typeName></mask></masks>"));
	}

	@Test
	public void itemThatIsNotANodeFails()
	{
		BandStatsInspector inspector = new BandStatsInspector();
		inspector.setParameters("<masks><mask><typeName>IMG_DATA/L1C:NB_BANDS=4</typeName></mask></masks>");
		// A null item is expected to give a FAILED result rather than an exception.
		assertEquals(ResultStatus.FAILED, inspector.inspect(null).getStatus());
	}
}
