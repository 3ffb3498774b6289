package eu.bratavex.enabling.tools.blackboard;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A job posted on the blackboard of a service's profile: a MESSAGE with its id, date, ACTION,
 * ACTION_STATUS and PARAMETERs. The caller puts the action and parameters; the service changes the
 * status and puts the parameters of its reply (an error in the parameter "error").
 */
public class BlackboardJob {

	public enum ActionStatus {
		ASSIGNED, ONGOING, DONE, FAILED
	}

	private static final String ERROR = "error";

	private final String id;

	private final String serviceId;

	private String date = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

	private String action;

	private ActionStatus actionStatus = ActionStatus.ASSIGNED;

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public BlackboardJob(final String id, final String serviceId) {
		this.id = id;
		this.serviceId = serviceId;
	}

	/**
	 * @return the job of a MESSAGE element found in the profile of the service
	 */
	public static BlackboardJob fromXml(final Element message, final String serviceId) {
		final BlackboardJob job = new BlackboardJob(message.attributeValue("id"), serviceId);
		job.date = message.attributeValue("date");
		job.action = message.elementText("ACTION");
		job.actionStatus = ActionStatus.valueOf(message.elementTextTrim("ACTION_STATUS"));
		for (final Object o : message.elements("PARAMETER")) {
			final Element p = (Element) o;
			job.parameters.put(p.attributeValue("name"), p.attributeValue("value"));
		}
		return job;
	}

	/**
	 * @return the MESSAGE element as it stands in the blackboard of the service's profile
	 */
	public String toXml() {
		final Element message = DocumentHelper.createElement("MESSAGE");
		message.addAttribute("id", id);
		message.addAttribute("date", date);
		message.addElement("ACTION").setText(action == null ? "" : action);
		message.addElement("ACTION_STATUS").setText(actionStatus.toString());
		for (final Map.Entry<String, String> e : parameters.entrySet()) {
			message.addElement("PARAMETER").addAttribute("name", e.getKey()).addAttribute("value", e.getValue());
		}
		return message.asXML();
	}

	public String getId() {
		return id;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public ActionStatus getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(final ActionStatus actionStatus) {
		this.actionStatus = actionStatus;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public String getError() {
		return parameters.get(ERROR);
	}

	public void setError(final String error) {
		parameters.put(ERROR, error);
	}

	@Override
	public String toString() {
		return "blackboard job " + id + " for " + serviceId + ": " + action + " " + actionStatus + " " + parameters;
	}
}
