/*
 * Shows a legend, a scrolling list of repositories split into stack sections by country, and one
 * map with a marker for each repository. Building the page sets up the table layout and starts the
 * list panel. The list panel asks the lookup service for the repositories and for the country
 * names at the same time, and each answer regroups the data and redraws both the stack and the map
 * overlays. Clicking a marker or a list label opens an info window that first shows a placeholder,
 * then the details fetched for that repository. The country names are held in a static map that is
 * read and replaced through the public static accessors.
 */
package eu.bratavex.enabling.ui.common.pages.maps;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.maps.client.InfoWindowContent;
import com.google.gwt.maps.client.MapWidget;
import com.google.gwt.maps.client.control.LargeMapControl;
import com.google.gwt.maps.client.event.MarkerClickHandler;
import com.google.gwt.maps.client.geom.LatLng;
import com.google.gwt.maps.client.geom.Point;
import com.google.gwt.maps.client.geom.Size;
import com.google.gwt.maps.client.overlay.Icon;
import com.google.gwt.maps.client.overlay.Marker;
import com.google.gwt.maps.client.overlay.MarkerOptions;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.StackPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;
import eu.bratavex.enabling.ui.common.pages.GWTPage;
import eu.bratavex.enabling.ui.common.services.MyAsyncCallback;
import eu.bratavex.enabling.ui.common.utils.GWTConstants;
import eu.bratavex.enabling.ui.common.utils.GWTStubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Legend above a country-grouped repository list and a map of repository markers.
 */
public class ReposMapPage extends GWTPage {
    /**
     * Static, so it is created once and shared by every instance of this page.
     */
    private static MapWidget map = new MapWidget(LatLng.newInstance(50, 3), 4);
    /**
     * Holds the ListRepoPanel; its size is set in refresh, not here.
     */
    private ScrollPanel listRepos = new ScrollPanel();
    /**
     * Two rows: row 0 has one cell for the legend, and row 1 has the list on the left and the map
     * on the right.
     */
    private FlexTable flexTable = new FlexTable();

    /**
     * Country code to name, filled by loadCountries. It is empty until that answer arrives.
     */
    protected static Map<String, String> countriesMap = new HashMap<>();

    /**
     * The list panel starts its two service calls from here, so data loading happens once per
     * construction, not on each page refresh.
     */
    public ReposMapPage() {
        // setup scroll and map
        flexTable.setCellSpacing(6);
        listRepos.setAlwaysShowScrollBars(false);
        map.addControl(new LargeMapControl());

        // setup position
        flexTable.getFlexCellFormatter().setColSpan(0, 0, 2);
        // Row 0's only cell spans both columns, so the legend sits right-aligned above the list
        // and the map together.
        flexTable.getFlexCellFormatter().setAlignment(0, 0, HasHorizontalAlignment.ALIGN_RIGHT, HasVerticalAlignment.ALIGN_MIDDLE);
        flexTable.getFlexCellFormatter().setAlignment(1, 0, HasHorizontalAlignment.ALIGN_LEFT, HasVerticalAlignment.ALIGN_TOP);
        flexTable.getFlexCellFormatter().setAlignment(1, 1, HasHorizontalAlignment.ALIGN_RIGHT, HasVerticalAlignment.ALIGN_TOP);

        // setup components
        flexTable.setWidget(0, 0, new RepoLegend());
        flexTable.setWidget(1, 0, listRepos);
        flexTable.setWidget(1, 1, map);

        listRepos.add(new ListRepoPanel());
    }

    @Override
    public void refresh() {
        // refresh reuses the same flexTable and its contents; it does not reload repositories or
        // countries, it only recomputes sizes.
        clear();

        // setup size
        int height = Window.getClientHeight() - 300;
        int widthList = 250;
        int widthMap = Window.getClientWidth() - widthList - 160;
        listRepos.setSize(widthList + "px", height + "px");
        map.setSize(widthMap + "px", height + "px");

        // add content
        add(flexTable);
    }

    /**
     * escape text for use inside HTML markup
     * 
     * @param text
     * @return
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // The ampersand goes first so the entities added by later replacements are not escaped
        // again. "<a&b>" becomes "&lt;a&amp;b&gt;". Null passes through.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * list repository panel
     * 
     */
    private class ListRepoPanel extends VerticalPanel {

