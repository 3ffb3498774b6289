package eu.bratavex.enabling.inspector.msro.progress;

/**
 * The progress of a job that a service reports under a key shared with the node that posted it.
 */
public class SharedContextProgressProvider {

	private final String key;

	public SharedContextProgressProvider(final String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
