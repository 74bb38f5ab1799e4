/*
 * Checks that the quality masks delivered with an L1B granule or L1C tile match the pixel values
 * of its JPEG 2000 image bands. setParameters must run first: it reads an XML fragment into WKT
 * regions and per-mask settings (mask type, bands, one subtype with its pixel value) and appends
 * them to the shared regions and maskParameters vectors. inspect then builds the product footprint
 * in WGS84 from the metadata and returns PASSED at once when no region contains it. Otherwise, for
 * each band and matching mask, it finds the mask GML file through the metadata, turns its polygons
 * into a ROI and compares histograms inside and outside that ROI. All outcomes fold into one
 * status plus a trail of '@'-delimited detail entries.
 */
package fr.garrador.olqc.inspection.impl.data_anomaly;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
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

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.ROI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedImageAdapter;
import javax.media.jai.RenderedOp;
import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xml.utils.WrongParserException;
import org.geotools.GML;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.ReferencingFactoryFinder;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.crs.DefaultImageCRS;
import org.geotools.referencing.cs.DefaultCartesianCS;
import org.geotools.referencing.datum.DefaultImageDatum;
import org.jaitools.imageutils.ROIGeometry;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.referencing.AuthorityFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.datum.PixelInCell;
import org.opengis.referencing.operation.MathTransform;

public class DataAnomalyInspector extends AbstractInspector
{
	private static Logger logger=Logger.getLogger(DataAnomalyInspector.class);
    /**
     * NAMESPACE and INSPECTOR_NAME are concatenated into the identifier passed to the superclass
     * constructor; both are public and non-final, so changing them before construction changes
     * that identifier.
     */
    public static String NAMESPACE = "http://www.esa.int/s2#";
    public static String INSPECTOR_NAME = "OlqcDataAnomalyInspector";
    /**
     * Filled by setParameters and scanned in insertion order by _inspect, which reports the first
     * region containing the footprint. Nothing clears this vector, so repeated setParameters calls
     * accumulate regions.
     */
    Vector<Region> regions = new Vector<Region>();
    /**
     * One entry per mask element read by setParameters, each with exactly one subtype; never
     * cleared either, so a second setParameters call adds to the masks already present.
     */
    Vector<MaskTypeParameter> maskParameters = new Vector<MaskTypeParameter>();
    
    public DataAnomalyInspector()
    {
        super(NAMESPACE + INSPECTOR_NAME, "OLQC S2 Data Anomaly Inspector");
    }

    /** inner regions handler. */
    private class Region
    {
        /** name (identifier). */
        String name;
        
        /** geometry. */
        final Geometry geometry;
        
        /**
         * Constructor.
         * @param name        region identifier.
         * @param geometry    region geometry (should not be null).
         */
        Region(String name, Geometry geometry)
        {
            this.name=name;
            // Containment is tested against footprints whose x is longitude and y latitude, so
            // region WKT is read in that axis order.
            this.geometry=geometry;
        }
        
        /** @return  region name (identifier). */
        String getName() { return name; }
        
        /** @return  region geometry. */
        Geometry getGeometry() { return geometry; }
        
        @Override
        public String toString() { return getName(); }
    }
    
