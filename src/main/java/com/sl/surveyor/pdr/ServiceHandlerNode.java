/*
 * Holds what is known of one service instance from its heartbeats: a name fixed at construction, a
 * primary or secondary role that can change, the time of the last heartbeat and the time of the
 * package it last restored. The role, heartbeat and restore fields are volatile, so a value
 * written by one thread is seen by readers on other threads without locking.
 */
package com.sl.surveyor.pdr;

import java.util.Date;

/**
 * A capacity-management service instance as seen through its heartbeats: its name, whether it is
 * the primary or a secondary and when it was last heard from.
 */
public class ServiceHandlerNode
{
	public enum Node
	{
		Primary, Secondary
	}

	private final String instance;
	private volatile Node node;
	private volatile long lastHeartbeat;
	private volatile Long lastRestore;

	public ServiceHandlerNode(String instance, Node node)
	{
		this.instance = instance;
		this.node = node;
	}

	public String getInstance()
	{
		return instance;
	}

	public Node getNode()
	{
		return node;
	}

	public void setNode(Node node)
	{
		this.node = node;
	}

	/** The time (ms) of the last heartbeat, 0 if none came yet. */
	public long getLastHeartbeat()
	{
		return lastHeartbeat;
	}

	/** Record a heartbeat that came now. */
	public void heartbeat()
	{
		this.lastHeartbeat = System.currentTimeMillis();
	}

	/** The time (ms) of the package the instance restored last, or null. */
	public Long getLastRestore()
	{
		return lastRestore;
	}

	public void setLastRestore(Long lastRestore)
	{
		this.lastRestore = lastRestore;
	}

	@Override
	public String toString()
	{
		// A zero heartbeat prints as never and a null restore time adds nothing, for example "a
		// (Primary, last heartbeat never)".
		return instance + " (" + node + ", last heartbeat " + (lastHeartbeat == 0 ? "never" : new Date(lastHeartbeat).toString())
				+ (lastRestore == null ? "" : ", restored package of " + new Date(lastRestore)) + ")";
	}
}
