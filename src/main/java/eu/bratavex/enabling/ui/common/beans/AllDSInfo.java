package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Summary of one data structure type: its name, the latest creation date and how many there are.
 */
public class AllDSInfo implements IsSerializable {

	private String name;
	private String date;
	private int count;

	public AllDSInfo() {}

	public AllDSInfo(final String name, final String date, final int count) {
		this.name = name;
		this.date = date;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(final String date) {
		this.date = date;
	}

	public int getCount() {
		return count;
	}

	public void setCount(final int count) {
		this.count = count;
	}

}
