/*
 * Reads and writes view categories and views through ViewMapper, opening a new MyBatis session for
 * each operation and closing it in a finally block. Reads turn rows into ViewCategory and
 * DBViewInfo trees, parsing the comma-separated required-properties column and, when asked, the
 * XML body into a ViewBody. Writes serialize a view's functions back to a functions document and
 * recompute its required properties. Views are searched by XPath expressions built from attribute
 * names and values. A per-view WindowLock map keyed by view id is kept alongside and pruned when
 * views or all categories are deleted.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.db.DBException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A centralized store for reading and writing views.
 */
public class ViewStore {

	private static Logger logger = Logger.getLogger(ViewStore.class);

    /**
     * Created lazily by getLock; entries leave when removeCommittedView runs or
     * deleteAllCategories clears the map. Concurrent so that getLock's putIfAbsent can settle
     * races between threads.
     */
    private ConcurrentMap<Integer, WindowLock> locks;

    /**
     * Source of a new session for every method; no session outlives a single call.
     */
    private SqlSessionFactory sqlSessionFactory;

    /**
     * Constructs the store.
     */
    public ViewStore(SqlSessionFactory sqlSessionFactory) {
        this.sqlSessionFactory = sqlSessionFactory;
        locks = new ConcurrentHashMap<Integer, WindowLock>();
    }


    // ============================ public methods =================================

    public ViewInfo getView(String categoryName, String viewName) {
        // The category is loaded without its views, so after a hit it holds just this one view; an
        // unknown category or view yields null.
        ViewCategory vc = getCategory(categoryName, false);

        if (vc == null) {
            return null;
        }

        ViewInfo vi = getView(vc, viewName);

        if (vi != null) {
            vc.add(vi);
        }

        return vi;
    }

    /**
     * Looks the view up by category id and name through an example DBViewInfo; the result is not
     * attached to vc, its body is not loaded, and only its required properties are parsed.
     */
    public ViewInfo getView(ViewCategory vc, String viewName) {
        DBViewInfo vi = new DBViewInfo();
        vi.setCategoryId(vc.getId());
        vi.setName(viewName);
        SqlSession session = sqlSessionFactory.openSession();
        try {
            return populateRequiredProps(session.getMapper(ViewMapper.class).selectViewByExample(vi));
        } finally {
            session.close();
        }
    }

