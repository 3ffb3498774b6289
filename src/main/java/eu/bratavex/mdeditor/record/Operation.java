package eu.bratavex.mdeditor.record;

/**
 * The operations a record patch carries (the operation attribute of its patch elements).
 */
public enum Operation {
	/** set the text of the node at the xpath to the value */
	EDIT,
	/** remove the first child of the node whose local name is the value */
	DELETENODE,
	/** add a child named by the value unless one is there */
	VERIFYNODE,
	/** add the attribute named by the value unless it has a value */
	VERIFYATTRIBUTE,
	/** copy the patch's child elements under the node */
	ADDSUBTREE
}
