package eu.bratavex.enabling.tools;

import org.w3c.dom.Document;

/**
 * A profile whose content is only known as XML.
 */
public interface OpaqueResource {

	Document asDom();
}
