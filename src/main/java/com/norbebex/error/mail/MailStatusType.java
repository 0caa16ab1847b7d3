/*
 * Outcome of one error-mail attempt, returned by the filter's send task.
 */
package com.norbebex.error.mail;

public enum MailStatusType {
	SENDED, NOT_SENDED
}
