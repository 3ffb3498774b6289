/* Stand-in for the aggregator and data-manager services: MANAGE and RELEASE of data structures. */
package eu.bratavex.stubs;

import org.dom4j.Node;

import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.common.rmi.BaseService;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;

/**
 * Stand-in for the services that manage data structures (the aggregator service, the data-structure
 * manager services): on its blackboard, MANAGE {id} takes the profile with the identifier under
 * its management, RELEASE {id} gives it up. The profiles it manages are listed in its own
 * profile's STATUS/MANAGED_RESOURCES, and each managed profile's STATUS/MANAGED_BY names it.
 */
public class DataManagerService implements BaseService, BlackboardServer.Performer {

	private ProfileEditor profileEditor;

	@Override
	public String identify() {
		return "data manager stand-in";
	}

	@Override
	public void perform(final BlackboardJob job) throws Exception {
		final String id = job.getParameters().get("id");
		final String self = job.getServiceId();
		if ("MANAGE".equals(job.getAction())) {
			profileEditor.edit(id, doc -> ProfileEditor.element(doc, "BODY", "STATUS", "MANAGED_BY").setText(self));
			profileEditor.edit(self,
					doc -> ProfileEditor.element(doc, "BODY", "STATUS", "MANAGED_RESOURCES").addElement("RESOURCE").addAttribute("id", id));
		} else if ("RELEASE".equals(job.getAction())) {
			profileEditor.edit(self, doc -> {
				final Node managed = doc.selectSingleNode("//MANAGED_RESOURCES/RESOURCE[@id='" + id + "']");
				if (managed == null) throw new IllegalArgumentException(id + " is not managed by " + self);
				managed.detach();
			});
			profileEditor.edit(id, doc -> ProfileEditor.element(doc, "BODY", "STATUS", "MANAGED_BY").detach());
		} else {
			throw new IllegalArgumentException("unknown action " + job.getAction());
		}
	}

	@Required
	public void setProfileEditor(final ProfileEditor profileEditor) {
		this.profileEditor = profileEditor;
	}
}
