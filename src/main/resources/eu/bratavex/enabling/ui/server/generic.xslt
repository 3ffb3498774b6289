<?xml version="1.0" encoding="UTF-8"?>
<!-- Any profile as an HTML page: one nested list of its elements, attributes and text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:value-of select="//RESOURCE_TYPE/@value" /> <xsl:text> </xsl:text> <xsl:value-of select="//RESOURCE_IDENTIFIER/@value" /></title>
			</head>
			<body>
				<h3><xsl:value-of select="//RESOURCE_TYPE/@value" /></h3>
				<ul><xsl:apply-templates select="*" /></ul>
			</body>
		</html>
	</xsl:template>
	<xsl:template match="*">
		<li>
			<b><xsl:value-of select="name()" /></b>
			<xsl:for-each select="@*">
				<xsl:text> </xsl:text><i><xsl:value-of select="name()" /></i>=<xsl:value-of select="." />
			</xsl:for-each>
			<xsl:if test="text()[normalize-space()]">: <xsl:value-of select="normalize-space(text())" /></xsl:if>
			<xsl:if test="*"><ul><xsl:apply-templates select="*" /></ul></xsl:if>
		</li>
	</xsl:template>
</xsl:stylesheet>
