/*
 * prepares a blackboard DELETE job for an mdstore whose id is read out of another resource's
 * profile. prepareJob fetches the profile named by the token attribute in inputAttribute and
 * evaluates mdstoreXPath over it, with a str:replace extension function available. It turns the
 * result into an mdstore id, and only then lets the base class prepare the job before adding the
 * action and the id. locateService picks the target service with a query to the lookup service.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.StringOpaqueResource;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.BlackboardJobNode;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.w3c.dom.NodeList;

/**
 * resolves the mdstore id from the input resource profile and prepares a blackboard job deleting it
 */
public class MDStoreDeleteBlackboardJobNode extends BlackboardJobNode {


	
	private static final Log log = LogFactory.getLog(MDStoreDeleteBlackboardJobNode.class);
	
	private ServiceLocator<ISLookUpService> lookupLocator;
	
	/**
	 * xpath evaluated against the fetched profile; its string result is either the mdstore id
	 * itself or a descriptor starting with dnet:, which needs sinkSourceParser.
	 */
	private String mdstoreXPath;
	
	/**
	 * name of the token env attribute that holds the id of the profile to read; defaults to hiId.
	 */
	private String inputAttribute = "hiId";

	private SinkSourceParser sinkSourceParser;

	@Override
	protected void prepareJob(BlackboardJob job, NodeToken token) {
		try {
			// the attribute is read from the token's own env, and its value is the id passed to
			// getResourceProfile.
			String hiBody = lookupLocator.getService().getResourceProfile(token.getEnv().getAttribute(getInputAttribute()));
			XPath xpath = XPathFactory.newInstance().newXPath();
			defineFunctions(xpath);
			String descriptor = xpath.evaluate(mdstoreXPath, new StringOpaqueResource(hiBody).asDom());
			// a descriptor starting with dnet: is handed to sinkSourceParser to extract the id;
			// any other value is used unchanged as the id.
			String mdId = descriptor.startsWith("dnet:")?sinkSourceParser.getId(descriptor):descriptor;
			log.info("preparing blackboard job: delete mdstore " + mdId);
			// action and id are set after the base preparation, so they take precedence over
			// anything that call puts under the same action or key.
			super.prepareJob(job, token);
			job.setAction("DELETE");
			job.getParameters().put("id", mdId);			
		} catch (Exception e) {
			// every failure, whether in the lookup, the xpath evaluation or the base preparation,
			// surfaces as an IllegalStateException carrying the cause.
			throw new IllegalStateException("problem parsing harvesting instance", e);
		}		
	}

	private void defineFunctions(XPath xpath) {
		xpath.setXPathFunctionResolver(new XPathFunctionResolver() {

			@Override
			public XPathFunction resolveFunction(QName name, int arity) {
				// only a function whose namespace URI is literally str and whose local name is
				// replace is supplied; any other function gets null and stays unresolved.
				if (name.getNamespaceURI().equals("str") && name.getLocalPart().equals("replace")) return new XPathFunction() {
					
					@Override
					public Object evaluate(List args) throws XPathFunctionException {
						// the first argument arrives as a node-set and only the text of its first
						// node is used; the other two act as regex and replacement for
						// String.replaceAll, so text a-b with - and _ yields a_b.
						String txt = ((NodeList)args.get(0)).item(0).getTextContent();
						return txt.replaceAll((String)args.get(1), (String)args.get(2));
					}
				};
				return null;
			}
		});
	}

	@Override
	protected String locateService() {
		try {
			// a lookup failure yields null rather than an exception.
			return lookupLocator.getService().getResourceProfileByQuery("collection('/db/DRIVER/ServiceResources/MDStoreServiceResourceType')//RESOURCE_IDENTIFIER/@value/string()");
		} catch (ISLookUpException e) {
			return null;
		}		
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public String getMdstoreXPath() {
		return mdstoreXPath;
	}

	public void setMdstoreXPath(String mdstoreXPath) {
		this.mdstoreXPath = mdstoreXPath;
	}

	public String getInputAttribute() {
		return inputAttribute;
	}

	public void setInputAttribute(String inputAttribute) {
		this.inputAttribute = inputAttribute;
	}

	public SinkSourceParser getSinkSourceParser() {
		return sinkSourceParser;
	}

	@Required
	public void setSinkSourceParser(SinkSourceParser sinkSourceParser) {
		this.sinkSourceParser = sinkSourceParser;
	}

}