    /**
     * Null when no row has this id; required properties are parsed, the body is not loaded.
     */
    public ViewInfo getView(int id) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            return populateRequiredProps(session.getMapper(ViewMapper.class).selectView(id));
        } finally {
            session.close();
        }
    }

    /**
     * Both selects share one session; the view is attached to a freshly read category that holds
     * only this view, and stays unattached if the category row is missing.
     */
    public ViewInfo getViewWithCategory(int id) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            DBViewInfo view = populateRequiredProps(mapper.selectView(id));
            if (view != null) {
                DBViewCategory category = mapper.selectCategory(view.getCategoryId());
                if (category != null) {
                    category.add(view);
                }
            }

            return view;
        } finally {
            session.close();
        }
    }

    /**
     * Quotes are doubled before the expression reaches the query, e.g. an expression containing
     * a'b is sent as a''b.
     */
    public int countMatches(String xpathExpr) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            return session.getMapper(ViewMapper.class).countMatches(toQueryLiteral(xpathExpr));
        } finally {
            session.close();
        }
    }

    public List<ViewCategory> findViews(String attribName, boolean withBody) {
        return findCatsAndViewsByXPath(String.format("//*[@%s]", attribName), withBody);
    }

    public List<ViewCategory> findViews(String attribName, String value, boolean withBody) {
        return findCatsAndViewsByXPath(String.format("//*[@%s=\"%s\"]", attribName, value), withBody);
    }

    public List<? extends ViewInfo> findViewsContaining(String attribName, String prefix, String value,
                                                        boolean withBody) {
        return findViewsByXPath(getContainingXPath(attribName, prefix, value), withBody);
    }

    public List<ViewCategory> findCatsAndViewsContaining(String attribName, String prefix, String value,
                                                         boolean withBody) {
        return findCatsAndViewsByXPath(getContainingXPath(attribName, prefix, value), withBody);
    }

    private String getContainingXPath(String attribName, String prefix, String value) {
        if (StringUtils.isEmpty(prefix)) {
            return String.format("//*[contains(@%s, \"%s\")]", attribName, value);
        }

        return String.format("//*[starts-with(@%s, \"%s\") and contains(@%s, \"%s\")]",
                attribName, prefix, attribName, value);
    }

    /**
     * Groups matching views by category id, fetching each category once without its other views,
     * so every returned category holds just its matching views. Result order follows the HashMap
     * and is not defined.
     */
    public List<ViewCategory> findCatsAndViewsByXPath(String xpathExpr, boolean withBody) {
        Map<Integer, ViewCategory> idToCategory = new HashMap<Integer, ViewCategory>();

        for(DBViewInfo view : findViewsByXPath(xpathExpr, withBody)) {
            Integer categoryId = view.getCategoryId();
            ViewCategory category = idToCategory.get(categoryId);
            if (category == null) {
                category = getCategory(categoryId.intValue(), false);
                idToCategory.put(categoryId, category);
            }

            category.add(view);
        }

        return new ArrayList<ViewCategory>(idToCategory.values());
    }

    /**
     * With withBody each body is parsed into a ViewBody, and a body that fails to parse ends the
     * whole search with a DBException; required properties are parsed for every view.
     */
    public List<DBViewInfo> findViewsByXPath(String xpathExpr, boolean withBody) {
        String queryExpr = toQueryLiteral(xpathExpr);
        SqlSession session = sqlSessionFactory.openSession();
        try {
            List<DBViewInfo> views;
            if (withBody) {
                views = session.getMapper(ViewMapper.class).findViewsWithBody(queryExpr);
            } else {
                views = session.getMapper(ViewMapper.class).findViews(queryExpr);
            }

            for (DBViewInfo vi : views) {
                if (withBody) {
                    buildViewBodyFromXML(vi, vi.getBody());
                }
                populateRequiredProps(vi);
            }

            return views;
        } finally {
            session.close();
        }
    }

    /**
     * Flattens the views of the given categories into a set, so a view present in two categories
     * appears once under ViewInfo equality.
     */
    public Collection<ViewInfo> getViews(Collection<ViewCategory> categories) {
        Collection<ViewInfo> views = new HashSet<ViewInfo>();
        for (ViewCategory category : categories) {
            for (ViewInfo view : category.getViews()) {
                views.add(view);
            }
        }

        return views;
    }

    /**
     * With getViews the category is filled from selectViewsInCategory in the same session; its
     * views get required properties but no body. Null for an unknown id.
     */
    public ViewCategory getCategory(int id, boolean getViews) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            DBViewCategory category = mapper.selectCategory(id);
            if (category != null && getViews) {
                List<DBViewInfo> views = mapper.selectViewsInCategory(category.getId());
                for (DBViewInfo view : views) {
                    category.add(view);
                    populateRequiredProps(view);
                }
            }

            return category;
        } finally {
            session.close();
        }
    }

    /**
     * Same as getCategory(int, boolean) but looked up by name.
     */
    public ViewCategory getCategory(String name, boolean getViews) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            DBViewCategory category = mapper.selectCategoryByName(name);
            if (category != null && getViews) {
                List<DBViewInfo> views = mapper.selectViewsInCategory(category.getId());
                for (DBViewInfo view : views) {
                    category.add(view);
                    populateRequiredProps(view);
                }
            }
            return category;
        } finally {
            session.close();
        }
    }

    /**
     * Both selects share one session, which is closed before the tree is built from the lists in
     * memory.
     */
    public Collection<ViewCategory> getCategories() {
        Collection<ViewCategory> topLevelCategories = new HashSet<ViewCategory>();

        List<DBViewCategory> dbCategories = null;
        List<DBViewInfo> views = null;

        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            dbCategories = mapper.selectCategories();
            views = mapper.selectViews();
        } finally {
            session.close();
        }

        Map<Integer, ViewCategory> idToCategory = new HashMap<Integer, ViewCategory>(dbCategories.size());
        // The map fills in list order, so a child is linked only when its parent came earlier; a
        // child listed before its parent is neither linked nor top-level and is absent from the
        // result.
        for (DBViewCategory category : dbCategories) {
            idToCategory.put(category.getId(), category);
            if (category.getParentId() != null) {
                ViewCategory parentCat = idToCategory.get(category.getParentId());
                if (parentCat != null) {
                    category.setParent(parentCat);
                    parentCat.add(category);
                }
            } else {
                // only top-level categories are returned
                topLevelCategories.add(category);
            }
        }

        // Views whose category id is unknown still get their properties parsed but are reachable
        // from no returned category.
        for (DBViewInfo view : views) {
            ViewCategory category = idToCategory.get(view.getCategoryId());
            if (category != null) {
                category.add(view);
            }
            populateRequiredProps(view);
        }

        return topLevelCategories;
    }

    public void loadView(ViewInfo vi) {
        loadView(vi, true);
    }

    /**
     * Does nothing for a view already loaded or not from the store; a null body leaves the view
     * unloaded and unvalidated. On success validation runs only if andValidate, then the original
     * name is cleared.
     */
    public void loadView(ViewInfo vi, boolean andValidate) {
        if (vi.isLoaded()) {
            return;
        }

        if (!vi.isFromViewstore()) {
            logger.warn("Can't load a view if it has no ID.");
            return;
        }

		// startMillis stays 0 unless debug logging is on, and the elapsed time is only logged
		// under that same check.
		long startMillis = 0;
		if (logger.isDebugEnabled()) {
			logger.debug("loading view: " + vi.getName());
			startMillis = System.currentTimeMillis();
		}

        SqlSession session = sqlSessionFactory.openSession();
        String xml = null;
        try {
            xml = session.getMapper(ViewMapper.class).selectViewBody(vi.getId());
        } finally {
            session.close();
        }

        if (xml != null) {
            buildViewBodyFromXML(vi, xml);

			if (logger.isDebugEnabled()) {
				long elapsedMillis = System.currentTimeMillis() - startMillis;
				logger.debug("Total time to load " + vi.getName() + " (in ms): " + elapsedMillis);
			}
            if (andValidate) {
                vi.validate();
            }
            vi.clearOriginalName();
        }
    }

    /**
     * Any message recorded by the visitor, including the parse error buildFunctions reports, makes
     * this throw DBException instead of setting a partial body.
     */
    private void buildViewBodyFromXML(ViewInfo vi, String xml) {
        ViewVisitor visitor = new ViewVisitorAdapter();
        List<Function> inputs = buildFunctions(xml, visitor);

        if (visitor.getMessages().isEmpty() && inputs != null)  {
            vi.setViewBody(new ViewBody(inputs));
        } else {
            throw new DBException("Unable to load view: " + vi.getName());
        }

    }

	/**
	 * The new category is inserted at once; the insert count is not checked here.
	 */
	public ViewCategory createCategory(String name) {
		ViewCategory viewCat = new ViewCategory(name, true);
		addCategory(viewCat);

		return viewCat;
	}

    /**
     * Uses an auto-commit session, so the insert is committed as the statement runs.
     */
    public int addCategory(ViewCategory viewCat) {
        int insertCount = 0;

        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            insertCount = session.getMapper(ViewMapper.class).insertCategory(viewCat);
        } finally {
            session.close();
        }

        return insertCount;
    }


    /**
     * Stops at the first name clash, leaving categories imported before it in the store.
     */
    public Collection<ViewCategory> importCategories(Collection<ViewCategory> anViewCats) {
    	Collection<ViewCategory> viewCats = new HashSet<ViewCategory>();
    	for (ViewCategory vc: anViewCats) {
    		viewCats.add(importCategory(vc));
    	}

    	return viewCats;
    }

    /**
     * Rejects a name already in the store before writing anything; then the category and each of
     * its views are inserted one by one, each in its own auto-commit session, so a later error
     * leaves earlier rows committed.
     */
    public ViewCategory importCategory(ViewCategory vc) {
    	// create this category and persist views
    	if (getCategory(vc.getName(), false) != null) {
    		throw new IllegalArgumentException("A category called '" + vc.getName() + "' already exists.");
    	}

    	addCategory(vc);
    	for (ViewInfo vi : vc.getViews()) {
    		addView(vi);
    	}


    	return vc;
    }

    /**
     * With a target, the imported state is copied into it and saved by updateView, keeping the
     * target's id; otherwise the import is created in cat. Returns whichever object was persisted.
     */
    public ViewInfo importView(ViewInfo viewToImport, ViewInfo viewToOverwrite, ViewCategory cat) {
    	// persist as overwrite, if desired.
    	if (viewToOverwrite != null) {
    		viewToOverwrite.copyState(viewToImport, true);
		    updateView(viewToOverwrite);

    	// otherwise, just save it.
    	} else {
    		create(viewToImport, cat);
    	}

    	return viewToOverwrite != null ? viewToOverwrite : viewToImport;
    }

	/**
	 * A category without an id has no row, so nothing is deleted.
	 */
	public void deleteCategory(ViewCategory vc) {
		if (vc.getId() != null) {
			SqlSession session = sqlSessionFactory.openSession(true);
			try {
				session.getMapper(ViewMapper.class).deleteCategory(vc.getId());
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Every per-view lock is dropped along with the category rows.
	 */
	public void deleteAllCategories() {
        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            session.getMapper(ViewMapper.class).deleteAllCategories();
        } finally {
            session.close();
        }
		locks.clear();
	}

    /**
     * Returns the affected row count from an auto-commit session.
     */
    public int updateCategory(ViewCategory vc) {
        int updateCount = 0;

        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            updateCount = session.getMapper(ViewMapper.class).updateCategory(vc);
        } finally {
            session.close();
        }

        return updateCount;
    }

    /**
     * Metadata and, for a loaded view, body plus required properties are written in one session
     * committed once at the end; an unloaded view keeps its stored body.
     */
    public void updateView(ViewInfo vi) {
    	if (vi.getId() == null) {
    		throw new IllegalArgumentException("Can't update a view without an ID.");
    	}

        // If the view has no category, load the category for this view.
        if (vi.getCategory() == null && vi instanceof DBViewInfo) {
            getCategory(((DBViewInfo)vi).getCategoryId().intValue(), false).add(vi);
        }

        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            mapper.updateViewMetadata(vi);
            if (vi.isLoaded()) {
                persistViewBodyAndReqProps(vi, mapper);
            }
            session.commit();
        } finally {
            session.close();
        }

        vi.clearOriginalName();
    }

    /**
     * Recomputes required properties from the view's functions, stores them back on vi, and writes
     * them with the serialized body through a DBViewInfo holding only id, body and property
     * string.
     */
    private void persistViewBodyAndReqProps(ViewInfo vi, ViewMapper mapper) {
        Map<String, String> requiredProps = FunctionUtils.buildRequiredProps(vi, new HashMap<String,String>());
        // Sync up the View list of properties.
        vi.setRequiredProperties(requiredProps);
        DBViewInfo dbVI = new DBViewInfo();
        dbVI.setId(vi.getId());
        dbVI.setBody(buildFunctionsXML(vi));
        dbVI.setRequiredPropsStr(StringUtils.toString(requiredProps));
        mapper.setViewBodyAndReqProps(dbVI);
    }

    /**
     * Parses the comma-separated k=v column into a sorted map, splitting each pair at its first
     * '=', e.g. a=1,b=x=y gives a→1 and b→x=y; an empty or null column gives an empty map. Returns
     * vi, or null for null.
     */
    private DBViewInfo populateRequiredProps(DBViewInfo vi) {
        if (vi == null) return null;
        Map<String, String> reqProps = new TreeMap<String, String>();
        if (!StringUtils.isEmpty(vi.getRequiredPropsStr())) {
            String[] kvPairs = vi.getRequiredPropsStr().split(",");
            for(String kvPair : kvPairs) {
                String[] kAndV = kvPair.split("=", 2);
                reqProps.put(kAndV[0], kAndV[1]);
            }
        }
        vi.setRequiredProperties(reqProps);

        return vi;
    }

	/**
	 * Links vi into inCat in memory, then inserts the row and its body.
	 */
	public void create(ViewInfo vi, ViewCategory inCat) {
        vi.setCategory(inCat);
        inCat.getLiveViews().add(vi);
        addView(vi);
        vi.clearOriginalName();
	}

    // Inserts the view and persists its body and required properties.
    private int addView(ViewInfo vi) {
        int insertCount = 0;

        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            insertCount = mapper.insertView(vi);
            // The body is written by a second statement keyed on vi's id, so it must follow
            // insertView.
            persistViewBodyAndReqProps(vi, mapper);
        } finally {
            session.close();
        }

        return insertCount;
    }

    /**
     * Returns 0 for a view with no id; in-memory cleanup happens only when exactly one row was
     * deleted.
     */
    public int deleteView(ViewInfo vi) {
        if (vi.getId() == null) {
            return 0;
        }

        SqlSession session = sqlSessionFactory.openSession(true);
        int result = 0;
        try {
            result = session.getMapper(ViewMapper.class).deleteView(vi.getId());
        }
        finally {
            session.close();
        }

        if (result == 1) {
            removeCommittedView(vi);
        }

        return result;
    }

    /**
     * Drops the view's lock and removes it from its category's live list; views with no id are
     * ignored.
     */
    public void removeCommittedView(ViewInfo vi) {
        if (vi == null || vi.getId() == null) {
            return;
        }

        locks.remove(vi.getId());

        if (vi.getCategory() != null) {
            vi.getCategory().getLiveViews().remove(vi);
        }
    }

    /**
     * Returns the same WindowLock for every call with a given view id until it is removed. The id
     * must not be null, since ConcurrentHashMap rejects null keys.
     */
    public WindowLock getLock(ViewInfo v) {
        WindowLock lock = locks.get(v.getId());

        if (lock == null) {
            lock = new WindowLock();

            // putIfAbsent is atomic and is thread-safe, unlike put
            WindowLock previousValue = locks.putIfAbsent(v.getId(), lock);

            // use previous value in case there is a race condition for putting a new lock
            if (previousValue != null) {
                lock = previousValue;
            }
        }

        return lock;
    }

    /**
     * Counts every row of s_view.
     */
    public int getTotalViewCount() {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            return session.getMapper(ViewMapper.class).getTotalViewCount();
        } finally {
            session.close();
        }
    }

    public void renameMetricInViews(Metric origMetric, String newName) {
        // Replace the last segment of the metric path with newName
        String origPath = origMetric.getPath();
        // The root's path is "/" already, so a top-level metric gets no second slash.
        String newPath = origMetric.getParent().getPath().replaceAll("/$", "") + "/" + newName;

        // if it is a folder, add a slash
        if (origMetric.isFolder()) {
            // The trailing slash on both paths makes a folder /cpu/ unable to match a sibling such
            // as /cpux.
            origPath += "/";
            newPath += "/";
        }

        // The pattern skips one leading path segment before origPath and $1 puts it back, e.g.
        // metric="/host/cpu/load becomes metric="/host/cpu/util. Because instance-metric=" ends
        // with metric=", those attributes are rewritten too.
        Pattern path = Pattern.compile("metric=\"/([^/]+)" + Pattern.quote(origPath));
        String replacement = "metric=\"/$1" + Matcher.quoteReplacement(newPath);

        // Selects candidates whose metric or instance-metric attribute contains origPath; the
        // regex replace then does the rewrite on the raw body text.
        String xpathExpr = String.format("//*[contains(@%s, \"%s\") or contains(@%s, \"%s\")]",
                "metric", origPath, "instance-metric", origPath);

        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            List<DBViewInfo> views = mapper.findViewsWithBody(toQueryLiteral(xpathExpr));

            // Each edited body is written back without being parsed or validated; all updates are
            // committed together by the single commit below.
            for (DBViewInfo vi : views) {
                vi.setBody(path.matcher(vi.getBody()).replaceAll(replacement));
                mapper.setViewBodyAndReqProps(vi);
            }
            session.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Doubles single quotes so the expression stays inside the quoted literal of the query.
     */
    private static String toQueryLiteral(String xpathExpr) {
        return xpathExpr == null ? null : xpathExpr.replace("'", "''");
    }

    /**
     * Builds the XML for the functions of a container.
     */
    static String buildFunctionsXML(FunctionContainer container) {
        // An empty container yields "<functions>\n</functions>"; each function is indented two
        // spaces and followed by a newline.
        StringBuilder sb = new StringBuilder("<functions>\n");

        for (Function input : container.getInputs()) {
            sb.append(input.toXml("  "));
            sb.append('\n');
        }

        sb.append("</functions>");
        return sb.toString();
    }

    /**
     * Parses the XML and hands the root's children to ViewExportImport; on a parse or read error
     * it logs, records an ERROR message on the visitor and returns an empty list, so callers check
     * the visitor rather than the list.
     */
    public static List<Function> buildFunctions(String xml, ViewVisitor visitor) {
        ViewExportImport importer = new ViewExportImport();
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            // put each CDATA section on a new line
            xml = StringUtils.strReplace(xml, "<![CDATA", "\n<![CDATA");

            Document doc = builder.build(new StringReader(xml));
            Element root = doc.getRootElement();
            return importer.loadFunctions(root.getChildren(), visitor);
        } catch (JDOMException | IOException e) {
            String msg = "Could not load functions from XML.";
            logger.warn(msg, e);
            visitor.addMessage(EventMessage.Type.ERROR, msg, e);
        }
        return Collections.emptyList();
    }
}
