package eu.bratavex.enabling.ui.common.widgets;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import eu.bratavex.enabling.ui.common.beans.ItemValueProvider;

import java.util.List;

/**
 * A captioned list box that remembers the value to select and selects it again whenever its
 * items are loaded. As a callback it takes a list of strings or of ItemValueProviders.
 */
public class AutoselectedListBox<T> extends Composite implements AsyncCallback<List<T>> {

	private final String caption;
	private final ListBox list = new ListBox();

	/**
	 * The value to select; null selects the first item.
	 */
	private String selected;

	public AutoselectedListBox(final String caption) {
		this.caption = caption;
		final VerticalPanel panel = new VerticalPanel();
		panel.add(new HTML(caption));
		panel.add(list);
		initWidget(panel);
	}

	@Override
	public void onSuccess(final List<T> result) {
		clear();
		for (final T t : result) {
			if (t instanceof ItemValueProvider) {
				addItem(((ItemValueProvider) t).getItem(), ((ItemValueProvider) t).getValue());
			} else {
				addItem(String.valueOf(t), String.valueOf(t));
			}
		}
		autoselect();
	}

	@Override
	public void onFailure(final Throwable caught) {
		Window.alert("Error retrieving " + caption);
	}

	/**
	 * Removes the items but keeps the value to select.
	 */
	public void clear() {
		list.clear();
	}

	public void addItem(final String item, final String value) {
		list.addItem(item, value);
	}

	/**
	 * Selects the item of the remembered value, else the first one.
	 */
	public void autoselect() {
		for (int i = 0; i < list.getItemCount(); i++) {
			if (list.getValue(i).equals(selected)) {
				list.setSelectedIndex(i);
				return;
			}
		}
		if (list.getItemCount() > 0) {
			list.setSelectedIndex(0);
		}
	}

	public void setSelected(final String value) {
		this.selected = value;
		autoselect();
	}

	public String getCurrentSel() {
		final int i = list.getSelectedIndex();
		return i < 0 ? null : list.getValue(i);
	}

	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}

	public String getValue(final int index) {
		return list.getValue(index);
	}
}
