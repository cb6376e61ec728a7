/*
 * Round-trips group-member columns through NameToObjectTypeHandler and ObjectTypeTypeHandler on a
 * scratch Derby table. An object is written as its name and a type as its path. The path of a
 * built-in type reads back as the very same ObjectType.SYSTEM instance. A member name reads back
 * as an UnavailableAnObject that still carries the name. A null type is stored and read back as
 * null.
 */
package com.sl.surveyor.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.UnavailableObjectType;

/**
 * Types and group members read before the data layer is loaded (as at start-up): built-in types
 * resolve, everything else becomes an unavailable placeholder that keeps the stored reference.
 */
class ObjectTypeTypeHandlerTest
{
	@Test
	void storedReferencesWithoutDataLayer() throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:objecthandlers;create=true");
				Statement s = c.createStatement())
		{
			s.execute("CREATE TABLE members (member_name VARCHAR(255), member_type VARCHAR(255))");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO members VALUES (?, ?)"))
			{
				new NameToObjectTypeHandler().setParameter(ps, 1, new AnObject("web01", ObjectType.SYSTEM), null);
				new ObjectTypeTypeHandler().setParameter(ps, 2, ObjectType.SYSTEM, null);
				ps.executeUpdate();
				// The second member has no type, so null goes through
				// ObjectTypeTypeHandler.setParameter and must come back as null from getResult.
				new NameToObjectTypeHandler().setParameter(ps, 1, new AnObject("db01"), null);
				new ObjectTypeTypeHandler().setParameter(ps, 2, null, null);
				ps.executeUpdate();
			}
			// Descending order puts web01 first, so the first row is the one written with a type.
			try (ResultSet rs = s.executeQuery("SELECT member_name, member_type FROM members ORDER BY member_name DESC"))
			{
				rs.next();
				assertEquals("/system", rs.getString(2));
				assertSame(ObjectType.SYSTEM, new ObjectTypeTypeHandler().getResult(rs, "member_type"));
				AnObject member = new NameToObjectTypeHandler().getResult(rs, "member_name");
				assertTrue(member instanceof UnavailableAnObject);
				assertEquals("web01", member.getName());
				rs.next();
				assertNull(new ObjectTypeTypeHandler().getResult(rs, 2));
				assertEquals("db01", new NameToObjectTypeHandler().getResult(rs, 1).getName());
			}
			s.execute("DROP TABLE members");
		}
		// toObject is static and needs no result set; a path that matches no built-in type still
		// yields a non-null placeholder that keeps the path unchanged.
		ObjectType unknown = ObjectTypeTypeHandler.toObjectType("/vmware/host");
		assertTrue(unknown instanceof UnavailableObjectType);
		assertEquals("/vmware/host", unknown.getPath());
	}
}
