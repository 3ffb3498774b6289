package eu.bratavex.enabling.ui.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;

/**
 * Submits files to the registry: profiles, and the default schema of the resource types.
 */
public class ResourceSubmitter {

	private static final Log log = LogFactory.getLog(ResourceSubmitter.class);

	private ServiceLocator<ISRegistryService> registryLocator;

	private Resource defaultSchema;

	private List<String> defaultResourceTypes;

	/**
	 * Registers the profile the file holds.
	 * 
	 * @return false if the registry refuses it
	 */
	public boolean registerFile(final Resource resource) throws IOException {
		final String profile = read(resource);
		try {
			final String id = registryLocator.getService().registerProfile(profile);
			log.info("registered " + resource.getFilename() + " as " + id);
			return true;
		} catch (final ISRegistryException e) {
			log.warn("cannot register " + resource.getFilename() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Registers the default schema as the schema of every default resource type.
	 * 
	 * @return false if the schema could not be read or registered
	 */
	public Boolean submitDefaultSchemas() {
		try {
			final String schema = read(defaultSchema);
			for (final String type : defaultResourceTypes) {
				registryLocator.getService().addResourceType(type, schema);
			}
			return true;
		} catch (final IOException e) {
			log.error("cannot read the default schema", e);
		} catch (final ISRegistryException e) {
			log.error("cannot register the default schemas", e);
		}
		return false;
	}

	private static String read(final Resource resource) throws IOException {
		final InputStream in = resource.getInputStream();
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	@Required
	public void setRegistryLocator(final ServiceLocator<ISRegistryService> registryLocator) {
		this.registryLocator = registryLocator;
	}

	@Required
	public void setDefaultSchema(final Resource defaultSchema) {
		this.defaultSchema = defaultSchema;
	}

	@Required
	public void setDefaultResourceTypes(final List<String> defaultResourceTypes) {
		this.defaultResourceTypes = defaultResourceTypes;
	}
}