    /**
     * Parses the fragment in two parts: optional regions, where bad entries are logged and
     * skipped, and mandatory masks, where any missing or malformed piece throws and keeps whatever
     * was appended before it. The fragment is wrapped in a dummy root so several sibling elements
     * parse as one document, and getFirstChild returns that root.
     */
    @Override
    public void setParameters(String parameter_string)
    throws NullPointerException
    {
        // sanity check:
        if (parameter_string==null) throw(new NullPointerException("QLQC Data Anomaly Ispector's parameter string shall not be null."));
        
        // get inspector parameters as a XML model:
        DrbNode parameter_node = new XmlDocument("<dummy> " + parameter_string + " </dummy>").getFirstChild();

        // inspector parameters check-loop:
        // retrieve QLQC regions of interest:
        DrbNode regions_node = parameter_node.getNamedChild("applicableRegions", 1);
        // One reader serves all regions. A region with no geometry child or with unparsable WKT is
        // skipped; a missing name only leaves the region's name null.
        WKTReader wkt_reader = new WKTReader();
        if (regions_node!=null) {
	        for(DrbNode region_node=regions_node.getFirstChild();
	            region_node!=null;
	            region_node=region_node.getNextSibling()) {
	            // Children other than region elements are logged and ignored rather than failing
	            // the whole parameter set.
	            if (!"region".equals(region_node.getName())) {
	                logger.error("OLQC Data anomaly Inspector: unexpected \""+region_node.getName()+"\" as child of the "
	                                   +"\"applicableRegions\" parameter element (skipped).");
	                continue;
	            }
	            String region_name = null;
	            DrbNode region_name_node = region_node.getNamedChild("name", 1);
	            // Appending "" turns the node value into a String, giving "null" when the value
	            // itself is null.
	            if (region_name_node!=null) region_name = region_name_node.getValue() + "";
	            Geometry region_geometry = null;
	            DrbNode region_geometry_node = region_node.getNamedChild("geometry", 1);
	            if (region_geometry_node!=null) {
	                try {
	                    region_geometry = wkt_reader.read(region_geometry_node.getValue() + "");
	                }
	                catch(ParseException exception) {
	                    logger.error("OLQC Data anomaly Inspector: cannot parse WKT geometry \""
	                                       +region_geometry_node.getValue()+"\" (skipped).",
	                               exception);
	                    continue;
	                }
	            }
	            // Reached when the region had no geometry element, since parse failures already
	            // continued above.
	            if (region_geometry==null) {
	                logger.error("OLQC Data anomaly Inspector: one region provided in parameter  has no or an invalid geometry (skipped).");
	                continue;
	            }
	            this.regions.addElement(new Region(region_name, region_geometry));
	        }
        }

        // retrieve masks parameters:
        DrbNode masks_node = parameter_node.getNamedChild("masks", 1);
        // Unlike regions, masks are mandatory; this throws after the regions have already been
        // added to the vector.
        if (masks_node==null) throw new UnsupportedOperationException("Missing masks in parameters");
        for(DrbNode mask_node=masks_node.getFirstChild();
                mask_node!=null;
                mask_node=mask_node.getNextSibling()) {
            // Every child of masks is handled as a mask whatever its name; typeName must be a
            // MaskType constant name, otherwise valueOf throws IllegalArgumentException.
            DrbNode type_node = mask_node.getNamedChild("typeName", 1);
            if (type_node==null) throw new UnsupportedOperationException("Missing mask type parameter for "+mask_node.getName());
            if (type_node.getValue()==null) throw new UnsupportedOperationException("Missing mask type for "+mask_node.getName());
            MaskType type=MaskType.valueOf(type_node.getValue().toString());
            MaskTypeParameter maskParameter=new MaskTypeParameter(type);
            //Bands
            DrbNode bands_node = mask_node.getNamedChild("bands", 1);
            if (null==bands_node) throw new UnsupportedOperationException("Missing bands node.");
            // Each child of bands is a band identifier such as B8A; addBand rejects one whose text
            // after the first character is not in the identifiers list.
            int band_number = bands_node.getChildrenCount();
            for(int band_index = 0; band_index<band_number ; band_index++)
            {
            	String band_identifier = bands_node.getChildAt(band_index).getValue()+"";
                maskParameter.addBand(band_identifier);
            }
            //Subtype
            DrbNode subtype_node = mask_node.getNamedChild("subType", 1);
            if (null==subtype_node) throw new UnsupportedOperationException("Missing subType node in mask.");
            DrbNode subtype_name_node = subtype_node.getNamedChild("name", 1);
            if (null==subtype_name_node) throw new UnsupportedOperationException("Subtype name must be set.");
            String subtype_name = subtype_name_node.getValue()+"";
            DrbNode subtype_value_node = subtype_node.getNamedChild("value", 1);
            if (null==subtype_value_node) throw new UnsupportedOperationException("Subtype value must be set.");
            // The value is the pixel value that marks this subtype in the band image; _inspect
            // uses it directly as a histogram bin index, so a value outside 0..65535 makes that
            // band's inspection throw and the whole result FAILED.
            int subtype_value=0;
            try { subtype_value = Integer.parseInt(subtype_value_node.getValue()+""); }
            catch(NumberFormatException nfe) { throw new UnsupportedOperationException("Subtype value must be an integer."); }
            // hasSubType throws IllegalArgumentException for a name that is no MaskSubType
            // constant, so only names allowed for this type reach valueOf below. Example:
            // MSK_SATURA accepts QT_SATURATED_PIXELS_L1A or QT_SATURATED_PIXELS_L1B but rejects
            // QT_NODATA_PIXELS.
            if (!type.hasSubType(subtype_name))
            	throw new UnsupportedOperationException("Type " + subtype_name + " is not subtype of "+ type.getName());
            MaskSubTypeParameter mst = new MaskSubTypeParameter(MaskSubType.valueOf(subtype_name),subtype_value);
            maskParameter.addSubTypeParameter(mst);
            // Only one subType element is read per mask, so several subtypes of the same type need
            // several mask elements.
            this.maskParameters.add(maskParameter);
            
        }
    }

