package eu.bratavex.enabling.datasources.common;

/**
 * A PID system a datasource uses.
 */
public class PidSystem {}
