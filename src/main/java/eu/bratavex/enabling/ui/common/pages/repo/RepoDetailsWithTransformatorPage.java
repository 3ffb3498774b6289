/*
 * Builds a repository details page: refresh() resets an eleven-row info table to "loading..."
 * placeholders, lays out the buttons and panels, and asks the lookup service for the repository's
 * details with the page itself as callback. Replies to both service calls arrive in the one
 * onSuccess and are told apart by type: details fill the table and, on the first load, chain a
 * request for orchestration processes; a list redraws the processes panel. Filling the table also
 * stores the harvester and transformator manager links in fields, which the inner StoreInfo table
 * then reads to build one row per metadata store before it requests each store's size, date and
 * index and flags mismatches as PROBLEM notes.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import eu.bratavex.enabling.ui.common.beans.MDStoreInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryMDStoreInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as click handler for both buttons and as the untyped callback for two different services,
 * so every reply is dispatched by its runtime type.
 */
public class RepoDetailsWithTransformatorPage extends GWTPage implements ClickHandler,	AsyncCallback {
	
	private FlexTable infoTable = new FlexTable();
	private Button repoButton = new Button("Refresh Repository Details");
	private ProcessesPanel procTable = new ProcessesPanel();
	private SimplePanel storePane = new SimplePanel();
	private Button procButton = new Button("Show/refresh Processes");

	/**
	 * Set from the details reply in showGenericRepoInfo; harvUrl and transformatorUrl are read by
	 * StoreInfo, so its table must be built after they are assigned.
	 */
	private String hiid = "";
	private String harvUrl = "";
	private String repoId = "";
	private String transformatorId = "";
	private String transformatorUrl ="";
	private RepositoryDetailsInfo repo;
	/**
	 * True after refresh() so that the first details reply also loads the processes; cleared once
	 * a process list arrives, so later details refreshes leave the processes panel alone.
	 */
	private boolean bInit = true;	
	
	private String transFormat;
	private String harvFormat;
	
	
	public RepoDetailsWithTransformatorPage(String id) {
		this.repoId = id;
		super.setSpacing(10);
		super.setWidth("800px");
		this.infoTable.setStyleName("tableMain");
		repoButton.addClickHandler(this);
		procButton.addClickHandler(this);
		
		transFormat = GWTConstants.getAggrMetadataFormat();
		harvFormat= GWTConstants.getHarvMetadataFormat();
		
		// With no aggregation format configured, the harvested format stands in, and every later
		// check for transFormat then matches the same stores as harvFormat.
		if (transFormat==null|| transFormat.isEmpty()) transFormat =harvFormat;
	
	}
	
	@Override
	public void refresh() {
		// Removes all widgets from the page, so the re-adds below do not duplicate the layout on
		// repeated refreshes.
		clear();
		bInit = true;
		infoTable.clear();
		procTable.clear();
		storePane.clear();
		
		infoTable.setHTML(0, 0, "<b>Name</b>");
		infoTable.setHTML(0, 1, "<i>loading...</i>");
		infoTable.setHTML(1, 0, "<b>Size</b>");
		infoTable.setHTML(1, 1, "<i>loading...</i>");
		infoTable.setHTML(2, 0, "<b>Country</b>");
		infoTable.setHTML(2, 1, "<i>loading...</i>");
		infoTable.setHTML(3, 0, "<b>Email</b>");
		infoTable.setHTML(3, 1, "<i>loading...</i>");
		infoTable.setHTML(4, 0, "<b>LastDate</b>");
		infoTable.setHTML(4, 1, "<i>loading...</i>");
		infoTable.setHTML(5, 0, "<b>Platform</b>");
		infoTable.setHTML(5, 1, "<i>loading...</i>");
		infoTable.setHTML(6, 0, "<b>URL</b>");
		infoTable.setHTML(6, 1, "<i>loading...</i>");
		infoTable.setHTML(7, 0, "<b>Harvesting DS</b>");
		infoTable.setHTML(7, 1, "<i>loading...</i>");
		infoTable.setHTML(8, 0, "<b>Harvested by</b>");
		infoTable.setHTML(8, 1, "<i>loading...</i>");
		infoTable.setHTML(9, 0, "<b>Transformator DS</b>");
		infoTable.setHTML(9, 1, "<i>loading...</i>");
		infoTable.setHTML(10, 0, "<b>Transformated by</b>");
		infoTable.setHTML(10, 1, "<i>loading...</i>");

		this.add(repoButton);
		this.add(infoTable);
		this.add(storePane);
		this.add(procButton);
		this.add(procTable);
		// The reply comes back to this page's onSuccess, which fills the placeholders set above.
		GWTStubs.lookupService.getRepositoryDetailsInfo(repoId, true, this);		
	}

