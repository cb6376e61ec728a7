/*
 * Builds a SQL data layer over an in-memory Derby database whose hosts table has both a site and
 * an owner column, then checks how a get-objects condition combines those properties. The app is
 * started and the licence hook installed once for the class; the data layer and the app are both
 * stopped after all tests.
 */
package com.sl.surveyor.pdr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.TestApp;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.licensing.ProductEdition;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Data-service requests answered by the handler on a SQL datasource, behind the licence test hook. */
class DataServiceRequestHandlerTest
{
	@TempDir
	static Path tmp;

	static SurveyorDataLayer dl;

	@BeforeAll
	static void start() throws Exception
	{
		TestApp.start(tmp);
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		// web1 has a site but no owner, db1 an owner but no site
		String url = "jdbc:derby:memory:dsrequests;create=true";
		// Closing this connection leaves the named in-memory database in place, so the data layer
		// can open it again by URL.
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement())
		{
			st.execute("CREATE TABLE hosts (name VARCHAR(20), os VARCHAR(20), site VARCHAR(20), owner VARCHAR(20))");
			st.execute("CREATE TABLE samples (host VARCHAR(20), ts TIMESTAMP, val DOUBLE)");
			st.execute("INSERT INTO hosts VALUES ('web1', 'linux', 'paris', NULL), ('db1', 'linux', NULL, 'ann')");
			st.execute("INSERT INTO samples VALUES ('web1', CURRENT_TIMESTAMP, 1.0)");
		}
		File module = ModuleFixture.write(tmp.resolve("modules").toFile(), "sqlmod", false);
		// Rewrites the module's query file so that the host query also returns owner. If QUERIES
		// no longer contained "site FROM hosts", replace would change nothing and owner would not
		// be selected.
		ModuleFixture.write(module, SqlQueryFile.FILE_NAME, ModuleFixture.QUERIES.replace("site FROM hosts", "site, owner FROM hosts"));
		dl = TestApp.sqlDataLayer(module, url);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The data layer is shut down first, then the licence hook is reset and the app stopped,
		// the reverse of setup.
		dl.shutdown();
		TestApp.stop();
	}

	@Test
	void getObjectsConditionSeesOnlyTheOwnPropertiesOfEachObject() throws Exception
	{
		DataServiceRequestHandler handler = new DataServiceRequestHandler(dl);
		String all = handler.createJSONResponse("{\"request\":\"get-objects\",\"requestParams\":{\"type\":\"/system\","
				+ "\"condition\":\"site != null || owner != null\"}}");
		// Whitespace is stripped so the JSON layout does not matter; the OR matches both hosts,
		// listed as db1 then web1.
		assertTrue(all.replaceAll("\\s", "").contains("\"system\":[\"db1\",\"web1\"]"), all);
		// no object has both a site and an owner, in whatever order the objects are filtered
		String both = handler.createJSONResponse("{\"request\":\"get-objects\",\"requestParams\":{\"type\":\"/system\","
				+ "\"condition\":\"site == 'paris' && owner == 'ann'\"}}");
		assertTrue(both.replaceAll("\\s", "").contains("\"system\":[]"), both);
	}
}
