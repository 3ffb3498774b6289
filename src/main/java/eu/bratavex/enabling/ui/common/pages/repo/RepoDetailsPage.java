/*
 * Builds a page for one repository: refresh() lays out placeholder rows, adds the widgets and asks
 * the lookup service for the repository's details. The page itself is the callback for both the
 * details call and the orchestration-process call, so onSuccess tells the two results apart by
 * runtime type. The first details result after refresh() also requests the process list. The
 * nested StoreInfo table lists the repository's metadata stores, then fetches per-store figures
 * and fills them in row by row. The two buttons reissue the same service calls through onClick.
 */
package eu.bratavex.enabling.ui.common.pages.repo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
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
 * Page that contains data of a repository
 * 
 */
public class RepoDetailsPage extends GWTPage implements ClickHandler, AsyncCallback
{

	/**
	 * Rows 0 to 8 pair a bold label in column 0 with a value in column 1 that starts as
	 * "loading..." and is filled by showGenericRepoInfo.
	 */
	private FlexTable 		infoTable = new FlexTable();

	private Button			repoButton = new Button("Refresh Repository Details");
	private ProcessesPanel  procTable = new ProcessesPanel();
	private SimplePanel		storePane = new SimplePanel();
	private Button 			procButton = new Button("Show/refresh Processes");

	/**
	 * hiid and aggrUrl stay empty until a details result arrives; StoreInfo reads them to build
	 * its store links.
	 */
	private String			hiid = "";
	private String			aggrUrl = "";
	private String			repoId = "";
	private RepositoryDetailsInfo 	repo;
	/**
	 * Stays true from refresh() until the first process list arrives, so processes are requested
	 * automatically only once per refresh.
	 */
	private boolean					bInit = true;
	
	/**
	 * These format names are compared with each store's metadata name to find missing stores and
	 * size mismatches.
	 */
	private String					aggrFormat = GWTConstants.getAggrMetadataFormat();
	private String					harvFormat = GWTConstants.getHarvMetadataFormat();
	
	/**
	 * get Details for a single repo and show interesting data in a simple table
	 * @param id
	 */
	public RepoDetailsPage(String id)
	{
		this.repoId = id;
		// The constructor only configures widgets; refresh() builds the layout.
		this.setSpacing(10);
		this.setWidth("800px");
		
		infoTable.setStyleName("tableMain");
		// Both buttons share onClick, which tells them apart by event source.
		repoButton.addClickHandler(this);
		procButton.addClickHandler(this);
	}

	@Override
	public void refresh ()
	{
		// Removes the page's children before re-adding them, so calling refresh() again does not
		// stack duplicate widgets.
		this.clear();	
		bInit = true;
		infoTable.clear();
		procTable.clear();
		storePane.clear();
		
		infoTable.setHTML(0,0,"<b>Name</b>");
		infoTable.setHTML(0,1,"<i>loading...</i>");
		infoTable.setHTML(1,0,"<b>Size</b>");
		infoTable.setHTML(1,1,"<i>loading...</i>");
		infoTable.setHTML(2,0,"<b>Country</b>");
		infoTable.setHTML(2,1,"<i>loading...</i>");
		infoTable.setHTML(3,0,"<b>Email</b>");
		infoTable.setHTML(3,1,"<i>loading...</i>");
		infoTable.setHTML(4,0,"<b>LastDate</b>");
		infoTable.setHTML(4,1,"<i>loading...</i>");
		infoTable.setHTML(5,0,"<b>Platform</b>");
		infoTable.setHTML(5,1,"<i>loading...</i>");
		infoTable.setHTML(6,0,"<b>URL</b>");
		infoTable.setHTML(6,1,"<i>loading...</i>");
		infoTable.setHTML(7,0,"<b>Aggregated by</b>");
		infoTable.setHTML(7,1,"<i>loading...</i>");
		infoTable.setHTML(8,0,"<b>Harvesting Instance</b>");
		infoTable.setHTML(8,1,"<i>loading...</i>");

		this.add(repoButton);
		this.add(infoTable);
		this.add(storePane);
		this.add(procButton); 
		this.add(procTable);
		
		// The result arrives in onSuccess as a RepositoryDetailsInfo.
		GWTStubs.lookupService.getRepositoryDetailsInfo(repoId, false, this);
	}

