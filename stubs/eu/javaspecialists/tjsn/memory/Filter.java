// Stand-in for the object filter of eu.javaspecialists.tjsn.memory (memory counter, not served).
package eu.javaspecialists.tjsn.memory;

/** Tells MemoryCounterAgent.deepSizeOf which objects to leave out of the count. */
public interface Filter
{
	boolean ignore(Object o);
}