        /**
         * properies
         */
        private StackPanel stack = new StackPanel();

        /**
         * The grouping last shown; it is replaced on every answer from either service call.
         */
        Map<String, List<RepositoryStatusInfo>> countryGroups;

        /**
         * The repositories last listed, grouped again when the country names arrive.
         */
        private List<RepositoryStatusInfo> repos;

        /**
         * constructor
         */
        public ListRepoPanel() {
            setWidth("100%");
            add(stack);
            // This calls ListRepoPanel.refresh, which fetches data, not the page's refresh.
            refresh();
        }

        /**
         * refresh page
         */
        public void refresh() {
            // The two requests are independent. If repositories arrive before countries, they are
            // grouped by raw code first and grouped again by name when the countries arrive.
            GWTStubs.lookupService.listRepositories(GWTConstants.isWithTransformatorService(), new MyAsyncCallback<List<RepositoryStatusInfo>>() {

                @Override
                public void onSuccess(List<RepositoryStatusInfo> result) {
                    // Kept so the countries callback can regroup the same list once names are
                    // known.
                    repos = result;
                    countryGroups = getCountryGroups(result);
                    showRepos(countryGroups);
                }
            });

            // A failure here is ignored, so the sections keep raw country codes as their labels.
            GWTStubs.lookupService.loadCountries(new AsyncCallback<Map<String, String>>() {
                @Override
                public void onFailure(Throwable caught) {}

                @Override
                public void onSuccess(Map<String, String> result) {
                    setCountriesMap(result);
                    // Null means the repositories have not arrived yet; their own callback will
                    // group them using the names stored just above.
                    if (repos != null) {
                        countryGroups = getCountryGroups(repos);
                        showRepos(countryGroups);
                    }
                }
            });
        }

        /**
         * show repositories in map
         * 
         * @param groups
         */
        private void showRepos(Map<String, List<RepositoryStatusInfo>> groups) {
            // Both are cleared so the second call, after the countries arrive, replaces the
            // sections and markers instead of adding a second set. The map is static, so this
            // removes every overlay on it.
            stack.clear();
            map.clearOverlays();
            // The HashMap from getCountryGroups has no order, so the keys are copied out to be
            // sorted.
            ArrayList<String> list = new ArrayList<>(groups.keySet());
            // Sections appear sorted by their group label.
            Collections.sort(list);
            for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
                String key = iterator.next();
                VerticalPanel listPane = new VerticalPanel();
                String style = "listItemA";

                List<RepositoryStatusInfo> list2 = groups.get(key);
                for (Iterator<RepositoryStatusInfo> iterator2 = list2.iterator(); iterator2.hasNext();) {
                    // Final so the click handler below can capture this repository.
                    final RepositoryStatusInfo repo = iterator2.next();
                    LatLng repoPoint = LatLng.newInstance(repo.getLat(), repo.getLng());
                    // image
                    String img = "";
                    // Size 50 gets ball_repos_1, 51 to 500 gets _2, 501 to 1000 gets _3, above
                    // 1000 gets _4. These are the images named in RepoLegend.
                    if (repo.getSize() <= 50) {
                        img = "ball_repos_1.png";
                    } else if (repo.getSize() <= 500) {
                        img = "ball_repos_2.png";
                    } else if (repo.getSize() <= 1000) {
                        img = "ball_repos_3.png";
                    } else {
                        img = "ball_repos_4.png";
                    }
                    // The repository name becomes the marker title; the size-based image is the
                    // only thing that differs between markers.
                    final Marker marker = getMarker(repoPoint, img, 12, 12, repo.getName());
                    marker.addMarkerClickHandler(new MarkerClickHandler() {
                        @Override
                        public void onClick(MarkerClickEvent event) {
                            // Details are fetched by identifier on every click, never cached.
                            showRepoInfoWindow(event.getSender(), repo.getIdentifier());
                        }
                    });
                    map.addOverlay(marker);

                    listPane.add(getRepoItem(repo, marker, style));
                    // Rows alternate styles within a country; each country starts again with
                    // listItemA.
                    if (style.equals("listItemA"))
                        style = "listItemB";
                    else
                        style = "listItemA";
                }
                // The group label, such as a country name with its code, becomes the section
                // header.
                stack.add(listPane, key);
            }
        }

