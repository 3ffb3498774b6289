package eu.bratavex.enabling.ui.server;

import com.google.common.collect.Lists;

import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.enabling.ui.server.auth.ExtendedPrincipal;
import eu.bratavex.enabling.ui.server.auth.Principal;
import eu.bratavex.miscutils.datetime.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * LookupServlet that limits the listed repositories to those of the user's content provider, unless the user is a super user.
 */
public class HopeLookupServlet extends LookupServlet {

	private static final long serialVersionUID = 715039691508965386L;

	private static final Log log = LogFactory.getLog(HopeLookupServlet.class);

	private List<String> superUsers = Lists.newArrayList("portal.admin", "jane.doe", "john smith", "alex roe");
	private String orgProperty = "o";

	@Override
	public List<RepositoryStatusInfo> listRepositoriesForUser(final String session, final boolean withTransformator) throws MyGwtException {
		final Principal principal = getSessionManager().getPrincipal(session);
		// Super users are matched by exact user name and get the parent's full list, as does a call
		// without a session (listRepositories). Other extended principals see only their content
		// provider's repositories. Anyone else gets an empty list.
		if (principal == null || superUsers.contains(principal.getUserName()))
			return super.listRepositoriesForUser(session, withTransformator);
		else if (principal instanceof ExtendedPrincipal) {
			final ExtendedPrincipal extPrinc = (ExtendedPrincipal) principal;
			final String cpName = extPrinc.getProperties().get(orgProperty);
			return listRepositoriesForCP(cpName);
		} else {
			return Lists.newArrayList();
		}
	}

	private String createCPFilter(final String xqueryVar, final String cpName) {
		// single quotes are doubled to keep the value inside the XQuery string literal
		return " where " + xqueryVar + "//REPOSITORY_INSTITUTION = '" + cpName.replace("'", "''") + "' ";
	}

	private List<RepositoryStatusInfo> listRepositoriesForCP(final String cpName) {
		log.info("listing repos for cp: " + cpName);
		final List<RepositoryStatusInfo> repos = Lists.newArrayList();

		// A principal without the org property gets an empty list and no queries are run.
		if (cpName == null) return repos;

		/*
		 * Single query fetching the info about both the registered and the pending repositories.
		 */

		String filterRepoByCP = createCPFilter("$e", cpName);

		// The two expressions are joined by a comma into one sequence, with registered rows tagged
		// "0" first and pending rows tagged "1" after.
		final String xquery = "for $e in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')" + filterRepoByCP
				+ " return concat('0',' | ',$e//RESOURCE_IDENTIFIER/@value/string(),' | ',$e//OFFICIAL_NAME," + "' | ',$e//COUNTRY,' | '"
				+ ",$e//NUMBER_OF_OBJECTS,' | ',$e//LATITUDE,' | ',$e//LONGITUDE,' | ',$e//EXTRA_FIELDS/FIELD[./key='aggregatorName']/value" +
				",' | ',$e//DATE_OF_CREATION/@value,' | ')" + ", "

				+ "for $e in collection('/db/DRIVER/PendingRepositoryResources/RepositoryServiceResourceType')" + filterRepoByCP
				+ " return concat('1',' | ',$e//RESOURCE_IDENTIFIER/@value/string(),' | ',$e//OFFICIAL_NAME," + "' | ',$e//COUNTRY,' | '"
				+ ",$e//NUMBER_OF_OBJECTS,' | ',$e//LATITUDE,' | ',$e//LONGITUDE,' | ',$e//EXTRA_FIELDS/FIELD[./key='aggregatorName']/value" +
				",' | ',$e//DATE_OF_CREATION/@value,' | ')";

		final List<String> elems = executeQuery(xquery);

		final String xqueryIndexed = "for $x in collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType') return $x//INDEX/MDSTORE/@id/string()";
		Map<String, String> statusImages = null;

		/*
		 * Getting the info regarding the settings (harvesting, transformation) of each repository.
		 */
		filterRepoByCP = createCPFilter("$r", cpName);

		// Only the first harvesting configuration is kept ($harv[1]), while all transformation
		// configurations are joined with '|'.
		final String xqueryStored = "for $r in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType') " + "let $harv := ( "
				+ "\tfor $h in collection('/db/DRIVER/HarvestingDSResources/HarvestingDSResourceType') " + "\twhere $h//CONFIGURATION/REPOSITORY_SERVICE_IDENTIFIER = $r//RESOURCE_IDENTIFIER/@value "
				+ "\treturn concat($h//METADATA_FORMAT,'|',$h//DATA_SINK)  ) " + "let $tran := ( " + "\tfor $h in collection('/db/DRIVER/TransformationDSResources/TransformationDSResourceType"
				+ "') " + "\twhere $h//CONFIGURATION/REPOSITORY_SERVICE_IDENTIFIER = $r//RESOURCE_IDENTIFIER/@value "
				+ "\treturn concat($h//SINK_METADATA_FORMAT/@name,'|',$h//DATA_SINK) ) " + filterRepoByCP +
				" return concat($r//RESOURCE_IDENTIFIER/@value,'|',$harv[1],'|', string-join($tran,'|')) ";

		// The map is keyed by repository identifier, matching arr[1] of the rows below.
		statusImages = calculateStatusImages(executeQuery(xqueryStored), executeQuery(xqueryIndexed));

		for (final String s : elems) {
			final RepositoryStatusInfo repo = new RepositoryStatusInfo();

			// Fields follow the concat order of the first query: pending flag, identifier, name,
			// country, size, latitude, longitude, aggregator, creation date. The ' | ' separator
			// leaves spaces, hence the trims.
			final String[] arr = s.split("\\|");
			if (arr[0].trim().equals("0"))
				repo.setPending(false);
			else
				repo.setPending(true);
			repo.setIdentifier(arr[1].trim());
			repo.setName(arr[2].trim());
			repo.setCountry(arr[3].trim());
			repo.setSize(arr[4].trim().isEmpty() ? 0 : Integer.parseInt(arr[4].trim()));
			repo.setLat(Common.toFloat(arr[5]));
			repo.setLng(Common.toFloat(arr[6]));
			repo.setAggregator(arr[7].trim());
			// An unparsable creation date falls back to the epoch, so the repository is still
			// listed.
			try {
				repo.setLastUpdate(new DateUtils().parse(arr[8].trim()));
			} catch (final Exception e) {
				log.error("Error parsing date '" + arr[8].trim() + "' in repository profile: " + repo.getIdentifier());
				repo.setLastUpdate(new Date(0));
			}
			repo.setDeleted(false);

			// Pending repositories mark both formats "0". Registered repositories with no stored
			// settings mark both "2".
			if (repo.isPending())
				repo.setStatusImage("0" + getMdHarvFormat() + ".0" + getMdAggrFormat());
			else if (statusImages.containsKey(arr[1].trim()))
				repo.setStatusImage(statusImages.get(arr[1].trim()));
			else
				repo.setStatusImage("2" + getMdHarvFormat() + ".2" + getMdAggrFormat());

			repos.add(repo);
		}

		return repos;
	}

