package eu.bratavex.enabling.datasources.common;

/**
 * An identity of a datasource.
 */
public class Identity {}
