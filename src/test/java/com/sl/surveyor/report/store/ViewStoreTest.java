/*
 * Exercises ViewStore through ViewMapper on a new internal database for each test. It covers
 * category trees and views, renames, deleting a category with its views, searches over stored view
 * bodies, importing exported views, and migrating old view XML. importViews runs one import pass
 * with or without overwrite and returns the visitor, which holds the imported views and the
 * messages.
 */
package com.sl.surveyor.report.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.InternalTestDb;

import java.io.StringReader;
import java.util.Collection;
import java.util.Date;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ViewMapper statements, through the view store.
 */
class ViewStoreTest
{
	private SqlSessionFactory sessions;
	private ViewStore store;

	@BeforeEach
	void setUp() throws Exception
	{
		sessions = InternalTestDb.sessions(InternalTestDb.create("views", true), ViewCategory.class, ViewInfo.class,
				DBViewInfo.class, DBViewCategory.class, ViewMapper.class);
		store = new ViewStore(sessions);
	}

	@Test
	void categoriesAndViews()
	{
		ViewCategory top = store.createCategory("Top");
		ViewCategory child = new ViewCategory("Child", false);
		child.setParent(top);
		store.addCategory(child);
		ViewInfo vi = new ViewInfo("Weekly");
		vi.setDescription("d");
		vi.setLastModified(new Date(1234));
		// create stores the view under the child category and sets vi's id, which the later
		// lookups compare against.
		store.create(vi, child);

		// Only top-level categories come back here. The child is reached through its parent and
		// keeps its disabled flag.
		Collection<ViewCategory> tops = store.getCategories();
		assertEquals(1, tops.size());
		ViewCategory readTop = tops.iterator().next();
		ViewCategory readChild = readTop.getCategories().iterator().next();
		assertEquals("Child", readChild.getName());
		assertTrue(!readChild.isEnabled());
		assertEquals("Weekly", readChild.getViews().get(0).getName());

		ViewInfo found = store.getView("Child", "Weekly");
		assertEquals(vi.getId(), found.getId());
		assertEquals("Child", found.getCategory().getName());
		// getView returns the view unloaded, and loadView fills it in.
		store.loadView(found);
		assertTrue(found.isLoaded());

		found.setName("Monthly");
		// Updating stores the new name and makes it the original name as well.
		store.updateView(found);
		assertEquals("Monthly", store.getView(vi.getId()).getName());
		assertEquals("Monthly", found.getOriginalName());

		store.deleteCategory(child);
		assertNull(store.getView(vi.getId()), "the views go with their category");
	}

	@Test
	void searchesOverViewBodies()
	{
		ViewCategory cat = store.createCategory("C");
		ViewInfo a = new ViewInfo("A");
		store.create(a, cat);
		store.create(new ViewInfo("B"), cat);
		// The session is opened with auto-commit, so the body written here is visible to the
		// store's own sessions without a commit.
		SqlSession session = sessions.openSession(true);
		try
		{
			DBViewInfo body = new DBViewInfo();
			body.setId(a.getId());
			// The body gives an element with a metric attribute for XPath searches and an
			// attribute value containing an apostrophe.
			body.setBody("<functions>\n  <get-data metric=\"/x/a/b\" note=\"it's\" />\n</functions>");
			session.getMapper(ViewMapper.class).setViewBodyAndReqProps(body);
		}
		finally
		{
			session.close();
		}
		// Only A has a body, so exactly one view matches.
		assertEquals(1, store.countMatches("//*[@metric]"));
		assertEquals("A", store.findViews("metric", "/x/a/b", false).get(0).getViews().get(0).getName());
		// A search value containing an apostrophe still finds A.
		assertEquals(1, store.findViewsContaining("note", "", "it's", false).size());
	}

	/**
	 * Views written by ViewInfo.toXml are imported; an existing view is only replaced with
	 * overwrite.
	 */
	@Test
	void importOfExportedViews()
	{
		// A name with '&' and a description containing "]]>" check that toXml escapes them and
		// that the import reads them back exactly.
		ViewInfo exported = new ViewInfo("V & W");
		exported.setDescription("a ]]> b");
		exported.setLastModified(new Date(99));
		String xml = "<views><category name=\"Imported\" enabled=\"true\">\n" + exported.toXml() + "</category></views>";

		ImportViewVisitor first = importViews(xml, false);
		assertEquals(1, first.getImportedViews().size());
		ViewInfo stored = store.getView("Imported", "V & W");
		assertEquals("a ]]> b", stored.getDescription());
		assertEquals(99, stored.getLastModified().getTime());

		// toXml wrote the description as "a ]]&gt; b", which is the text replaced here. Without
		// overwrite the existing view stays and a warning is recorded.
		ImportViewVisitor skipped = importViews(xml.replace("a ]]&gt; b", "new"), false);
		assertTrue(skipped.getImportedViews().isEmpty());
		assertTrue(skipped.getMessages().stream().anyMatch(m -> m.getType() == EventMessage.Type.WARN));

		// With overwrite the view is replaced in place: same id, new description, and still one
		// view in the category.
		importViews(xml.replace("a ]]&gt; b", "new"), true);
		ViewInfo replaced = store.getView("Imported", "V & W");
		assertEquals(stored.getId(), replaced.getId());
		assertEquals("new", replaced.getDescription());
		assertEquals(1, store.getCategory("Imported", true).getViews().size());
	}

	@Test
	void migratedObjectDataWithoutAnObjectTypeReadsSystemMetrics() throws Exception
	{
		String xml = "<views><category name=\"Old\"><view name=\"V\">"
				+ "<get-object-data object-metric=\"/global/cpu/busy\"/></view></category></views>";
		// A get-object-data with no object-type and a /global metric is rewritten to the
		// /system:/cpu/busy form.
		String migrated = new String(new ViewExportImport().migrateViews(xml.getBytes("UTF-8")), "UTF-8");
		assertTrue(migrated.contains("object-metric=\"/system:/cpu/busy\""), migrated);
	}

	private ImportViewVisitor importViews(String xml, boolean overwrite)
	{
		ViewExportImport importer = new ViewExportImport();
		ImportViewVisitor visitor = new ImportViewVisitor(store, importer, overwrite);
		importer.loadViewCategoriesFromReader(new StringReader(xml), visitor);
		return visitor;
	}
}
