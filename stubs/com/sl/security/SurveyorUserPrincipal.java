// Stand-in for com.sl.security.SurveyorUserPrincipal of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * The signed-in user as the container hands it to the application: its name, its Surveyor roles and,
 * for directory users, the LDAP memberOf value.
 */
public class SurveyorUserPrincipal implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Collection<String> roles;
	private final String memberOfAttr;

	public SurveyorUserPrincipal(String name, Collection<String> roles, String memberOfAttr)
	{
		this.name = name;
		this.roles = Collections.unmodifiableSet(new LinkedHashSet<String>(roles));
		this.memberOfAttr = memberOfAttr;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public Collection<String> getRoles()
	{
		return roles;
	}

	public String getMemberOfAttr()
	{
		return memberOfAttr;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SurveyorUserPrincipal && name.equals(((SurveyorUserPrincipal) o).name);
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
