/*
 * checks whether the mdstore referenced by a profile still exists, and routes the workflow on that
 * answer. execute reads the profile named by the inputAttribute token attribute and evaluates
 * mdstoreXPath over it, with a str:replace function available. The result, passed through
 * sinkSourceParser when it starts with dnet:, is the mdstore id. The node then asks the lookup
 * service for that id's own profile. Finding it completes the token on the default arc, while a
 * not-found answer completes it on the notFound arc.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpDocumentNotFoundException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.StringOpaqueResource;
import eu.bratavex.workflow.AbstractJobNode;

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

public class MDStoreVerifyJobNode extends AbstractJobNode {

	private static final Log log = LogFactory.getLog(MDStoreVerifyJobNode.class);
	
	private ServiceLocator<ISLookUpService> lookupLocator;
	
	/**
	 * xpath whose string result is either the mdstore id or a dnet: descriptor to be parsed.
	 */
	private String mdstoreXPath;
	
	/**
	 * token env attribute naming the profile to read; defaults to hiId.
	 */
	private String inputAttribute = "hiId";
	
	private SinkSourceParser sinkSourceParser;
	
	@Override
	public void execute(Engine engine, NodeToken token) {
		try {
			// first lookup: the profile holding the mdstore reference, fetched by the id stored in
			// the token's own env.
			String hiBody = lookupLocator.getService().getResourceProfile(token.getEnv().getAttribute(getInputAttribute()));
			XPath xpath = XPathFactory.newInstance().newXPath();
			defineFunctions(xpath);
			String descriptor = xpath.evaluate(mdstoreXPath, new StringOpaqueResource(hiBody).asDom());
			// descriptors starting with dnet: are parsed by sinkSourceParser; any other value is
			// already the id.
			String mdId = descriptor.startsWith("dnet:")?sinkSourceParser.getId(descriptor):descriptor;
			
			log.info("verifying mdstore " + mdId);
				// the inner try catches only the not-found case, so any other lookup failure falls
				// through to the outer catch and aborts execution instead of taking an arc.
				try {
					// the returned profile is discarded; only whether the call succeeds matters.
					lookupLocator.getService().getResourceProfile(mdId);
					engine.complete(token, Arc.DEFAULT_ARC);
				} catch (ISLookUpDocumentNotFoundException e) {
					// the workflow definition must provide an arc named notFound for this branch.
					engine.complete(token, "notFound");
				}

		} catch (Exception e) {
			// failures in reading the referring profile, in the xpath or in the existence check
			// other than not-found all become an IllegalStateException.
			throw new IllegalStateException("problem parsing harvesting instance", e);
		}
		
	}
	
	private void defineFunctions(XPath xpath) {
		xpath.setXPathFunctionResolver(new XPathFunctionResolver() {

			@Override
			public XPathFunction resolveFunction(QName name, int arity) {
				// only namespace URI str with local name replace is resolved; any other function
				// gets null.
				if (name.getNamespaceURI().equals("str") && name.getLocalPart().equals("replace")) return new XPathFunction() {
					
					@Override
					public Object evaluate(List args) throws XPathFunctionException {
						// text of the first node of the first argument, rewritten with args 1 and
						// 2 as regex and replacement.
						String txt = ((NodeList)args.get(0)).item(0).getTextContent();
						return txt.replaceAll((String)args.get(1), (String)args.get(2));
					}
				};
				return null;
			}
		});
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	/**
	 * sets the required lookup service
	 * 
	 * @param lookupLocator ISLookup service implementation
	 */
	@Required
	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	/**
	 * @return the xpath string used to resolve the resource ID to be verified
	 */
	public String getMdstoreXPath() {
		return mdstoreXPath;
	}

	/**
	 * defines the xpath string used to resolve the resource ID to be verified
	 * 
	 * @param mdstoreXPath
	 */
	public void setMdstoreXPath(String mdstoreXPath) {
		this.mdstoreXPath = mdstoreXPath;
	}

	public String getInputAttribute() {
		return inputAttribute;
	}

	/**
	 * defines the name of the variable that holds the resource ID needed to resolve the mdstore id
	 * 
	 * @param inputAttribute the attribute name
	 */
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
