package com.valmetro.client.identity.utils.audit;

/**
 * A record of the Audit framework; EventLogger writes its text form to the event log.
 */
public interface AuditRecord {
}
