<?xml version="1.0" encoding="UTF-8"?>
<hma:Mask xmlns:hma="http://earth.esa.int/hma" xmlns:gml="http://www.opengis.net/gml">
  <hma:maskMembers>
    <hma:MaskFeature gml:id="QT_DEFECTIVE_PIXELS.1">
      <hma:maskType codeSpace="urn:s2:def:pixel-class">QT_DEFECTIVE_PIXELS</hma:maskType>
      <hma:extentOf>
        <gml:Polygon srsName="urn:ogc:def:derivedCRSType:OGC:1.0:image">
          <gml:exterior>
            <gml:LinearRing>
              <gml:posList srsDimension="2">32 32 96 32 96 64 32 64 32 32</gml:posList>
            </gml:LinearRing>
          </gml:exterior>
        </gml:Polygon>
      </hma:extentOf>
    </hma:MaskFeature>
  </hma:maskMembers>
</hma:Mask>
