package fr.garrador.olqc.inspection.impl.data_anomaly;

import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.geotools.factory.Hints;
import org.geotools.metadata.iso.citation.Citations;
import org.geotools.referencing.crs.DefaultDerivedCRS;
import org.geotools.referencing.crs.DefaultImageCRS;
import org.geotools.referencing.cs.DefaultCartesianCS;
import org.geotools.referencing.datum.DefaultImageDatum;
import org.geotools.referencing.factory.DirectAuthorityFactory;
import org.geotools.referencing.operation.transform.AffineTransform2D;
import org.geotools.resources.i18n.Errors;
import org.geotools.util.SimpleInternationalString;
import org.opengis.metadata.citation.Citation;
import org.opengis.util.FactoryException;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CRSAuthorityFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.DerivedCRS;
import org.opengis.referencing.crs.EngineeringCRS;
import org.opengis.referencing.datum.PixelInCell;
import org.opengis.util.InternationalString;

public class DerivedCRSImageFactory extends DirectAuthorityFactory implements CRSAuthorityFactory {
    /** The authority name. */
    static final String AUTHORITY_NAME = "urn:ogc:def:derivedCRSType:OGC:1.0";

    /** The citation for the authority. */
    static final Citation AUTHORITY = Citations.fromName(AUTHORITY_NAME);

    /** The only authority code supported by this factory. */
    static final String AUTHORITY_CODE = "image";
    
    /** <code>urn:ogc:def:derivedCRSType:OGC:1.0:image</code> */
    public static final DefaultDerivedCRS IMAGE_CRS;
    
    static {
            // The derived CRS sits on an image CRS whose datum puts pixel coordinates at cell
            // corners, linked by an identity affine transform, so derived and base coordinates are
            // equal.
            IMAGE_CRS = new DefaultDerivedCRS(
                    AUTHORITY_CODE,
                    new DefaultImageCRS(
                            AUTHORITY_CODE,
                            new DefaultImageDatum(
                                    AUTHORITY_CODE,
                                    PixelInCell.CELL_CORNER),
                                    DefaultCartesianCS.GRID),
                            new AffineTransform2D(new AffineTransform()),
                            DefaultCartesianCS.GRID);
    }

    /** Creates an instance using the default set of hints. */
    public DerivedCRSImageFactory() {
        // A null hints argument is passed through to the superclass, which applies its defaults.
        this(null);
    }

    /** Creates an instance using the given set of hints. */
    public DerivedCRSImageFactory(final Hints hints) {
        // Priority 100 lets this factory be chosen ahead of lower-priority factories that claim
        // the same codes.
        super(hints, 100); // THIS AUTHORITY HAS A HIGH PRIORITY
    }

    /**
     * Returns the authority.
     */
    @Override
    public Citation getAuthority() {
        return AUTHORITY;
    }


    /** Returns the supported authority codes for the given type. */
    @Override
    public Set<String> getAuthorityCodes(final Class<? extends IdentifiedObject> type) throws FactoryException {
        // The test runs from the requested type toward DerivedCRS, so asking for DerivedCRS or any
        // of its supertypes (such as CoordinateReferenceSystem or IdentifiedObject) lists the
        // code. A subtype gets the empty set, and a null type throws NullPointerException.
        if (type.isAssignableFrom(DerivedCRS.class)) {
            final Set<String> set = new LinkedHashSet<String>();
            set.add(AUTHORITY_CODE);
            return set;
        }
        return Collections.emptySet();
    }

    /**
     * Returns the description of the object corresponding to a code.
     */
    @Override
    public InternationalString getDescriptionText(final String code) throws NoSuchAuthorityCodeException, FactoryException {
        // Like createDerivedCRS, accepts the bare code "image", as getAuthorityCodes lists it, or
        // the full URN-prefixed form, both compared ignoring case.
        if (AUTHORITY_CODE.equalsIgnoreCase(code) || (AUTHORITY_NAME + ':' + AUTHORITY_CODE).equalsIgnoreCase(code)) {
                return new SimpleInternationalString(
                        "A derived CRS used like an engineering coordinate reference system applied to locations in images");
        }
        throw noSuchAuthorityException(code);
    }

    /**
     * Returns a CRS for the given code.
     */
    @Override
    public IdentifiedObject createObject(final String code) throws FactoryException {
        // Every object this factory creates is the derived CRS, so unknown codes fail with the
        // same exception.
        return createCoordinateReferenceSystem(code);
    }

    /**
     * Returns a coordinate reference system for the given code.
     */
    @Override
    public CoordinateReferenceSystem createCoordinateReferenceSystem(final String code) throws FactoryException {
        return createDerivedCRS(code);
    }


    /**
     * Returns a derived CRS for the given code.
     */
    @Override
    public DerivedCRS createDerivedCRS(final String code) throws NoSuchAuthorityCodeException, FactoryException {
        // Accepts either the bare code "image" or the full URN-prefixed form, both compared
        // ignoring case, and always returns the same shared IMAGE_CRS instance rather than
        // building a new one.
        if (AUTHORITY_CODE.equalsIgnoreCase(code) || (AUTHORITY_NAME + ':' + AUTHORITY_CODE).equalsIgnoreCase(code)) {
                return IMAGE_CRS;
        }

        throw noSuchAuthorityException(code);
    }

    /**
     * The exception is returned, not thrown, so callers write "throw
     * noSuchAuthorityException(code)" and the compiler sees the path end.
     */
    private NoSuchAuthorityCodeException noSuchAuthorityException(final String code)
            throws NoSuchAuthorityCodeException {
        return new NoSuchAuthorityCodeException(
                Errors.format(138, code, AUTHORITY_NAME,
                        EngineeringCRS.class), AUTHORITY_NAME, code);
    }
}
