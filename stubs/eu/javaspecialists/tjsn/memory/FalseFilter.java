// Stand-in for eu.javaspecialists.tjsn.memory.FalseFilter (memory counter, not served): ignores nothing.
package eu.javaspecialists.tjsn.memory;

public class FalseFilter implements Filter
{
	@Override
	public boolean ignore(Object o)
	{
		return false;
	}
}
