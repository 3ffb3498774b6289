package eu.bratavex.enabling.manager.msro.espas.wf.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a node within a Tree. It keeps the resource
 * stored at the node and pointer to child nodes.
 */
public class TreeNode<E extends Resource> {

	/**
	 * The resource that this TreeNode is representing.
	 */
	private E resource;

	/**
	 * This list contains all children of this node.
	 */
	private List<TreeNode<E>> children;

	/**
	 * This constructor is used to create a new TreeNode.
	 *
	 * @param resource This is the resource that this TreeNode is representing.
	 */
	public TreeNode(E resource) {
		// Only a Tree's root is created with a null resource.
		this.resource = resource;
		this.children = new ArrayList<TreeNode<E>>();
	}
	
	public E getResource() {
		return resource;
	}

	public void setResource(E resource) {
		this.resource = resource;
	}

	public List<TreeNode<E>> getChildren() {
		// Returns the live list, so changes to it change the tree.
		return children;
	}

	public void setChildren(List<TreeNode<E>> children) {
		// The list must not be null, because hasChildren and both traversals dereference it.
		this.children = children;
	}
	
	public void addChild(TreeNode<E> child) {
		this.children.add(child);
	}
	
	public void addChildren(List<TreeNode<E>> children) {
		this.children.addAll(children);
	}
	
	public boolean hasChildren() {
		return (this.children.size()>0);
	}
}
