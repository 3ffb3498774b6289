/*
 * Fills the data-source job template with HDS-specific values on behalf of the abstract parent:
 * the type "hds", the metadata format taken from the repository's profile, and the id of the input
 * store read from the environment. The format comes from the lookup service and falls back to GMF
 * on any exception. The store id's environment key is built from a format, the interpretation and
 * the suffix "_id".
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.env.Env;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;

import org.antlr.stringtemplate.StringTemplate;

public class GenericHDSJobNode extends AbstractDataDSJobNode {

	private static final String DEFAULT_GENERIC_FORMAT = "GMF";

	/**
	 * Middle part of the environment key for the input store id.
	 */
	private String interpretation = "driver";

	/**
	 * When set, replaces the repository format in the store id key only; mdFormat still gets the
	 * repository format.
	 */
	private String mdstoreMDFormat;


	@Override
	protected String getDSType() {
		return "hds";
	}

	@Override
	protected void prepareParameters(final StringTemplate template, final Env env) {

		String format = getFormatFromRepo(env);
		
		template.setAttribute("mdFormat", format);
		
		if (mdstoreMDFormat != null) {
			// Example: mdstoreMDFormat "oai_dc" with interpretation "driver" reads the attribute
			// oai_dc_driver_id.
			template.setAttribute("input_mdstore_id", env.getAttribute(mdstoreMDFormat + "_" + interpretation + "_id"));
		} else {
			template.setAttribute("input_mdstore_id", env.getAttribute(format + "_" + interpretation + "_id"));
		}
	}

	protected String getFormatFromRepo(final Env env) {
		final String repoId = env.getAttribute("repositoryId");
		// escape single quotes so the id cannot break out of the XQuery string literal
		final String quotedRepoId = repoId == null ? null : repoId.replace("'", "''");
		try {
			// Returns the FORMAT text of the profile whose resource identifier matches; any
			// exception, including a failed lookup, yields GMF.
			return getLookupLocator().getService().getResourceProfileByQuery("/*[.//RESOURCE_IDENTIFIER/@value='" + quotedRepoId + "']//FORMATS/FORMAT/text()");
		} catch (Exception e) {
			return DEFAULT_GENERIC_FORMAT;
		}
	}

	public String getInterpretation() {
		return interpretation;
	}

	public void setInterpretation(final String interpretation) {
		this.interpretation = interpretation;
	}

	public String getMdstoreMDFormat() {
		return mdstoreMDFormat;
	}

	public void setMdstoreMDFormat(final String mdstoreMDFormat) {
		this.mdstoreMDFormat = mdstoreMDFormat;
	}

}
