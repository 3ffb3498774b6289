package eu.bratavex.enabling.ui.common.widgets;

import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Widget;

import java.util.Arrays;
import java.util.List;

/**
 * Table with an optional title row. Rows may have more cells than there are titles; when
 * hover is set, a row is highlighted under the mouse (style GWTTable-hover).
 */
public class GWTTable extends FlexTable {

	private final boolean hover;

	/**
	 * Number of title rows, 0 or 1; clear keeps them.
	 */
	private final int firstRow;

	private int columns = 1;

	public GWTTable() {
		this.hover = false;
		this.firstRow = 0;
		setStyleName("GWTTable");
	}

	/**
	 * @param titles
	 *            the column titles, separated by '|'
	 */
	public GWTTable(final String titles, final boolean hover) {
		this(Arrays.asList(titles.split("\\|")), hover);
	}

	public GWTTable(final List<String> titles, final boolean hover) {
		this.hover = hover;
		this.firstRow = 1;
		setStyleName("GWTTable");
		for (int i = 0; i < titles.size(); i++) {
			setText(0, i, titles.get(i));
		}
		getRowFormatter().setStyleName(0, "GWTTable-title");
		columns = Math.max(1, titles.size());
	}

	public void addRowWidgets(final List<Widget> cells) {
		addRowWidgets(cells, hover);
	}

	public void addRowWidgets(final List<Widget> cells, final boolean hover) {
		final int row = newRow(cells.size(), hover);
		for (int i = 0; i < cells.size(); i++) {
			setWidget(row, i, cells.get(i));
		}
	}

	/**
	 * @param cells
	 *            the cells as HTML; a null cell stays empty
	 */
	public void addRowHTML(final List<String> cells) {
		final int row = newRow(cells.size(), hover);
		for (int i = 0; i < cells.size(); i++) {
			setHTML(row, i, cells.get(i) == null ? "" : cells.get(i));
		}
	}

	/**
	 * Adds a row of one cell across all the columns.
	 */
	public void addLongRow(final Widget w) {
		final int row = newRow(1, false);
		setWidget(row, 0, w);
		getFlexCellFormatter().setColSpan(row, 0, columns);
	}

	/**
	 * Removes every row but the title row.
	 */
	@Override
	public void clear() {
		while (getRowCount() > firstRow) {
			removeRow(getRowCount() - 1);
		}
	}

	private int newRow(final int size, final boolean hover) {
		columns = Math.max(columns, size);
		final int row = getRowCount();
		insertRow(row);
		getRowFormatter().setStyleName(row, (row - firstRow) % 2 == 0 ? "GWTTable-rowA" : "GWTTable-rowB");
		if (hover) {
			getRowFormatter().addStyleName(row, "GWTTable-hover");
		}
		return row;
	}
}