    /**
     * Runs the inspection and, whatever its outcome or exception, resets the GeoTools CRS state,
     * since _inspect decodes product CRSs and registers an authority factory for each mask file
     * read.
     */
    @Override
    public Result inspect(DrbItem item)
    {
    	try
    	{
    		return _inspect(item);
    	}
    	finally
    	{
    		CRS.reset("all");
    	}
    }
    /**
     * Performs the inspection; called by {@link #inspect(DrbItem)}.
     */
    public Result _inspect(DrbItem item)
    {
        // Starts UNDEFINED; each early exit overwrites status and message, and the normal path
        // replaces the whole result at the end.
        DefaultResult result = new DefaultResult(
                ResultStatus.UNDEFINED,
                "Data Anomaly Inspection not already complete.");
        
        // sanity check:
        if (item==null) throw new NullPointerException("Null item.");

        // With no region configured the inspection passes before the applicability switch is even
        // read.
        if (this.regions.size() <= 0) {
        	result.setStatus(ResultStatus.PASSED);
        	result.setMessage("No applicable region has been defined.");
            return result;
        }
        if (!this.isApplicable()) {
            return new DefaultResult(ResultStatus.PASSED, "Inspection not started on user demand.");
        }
        
        // extract metadata level 1 node (item type 1 is a node):
        if (item==null || item.getItemType()!=1 || ((DrbNode)item).getFirstChild()==null) {
        	// A non-node item, or a node without children, yields FAILED rather than an exception.
        	result.setStatus(ResultStatus.FAILED);
        	result.setMessage("Input item is invalid: cannot get metadata root node.");
        	return result;
       }
        // The item's first child is the metadata root element, and its name selects the footprint
        // builder below.
        DrbNode metadata_root_node = ((DrbNode)item).getFirstChild();
        
        // compute product shape:
        GeometryFactory geometry_factory = new GeometryFactory();
        // Any exception from the footprint builders, including number parsing, CRS decoding and
        // transformation errors, becomes FAILED with the exception's message.
        Geometry product_geometry = null;
        try {
            if ("Level-1B_Granule_ID".equals(metadata_root_node.getName())) {
                product_geometry = getL1BExternalCoordinates(metadata_root_node, geometry_factory);
            }
            else if ("Level-1C_Tile_ID".equals(metadata_root_node.getName())) {
                product_geometry = getL1CExternalCoordinates(metadata_root_node, geometry_factory);
            }
            else {
            	result.setStatus(ResultStatus.FAILED);
            	result.setMessage("Input item is not a valid L1B or L1C Metadata File.");
                return result;
            }
            if (product_geometry == null) throw new UnsupportedOperationException("Cannot compute product geometry in default Geographic CRS.");
        }
        catch(Throwable throwable) {
        	result.setStatus(ResultStatus.FAILED);
        	result.setMessage("Exception while extracting product geographic extents (" + throwable.getMessage() + ").");
            return result;
        }
        
        // find applicable regions
        Region containing_region = null;
        // Regions are tried in configured order and the first whose geometry contains the whole
        // footprint wins; a footprint crossing a region border is not contained, so the granule is
        // reported as not included.
        for(Region region : this.regions)
            if (region.getGeometry().contains(product_geometry)) {
                containing_region = region;
                break;
            }

        // no containing region found:
        if (containing_region==null) {
        	result.setStatus(ResultStatus.PASSED);
        	result.setMessage("Granule not included");
            return result;
        }
        
        // get list of raster band files from metadata:
    
        DrbSequence bands_sequence = null;
        try {
            // Evaluated from the metadata file item, so '..' is the folder holding it; the query
            // picks every entry of IMG_DATA whose name ends in .jp2, case-insensitively.
            Query bands_xquery = new Query("../IMG_DATA/*[fn:matches(fn:name(), '(?i).*\\.jp2')]");
            bands_sequence = bands_xquery.evaluate(item);
            // A missing or empty band list fails the inspection rather than passing it.
            if (bands_sequence==null) throw new UnsupportedOperationException("Null sequence of image bands");
            if (bands_sequence.getLength()==0) throw new UnsupportedOperationException("Empty sequence of image bands");
        }
        catch(Throwable throwable) {
        	result.setStatus(ResultStatus.FAILED);
        	result.setMessage("Exception while image band(s) (" + throwable.getMessage() + ").");
            return result;
        }
        
        // Default message; it survives only when the final checks below pick no other summary.
        String message="Product is included into applicable region \""
                            + containing_region.getName() + "\".\n";
        StringBuilder extra_values_builder = new StringBuilder();
        // status folds all sub-mask outcomes: ERROR once set sticks, FAILED sticks unless an ERROR
        // follows, and PASSED survives only if nothing else occurred. one_mask_processed records
        // whether any mask ROI was actually built and measured.
        ResultStatus status = ResultStatus.PASSED;
        boolean one_mask_processed=false;
        // Each band is opened, checked against every mask whose band list holds its identifier,
        // and closed in the finally block, including when an exception ends the inspection.
        for(int iband=0;iband<bands_sequence.getLength();iband++)
        {
        	//For each image band
        	
        	//Retrieve band identifier
        	String band_identifier = bands_sequence.getItem(iband).getName();
        	// Any exception inside a band, such as a short file name, an unreadable image or an
        	// out-of-range subtype value, ends the inspection with FAILED and drops the detail
        	// entries gathered so far.
        	try {
        	// Keeps the three characters before the four-character extension, e.g. "..._B8A.jp2"
        	// gives "B8A"; names shorter than seven characters throw
        	// StringIndexOutOfBoundsException, which fails the inspection below.
        	band_identifier = band_identifier.substring(band_identifier.length()-7,band_identifier.length()-4);
        	//Build Image and ROIShape
        	PlanarImage image = new RenderedImageAdapter(ImageFactory.createImage(bands_sequence.getItem(iband)));
        	// ROI covering the whole band; subtracting each mask from it gives the unmasked area
        	// used by the second check.
        	ROIShape shape = new ROIShape(image.getBounds());
        	//For each mask to process
        	for(MaskTypeParameter mask_parameter : this.maskParameters)
        	{
        		//Build mask type name
        		String mask_name = mask_parameter.getMaskType().getName();
        		//Skip masks not configured for this band
        		if (!mask_parameter.getBandsParameters().contains(band_identifier))
        		{
        			// Detail entries follow the '@key@value@ ' layout, e.g.
        			// '@BAND(B01),MASK(MSK_DEFECT)@skipped@ ' for a mask whose band list lacks
        			// this band; skipping leaves status unchanged.
        			extra_values_builder.append("@BAND(").append(band_identifier).append("),")
					.append("MASK(").append(mask_name).append(")@skipped@ ");
        			//Mask, band mismatch -> skip
        			continue;
        		}
        		//For each subMask
        		for (MaskSubTypeParameter mask_subtype_parameter : mask_parameter.getMaskSubTypeParameters())
        		{
        			//Get Mask type name
        			String mask_type_name = mask_subtype_parameter.getName();
        			//Get mask path
        			String mask_path;
					// A metadata lookup error turns the whole result ERROR and replaces the
					// message, but the loops carry on with the remaining subtypes and bands.
					try {
						mask_path = getMaskPath(metadata_root_node,mask_parameter.getMaskType().getName(),band_identifier);
					} catch (Throwable e) {
						status=ResultStatus.ERROR;
						message = "Error of masks definition in metdata.";
						extra_values_builder.append("@BAND(").append(band_identifier).append("),MASK(").append(mask_name).append("),")
    					.append("SUBTYPE(").append(mask_type_name).append(")@")
    					.append(e.getMessage()==null?"metadata_error":e.getMessage())
    					.append("@ ");
						continue;
					}
        			// Null means no MASK_FILENAME of this type matched the band in either lookup
        			// pass; it is only logged as skipped.
        			if (mask_path==null)
        			{
        				//Mask not found for band -> skip
            			extra_values_builder.append("@BAND(").append(band_identifier).append("),MASK(").append(mask_name).append("),")
    					.append("SUBTYPE(").append(mask_type_name).append(")@mask_not_defined:skipped@ ");
            			continue;	
        			}
        			//Build mask
        			ROIShape mask_shape;
        			try
        			{
        				// Chain: GML polygons of the subtype in pixel coordinates, then an AWT
        				// shape, then a JAI ROI. When no feature matches, the shape is a zero-size
        				// rectangle and the ROI covers no pixel.
        				mask_shape = new ROIShape(convertJtsGeometryToAwtShape(getRoiFromMask(mask_path,mask_type_name,geometry_factory)));
        			}
        			catch (Throwable e)
        			{
        				// A missing or unreadable mask file also makes the result ERROR, with the
        				// exception text kept in the detail entry.
        				status = ResultStatus.ERROR;
        				message = "Mask file not found or malformed.";
        				extra_values_builder.append("@BAND(").append(band_identifier).append("),MASK(").append(mask_name)
        				.append("),")
    					.append("SUBTYPE(").append(mask_type_name).append(")@")
    					.append(e.getMessage()==null?"mask_file_error":e.getMessage())
    					.append("@ ");
        				continue;
        			}
        			ResultStatus local_result = ResultStatus.PASSED;
        			// Set once a mask ROI exists, even if the checks below fail; the final summary
        			// depends on it.
        			one_mask_processed = true;
            		//Compute histogram on included mask regions
        			Histogram histogram = getHistogram(image,mask_shape);
        			// Band 0 bins are indexed by pixel value (see getHistogram). First check:
        			// every pixel inside the mask must carry the subtype value. A mask covering
        			// 120 pixels of which 118 hold the value fails, logging EXPECTED 120 and FOUND
        			// 118; an empty mask has total 0 and bin 0, so it passes.
        			int[] histbins = histogram.getBins(0);
        			//Check if expected pixel number equal the number of included pixel
        			if ( histbins[mask_subtype_parameter.value] != histogram.getTotals()[0])
        			{
        				if (!local_result.equals(ResultStatus.ERROR))
        					local_result = ResultStatus.FAILED;
    	        		extra_values_builder.append("@").append("EXPECTED_PIXEL_NUMBER")
    	        		.append("(BAND(")
    					.append(band_identifier).append("),")
    					.append("MASK(").append(mask_name).append("),")
    					.append("SUBTYPE(").append(mask_type_name).append("))")
    					.append("@")
    					.append(histogram.getTotals()[0])
    					.append("@ ");
        			}
	        		//Add to log the detailed results
        			extra_values_builder.append("@").append("FOUND_PIXEL_NUMBER")
        			.append("(BAND(")
					.append(band_identifier).append("),")
					.append("MASK(").append(mask_name).append("),")
					.append("SUBTYPE(").append(mask_type_name).append("))")
					.append("@")
					.append(histbins[mask_subtype_parameter.value])
					.append("@ ");
        			//Compute reverse mask
    				ROI reverse_roi = shape.subtract(mask_shape);
    				//Compute histogram on non masked areas
    				Histogram reverse_histogram = getHistogram(image,reverse_roi);
		            // Second check: no pixel outside the mask may carry the subtype value. If 5
		            // unmasked pixels hold it, the sub-mask fails and EXTRA_PIXEL_NUMBER 5 is
		            // logged.
		            int[] reverse_histbins = reverse_histogram.getBins(0);
		            //Check if wrong pixel class population exists in the non masked regions
		            if (reverse_histbins[mask_subtype_parameter.value] != 0)
		            {
		            	if (!local_result.equals(ResultStatus.ERROR))
		            		local_result = ResultStatus.FAILED;
		            	//Add to log the detailed results
    	        		extra_values_builder.append("@").append("EXTRA_PIXEL_NUMBER")
    	        		.append("(BAND(")
    					.append(band_identifier).append("),")
    					.append("MASK(").append(mask_name).append("),")
    					.append("SUBTYPE(").append(mask_type_name).append("))")
    					.append("@")
    					.append(reverse_histbins[mask_subtype_parameter.value])
    					.append("@ ");
		            }
		            //Add to log the result of this sub-mask
	            	if (ResultStatus.PASSED.equals(local_result))
	            		extra_values_builder.append("@BAND(").append(band_identifier).append("),")
    	        		.append("MASK(").append(mask_name).append("),")
    					.append("SUBTYPE(").append(mask_type_name).append(")").append("@passed").append("@ ");
	            	else if (ResultStatus.FAILED.equals(local_result))
	            		extra_values_builder.append("@BAND(").append(band_identifier).append("),")
    	        		.append("MASK(").append(mask_name).append("),")
    					.append("SUBTYPE(").append(mask_type_name).append(")").append("@failed").append("@ ");
		            
	            	// Folds this sub-mask into the overall status: PASSED then FAILED gives
	            	// FAILED, FAILED stays FAILED when later sub-masks pass, and an ERROR from an
	            	// earlier metadata or mask-file problem is never lowered.
	            	if (local_result.equals(ResultStatus.ERROR)) status = local_result;
	            	if (!status.equals(ResultStatus.ERROR))
	            	{
	            		if (status.equals(ResultStatus.PASSED))
	            			status=local_result;
	            		
	            	}
		            //We continue to the nexts submasks. Each image band shall be processed on all submasks.
        		}
        	}
        	} catch (Throwable throwable) {
        		result.setStatus(ResultStatus.FAILED);
        		// The message names the band item rather than the three-character identifier,
        		// since extracting the identifier may itself be what failed.
        		result.setMessage("Exception while image band " + bands_sequence.getItem(iband).getName() + " (" + throwable.getMessage() + ").");
        		return result;
        	} finally {
        	//Close the images.
        	SdiImageFactory.close(bands_sequence.getItem(iband));
        	}
        }
        //Log only once depending of the overall results
       	if (status.equals(ResultStatus.PASSED) && one_mask_processed)
       		message="Masks covers all the incorrect pixels regions.";
       	else if (status.equals(ResultStatus.FAILED))
       		message="Wrong pixels found in the images";
       	// An ERROR keeps the message of the last metadata or mask-file failure. When nothing
       	// errored and no mask was processed, 'No mask found' wins, and status is then PASSED,
       	// since only a processed mask can fail.
       	if (!status.equals(ResultStatus.ERROR) && !one_mask_processed)
       		message = "No mask found for processing.";
     	// The summary is followed directly by every detail entry gathered across all bands, in
     	// processing order.
     	result = new DefaultResult(status,message + extra_values_builder.toString());      
        return result;
    }
    
