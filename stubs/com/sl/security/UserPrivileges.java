// Stand-in for com.sl.security.UserPrivileges of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

public class UserPrivileges
{
	/** The privileges a role can grant (roles.xml names them by these constant names). */
	public enum Privilege
	{
		ALL_GROUPS, ALL_VIEWS, BACKUP, CHANGE_PASSWORD, CONFIGURE_OPTIONS, EDIT_DATASOURCES, EDIT_GROUPS, EDIT_JOBS,
		EDIT_LIBRARIES, EDIT_MODULES, EDIT_SPREADSHEETS, EDIT_USERS, EDIT_VIEWS, IMPORT_GROUPS, LICENSING,
		PUBLISHER_ADMIN, PUBLISHER_REPORTS, RESTORE, SYSTEM_MODE, TROUBLESHOOT
	}
}
