/*
 * These checks show that the factory returns the one shared IMAGE_CRS for the code "image", given
 * alone or inside the OGC derived-CRS URN that the GML masks use. They also show that another
 * code, such as EPSG:4326, throws NoSuchAuthorityCodeException.
 */
package fr.garrador.olqc.inspection.impl.data_anomaly;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.opengis.referencing.NoSuchAuthorityCodeException;

public class DerivedCRSImageFactoryTest
{
	@Test
	public void imageCodeAloneOrAsUrnGivesImageCrsAndOtherCodesAreUnknown() throws Exception
	{
		DerivedCRSImageFactory factory = new DerivedCRSImageFactory();
		assertSame(DerivedCRSImageFactory.IMAGE_CRS, factory.createCoordinateReferenceSystem("image"));
		assertSame(DerivedCRSImageFactory.IMAGE_CRS, factory.createObject("urn:ogc:def:derivedCRSType:OGC:1.0:image"));
		assertThrows(NoSuchAuthorityCodeException.class, () -> factory.createDerivedCRS("EPSG:4326"));
	}
}