    /**
     * 
     * @param image
     * @param roi
     * @return Histogram of image with applied roi
     * @throws IllegalArgumentException
     */
    private static Histogram getHistogram(PlanarImage image, ROI roi) throws IllegalArgumentException{
    	// Null image is rejected here; a null ROI is passed through to JAI unchecked.
    	if (image==null) throw new IllegalArgumentException("Null image");
    	
    	// Builds the JAI 'histogram' operation: source, ROI limiting which pixels count,
    	// horizontal and vertical sampling periods of 1 so every pixel is counted, then bin count
    	// and value range; the result is read from the operation's 'histogram' property.
    	ParameterBlock pb = new ParameterBlock();
    	pb.addSource( image );
    	pb.add( roi );
    	pb.add( 1 );
    	pb.add( 1 );
    	// One bin per integer value: 65536 bins spanning [0, 65536) make bin index equal to pixel
    	// value, so a subtype value v is read from bin v, which counts pixels of value v.
    	pb.add( new int[]{65536} );
    	pb.add( new double[]{0} );
    	pb.add( new double[]{65536} );
    	
    	RenderedOp histimage = JAI.create( "histogram", pb );
    	return ((Histogram) histimage.getProperty("histogram" ));
    }

    /**
     * Suffixes of the thirteen accepted band identifiers in band order; the position is the band
     * number used in mask metadata, with 8A at index 8 and 09 at index 9.
     */
    private static final List<String> identifiers = new ArrayList<String>(Arrays.asList(new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "8A", "09", "10", "11", "12"}));
    
    /**
     * 
     * @param bandId
     * @return Band number 
     */
	int bandIdentifierToBandNumber(String bandId) {
		// Drops the first character and returns the list position: B01 gives 0, B8A gives 8, B12
		// gives 12. Within _inspect it only receives identifiers that already matched a band
		// accepted by addBand.
		String number = bandId.substring(1);
		if (!identifiers.contains(number)) throw new RuntimeException("Unknown band " + bandId);
	    return identifiers.indexOf(number);
	}
	
	/**
	 * 
	 * @param band
	 * @return TRUE if the band identifier is a valid product band identifier
	 */
	boolean isBandIdentifier(String band)
	{
		// Only the text after the first character is checked, so B05 and X05 both pass; an empty
		// string makes substring throw StringIndexOutOfBoundsException.
		String number = band.substring(1);
		if (!identifiers.contains(number)) return false;
		return true;
	}

    /** @return  TRUE if this inspector has been set applicable by the user. */
    boolean isApplicable()
    {
        // Setting the system property data_anomaly_execution to anything but 'true'
        // (case-insensitive) disables the inspection; leaving it unset keeps it enabled.
        try { return Boolean.parseBoolean(System.getProperty("data_anomaly_execution", "true")); }
        catch(Exception exception) { return true; }
    }
    
    /** Gets product external coordinates (L1B specialization). */
    private static Geometry getL1BExternalCoordinates(
            DrbNode metadata_root_node,
            GeometryFactory geometry_factory)
    throws Throwable
    {
        // retrieve external position list:
        Query geometry_xquery = new Query("Geometric_Info/Granule_Footprint/Granule_Footprint/Footprint/EXT_POS_LIST");
        DrbSequence geometry_xquery_sequence = geometry_xquery.evaluate(metadata_root_node);
        if (geometry_xquery_sequence==null) throw new UnsupportedOperationException("Null sequence of external position list");
        if (geometry_xquery_sequence.getLength()==0) throw new UnsupportedOperationException("Empty sequence of external position list");
        DrbItem geometry_item = geometry_xquery_sequence.getItem(0);
        if (geometry_item==null)throw new UnsupportedOperationException("Null item of external position list");
        String geometry_string = geometry_item.getValue() + "";
        // Takes the first EXT_POS_LIST; values come as latitude, longitude, altitude triples
        // separated by spaces or commas. A count that is not a multiple of three makes nextToken
        // throw NoSuchElementException, and non-numeric text throws NumberFormatException.
        StringTokenizer geometry_string_tokenizer = new StringTokenizer(geometry_string, " ,");
        Vector<Coordinate> coordinates = new Vector<Coordinate>();
        while (geometry_string_tokenizer.hasMoreTokens()) {
            double latitude = Double.parseDouble(geometry_string_tokenizer.nextToken());
            double longitude = Double.parseDouble(geometry_string_tokenizer.nextToken());
            // altitude is parsed but not used
            Double.parseDouble(geometry_string_tokenizer.nextToken());
            // Swapped so x is longitude and y latitude, the axis order the region containment test
            // uses.
            coordinates.add(new Coordinate(longitude,latitude));
        }
        // Five points cover a four-corner footprint closed by repeating the first corner;
        // createLinearRing also throws when the first and last points differ.
        if (coordinates.size()<5) throw new UnsupportedOperationException("Could not extract the products's five external positions.");
        Coordinate[] external_positions = new Coordinate[coordinates.size()];
        return geometry_factory.createLinearRing(coordinates.toArray(external_positions));
    }

    /** Gets product external coordinates (L1C specialization). */
    private static Geometry getL1CExternalCoordinates(
            DrbNode metadata_root_node,
            GeometryFactory geometry_factory)
    throws Throwable
    {
        // The query yields one flat sequence: the CRS code, then the children of the first Size
        // element, then those of the first Geoposition element. Positions 1 to 6 are read as rows,
        // columns, upper-left x, upper-left y, x step and y step, so the child order in the
        // metadata matters.
        Query geometry_xquery = new Query("let $geo := Geometric_Info/Tile_Geocoding return (fn:data($geo/HORIZONTAL_CS_CODE),fn:data($geo/Size[1]/*),fn:data($geo/Geoposition[1]/*) )");
        DrbSequence geometry_xquery_sequence = geometry_xquery.evaluate(metadata_root_node);
        if (geometry_xquery_sequence==null) throw new UnsupportedOperationException("Null sequence of geometric information.");
        if (geometry_xquery_sequence.getLength() < 7) throw new UnsupportedOperationException(
                "Only "+geometry_xquery_sequence.getLength()+" over 7 "
               +"geometric information could be extracted from input products.");
        // CRS.decode throws for an unknown code; the transform below is searched non-leniently, so
        // it throws rather than approximating when a datum shift cannot be derived.
        CoordinateReferenceSystem product_crs = CRS.decode(geometry_xquery_sequence.getItem(0).getValue() + "");
        if (product_crs==null) throw new UnsupportedOperationException(
                "Cannot decode product CRS \"" + geometry_xquery_sequence.getItem(0).getValue() + "\".");
        // Find the transformation to geographic CRS:
        MathTransform transform = CRS.findMathTransform(product_crs, DefaultGeographicCRS.WGS84, false);
        if (transform==null) throw new UnsupportedOperationException("Cannot find a mathematical transformation from product CRS to default Geographic CRS (WGS84).");
        // retrieve image dimensions:
        int line_number = Integer.parseInt(geometry_xquery_sequence.getItem(1).getValue() + "");
        // Row and column counts must be at least 1, and pixel steps non-zero, for the footprint to
        // have area.
        if (line_number<1) throw new UnsupportedOperationException("Invalid image row count in geometric information: "+line_number);
        int pixel_number = Integer.parseInt(geometry_xquery_sequence.getItem(2).getValue() + "");
        if (pixel_number<1) throw new UnsupportedOperationException("Invalid image column count in geometric information: "+pixel_number);
        // retrieve upper left corner and pixel size in product coordinates:
        double ulx = Double.parseDouble(geometry_xquery_sequence.getItem(3).getValue() + "");
        double uly = Double.parseDouble(geometry_xquery_sequence.getItem(4).getValue() + "");
        double xdim = Double.parseDouble(geometry_xquery_sequence.getItem(5).getValue() + "");
        if (xdim==0) throw new UnsupportedOperationException("Size of pixels is null along X axis.");
        double ydim = Double.parseDouble(geometry_xquery_sequence.getItem(6).getValue() + "");
        if (ydim==0) throw new UnsupportedOperationException("Size of pixels is null along Y axis.");
        // build product coordinates positions:
        Coordinate ul = new Coordinate(ulx, uly);
        // A negative ydim moves y downward from the upper edge. Example: ulx=300000, uly=5000040,
        // xdim=10, ydim=-10 and 10980 rows and columns give lower-right (409800, 4890240).
        Coordinate ll = new Coordinate(ulx, uly + ydim*line_number);
        Coordinate lr = new Coordinate(ulx + xdim*pixel_number, uly + ydim*line_number);
        Coordinate ur = new Coordinate(ulx + xdim*pixel_number, uly);
        // Closed ring ul, ur, lr, ll, ul; only these five corners are transformed, so the edges
        // stay straight lines between corners in WGS84.
        Coordinate[] coordinates = new Coordinate[]{ul, ur, lr, ll, ul};
        // build product geometry in product coordinates:
        LineString string = geometry_factory.createLineString(coordinates);
        if (string == null) throw new UnsupportedOperationException("Cannot build product geometry.");
        // transform product geometry in geographic coordiantes (WGS84):
        return JTS.transform(string, transform);
    }
    
    /**
     * Reads a GML 3 mask file and gathers the polygons of features whose maskType map holds
     * sub_type among its values. Coordinates are read in an image CRS with cell-corner pixels, so
     * polygons are in pixel units on the band image grid. Any read or decode failure becomes
     * UnsupportedOperationException carrying the file name.
     */
    Geometry getRoiFromMask(String mask_gml_file, String sub_type, GeometryFactory geometry_factory)
    {
    	// Register the image CRS authority factory while the GML mask is decoded.
		AuthorityFactory af = new DerivedCRSImageFactory();
		ReferencingFactoryFinder.addAuthorityFactory(af);
		
		
        GML gml = new GML(GML.Version.GML3);
		gml.setCoordinateReferenceSystem(new DefaultImageCRS("image",new DefaultImageDatum("image", PixelInCell.CELL_CORNER),DefaultCartesianCS.GRID));
        InputStream fin = null;
        BufferedInputStream bin = null;
		List<Polygon> polygons = new ArrayList<Polygon>();
        try {
            fin = new FileInputStream(new File(mask_gml_file));
            bin =  new BufferedInputStream(fin);
            QName maskFeatureTypeName=new QName("http://earth.esa.int/hma","MaskFeature");
        	// Only features of type MaskFeature in the hma namespace are decoded; a null iterator
        	// leaves the polygon list empty.
        	SimpleFeatureIterator sfc = gml.decodeFeatureIterator(bin,maskFeatureTypeName);
        	if(sfc!=null)
        	{
        		while(sfc.hasNext())
        		{
        			Feature f = sfc.next();
                    Property mask_type_p = f.getProperty("maskType");
                    // Features whose maskType is absent, not a map, or lacking the subtype are
                    // logged at debug level and dropped.
                    if ( mask_type_p!=null && mask_type_p.getValue()!=null 
                    	&& mask_type_p.getValue() instanceof HashMap
                    	&& ((HashMap) mask_type_p.getValue()).containsValue(sub_type))
                    {
                        Property p = f.getProperty("extentOf");
                        Object o = p.getValue();
                        // Only Polygon extents are kept; any other geometry type is ignored.
                        if (o!=null && o instanceof Polygon )
                        {
                            polygons.add((Polygon) o);
                        }
                    } else {
                       logger.debug("SubType not retained " + (mask_type_p == null ? "null":mask_type_p.getValue()));
                    }
        		}
        	}
        }
        catch(Exception e) {
            throw new UnsupportedOperationException("Cannot read gml file \"" + mask_gml_file + "\".", e);
        }
        finally{
        	IOUtils.closeQuietly(bin);
        	IOUtils.closeQuietly(fin);
			// Removing the factory and resetting the finder in finally keeps the image authority
			// factory from staying registered after this call, whether decoding succeeded or not.
			ReferencingFactoryFinder.removeAuthorityFactory(af);
			ReferencingFactoryFinder.reset();
        }


        // Defaults to an empty polygon (JTS treats a null shell as empty) when no feature matched;
        // one match is returned as is, several are combined into a MultiPolygon.
        Geometry o = new Polygon(null, null, geometry_factory);

		if (polygons.size() >1)
		{
            o = new MultiPolygon(polygons.toArray(new Polygon[1]), geometry_factory);
		}
		else if (polygons.size() ==1)
		{
            o = polygons.get(0);
		}
		return o;
    }
    
    /**
     * 
     * @param geo
     * @return AWT Shape from JTS geometry
     */
    Shape convertJtsGeometryToAwtShape(Geometry geo)
    {
    	if (geo==null)
    		throw new NullPointerException("Geometry is null.");
    	// An empty geometry becomes a zero-size Rectangle, so the resulting ROI holds no pixel;
    	// other geometries go through jaitools' ROIGeometry to obtain an AWT shape.
    	if (geo.isEmpty())
        	return new Rectangle();
    	return new ROIGeometry(geo).getAsShape();
    }
    
    /**
     * Get the path of the mask as defined in metadata
     * @param metadata_root_node
     * @param type
     * @param bandId
     * @return mask file path
     * @throws Throwable
     */
    String getMaskPath(DrbNode metadata_root_node,String type,String bandId)
    throws Throwable
    {
    	// Lookup in two passes: first a MASK_FILENAME of this type whose bandId attribute equals
    	// the band index (B8A gives '8'), then one of this type whose text matches '.*B8A.*'. Null
    	// means neither pass matched; a blank entry or a name absent from QI_DATA throws instead.
    	Integer band = bandIdentifierToBandNumber(bandId);
    	Query mask_filename_xquery = new Query(
        		"Quality_Indicators_Info/Pixel_Level_QI/MASK_FILENAME[@type='" + type +"']["
    				+ "@bandId='" + band + "']");
        DrbSequence mask_filename_sequence = mask_filename_xquery.evaluate(metadata_root_node);
        if ( mask_filename_sequence==null 
        	|| mask_filename_sequence.getLength()==0) {
        	//Fall back on matching the band identifier in the mask filename
        	mask_filename_xquery = new Query(
					"for $filename in Quality_Indicators_Info/Pixel_Level_QI/MASK_FILENAME[@type='" + type + "']"
					+" where fn:matches(fn:data($filename), '.*" + bandId + ".*')"
					+" return data($filename)");

	        mask_filename_sequence = mask_filename_xquery.evaluate(metadata_root_node);
	        if (mask_filename_sequence == null || mask_filename_sequence.getLength() == 0)
	        {
	        	return null;
	        }
        }
        // When several entries match, only the first is used.
        DrbItem mask_filename_item = mask_filename_sequence.getItem(0);
        if (mask_filename_item==null || mask_filename_item.getValue()==null || mask_filename_item.getValue().toString().trim().isEmpty())
        {
        	throw new Throwable( type + " mask filename missing in metadata");
        }
        String mask_filename_string = mask_filename_item.getValue() + "";
        // The metadata root is a child of the file item, so '../..' from it reaches the folder
        // holding the metadata file, the same folder whose IMG_DATA the band query reaches from
        // the item.
        String path = "../../QI_DATA/" + mask_filename_string;
    	Query mask_path_xquery = new Query(path);
        DrbSequence mask_path_sequence = mask_path_xquery.evaluate(metadata_root_node);
        if ( mask_path_sequence==null
        	|| mask_path_sequence.getLength()==0
        	|| mask_path_sequence.getItem(0) == null) {
        	throw new Throwable("Mask file \"" + mask_filename_string + "\" path sequence not found in QI_DATA.");
        }
        DrbItem mask_path_item = mask_path_sequence.getItem(0);
        if (!(mask_path_item instanceof DrbNode))
        	throw new Throwable("filename not found from QI_DATA");

        // The returned node path is opened as a local file by getRoiFromMask.
        return ((DrbNode)mask_path_item).getPath();

    }
    
    /**
     * Enumeration of definition of mask type (file name pattern).
     */
    private static enum MaskType {
    	/**
    	 * Each constant lists the subtypes setParameters accepts with it; its name is also the
    	 * type attribute searched for in MASK_FILENAME entries.
    	 */
    	MSK_DEFECT("MSK_DEFECT",new MaskSubType[]{MaskSubType.QT_DEFECTIVE_PIXELS}),
        MSK_SATURA("MSK_SATURA",new MaskSubType[]{MaskSubType.QT_SATURATED_PIXELS_L1A,MaskSubType.QT_SATURATED_PIXELS_L1B}),
        MSK_NODATA("MSK_NODATA",new MaskSubType[]{MaskSubType.QT_NODATA_PIXELS,MaskSubType.QT_PARTIALLY_CORRECTED_PIXELS})
        ;
    	
    	private final String name;
    	private final MaskSubType[] allowedSubTypes;
    	
    	private MaskType(String name,MaskSubType[] allowedSubTypes) {
    		this.name=name;
    		this.allowedSubTypes=allowedSubTypes;
    	}
    	
    	public String getName() { return this.name;}

    	/**
    	 * MaskSubType.valueOf throws IllegalArgumentException for a name that is no constant, so
    	 * an unknown name escapes as that exception rather than returning false.
    	 */
    	public boolean hasSubType (String subTypeName) {
    		if (subTypeName==null) throw new IllegalArgumentException("Null mask sub-type name");
    		MaskSubType st = MaskSubType.valueOf(subTypeName);
    		if (st==null) return false;
    		for(MaskSubType allowed : this.getSubTypes()) {
    			if (st.equals(allowed)) return true;
    		}
    		return false;
    	}
    	
    	public MaskSubType[] getSubTypes() {
    		// Returns a copy so callers cannot alter the constant's shared array.
    		return allowedSubTypes.clone();
    	}
    }

    /**
     * Enumeration of precise pixels classes
     */
    private static enum MaskSubType {
    	/**
    	 * Constant names are what setParameters reads from subType/name and what getRoiFromMask
    	 * looks for among the values of each feature's maskType map.
    	 */
    	QT_DEFECTIVE_PIXELS("QT_DEFECTIVE_PIXELS"),
    	QT_SATURATED_PIXELS_L1A("QT_SATURATED_PIXELS_L1A"),
    	QT_SATURATED_PIXELS_L1B("QT_SATURATED_PIXELS_L1B"),
    	QT_NODATA_PIXELS("QT_NODATA_PIXELS"),
    	QT_PARTIALLY_CORRECTED_PIXELS("QT_PARTIALLY_CORRECTED_PIXELS")
    	;
    	private final String name;
	    private MaskSubType(String name) {this.name=name;}
	    public String getName() { return this.name;}
    }
    
    /**
     * Inner rather than static because addBand calls the enclosing inspector's isBandIdentifier.
     */
    class MaskTypeParameter
    {
    	private final MaskType maskType;
    	private final Vector<MaskSubTypeParameter> maskSubTypeParameters= new Vector<MaskSubTypeParameter>();
    	private final Vector<String> bandsParameters = new Vector<String>();
    	
    	MaskTypeParameter(MaskType maskType)
    	{
    		this.maskType=maskType;
    	}
    	
    	public MaskType getMaskType() {
    		return this.maskType;
    	}
    	
    	public void addSubTypeParameter(MaskSubTypeParameter maskSubTypeParameter) {
    		this.maskSubTypeParameters.add(maskSubTypeParameter);
    	}
    	
    	/**
    	 * Returns a copy, so iterating or modifying the result leaves the stored subtypes
    	 * untouched.
    	 */
    	public Vector<MaskSubTypeParameter> getMaskSubTypeParameters()
    	{
    		Vector<MaskSubTypeParameter> mask_subtype_parameters=new Vector<MaskSubTypeParameter>();
    		mask_subtype_parameters.addAll(this.maskSubTypeParameters);
    		return mask_subtype_parameters;
    	}
    	
    	public void addBand(String band)
        {
            // The exception leaves setParameters, abandoning this mask and every mask after it.
            if (!isBandIdentifier(band)) throw new WrongParserException ("Band not supported ("+band+")");
        	this.bandsParameters.add(band);
        }
    	
    	/**
    	 * Returns a copy; _inspect matches band identifiers against it with exact string equality.
    	 */
    	public Vector<String> getBandsParameters()
    	{
    		Vector<String> bands = new Vector<String>();
    		bands.addAll(this.bandsParameters);
    		return bands;
    	}
    }
    
    /**
     * Pairs a subtype with the pixel value that marks it in the band image; _inspect reads value
     * directly as a histogram bin index.
     */
    class MaskSubTypeParameter
    {
    	private final MaskSubType type;
    	private final int value;
    	MaskSubTypeParameter(MaskSubType type,int value)
    	{
    		this.type=type;
    		this.value=value;
    	}
    	public String getName() {return this.type.getName(); }
    	public int getValue() { return this.value;}
    }
    
}