	/**
	 * Calculates the image to be shown in the repository list for the status of the harvesting & transformation.
	 * 
	 * @param list - Query result for the harvest and transformations
	 * @param indexed - Query result for the indexed mdstore list
	 * @return A map with for each repository the string of the status', to be interpreted by the showImage function.
	 */
	private Map<String, String> calculateStatusImages(final List<String> list, final List<String> indexed) {

		final Map<String, String> res = new HashMap<String, String>();

		for (final String line : list) {
			final String[] arr = line.split("\\|");
			final String repoId = arr[0];
			log.debug("Processing image for repo: " + repoId);

			boolean mdAggrFormatFound = false;
			String image = "";
			// After the identifier, the stored-settings row holds format/sink pairs, harvesting
			// first and then each transformation. "r1|oai_dc|s1|dmf|s2" gives the pairs
			// (oai_dc,s1) and (dmf,s2). The bound skips an unpaired last field.
			for (int i = 1; i < arr.length - 1; i += 2) {
				String mdFormat = arr[i];
				String mdId = arr[i + 1];
				if (mdFormat.equals(getMdAggrFormat())) mdAggrFormatFound = true;

				// The mdstore id is cut out from between the prefix and '?' so it can match the
				// ids returned by the indexed query.
				if (mdId.startsWith("dnet://MDStoreDS/")) mdId = mdId.substring("dnet://MDStoreDS/".length(), mdId.indexOf("?"));

				log.debug(" - mdID : " + mdId);
				// "1" marks a format whose mdstore is indexed, and "2" one whose mdstore is not.
				image += (indexed.contains(mdId) ? "1" : "2") + mdFormat + ".";
			}

			if (!mdAggrFormatFound)
				image += "0" + getMdAggrFormat() + "."; // marks the aggregator format as missing

			// This drops the trailing separator, so "1oai_dc.2dmf." becomes "1oai_dc.2dmf".
			if (image.endsWith(".")) image = image.substring(0, image.length() - 1);
			log.debug(" - image : " + image);
			res.put(repoId, image);
		}

		return res;
	}

	public List<String> getSuperUsers() {
		return superUsers;
	}

	public void setSuperUsers(final List<String> superUsers) {
		this.superUsers = superUsers;
	}

	public String getOrgProperty() {
		return orgProperty;
	}

	public void setOrgProperty(final String orgProperty) {
		this.orgProperty = orgProperty;
	}
}
