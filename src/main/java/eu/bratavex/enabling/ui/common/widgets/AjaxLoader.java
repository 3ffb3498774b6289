package eu.bratavex.enabling.ui.common.widgets;

import com.google.gwt.user.client.ui.HTML;

import eu.bratavex.enabling.ui.common.utils.GWTConstants;

/**
 * Spinner shown while an RPC is waiting for its answer.
 */
public class AjaxLoader extends HTML {

	public AjaxLoader() {
		super("<img src='" + GWTConstants.IMAGE_DIR + "/ajax-loader.gif'/>&nbsp;loading...");
	}
}
