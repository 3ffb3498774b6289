<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the LAYOUT of a metadata format (FIELDS/FIELD[@name, @xpath]) into the XSLT that makes the
	index record of a record: <indexRecord format="..."> with one element per value of each field. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:out="urn:generated-xslt">
	<xsl:namespace-alias stylesheet-prefix="out" result-prefix="xsl" />
	<xsl:param name="format" />
	<xsl:template match="/">
		<out:stylesheet version="1.0">
			<out:template match="/">
				<indexRecord format="{$format}">
					<xsl:for-each select="//FIELD">
						<out:for-each select="{@xpath}">
							<xsl:element name="{@name}">
								<out:value-of select="normalize-space(.)" />
							</xsl:element>
						</out:for-each>
					</xsl:for-each>
				</indexRecord>
			</out:template>
		</out:stylesheet>
	</xsl:template>
</xsl:stylesheet>
