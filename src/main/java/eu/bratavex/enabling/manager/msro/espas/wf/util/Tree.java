package eu.bratavex.enabling.manager.msro.espas.wf.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * This class implements a generic Tree structure and can handle nodes of type resource.
 */
public class Tree<E extends Resource> {

	/**
	 * This enum is used for distinguishing between breadth-first and 
	 * depth-first tree traversal.
	 */
	public enum TraversalOrder {
		BREADTH_FIRST_TRAVERSAL, 
		DEPTH_FIRST_TRAVERSAL
	}

	/**
	 * The root node of the tree.
	 * It does not have a resource.
	 */
	private TreeNode<E> root;

	/**
	 * Nodes whose parent has not been added yet, keyed by that parent's id.
	 */
	private Map<String, List<TreeNode<E>>> nodesToAdd = new HashMap<String, List<TreeNode<E>>>();

	public Tree() {
		// The root has a null resource, so every lookup skips it before calling getResource().
		root = new TreeNode<E>(null);
	}
	
	/**
	 * This method is used to check whether the current tree structure
	 * has a node with the given id.
	 * @param elementId id of the node to look for
	 * @return true if such a node exists
	 */
	public boolean contains(String elementId) {
		// Each lookup walks the whole tree, so every add costs one full scan.
		return (existsNodeWithId(elementId)!=null);
	}
	
	/**
	 * This method is used to add a new node to the current tree structure.
	 * @param elementId Defines under which node the new element should be added
	 * @param resource Resource that should be added to the tree
	 */
	public void addElement(String elementId, E resource) {
		addNode(elementId, new TreeNode<E>(resource));
	}

	/**
	 * Returns the resources of all nodes (except the root) in the requested traversal order.
	 * 
	 * @param traversalOrder breadth-first or depth-first
	 * @return the resources in traversal order
	 */
	public List<E> traverse(TraversalOrder traversalOrder) {
		List<TreeNode<E>> traverseList = new ArrayList<TreeNode<E>>();
		

		
		List<E> listOfElements = new ArrayList<E>();
		
		// Any order other than breadth-first, including depth-first, uses the depth-first walk. A
		// null order throws here.
		if (traversalOrder.equals(TraversalOrder.BREADTH_FIRST_TRAVERSAL)) {
			buildBreadthFirstOrder(root, traverseList);
		} else {
			buildDepthFirstOrder(root, traverseList);
		}
		
		for (int i=0;i<traverseList.size();i++) {
			// The root is excluded by identity because it carries no resource.
			if (traverseList.get(i)!=root) {
				E resource = traverseList.get(i).getResource();
				listOfElements.add(resource);
			}
		}
		
		return listOfElements;
	}

	/**
	 * This method checks whether the current tree contains a node with a given id.
	 * 
	 * @param id
	 * @return the found node if there is one or otherwise null
	 */
	private TreeNode<E> existsNodeWithId(String id) {
		return findNodeWithId(root, id);
	}

	/**
	 * This method seraches for a node with the given id, starting at the given node and going 
	 * through the tree using DFS. 
	 * 
	 * @param currentTreeNode
	 * @param id
	 * @return the found node if there is one or otherwise null
	 */
	private TreeNode<E> findNodeWithId(TreeNode<E> currentTreeNode, String id) {
		TreeNode<E> treeNode = null;
		// Resources must have a non-null id. With duplicate ids, the first match in depth-first
		// order wins.
		if ((currentTreeNode!=root) && (currentTreeNode.getResource().getId().equals(id))) {
			treeNode = currentTreeNode;
		}
		else if (currentTreeNode.hasChildren()) {
			for (TreeNode<E> childNode:currentTreeNode.getChildren()) {
				treeNode = findNodeWithId(childNode, id);
				if (treeNode!=null) {
					break;
				}
			}
		}
		return treeNode;
	}

	/**
	 * This method adds a child to a parent node. The parent node is identified by the elementId.
	 * If the elementId is null or a empty string, the method tries to attach a new node to the 
	 * root element. 
	 * 
	 * If no element in the current tree exists that has the elementId of the parent element 
	 * the provided child will be added to a temporary structure will be stored temporaly in memory.
	 * 
	 * If there are any orphaned elements and additional element is provided that can serve as a 
	 * parent those orphaned element are added to the added parent elements.
	 * 
	 * @param elementId Identifies the parents node of node.
	 * @param node New node that should be added to the parent node.
	 */
	private void addNode(String elementId, TreeNode<E> node) {
		TreeNode<E> parentNode = null;
		// A null or empty parent id attaches the node directly under the root.
		if ((elementId==null) || (elementId.equals(""))) {
			root.addChild(node);
			// Children that arrived before this node are attached now. Each recursive add also
			// drains the children waiting on those nodes.
			if (nodesToAdd.containsKey(node.getResource().getId())) {
				List<TreeNode<E>> nodes = nodesToAdd.get(node.getResource().getId());
				for (TreeNode<E> childNode: nodes) {
					addNode(node.getResource().getId(),childNode);
				}
			}
		} else if ((parentNode = existsNodeWithId(elementId))!=null){
			parentNode.addChild(node);
			// check if there are any elements to be added
			if (nodesToAdd.containsKey(node.getResource().getId())) {
				List<TreeNode<E>> nodes = nodesToAdd.get(node.getResource().getId());
				for (TreeNode<E> childNode: nodes) {
					addNode(node.getResource().getId(),childNode);
				}
			}
		} else if (nodesToAdd.containsKey(elementId)){
			List<TreeNode<E>> nodes = nodesToAdd.get(elementId);
			nodes.add(node);
		} else {
			List<TreeNode<E>> nodes = new ArrayList<TreeNode<E>>();
			nodes.add(node);
			nodesToAdd.put(elementId, nodes);
		}
	}

	/**
	 * This methods performs a breadth-first-search and stores the found nodes in the 
	 * provided traverseList. 
	 * 
	 * @param root
	 * @param traverseList
	 */
	private void buildBreadthFirstOrder(TreeNode<E> root, List<TreeNode<E>> traverseList) {
		// This is level order, with children in insertion order. For root→A,B and A→C it gives A,
		// B, C.
		Queue<TreeNode<E>> queue = new LinkedList<TreeNode<E>>();
	    queue.add(root);
	    while (!queue.isEmpty()) {
	         TreeNode<E> node = queue.remove();
	         traverseList.add(node);
	         if (node.hasChildren()) {
	        	 queue.addAll(node.getChildren());
	         }
	    }
	}

	/**
	 * This methods performs a depth-first-search and stores the found nodes in the 
	 * provided traverseList. 
	 * 
	 * @param node
	 * @param traverseList
	 */
	private void buildDepthFirstOrder(TreeNode<E> node, List<TreeNode<E>> traverseList) {
	    // This is pre-order with recursion depth equal to tree depth. For root→A,B and A→C it
	    // gives A, C, B.
	    traverseList.add(node);
	    for (TreeNode<E> child : node.getChildren()) {
	        buildDepthFirstOrder(child, traverseList);
	    }
	}
}