	public void onSuccess(Object result) {
		if (result instanceof RepositoryDetailsInfo) {
			repo = (RepositoryDetailsInfo) result;
			showGenericRepoInfo(repo);
			// Only the first details reply after refresh() chains the process list; the repository
			// button reloads details alone.
			if (bInit) GWTStubs.msroService.listOrchestrationProcess(repoId,0, this);
		} else {
			// Any List reply is taken as the process list, since it is the only other call made
			// with this page as callback.
			if (result instanceof List<?>) {
				procTable.redraw((List) result);
				bInit = false;
			}
		}
	}
	
	private void showGenericRepoInfo(RepositoryDetailsInfo repo) {
		
		// Info table
		String html = "<a target='_blank' href='" + GWTConstants.SHOW_PROFILE_URL + "?style=generic&id=" + SafeHtmlUtils.htmlEscape(URL.encodeComponent(repoId)) + "'>" + SafeHtmlUtils.htmlEscape(String.valueOf(repo.getName())) +"</a>";
		infoTable.setHTML(0, 1, html);
		// setText writes plain text, so these values are shown literally without escaping.
		infoTable.setText(1, 1, Integer.toString(repo.getSize()));
		infoTable.setText(2, 1, repo.getCountry());
		infoTable.setText(3, 1, repo.getEmail());
		infoTable.setText(4, 1, repo.getLastDate());
		infoTable.setText(5, 1, repo.getPlatform());
		infoTable.setText(6, 1, repo.getUrl());
		
		// The current page address, URL-encoded, goes to both managers as a backlink parameter; it
		// starts with '&' and is appended to the manager URL as is.
		String urlParams= "&backlink="+URL.encodeComponent(Window.Location.getHref());
		
		// An absent manager URL becomes "", which the length checks below turn into "-" cells and
		// StoreInfo into a "url is missing" note.
		harvUrl = managerUrl(repo.getHarvestingURL(), urlParams);
		transformatorUrl = managerUrl(repo.getTransformatorUrl(), urlParams);
		hiid = repo.getHiid();
		transformatorId = repo.getTransformatorId();
	
		// harvesting ds
		if (hiid != null && hiid.length() > 0) {
			infoTable.setHTML(7, 1, "<a target='_blank' href='" + GWTConstants.SHOW_PROFILE_URL + "?style=generic&id=" + SafeHtmlUtils.htmlEscape(URL.encodeComponent(hiid)) + "'>view profile</a>");
		}
		else {
			infoTable.setText(7, 1, "-");
		}
		
		// harvesting manager url
		if (harvUrl != null && harvUrl.length() > 0) {
			infoTable.setHTML(8, 1, "<a href='" + SafeHtmlUtils.htmlEscape(harvUrl) + "'>" +
				"<b>Link</b></a>");
		}
		else {
			infoTable.setText(8, 1, "-");
		}	
	
		//transformator ds
		if (transformatorId != null && transformatorId.length() > 0) {
			infoTable.setHTML(9, 1, "<a target='_blank' href='" + GWTConstants.SHOW_PROFILE_URL + "?style=generic&id=" + SafeHtmlUtils.htmlEscape(URL.encodeComponent(transformatorId)) + "'>view profile</a>");
		}
		else {
		    infoTable.setText(9, 1, "-");
		}	 
		
		
		//transformator manager url
		if (transformatorUrl != null && transformatorUrl.length() > 0) {					
			infoTable.setHTML(10, 1, "<a href='" + SafeHtmlUtils.htmlEscape(transformatorUrl) +  "'>" +
				"<b>Link</b></a>");
		}
		else {
			infoTable.setText(10, 1, "-");
		}	
		
		
		// stores
		List<RepositoryMDStoreInfo> list = repo.getFormats();
		// With no stores the pane is left as it was, which after refresh() means empty.
		if (list.size() > 0) storePane.setWidget(new StoreInfo(list, repo));
	}

	public void onFailure(Throwable caught) {
	}

	/**
	 * A manager's url with the page's parameters, or "" where the repository has none (the "-" and
	 * "url is missing" cells); a script scheme becomes "#".
	 */
	private static String managerUrl(String url, String urlParams) {
		return url == null || url.isEmpty() ? "" : UriUtils.sanitizeUri(url + urlParams);
	}

