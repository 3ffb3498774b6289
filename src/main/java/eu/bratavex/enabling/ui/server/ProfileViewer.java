package eu.bratavex.enabling.ui.server;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.annotation.Resource;
import javax.servlet.ServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Gets a profile and transforms it using a given XSLT sheet.
 * 
 * Returns An HTML representation of the entity
 */
@Controller
public class ProfileViewer {
	
	/** The IS Lookup service locator. */
	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;
	
	/**
	 * Gets the profile. 
	 *
	 * @param response the response
	 * @param id the id
	 * @param style the name of the XSLT sheet, or null for plain XML
	 * @param outputStream the output stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@RequestMapping("/userinterface/profile.do")
    public void getProfile(	final ServletResponse response, 
    		@RequestParam(value = "id", required = true) final String id, 
    		@RequestParam(value = "style", required = false) final String style, 
    		final OutputStream outputStream) throws IOException {
    	
    	String textToSend = "";
    	
    	try {
    		final String prof = isLookUpLocator.getService().getResourceProfile(id);
    		    		
    		if (style != null) {
    			// Return as text html
    			response.setContentType("text/html");
    			
    			final InputStream stream = this.getClass().getResourceAsStream(style + ".xslt");
    			if (stream != null) {
    				try {
	    				final SAXReader reader = new SAXReader();
	    				// external entities are never resolved
	    				reader.setEntityResolver(new EntityResolver() {
	    					public InputSource resolveEntity(final String publicId, final String systemId) {
	    						return new InputSource(new StringReader(""));
	    					}
	    				});
	    				final TransformerFactory factory = TransformerFactory.newInstance();
	    				final Document documentXSLT = reader.read(stream);
	    				final DocumentSource sourceXSLT = new DocumentSource(documentXSLT);
	    				final Transformer transformer = factory.newTransformer(sourceXSLT);
	    				final Document document = reader.read(new StringReader(prof));
	    				final DocumentSource source = new DocumentSource(document);
	    				final DocumentResult result = new DocumentResult();
	    				transformer.transform(source, result);
	    				textToSend = result.getDocument().asXML();
    				} catch(Exception e) {
    					textToSend = "Error applying stylesheet: " + e.getMessage();
    				}
    			}
    			
    		} else {
        		// Return as text xml
    			response.setContentType("application/xml");
    			
    			textToSend = prof;
    		}
    		
    	} catch (Exception e) {
    		textToSend = e.getMessage() != null ? e.getMessage() : e.toString();
    	}
    	
    	outputStream.write(textToSend.getBytes());
    	outputStream.flush();
        outputStream.close();
    }
    
    /**
     * Gets the resource type schema.
     *
     * @param response the response
     * @param name the name
     * @param outputStream the output stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @RequestMapping("/userinterface/schema.do")
    public void getProfile(final ServletResponse response, 
    		@RequestParam(value = "name", required = true) final String name, final OutputStream outputStream) throws IOException {
    	String textToSend;
    	
    	try {
    		textToSend = isLookUpLocator.getService().getResourceTypeSchema(name);
    		response.setContentType("application/xml");
    	} catch (Exception e) {
    		textToSend = e.getMessage() != null ? e.getMessage() : e.toString();
    		response.setContentType("text/html");
    	}
        
    	outputStream.write(textToSend.getBytes());
    	outputStream.flush();
    	outputStream.close();
    }

	/**
	 * Gets the IS Lookup service locator.
	 *
	 * @return the IS Lookup service locator
	 */
	public ServiceLocator<ISLookUpService> getIsLookUpLocator() {
		return isLookUpLocator;
	}

	/**
	 * Sets the IS Lookup service locator.
	 * 
	 * @param isLookUpLocator the IS Lookup service locator
	 */
	public void setIsLookUpLocator(final ServiceLocator<ISLookUpService> isLookUpLocator) {
		this.isLookUpLocator = isLookUpLocator;
	}
    
    
}
