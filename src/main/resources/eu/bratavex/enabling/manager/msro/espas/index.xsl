<?xml version="1.0" encoding="UTF-8"?>
<!-- QueryDatabaseForIndexing: an observation row (ROW/FIELD[@name]) as the record the index is fed with -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/ROW">
		<observation>
			<title><xsl:value-of select="FIELD[@name='id']" /></title>
			<result><xsl:value-of select="FIELD[@name='result']" /></result>
		</observation>
	</xsl:template>
</xsl:stylesheet>
