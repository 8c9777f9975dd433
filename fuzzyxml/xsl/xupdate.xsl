<?xml version="1.0" encoding="UTF-8"?>
<!--
	Applies the XUpdate modifications (the input document) to the fuzzy document named by the
	"document" parameter: an element is removed when an xupdate:delete targets it, and gets the
	xupdate:element of each xupdate:append that targets it as its last children. A target is
	named by the fxml:id in the last step of the select attribute.
-->
<xsl:stylesheet version="1.0"
	xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xupdate="http://www.xmldb.org/xupdate"
	xmlns:fxml="http://pierre.tortevik.com/software/fuzzyxml/">

	<xsl:param name="document"/>
	<xsl:variable name="modifications" select="/xupdate:modifications"/>
	<xsl:variable name="apos">'</xsl:variable>

	<xsl:template match="/">
		<xsl:apply-templates select="document(concat('file:', $document))/node()" mode="copy"/>
	</xsl:template>

	<xsl:template match="*" mode="copy">
		<xsl:variable name="step" select="concat('[@fxml:id=', $apos, @fxml:id, $apos, ']')"/>
		<xsl:variable name="length" select="string-length($step)"/>
		<xsl:if test="not(@fxml:id and $modifications/xupdate:delete[substring(@select, string-length(@select) - $length + 1) = $step])">
			<xsl:copy>
				<xsl:apply-templates select="@*|node()" mode="copy"/>
				<xsl:if test="@fxml:id">
					<xsl:apply-templates select="$modifications/xupdate:append[substring(@select, string-length(@select) - $length + 1) = $step]/xupdate:element"/>
				</xsl:if>
			</xsl:copy>
		</xsl:if>
	</xsl:template>

	<xsl:template match="@*|text()|comment()|processing-instruction()" mode="copy">
		<xsl:copy/>
	</xsl:template>

	<xsl:template match="xupdate:element">
		<xsl:element name="{@name}" namespace="{@namespace}">
			<xsl:for-each select="xupdate:attribute">
				<xsl:attribute name="{@name}" namespace="{@namespace}">
					<xsl:value-of select="."/>
				</xsl:attribute>
			</xsl:for-each>
			<xsl:apply-templates select="node()[not(self::xupdate:attribute)]" mode="content"/>
		</xsl:element>
	</xsl:template>

	<!-- The content is rebuilt rather than copied, so that it takes no namespace of the XUpdate document -->
	<xsl:template match="*" mode="content">
		<xsl:element name="{name()}" namespace="{namespace-uri()}">
			<xsl:copy-of select="@*"/>
			<xsl:apply-templates mode="content"/>
		</xsl:element>
	</xsl:template>

</xsl:stylesheet>