	/**
	 * The url as the text of a quoted JavaScript string in a javascript: link: its quotes and
	 * backslashes escaped, and its '%' too, which the link's decoding would otherwise turn back.
	 */
	private static String scriptText(String url) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again; the result is then HTML-escaped because it sits in a double-quoted href. Example:
		// x'%y becomes x\'%25y.
		return SafeHtmlUtils.htmlEscape(url.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25"));
	}
	
	public void onClick(ClickEvent event) {
		Widget sender = (Widget) event.getSource();
		// The processes button lists processes without touching bInit; the repository button
		// reloads details, which reload processes only while bInit is still true.
		if (sender == procButton) {
			GWTStubs.msroService.listOrchestrationProcess(repoId,0, this);
		} else {
			if (sender == repoButton) {
				GWTStubs.lookupService.getRepositoryDetailsInfo(repoId, true, this);
			}
		}
	}

	@Override
	public String getMenuItem() {
		return "Repository Details";
	}
			
	/**
	 * Builds one row per store at construction, then fills columns 1 to 4 from the store-info
	 * reply; row i gets the i-th reply element, so rows line up with stores only when the reply
	 * keeps the order of ids.
	 */
	private class StoreInfo extends FlexTable implements AsyncCallback<List<MDStoreInfo>> { 

		private RepositoryDetailsInfo repo;			

		public StoreInfo(List<RepositoryMDStoreInfo> list, RepositoryDetailsInfo repo) {
			
			super.setStyleName("tableMain");
			this.repo = repo; 
			// Row 0 is the header; column 0 has no header and holds each store's name and links.
			this.clear(); // set header
			this.setHTML(0, 1, "<b>Location</b>");
			this.setHTML(0, 2, "<b>Size</b>");
			this.setHTML(0, 3, "<b>Last update</b>");
			this.setHTML(0, 4, "<b>Index</b>");
			int i=1;
			List<String> ids = new ArrayList<String>();
			boolean dcPresent=false;
			boolean dmfPresent=false;
			
			for (RepositoryMDStoreInfo store: list) { // set existing stores
				
				String link2;
				String link1;
				String name= store.getMdName();
				
				// These flags record whether the harvested and transformed formats appear among
				// the stores; missing ones get a PROBLEM row after the store rows.
				if(name.equals(harvFormat)) dcPresent =true;
				if(name.equals(transFormat)) dmfPresent =true;
				
				// Stores of type "HARV" link to the harvester manager; every other type links to
				// the transformator manager.
				if(store.getType().equals("HARV")){	
				
					if(harvUrl!=null && harvUrl.length()>0){
						link1= "<a href='" + SafeHtmlUtils.htmlEscape(harvUrl) + "'><b>" +name + " [" +store.getType() + "]</b></a>";
						// The sidebar link passes the manager URL to the page's openHiddenPanel as
						// a quoted script string, hence scriptText.
						link2= "<a href=\"javascript:openHiddenPanel('"+ scriptText(harvUrl)+"')\">(Sidebar)</a>";	
						this.setHTML(i, 0, link1+ " " + link2);
					}
					else this.setHTML(i, 0, name + " [" +store.getType() + "]<br /><i>(harvester manager url is missing)</i>");
				
				} else {
					
					if(transformatorUrl!=null && transformatorUrl.length()>0){				
						link1= "<a href='" + SafeHtmlUtils.htmlEscape(transformatorUrl) + "'><b>" +name + " [" +store.getType() + "]</b></a>";
						link2= "<a href=\"javascript:openHiddenPanel('"+ scriptText(transformatorUrl)+"')\">(Sidebar)</a>";
						this.setHTML(i, 0, link1+ " " + link2);
					}
					else this.setHTML(i, 0, name + " [" +store.getType() + "]<br /><i>(transformator manager url is missing)</i>");
				}
				this.setHTML(i, 1, "<i>loading...</i>");
				this.setHTML(i, 2, "<i>loading...</i>");
				this.setHTML(i, 3, "<i>loading...</i>");
				this.setHTML(i, 4, "<i>loading...</i>");
				// Ids are collected in row order, which is the order the reply is mapped back onto
				// rows.
				ids.add(store.getMdstoreId());
				i++;				
			}
			
			if(!dcPresent){
				// Warning rows span the five table columns and take the next free row.
				this.getFlexCellFormatter().setColSpan(i, 0,5);
				this.setHTML(i, 0, "<span style='color:#DF7401'><b>PROBLEM:</b> Metadata Record "+harvFormat+ " not present."+"<br /><b>SUGGEST:</b> Try to invalidate and validate the repository again. If the problem persists, contact an administrator.</span>");
				i++;
			}
			if(!dmfPresent){
				this.getFlexCellFormatter().setColSpan(i, 0,5);
				this.setHTML(i, 0, "<span style='color:#DF7401'><b>PROBLEM:</b>Metadata Record "+transFormat+ " not present."+
						"<br /><b>SUGGEST:</b> Try to invalidate and validate the repository again. If the problem persists, contact an administrator.</span>");
				i++;
			}
			
			// The reply comes back to this table's onSuccess or onFailure.
			GWTStubs.lookupService.getMDStoreInfo(ids, this); 
		}

