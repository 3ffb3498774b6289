package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A country as shown in a list box: its english name as the item, its ISO code as the value.
 */
public class CountryInfo implements IsSerializable, ItemValueProvider {

	private String name;
	private String code;

	public CountryInfo() {}

	public CountryInfo(final String name, final String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	@Override
	public String getItem() {
		return name;
	}

	@Override
	public String getValue() {
		return code;
	}

}
