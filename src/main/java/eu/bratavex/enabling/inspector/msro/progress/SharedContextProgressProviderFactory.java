package eu.bratavex.enabling.inspector.msro.progress;

import java.util.UUID;

/**
 * Makes progress providers, each under a key of its own.
 */
public class SharedContextProgressProviderFactory {

	public SharedContextProgressProvider newInstance() {
		return new SharedContextProgressProvider(UUID.randomUUID().toString());
	}
}
