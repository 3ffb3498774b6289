package eu.bratavex.enabling.datasources.common;

/**
 * An organization owning datasources of type DS.
 */
public class Organization<DS extends Datasource<?, ?, ?>> {}
