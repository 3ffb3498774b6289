package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A saved run of a rule's graph: the node it ended on and when it started and ended.
 */
public class GraphInfo implements IsSerializable {

	private String finalNode;
	private String timeStart;
	private String timeEnd;

	public GraphInfo() {}

	public GraphInfo(final String finalNode, final String timeStart, final String timeEnd) {
		this.finalNode = finalNode;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
	}

	public String getFinalNode() {
		return finalNode;
	}

	public void setFinalNode(final String finalNode) {
		this.finalNode = finalNode;
	}

	public String getTimeStart() {
		return timeStart;
	}

	public void setTimeStart(final String timeStart) {
		this.timeStart = timeStart;
	}

	public String getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(final String timeEnd) {
		this.timeEnd = timeEnd;
	}

}
