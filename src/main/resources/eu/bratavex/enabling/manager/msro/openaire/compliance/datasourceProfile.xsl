<?xml version="1.0" encoding="UTF-8"?>
<!-- a row of the datasources table (ROW/FIELD[@name]) as the profile of its repository -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/ROW">
		<RESOURCE_PROFILE>
			<HEADER>
				<RESOURCE_IDENTIFIER value="{FIELD[@name='_dnet_resource_identifier_']}" />
				<RESOURCE_TYPE value="RepositoryServiceResourceType" />
				<RESOURCE_KIND value="RepositoryServiceResources" />
				<RESOURCE_URI value="" />
				<DATE_OF_CREATION value="" />
			</HEADER>
			<BODY>
				<CONFIGURATION>
					<DATASOURCE_ORIGINAL_ID><xsl:value-of select="FIELD[@name='datasourceid']" /></DATASOURCE_ORIGINAL_ID>
					<OFFICIAL_NAME><xsl:value-of select="FIELD[@name='officialname']" /></OFFICIAL_NAME>
					<ACCESS_INFO_PACKAGE><xsl:value-of select="FIELD[@name='access_info_package']" /></ACCESS_INFO_PACKAGE>
					<EXTRA_FIELDS>
						<FIELD><key>OpenAireDataSourceId</key><value><xsl:value-of select="FIELD[@name='datasourceid']" /></value></FIELD>
						<FIELD><key>OpenAireCompliant</key><value><xsl:value-of select="FIELD[@name='openairecompliant']" /></value></FIELD>
					</EXTRA_FIELDS>
				</CONFIGURATION>
				<STATUS />
			</BODY>
		</RESOURCE_PROFILE>
	</xsl:template>
</xsl:stylesheet>
