/* Stand-in for the information service (lookup and registry, APIs eu.bratavex.enabling.is.*.rmi): profiles in memory. */
package eu.bratavex.stubs.is;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.str.StringView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

import eu.bratavex.enabling.actions.SubscriptionAction;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpDocumentNotFoundException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.ISRegistryDocumentNotFoundException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.stubs.ProfileEditor;

/**
 * Stand-in for the information service (lookup and registry), a separate service that cannot
 * run here. Profiles are kept in memory, each in the collection
 * /db/DRIVER/&lt;RESOURCE_KIND&gt;/&lt;RESOURCE_TYPE&gt; its header names, and queried with
 * Saxon-HE (XQueryEngine). A profile is created, updated and deleted in one place each
 * (create, update, delete below), and each change is announced, in order and on a thread of its
 * own once the program has started, to the subscription actions whose topic prefix the topic
 * OPERATION/RESOURCE_TYPE/id starts with. A blackboard message is a MESSAGE in the BODY/BLACKBOARD
 * of a service's profile.
 */
public class InformationService implements ISLookUpService, ISRegistryService, ApplicationListener<ContextRefreshedEvent> {

	public static final String PENDING = "PendingRepositoryResources";

	private static final Log log = LogFactory.getLog(InformationService.class);


	private static class Profile {

		private final String collection;

		private final XdmNode doc;

		Profile(final String collection, final XdmNode doc) {
			this.collection = collection;
			this.doc = doc;
		}
	}

	private final Map<String, Profile> profiles = new LinkedHashMap<String, Profile>();

	private final Map<String, String> schemas = new TreeMap<String, String>();

	private final XQueryEngine engine = new XQueryEngine(this::collection);

	private ObjectFactory<List<SubscriptionAction>> subscriptions;

	private final Map<SubscriptionAction, String> subscriptionIds = new IdentityHashMap<SubscriptionAction, String>();

	private final CountDownLatch started = new CountDownLatch(1);