	@Override
	public void onSuccess(Object result)
	{
		// The callback is raw, so the result's type decides which service answered.
		if (result instanceof RepositoryDetailsInfo)
		{
			repo = (RepositoryDetailsInfo)result;  
			showGenericRepoInfo(repo);
			
			if (bInit) GWTStubs.msroService.listOrchestrationProcess(repoId, 0, this);
		}
		else if (result instanceof List)
		{
			// Any List result is taken to be the process list; clearing bInit stops later details
			// reloads from refetching processes.
			procTable.redraw((List)result);
			bInit = false;
		}
	}

	@Override
	public void onFailure(Throwable caught)
	{  // do nothing ...
	}
	
	
	private void showGenericRepoInfo(RepositoryDetailsInfo repo)
	{
		// show repository data
		String html = "<a target='_blank' href='" + GWTConstants.SHOW_PROFILE_URL + "?id="+ esc(repoId)  + "&style=generic'>"+esc(repo.getName())+"</a>"; 
		// The name links to the profile page for this page's repoId rather than an id taken from
		// the result.
		infoTable.setHTML(0,1,html);
		infoTable.setText(1,1,Integer.toString(repo.getSize()));
		infoTable.setText(2,1,repo.getCountry());
		infoTable.setText(3,1,repo.getEmail());
		infoTable.setText(4,1,repo.getLastDate());
		infoTable.setText(5,1,repo.getPlatform());
		infoTable.setText(6,1,repo.getUrl());
	
		// Kept in fields so the StoreInfo built below can build its links from them.
		aggrUrl   = repo.getAggrURL();
		hiid      = repo.getHiid();
		
		if (aggrUrl != null && aggrUrl.length() > 0)
			infoTable.setHTML(7,1,"<a target='_blank' href='"+escUrl(aggrUrl+"?fnc=rep&id="+hiid)+"'>"+"<b>"+esc(repo.getAggrName())+"</b></a>");
		else
			infoTable.setText(7,1,"-");
		
		if (hiid != null && hiid.length() > 0)
			infoTable.setHTML(8,1,"<a target='_blank' href='" + GWTConstants.SHOW_PROFILE_URL+ "?id="+ esc(hiid) + "&style=generic'>view profile</a>");
		else
			infoTable.setText(8,1,"-");
		
		
		// show formats
		List<RepositoryMDStoreInfo> list = repo.getFormats(); 
		// With no formats the pane keeps its current widget, which is empty right after refresh().
		if (list.size() > 0)
		{
			storePane.setWidget(new StoreInfo(list, repo));
		}
	}
	
	private static String esc(String s)
	{
		// String.valueOf turns null into the text "null", so a null value is shown rather than
		// throwing.
		return SafeHtmlUtils.htmlEscape(String.valueOf(s));
	}
	
	private static String escUrl(String url)
	{
		// sanitizeUri replaces a URI with an unsafe scheme by "#", and the result is HTML-escaped
		// for use inside the href attribute.
		return SafeHtmlUtils.htmlEscape(UriUtils.sanitizeUri(String.valueOf(url)));
	}
	
	/**
	 * Row 0 is the header; rows 1 to n follow the store list's order. onSuccess writes the i-th
	 * result into row i, so the rows match only if results come back in request order.
	 */
	private class StoreInfo extends FlexTable implements AsyncCallback<List<MDStoreInfo>>
	{
		private RepositoryDetailsInfo repo;
		
