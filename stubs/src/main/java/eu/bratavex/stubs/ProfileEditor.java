/* Part of the stand-ins: edits the profiles of the stand-in services' data structures through the information service. */
package eu.bratavex.stubs;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;

/**
 * How the stand-in services change the profiles they keep (the data structures they manage):
 * read the profile, change it, store it back through the registry.
 */
public class ProfileEditor {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

	private ISLookUpService lookup;

	private ISRegistryService registry;

	public synchronized void edit(final String profileId, final Consumer<Document> change) throws Exception {
		final Document doc = DocumentHelper.parseText(lookup.getResourceProfile(profileId));
		change.accept(doc);
		registry.updateProfile(profileId, doc.asXML(), doc.valueOf("//RESOURCE_TYPE/@value"));
	}

	/**
	 * Fails unless the profile of the identifier is registered.
	 */
	public void require(final String profileId, final String what) {
		try {
			lookup.getResourceProfile(profileId);
		} catch (final ISLookUpException e) {
			throw new IllegalArgumentException("no " + what + " " + profileId, e);
		}
	}

	/**
	 * @return the element at the path of names under the root, made where missing
	 */
	public static Element element(final Document doc, final String... path) {
		Element e = doc.getRootElement();
		for (final String name : path) {
			e = e.element(name) == null ? e.addElement(name) : e.element(name);
		}
		return e;
	}

	/**
	 * @return the time now as xs:dateTime
	 */
	public static String now() {
		return OffsetDateTime.now().format(DATE);
	}

	public void setLookup(final ISLookUpService lookup) {
		this.lookup = lookup;
	}

	public void setRegistry(final ISRegistryService registry) {
		this.registry = registry;
	}
}
