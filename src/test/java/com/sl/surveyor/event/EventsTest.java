/*
 * Tests the static Events dispatcher. Listeners are registered per event class and receive only
 * events of exactly that class: the BaseEvent listener never sees a SubEvent. A throwing listener
 * does not stop delivery to the other listeners. Events thrown before initialize or after shutdown
 * are not delivered, and ordered events arrive in throw order. Because the dispatcher state is
 * static, every test ends by shutting the executors down.
 */
package com.sl.surveyor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EventsTest
{
	static class BaseEvent extends Event<String>
	{
		BaseEvent(String s)
		{
			super(s);
		}
	}

	static class SubEvent extends BaseEvent
	{
		SubEvent(String s)
		{
			super(s);
		}
	}

	/**
	 * Synchronized because listeners run on executor threads and may add entries concurrently.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private Observer recorder(final String name)
	{
		// Each entry is the listener name plus the event source, e.g. "sub:s1", so a sorted list
		// can be compared regardless of delivery order.
		return (o, arg) -> received.add(name + ":" + ((Event<?>) arg).getSource());
	}

	@AfterEach
	void stop() throws InterruptedException
	{
		// Leaves no executor running into the next test; the test in the second method may already
		// have shut down, and shutdown is then called again.
		for (ExecutorService s : Events.shutdown().values())
		{
			s.awaitTermination(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Awaiting the executors that shutdown returns is what guarantees all async deliveries have
	 * finished; initialize is called afterwards so later throws have executors again.
	 */
	private void drain() throws InterruptedException
	{
		for (ExecutorService s : Events.shutdown().values())
		{
			assertTrue(s.awaitTermination(5, TimeUnit.SECONDS));
		}
		Events.initialize();
	}

	@Test
	void deliversToObserversOfExactlyTheEventClass() throws InterruptedException
	{
		Events.initialize();
		Observer base = recorder("base");
		Observer sub = recorder("sub");
		Observer failing = (o, arg) -> {
			throw new IllegalStateException("listener fault");
		};
		Events.addEventListener(BaseEvent.class, base);
		Events.addEventListener(SubEvent.class, failing);
		Events.addEventListener(SubEvent.class, sub);

		Events.throwEventAsynch(new SubEvent("s1"));
		Events.throwEventAsynch(new BaseEvent("b1"));
		drain();
		// Unordered async events may finish in either order, so the list is sorted before
		// comparing.
		Collections.sort(received);
		assertEquals(List.of("base:b1", "sub:s1"), received);

		received.clear();
		assertTrue(Events.removeEventListener(SubEvent.class, sub));
		// A second removal of the same listener returns false because it is no longer registered.
		assertFalse(Events.removeEventListener(SubEvent.class, sub));
		Events.removeEventListener(base);
		Events.removeEventListener(failing);
		Events.throwEventAsynch(new SubEvent("s2"));
		Events.throwEventAsynch(new BaseEvent("b2"));
		drain();
		assertEquals(List.of(), received);
	}

	@Test
	void orderedEventsKeepTheirOrderAndNothingIsDeliveredWhenStopped() throws InterruptedException
	{
		Observer base = recorder("e");
		Events.addEventListener(BaseEvent.class, base);
		try
		{
			// Thrown before initialize, and absent from the expected list, so it is dropped rather
			// than queued.
			Events.throwEventAsynch(new BaseEvent("before-init"));
			Events.initialize();
			for (int i = 0; i < 50; i++)
			{
				Events.throwOrderedEventAsynch(new BaseEvent(Integer.toString(i)));
			}
			drain();
			List<String> expected = new ArrayList<String>();
			for (int i = 0; i < 50; i++)
			{
				expected.add("e:" + i);
			}
			assertEquals(expected, received);

			Events.shutdown();
			received.clear();
			// Thrown after shutdown, and the list is checked at once with no drain, since nothing
			// should ever be delivered.
			Events.throwOrderedEventAsynch(new BaseEvent("after-shutdown"));
			assertEquals(List.of(), received);
		}
		finally
		{
			Events.removeEventListener(base);
		}
	}
}
