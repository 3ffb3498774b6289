/*
 * Exposes an object as an item string paired with a value string.
 */
package eu.bratavex.enabling.ui.common.beans;

public interface ItemValueProvider {

	public abstract String getItem();
	public abstract String getValue();
}
