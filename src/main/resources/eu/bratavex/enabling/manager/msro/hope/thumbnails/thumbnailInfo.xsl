<?xml version="1.0" encoding="UTF-8"?>
<!-- A database row (ROW/FIELD, QueryDatabaseJob) as an item of DownloaderConverterJobNode's list, a ThumbnailInfo as Gson
	reads it: the row's first column is the image's URL, its second the thumbnail's URL -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" />
	<xsl:template match="/ROW">{"inputURL": "<xsl:value-of select="FIELD[1]" />", "thumbnailURL": "<xsl:value-of select="FIELD[2]" />"}</xsl:template>
</xsl:stylesheet>
