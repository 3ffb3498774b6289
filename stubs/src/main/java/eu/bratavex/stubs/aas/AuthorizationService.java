/*
 * Stand-in for the authentication and authorization service (AAS, API eu.bratavex.enabling.aas.rmi)
 * that AuthenticationManagerAAS calls. Users and what each may do come from a settings file
 * (aas.properties: user.<login>=<password>, grant.<login>=<resource>:<action>,...). A successful
 * authenticate opens a security context and answers with its id in the SOAP response header
 * DriverCtxIdChain; authorize reads the id from the request header of that name.
 */
package eu.bratavex.stubs.aas;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.headers.Header;
import org.springframework.beans.factory.annotation.Required;
import org.w3c.dom.Element;

import com.google.common.collect.Lists;

import eu.bratavex.enabling.aas.rmi.A2Service;
import eu.bratavex.enabling.aas.rmi.AuthenticateRequest;
import eu.bratavex.enabling.aas.rmi.AuthenticateResp;
import eu.bratavex.enabling.aas.rmi.AuthorizeRequest;
import eu.bratavex.enabling.aas.rmi.AuthorizeResp;
import eu.bratavex.enabling.aas.rmi.TypedString;

public class AuthorizationService implements A2Service {

	private static final Log log = LogFactory.getLog(AuthorizationService.class);

	@Override
	public String identify() {
		return "authentication and authorization service stand-in";
	}

	private static final String HEADER_SEC_CTX = "DriverCtxIdChain";

	/** injected by CXF when the service is published */
	@Resource
	private WebServiceContext context;

	private Properties settings;

	/** security context id -> login */
	private final Map<String, String> securityContexts = new ConcurrentHashMap<String, String>();

	@Override
	public AuthenticateResp authenticate(final AuthenticateRequest request) {
		final String login = value(request.getPrincipals(), "login");
		final String password = settings.getProperty("user." + login);
		final AuthenticateResp resp = new AuthenticateResp();
		try {
			if (password == null || !credential(password).equals(value(request.getCredentials(), "password"))) {
				resp.setErrors(new String[] { "wrong login or password: " + login });
				return resp;
			}
			final String id = UUID.randomUUID().toString();
			securityContexts.put(id, login);
			final Element secCtx = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(HEADER_SEC_CTX);
			secCtx.setTextContent(id);
			final Header header = new Header(new QName(HEADER_SEC_CTX), secCtx);
			header.setDirection(Header.Direction.DIRECTION_OUT);
			context.getMessageContext().put(Header.HEADER_LIST, Lists.newArrayList(header));
			log.info("authenticated " + login + ", security context " + id);
		} catch (final Exception e) {
			resp.setErrors(new String[] { e.getMessage() });
		}
		return resp;
	}

	@Override
	public AuthorizeResp authorize(final AuthorizeRequest request) {
		final String login = securityContexts.get(String.valueOf(requestSecurityContext()));
		final AuthorizeResp resp = new AuthorizeResp();
		resp.setAuthorized(login != null && grants(login).contains(text(request.getResource()) + ":" + text(request.getAction())));
		return resp;
	}

	private List<String> grants(final String login) {
		return Arrays.asList(settings.getProperty("grant." + login, "").trim().split("\\s*,\\s*"));
	}

	private String requestSecurityContext() {
		final List<?> headers = (List<?>) context.getMessageContext().get(Header.HEADER_LIST);
		if (headers == null) return null;
		for (final Object h : headers) {
			final Header header = (Header) h;
			if (HEADER_SEC_CTX.equals(header.getName().getLocalPart())) return ((Element) header.getObject()).getTextContent();
		}
		return null;
	}

	/**
	 * The password as the clients send it: the low 32 bits of its MD5 digest in hex.
	 */
	private static String credential(final String password) throws Exception {
		return Integer.toHexString(new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes())).intValue());
	}

	private static String value(final TypedString[] values, final String type) {
		if (values == null) return null;
		for (final TypedString v : values) {
			if (type.equals(v.getType())) return v.getText();
		}
		return null;
	}

	private static String text(final TypedString s) {
		return s == null ? null : s.getText();
	}

	@Required
	public void setSettings(final Properties settings) {
		this.settings = settings;
	}
}
