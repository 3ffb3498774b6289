/*
 * Holds an authenticated user's name and the security context id issued at login. The remote
 * authorization manager fills the id, while the directory and property managers leave it null.
 */
package eu.bratavex.enabling.ui.server.auth;

public class Principal {
    private String userName;
    private String securityContext;

    
    public Principal(String userName, String securityContext) {
        this.userName = userName;
        this.securityContext = securityContext;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(String securityContext) {
        this.securityContext = securityContext;
    }
    
}
