package eu.bratavex.enabling.ui.common.widgets;

import com.google.gwt.user.client.ui.Tree;

/**
 * Images of the trees; with no sources of its own it takes GWT's open, closed and leaf images.
 */
public interface MyTreeImages extends Tree.Resources {
}
