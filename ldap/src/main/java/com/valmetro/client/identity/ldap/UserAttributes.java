/*
 * Holds a user's profile data and exposes it by reflection as adapter attribute names and values.
 * Each instance field that is neither static nor marked @Ignore counts; @AdapterAttribute gives it
 * another name, otherwise the field name is used. getAdapterContract lists the names without
 * needing an instance, getAdapterContractAttributes collects one instance's non-null values, and
 * toString prints that map. Both go through FieldScanner, which walks the declared fields in the
 * order reflection returns them.
 */
package com.valmetro.client.identity.ldap;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(UserAttributes.class);

	private static final String EMPTY_STRING = "";

	/**
	 * Runtime retention is needed because FieldScanner reads these annotations reflectively; with
	 * a shorter retention they would be invisible and the renamed attributes would fall back to
	 * field names.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	@interface AdapterAttribute {
		String value();
	}

	/**
	 * Marks a field to be left out of both the name list and the value map.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	@interface Ignore {
	}

	private String authenticationDomain;
	private String uuid;
	private String email;
	private String firstName;
	private String lastName;
	@AdapterAttribute("notificationLanguage")
	private String language;
	private String preferredTimezone;
	private Date previousLoginDate;
	private Date lastLoginDate;
	private String userName;
	@AdapterAttribute("lcdPhoneNumber")
	private String telephoneNumber;
	@AdapterAttribute("identityRoleList")
	private List<String> roleList;
	/**
	 * These three stay on the object but never appear in the contract, the attribute map or
	 * toString.
	 */
	@Ignore
	private boolean emailValidated;
	@Ignore
	private boolean temporaryPassword;
	@Ignore
	private String applicationId;

	public String getApplicationId() {
		return applicationId;
	}
	
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	public String getPreferredTimezone() {
		return preferredTimezone;
	}

	public void setPreferredTimezone(String preferredTimezone) {
		this.preferredTimezone = preferredTimezone;
	}

	public boolean isEmailValidated() {
		return emailValidated;
	}

	public void setEmailValidated(boolean emailValidated) {
		this.emailValidated = emailValidated;
	}

	public boolean isTemporaryPassword() {
		return temporaryPassword;
	}

	public void setTemporaryPassword(boolean temporaryPassword) {
		this.temporaryPassword = temporaryPassword;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Date getPreviousLoginDate() {
		// Returns a copy so callers cannot change the stored date through the returned object.
		if (previousLoginDate != null) {
			return new Date(previousLoginDate.getTime());
		}
		return null;
	}

	public void setPreviousLoginDate(Date previousLoginDate) {
		// A null argument is ignored, so a set date can't be cleared through this setter; non-null
		// dates are copied in.
		if (previousLoginDate != null) {
			this.previousLoginDate = new Date(previousLoginDate.getTime());
		}
	}

	public Date getLastLoginDate() {
		if (lastLoginDate != null) {
			return new Date(lastLoginDate.getTime());
		}
		return null;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		// Same rule as the previous login date: null is ignored and non-null values are copied.
		if (lastLoginDate != null) {
			this.lastLoginDate = new Date(lastLoginDate.getTime());
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getRoleList() {
		return roleList;
	}

	/**
	 * Unlike the dates, the list is stored as given, so later changes made by the caller show
	 * through here.
	 */
	public void setRoleList(List<String> roleList) {
		this.roleList = roleList;
	}

	public String getAuthenticationDomain() {
		return authenticationDomain;
	}

	public void setAuthenticationDomain(String authenticationDomain) {
		this.authenticationDomain = authenticationDomain;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	/**
	 * Static, so it scans with no instance and reports every contract name whether or not a value
	 * is set; the LinkedHashSet keeps scan order.
	 */
	public static Set<String> getAdapterContract() {
		final Set<String> set = new LinkedHashSet<String>();
		new FieldScanner().scan(new AttributeCallback() {
			@Override
			public void add(String name) {
				set.add(name);
			}

			// Never called here, since a scan without an instance reports names only.
			public void add(String name, Object value) {
			}
		});
		return set;
	}

	/**
	 * Only non-null fields appear, so a freshly built object yields an empty map.
	 */
	public Map<String, Object> getAdapterContractAttributes() {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		new FieldScanner().scan(this, new AttributeCallback() {
			@Override
			public void add(String name, Object value) {
				map.put(name, value);
			}

			@Override
			public void add(String name) {
			}
		});

		return map;
	}

	/**
	 * Joins name=value pairs with commas, e.g. uuid 42 and userName x give "uuid=42,userName=x"
	 * when scanned in that order.
	 */
	public String toString() {
		String rc;
		StringBuilder sb = new StringBuilder();
		Map<String, Object> map = getAdapterContractAttributes();
		if (map != null) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				sb.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
			}
			// Drops the trailing comma; with no values the builder is empty and the result is the
			// empty string.
			if (sb.length() > 0) {
				rc = sb.substring(0, sb.length() - 1);
			} else {
				rc = EMPTY_STRING;
			}
		} else {
			rc = EMPTY_STRING;
		}
		return rc;
	}

	private interface AttributeCallback {
		public void add(String name);

		public void add(String name, Object value);
	}

	// Reports adapter attribute names, or their non-null values when an instance is given
	private static class FieldScanner {
		private void scan(UserAttributes.AttributeCallback callback) {
			this.scan(null, callback);
		}

		private void scan(UserAttributes attrs, UserAttributes.AttributeCallback callback) {
			Field[] fields = UserAttributes.class.getDeclaredFields();
			for (Field field : fields) {
				// Skips serialVersionUID, log and EMPTY_STRING so only per-user data counts.
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}

				UserAttributes.Ignore ignore = field.getAnnotation(UserAttributes.Ignore.class);
				if (ignore != null) {
					continue;
				}

				// Needed because the fields are private; without it field.get would throw
				// IllegalAccessException.
				field.setAccessible(true);
				UserAttributes.AdapterAttribute attrName = field.getAnnotation(UserAttributes.AdapterAttribute.class);

				String name = attrName != null ? attrName.value() : field.getName();
				if (attrs == null) {
					callback.add(name);
				} else {
					try {
						Object value = field.get(attrs);
						// Null values are dropped, so unset strings, dates and lists never reach
						// the callback.
						if (value != null) {
							callback.add(name, value);
						}
					} catch (IllegalAccessException ex) {
						// Rethrown unchecked so the public methods need not declare a checked
						// exception.
						throw new RuntimeException("Error while collecting user attributes: ", ex);
					}
				}
			}
		}
	}

	/**
	 * Puts each name on its own line between a heading and rule lines, starting with a line
	 * separator.
	 */
	private static String dumpAdapterContractAttributeNames(Set<String> contract) {
		String newline = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder(newline);
		sb.append("Adapter Contract Attributes:").append(newline);
		sb.append("----------------------------").append(newline);
		for (String name : contract) {
			sb.append(name).append(newline);
		}
		sb.append("----------------------------");
		return sb.toString();
	}
}
