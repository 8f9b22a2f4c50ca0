/*
 * Checks, without any server, the rules that client code relies on. It covers how versions compare
 * numerically against a gate such as 1.12.0. It checks how client and model status enums resolve
 * display names and indexes, and which inputs make them throw. It also checks how
 * ImRateLimitException finds a retry-after timestamp inside a longer text.
 */
package com.sap.xsa.core.instancemanager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.xsa.core.instancemanager.client.ServiceAccess.ServiceType;
import com.sap.xsa.core.instancemanager.client.impl.VersionImpl;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/**
 * The rules the jobs rest on: version gates, status lookups and the retry-after time.
 */
public class RulesTest {

	@Test
	public void versionOrderingAsTheBackendGatesUseIt() {
		// "1.9.9" is below "1.12.0" only when parts compare as numbers: 9 < 12, although as text
		// "9" sorts after "1".
		Version gate = new VersionImpl("1.12.0");
		assertTrue(VersionImpl.fromString("1.7.0").isLessThan(gate));
		assertTrue(VersionImpl.fromString("1.9.9").isLessThan(gate));
		assertFalse(VersionImpl.fromString("1.12.0").isLessThan(gate));
		assertTrue(VersionImpl.fromString("1.12.0").isGreaterThanOrEquals(gate));
		assertTrue(VersionImpl.fromString("2.0.0").isGreaterThan(gate));
		assertTrue(VersionImpl.fromString("0.0.0").isLessThan(new VersionImpl("1.7.0")));
		// The Service Manager VersionImpl pads a bare major version, so "1" prints as "1.0.0".
		assertEquals("1.0.0", new com.sap.xsa.core.instancemanager.client.impl.servicemanager.VersionImpl("1").toString());
		// A non-digit part and the empty string are both rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> VersionImpl.fromString("1.x.0"));
		assertThrows(IllegalArgumentException.class, () -> VersionImpl.fromString(""));
	}

	@Test
	public void clientEnumsLookUpByNameAndIndex() {
		// fromName takes the display name, not the constant name; the constant name
		// "CREATION_SUCCEEDED" throws. Index 6 resolves to UPDATE_FAILED while 5 throws, so the
		// indexes are not a plain 0-based ordinal run.
		assertEquals(OperationStatus.CREATION_SUCCEEDED, OperationStatus.fromName("Creation Succeeded"));
		assertEquals(OperationStatus.UPDATE_FAILED, OperationStatus.fromIndex(6));
		assertThrows(IllegalArgumentException.class, () -> OperationStatus.fromName("CREATION_SUCCEEDED"));
		assertThrows(IllegalArgumentException.class, () -> OperationStatus.fromIndex(5));
		// DELETION_FAILED counts as final although it failed; only the in-progress state is not.
		assertFalse(OperationStatus.DELETION_IN_PROGRESS.isFinal());
		assertTrue(OperationStatus.DELETION_FAILED.isFinal());

		// Name lookup ignores case, and null throws IllegalArgumentException rather than
		// NullPointerException.
		assertEquals(MigrationStatus.MIGRATION_SUCCEEDED, MigrationStatus.fromName("migration succeeded"));
		assertEquals(MigrationStatus.NOT_YET_MIGRATED, MigrationStatus.fromIndex(0));
		assertThrows(IllegalArgumentException.class, () -> MigrationStatus.fromName(null));
		assertThrows(IllegalArgumentException.class, () -> MigrationStatus.fromIndex(5));

		// ServiceType.fromName falls back to UNKNOWN for names it lacks instead of throwing;
		// UNKNOWN sits at index 1, and index 2 throws.
		assertEquals(ServiceType.JDBC, ServiceType.fromName("JDBC"));
		assertEquals(ServiceType.UNKNOWN, ServiceType.fromName("odbc"));
		assertEquals(ServiceType.UNKNOWN, ServiceType.fromIndex(1));
		assertThrows(IllegalArgumentException.class, () -> ServiceType.fromIndex(2));
	}

	@Test
	public void modelEnumsGiveBrokerValuesAndUsableStatuses() {
		com.sap.xsa.core.instancemanager.model.OperationStatus status;
		// The broker value folds each status to one of three outcomes: "in progress", "succeeded"
		// or "failed".
		assertEquals("in progress", com.sap.xsa.core.instancemanager.model.OperationStatus.MIGRATION_IN_PROGRESS.getBrokerApiValue());
		assertEquals("succeeded", com.sap.xsa.core.instancemanager.model.OperationStatus.DELETION_SUCCEEDED.getBrokerApiValue());
		assertEquals("failed", com.sap.xsa.core.instancemanager.model.OperationStatus.UPDATE_FAILED.getBrokerApiValue());
		// UPDATE_FAILED is listed as usable, in this exact order, since a failed update leaves the
		// created instance in place.
		assertEquals(Arrays.asList(com.sap.xsa.core.instancemanager.model.OperationStatus.CREATION_SUCCEEDED,
				com.sap.xsa.core.instancemanager.model.OperationStatus.UPDATE_FAILED,
				com.sap.xsa.core.instancemanager.model.OperationStatus.UPDATE_SUCCEEDED),
				com.sap.xsa.core.instancemanager.model.OperationStatus.getUsableStatuses());
		status = com.sap.xsa.core.instancemanager.model.OperationStatus.fromName("Deletion Succeeded");
		assertTrue(status.isDeletion() && status.isFinal());
		// Model statuses accept indexes up to 10, MIGRATION_FAILED; 12 throws.
		assertEquals(com.sap.xsa.core.instancemanager.model.OperationStatus.MIGRATION_FAILED,
				com.sap.xsa.core.instancemanager.model.OperationStatus.fromIndex(10));
		assertThrows(IllegalArgumentException.class, () -> com.sap.xsa.core.instancemanager.model.OperationStatus.fromIndex(12));
		assertThrows(IllegalArgumentException.class, () -> com.sap.xsa.core.instancemanager.model.OperationStatus.fromName("done"));
		assertEquals(com.sap.xsa.core.instancemanager.model.MigrationStatus.MIGRATION_SUCCEEDED,
				com.sap.xsa.core.instancemanager.model.MigrationStatus.fromName("MIGRATION succeeded"));
		assertThrows(IllegalArgumentException.class, () -> com.sap.xsa.core.instancemanager.model.MigrationStatus.fromIndex(2));
	}

	@Test
	public void rateLimitReadsRetryAfterInsideALongerValue() {
		ErrorInfo errorInfo = new ErrorInfo(429, "TooManyRequests", "slow down");
		// The timestamp is picked out of the surrounding words; the asserts check its year, month,
		// hour and second fields.
		Calendar retryAfter = new ImRateLimitException("limited", errorInfo, "at 2026-12-18 13:14:15 UTC").getRetryAfter();
		assertEquals(2026, retryAfter.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, retryAfter.get(Calendar.MONTH));
		assertEquals(13, retryAfter.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, retryAfter.get(Calendar.SECOND));
		assertEquals(429, new ImRateLimitException("limited", errorInfo, null).getErrorInfo().getResponseStatusCode());
		// A null value, or text holding no timestamp such as "in 30 seconds", gives a null
		// retry-after rather than an exception.
		assertNull(new ImRateLimitException("limited", errorInfo, null).getRetryAfter());
		assertNull(new ImRateLimitException("limited", errorInfo, "in 30 seconds").getRetryAfter());
	}
}
