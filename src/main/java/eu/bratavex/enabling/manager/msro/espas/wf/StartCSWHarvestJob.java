/*
 * Prepares a blackboard START-HARVESTING request for a CSW harvester service. locateService finds
 * the harvester's profile id through the lookup service. prepareJob reads the harvest profile
 * named by the process attribute cswHarvestId and follows its CSW_IDENTIFIER to the CSW profile.
 * It then copies the URL, date range, record type, CSW id and data sink into the job parameters.
 * Both steps share the injected lookup locator.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.StringOpaqueResource;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.BlackboardJobNode;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class StartCSWHarvestJob extends BlackboardJobNode {

	private Log logger = LogFactory.getLog(this.getClass());

	private ServiceLocator<ISLookUpService> lookupLocator;
	
	/* (non-Javadoc)
	 * @see eu.bratavex.workflow.BlackboardJobNode#locateService(com.googlecode.sarasvati.NodeToken)
	 */
	protected String locateService(final NodeToken token) {
		// Returns the RESOURCE_IDENTIFIER value of the profile typed
		// CSHarvesterServiceResourceType. A lookup failure yields null instead of an exception.
		final String query = "//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'CSHarvesterServiceResourceType']" +
				"//RESOURCE_IDENTIFIER/@value/string()";
		try {
			return lookupLocator.getService().getResourceProfileByQuery(query);
		} catch (ISLookUpException e) {
			return null;
		}
    }
    /* (non-Javadoc)
     * @see eu.bratavex.workflow.BlackboardJobNode#prepareJob(eu.bratavex.enabling.tools.blackboard.BlackboardJob, com.googlecode.sarasvati.NodeToken)
     */
    
	@Override
	protected void prepareJob(final BlackboardJob job, final NodeToken token) {
		// Runs the base preparation before the CSW-specific action and parameters are added on
		// top.
		super.prepareJob(job, token);
		try {
		final String cswHarvestId=token.getProcess().getEnv().getAttribute("cswHarvestId");
		
		final String cswhBody=lookupLocator.getService().getResourceProfile(cswHarvestId);
		final XPath xpath = XPathFactory.newInstance().newXPath();
		Document doc=new StringOpaqueResource(cswhBody).asDom();
		// The CSW id must be read from the harvest profile first, because it names the second
		// profile fetched below.
		final String cswId=xpath.evaluate("//CSW_IDENTIFIER", doc);
		final String fromDate=xpath.evaluate("//DATE_FROM", doc);
		final String toDate=xpath.evaluate("//DATE_TO", doc);
		final String type=xpath.evaluate("//OBJECT_TYPE", doc);
		
		final String cswBody=lookupLocator.getService().getResourceProfile(cswId);
		Document cswDoc=new StringOpaqueResource(cswBody).asDom();
		
		final String url=xpath.evaluate("//INTERFACE[ACCESS_PROTOCOL/text()='CSW']/BASE_URL/text()", cswDoc);
		final String dataSink=xpath.evaluate("//DATA_SINK/text()", cswDoc);
		job.setAction("START-HARVESTING");
		job.getParameters().put("URL", url);
		job.getParameters().put("FROM-DATE", fromDate);
		job.getParameters().put("TO-DATE", toDate);
		job.getParameters().put("RECORD-TYPE", type);
		// Harvesting starts at record 0 and asks for pages of 100 records.
		job.getParameters().put("NEXT-RECORD", "0");
		job.getParameters().put("MAX-RECORDS", "100");
		job.getParameters().put("cswId", cswId);
		job.getParameters().put("dataSink", dataSink);
		} catch (Exception e) {
			logger.error("Job preparation FAILED",e);
			// Any lookup, parsing or XPath failure is logged and rethrown unchecked, so prepareJob
			// never returns normally with the parameters only partly filled.
			throw new RuntimeException("Job preparation FAILED",e);
		}
	}
	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}
	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

}