		public StoreInfo(List<RepositoryMDStoreInfo> list, RepositoryDetailsInfo repo)
		{
			this.setStyleName("tableMain");
			this.repo = repo;
			this.clear();
			this.setHTML(0,1,"<b>Location</b>");
			this.setHTML(0,2,"<b>Size</b>");
			this.setHTML(0,3,"<b>Last update</b>");
			this.setHTML(0,4,"<b>Index</b>");
			
			int i=1;
			List<String> ids  = new ArrayList<String>();
			boolean dcPresent = false, dmfPresent = false;
			for (RepositoryMDStoreInfo store:list)
			{
				String name = store.getMdName();
				if (name.equals(harvFormat))  dcPresent = true;
				if (name.equals(aggrFormat))  dmfPresent = true;
				
				String url = "";
				if (aggrUrl != null && aggrUrl.length() > 0)
				{
					// A HARV store links straight to its data: name "fmt" gives
					// aggrUrl?fnc=dunt&id=h1&format=fmt; other types link to the repository page.
					if (store.getType().equals("HARV") && aggrUrl.length() > 0)	url = aggrUrl+"?fnc=dunt&id="+hiid + "&format="+name; // direct link to data
					else																						url = aggrUrl+"?fnc=rep&id="+hiid;

				}
					
				// The url stays empty when aggrUrl is empty, and the row then shows a note in
				// place of a link.
				if (url.length() > 0)
					this.setHTML(i, 0,"<a target='_blank' href='"+escUrl(url)+"'><b>"+esc(name)+"["+esc(store.getType())+"]</b></a>");
				else
					this.setHTML(i, 0,esc(name)+"["+esc(store.getType())+"]"+"<br /><i>(aggregator url is missing)</i>"); 
				this.setHTML(i, 1,"<i>loading...</i>");
				this.setHTML(i, 2,"<i>loading...</i>");
				this.setHTML(i, 3,"<i>loading...</i>");
				this.setHTML(i, 4,"<i>loading...</i>");
				ids.add(store.getMdstoreId());
				i++;
			}
			// Warning rows span all five columns and come after the store rows, continuing the
			// same row counter.
			if (!dcPresent)
			{
				this.getFlexCellFormatter().setColSpan(i, 0, 5);
				this.setHTML(i,0, "<span style='color:#DF7401'><b>PROBLEM:</b> Metadata Record " + harvFormat + " not present.<br />" +
														"<b>SUGGEST:</b> Try to invalidate and validate the repository again.</span>");
				i++;
			}
			if (!dmfPresent)
			{
				this.getFlexCellFormatter().setColSpan(i, 0, 5);
				this.setHTML(i,0, "<span style='color:#DF7401'><b>PROBLEM:</b>Metadata Record " + aggrFormat + " not present.<br />" +
														"<b>SUGGEST:</b> Use aggregator to regenerate it.</span>");
				i++;
			}
			// ids follow the row order, and the response is handled by this table's onSuccess or
			// onFailure.
			GWTStubs.lookupService.getMDStoreInfo(ids,this);
		}
		
		@Override
		public void onFailure(Throwable caught)
		{
			String msg = caught.getMessage();
			// MyGwtException carries its text in getMsg rather than getMessage.
			if (caught instanceof MyGwtException) msg = ((MyGwtException)caught).getMsg();
			
			// Clearing removes the header and all store rows, so only the error text remains.
			this.clear();
			this.setHTML(0,0,"<span style='color:red'>"+esc(msg) + "</span>");
		}

