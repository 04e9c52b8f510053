<?xml version="1.0" encoding="UTF-8"?>
<!-- The order update that the XSLT receiver makes of a reply <reply><quantity>...</quantity></reply>
     to the request of ExampleXsltTask: the reply's quantity becomes the order's, changed in place when
     the order has one (UpdatedNodes, as the XML API's UpdateOrder takes it), else added. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <OrderDataUpdate>
      <UpdatedNodes><_root><quantity><xsl:value-of select="/reply/quantity"/></quantity></_root></UpdatedNodes>
    </OrderDataUpdate>
  </xsl:template>
</xsl:stylesheet>
