package eu.bratavex.enabling.aas.rmi;

import javax.jws.WebService;

/**
 * Stand-in for the API of the authentication and authorization service (AAS, not served by any
 * registry). The security context travels in SOAP headers: authenticate answers with its id in a
 * response header, authorize reads it from the request header DriverCtxIdChain.
 */
@WebService
public interface A2Service {

	AuthenticateResp authenticate(AuthenticateRequest request);

	AuthorizeResp authorize(AuthorizeRequest request);
}
