package eu.bratavex.enabling.manager.msro.openaire;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.wf.SinkSourceParser;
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

import org.springframework.beans.factory.annotation.Required;
import org.w3c.dom.NodeList;

/**
 * Job node that reads the mdstore referenced by a profile and stores its identifier and its dnet:// descriptor in the
 * token environment (mdId, dataSink, dataSource).
 * 
 */
public class FindMDStore extends AbstractJobNode {


	private ServiceLocator<ISLookUpService> lookupLocator;

	private SinkSourceParser sinkSourceParser;

	private String mdFormat;

	/**
	 * The default picks the DATA_SINK element anywhere in the profile, and its string value
	 * becomes the descriptor.
	 */
	private String mdstoreXPath = "//DATA_SINK";

	private String inputAttribute = "hdsId";

	@Override
    public void execute(final Engine engine, final NodeToken token) {
		try {

			final String hiBody = lookupLocator.getService().getResourceProfile(token.getEnv().getAttribute(getInputAttribute()));
			XPath xpath = XPathFactory.newInstance().newXPath();
			defineFunctions(xpath);
			final String descriptor = xpath.evaluate(mdstoreXPath, new StringOpaqueResource(hiBody).asDom());
            // A value starting with dnet: is a full descriptor, so the id is parsed out of it;
            // anything else is taken as the id itself.
            final String mdId = descriptor.startsWith("dnet:") ? sinkSourceParser.getId(descriptor) : descriptor;
            final String sinkSource = descriptor.startsWith("dnet:") ? descriptor : "dnet://MDStore/" + mdId;

			token.getEnv().setAttribute("mdId", mdId);
			// The same descriptor goes into both dataSink and dataSource, so later nodes can
			// either write to or read from this mdstore.
			token.getEnv().setAttribute("dataSink", sinkSource);
			token.getEnv().setAttribute("dataSource", sinkSource);

			engine.complete(token, Arc.DEFAULT_ARC);
		} catch (Exception e) {
			failed(engine, token, e);
		}
    }
    
    private void defineFunctions(final XPath xpath) {
        xpath.setXPathFunctionResolver(new XPathFunctionResolver() {
			
			@Override
        	public XPathFunction resolveFunction(final QName name, int arity) {
				// Only namespace URI str with local name replace is served, whatever the arity;
				// returning null leaves every other function unresolved.
				if (name.getNamespaceURI().equals("str") && name.getLocalPart().equals("replace"))
					return new XPathFunction() {
						
						@Override
                        public Object evaluate(@SuppressWarnings("rawtypes") final List args) throws XPathFunctionException {
							// The first argument is read as a node set and only its first node's
							// text is used; the second and third are the regex and replacement for
							// String.replaceAll.
							String txt = ((NodeList)args.get(0)).item(0).getTextContent();
							return txt.replaceAll((String)args.get(1), (String)args.get(2));
						}
					};
				else 
					return null;
        	}
		});
    }

	public String getMdFormat() {
		return mdFormat;
	}

	public void setMdFormat(final String mdFormat) {
		this.mdFormat = mdFormat;
	}

	@Required
	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	@Required
	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public SinkSourceParser getSinkSourceParser() {
		return sinkSourceParser;
	}

	public void setSinkSourceParser(final SinkSourceParser sinkSourceParser) {
		this.sinkSourceParser = sinkSourceParser;
	}

	public String getMdstoreXPath() {
		return mdstoreXPath;
	}

	public void setMdstoreXPath(final String mdstoreXPath) {
		this.mdstoreXPath = mdstoreXPath;
	}

	public String getInputAttribute() {
		return inputAttribute;
	}

	public void setInputAttribute(final String inputAttribute) {
		this.inputAttribute = inputAttribute;
	}

	
}