	private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
		final Thread t = new Thread(r, "information service notifications");
		t.setDaemon(true);
		return t;
	});

	@Override
	public String identify() {
		return "information service stand-in (lookup and registry), " + profiles.size() + " profiles";
	}

	// lookup

	@Override
	public synchronized List<String> quickSearchProfile(final String xquery) throws ISLookUpException {
		try {
			return engine.query(xquery);
		} catch (final SaxonApiException e) {
			throw new ISLookUpException("cannot run xquery: " + e.getMessage() + "\n" + xquery, e);
		}
	}

	@Override
	public String getResourceProfileByQuery(final String xquery) throws ISLookUpException {
		final List<String> res = quickSearchProfile(xquery);
		if (res.isEmpty()) throw new ISLookUpDocumentNotFoundException("no result for " + xquery);
		return res.get(0);
	}

	@Override
	public synchronized String getResourceProfile(final String profileId) throws ISLookUpException {
		final Profile profile = profiles.get(profileId);
		if (profile == null) throw new ISLookUpDocumentNotFoundException("no profile " + profileId);
		try {
			return engine.serialize(profile.doc);
		} catch (final SaxonApiException e) {
			throw new ISLookUpException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized List<String> listResourceTypes() {
		return new ArrayList<String>(schemas.keySet());
	}

	@Override
	public synchronized String getResourceTypeSchema(final String resourceType) throws ISLookUpException {
		final String schema = schemas.get(resourceType);
		if (schema == null) throw new ISLookUpDocumentNotFoundException("no resource type " + resourceType);
		return schema;
	}

	// registry

	@Override
	public synchronized String registerProfile(final String profile) throws ISRegistryException {
		final Document doc = parse(profile);
		// identifiers as the information service gives them: <uuid>_<base64 (url-safe) of the resource type>
		final String type = String.valueOf(header(doc, "RESOURCE_TYPE").attributeValue("value"));
		final String id = UUID.randomUUID() + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(type.getBytes(StandardCharsets.UTF_8));
		header(doc, "RESOURCE_IDENTIFIER").addAttribute("value", id);
		header(doc, "DATE_OF_CREATION").addAttribute("value", ProfileEditor.now());
		create(id, doc);
		return id;
	}

	@Override
	public String insertProfileForValidation(final String resourceType, final String profile) throws ISRegistryException {
		final Document doc = parse(profile);
		header(doc, "RESOURCE_TYPE").addAttribute("value", resourceType);
		header(doc, "RESOURCE_KIND").addAttribute("value", PENDING);
		return registerProfile(doc.asXML());
	}

	/**
	 * The new content gets the current date as DATE_OF_CREATION, the date the program reads as a
	 * profile's last update (CheckRepositoryReindexJob.updateRepositoryDate).
	 */
	@Override
	public synchronized boolean updateProfile(final String profileId, final String profile, final String resourceType)
			throws ISRegistryException {
		get(profileId);
		final Document doc = parse(profile);
		header(doc, "DATE_OF_CREATION").addAttribute("value", ProfileEditor.now());
		update(profileId, doc);
		return true;
	}

	@Override
	public synchronized boolean updateProfileNode(final String profileId, final String xpath, final String fragment)
			throws ISRegistryException {
		final Document doc = get(profileId);
		final Node node = doc.selectSingleNode(xpath);
		if (node == null) return false;
		final Element element = parse(fragment).getRootElement();
		final List<Node> siblings = node.getParent().content();
		siblings.set(siblings.indexOf(node), element.detach());
		update(profileId, doc);
		return true;
	}

	@Override
	public synchronized boolean deleteProfile(final String profileId) throws ISRegistryException {
		get(profileId);
		delete(profileId);
		return true;
	}

	@Override
	public synchronized String validateProfile(final String profileId) throws ISRegistryException {
		final Document doc = get(profileId);
		header(doc, "RESOURCE_KIND").addAttribute("value", kindOf(header(doc, "RESOURCE_TYPE").attributeValue("value")));
		update(profileId, doc);
		return profileId;
	}

	@Override
	public synchronized String invalidateProfile(final String profileId) throws ISRegistryException {
		final Document doc = get(profileId);
		header(doc, "RESOURCE_KIND").addAttribute("value", PENDING);
		update(profileId, doc);
		return profileId;
	}

	@Override
	public synchronized boolean executeXUpdate(final String xquery) throws ISRegistryException {
		final List<XQueryEngine.Update> updates;
		try {
			updates = engine.queryUpdates(xquery);
		} catch (final SaxonApiException e) {
			throw new ISRegistryException("cannot run xupdate: " + e.getMessage() + "\n" + xquery, e);
		}
		final Set<String> changed = new LinkedHashSet<String>();
		final Set<String> deleted = new LinkedHashSet<String>();
		for (final XQueryEngine.Update u : updates) {
			for (final NodeInfo target : u.targets) {
				final String id = idOf(target.getRoot());
				if (id == null) continue; // a node the query constructed
				if (u.kind.equals("delete")) {
					deleted.add(id);
					continue;
				}
				if (target.getParent() == null) continue; // already removed
				final MutableNodeInfo node = (MutableNodeInfo) target;
				if (u.kind.equals("value")) {
					final StringBuilder value = new StringBuilder();
					for (final XdmItem item : u.value) {
						value.append(item.getStringValue());
					}
					node.replaceStringValue(StringView.of(value.toString()));
				} else if (u.kind.equals("replace")) {
					final List<NodeInfo> with = new ArrayList<NodeInfo>();
					for (final XdmItem item : u.value) {
						with.add(((XdmNode) item).getUnderlyingNode());
					}
					node.replace(with.toArray(new NodeInfo[0]), true);
				} else {
					node.delete();
				}
				changed.add(id);
			}
		}
		changed.removeAll(deleted);
		for (final String id : changed) {
			update(id, get(id));
		}
		for (final String id : deleted) {
			delete(id);
		}
		return true;
	}

	@Override
	public synchronized boolean addResourceType(final String resourceType, final String resourceSchema) {
		schemas.put(resourceType, resourceSchema);
		return true;
	}

	@Override
	public synchronized boolean addBlackBoardMessage(final String profileId, final String messageId, final String message)
			throws ISRegistryException {
		final Document doc = get(profileId);
		DocumentHelper.makeElement(doc.getRootElement(), "BODY/BLACKBOARD").add(parse(message).getRootElement().detach());
		update(profileId, doc);
		return true;
	}

	@Override
	public synchronized boolean replaceBlackBoardMessage(final String profileId, final String message) throws ISRegistryException {
		final Element element = parse(message).getRootElement();
		final String xpath = "//BLACKBOARD/MESSAGE[@id='" + element.attributeValue("id").replace("'", "") + "']";
		return updateProfileNode(profileId, xpath, message);
	}

	// the one place where a profile is created, updated and deleted

	private void create(final String id, final Document doc) throws ISRegistryException {
		profiles.put(id, toProfile(id, doc));
		log.debug("created profile " + id);
		announce("CREATE", id, doc.asXML());
	}

	private void update(final String id, final Document doc) throws ISRegistryException {
		profiles.put(id, toProfile(id, doc));
		log.debug("updated profile " + id);
		announce("UPDATE", id, doc.asXML());
	}

	private void delete(final String id) {
		final Profile profile = profiles.remove(id);
		log.debug("deleted profile " + id);
		try {
			announce("DELETE", id, engine.serialize(profile.doc));
		} catch (final SaxonApiException e) {
			log.error("cannot announce the deletion of " + id, e);
		}
	}

	// notifications

	private void announce(final String operation, final String id, final String profile) {
		final String topic = operation + "/" + typeOf(profile) + "/" + id;
		notifier.execute(() -> {
			try {
				started.await();
				final List<SubscriptionAction> actions = subscriptions == null ? null : subscriptions.getObject();
				if (actions == null) return;
				for (final SubscriptionAction action : actions) {
					final String prefix = action.getTopicPrefix();
					if (prefix == null || !topic.startsWith(prefix)) continue;
					if (!subscriptionIds.containsKey(action)) subscriptionIds.put(action, UUID.randomUUID().toString());
					try {
						action.notified(subscriptionIds.get(action), topic, id, profile);
					} catch (final RuntimeException e) {
						log.error("subscription action " + action + " failed on " + topic, e);
					}
				}
			} catch (final Exception e) {
				log.error("cannot announce " + topic, e);
			}
		});
	}

	/** Waits until every change made so far has been announced. */
	public void awaitAnnounced() throws InterruptedException, ExecutionException {
		notifier.submit(() -> {}).get();
	}

	/** Notifications are delivered once the program has started. */
	@Override
	public void onApplicationEvent(final ContextRefreshedEvent event) {
		started.countDown();
	}

	/**
	 * @param profiles
	 *            the profiles it holds from the start (data files of the program, such as its vocabularies)
	 */
	public void setProfiles(final Resource[] profiles) throws IOException, ISRegistryException {
		for (final Resource profile : profiles) {
			registerProfile(StreamUtils.copyToString(profile.getInputStream(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * @param subscriptions
	 *            hands out the hosting node's subscription actions when a change is announced
	 */
	public void setSubscriptions(final ObjectFactory<List<SubscriptionAction>> subscriptions) {
		this.subscriptions = subscriptions;
	}

	// helpers

	private List<NodeInfo> collection(final String path) {
		final List<NodeInfo> res = new ArrayList<NodeInfo>();
		for (final Profile p : profiles.values()) {
			if (path.isEmpty() || p.collection.equals(path) || p.collection.startsWith(path + "/")) {
				res.add(p.doc.getUnderlyingNode());
			}
		}
		return res;
	}

	private Profile toProfile(final String id, final Document doc) throws ISRegistryException {
		final String type = header(doc, "RESOURCE_TYPE").attributeValue("value");
		if (type == null || type.isEmpty()) throw new ISRegistryException("profile " + id + " has no RESOURCE_TYPE");
		String kind = header(doc, "RESOURCE_KIND").attributeValue("value");
		if (kind == null || kind.isEmpty()) kind = kindOf(type);
		final String collection = XQueryEngine.DB + "/" + kind + "/" + type;
		try {
			return new Profile(collection, engine.parse(doc.asXML(), "http://localhost" + collection + "/" + id));
		} catch (final SaxonApiException e) {
			throw new ISRegistryException(e.getMessage(), e);
		}
	}

	private String idOf(final NodeInfo root) {
		for (final Map.Entry<String, Profile> e : profiles.entrySet()) {
			if (e.getValue().doc.getUnderlyingNode().equals(root)) return e.getKey();
		}
		return null;
	}

	private Document get(final String id) throws ISRegistryException {
		final Profile profile = profiles.get(id);
		if (profile == null) throw new ISRegistryDocumentNotFoundException("no profile " + id);
		try {
			return parse(engine.serialize(profile.doc));
		} catch (final SaxonApiException e) {
			throw new ISRegistryException(e.getMessage(), e);
		}
	}

	private static Document parse(final String xml) throws ISRegistryException {
		try {
			return DocumentHelper.parseText(xml);
		} catch (final DocumentException e) {
			throw new ISRegistryException("not a profile: " + e.getMessage(), e);
		}
	}

	private static String typeOf(final String profile) {
		try {
			return header(parse(profile), "RESOURCE_TYPE").attributeValue("value");
		} catch (final ISRegistryException e) {
			return null;
		}
	}

	private static Element header(final Document doc, final String name) {
		return DocumentHelper.makeElement(doc.getRootElement(), "HEADER/" + name);
	}

	/** RepositoryServiceResourceType -> RepositoryServiceResources */
	private static String kindOf(final String type) {
		return type.replaceFirst("Type$", "s");
	}

}
