package com.sl.surveyor.pdr;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataServiceExceptionTest
{
	@Test
	void carriesStatusErrorAndMessages()
	{
		// the way DataServiceRequestHandler fills and reads the exception
		DataServiceException dse = new DataServiceException("INVALID_REQUEST", "There were one or more parameter validation errors.");
		assertEquals("INVALID_REQUEST", dse.status);
		assertEquals("There were one or more parameter validation errors.", dse.error);
		assertEquals(dse.error, dse.getMessage());
		assertNull(dse.messages);
		dse.messages = Arrays.asList("a", "b");
		assertEquals(2, dse.messages.size());
	}
}
