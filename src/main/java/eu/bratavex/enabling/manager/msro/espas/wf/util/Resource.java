package eu.bratavex.enabling.manager.msro.espas.wf.util;

/**
 * What a Tree holds: a resource known by its id.
 */
public interface Resource {

	String getId();
}