        /**
         * generate a simple marker
         * 
         * @param point
         * @param img
         * @param sizex
         * @param sizey
         * @param title
         * @return
         */
        private Marker getMarker(LatLng point, String img, int sizex, int sizey, String title) {
            // The icon URL is IMAGE_DIR plus the file name. The anchor is the icon centre, (6, 6)
            // for 12x12, and the info window anchor is (9, 3).
            Icon icon = Icon.newInstance(new Image(GWTConstants.IMAGE_DIR + "/" + img).getUrl());
            icon.setIconSize(Size.newInstance(sizex, sizey));
            icon.setIconAnchor(Point.newInstance(sizex / 2, sizey / 2));
            icon.setInfoWindowAnchor(Point.newInstance(sizex - 3, 3));
            MarkerOptions options = MarkerOptions.newInstance();
            options.setTitle(title);
            options.setDraggable(false);
            options.setIcon(icon);
            return new Marker(point, options);
        }

        /**
         * generate a repo Label item
         * 
         * @param repo
         * @param marker
         * @param style
         */
        private Label getRepoItem(final RepositoryStatusInfo repo, final Marker marker, String style) {
            // The true argument turns on word wrap, so long names break within the 250 px list.
            Label repoLabel = new Label(repo.getName(), true);
            repoLabel.setStyleName(style);
            repoLabel.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // A label click opens the same window as a marker click, placed on that
                    // repository's marker.
                    showRepoInfoWindow(marker, repo.getIdentifier());
                }
            });
            return repoLabel;
        }

        /**
         * show infoWindow repository
         * 
         * @param marker
         * @param id
         */
        private void showRepoInfoWindow(final Marker marker, String id) {
            // waiting
            Label label = new Label("Waiting...");
            // The placeholder is left-aligned to match the detail table that replaces it.
            label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
            // The placeholder opens at once; the details replace it when they arrive.
            map.getInfoWindow().open(marker, new InfoWindowContent(label));

            // load info
            GWTStubs.lookupService.getRepositoryDetailsInfo(id, GWTConstants.isWithTransformatorService(), new MyAsyncCallback<RepositoryDetailsInfo>() {

                @Override
                public void onSuccess(RepositoryDetailsInfo repo) {
                    // scroll
                    ScrollPanel p = new ScrollPanel();
                    p.setSize("300px", "220px");
                    p.setAlwaysShowScrollBars(false);

                    // repository info
                    int i = 0;
                    FlexTable table = new FlexTable();
                    table.setWidth("100%");
                    table.getFlexCellFormatter().setColSpan(i, 0, 2);
                    // The name row spans both columns. The name is escaped because setHTML parses
                    // markup.
                    table.setHTML(i++, 0, "<b>" + escapeHtml(repo.getName()) + "</b>");

                    // Text fields are shown only when non-empty; an empty platform gives no
                    // Platform row.
                    if (repo.getPlatform().length() > 0) {
                        table.setHTML(i, 0, "<b>Platform</b>");
                        // setText does not parse markup. Only values passed to setHTML are escaped
                        // first.
                        table.setText(i++, 1, repo.getPlatform());
                    }

                    if (repo.getCountry().length() > 0) {
                        table.setHTML(i, 0, "<b>Country</b>");
                        table.setText(i++, 1, repo.getCountry());
                    }

                    // Size 0 is shown; only negative sizes are left out.
                    if (repo.getSize() >= 0) {
                        table.setHTML(i, 0, "<b>Size</b>");
                        table.setText(i++, 1, "" + repo.getSize());
                    }

                    if (repo.getUrl().length() > 0) {
                        table.setHTML(i, 0, "<b>URL</b>");
                        // The href is the sanitized URL, then escaped so it cannot close the
                        // single-quoted attribute. The visible link text is the raw URL, escaped
                        // on its own.
                        table.setHTML(i++, 1, "<a target='_blank' href='" + escapeHtml(UriUtils.sanitizeUri(repo.getUrl())) + "'>" + escapeHtml(repo.getUrl()) + "</a>");
                    }

                    if (repo.getEmail().length() > 0) {
                        table.setHTML(i, 0, "<b>email</b>");
                        table.setText(i++, 1, repo.getEmail());
                    }

                    if (repo.getIcon().length() > 0) {
                        table.getFlexCellFormatter().setColSpan(i, 0, 2);
                        // The icon row spans both columns, and its 280 px cap keeps the image
                        // inside the 300 px scroll panel.
                        table.setHTML(i++, 0, "<img src='" + escapeHtml(repo.getIcon()) + "' style='max-width: 280px;'/>");
                    }

                    p.add(table);

                    // set content
                    map.getInfoWindow().close();
                    InfoWindowContent content = new InfoWindowContent(p);
                    // The window is capped at 320 px, just wider than the 300 px scroll panel
                    // inside it.
                    content.setMaxWidth(320);
                    map.getInfoWindow().open(marker, content);
                }
            });
        }

        /**
         * return country groups
         * 
         * @param list
         * @return
         */
        private Map<String, List<RepositoryStatusInfo>> getCountryGroups(List<RepositoryStatusInfo> list) {
            // Order here does not matter because showRepos sorts the keys before building
            // sections.
            Map<String, List<RepositoryStatusInfo>> groups = new HashMap<>();
            for (Iterator<RepositoryStatusInfo> iterator = list.iterator(); iterator.hasNext();) {
                RepositoryStatusInfo info = iterator.next();

                String country = info.getCountry();
                // A known code gives a label like "Italy (IT)"; an unknown one stays the raw code.
                String name = getCountriesMap().get(country);
                if (name != null)
                    country = name + " (" + country + ")";

                // The first repository of a country creates its list; later ones with the same
                // label are appended in input order.
                if (!groups.containsKey(country))
                    groups.put(country, new ArrayList<RepositoryStatusInfo>());
                groups.get(country).add(info);
            }
            return groups;
        }
    }

    /**
     * repositories legend
     * 
     */
    private class RepoLegend extends HTML {

        /**
         * constructor
         */
        public RepoLegend() {
            // The legend is fixed markup built by concatenation; only IMAGE_DIR varies. The four
            // images are the ones showRepos picks by size.
            String html = "<table cellspacing='0' cellpadding='3' style='border: 1px solid #336699'><tbody><tr>";
            html = html + "<td nowrap='nowrap' align='center' valign='middle' style='color: #ffffff; background-color: #336699'>Number of records</td>";
            html = html + "<td nowrap='nowrap' align='center' valign='middle' style='color: #336699;'>&nbsp;&nbsp;&nbsp;&nbsp;";
            html = html + "<img src='" + GWTConstants.IMAGE_DIR + "/ball_repos_1.png'/>&nbsp;&lt; 50&nbsp;&nbsp;&nbsp;&nbsp;";
            html = html + "<img src='" + GWTConstants.IMAGE_DIR + "/ball_repos_2.png'/>&nbsp;50 - 500&nbsp;&nbsp;&nbsp;&nbsp;";
            html = html + "<img src='" + GWTConstants.IMAGE_DIR + "/ball_repos_3.png'/>&nbsp;500 - 1000&nbsp;&nbsp;&nbsp;&nbsp;";
            html = html + "<img src='" + GWTConstants.IMAGE_DIR + "/ball_repos_4.png'/>&nbsp;&gt; 1000";
            html = html + "</td></tr></tbody></table>";
            setHTML(html);
        }

    }

    /**
     * Fixed text returned for this page's menu entry.
     */
    @Override
    public String getMenuItem() {
        return "Repositories Map";
    }

    /**
     * Returns the live static map itself, which getCountryGroups reads on every grouping.
     */
    public static Map<String, String> getCountriesMap() {
        return countriesMap;
    }

    /**
     * Groups already on screen keep their labels until getCountryGroups runs again.
     */
    public static void setCountriesMap(Map<String, String> countriesMap) {
        // Replaces the static reference seen by every instance.
        ReposMapPage.countriesMap = countriesMap;
    }
}
