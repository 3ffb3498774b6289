<?xml version="1.0" encoding="UTF-8"?>
<!-- a mock project as a record: its identifier and the project -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/project">
		<record>
			<header><objIdentifier>project::<xsl:value-of select="code" /></objIdentifier></header>
			<metadata><xsl:copy-of select="." /></metadata>
		</record>
	</xsl:template>
</xsl:stylesheet>
