<?xml version="1.0" encoding="UTF-8"?>
<hma:Mask xmlns:hma="http://earth.esa.int/hma" xmlns:gml="http://www.opengis.net/gml">
  <hma:maskMembers>
    <hma:MaskFeature gml:id="QT_SATURATED_PIXELS_L1B.1">
      <hma:maskType codeSpace="urn:s2:def:pixel-class">QT_SATURATED_PIXELS_L1B</hma:maskType>
      <hma:extentOf>
        <gml:Polygon srsName="urn:ogc:def:derivedCRSType:OGC:1.0:image">
          <gml:exterior>
            <gml:LinearRing>
              <gml:posList srsDimension="2">128 100 160 100 160 120 128 120 128 100</gml:posList>
            </gml:LinearRing>
          </gml:exterior>
        </gml:Polygon>
      </hma:extentOf>
    </hma:MaskFeature>
  </hma:maskMembers>
</hma:Mask>
