package eu.bratavex.data.information;

/**
 * Resolves data sink descriptors (dnet://MDStore/&lt;id&gt;); its callers hold one but resolve
 * nothing yet.
 */
public interface DataSinkResolver {
}
