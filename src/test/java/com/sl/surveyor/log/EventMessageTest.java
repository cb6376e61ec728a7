/*
 * Checks that EventMessage types convert from integer codes and that a list of messages renders as
 * text.
 */
package com.sl.surveyor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventMessageTest
{
	@Test
	void typeCodesAndTextForm()
	{
		// older schedule exports store the type as its integer code
		assertEquals(EventMessage.Type.WARN, EventMessage.Type.getEnum(1));
		assertEquals(EventMessage.Type.ERROR, EventMessage.Type.getEnum(2));
		// A code with no matching type throws instead of falling back to a default.
		assertThrows(IllegalArgumentException.class, () -> EventMessage.Type.getEnum(9));

		EventMessage info = new EventMessage("added");
		EventMessage error = new EventMessage(EventMessage.Type.ERROR, new Date(0), "failed", new RuntimeException());
		// The one-argument constructor defaults to INFO; each line is "TYPE: text", lines are
		// joined without a trailing newline, and the throwable does not appear.
		assertEquals("INFO: added\nERROR: failed", EventMessage.toString(List.of(info, error)));
	}
}
