<?xml version="1.0" encoding="UTF-8"?>
<!-- The request that the XSLT sender of ExampleXsltTask sends out: the task and the order's id and
     customer, read from the order (a GetOrder.Response) that the automator receives. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:oms="urn:com:metasolv:oms:xmlapi:1">
  <xsl:template match="/">
    <request task="ExampleXsltTask">
      <order><xsl:value-of select="(//oms:OrderID)[1]"/></order>
      <customer><xsl:value-of select="(//oms:_root/oms:customer)[1]"/></customer>
    </request>
  </xsl:template>
</xsl:stylesheet>
