<?xml version="1.0" encoding="UTF-8"?>
<!-- HOPE to EDM: one objectRecord (a descriptiveUnit and the digitalResources that represent it,
     grouped by persistent id) becomes the EDM ProvidedCHO, its WebResources and their Aggregation.
     Parameters: repoId (the data provider), objId (the persistent id). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:dc="http://purl.org/dc/elements/1.1/"
	xmlns:edm="http://www.europeana.eu/schemas/edm/" xmlns:ore="http://www.openarchives.org/ore/terms/">

	<xsl:param name="repoId"/>
	<xsl:param name="objId"/>

	<xsl:template match="/objectRecord">
		<rdf:RDF>
			<edm:ProvidedCHO rdf:about="{$objId}">
				<xsl:for-each select="hopeEntity/descriptiveUnit">
					<xsl:for-each select="title">
						<dc:title><xsl:value-of select="."/></dc:title>
					</xsl:for-each>
					<xsl:for-each select="associatedHopeTheme">
						<dc:subject><xsl:value-of select="."/></dc:subject>
					</xsl:for-each>
				</xsl:for-each>
			</edm:ProvidedCHO>
			<xsl:for-each select="hopeEntity[digitalResource]">
				<edm:WebResource rdf:about="{persistentID}"/>
			</xsl:for-each>
			<ore:Aggregation rdf:about="{$repoId}::{$objId}">
				<edm:aggregatedCHO rdf:resource="{$objId}"/>
				<edm:dataProvider><xsl:value-of select="$repoId"/></edm:dataProvider>
				<xsl:for-each select="hopeEntity[digitalResource]">
					<edm:hasView rdf:resource="{persistentID}"/>
				</xsl:for-each>
			</ore:Aggregation>
		</rdf:RDF>
	</xsl:template>
</xsl:stylesheet>
