<?xml version="1.0" encoding="UTF-8"?>
<!-- the row of a project record: key the record identifier, one column of family "project" per project field -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/record">
		<ROWS>
			<ROW key="{header/objIdentifier}" columnFamily="project">
				<xsl:for-each select="metadata/project/*">
					<COLUMN name="{local-name()}"><xsl:value-of select="." /></COLUMN>
				</xsl:for-each>
			</ROW>
		</ROWS>
	</xsl:template>
</xsl:stylesheet>
