/*
 * Server side of a GWT RPC service that manages registry profiles. It deletes, validates and
 * invalidates profiles through the registry service, bulk-imports profile files from a directory,
 * and builds repository profiles from client-supplied details. Adding and updating a repository
 * both use applyRepositoryDetails. It fills an XML profile, taken from a classpath template for
 * new repositories or from the stored profile for updates, and may geocode the base URL's host
 * when coordinates are missing. Spring injects the collaborators through setters, and the resource
 * loader must be set before importProfiles runs. Registry failures become false, null or a
 * MyGwtException, depending on the method.
 */
package eu.bratavex.enabling.ui.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.common.beans.DHNInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.enabling.ui.common.services.RegistryService;
import eu.bratavex.enabling.ui.server.util.ResourceSubmitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;

public class RegistryServlet extends RemoteServiceServlet implements RegistryService, ResourceLoaderAware {

    private static final long serialVersionUID = 8541042711174183040L;

    /**
     * Registry service used for every write (delete, validate, insert, update); each method asks
     * the locator for the service anew on every call.
     */
    private ServiceLocator<ISRegistryService> isRegistryLocator;
    /**
     * Used only by updateRepository, to fetch the current profile XML before rewriting it.
     */
    private ServiceLocator<ISLookUpService> isLookUpLocator;
    /**
     * Registers single profile files during import and submits the default schemas.
     */
    private ResourceSubmitter resourceSubmitter;

    private static final Log log = LogFactory.getLog(RegistryServlet.class);
    private ResourceLoader resourceLoader;
    /**
     * Prefix to which the repository's host name is appended to form the geocoding request URL.
     */
    private String geocodingBaseUrl;
	
    public ServiceLocator<ISRegistryService> getIsRegistryLocator() {
        return isRegistryLocator;
    }
    @Required
    public void setIsRegistryLocator(ServiceLocator<ISRegistryService> isRegistryLocator) {
        this.isRegistryLocator = isRegistryLocator;
    }
    public ServiceLocator<ISLookUpService> getIsLookUpLocator() {
        return isLookUpLocator;
    }
    @Required
    public void setIsLookUpLocator(ServiceLocator<ISLookUpService> isLookUpLocator) {
        this.isLookUpLocator = isLookUpLocator;
    }
    
    
	@Override
	public Boolean deleteProfile(String id) {
		try {
			// Any failure, including one from locating the service, reaches the client as false
			// rather than as an exception.
			return isRegistryLocator.getService().deleteProfile(id);
		} catch (Exception e) {
			return false;
		}
	}
	@Override
	public Boolean removeAllProfiles(List<String> list) {
		// The service is located once, before the loop, so a failure here propagates instead of
		// yielding false.
		ISRegistryService registry = isRegistryLocator.getService();
		boolean removed = true;
		// A failed delete does not stop the loop: every id is tried, and the result is false if at
		// least one failed; an empty list gives true.
		for (String profId: list) {
			try {
				registry.deleteProfile(profId);
			} catch(Exception e) {
				removed = false;
			}
		}
		return removed;
	}
	@Override
	public String invalidateProfile(String id) {
		try {
			// On any exception the client receives null instead of the service's result.
			return isRegistryLocator.getService().invalidateProfile(id);
		} catch (Exception e) {
			return null;
		}
	}
	@Override
	public String validateProfile(String id) {
		try {
			// Same failure handling as invalidateProfile: null on any exception.
			return isRegistryLocator.getService().validateProfile(id);
		} catch (Exception e) {
			return null;
		}
	}
	@Override
	public String importProfiles(String path) throws MyGwtException {
		// scanning the given directory (must be accessible from the backend machine!)
		log.info("importing profiles in " + path);
		int cOk = 0;
		int cTotal = 0;
		try {
			// The random suffix gives each import run its own folder for registered files; the
			// folder is created lazily, only once a file registers.
			File dirDone = new File(path + "/done_" + UUID.randomUUID());
			boolean doneDirCreated = false;
			// An invalid path is reported in the returned text rather than as an exception.
			if (!new File(path).isDirectory()) {
				return "ERROR: invalid directory";
			}
			// The pattern lists only the directory's direct entries; subfolders, including done
			// folders from earlier runs, are skipped by the isFile test below.
			for (Resource res: ResourcePatternUtils.getResourcePatternResolver(resourceLoader).getResources("file://" + path + "/*")) {
				if (res.getFile().isFile()) {
					cTotal++;
					if (resourceSubmitter.registerFile(res)) {
						// mkdirs is retried after each successful registration until it succeeds
						// once; until then, registered files stay in place but are still counted.
						if (!doneDirCreated) {
							doneDirCreated = dirDone.mkdirs();
						}
						if (doneDirCreated) {
							res.getFile().renameTo(new File(dirDone, res.getFile().getName()));
						}
						cOk++;
					}					
				}
			}
		} catch (IOException e) {
			log.info("got some exception: " + e);
			throw new MyGwtException("cannot find profiles to import", e.toString());
		}
		// Reports successes over files seen, e.g. 3 of 5 files registered gives "3/5".
		return cOk + "/" + cTotal;
	}
	@Override
	public Boolean uploadDefaultSchemas() {
		return resourceSubmitter.submitDefaultSchemas();
	}
	
