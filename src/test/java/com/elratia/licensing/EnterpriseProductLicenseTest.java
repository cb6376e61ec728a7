/*
 * A key of only spaces and a key that cannot be decoded both give no usable license, each with its
 * own type, type string and error message; the undecodable key also has no product code and passes
 * no host check.
 */
package com.elratia.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EnterpriseProductLicenseTest
{
	@Test
	void blankAndGarbageKeysAreRefused()
	{
		// A key of only whitespace counts as no key at all, not as an invalid one.
		EnterpriseProductLicense blank = new EnterpriseProductLicense("   ");
		assertEquals(EnterpriseProductLicense.TYPE_NONE, blank.getLicenseType());
		assertEquals("None", blank.getLicenseTypeString());
		assertEquals("No license key was supplied.", blank.getErrorMessage());

		EnterpriseProductLicense garbage = new EnterpriseProductLicense("NOT-A-REAL-KEY-1234");
		assertEquals(EnterpriseProductLicense.TYPE_INVALID, garbage.getLicenseType());
		assertEquals("Invalid", garbage.getLicenseTypeString());
		assertEquals("The license key could not be decoded.", garbage.getErrorMessage());
		assertNull(garbage.getProductCode());
		assertFalse(garbage.isValidAndValidOn("any-host"));
	}
}
