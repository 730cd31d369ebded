/*
 * Holds a report schedule that can be filled in three ways: through explicit constructor
 * arguments, from a map of query result variables, or from an RDF model. Both population paths
 * send schedule-specific keys through assign, which ignores null values and accumulates repeated
 * dayOfWeek and exportData entries. When no identifier is supplied, one is derived from the
 * schedule URL with Utils.urlToIndex, and getUrl maps the index back with
 * Utils.indexToScheduleUrl.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A report schedule: when it runs (frequency, start and end date, days of week, the cron
 * expression built from them), what it exports (its export data), whom it notifies, and its
 * status with the last and next run.
 */
public class ScheduleBean extends IndividualResourceBean {

	/**
	 * getStatus and setStatus hold one of these names as a plain string.
	 */
	public enum SCHEDULE_STATUS {
		ACTIVE, EXPIRED
	}

	/**
	 * Only frequency has a non-null default; the other scalar fields stay null until they are set.
	 */
	private String frequency = "";
	private String startDate;
	private String endDate;
	private List<String> daysOfWeek = new ArrayList<String>();
	private String cronExpression;
	private String notifyUsers;
	private ArrayList<ExportDataBean> exportDatas = new ArrayList<ExportDataBean>();
	private String status;
	private String lastRun;
	private String nextRun;

	public ScheduleBean(String title, String description, String creatorURL, List<String> tags,
			List<String> contributors, ArrayList<ExportDataBean> exportDatas, String frequency, String startDate,
			String endDate, List<String> daysOfWeek, String cronExpression, String notifyUsers) {
		super(title, description, 0, creatorURL);
		// The list URL is the application URL followed by "schedule".
		this.inList = AppConfiguration.getInstance().getAppURL() + "schedule";
		if (tags != null) {
			setTags(tags);
		}
		// An empty contributors list leaves the inherited value as it is.
		if (contributors != null && !contributors.isEmpty()) {
			this.contributors = contributors;
		}
		if (exportDatas != null) {
			this.exportDatas = exportDatas;
		}
		// These are stored as given, so nulls are kept.
		this.frequency = frequency;
		this.startDate = startDate;
		this.endDate = endDate;
		if (daysOfWeek != null) {
			this.daysOfWeek = daysOfWeek;
		}
		this.cronExpression = cronExpression;
		this.notifyUsers = notifyUsers;
	}

	public ScheduleBean() {
	}

	public ScheduleBean(Map<String, Object> attributes) {
		super(attributes);
		populateFromMap(attributes);
	}

	public ScheduleBean(Model model, String scheduleUrl) {
		super(model);
		populateFromModel(model, scheduleUrl);
	}

	/**
	 * XSDDateTime values are rendered with toString and strings pass through; any other type gives
	 * null, so only the Integer identifier branch can use it.
	 */
	private static String text(Object value) {
		if (value instanceof XSDDateTime) {
			return value.toString();
		}
		return value instanceof String ? (String) value : null;
	}

	/**
	 * Keys are the variable names of the schedule list query; "dayOfWeek" and "exportData" may
	 * come once per row.
	 */
	@Override
	protected void populateFromMap(Map<String, Object> attributes) {
		for (Map.Entry<String, Object> e : attributes.entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();
			String s = text(value);
			// Inherited fields are set only from non-null text; any other key falls through to
			// assign, which ignores keys it does not recognise.
			if ("title".equals(key) && s != null) {
				title = s;
			} else if ("description".equals(key) && s != null) {
				description = s;
			} else if ("creator".equals(key) && s != null) {
				creator = s;
			} else if ("created".equals(key) && s != null) {
				created = s;
			} else if ("modified".equals(key) && s != null) {
				modified = s;
			} else if ("modifiedBy".equals(key) && s != null) {
				modifiedBy = s;
			} else if ("identifier".equals(key) && value instanceof Integer) {
				identifier = (Integer) value;
			} else if ("tag".equals(key) && s != null) {
				addTag(s);
			} else if ("visibility".equals(key) && s != null) {
				setVisibility(s);
			} else {
				assign(key, s);
			}
		}
		// Runs after the loop, so an explicit identifier wins whatever the map's iteration order.
		if (identifier == 0 && attributes.get("schedule") instanceof String) {
			identifier = Utils.urlToIndex((String) attributes.get("schedule"));
		}
	}