		public void onFailure(Throwable caught) {
			String msg = caught.getMessage();
			if (caught instanceof MyGwtException) msg = ((MyGwtException)caught).getMsg();
			// On failure the whole table, header and store rows included, is replaced by the
			// message; MyGwtException supplies its own message text.
			this.clear();
			this.setHTML(0, 0, "<span style='color:#DF7401'>" + msg + "</span>");
		}

		@Override
		public void onSuccess(List<MDStoreInfo> list) {
			// Starts at 1 to match the first store row written by the constructor.
			int i=1;
			int dcSize=0;
			int dmfSize=0;
			
			for (MDStoreInfo store: list) {
				HTML idxHTML = null;
				String error = "";
				
				int size = store.getSize();
				// Sizes stay 0 when a format is absent, which the final comparison treats as an
				// empty store.
				if (store.getMdName().equals(harvFormat)) dcSize = store.getSize();
				if (store.getMdName().equals(transFormat)) dmfSize = store.getSize();
				String name= store.getMdName();				
				
				// An empty index id means no index exists; only a non-empty transformed store
				// without an index is flagged as a warning.
				if (store.getIndex().equals("")) {

					if(name.equals(transFormat) && size >0){
						
						idxHTML= new HTML("<span style='color: #DF7401; font-weight: bold;'>WARNING (Index not present)</span>");
						idxHTML.addClickHandler(new ClickHandler() {
							public void onClick(ClickEvent event) {					
								if(Window.confirm("Do you want create a new index ?")){										
									Window.alert("I must recreate index");									
								}
							}
						});
						
					} else {
						// no index created
						idxHTML = new HTML("<i>No Index created</i>");
					}					
				} else {
					//exists
					String txt = "size: " + store.getIndexSize();					
					// An index that is not up to date adds an orange note under its size inside
					// the profile link.
					if (!store.isIndexUpdated()) txt += "<br /><nobr style='color: #DF7401; font-weight: bold;'>NOT UPDATED</nobr>";
					idxHTML = new HTML("<a target='_blank' href='" + GWTConstants.SHOW_PROFILE_URL + "?style=generic&id=" + SafeHtmlUtils.htmlEscape(URL.encodeComponent(store.getIndex())) + "'>" + txt + "</a>");
					if(store.getMdName().equals(transFormat)){
						// check size of mdstore and index
						if(store.getIndexSize()!= repo.getSize())
							error +="<b>PROBLEM:</b> Index size and Repository size are different"+"<br /><b>SUGGEST:</b> Verify index date, probably an index update is in course, otherwise use Manager Rules to fix.<br />";
					}					
				}

				this.setText(i, 1, store.getAddress());
				
				// check if store and index are populated
				if (size>0) this.setText(i, 2, Integer.toString(size)); // metadata size
				else {
					this.setHTML(i, 2, "<span style='color:#DF7401;'>" + Integer.toString(size) + "</span>");					
					if(name.equals(transFormat)) error +="<b>PROBLEM:</b> Store "+name+ " is empty"+"<br /><b>SUGGEST:</b> If the date is recent (< 1 day) wait, otherwise try to recreate it (use harveste service)<br />";
					else error +="<b>PROBLEM:</b> Store "+name+ " is empty"+"<br /><b>SUGGEST:</b> If the date is recent (< 1 day) wait, otherwise try to recreate it (invalidate and validate the repository)<br />";
				}
					
				this.setText(i, 3, store.getLastDate()); // metadata last update
				this.setWidget(i, 4, idxHTML);
				
				// Column 5 has no header and is written only for rows with problems.
				if(error.length()>0) this.setHTML(i, 5, error);
				
				i++;
			}	
			
			// Example: a transformed store of 120 records against 100 harvested adds a six-column
			// PROBLEM row; equal sizes add nothing.
			if(dmfSize >dcSize){
				this.getFlexCellFormatter().setColSpan(i, 0,6);
				this.setHTML(i, 0, "<b>PROBLEM:</b> "+transFormat+" Store is bigger than "+harvFormat+" store."+"<br /><b>SUGGEST:</b> Use transformator to regenerate it.");
			}
		}		
	}	

}
