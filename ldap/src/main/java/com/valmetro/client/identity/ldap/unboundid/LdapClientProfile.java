package com.valmetro.client.identity.ldap.unboundid;

import com.valmetro.client.identity.ldap.UserAttributes;
import com.valmetro.client.identity.utils.audit.SanitizingLogWrapper;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.persist.FilterUsage;
import com.unboundid.ldap.sdk.persist.LDAPDNField;
import com.unboundid.ldap.sdk.persist.LDAPField;
import com.unboundid.ldap.sdk.persist.LDAPObject;
import com.unboundid.ldap.sdk.persist.LDAPPersistException;
import com.unboundid.ldap.sdk.persist.LDAPPersister;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * This class represent a VALMETRO client user profile. It is used to store information in a LDAP server directly.
 */
@LDAPObject(structuralClass = "telusperson", superiorClass = { "inetOrgPerson", "organizationalPerson", "person",
    "top" }, defaultParentDN = "ou=regularclients,o=valmetro")
public class LdapClientProfile implements Serializable {

    private static final long serialVersionUID = 5453490184921477666L;

    private static SanitizingLogWrapper log = SanitizingLogWrapper.getLog(LdapClientProfile.class);

    // SimpleDateFormat keeps mutable state and is not safe to share across threads, so each thread
    // gets its own instance. It formats in the JVM default time zone. The offset written with each
    // value lets a reader in any zone recover the same instant.
    private static ThreadLocal<DateFormat> dateFormatWithTZ =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat(IDM_DATE_FORMAT);
                }
            };

    // Cache for getProfileStatus(String). Empty means not yet computed.
    private String idmProfileStatus = "";

    /**
     * Stored value of the temporary password flag meaning true.
     */
    public static final String TRUE = "1";

    /**
     * Stored value of the temporary password flag meaning false.
     */
    public static final String FALSE = "0";

    /**
     * This is the date format (including timezone offset) that will be used when reading/writing LDAP/profile store date value.
     */
    public static final String IDM_DATE_FORMAT = "yyyyMMddHHmmssZ";

    /**
     * This is the date format (without timezone offset) used as a fallback, in UTC, when reading LDAP/profile store date value.
     */
    public static final String IDM_DATE_FORMAT_NO_TZ = "yyyyMMddHHmmss";

    /**
     * This is the date format (date only, without time).
     */
    public static final String IDM_DATE_FORMAT_NO_TIME = "yyyyMMdd";

    /**
     * Notification type preference value.
     */
    public static final String NOTIFICATION_METHOD_EMAIL = "email";

    /**
     * Notification type preference value.
     */
    public static final String NOTIFICATION_METHOD_NONE = "none";

    /**
     * Notification type preference value.
     */
    public static final String NOTIFICATION_METHOD_VALID_EMAIL = "valid_email";

    /**
     * Active state LdapClientProfile.
     */
    public static final String IDM_ACTIVE_STATUS = "active";

    /**
     * Locked out state LdapClientProfile.
     */
    public static final String IDM_LOCKED_OUT_STATUS = "inactive";

    /**
     * Dormant state LdapClientProfile. This mean user has not login for a long time.
     */
    public static final String IDM_DORMANT_STATUS = "dormant";

    /**
     * deleted state LdapClientProfile.
     */
    public static final String IDM_DELETED_STATUS = "deleted";

    /**
     * Pending state LdapClientProfile. This mean that profile is waiting for the registration process to be completed.
     */
    public static final String IDM_PENDING_STATUS = "pending";

    /** This state is when a pending profile token has expired. */
    public static final String IDM_PENDING_EXPIRED = "pending-expired";

    public static final String IDM_MIGRATED_STATUS = "migrated";

    public static final String IDM_PENDING_APPROVAL_STATUS = "pending-approval";

    public static final String EXTERNAL_LOCKED_OUT_STATUS = "locked";

    /**
     * this is the value indicated that the email for that profile is valid.
     */
    public static final String EMAIL_VALID_STATUS = "valid";

    public static final String EMAIL_ASSUMED_VALID_STATUS = "assumed_valid";

    /** used when the valid time from email is expired. */
    public static final String EMAIL_ASSUMED_INVALID_STATUS = "assumed_invalid";

    public static final String EMAIL_INVALID_STATUS = "invalid";

    /*
     * LDAP ClientProfile base context
     */
    public static final String BASE_CONTEXT = "ou=regularclients,o=valmetro";

    private static final int MAX_PASSWORD_FAILURES = 5;

    // ALWAYS_ALLOWED lets the persister use this attribute in search filters built from an object.
    @LDAPField(attribute = "valmetroFederationId", filterUsage = FilterUsage.ALWAYS_ALLOWED)
    private String[] valmetroFederationId;

    // The persister fills this field with the entry DN.
    @LDAPDNField
    private String dn;

    // valmetroUUID forms the RDN, so new entries are named valmetroUUID=<value> under the default parent
    // DN.
    @LDAPField(attribute = "valmetroUUID", inRDN = true, filterUsage = FilterUsage.ALWAYS_ALLOWED)
    private String uuid;

    @LDAPField(attribute = "cn")
    private String fullName;

    @LDAPField(attribute = "givenname", filterUsage = FilterUsage.ALWAYS_ALLOWED)
    private String firstName;

    @LDAPField(attribute = "sn", filterUsage = FilterUsage.ALWAYS_ALLOWED)
    private String lastName;

    @LDAPField(attribute = "teluschallenge")
    private String securityQuestion;

    @LDAPField(attribute = "teluschallengetext")
    private String securityAnswer;

    @LDAPField
    private String[] telusresponse;

    @LDAPField(attribute = "uid", filterUsage = FilterUsage.ALWAYS_ALLOWED)
    private String username;

    @LDAPField(attribute = "userPassword")
    private String password;

    @LDAPField(attribute = "telephoneNumber")
    private String telephoneNumber;

    @LDAPField(attribute = "mail", filterUsage = FilterUsage.ALWAYS_ALLOWED)
    private String email;

    @LDAPField(attribute = "telusnotificationlanguage")
    private String language;

    // Fields without @LDAPField, such as this one, live only in this object. They are never
    // written and are empty after decode.
    private String preferredLanguage;

    @LDAPField(attribute = "nsroledn")
    private String[] roles;

    private List<String> roleNames;

    @LDAPField(attribute = "teluspasswordhistory")
    private String[] passwordHistory;

    @LDAPField(attribute = "valmetroPasswordResetHistory")
    private String[] passwordResetHistory;

    @LDAPField(attribute = "valmetroPasswordCount")
    private String unsuccessLoginAttempts;

    @LDAPField(attribute = "valmetroResponseCount")
    private String unsuccessChallengeAttempts;

    @LDAPField(attribute = "istelusTemporaryPassword")
    private String isTemporaryPassword;

    @LDAPField(attribute = "valmetroTemporaryPasswordExpire")
    private String temporaryPasswordExpiryDate;

    @LDAPField(attribute = "istelusDeltaEnrolRequired")
    private String isDeltaEnrolmentRequired;

    private Boolean isConvergenceRequired;

    private boolean emailValidationRequired;

    private boolean emailValidationRequiredSet;

    private Boolean isEmailVerificationRequired;

    @LDAPField(attribute = "valmetroEmailValidationDate")
    private String emailvalidateddate;

    @LDAPField(attribute = "telusprofilestatus")
    private String profileStatus;

    @LDAPField(attribute = "valmetroAccountLockExpiryDate")
    private String lockedExpiryDate;

    private String profileStatusExpiryDate;

    @LDAPField(attribute = "valmetroProfileCreationDate")
    private String profileCreationDate;

    @LDAPField(attribute = "telusdeletedate")
    private String profileDeleteDate;

    @LDAPField(attribute = "valmetroAbandonedDate")
    private String profileAbandonedDate;

    private String passwordTokenDate;

    private String passwordToken;

    private String emailTemplate;

    @LDAPField
    private String[] valmetroMigratedUUIDs;

    @LDAPField(attribute = "valmetroEmailToken")
    private String emailToken;

    @LDAPField(attribute = "valmetroEmailTokenExpiry")
    private String emailTokenExpiryDate;

    @LDAPField(attribute = "telusnotificationtype")
    private String notificationTypePreference;

    @LDAPField(attribute = "valmetroEmailState")
    private String emailStatus;

    @LDAPField(attribute = "valmetroPreferredTimezone")
    private String preferredTimezone;

    @LDAPField(attribute = "valmetroLastLoginDate")
    private String lastLoginDate;

    @LDAPField(attribute = "valmetroPreviousLoginDate")
    private String previousLoginDate;

    @LDAPField(attribute = "valmetroPasswordRating")
    private String passwordRating;

    @LDAPField(attribute = "valmetroPasswordChangeDate")
    private String passwordChangeDate;

    @LDAPField(attribute = "valmetroProfileTokenType")
    private String profileTokenType;

    private String authenticationDomain;

    @LDAPField(attribute = "teluslastprofileupdatedate")
    private String lastProfileUpdateDate;

    @LDAPField(attribute = "valmetroProfileToken", filterUsage = FilterUsage.ALWAYS_ALLOWED)
    private String profileToken;

    @LDAPField(attribute = "valmetroProfileTokenExpiry")
    private String profileTokenExpiryDate;

    @LDAPField(attribute = "valmetroCreationRealm")
    private String creationRealm;

    @LDAPField(attribute = "valmetroEmailValidationStartDate")
    private String emailvalidationstartdate;

    @LDAPField
    private String telusoriginappid;

    @LDAPField
    private String valmetroInactiveArchive;

    /**
     * Number of days without login after which an active or locked out profile is reported as dormant.
     */
    @LDAPField
    private String valmetroInactiveLockout;

    @LDAPField
    private String valmetroInactiveWarning;

    @LDAPField
    private String valmetroMaxEmailInvalidAge;

    @LDAPField(attribute = "valmetroMaxEmailTokenAge")
    private String maxEmailTokenAge;

    @LDAPField(attribute = "valmetroMaxPwdAge")
    private String maxPwdAge;

    @LDAPField(attribute = "valmetroMaxPwdFailure")
    private String maxPwdFailure;

    @LDAPField
    private String valmetroMaxReactivationTime;

    @LDAPField(attribute = "valmetroMaxRegTokenAge")
    private String maxRegTokenAge;

    @LDAPField(attribute = "valmetroMaxSecretAnswerFailure")
    private String maxSecretAnswerFailure;

    @LDAPField(attribute = "valmetroMaxSelfRegTokenAge")
    private String maxSelfRegTokenAge;

    @LDAPField
    private String valmetroMaxTempPwdAge;

    @LDAPField(attribute = "valmetroMinSecretAnswerLength")
    private String minSecretAnswerLength;

    @LDAPField
    private String valmetroNumSecretAnswers;

    @LDAPField
    private String valmetroNumSecretQuestions;

    @LDAPField
    private String valmetroPwdFailureInterval;

    @LDAPField(attribute = "valmetroPwdHistoryLength")
    private String pwdHistoryLength;

    @LDAPField(attribute = "valmetroPwdHistoryWarning")
    private String passwordHistoryWarningOnly;

    @LDAPField(attribute = "valmetroPwdLockoutDuration")
    private String passwordLockoutDuration;

    @LDAPField
    private String valmetroSecretAnswerFailureInterval;

    @LDAPField(attribute = "valmetroSecretAnswerLockoutDuration")
    private String secretAnswerLockoutDuration;

    @LDAPField
    private String valmetroTempPwdLength;

    /**
     * ValmetroProfileTokenStartDate, the LdapComponent doesn't touch this attribute. Business component might want to set
     * it.
     */
    @LDAPField(attribute = "valmetroProfileTokenStartDate")
    private String profileTokenStartDate;

    @LDAPField(filterUsage = FilterUsage.ALWAYS_ALLOWED)
    private String valmetroRecoverLoginIDToken;

    @LDAPField
    private String valmetroRecoverLoginIDTokenExpiry;

    @LDAPField
    private String valmetroLastModifyBy;

    @LDAPField
    private String telusstatusappid;

    @LDAPField(attribute = "telusreactivationexpirydate")
    private String reactivationExpiryDate;

    @LDAPField
    private String valmetroMaxSessions;

    @LDAPField
    private String valmetroOldEmail;

    @LDAPField
    private String valmetroOldUid;

    @LDAPField
    private String telusreminderstatus;

    @LDAPField
    private String telusresetcountexpirydate;

    @LDAPField
    private String telusstatusreasoncode;

    @LDAPField
    private String telusstatusreasontext;

    @LDAPField
    private String[] valmetroOwner;

    @LDAPField
    private String[] valmetroServiceUser;

    @LDAPField
    private String[] valmetroManager;

    /**
     * @return the first federation id
     */
    public String getFirstValmetroFederationId() {
        // A null or empty array gives null.
        if (valmetroFederationId == null || valmetroFederationId.length == 0) {
            return null;
        }
        return valmetroFederationId[0];
    }

    public String[] getValmetroFederationId() {
        return valmetroFederationId;
    }

    /**
     * @param v
     *            the federation ids to set
     */
    public void setValmetroFederationId(String... v) {
        valmetroFederationId = v;
    }

    /**
     * @return the dn
     */
    public String getDn() {
        return dn;
    }

    /**
     * @param dn
     *            the dn to set
     */
    public void setDn(final String dn) {
        this.dn = dn;
    }

    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid
     *            the uuid to set
     */
    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    /**
     * @param uuid
     *            the uuid to set
     *
     * @see getUuid()
     * @see setUuid()
     */
    public void setAccountId(final String uuid) {
        setUuid(uuid);
    }

    /**
     * @return the fullName
     */
    public String getFullName() {
        // If the first and last names were provided, use those to create
        // the full name
        final StringBuilder sb = new StringBuilder();
        // Given and family names take precedence over the stored cn. For example, "Ann" with no
        // family name gives "Ann". cn is returned only when both names are null or blank.
        if (getFirstName() != null) {
            sb.append(getFirstName()).append(' ');
        }
        if (getLastName() != null) {
            sb.append(getLastName());
        }
        final String name = sb.toString().trim();
        if (name.length() > 0) {
            return name;
        }

        // Since fullname was not provided and could not be created either
        // just return the name we have
        return fullName;
    }

    /**
     * @param fullName
     *            the fullName to set
     */
    public void setFullName(final String fullName) {
        this.fullName = fullName;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName
     *            the firstName to set
     */
    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName
     *            the lastName to set
     */
    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the securityQuestion
     */
    public String getSecurityQuestion() {
        return securityQuestion;
    }

    /**
     * @param securityQuestion
     *            the securityQuestion to set
     */
    public void setSecurityQuestion(final String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    /**
     * @return the securityAnswer
     */
    public String getSecurityAnswer() {
        return securityAnswer;
    }

    /**
     * @param securityAnswer
     *            the securityAnswer to set
     */
    public void setSecurityAnswer(final String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }

    public void setTelusresponse(final String telusresponse) {
        // A null argument is ignored and the previous responses are kept.
        if (telusresponse != null) {
            this.telusresponse = new String[] { telusresponse };
        }
    }

    public void setTelusresponse(final List<String> telusresponseList) {
        if (telusresponseList != null) {
            this.telusresponse = telusresponseList.toArray(new String[] {});
        }
    }

    public String getTelusresponse() {
        if (telusresponse != null && telusresponse.length > 0) {
            return telusresponse[0];
        }
        return null;
    }

    // When values exist, returns a fixed-size list backed by the stored array: set writes through,
    // while add and remove throw. With no values it returns a new modifiable list.
    public List<String> getTelusresponseList() {
        List<String> telusresponseList = new ArrayList<String>();
        if (telusresponse != null) {
            telusresponseList = Arrays.asList(telusresponse);
        }
        return telusresponseList;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * @return the telephoneNumber
     */
    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    /**
     * @param telephoneNumber
     *            the telephoneNumber to set
     */
    public void setTelephoneNumber(final String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email
     *            the email to set
     */
    public void setEmail(final String email) {
        this.email = email;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @param language
     *            the language to set
     */
    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * @return the preferred language
     */
    public String getPreferredLanguage() {
        // Falls back to the stored notification language when no preferred language has been set.
        if (preferredLanguage != null) {
            return preferredLanguage;
        }
        return language;
    }

    /**
     * @param preferredLanguage
     *            the preferred language to set
     */
    public void setPreferredLanguage(final String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    /**
     * @return the roles
     */
    public List<String> getSpmlRoles() {
        // Follows the same rule as getTelusresponseList: a fixed-size view over the roles array
        // when one is present.
        List<String> spmlRoles = new ArrayList<String>();
        if (roles != null) {
            spmlRoles = Arrays.asList(roles);
        }
        return spmlRoles;
    }

    // Returns the role names extracted from the role DNs, lowercased, e.g. "cn=Admin,ou=roles"
    // becomes "admin".
    public List<String> getRoles() {
        final List<String> spmlRoles = getSpmlRoles();
        List<String> userRoles = new ArrayList<String>();

        if (spmlRoles != null && !spmlRoles.isEmpty()) {
            userRoles = toProfileRoles(spmlRoles);
        }
        return userRoles;
    }

    /**
     * @param rolesList
     */
    public void setRoles(final List<String> rolesList) {
        // A null list is ignored, so roles cannot be cleared through this setter.
        if (rolesList != null) {
            roles = rolesList.toArray(new String[] {});
        }
    }

    public void setNsroledn(final String role) {
        if (role != null) {
            roles = new String[] { role };
        }
    }

    public List<String> getRoleNames() {
        // Computed once from the role DNs and cached. Later calls to setRoles or setNsroledn do
        // not change the result; only setRoleNames replaces it.
        if (roleNames == null) {
            List<String> spmlRoles = new ArrayList<String>();
            if (roles != null) {
                spmlRoles = Arrays.asList(roles);
            }
            final List<String> userRoles = toProfileRoles(spmlRoles);

            try {
                String profileLanguage = language;
                if (profileLanguage == null) {
                    profileLanguage = "en";
                }
                roleNames = userRoles;
            } catch (final Exception e) {
                roleNames = userRoles;
            }
        }
        return roleNames;
    }

    /**
     * @param roleNames the roleNames to set
     */
    public void setRoleNames(final List<String> roleNames) {
        this.roleNames = roleNames;
    }

    /**
     * @return the passwordHistory
     */
    public List<String> getPasswordHistory() {
        if (passwordHistory != null) {
            return Arrays.asList(passwordHistory);
        }
        return null;
    }

    /**
     * @param passwordHistoryList
     *            the passwordHistory to set
     */
    public void setPasswordHistory(final List<String> passwordHistoryList) {
        if (passwordHistoryList != null) {
            this.passwordHistory = passwordHistoryList.toArray(new String[] {});
        }
    }

    /**
     * @return the passwordResetHistory
     */
    public List<String> getPasswordResetHistory() {
        if (passwordResetHistory != null) {
            return Arrays.asList(passwordResetHistory);
        }
        return null;
    }

    /**
     * @param passwordResetHistory
     *            the passwordResetHistory to set
     */
    public void setPasswordResetHistory(final List<String> passwordResetHistory) {
        if (passwordResetHistory != null) {
            this.passwordResetHistory = passwordResetHistory.toArray(new String[] {});
        }
    }

    /**
     * @return the unsuccessLoginAttempts
     */
    public int getUnsuccessLoginAttempts() {
        // An unset or non-numeric count reads as zero.
        return toInt(unsuccessLoginAttempts, 0);
    }

    /**
     * @param unsuccessLoginAttempts
     *            the unsuccessLoginAttempts to set
     */
    public void setUnsuccessLoginAttempts(final Integer unsuccessLoginAttempts) {
        this.unsuccessLoginAttempts = unsuccessLoginAttempts.toString();
    }

    /**
     * @return the unsuccessChallengeAttempts
     */
    public Integer getUnsuccessChallengeAttempts() {
        // An unset or non-numeric count reads as zero.
        return toInt(unsuccessChallengeAttempts, 0);
    }

    /**
     * @param unsuccessChallengeAttempts
     *            the unsuccessChallengeAttempts to set
     */
    public void setUnsuccessChallengeAttempts(final Integer unsuccessChallengeAttempts) {
        this.unsuccessChallengeAttempts = unsuccessChallengeAttempts.toString();
    }

    /**
     * @return the isTemporaryPassword
     */
    public boolean isTemporaryPassword() {
        return toBoolean(isTemporaryPassword);
    }

    /**
     * @param isTemporaryPassword
     *            the isTemporaryPassword to set
     */
    public void setIsTemporaryPassword(final Boolean isTemporaryPassword) {
        if (isTemporaryPassword == null) {
            this.isTemporaryPassword = null;
        } else {
            this.isTemporaryPassword = isTemporaryPassword.booleanValue() ? TRUE : FALSE;
        }
    }

    /**
     * @return the temporaryPasswordExpiryDate
     */
    public Date getTemporaryPasswordExpiryDate() {
        return parseDateString(temporaryPasswordExpiryDate);
    }

    /**
     * @param temporaryPasswordExpiryDate
     *            the temporaryPasswordExpiryDate to set
     */
    public void setTemporaryPasswordExpiryDate(final Date temporaryPasswordExpiryDate) {
        this.temporaryPasswordExpiryDate = parseDate(temporaryPasswordExpiryDate);
    }

    /**
     * @return the isDeltaEnrolmentRequired
     */
    public Boolean isDeltaEnrolmentRequired() {
        // The attribute is tri-state here: "1" is true and "0" is false. Anything else, including
        // null or the "2" used for convergence, gives null.
        if (isDeltaEnrolmentRequired != null && isDeltaEnrolmentRequired.equals("1")) {
            return Boolean.TRUE;
        } else if (isDeltaEnrolmentRequired != null && isDeltaEnrolmentRequired.equals("0")) {
            return Boolean.FALSE;
        } else {
            return null; // null to distinguish cases when it is not set
        }
    }


    public Boolean getIsDeltaEnrolmentRequired() {
        return isDeltaEnrolmentRequired();
    }

    /**
     * @param isDeltaEnrolmentRequired
     *            the isDeltaEnrolmentRequired to set
     */
    public void setIsDeltaEnrolmentRequired(final Boolean isDeltaEnrolmentRequired) {
        // A null argument leaves the stored value unchanged, so this setter cannot clear the
        // attribute. The identity tests match the canonical constants that autoboxing and
        // Boolean.valueOf produce.
        if (isDeltaEnrolmentRequired == Boolean.TRUE) {
            this.isDeltaEnrolmentRequired = "1";
        } else if (isDeltaEnrolmentRequired == Boolean.FALSE) {
            this.isDeltaEnrolmentRequired = "0";
        }
    }

    /**
     * @return the isConvergenceRequired
     */
    public Boolean isConvergenceRequired() {
        return getIsConvergenceRequired();
    }

    /**
     * @return the isConvergenceRequired
     */
    public Boolean getIsConvergenceRequired() {
        // Convergence shares the istelusDeltaEnrolRequired attribute and is signalled by the value
        // "2".
        if (isDeltaEnrolmentRequired != null && isDeltaEnrolmentRequired.equals("2")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * @param isConvergenceRequired
     *            the isConvergenceRequired to set
     */
    public void setIsConvergenceRequired(final Boolean isConvergenceRequired) {
        this.isConvergenceRequired = isConvergenceRequired;
        // Stored in istelusDeltaEnrolRequired, which the getter reads. False clears only a "2";
        // null leaves the stored value unchanged.
        if (isConvergenceRequired == Boolean.TRUE) {
            this.isDeltaEnrolmentRequired = "2";
        } else if (isConvergenceRequired == Boolean.FALSE && "2".equals(this.isDeltaEnrolmentRequired)) {
            this.isDeltaEnrolmentRequired = "0";
        }
    }

    /**
     * @return the isEmailValidationRequired
     */
    public boolean IsEmailValidationRequired() {
        // Computed from the email status on the first call, then cached for the life of the
        // object. Later changes to emailStatus are not reflected. Only a valid status makes the
        // result false.
        if (emailValidationRequiredSet) {
            return emailValidationRequired;
        } else {
            emailValidationRequired = !isEmailValid();
            emailValidationRequiredSet = true;

            return emailValidationRequired;
        }
    }

    /*
     * @return whether email verification is required
     */
    public Boolean isEmailVerificationRequired() {
        return getIsEmailVerificationRequired();
    }

    /*
     * @return whether email verification is required
     */
    public Boolean getIsEmailVerificationRequired() {
        // An explicit setting wins. Otherwise only a raw valmetroEmailState of "1" means no
        // verification is needed. The stored value is read directly, so the assumed_valid mapping
        // and the age rules of getEmailStatus do not apply here.
        if (isEmailVerificationRequired != null) {
            return isEmailVerificationRequired;
        } else {
            if (emailStatus != null && emailStatus.equals("1")) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        }
    }

    /*
     * @param isEmailVerificationRequired the isEmailVerificationRequired to set
     */
    public void setEmailVerificationRequired(final Boolean isEmailVerificationRequired) {
        this.isEmailVerificationRequired = isEmailVerificationRequired;
    }

    /*
     * @param isEmailVerificationRequired the isEmailVerificationRequired to set
     */
    public void setIsEmailVerificationRequired(final Boolean isEmailVerificationRequired) {
        this.isEmailVerificationRequired = isEmailVerificationRequired;
    }

    /**
     * @return the getEmailValidatedDate
     */
    public Date getEmailValidatedDate() {
        return parseDateString(emailvalidateddate);
    }

    /**
     * @param emailvalidateddate
     *            the emailvalidateddate to set
     */
    public void setEmailValidatedDate(final Date emailvalidateddate) {
        this.emailvalidateddate = parseDate(emailvalidateddate);
    }

    /**
     * @return the accountstate
     */
    public String getAccountstate() {
        // Reports the internal locked-out value "inactive" as "locked"; every other status passes
        // through unchanged.
        String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_LOCKED_OUT_STATUS)) { // reported externally as locked
            status = LdapClientProfile.EXTERNAL_LOCKED_OUT_STATUS;
        }
        return status;
    }

    /**
     * @param accountstate
     *            the accountstate to set
     */
    public void setAccountstate(final String accountstate) {
        this.profileStatus = accountstate;
    }

    /*
     * Same as getAccountstate().
     */
    public String getProfileStatus() {
        // Returns the same external form as getAccountstate, so locked-out profiles read "locked"
        // here.
        String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_LOCKED_OUT_STATUS)) {
            status = LdapClientProfile.EXTERNAL_LOCKED_OUT_STATUS;
        }
        return status;
    }

    /**
     * @param profileStatus
     *            the profile status to set
     */
    public void setProfileStatus(final String profileStatus) {
        this.profileStatus = profileStatus;
    }

    /**
     * @return true if status is active
     */
    public Boolean isActive() {
        final String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_ACTIVE_STATUS)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return true if status is locked out
     */
    public Boolean isLocked() {
        // Compares the internal value from getProfileStatus(String), which still says "inactive",
        // not the "locked" shown by getAccountstate.
        final String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_LOCKED_OUT_STATUS)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return true if status is locked out
     */
    public Boolean isLockedOut() {
        final String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_LOCKED_OUT_STATUS)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return true if status is pending
     */
    public Boolean isPending() {
        final String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_PENDING_STATUS)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return true if status is pending approval
     */
    public Boolean isPendingApproval() {
        final String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_PENDING_APPROVAL_STATUS)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /*
     * return true if status is pending-expired, or pending with a token expiry date before now
     */
    public Boolean isPendingExpired() {
        final String status = getProfileStatus(this.profileStatus);
        final Date tokenExpiry = getProfileTokenExpiryDate();
        
        // getProfileStatus already reports a pending profile with a past token expiry as
        // pending-expired. The second branch covers a cached pending status whose expiry has
        // since passed.
        if (status.equals(LdapClientProfile.IDM_PENDING_EXPIRED) || (status.equals(LdapClientProfile.IDM_PENDING_STATUS) && tokenExpiry != null && tokenExpiry.before(new Date()))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return true if status is deleted
     */
    public Boolean isDeleted() {
        final String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_DELETED_STATUS)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return true if status is dormant
     */
    public Boolean isDormant() {
        final String status = getProfileStatus(this.profileStatus);
        if (status.equals(LdapClientProfile.IDM_DORMANT_STATUS)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return the lockedExpiryDate
     */
    public Date getLockedExpiryDate() {
        return parseDateString(lockedExpiryDate);
    }

    /**
     * @param lockedExpiryDate
     *            the lockedExpiryDate to set
     */
    public void setLockedExpiryDate(final Date lockedExpiryDate) {
        this.lockedExpiryDate = parseDate(lockedExpiryDate);
    }

    /**
     * @param lockedExpiryDate
     *            the lockedExpiryDate to set
     */
    public void setLockedExpiryDate(final String lockedExpiryDate) {
        this.lockedExpiryDate = lockedExpiryDate;
    }

    /**
     * @return the nextlock time
     */
    public Date getNextLockExpiryDate() {
        Date expiryDate = null;
        // An unset duration reads as -1, so no date is produced unless the duration is positive.
        // For example, 30 gives now plus 30 minutes.
        if (getPasswordLockoutDuration() > 0) {
            expiryDate = addMinutesToCurrentDate(getPasswordLockoutDuration());
        }
        return expiryDate;
    }

    /**
     * @return the profileStatusExpiryDate
     */
    public Date getProfileStatusExpiryDate() {
        // The in-memory status expiry, which is not an LDAP attribute, takes precedence over the
        // stored lock expiry.
        if (profileStatusExpiryDate != null) {
            return parseDateString(profileStatusExpiryDate);
        } else if (lockedExpiryDate != null) {
            return parseDateString(lockedExpiryDate);
        } else {
            return null;
        }
    }

    /**
     * @param profileStatusExpiryDate
     *            the profileStatusExpiryDate to set
     */
    public void setProfileStatusExpiryDate(final Date profileStatusExpiryDate) {
        this.profileStatusExpiryDate = parseDate(profileStatusExpiryDate);
    }

    /**
     * @return the profileCreationDate
     */
    public Date getProfileCreationDate() {
        return parseDateString(profileCreationDate);
    }

    /**
     * @param profileCreationDate
     *            the profileCreationDate to set
     */
    public void setProfileCreationDate(final Date profileCreationDate) {
        this.profileCreationDate = parseDate(profileCreationDate);
    }

    /**
     * @return the profileDeleteDate
     */
    public Date getProfileDeleteDate() {
        return parseDateString(profileDeleteDate);
    }

    /**
     * @param profileDeleteDate
     *            the profileDeleteDate to set
     */
    public void setProfileDeleteDate(final Date profileDeleteDate) {
        this.profileDeleteDate = parseDate(profileDeleteDate);
    }

    /**
     * @return the profileAbandonedDate
     */
    public Date getProfileAbandonedDate() {
        return parseDateString(profileAbandonedDate);
    }

    /**
     * @param profileAbandonedDate
     *            the profileAbandonedDate to set
     */
    public void setProfileAbandonedDate(final Date profileAbandonedDate) {
        this.profileAbandonedDate = parseDate(profileAbandonedDate);
    }

    /**
     * @param profileAbandonedStr
     *            the profileAbandonedDate to set
     */
    public void setProfileAbandonedDate(final String profileAbandonedStr) {
        this.profileAbandonedDate = profileAbandonedStr;
    }

    /**
     * @return the passwordTokenDate
     */
    public Date getPasswordTokenDate() {
        Date latestDT = null;
        // Each reset history entry has the form "date,token". The entry with the latest date wins;
        // on equal dates the first one seen is kept.
        if (getPasswordResetHistory() == null) {
            return null;
        }
        for (final String passwordReset : getPasswordResetHistory()) {
            final String[] value = String.valueOf(passwordReset).split(",");
            final Date historyDate = parseDateString(value[0]);
            if (latestDT == null || latestDT.before(historyDate)) {
                latestDT = historyDate;
            }
        }
        return latestDT;
    }

    /**
     * @param passwordTokenDate
     *            the passwordTokenDate to set
     */
    public void setPasswordTokenDate(final Date passwordTokenDate) {
        this.passwordTokenDate = parseDate(passwordTokenDate);
    }

    /**
     * @return the passwordToken
     */
    public String getPasswordToken() {
        Date latestDT = null;
        String token = null;
        // Uses the same selection as getPasswordTokenDate but returns the token part. For example,
        // from "D1,tokA" and a later "D2,tokB" it returns "tokB".
        if (getPasswordResetHistory() == null) {
            return null;
        }
        for (final String passwordReset : getPasswordResetHistory()) {
            final String[] value = String.valueOf(passwordReset).split(",");
            final Date historyDate = parseDateString(value[0]);
            if (latestDT == null || latestDT.before(historyDate)) {
                latestDT = historyDate;
                token = String.valueOf(value[1]);
            }
        }
        return token;
    }

    /**
     * @param passwordToken
     *            the passwordToken to set
     */
    public void setPasswordToken(final String passwordToken) {
        this.passwordToken = passwordToken;
    }

    /**
     * @return the emailTemplate
     */
    public String getEmailTemplate() {
        return emailTemplate;
    }

    /**
     * @param emailTemplate
     *            the emailTemplate to set
     */
    public void setEmailTemplate(final String emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    /**
     * @return the getValmetroMigratedUUIDs
     */
    public List<String> getValmetroMigratedUUIDs() {
        if (valmetroMigratedUUIDs != null) {
            return Arrays.asList(valmetroMigratedUUIDs);
        }
        return null;
    }

    /**
     * @param valmetroMigratedUUIDs
     *            the valmetroMigratedUUIDs to set the migrated account ids
     */
    public void setValmetroMigratedUUIDs(final List<String> valmetroMigratedUUIDs) {
        if (valmetroMigratedUUIDs != null) {
            this.valmetroMigratedUUIDs = valmetroMigratedUUIDs.toArray(new String[] {});
        }
    }

    /**
     * @return the emailToken
     */
    public String getEmailToken() {
        return emailToken;
    }

    /**
     * @param emailToken
     *            the emailToken to set
     */
    public void setEmailToken(final String emailToken) {
        this.emailToken = emailToken;
    }

    /**
     * @return the emailTokenExpiryDate
     */
    public Date getEmailTokenExpiryDate() {
        return parseDateString(emailTokenExpiryDate);
    }

    /**
     * @param emailTokenExpiryDate
     *            the emailTokenExpiryDate to set
     */
    public void setEmailTokenExpiryDate(final Date emailTokenExpiryDate) {
        this.emailTokenExpiryDate = parseDate(emailTokenExpiryDate);
    }

    /**
     * @param emailTokenExpiryDate
     *            the emailTokenExpiryDate to set
     */
    public void setEmailTokenExpiryDate(final String emailTokenExpiryDate) {
        this.emailTokenExpiryDate = emailTokenExpiryDate;
    }

    /**
     * @return the notificationTypePreference
     */
    public String getNotificationTypePreference() {
        return notificationTypePreference;
    }

    /**
     * @param notificationTypePreference
     *            the notificationTypePreference to set
     */
    public void setNotificationTypePreference(final String notificationTypePreference) {
        this.notificationTypePreference = notificationTypePreference;
    }

    /**
     * @return the emailStatus
     */
    public String getEmailStatus() {
        return getEmailStatus(emailStatus);
    }

    /**
     * @param emailStatus
     *            the emailStatus to set
     */
    public void setEmailStatus(final String emailStatus) {
        this.emailStatus = emailStatus;
    }

    /**
     * @param emailStatus
     *            the email status to set
     */
    public void setIsEmailValid(final String emailStatus) {
        setEmailStatus(emailStatus);
    }

    /**
     * @return true if the email status is valid
     */
    public boolean isEmailValid() {
        return LdapClientProfile.EMAIL_VALID_STATUS.equals(getEmailStatus());
    }

    public Boolean isEmailAssumedValid() {
        return LdapClientProfile.EMAIL_ASSUMED_VALID_STATUS.equals(getEmailStatus()) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Boolean isEmailAssumedInvalid() {
        return LdapClientProfile.EMAIL_ASSUMED_INVALID_STATUS.equals(getEmailStatus()) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Boolean isEmailInvalid() {
        return LdapClientProfile.EMAIL_INVALID_STATUS.equals(getEmailStatus()) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * @return the preferredTimezone
     */
    public String getPreferredTimezone() {
        return preferredTimezone;
    }

    /**
     * @param preferredTimezone
     *            the preferredTimezone to set
     */
    public void setPreferredTimezone(final String preferredTimezone) {
        this.preferredTimezone = preferredTimezone;
    }

    /**
     * @return the lastLoginDate
     */
    public Date getLastLoginDate() {
        return parseDateString(lastLoginDate);
    }

    /**
     * @param lastLoginDate
     *            the lastLoginDate to set
     */
    public void setLastLoginDate(final Date lastLoginDate) {
        this.lastLoginDate = parseDate(lastLoginDate);
    }

    /**
     * @param lastLoginDate
     *            the lastLoginDate to set
     */
    public void setLastLoginDate(final String lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    /**
     * @return the previousLoginDate
     */
    public Date getPreviousLoginDate() {
        return parseDateString(previousLoginDate);
    }

    /**
     * @param previousLoginDate
     *            the previousLoginDate to set
     */
    public void setPreviousLoginDate(final Date previousLoginDate) {
        this.previousLoginDate = parseDate(previousLoginDate);
    }

    /**
     * @return the password strength or rating
     */
    public String getPasswordRating() {
        return passwordRating;
    }

    /**
     * @param passwordRating
     *            strength or rating to set
     */
    public void setPasswordRating(final String passwordRating) {
        this.passwordRating = passwordRating;
    }

    /**
     * @return the password change date
     */
    public Date getPasswordChangeDate() {
        return parseDateString(passwordChangeDate);
    }

    /**
     * @param passwordChangeDate
     *            the password change date to set
     */
    public void setPasswordChangeDate(final Date passwordChangeDate) {
        this.passwordChangeDate = parseDate(passwordChangeDate);
    }

    /**
     * @return the profileTokenType
     */
    public String getProfileTokenType() {
        return profileTokenType;
    }

    /**
     * @param profileTokenType
     *            the profileTokenType to set
     */
    public void setProfileTokenType(final String profileTokenType) {
        this.profileTokenType = profileTokenType;
    }

    /**
     * @return the getAuthenticationDomain
     */
    public String getAuthenticationDomain() {
        // An explicitly set domain wins. Otherwise the domain is derived from the DN: the base
        // suffix is removed, the text after the last "ou=" is kept, and every "clients" in it is
        // deleted. For "uid=a,ou=ccdclients,ou=regularclients,o=valmetro" this gives "ccd". Returns
        // null when neither a domain nor a DN is set.
        if (authenticationDomain != null) {
            return authenticationDomain;
        } else if (dn != null) {
            // uid=user@mail.example,ou=ccd,ou=clients,ou=regularclients,o=valmetro
            String tempDomain = dn.replaceAll(",ou=regularclients,o=valmetro", "");
            String[] temp = tempDomain.split("ou=");
            tempDomain = temp[temp.length - 1];
            String authDomain = tempDomain.replace("clients", "");
            return authDomain.trim();
        }

        return null;
    }

    /**
     * @param authenticationDomain
     *            the authenticationDomain to set
     */
    public void setAuthenticationDomain(final String authenticationDomain) {
        this.authenticationDomain = authenticationDomain;
    }

    /**
     * @return the lastProfileUpdateDate
     */
    public Date getLastProfileUpdateDate() {
        return parseDateString(lastProfileUpdateDate);
    }

    /**
     *
     * @param lastProfileUpdateDate
     *            the lastProfileUpdateDate to set
     */
    public void setLastProfileUpdateDate(final Date lastProfileUpdateDate) {
        this.lastProfileUpdateDate = parseDate(lastProfileUpdateDate);
    }

    /**
     * @param profileToken
     *            the profileToken token to set
     */
    public void setProfileToken(final String profileToken) {
        this.profileToken = profileToken;
    }

    /**
     * @return the profileToken
     */
    public String getProfileToken() {
        return profileToken;
    }

    /**
     * @return the profileTokenExpiryDate
     */
    public Date getProfileTokenExpiryDate() {
        return parseDateString(profileTokenExpiryDate);
    }

    /**
     * @param profileTokenExpiryDate
     *            the profileTokenExpiryDate to set
     */
    public void setProfileTokenExpiryDate(final Date profileTokenExpiryDate) {
        this.profileTokenExpiryDate = parseDate(profileTokenExpiryDate);
    }

    /**
     * @param profileTokenExpiryDate
     *            the profileTokenExpiryDate to set
     */
    public void setProfileTokenExpiryDate(String profileTokenExpiryDate) {
        this.profileTokenExpiryDate = profileTokenExpiryDate;
    }

    /**
     * @return true if status is pending and the profile token has expired
     */
    public boolean isProfilePendingExpired() {
        if (this.profileTokenExpiryDate != null) {
            Date registrationExpiry = parseDateString(this.profileTokenExpiryDate);
            // getProfileStatus reports a pending profile whose token has expired as pending-expired.
            if (this.getProfileStatus().equalsIgnoreCase(LdapClientProfile.IDM_PENDING_EXPIRED)
                    && new Date().after(registrationExpiry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param creationRealm
     *            the creation realm to set
     */
    public void setCreationRealm(final String creationRealm) {
        this.creationRealm = creationRealm;
    }

    /**
     * @return the creation realm
     */
    public String getCreationRealm() {
        return creationRealm;
    }

    /**
     * @return the EmailValidationStartDate
     */
    public Date getEmailValidationStartDate() {
        return parseDateString(emailvalidationstartdate);
    }

    /**
     * @param emailvalidationstartdate
     *            the emailvalidationstartdate to set
     */
    public void setEmailValidationStartDate(final Date emailvalidationstartdate) {
        this.emailvalidationstartdate = parseDate(emailvalidationstartdate);
    }

    /**
     * @return the telusoriginappid
     */
    public String getTelusoriginappid() {
        return telusoriginappid;
    }

    /**
     * @param telusoriginappid
     *            the telusoriginappid to set
     */
    public void setTelusoriginappid(final String telusoriginappid) {
        this.telusoriginappid = telusoriginappid;
    }

    /**
     * The inactive lockout defines in how many days without login a profile becomes dormant.
     *
     * @return the inactive lockout time, or -1 if unset
     */
    public int getValmetroInactiveLockout() {
        return toInt(valmetroInactiveLockout);
    }

    /**
     * The inactive lockout defines in how many days without login a profile becomes dormant.
     *
     * @param value
     *            the inactive lockout time to set; a negative value clears it
     */
    public void setValmetroInactiveLockout(int value) {
        if (value >= 0) {
            valmetroInactiveLockout = String.valueOf(value);
        } else {
            valmetroInactiveLockout = null;
        }
    }

    /**
     * @return the valmetro max email invalid age
     */

    public String getValmetroMaxEmailInvalidAge() {
        return valmetroMaxEmailInvalidAge;
    }

    /**
     * @param valmetroMaxEmailInvalidAge
     *            the valmetro email invalid age
     */
    public void setValmetroMaxEmailInvalidAge(final String valmetroMaxEmailInvalidAge) {
        this.valmetroMaxEmailInvalidAge = valmetroMaxEmailInvalidAge;

    }

    /**
     * @return the max email token age
     */
    public Integer getMaxEmailTokenAge() {
        return Integer.valueOf(maxEmailTokenAge);
    }

    /**
     * @return the max password age
     */
    public int getMaxPwdAge() {
        return toInt(maxPwdAge);
    }

    /**
     * @param age
     */
    public void setMaxPwdAge(int age) {
        if (age >= 0) {
            maxPwdAge = String.valueOf(age);
        } else {
            maxPwdAge = null;
        }
    }

    /**
     * @return the max password Failure
     */
    public int getMaxPwdFailure() {
        // Falls back to MAX_PASSWORD_FAILURES, which is 5, when the value is unset or not a
        // number.
        return toInt(maxPwdFailure, MAX_PASSWORD_FAILURES);
    }

    /**
     * @return the valmetroMaxReactivationTime
     */
    public String getMaxReactivationTime() {
        return valmetroMaxReactivationTime;
    }

    /**
     * @param valmetroMaxReactivationTime
     *            the valmetroMaxReactivationTime to set
     */
    public void setMaxReactivationTime(final String valmetroMaxReactivationTime) {
        this.valmetroMaxReactivationTime = valmetroMaxReactivationTime;
    }

    /**
     * @return the max Reg Token Age
     */
    public String getMaxRegTokenAge() {
        return maxRegTokenAge;
    }

    /**
     * @return the max Secret Answer Failure
     */
    public Integer getMaxSecretAnswerFailure() {
        return Integer.valueOf(maxSecretAnswerFailure);
    }

    /**
     * @return the max Self Reg Token Age
     */
    public Integer getMaxSelfRegTokenAge() {
        return Integer.valueOf(maxSelfRegTokenAge);
    }

    /**
     * @return the max Temp Password Age
     */
    public int getMaxTempPwdAge() {
        return toInt(valmetroMaxTempPwdAge);
    }

    /**
     * @param age
     */
    public void setMaxTempPwdAge(int age) {
        if (age >= 0) {
            valmetroMaxTempPwdAge = String.valueOf(age);
        } else {
            valmetroMaxTempPwdAge = null;
        }
    }

    /**
     * @return the min Secret Answer Length
     */
    public Integer getMinSecretAnswerLength() {
        // An unset value gives 6.
        if (minSecretAnswerLength != null) {
            return Integer.valueOf(minSecretAnswerLength);
        }
        return 6;
    }

    /**
     * @return the valmetroPwdFailureInterval
     */
    public int getValmetroPwdFailureInterval() {
        return toInt(valmetroPwdFailureInterval);
    }

    /**
     * @param valmetroPwdFailureInterval
     *            the valmetroPwdFailureInterval to set
     */
    public void setValmetroPwdFailureInterval(int valmetroPwdFailureInterval) {
        this.valmetroPwdFailureInterval = String.valueOf(valmetroPwdFailureInterval);
    }

    /**
     * Gets the length of the password history list.
     *
     * @return length of the password history list
     */
    public int getPwdHistoryLength() {
        // parseInt also throws NumberFormatException on null, so an unset value yields 5 as well.
        int intValue = 5; // default value
        try {
            intValue = Integer.parseInt(pwdHistoryLength);
        } catch (NumberFormatException e) {
            /*
             * Explicit ignore and return default value
             */
        }
        return intValue;
    }

    /**
     * Gets the password history warning setting.
     *
     * @return the configured value, or -1 if it is unset or not a number
     */
    public int getPasswordHistoryWarningOnly() {
        int intValue = -1; // default value
        try {
            intValue = Integer.parseInt(passwordHistoryWarningOnly);
        } catch (NumberFormatException e) {
            /*
             * Explicit ignore and return default value
             */
        }
        return intValue;
    }

    /**
     * @return the valmetroPwdLockoutDuration
     */
    public int getPasswordLockoutDuration() {
        return toInt(passwordLockoutDuration);
    }

    /**
     * @return the max secretAnswerLockoutDuration
     */
    public String getSecretAnswerLockoutDuration() {
        return secretAnswerLockoutDuration;
    }

    /**
     * @return the ProfileTokenStartDate
     */
    public Date getProfileTokenStartDate() {
        return parseDateString(profileTokenStartDate);
    }

    /**
     * @param profileTokenStartDate
     *            the profileTokenStartDate to set
     */
    public void setProfileTokenStartDate(final Date profileTokenStartDate) {
        this.profileTokenStartDate = parseDate(profileTokenStartDate);
    }

    public void setValmetroRecoverLoginIDToken(String valmetroRecoverLoginIDToken) {
        this.valmetroRecoverLoginIDToken = valmetroRecoverLoginIDToken;
    }

    public String getValmetroRecoverLoginIDToken() {
        return this.valmetroRecoverLoginIDToken;
    }

    public Date getValmetroRecoverLoginIDTokenExpiry() {
        return parseDateString(this.valmetroRecoverLoginIDTokenExpiry);
    }

    public void setValmetroRecoverLoginIDTokenExpiry(String valmetroRecoverLoginIDTokenExpiry) {
        this.valmetroRecoverLoginIDTokenExpiry = valmetroRecoverLoginIDTokenExpiry;
    }

    /**
     * @return valmetroLastModifyBy
     */
    public String getValmetroLastModifyBy() {
        return valmetroLastModifyBy;
    }

    /**
     * @param valmetroLastModifyBy
     *            the valmetroLastModifyBy to set
     */
    public void setValmetroLastModifyBy(String valmetroLastModifyBy) {
        this.valmetroLastModifyBy = valmetroLastModifyBy;
    }

    /**
     * @return the telusstatusappid
     */
    public String getTelusstatusappid() {
        return telusstatusappid;
    }

    /**
     * @param telusstatusappid
     *            the telusstatusappid to set
     */
    public void setTelusstatusappid(final String telusstatusappid) {
        this.telusstatusappid = telusstatusappid;
    }

    /**
     * @return the reactivationExpiryDate
     */
    public Date getReactivationExpiryDate() {
        return parseDateString(reactivationExpiryDate);
    }

    /**
     * @param reactivationExpiryDate
     *            the reactivationExpiryDate to set
     */
    public void setReactivationExpiryDate(final Date reactivationExpiryDate) {
        this.reactivationExpiryDate = parseDate(reactivationExpiryDate);
    }

    /**
     * @return the password reset count expiry date
     */
    public Date getTelusresetcountexpirydate() {
        return parseDateString(telusresetcountexpirydate);
    }

    /**
     * @param telusresetcountexpirydate password reset count expiry date to set
     */
    public void setTelusresetcountexpirydate(final Date telusresetcountexpirydate) {
        this.telusresetcountexpirydate = parseDate(telusresetcountexpirydate);
    }
    
    /**
     * @return the NextTelusresetcountexpirydate
     */
    public Date getNextTelusresetcountexpirydate() {
        // The interval is added without a check. An unset value reads as -1 and yields one minute
        // before now; 15 gives now plus 15 minutes.
        return addMinutesToCurrentDate(getValmetroPwdFailureInterval());
    }

    /**
     * @param valmetroOwnerList
     *            the valmetroOwner List to set
     */
    public void setValmetroOwner(final List<String> valmetroOwnerList) {
        if (valmetroOwnerList != null) {
            this.valmetroOwner = valmetroOwnerList.toArray(new String[] {});
        }
    }

    /**
     * @return the valmetroOwner List
     */

    public List<String> getValmetroOwner() {
        List<String> valmetroOwnerList = new ArrayList<String>();
        if (valmetroOwner != null) {
            valmetroOwnerList = Arrays.asList(valmetroOwner);
        }
        return valmetroOwnerList;
    }

    /**
     * @param valmetroServiceUserList
     *            the valmetroServiceUser List to set
     */
    public void setValmetroServiceUser(final List<String> valmetroServiceUserList) {
        if (valmetroServiceUserList != null) {
            this.valmetroServiceUser = valmetroServiceUserList.toArray(new String[] {});
        }
    }

    /**
     * @return the valmetroServiceUser List
     */

    public List<String> getValmetroServiceUser() {
        List<String> valmetroServiceUserList = new ArrayList<String>();
        if (valmetroServiceUser != null) {
            valmetroServiceUserList = Arrays.asList(valmetroServiceUser);
        }
        return valmetroServiceUserList;
    }

    /**
     * @param valmetroManagerList
     *            the valmetroManager List to set
     */
    public void setValmetroManager(final List<String> valmetroManagerList) {
        if (valmetroManagerList != null) {
            this.valmetroManager = valmetroManagerList.toArray(new String[] {});
        }
    }

    /**
     * @return the valmetroManager List
     */

    public List<String> getValmetroManager() {
        List<String> valmetroManagerList = new ArrayList<String>();
        if (valmetroManager != null) {
            valmetroManagerList = Arrays.asList(valmetroManager);
        }
        return valmetroManagerList;
    }

    // Builds a profile from a directory entry. The annotated fields are filled from the attribute
    // values, so dates arrive as raw strings that the Date getters parse.
    public static LdapClientProfile decode(Entry entry) throws LDAPPersistException {
        return getPersister().decode(entry);
    }

    // Returns the shared persister for this class. It throws LDAPPersistException if the class
    // annotations cannot be mapped.
    public static LDAPPersister<LdapClientProfile> getPersister() throws LDAPPersistException {
        return LDAPPersister.getInstance(LdapClientProfile.class);
    }

    /**
     * @param valmetroOldEmail
     *            the valmetroOldEmail to set
     */
    public void setOldEmail(final String valmetroOldEmail) {
        this.valmetroOldEmail = valmetroOldEmail;
    }

    /**
     * @param valmetroOldUid
     *            the valmetroOldUid to set
     */
    public void setOldUid(final String valmetroOldUid) {
        this.valmetroOldUid = valmetroOldUid;
    }

    /**
     * @param telusstatusreasoncode
     *            the telusstatusreasoncode to set
     */
    public void setStatusReasonCode(final String telusstatusreasoncode) {
        this.telusstatusreasoncode = telusstatusreasoncode;
    }

    /**
     * @param telusstatusreasontext
     *            the telusstatusreasontext to set
     */
    public void setStatusReasonText(final String telusstatusreasontext) {
        this.telusstatusreasontext = telusstatusreasontext;
    }

    /**
     * @param telusstatusappid
     *            the telusstatusappid to set
     */
    public void setStatusAppId(final String telusstatusappid) {
        this.telusstatusappid = telusstatusappid;
    }

    // Reads a stored date. Values with an offset, as yyyyMMddHHmmssZ writes them, are tried first.
    // A value without an offset falls back to yyyyMMddHHmmss read as UTC. Null, or text that
    // neither pattern accepts, gives null, so callers of the Date getters must expect null.
    public static Date parseDateString(final String dateStr) {
        Date date = null;
        if (dateStr != null) {
            try {
                date = dateFormatWithTZ.get().parse(dateStr);
            } catch (final ParseException e) {
                // A fresh formatter is built here so that switching it to UTC leaves the shared
                // per-thread formatter alone. That formatter works in the JVM default time zone.
                final SimpleDateFormat sdf = new SimpleDateFormat(IDM_DATE_FORMAT_NO_TZ);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = sdf.parse(dateStr);
                } catch (final ParseException e1) {
                    // unparseable dates are returned as null
                }
            }
        }
        return date;
    }

    // Formats a date for storage with the offset pattern. A null date gives an empty string, not
    // null, so a Date setter called with null stores "" in the attribute.
    public static String parseDate(final Date date) {
        String dateString = "";

        if (date != null) {
            dateString = dateFormatWithTZ.get().format(date);
        }

        return dateString;
    }

    // Maps the raw valmetroEmailState value to a status name. "1" is valid; null, empty or "0" is
    // assumed_valid; any other value is unknown. Only assumed_valid can be downgraded by the age
    // rule below.
    public String getEmailStatus(String state) {
        String status = "unknown";
        // validation: If no or null or empty value. default is assumed valid.
        if (state == null || state.equals("")) {
            state = "0";
        }

        if (state != null) {
            state = state.toLowerCase();
            if (state.equals("1")) {
                status = LdapClientProfile.EMAIL_VALID_STATUS;
            } else if (state.equals("0")) {
                status = LdapClientProfile.EMAIL_ASSUMED_VALID_STATUS;
            }

            // Applies when valmetroMaxEmailInvalidAge is a positive number of days. Assumed_valid
            // becomes assumed_invalid once the validation start date is older than that, e.g. a
            // limit of 30 with a start date 31 days ago. Without a start date but with a recorded
            // validation date, the status becomes invalid instead.
            if (status.equals(EMAIL_ASSUMED_VALID_STATUS) && this.valmetroMaxEmailInvalidAge != null) {
                final int maxEmailInvalidTime = Integer.parseInt(this.valmetroMaxEmailInvalidAge);
                if (maxEmailInvalidTime > 0) {
                    if (this.emailvalidationstartdate != null) {
                        final Date startDate = this.getEmailValidationStartDate();
                        final Calendar cal = new GregorianCalendar();
                        cal.add(Calendar.DAY_OF_MONTH, -maxEmailInvalidTime);
                        final Date date = cal.getTime();
                        if (startDate != null && startDate.before(date)) {
                            status = LdapClientProfile.EMAIL_ASSUMED_INVALID_STATUS;
                        }
                    } else if (this.emailvalidateddate != null) {
                        status = LdapClientProfile.EMAIL_INVALID_STATUS;
                    }
                }
            }
        }
        return status;
    }

    /*
     * @param spmlRoles roles in LDAP format @return the translated general roles
     */
    public static List<String> toProfileRoles(final List<String> spmlRoles) {
        final List<String> newRoles = new ArrayList<String>();

        for (final String role : spmlRoles) {
            newRoles.add(getRoleFromLdapRole(role));
        }
        return newRoles;
    }

    /*
     * converts a role from LDAP format to general format @param role in LDAP format @return general format
     */
    public static String getRoleFromLdapRole(final String role) {
        // Extracts the value of the first RDN from a role DN and lowercases it, e.g.
        // "cn=Admin,ou=roles" gives "admin". Some roles cannot be parsed: no "=", no comma after
        // it, or an empty value as in "cn=,ou=roles". Such a role is logged as an error and
        // returned whole in lower case.
        String roleName;
        try {
            final int start = role.indexOf('=');
            if (start < 0) {
                throw new Exception("Invalid format: \"=\" symbol is missing");
            }

            final int end = role.indexOf(',', start);
            // The value is empty when the comma directly follows the "=" (end equals start + 1).
            // With no comma at all, indexOf returns -1, which also fails this test.
            if (end <= start + 1) {
                throw new Exception("Invalid format: \",\" symbol or a role value is missing");
            }

            roleName = role.substring(start + 1, end);
        } catch (final Exception e) {
            log.error("getRoleFromLdapRole: could not parse role due " + role, e);
            roleName = role;
        }

        return roleName.toLowerCase();
    }

    // Derives the reported status from a raw state and the dates on this profile. The first result
    // is cached in idmProfileStatus and returned by every later call, whatever state is passed.
    // All status getters therefore see the same value for the life of the object, even after
    // setProfileStatus, setAccountstate or lockUntil. The cache is a plain field, so it is
    // serialized with the object.
    public String getProfileStatus(String state) {
        if (idmProfileStatus != null && !idmProfileStatus.equals("")) {
            return idmProfileStatus;
        }

        String status = "unknown";

        if (state != null) {
            // Stored states are matched in lower case, so "Active" and "active" give the same
            // result. A null or unrecognised state reports "unknown".
            state = state.toLowerCase();
            if (state.equals(LdapClientProfile.IDM_ACTIVE_STATUS)) {
                status = LdapClientProfile.IDM_ACTIVE_STATUS; // "active";
            } else if (state.equals(LdapClientProfile.IDM_PENDING_STATUS)) {
                status = LdapClientProfile.IDM_PENDING_STATUS;
                // A pending profile whose token expiry is in the past is reported as
                // pending-expired. With no expiry date, or an empty or unparseable one, it stays
                // pending.
                if (this.profileTokenExpiryDate != null) {
                    Date registrationExpiry = parseDateString(this.profileTokenExpiryDate);
                    if (registrationExpiry != null && registrationExpiry.before(new Date())) {
                        status = LdapClientProfile.IDM_PENDING_EXPIRED;
                    }
                }
            } else if (state.equals(LdapClientProfile.IDM_PENDING_APPROVAL_STATUS)) {
                status = LdapClientProfile.IDM_PENDING_APPROVAL_STATUS; // "pending-approval";
            } else if (state.equals(LdapClientProfile.IDM_DELETED_STATUS)) {
                status = LdapClientProfile.IDM_DELETED_STATUS; // "deleted";
            } else if (state.equals(LdapClientProfile.IDM_MIGRATED_STATUS)) {
                status = LdapClientProfile.IDM_MIGRATED_STATUS; // "migrated";
            } else if (state.equals(LdapClientProfile.IDM_LOCKED_OUT_STATUS)
                    || state.equals(LdapClientProfile.EXTERNAL_LOCKED_OUT_STATUS)) {
                // Both the internal "inactive" and the external "locked" spelling are accepted. A
                // value read back from getAccountstate can therefore be stored again and still
                // mean locked out.
                status = LdapClientProfile.IDM_LOCKED_OUT_STATUS; // "inactive";

                // Once the lock expiry has passed, the profile is reported as active again. This
                // only changes the computed status; nothing is written back.
                final String accountLockExpiry = this.lockedExpiryDate;
                if (accountLockExpiry != null) {
                    final Date lockExpiry = parseDateString(accountLockExpiry);
                    if (lockExpiry != null && lockExpiry.before(new Date())) {
                        status = LdapClientProfile.IDM_ACTIVE_STATUS;
                    }
                }
            }

            // Active and locked-out profiles, including one whose lock has just lapsed, can become
            // dormant. That happens when the last login is older than valmetroInactiveLockout days
            // and the reactivation expiry is either missing or already passed. For example, with a
            // lockout of 90 days and a last login 100 days ago the status is dormant. A
            // reactivation expiry still in the future keeps the earlier status.
            if (status.equals(LdapClientProfile.IDM_ACTIVE_STATUS)
                    || status.equals(LdapClientProfile.IDM_LOCKED_OUT_STATUS)) {

                final int maxProfileInactiveTime = toInt(valmetroInactiveLockout);
                // A lockout of zero or less, or an unset one, turns the dormant check off.
                if (maxProfileInactiveTime > 0) {
                    final String lastLoginDateStr = this.lastLoginDate;
                    if (lastLoginDateStr != null) {
                        final Date lastLogin = parseDateString(lastLoginDateStr);
                        final Calendar cal = new GregorianCalendar();
                        cal.add(Calendar.DAY_OF_MONTH, -maxProfileInactiveTime);
                        final Date date = cal.getTime();
                        if (lastLogin != null && lastLogin.before(date)) {
                            final String reactivationExpiryDateStr = this.reactivationExpiryDate;
                            if (reactivationExpiryDateStr != null) {
                                final Date reactivationExpiry = parseDateString(reactivationExpiryDateStr);
                                // An empty or unparseable expiry counts as missing.
                                if (reactivationExpiry == null || reactivationExpiry.before(new Date())) {
                                    status = LdapClientProfile.IDM_DORMANT_STATUS;
                                }
                            } else {
                                status = LdapClientProfile.IDM_DORMANT_STATUS;
                            }
                        }
                    }
                }
            }
        }
        // Every outcome is cached here, including "unknown". Only an empty idmProfileStatus lets
        // the next call compute the status again.
        idmProfileStatus = status;

        return status;
    }

    // Only this object changes. Nothing is written to the directory here.
    public void lockUntil(final Date lockDate) {
        // Mark the profile as locked out (inactive)
        setAccountstate(LdapClientProfile.IDM_LOCKED_OUT_STATUS);
        setLockedExpiryDate(lockDate);

        log.info(String.format("Setting account lock expiry time to [%s]", this.lockedExpiryDate));
    }

    /**
     * @return true if the profile password is expired
     */
    public boolean isPasswordExpired() {
        boolean expired = false;

        final Date passwordChangedOn = getPasswordChangeDate();
        if (passwordChangedOn != null) {
            final int maxAge = getMaxPwdAge();
            // The password is expired when the last change is older than maxAge days, e.g. a
            // maximum of 90 with a change 91 days ago. With an unset or non-positive maximum, or
            // no change date, it never expires.
            if (maxAge > 0) {
                final Date startDate = addDaysToCurrentDate(-maxAge);
                expired = passwordChangedOn.before(startDate);
            }
        }
        return expired;
    }

    /**
     * @return true if the temporary password is expired or has no expiry date
     */
    public boolean isTemporaryPasswordExpired() {
        // A missing or unparseable expiry is treated the same as one in the past.
        final Date expiryDate = getTemporaryPasswordExpiryDate();
        return expiryDate == null || expiryDate.before(new Date());
    }

    // Copies the user-facing fields through the derived getters, so the authentication domain,
    // roles and email flag are in their computed forms.
    public UserAttributes getUserAttributes() {
        final UserAttributes ua = new UserAttributes();
        ua.setUuid(this.getUuid());
        ua.setEmail(this.getEmail());
        ua.setFirstName(this.getFirstName());
        ua.setLastName(this.getLastName());
        ua.setUserName(this.getUsername());
        ua.setAuthenticationDomain(this.getAuthenticationDomain());
        ua.setLanguage(this.getLanguage());
        ua.setPreviousLoginDate(this.getPreviousLoginDate());
        ua.setLastLoginDate(this.getLastLoginDate());
        ua.setRoleList(this.getRoles());
        // True only when the email status was valid at the first check, because
        // IsEmailValidationRequired caches its result.
        ua.setEmailValidated(!this.IsEmailValidationRequired());
        ua.setTemporaryPassword(this.isTemporaryPassword());
        ua.setPreferredTimezone(this.getPreferredTimezone());
        ua.setApplicationId(this.getTelusstatusappid());
        ua.setTelephoneNumber(this.getTelephoneNumber());
        return ua;
    }

    /*
     * Returns the current date plus the given number of minutes.
     *
     * @param durationInMinutes number is minutes to add to the current date @return the calculated date
     */
    private Date addMinutesToCurrentDate(final int durationInMinutes) {
        final Calendar cal = new GregorianCalendar();
        cal.add(Calendar.MINUTE, durationInMinutes);

        return cal.getTime();
    }

    private Date addMinutesToDate(final Date dateFrom, final int durationInMinutes) {
        final Calendar cal = new GregorianCalendar();
        cal.setTime(dateFrom);
        cal.add(Calendar.MINUTE, durationInMinutes);
        return cal.getTime();
    }

    /*
     * Returns the current date plus the given number of days.
     *
     * @param durationInDays number of days to add to the current date
     *
     * @return the calculated date
     */
    private Date addDaysToCurrentDate(final int durationInDays) {
        final Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_MONTH, durationInDays);

        return cal.getTime();
    }

    private Date addDaysToDate(final Date dateFrom, final int durationInDays) {
        final Calendar cal = new GregorianCalendar();
        cal.setTime(dateFrom);
        cal.add(Calendar.DAY_OF_MONTH, durationInDays);
        return cal.getTime();
    }

    // Unset or non-numeric values read as -1.
    private int toInt(final String value) {
        return toInt(value, -1);
    }

    // Integer.parseInt throws NumberFormatException for null as well as for text, so both fall
    // back to the default.
    private int toInt(final String value, final int defaultvalue) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            // nothing
        }
        return defaultvalue;
    }

    // Only "1" is true. Null, "0" or any other value is false.
    private boolean toBoolean(final String value) {
        return "1".equals(value);
    }

}
