/*
 * Shows the indexes the lookup service reports as outdated or duplicated, in two tables. refresh()
 * rebuilds both tables, each showing a loader, and requests the list. onSuccess adds each index to
 * one table, both or neither, then calls flushIndexes() on each table. flushIndexes() swaps the
 * loader for "empty list" in any table that received no rows.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.beans.IndexInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;
import eu.bratavex.enabling.ui.common.widgets.AjaxLoader;
import eu.bratavex.enabling.ui.common.widgets.GWTTable;

import java.util.ArrayList;
import java.util.List;

public class VerifyIndexesPage extends GWTPage implements
		AsyncCallback<List<IndexInfo>> {
	/**
	 * Both tables are created anew on each refresh.
	 */
	IdxTable gridOldIndexes = new IdxTable();
	IdxTable gridDuplicatedIndexes = new IdxTable();

	
	
	public VerifyIndexesPage() {
		super();
		this.setSpacing(10);
	}

	@Override
	public void refresh() {
		this.clear();
		gridOldIndexes = new IdxTable();
		gridDuplicatedIndexes = new IdxTable();
		this.add(new HTML("<span style='font-size:14px'>Indices whose last update is 'older' " +
				"than the last update of the associated mdstores (likely not refreshed):</span>"));
		this.add(gridOldIndexes);
		this.add(new HTML("<span style='font-size:14px'>Duplicated index datastructures " +
				"on the same index service, should be deleted:</span>"));
		this.add(gridDuplicatedIndexes);
				
		GWTStubs.lookupService.getOldOrDuplicatedIndexes(this);
	}

	@Override
	public void onSuccess(List<IndexInfo> list) {
		// An index that is both not updated and duplicated appears in both tables, once with
		// reindex and once with delete.
		for(IndexInfo index:list){
			if( !index.isIndexUpdated() )
				gridOldIndexes.addIndex(index,false);
			if( index.isIndexDuplicated() )
				gridDuplicatedIndexes.addIndex(index,true);
		}
		// Without this step, a table that received no rows would keep showing the loader.
		gridOldIndexes.flushIndexes();
		gridDuplicatedIndexes.flushIndexes();
	}

	@Override
	public void onFailure(Throwable caught) {		
		// clear() removes the loader or rows so the failure message is the only content.
		gridOldIndexes.clear();
		gridOldIndexes.addLongRow(new HTML("Call failed"));
		gridDuplicatedIndexes.clear();
		gridDuplicatedIndexes.addLongRow(new HTML("Call failed"));
	}

	private class IdxTable extends GWTTable {
		/**
		 * True while the table still holds only its loader row; the first addIndex clears it.
		 */
		private boolean empty=true;
		public IdxTable(){
			super("Repository Name|Country|Size|Date", false);
			this.addLongRow(new AjaxLoader());
		}
		
		public void flushIndexes(){
			if( empty ){
				clear();
				this.addLongRow(new HTML("<i>empty list</i>"));
			}			
		}
		
		/**
		 * bDel selects the "delete" button for duplicated indexes and "reindex" for outdated ones;
		 * each button's click shows an alert.
		 */
		public void addIndex(IndexInfo index, boolean bDel){
			if( empty ){
				clear();
				empty=false;
			}
			final Button btn = new Button();
			if( bDel ){ 
				btn.setText("delete");
				btn.addClickHandler(new ClickHandler() {			
					@Override
					public void onClick(ClickEvent event) {
						Window.alert("TODO: Delete with blackboard");
					}
				});
			}
			else {
				btn.setText("reindex");
				btn.addClickHandler(new ClickHandler() {			
					@Override
					public void onClick(ClickEvent event) {
						Window.alert("TODO: reindex");
					}
				});
			}
			
			List<Widget> row = new ArrayList<Widget>();
			row.add(textCell(index.getRepositoryName()));
			row.add(textCell(index.getRepositoryCountry()));
			// The numeric size is turned into text by concatenating it with the empty string.
			row.add(textCell(""+index.getIndexSize()));
			row.add(textCell(index.getIndexDate()));
			row.add(btn);
			this.addRowWidgets(row);
		}
		
	}
	
	/**
	 * setText keeps repository names and dates from being parsed as HTML.
	 */
	private static HTML textCell(String text) {
		HTML cell = new HTML();
		cell.setText(text);
		return cell;
	}

	@Override
	public String getMenuItem() {
		return "Verify indexes";		
	}

}
