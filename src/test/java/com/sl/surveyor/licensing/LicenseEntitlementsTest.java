/*
 * Checks which capabilities each product edition's entitlements grant, and the exception raised
 * when a required capability is missing. The editions range from none, through the view
 * capabilities and a set with two KPI capabilities, to every capability.
 */
package com.sl.surveyor.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class LicenseEntitlementsTest
{
	@Test
	void eachEditionGetsExactlyItsCapabilities()
	{
		// EnumSet.range includes both ends in declaration order, so this relies on the view
		// capabilities being declared next to each other.
		EnumSet<LicenseCapability> views = EnumSet.range(LicenseCapability.VIEW_BROWSE, LicenseCapability.VIEW_API_EXECUTE);
		assertTrue(LicenseEntitlements.forEdition(ProductEdition.UNLICENSED, 1).getCapabilities().isEmpty());
		assertEquals(views, LicenseEntitlements.forEdition(ProductEdition.AA_FOR_INTERMAPPER, 1).getCapabilities());
		EnumSet<LicenseCapability> insight = EnumSet.copyOf(views);
		insight.add(LicenseCapability.KPI_HEALTH);
		insight.add(LicenseCapability.KPI_SYSTEM_COUNT);
		assertEquals(insight, LicenseEntitlements.forEdition(ProductEdition.SERVER_INSIGHT, 1).getCapabilities());
		assertEquals(EnumSet.allOf(LicenseCapability.class), LicenseEntitlements.forEdition(ProductEdition.SURVEYOR, 1).getCapabilities());
		assertEquals(EnumSet.allOf(LicenseCapability.class), LicenseEntitlements.forEdition(ProductEdition.FORESIGHT, 1).getCapabilities());
	}

	@Test
	void requireCapabilityNamesTheEligibleEditions()
	{
		LicenseEntitlements insight = LicenseEntitlements.forEdition(ProductEdition.SERVER_INSIGHT, 1);
		// A capability the edition includes passes without throwing.
		insight.requireCapability(LicenseCapability.KPI_HEALTH);
		LicenseCapabilityException e = assertThrows(LicenseCapabilityException.class,
			() -> insight.requireCapability(LicenseCapability.KPI_RISK));
		// The message names the capability and the current edition, then lists every edition that
		// includes the capability.
		assertEquals("KPI_RISK is not included in Intermapper Server Insight. Eligible editions: Surveyor, Intermapper Foresight.",
			e.getMessage());
		// The exception also carries the current edition, so callers can react without parsing the
		// message.
		assertEquals(ProductEdition.SERVER_INSIGHT, e.getCurrentEdition());
	}
}