	/**
	 * Returns whether the key named a schedule field with a non-null value.
	 */
	private boolean assign(String key, String s) {
		if (s == null) {
			return false;
		}
		if ("frequency".equals(key)) {
			frequency = s;
		} else if ("startDate".equals(key)) {
			startDate = s;
		} else if ("endDate".equals(key)) {
			endDate = s;
		} else if ("dayOfWeek".equals(key)) {
			// Query rows can repeat the same day, so duplicates are dropped.
			if (!daysOfWeek.contains(s)) {
				daysOfWeek.add(s);
			}
		} else if ("cronExpression".equals(key)) {
			cronExpression = s;
		} else if ("notifyUsers".equals(key)) {
			notifyUsers = s;
		} else if ("status".equals(key)) {
			status = s;
		} else if ("lastRun".equals(key)) {
			lastRun = s;
		} else if ("nextRun".equals(key)) {
			nextRun = s;
		} else if ("exportData".equals(key)) {
			ExportDataBean data = new ExportDataBean();
			// Only the index parsed from the URL is filled in; the bean's other fields keep their
			// defaults.
			data.setIndex(Utils.urlToIndex(s));
			exportDatas.add(data);
		} else {
			return false;
		}
		return true;
	}

	private void populateFromModel(Model model, String scheduleUrl) {
		StmtIterator it = model.listStatements(new SimpleSelector(null, RDF.type, GW.Schedule));
		// With no URL given, the first subject typed GW.Schedule is used.
		if (scheduleUrl == null && it.hasNext()) {
			scheduleUrl = it.next().getSubject().getURI();
		}
		it = model.listStatements(new SimpleSelector(new ResourceImpl(scheduleUrl), null, (RDFNode) null));
		while (it.hasNext()) {
			Statement stmt = it.next();
			// Inherited properties are claimed first; whatever remains is handled here only if it
			// is in the GW namespace.
			if (assignBeanPropertyFromTriple(stmt)) {
				continue;
			}
			String p = stmt.getPredicate().getURI();
			if (!p.startsWith(GW.NS)) {
				continue;
			}
			String local = p.substring(GW.NS.length());
			RDFNode obj = stmt.getObject();
			if ("inScheduleList".equals(local)) {
				inList = obj.asResource().getURI();
			} else if ("visibility".equals(local)) {
				setVisibility(obj.asLiteral().getString());
			} else if (GW.ScheduleExportData.getURI().equals(p)) {
				// A fully described export data resource in the same model becomes a full bean; a
				// bare URI only yields its index through assign.
				if (obj.isURIResource() && model.contains(obj.asResource(), RDF.type, GW.ExportData)) {
					exportDatas.add(new ExportDataBean(model, obj.asResource().getURI()));
				} else if (obj.isURIResource()) {
					assign("exportData", obj.asResource().getURI());
				}
			} else {
				// Other GW predicates are matched by local name, so gw:frequency sets frequency;
				// unmatched names are ignored.
				assign(local, obj.isLiteral() ? obj.asLiteral().getLexicalForm() : obj.asResource().getURI());
			}
		}
		if (identifier == 0 && scheduleUrl != null) {
			int index = Utils.urlToIndex(scheduleUrl);
			// A negative index from urlToIndex is stored as 0.
			identifier = index < 0 ? 0 : index;
		}
	}

	public String getUrl() {
		return Utils.indexToScheduleUrl(getIndex());
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public List<String> getDaysOfWeek() {
		// Returns the live list, so callers' changes alter the bean.
		return daysOfWeek;
	}

	public void setDaysOfWeek(List<String> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	/** Comma-separated user URLs to notify; null or blank for none. */
	public String getNotifyUsers() {
		return notifyUsers;
	}

	public void setNotifyUsers(String notifyUsers) {
		this.notifyUsers = notifyUsers;
	}

	public ArrayList<ExportDataBean> getExportDatas() {
		// Returns the live list, so adding to it changes the schedule's export data.
		return exportDatas;
	}

	public void setExportDatas(ArrayList<ExportDataBean> exportDatas) {
		this.exportDatas = exportDatas;
	}

	/** A SCHEDULE_STATUS name. */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLastRun() {
		return lastRun;
	}

	public void setLastRun(String lastRun) {
		this.lastRun = lastRun;
	}

	public String getNextRun() {
		return nextRun;
	}

	public void setNextRun(String nextRun) {
		this.nextRun = nextRun;
	}
}
