/*
 * Authenticates a user against a remote authorization service, then authorizes by passing back the
 * security context that the service issued. authenticate sends the login and a hex digest of the
 * password, and on success reads the context id from the first SOAP header of the response.
 * authorize puts that id into an outgoing header before asking about a resource and an action.
 * Both methods swallow exceptions and answer null or false.
 */
package eu.bratavex.enabling.ui.server.auth;

import com.google.common.collect.Lists;

import eu.bratavex.enabling.aas.rmi.A2Service;
import eu.bratavex.enabling.aas.rmi.AuthenticateRequest;
import eu.bratavex.enabling.aas.rmi.AuthenticateResp;
import eu.bratavex.enabling.aas.rmi.AuthorizeRequest;
import eu.bratavex.enabling.aas.rmi.TypedString;
import eu.bratavex.enabling.tools.ServiceLocator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.BindingProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.headers.Header;
import org.springframework.beans.factory.annotation.Required;
import org.w3c.dom.Element;

public class AuthenticationManagerAAS implements AuthenticationManager {
    
	/**
	 * Name used both for the outgoing header's QName and for the DOM element that carries the
	 * context id.
	 */
	private static final String HTTP_HEADER_SEC_CTX = "DriverCtxIdChain";
	private ServiceLocator<A2Service> a2SLocator;
	/**
	 * Default resource and action, checked by the one-argument authorize.
	 */
	private String resource;
	private String action;
	private static final Log log = LogFactory.getLog(AuthenticationManagerAAS.class);
    
	@Override
	public Principal authenticate(String email, String password) {
		try {
			A2Service aas = a2SLocator.getService();
			AuthenticateRequest request = new AuthenticateRequest();
        		
			TypedString principals = createTypedString("login", email);
        		
			TypedString credentials = createTypedString("password", asMD5(password));
        		
			TypedString[] principalsArray = new TypedString[]{principals};
			TypedString[] credentialsArray= new TypedString[]{credentials};
			request.setPrincipals(principalsArray);
			request.setCredentials(credentialsArray);

			AuthenticateResp a2Response = aas.authenticate(request);

			// Any error reported in the response counts as a failed login, whatever else the
			// response holds.
			if (a2Response.getErrors() != null && a2Response.getErrors().length > 0) {
				return null;
			}
			// Reads the response context of the proxy just used: the first entry of the CXF header
			// list must be a DOM element whose text is the context id; if the header is absent,
			// the catch returns null.
			String secCtxId = ((Element) ((Header) ((List) ((BindingProvider) aas).getResponseContext().get(Header.HEADER_LIST)).get(0)).getObject()).getTextContent();

			return new Principal(email, secCtxId);
			} catch (Exception e) {
				log.error("Authentication Error: " + e.getMessage());
			}
			return null;
	}
	@Override
	public boolean authorize(Principal principal) {
		return authorize(principal, resource, action);
	}
	@Override
	public boolean authorize(Principal principal, String resource, String action) {
		log.warn("authorizing " + this + ": " + principal);
		if (principal == null)
			return false;        
		try {
			AuthorizeRequest request = new AuthorizeRequest();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// A fresh throwaway document serves only to create the header element.
			Element secCtx = builder.newDocument().createElement(HTTP_HEADER_SEC_CTX);
			secCtx.setTextContent(principal.getSecurityContext());
			request.setResource(createTypedString(null, resource));
			request.setAction(createTypedString(null, action));
        		
			A2Service aas = a2SLocator.getService();
			// The header is stored on the shared proxy's request context, so the lock stops other
			// threads from replacing it between setting it and the call that sends it.
			synchronized (aas) {
				((BindingProvider) aas).getRequestContext().put(Header.HEADER_LIST, Lists.newArrayList(new Header(new QName(HTTP_HEADER_SEC_CTX), secCtx)));

				return aas.authorize(request).isAuthorized();
			}
		} catch (Exception e) {
			log.error("Authentication Error: " + e.getMessage());
		}
			return false;
	}
	private TypedString createTypedString(String type, String s) {
		TypedString  typedString = new TypedString();
		typedString.setText(s);
		// The type may be null, as it is for the resource and action in authorize.
		typedString.setType(type);
		return typedString;
	}
	private String asMD5(String input) throws NoSuchAlgorithmException {
		MessageDigest md =
		MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset.
		md.update(input.getBytes());
        
		BigInteger hash = new BigInteger(1,md.digest());
			return Integer.toHexString(hash.intValue());
	}
    
	public ServiceLocator<A2Service> getA2SLocator() {
		return a2SLocator;
	}
	@Required
	public void setA2SLocator(ServiceLocator<A2Service> aasLocator) {
		this.a2SLocator = aasLocator;
	}
	public String getResource() {
		return resource;
	}
	@Required
	public void setResource(String resource) {
		this.resource = resource;
	}
	public String getAction() {
		return action;
	}
	@Required
	public void setAction(String action) {
		this.action = action;
	}
}