	@Override
	public Boolean updateDHN(DHNInfo info) throws MyGwtException {
		// These four properties replace the whole SERVICE_PROPERTIES node; String.valueOf turns a
		// null field into the text "null", and each value is escaped because it sits inside single
		// quotes.
		String textProps = "<SERVICE_PROPERTIES>" +
		"<PROPERTY key='name' value='" + escapeXmlAttribute(String.valueOf(info.getName())) + "'/>" +
		"<PROPERTY key='latitude' value='" + escapeXmlAttribute(String.valueOf(info.getLat())) + "'/>" +
		"<PROPERTY key='longitude' value='" + escapeXmlAttribute(String.valueOf(info.getLng())) + "'/>" +
		"<PROPERTY key='timezone' value='" + escapeXmlAttribute(String.valueOf(info.getTimezone())) + "'/>" +
		"</SERVICE_PROPERTIES>";
		try {
			return isRegistryLocator.getService().updateProfileNode(info.getIdentifier(), "//SERVICE_PROPERTIES", textProps);
		} catch (ISRegistryException e) {
			// Only the message is forwarded to the client; the second argument is left empty.
			throw new MyGwtException(e.getMessage(), "");
		}
	}

	// escapes a value to be placed inside a single-quoted XML attribute
	private static String escapeXmlAttribute(String value) {
		// The ampersand must be replaced first, or the entities made by later replacements would
		// be escaped again: "a<b" becomes "a&lt;b", whereas with & last it would become
		// "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	@Override
	public String addRepository(RepositoryDetailsInfo repo) throws MyGwtException {
		try {
			SAXReader reader = new SAXReader();
			// The template is loaded relative to this class's package on the classpath and must
			// contain every element that applyRepositoryDetails selects.
			Document doc = reader.read(getClass().getResourceAsStream("repository-tmpl.xml"));
			
	        applyRepositoryDetails(doc, repo);
			
			// The filled profile is submitted for validation under the repository resource type,
			// and the registry's returned string goes back to the client.
			return isRegistryLocator.getService().insertProfileForValidation("RepositoryServiceResourceType", doc.asXML());
		} catch (Exception e) {
            log.error("Error adding repository", e);
            // Every failure, including parse errors and template nodes that are not found, becomes
            // a MyGwtException carrying the message.
            throw new MyGwtException(e.getMessage(), "");
		}
	}
	
	@Override
	public void updateRepository(String id, RepositoryDetailsInfo repo) throws MyGwtException {
		try {
			// The stored profile is the starting point, so elements that applyRepositoryDetails
			// does not touch, and extra fields absent from repo, keep their current values.
			String profileSource = isLookUpLocator.getService().getResourceProfile(id);
			
			SAXReader reader = new SAXReader();
			// do not resolve external entities of the stored profile
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(new StringReader(profileSource));

	        applyRepositoryDetails(doc, repo);			
			
			// The rewritten document replaces the stored profile as a whole, under the same id and
			// resource type.
			isRegistryLocator.getService().updateProfile(id, doc.asXML(), "RepositoryServiceResourceType");
		} catch (Exception e) {
            log.error("Error adding repository", e);
            throw new MyGwtException(e.getMessage(), "");
		}		
	}
	
	
    /**
     * Mutates doc in place. Every XPath below must match an element, otherwise selectSingleNode
     * returns null and the call fails with a NullPointerException, which both callers turn into a
     * MyGwtException.
     */
    protected void applyRepositoryDetails(Document doc, RepositoryDetailsInfo repo) {

		// Coordinates:
		float lng = repo.getLng();
		float lat = repo.getLat();
		
		// try to detect coordinates if not set:
		if ((lat==(float)0.0) && (lng==(float)0.0))
			try {
				// Each coordinate is replaced only if the service returned it; on any failure both
				// keep their values, so 0.0 is written.
				Map<String, Float>  geoInfo = obtainGeoGraphichInfoForURL(repo.getBaseUrl());
				if (geoInfo.containsKey("latitude"))
					lat = geoInfo.get("latitude"); 
				if (geoInfo.containsKey("longitude"))
					lng = geoInfo.get("longitude");
			} catch (Exception e) {
				log.warn("Failed discovery of Geographic Info");
			}
			
		// update within document:
		doc.selectSingleNode("//OFFICIAL_NAME").setText(repo.getName());
		doc.selectSingleNode("//ENGLISH_NAME").setText(repo.getEnglishName());
		doc.selectSingleNode("//REPOSITORY_INSTITUTION").setText(repo.getInstitution());
		doc.selectSingleNode("//ICON_URI").setText(repo.getIcon());
		doc.selectSingleNode("//ADMIN_INFO").setText(repo.getEmail());
		doc.selectSingleNode("//REPOSITORY_WEBPAGE").setText(repo.getUrl());
		doc.selectSingleNode("//TYPOLOGY").setText(repo.getPlatform());
		doc.selectSingleNode("//COUNTRY").setText(repo.getCountry());
		// Float.toString gives text such as "12.5" or "0.0".
		doc.selectSingleNode("//LONGITUDE").setText(Float.toString(lng));
		doc.selectSingleNode("//LATITUDE").setText(Float.toString(lat));
		doc.selectSingleNode("//TIMEZONE").setText(Float.toString(repo.getTimezone()));
		
		// Fill in extra_fields:
		Element extraNode = (Element) doc.selectSingleNode("//EXTRA_FIELDS");
		for(Map.Entry<String, String> entry: repo.getExtraFields().entrySet()) {
			Element field = null;
			for (Object candidate : extraNode.elements("FIELD")) {
				if (String.valueOf(entry.getKey()).equals(((Element) candidate).elementText("key"))) {
					field = (Element) candidate;
					break;
				}
			}
			if (field == null)
				field = extraNode.addElement("FIELD");
			else
				field.clearContent();
			field.addElement("key").addText(entry.getKey());
			field.addElement("value").addText(entry.getValue());
		}
        
		// Fill in interfaces:
		Element ifcs = (Element) doc.selectSingleNode("//INTERFACES");
		// Unlike extra fields, interfaces are rebuilt from scratch, so any interfaces already in
		// the profile are dropped.
		ifcs.clearContent();
		// Harvesting:
		Element ifcHarv = ifcs.addElement("INTERFACE");
		Element protHarv = ifcHarv.addElement("ACCESS_PROTOCOL");
		protHarv.setText(repo.getHarvProtocol());
		// Credential and filter attributes are written only when set, so absent values leave no
		// empty attribute.
		if (repo.getHarvUsername() != null)
				protHarv.addAttribute("username", repo.getHarvUsername());
		if (repo.getHarvPassword() != null)
			protHarv.addAttribute("password", repo.getHarvPassword());
		if (repo.getHarvFilter() != null) 
			protHarv.addAttribute("filter", repo.getHarvFilter());
		ifcHarv.addElement("BASE_URL").setText(repo.getBaseUrl());
		ifcHarv.addElement("FORMATS").addElement("FORMAT").setText(repo.getHarvMetadataFormat());
		Element sets = ifcHarv.addElement("SETS");
		// A null set list still leaves an empty SETS element.
		if (repo.getHarvSets() != null)
			for(String set: repo.getHarvSets())
				sets.addElement("SET").addText(set);
		// Fulltext:
		if (repo.getFulltextProtocol() != null) {
			Element ifcFulltext = ifcs.addElement("INTERFACE");
			Element protFulltext = ifcFulltext.addElement("ACCESS_PROTOCOL");
			protFulltext.setText(repo.getFulltextProtocol());
			if (repo.getFulltextUsername() != null)
					protFulltext.addAttribute("username", repo.getFulltextUsername());
			if (repo.getFulltextPassword() != null)
				protFulltext.addAttribute("password", repo.getFulltextPassword());
			if (repo.getFulltextFilter() != null) 
				protFulltext.addAttribute("filter", repo.getFulltextFilter());
			ifcFulltext.addElement("BASE_URL").setText(repo.getFulltextUrl());
			ifcFulltext.addElement("FORMATS").addElement("FORMAT").setText("fulltext");
			ifcFulltext.addElement("SETS");
		}    	
    	
    }
	
    /**
     * Obtain the lat, long information from the geocoding service (ip2coordinates), using the host name.
     */
    protected Map<String, Float> obtainGeoGraphichInfoForURL(String address) throws IOException {
    	// The inner URL contributes only the host, without scheme, port or path; a malformed
    	// address throws MalformedURLException, which is an IOException.
    	URL geoServerURL = new URL(geocodingBaseUrl + new URL(address).getHost());
    	String json = "";
    	// Lines are joined without separators using the platform default charset, so the body
    	// becomes one line for the regexes below.
    	BufferedReader br = new BufferedReader(new InputStreamReader(geoServerURL.openStream()));
    	String str = "";
    	while ((str = br.readLine())!= null )
    		json += str;
    	br.close();
   
    	// parse json without a library:
    	Map<String, Float> response = new HashMap<String, Float>();
    	// The first pattern drops everything up to the last '{' that has text before it, and the
    	// second drops everything from the first '}' that has text after it; the rest is split on
    	// commas. For x({"latitude":12.5,"longitude":3.0}) this leaves "latitude":12.5 and
    	// "longitude":3.0, giving 12.5 and 3.0. The text after each part's first colon must parse
    	// as a float, otherwise a NumberFormatException propagates.
    	for (String s: json.replaceAll(".+\\{","").replaceAll("\\}.+", "").split(","))
	    	if (s.contains("latitude"))
					response.put("latitude", Float.valueOf(s.substring(s.indexOf(":")+1)));
				else if (s.contains("longitude"))
					response.put("longitude", Float.valueOf(s.substring(s.indexOf(":")+1)));
	    // The map is empty when no part mentions either key.
	    return response;    	    	
    }
    

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		// Spring calls this because the servlet is ResourceLoaderAware; importProfiles resolves
		// its file pattern through this loader.
		this.resourceLoader = resourceLoader;
	}
	public ResourceSubmitter getResourceSubmitter() {
		return resourceSubmitter;
	}
	@Required
	public void setResourceSubmitter(ResourceSubmitter resourceSubmitter) {
		this.resourceSubmitter = resourceSubmitter;
	}
	/**
	 * @param geocodingBaseUrl the base URL of the geocoding service, the host name is appended (e.g. http://host/ip2coordinates/)
	 */
	@Required
	public void setGeocodingBaseUrl(String geocodingBaseUrl) {
		this.geocodingBaseUrl = geocodingBaseUrl;
	}
    
}