		@Override
		public void onSuccess(List<MDStoreInfo> list)
		{
			// A format with no matching result keeps a size of 0 in the final comparison.
			int i=1,size,dcSize=0,dmfSize=0;
			MDStoreInfo store;
			HTML idxHTML;
			String name,error;

			// *LOCATION* 
			for (MDStoreInfo s : list)
			{
				store 	= s;
				idxHTML = null;
				error 	= "";
				size 	= store.getSize();
				if (store.getMdName().equals(harvFormat))  dcSize  = store.getSize();
				if (store.getMdName().equals(aggrFormat))  dmfSize = store.getSize();
				name = store.getMdName();
	
				// An empty index id warns only for the aggregated format when its store holds
				// records; otherwise it shows "No Index created".
				if (store.getIndex().equals(""))
				{
					if (name.equals(aggrFormat) && size > 0)
					{
						idxHTML = new HTML("<span style='color: #DF7401; font-weight: bold;'>WARNING (Index not present)</span>");
						idxHTML.addClickHandler(
														new ClickHandler()
														{
															@Override
															public void onClick(ClickEvent event)
															{
																if (Window.confirm("Do you want create a new index ?"))
																{
																	Window.alert("I must recreate index");
																}
															}
														});
					}
					else
						idxHTML = new HTML("<i>No Index created</i>");
				}
				else
				{
					String txt = "size: " + store.getIndexSize();
					if (!store.isIndexUpdated()) txt += "<br /><nobr style='color: #DF7401; font-weight: bold;'>NOT UPDATED</nobr>";
					idxHTML = new HTML("<a target='_blank' href='" + GWTConstants.SHOW_PROFILE_URL + "?id=" +
							esc(store.getIndex())  +"&style=generic'>"+ txt+"</a>");

					// Example: index size 90 against repository size 100 adds a PROBLEM note to
					// the row.
					if (store.getMdName().equals(aggrFormat) && (store.getIndexSize() != repo.getSize()))
						error += "<b>PROBLEM:</b> Index size and Repository size are different<br />" +
								 "<b>SUGGEST:</b> Verify index date, probably an index update is in course, otherwise use Manager Rules to fix.<br />";
				}
				
				// Column 0 keeps the link or note written by the constructor.
				this.setText(i, 1, store.getAddress());
				
				// *SIZE*
				if (size > 0)
				{
					this.setText(i, 2, Integer.toString(store.getSize()));
				}
				else
				{
					// Missing Store 
					this.setHTML(i, 2,"<span style='color:#DF7401;'>"+Integer.toString(size)+"</span>");
					// Only the suggestion differs between the aggregated format and other formats.
					if (name.equals(aggrFormat))
						error += "<b>PROBLEM:</b> Store " + esc(name) + " is empty<br />" +
								 "<b>SUGGEST:</b> If the date is recent (< 1 day) wait, otherwise try to recreate it (use aggregator service)<br />";
					else
						error += "<b>PROBLEM:</b> Store " + esc(name) + " is empty<br />" +
								 "<b>SUGGEST:</b> If the date is recent (< 1 day) wait, otherwise try to recreate it (invalidate and validate the repository)<br />";
				}
				this.setText(i, 3, store.getLastDate());
				
				this.setWidget(i, 4, idxHTML);
				// Column 5 lies outside the header's columns and is written only for rows that
				// have problems.
				if (error.length() > 0)  this.setHTML(i, 5, error);
				
				i++;
			}
			
			// Example: aggregated store 120 records and harvested store 100 add a final problem
			// row.
			if (dmfSize > dcSize)
			{
				// A span of six columns also covers the error column.
				this.getFlexCellFormatter().setColSpan(i,0,6);
				this.setHTML(i,0, "<b>PROBLEM:</b> " + aggrFormat + " Store is bigger than " + harvFormat + " store.<br />" +
														"<b>SUGGEST:</b> Use aggregator to regenerate it.");
			}
		}
	};

	@Override
	public void onClick(ClickEvent event)
	{
		// Both registered sources are the two buttons.
		Widget sender = (Widget) event.getSource();
		
		if (sender == procButton) 
			GWTStubs.msroService.listOrchestrationProcess(repoId, 0, this);
		else if (sender == repoButton) 
		{
			// If no process list has arrived yet, bInit is still true and this reload also
			// requests processes.
			GWTStubs.lookupService.getRepositoryDetailsInfo(repoId,false, this);  // reload repository info
		}
	}
	
	@Override
	public String getMenuItem()
	{
		// The label this page reports through getMenuItem.
		return "Repository Details";
	}
}
