package com.valmetro.client.identity.utils.audit;

import java.util.Map;

/**
 * LogEvent is part of the Audit framework that is used to improve the usability of the log files
 * for further analysis.
 * 
 * LogEvent contains four main sections:
 * 1) The 'standard' fields (appId, action and status) and any "Opt-in" custom fields.
 * 2) Ability to append to the attributes field.
 * 3) Dedicated 'data' tag that wraps everything into the '[]'
 * 4) Cached formatted string representation that can be used during debugging.
 * 
 */
public class LogEvent implements AuditRecord {
	private static final String ATTRIBUTES = "attributes";
	private static final String EMPTY = "";

	private final StringBuilder fields;
	private final StringBuilder attributes;
	private final String data;
	private String formattedRecord;

	/**
	 * The builder's buffers are taken over, not copied. Calls on the same builder after build()
	 * still change this event until it is first formatted.
	 */
	private LogEvent(Builder builder) {
		this.fields = builder.fields;
		this.attributes = builder.attributes;
		this.data = builder.data;
	}

	/**
	 * Example: new Builder("a1","login","ok").addAttribute("k",1).data("x") gives
	 * "appId=a1<TAB>action=login<TAB>status=ok<TAB>attributes=[k=1]<TAB>data=[x]". If data() was
	 * never called, the tail reads "data=null".
	 */
	public String toString() {
		// This cache is required, not just an optimisation. Formatting appends to fields in place,
		// so formatting a second time would repeat the attributes and data suffix.
		if (formattedRecord != null) {
			return formattedRecord;
		}
		formattedRecord = fields.append(ATTRIBUTES).append('=').append('[').append(attributes != null ? attributes : EMPTY).append(']')
				.append(Builder.PROP_DELIMITER).append(Builder.DATA).append('=').append(data)
				.toString();
		return formattedRecord;
	}

	/**
	 * Builder for LogEvent instances.
	 */
	public static class Builder {
		private final static char PROP_DELIMITER = '\t';
		private final static char ATTR_DELIMITER = ',';
		private static final String UUID = "telusuuid";
		private static final String REQUESTER = "requester";
		private static final String REQUESTER_IP = "requesterIp";
		private static final String APP_ID = "appId";
		private static final String STATUS = "status";
		private static final String ACTION = "action";
		private static final String DATA = "data";

		private StringBuilder fields = new StringBuilder();
		private StringBuilder attributes = new StringBuilder();
		private String data;

		/**
		 * Creates an empty LogEvent builder
		 */
		public Builder() {
		}

		/**
		 * Creates a LogEvent builder pre-populated with the standard fields.
		 * 
		 * @param appId
		 *            Application Id
		 * @param action
		 *            Monitored action
		 * @param status
		 *            Execution status
		 */
		public Builder(String appId, String action, String status) {
			// These standard fields come first in the output, in the order appId, action, status.
			this();
			addProperty(APP_ID, appId);
			addProperty(ACTION, action);
			addProperty(STATUS, status);
		}

		/**
		 * Standard field. Register Application ID of the process
		 * 
		 * @param value
		 *            Application ID
		 * @return LogEvent Builder
		 */
		public Builder applicationId(String value) {
			return addProperty(APP_ID, value);
		}

		/**
		 * Standard field. Registers action for tracking
		 * 
		 * @param value
		 *            Monitored action
		 * @return LogEvent Builder
		 */
		public Builder action(String value) {
			return addProperty(ACTION, value);
		}

		/**
		 * Standard field. Registers status of the action
		 * 
		 * @param value
		 *            Execution status
		 * @return LogEvent Builder
		 */
		public Builder status(String value) {
			return addProperty(STATUS, value);
		}

		/**
		 * Optional field. Registers a unique identifier that can be used to
		 * tie all the activities for as single transaction for monitoring and
		 * support purposes
		 * 
		 * @param value
		 *            Value to be added
		 * @return LogEvent Builder
		 */
		public Builder uuid(String value) {
			return addProperty(UUID, value);
		}

		/**
		 * Optional field. Identifies the application or user requesting this
		 * process. This could be a library sub application if multiple
		 * libraries are exposed as one service.
		 * 
		 * @param value
		 *            Value to be added
		 * @return LogEvent Builder
		 */
		public Builder requester(String value) {
			return addProperty(REQUESTER, value);
		}

		/**
		 * Optional field. Identifies the original IP address of the
		 * requester/originator
		 * 
		 * @param value
		 *            Value to be added
		 * @return LogEvent Builder
		 */
		public Builder requesterIP(String value) {
			return addProperty(REQUESTER_IP, value);
		}

		/**
		 * Opt-in field.
		 * 
		 * @param value
		 *            Value to be added
		 * @return LogEvent Builder
		 */
		public Builder data(String value) {
			return addProperty(DATA, value);
		}

		/**
		 * Adds each map entry to the "attributes" section as a name=value pair.
		 * 
		 * @param attrs
		 *            Map of attributes
		 * @return LogEvent Builder
		 */
		public Builder attributes(Map<String, Object> attrs) {
			if (attrs != null) {
				// Entries follow the map's iteration order. A null map adds nothing.
				for (Map.Entry<String, Object> entry : attrs.entrySet()) {
					addAttribute(entry.getKey(), entry.getValue());
				}
			}
			return this;
		}

		/**
		 * Convenience method that can be used to append a pre-formatted
		 * attribute to attributes section
		 * 
		 * @param attrs
		 *            Attributes as a String
		 * @return LogEvent Builder
		 */
		public Builder attributes(String attrs) {
			// The text is appended as given, with a comma before it unless it is the first
			// attribute. A null value is ignored.
			if (attrs != null) {
				if (attributes.length() == 0) {
					attributes.append(attrs);
				} else {
					attributes.append(ATTR_DELIMITER).append(attrs);
				}
			}
			return this;
		}

		/**
		 * Method is used internally by the Builder to add known public
		 * properties, but can be used directly when custom property needs to be
		 * added.
		 * 
		 * @param name
		 *            Name of the property
		 * @param value
		 *            Value of the property
		 * @return LogEvent Builder
		 */
		public Builder addProperty(String name, Object value) {
			if (name == null) {
				throw new IllegalArgumentException("[name] parameter cannot be null.");
			}
			// data is kept apart and always printed last. A later call replaces an earlier one,
			// and a null value becomes "[null]".
			if (DATA.equals(name)) {
				data = wrapDataValue(String.valueOf(value));
			} else {
				// Other properties are appended and never replaced, so a repeated name appears
				// twice. Each one ends with a tab, which also separates the last field from
				// "attributes".
				fields.append(name).append('=').append(value).append(PROP_DELIMITER);
			}
			return this;
		}

		/**
		 * When a value needs to be added to attributes section in name=value
		 * pair format
		 * 
		 * @param name
		 *            Name of the property
		 * @param value
		 *            Value of the property
		 * @return LogEvent Builder
		 */
		public Builder addAttribute(String name, Object value) {
			if (name == null) {
				throw new IllegalArgumentException("[name] parameter cannot be null.");
			}
			// A comma goes only between attributes, so the list never starts with one. A null
			// value is written as "null".
			if (attributes.length() > 0) {
				attributes.append(ATTR_DELIMITER);
			}
			attributes.append(name).append('=').append(value);
			return this;
		}

		/**
		 * Builds LogEvent instance with the values provided so far
		 * @return LogEvent instance
		 */
		public LogEvent build() {
			return new LogEvent(this);
		}

		private String wrapDataValue(String value) {
			return new StringBuilder("[").append(value).append(']').toString();
		}
	}


}
