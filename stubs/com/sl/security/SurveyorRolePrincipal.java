// Part of the stand-in for the maker's com.sl.security library: the role principal its JAAS login module puts in the Subject.
package com.sl.security;

import java.io.Serializable;
import java.security.Principal;

/** One Surveyor role of the signed-in user, for the container's role checks (Tomcat JAASRealm roleClassNames). */
public class SurveyorRolePrincipal implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	public SurveyorRolePrincipal(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SurveyorRolePrincipal && name.equals(((SurveyorRolePrincipal) o).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
