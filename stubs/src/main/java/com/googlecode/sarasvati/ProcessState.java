/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * the states of a process.
 */
package com.googlecode.sarasvati;

public enum ProcessState {
	Created, Executing, Completed
}
