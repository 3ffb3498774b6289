/* Stand-in for the API of the authentication and authorization service (AAS, served by no registry). */
package eu.bratavex.enabling.aas.rmi;

/**
 * Stand-in for the AAS API (not served by any registry): a value with its type, e.g. type "login".
 */
public class TypedString {

	private String type;

	private String text;

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}
}
