/* Stand-in for the API of the authentication and authorization service (AAS, served by no registry). */
package eu.bratavex.enabling.aas.rmi;

import javax.jws.WebService;

import eu.bratavex.common.rmi.BaseService;

/**
 * Stand-in for the API of the authentication and authorization service (AAS, not served by any
 * registry). The security context travels in SOAP headers: authenticate answers with its id in a
 * response header, authorize reads it from the request header DriverCtxIdChain.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface A2Service extends BaseService {

	AuthenticateResp authenticate(AuthenticateRequest request);

	AuthorizeResp authorize(AuthorizeRequest request);
}
