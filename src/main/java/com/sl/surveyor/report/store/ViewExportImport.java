/*
 * Serializes view categories to an XML document and reads such documents back, passing each parsed
 * category and view to a ViewVisitor that collects EventMessages. Export writes categories and
 * views in sorted order and can also gather the groups, enums, intervals and libraries they
 * reference into sets the caller supplies. Import decodes UTF-8 bytes and, when the source version
 * is older than 11.2.0, first rewrites the DOM through migrate. It then walks category, view and
 * nested function elements, building Function trees through FunFactory. An attribute value of
 * "@inline" plus an optional index stands for the text of one of the element's CDATA children.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.App;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.NoSuchPropertyException;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.exceptions.PersistenceException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewExportImport {
	private static final Logger logger = LoggerFactory.getLogger(ViewExportImport.class);
	private static final Comparator<String> versionComp	= new VersionStringComparator();
	
	public static final String VERSION					= "_version";
	
    /**
     * Convenience overload: unloads each view after writing it and collects no referenced objects.
     */
    public void writeAsXMLAndClose(Collection<ViewCategory> cats,
            Writer out) throws IOException {
        writeAsXMLAndClose(cats, out, true, null, null, null, null);
    }

    /**
     * Writes one category element per category with the views' own toXml text inside it. Each
     * non-null set argument receives the objects of its kind that the exported views reference,
     * accumulated across all views. A failure on one view is logged and the loop moves on. The
     * writer is closed in the finally block even on error, so callers must not write to it
     * afterwards.
     */
    public void writeAsXMLAndClose(Collection<ViewCategory> cats,
            Writer out, boolean unload, final Set<AnGroup> refGroups, final Set<PropEnum> enums,
                    Set<IntervalDefinition> intervals, Set<SurveyorLibrary> refLibraries)
                    throws IOException {
		try {
            // The handler is built only when an enum set is given; it adds the PropEnum of each
            // PICK_LIST property, and only when that enum has a name.
            UIUtils.PropertyHandler globalEnumFinder = null;
            if (enums != null) {
                globalEnumFinder = new UIUtils.PropertyHandler() {
                        @Override
                        public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd) {
                            if (pd.getMode() == PropertyMode.PICK_LIST) {
                                PropEnum pe = (PropEnum)pd.getPropertyValue();
                                if (pe != null && pe.getName() != null) {
                                    enums.add(pe);
                                }
                            }
                        }
                    };
            }
            
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			out.write("<views>\n");
			
			// Sorting copies, so neither the caller's collection nor the category's view list is
			// reordered, and export order is stable from run to run.
			List<ViewCategory> sortedCats = new ArrayList<ViewCategory>(cats);
			Collections.sort(sortedCats);
			
			for (ViewCategory vc : sortedCats) {
				// The name is XML-escaped, and %b writes the enabled flag as true or false.
				out.write(String.format("<category name=\"%s\" enabled=\"%b\">\n", StringUtils.escapeXML(vc.getName()), vc.isEnabled()));
				
				List<ViewInfo> sortedViews = new ArrayList<ViewInfo>(vc.getViews());
				Collections.sort(sortedViews);
				
				for (ViewInfo vi : sortedViews) {
					try {
    					// Views whose body is not yet in memory are loaded through App.getViews()
    					// before they are serialized.
    					if (!vi.isLoaded())
    						App.getViews().loadView(vi, false);
    					// The continue also bypasses the unload step below, so such a view stays
    					// in whatever state loading left it.
    					if (vi.toXml() == null)	// sanity-check
    						continue;
    					
                        out.write(vi.toXml());
                        // Each set gathers this view's references; because the same set is shared
                        // by every view, an object referenced by several views appears once.
                        if (refGroups != null)
                            UIUtils.findObjects(12, vi, refGroups, false);
                        if (enums != null) {
                            UIUtils.processView(null, vi, globalEnumFinder);
                        }
                        if (intervals != null)
                            UIUtils.findObjects(4, vi, intervals, false);
                        if (refLibraries != null) {
                            UIUtils.findObjects(28, vi, refLibraries, false);
                            UIUtils.findObjects(30, vi, refLibraries, false);
                        }
                    }
                    catch (Exception ex) {
                        logger.error("Error exporting view: " + vi.getName(), ex);
                    }
					// This runs after the catch, so with unload set a view that failed to export
					// is still unloaded.
					if (unload)
						vi.unload();
				}
				out.write("</category>\n");
			}
			out.write("</views>\n");
		} finally {
			out.close();
		}
	}
	
	/**
	 * Bytes are always decoded as UTF-8. If migration is needed and migrateViews returns null,
	 * which happens on any parse or output failure, a single FATAL message is returned and nothing
	 * is imported. Otherwise the migrated XML text replaces the original reader.
	 */
	public Collection<EventMessage> importViewCategories(String fromVersion, byte[] viewBytes)
	        throws UnsupportedEncodingException {
		Reader viewReader = new InputStreamReader(new ByteArrayInputStream(viewBytes), "UTF-8");
		
		String migrated = null;
		// A fromVersion that the comparator orders before "11.2.0", such as "10.1", triggers
		// migration; "11.2.0" itself does not.
		boolean migrate = new VersionStringComparator().compare(fromVersion, "11.2.0") < 0;
		if (migrate)
			migrated = migrateViews(viewReader);
		
		ViewVisitor visitor = new ImportViewVisitor(App.getViews(), this, false);
		if (migrate) {
			if (migrated == null) {
				visitor.addMessage(EventMessage.Type.FATAL, "Could not migrate views.");
				return visitor.getMessages();
			}
			viewReader = new StringReader(migrated);
		}
		loadViewCategoriesFromReader(viewReader, visitor);
		return visitor.getMessages();
	}

	/**
	 * Parses the whole document first, then treats every child of the root as a category, whatever
	 * its element name. A parse error, or any exception that escapes the loop, adds one FATAL
	 * message and stops processing the remaining categories. A failure inside visit(vc) is only an
	 * ERROR, and loading continues.
	 */
	public void loadViewCategoriesFromReader(Reader in, ViewVisitor visitor) {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities in imported XML
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        try {
            Document doc = builder.build(in);
            Element root = doc.getRootElement();
            for (Element catElem : (List<Element>) root.getChildren()) {
                String catName = "no-name";
                boolean enabled = true;
                // With no attributes the category keeps the name "no-name" and stays enabled. With
                // attributes but no name, the first attribute's value is used instead: <category
                // title="Sales"> imports as "Sales" together with an ERROR message.
                if (catElem.getAttributes().isEmpty()) {
                    String msg = "<category> has no 'name' attribute.";
                    logger.warn(msg);
                    visitor.addMessage(EventMessage.Type.ERROR, msg);
                }
                else {
                    String nameVal = catElem.getAttributeValue("name");
                    if (nameVal != null) {
                        catName = nameVal;
                    }
                    else {
                        Attribute useInstead = (Attribute)catElem.getAttributes().get(0);
                        catName = useInstead.getValue();
                        String msg = "category has no 'name' attribute. Using "
                                + useInstead.getName() + "=" + catName;
                        logger.warn(msg);
                        visitor.addMessage(EventMessage.Type.ERROR, msg);
                    }

                    // Only a case-insensitive "false" disables the category; a missing attribute
                    // or any other value leaves it enabled.
                    if ("false".equalsIgnoreCase(catElem.getAttributeValue("enabled"))) {
                        enabled = false;
                    }
                }
                ViewCategory vc = new ViewCategory(catName, enabled);
                if (logger.isTraceEnabled())
                    logger.trace("Loading view category " + vc.getName());
                try {
                    visitor.visit(vc);
                }
                catch (Exception e) {
                    String msg = "Problem importing category: " + e.getMessage();
                    logger.warn(msg);
                    visitor.addMessage(EventMessage.Type.ERROR, msg, e);
                }
                // Views are loaded into vc even when visiting the category itself failed.
                loadViews(catElem, vc, visitor);

            }
        }
        catch (Exception e) {
            String msg =  "Problem loading views.";
            logger.warn(msg, e);
            visitor.addMessage(EventMessage.Type.FATAL, msg, e);
        }
	}

	/**
	 * Treats each child of the category element as a view and reports each view's problems as
	 * messages instead of aborting. A view without a name is skipped with two ERROR messages.
	 */
	private void loadViews(Element catElem, ViewCategory vc, ViewVisitor visitor) {
        for (Element viewElem : (List<Element>) catElem.getChildren()) {
            if (viewElem.getAttribute("name") == null) {
                String msg = "In '" + vc.getName() + "' category, view has no 'name' attribute.";
                visitor.addMessage(EventMessage.Type.ERROR, msg);
                visitor.addMessage(EventMessage.Type.ERROR, "The view has not been loaded.");
                continue;
            }
            ViewInfo vi = new ViewInfo();
            vi.setName(viewElem.getAttributeValue("name"));
            if (logger.isTraceEnabled())
                logger.trace("Loading view " + vi.getName());
            // last-modified is read as epoch milliseconds. A non-numeric value throws out of this
            // loop, and the caller's outer catch reports that as FATAL.
            if (viewElem.getAttribute("last-modified") != null)
                vi.setLastModified(
                        new Date(Long.parseLong(viewElem.getAttributeValue("last-modified"))));
            // Unlike the category check, this comparison is case-sensitive, so "FALSE" leaves the
            // view enabled.
            vi.setEnabled(!"false".equals(viewElem.getAttributeValue("enabled")));

            // The description attribute, whether literal text or an inline CDATA reference, takes
            // precedence over description-file.
            List<String> cDatas = extractCDatas(viewElem);
            Attribute descAttribute = viewElem.getAttribute("description");
            Attribute descFileAttribute = viewElem.getAttribute("description-file");
            if (descAttribute != null) {
                if (descAttribute.getValue().startsWith("@inline")) {
                    String cData = getInlineValue(cDatas, descAttribute.getValue());
                    vi.setDescription(cData);
                } else {
                    vi.setDescription(descAttribute.getValue());
                }
            } else if (descFileAttribute != null) {
                String descFileName = descFileAttribute.getValue();
                // The path is resolved against App.getReportsDir() after '/' is converted to the
                // platform separator. A path containing ".." is rejected by the throw below, which
                // lands in the generic catch.
                descFileName = StringUtils.strReplace(descFileName, "/", File.separator);
                try {
                    // to prevent a relative file path that contains '..' from escaping out of the reports folder
                    if (descFileName.indexOf("..") > -1) {
                        throw new Exception("'..' is prohibited in file paths.");
                    }
                    File descFile = new File(App.getReportsDir(), descFileName);
                    String desc = FileUtils.loadFromFile(descFile);
                    vi.setDescription(desc);
                } catch (FileNotFoundException fnf) {
                    String msg = "The description-file '" + descFileName
                            + "' for view '" + vi.getName()
                            + "' could not be found.";
                    vi.setDescription("<img src='images/warn.gif'/>&nbsp;" + msg);
                    visitor.addMessage(EventMessage.Type.WARN, msg);
                } catch (Exception e) {
                    String msg = "The description-file '" + descFileName
                            + "' for view '" + vi.getName()
                            + "' could not be loaded: " + e.getMessage();
                    visitor.addMessage(EventMessage.Type.WARN, msg);
                    vi.setDescription("<img src='images/warn.gif'/>&nbsp;" + msg);
                }
            }

            // The raw element is handed to the visitor together with the view and its category.
            // Both catch branches report identically as ERROR, and the loop continues with the
            // next view.
            try {
                visitor.visit(vi, vc, viewElem);
            } catch (PersistenceException e) {
                String msg = "Problem importing " + vi.getName() + "(" + vi.getCategory().getName() + "): "
                        + e.getMessage();
                logger.warn(msg);
                visitor.addMessage(EventMessage.Type.ERROR, msg, e);
            } catch (Exception e) {
                String msg = "Problem importing " + vi.getName() + "(" + vi.getCategory().getName() + "): "
                        + e.getMessage();
                logger.warn(msg);
                visitor.addMessage(EventMessage.Type.ERROR, msg, e);
            }
        }
    }

    /**
     * Builds the function list from the element's children. If any function is invalid, no body is
     * set, so the returned isLoaded value tells the caller whether a body was attached.
     */
    public boolean loadView(ViewInfo vi, Element viewElem, ViewVisitor visitor) {
        List<Function> functions = loadFunctions(viewElem.getChildren(), visitor);
        if (functions == null)
            logger.warn("Could not load view '" + vi.getName() + "')");
        else
            vi.setViewBody(new ViewBody(functions));
        
        return vi.isLoaded();
    }

    /**
     * Turns an InvalidFunctionException raised anywhere in the tree into one ERROR message and a
     * null result. A single bad function, however deeply nested, therefore discards the whole
     * list.
     */
    List<Function> loadFunctions(List<Element> funcElems, ViewVisitor visitor) {
        try {
            return loadFunctionsInternal(funcElems, visitor);
        } catch (InvalidFunctionException e) {
            String msg = String.format("Function '%s' has invalid property %s='%s'",
                    e.getFunc(), e.getPropName(), e.getValue());
            logger.warn(msg);
            visitor.addMessage(EventMessage.Type.ERROR, msg);
            return null;
        }
    }
    
    /**
     * Keeps the document order of the elements; the list is pre-sized to the element count.
     */
    private List<Function> loadFunctionsInternal(List<Element> funcElems, ViewVisitor visitor)
            throws InvalidFunctionException {
        List<Function> functions = new ArrayList<Function>(funcElems.size());
        for (Element funcElem : funcElems)
            functions.add(loadFunction(funcElem, visitor));
        return functions;
    }

    Function loadFunction(Element funcElem, ViewVisitor visitor) throws InvalidFunctionException {
        if (logger.isTraceEnabled()) {
            logger.trace("funcElem = " + funcElem.getName());
            if (funcElem.getName().equals("chart"))
                logger.trace("Chart name is " + funcElem.getAttribute("title"));
        }

    	List<Function> inputs = loadFunctionsInternal(funcElem.getChildren(), visitor);
    	List<String> cDatas = extractCDatas(funcElem);

    	String name = funcElem.getName();
    	String props[] = new String[funcElem.getAttributes().size()];
    	for (int i = 0; i < props.length; i++) {
    		Attribute attr = (Attribute)funcElem.getAttributes().get(i);
    		if (attr.getValue().startsWith("@inline")) {
    			props[i] = attr.getName() + "=" + getInlineValue(cDatas, attr.getValue());
    		}
    		else if (attr.getValue().startsWith("prompt:@inline")) {
    			// substring(7) removes the seven-character "prompt:" so getInlineValue receives
    			// the "@inline…" marker, and the prefix is then added back in front of the
    			// resolved text.
    			props[i] = attr.getName() + "=prompt:" + getInlineValue(cDatas, attr.getValue().substring(7));
    		}
    		else {
    			props[i] = attr.getName() + "=" + attr.getValue();
    		}
    	}
    	
    	try {
    	    // The visitor's message list is passed to the factory as well. On a null result, the
    	    // thrown exception carries empty property name and value, so loadFunctions adds a
    	    // second ERROR reading "has invalid property =''".
    	    Function ret = FunFactory.getFunction(name, inputs, props, visitor.getMessages());
    	    if (ret == null) {
    	        String msg = "Cannot find function with name= " + name;
    	        logger.warn(msg);
                visitor.addMessage(EventMessage.Type.ERROR, msg);
                throw new InvalidFunctionException(name, "", "");
    	    }
            return ret;
    	}
        catch (NoSuchPropertyException e) {
            throw new InvalidFunctionException(name, e.getName(), e.getValue());
        }
    }

	/**
	 * Extracts all of the CDATA children from elem.
	 * 
	 * @param elem the element from which to extract CDATAs.
	 * @return a List of all of elem's CDATA children.
	 */
    private List<String> extractCDatas(Element elem) {
    	// Only direct CDATA children are collected, in document order, and each is trimmed, so
    	// surrounding whitespace in inline text is lost. A CDATA's position in this list is the
    	// index that "@inline<n>" refers to.
    	List<String> cDatas = new ArrayList<String>();
		for (Object o : elem.getContent()) {
			if (o instanceof CDATA) {
				String cdataText = ((CDATA)o).getText().trim();
				if (cdataText.equals("__empty__"))	// load serialized empty string ("") as really empty string
					cdataText = "";
				cDatas.add(cdataText);
			}
		}
		return cDatas;
	}
	
	/**
	 * Gets the CDATA (contained in datas) associated with inlineMarker.
	 * 
	 * @param datas the full list of available CDATAs as returned by extractCDatas().
	 * @param inlineMarker the property value from the String representation
	 * of a function (as generated by serialization).
     * 
	 * @return the CDATA associated with inlineMarker.
	 */
	private String getInlineValue(List<String> datas, String inlineMarker) {
		// Any marker resolves to "" when the element has no CDATA.
		if (datas == null || datas.size() == 0)
			return "";
		
		String inlineIndexString = inlineMarker.substring("@inline".length());
		// For example, "@inline2" with three CDATAs returns the third, and "@inline5" with three
		// returns "". A suffix that is not a number throws NumberFormatException.
		int inlineIndex = (inlineIndexString.equals("") ? 0 : Integer.parseInt(inlineIndexString));	// if no inline index is provided, assume it's zero
		String ret = "";
		if (inlineIndex < datas.size())
			ret = datas.get(inlineIndex).replace("]]&gt;", "]]>");	// as escaped by ViewInfo.toXml and SimpleFunction.toXml
		return ret;
	}
	
	/**
	 * Byte-level wrapper that decodes UTF-8, migrates, and re-encodes. Any failure is logged and
	 * null is returned; a null result from the Reader variant fails at getBytes and is caught here
	 * as well.
	 */
	public byte[] migrateViews(byte[] viewsBytes) {
		byte[] ret = null;
		try {
			Reader viewReader = new InputStreamReader(new ByteArrayInputStream(viewsBytes), "UTF-8");
			String result = migrateViews(viewReader);			
			ret = result.getBytes("UTF-8");
		} catch (Exception e) {
			logger.error("Could not migrate views", e);
		}
		return ret;
	}
	
	/**
	 * Walks root, then categories, then views, and hands each top-level function element to
	 * migrate, which recurses further. The document is re-serialized with two-space indentation
	 * and newlines. Returns null on any failure.
	 */
	private String migrateViews(Reader isr) {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities in imported XML
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		String ret = null;
		try {
			Document doc = builder.build(isr);
			
			Element root = doc.getRootElement();
			for (Element catElem : (List<Element>) root.getChildren()) {
				for (Element viewElem : (List<Element>) catElem.getChildren()) {
					migrateViewElem(viewElem);
				}
			}
			
    		XMLOutputter out	= new XMLOutputter("  ", true);
    		out.setEncoding("UTF-8");
			StringWriter outW = new StringWriter(); 
			out.output(doc, outW);
			ret = outW.toString();
		} catch (Exception e) {
			logger.error("Could not migrate views", e);
		}
		return ret;
	}
	
	/**
	 * Only the direct function children are visited here, since migrate descends into nested
	 * functions itself.
	 */
	public void migrateViewElem(Element viewElem) {
		for (Element func : (List<Element>) viewElem.getChildren()) {
			migrate(func);
		}
	}
	
	/**
	 * Applies a fixed sequence of rewrites to one function element and then recurses into its
	 * child elements. The order matters: the data-function block sets object-type before the
	 * storage-module check further down can override it, and the unique and request-variables
	 * renames handle "systems" before "system".
	 */
	private void migrate(Element funcElem) {
		final String funcName = funcElem.getName();
		
		String dataFunctions[] = { "get-data", "get-group-data", "get-instance-data", 
				"get-sql-data", "get-object-data", "get-spreadsheet-data" };
		Set<String> dataFunctionSet = new HashSet<String>(Arrays.asList(dataFunctions));
		String scriptingFunctions[] = { "table-layout", "table-style", "table-join", "scripting" };
		Set<String> scriptingFunctionSet = new HashSet<String>(Arrays.asList(scriptingFunctions));
		
		// Chooses the object type ot and the attribute that holds the metric. get-object-data
		// keeps its existing object-type, falling back to "/system" without writing it back.
		// get-instance-data and the generic data functions choose "/storage_array" when the metric
		// mentions the storage module, else "/system". get-spreadsheet-data always uses "/system".
		if (dataFunctionSet.contains(funcName)) {
			final String ot;
			String metricAttrName;
			if (funcName.equals("get-object-data")) {
				metricAttrName = "object-metric";
				String funcOT = funcElem.getAttributeValue("object-type");
				if (funcOT != null)
					ot = funcOT;
				else
					ot = "/system";
			}
			else if (funcName.equals("get-instance-data")) {
				metricAttrName = "instance-metric";
				String metricAttrValue = funcElem.getAttributeValue(metricAttrName);
				if (metricAttrValue != null && metricAttrValue.contains("/TeamQuest Storage"))
					ot = "/storage_array";
				else
					ot = "/system";
				funcElem.setAttribute("object-type", ot);
			}
			else if (funcName.equals("get-spreadsheet-data")) {
				ot = "/system";
				funcElem.setAttribute("object-type", ot);
				
				String sheetType = funcElem.getAttributeValue("sheet-type");
				if (sheetType != null && sheetType.equals("multi-system"))
					funcElem.setAttribute("sheet-type", "multi-object");
				
				// This attribute name makes the metric lookup below find nothing unless an element
				// carries that exact attribute, so spreadsheet metrics are left unchanged.
				metricAttrName = "_____no-such-metric_______";
			}
			else {
				metricAttrName = "metric";
				String metricAttrValue = funcElem.getAttributeValue(metricAttrName);
				if (metricAttrValue != null && metricAttrValue.contains("/TeamQuest Storage"))
					ot = "/storage_array";
				else
					ot = "/system";
				funcElem.setAttribute("object-type", ot);
				
				// Renames systems to names and keeps the value unchanged.
				if (funcName.equals("get-group-data")) {
					String systemsVal = funcElem.getAttributeValue("systems");
					if (systemsVal != null) {
						funcElem.removeAttribute("systems");
						funcElem.setAttribute("names", systemsVal);
					}
				}
			}
			
			// moduleParts fills as a side effect while metricMigrator runs. The anonymous class
			// reads ot and funcName, which is why both are final.
			final Collection<String> moduleParts = new HashSet<String>();
			PropertyMigrator metricMigrator = new PropertyMigrator() {				
				@Override
				String migrateObject(String value) {
					String ret = null;
					if (funcName.equals("get-object-data") && !"/system".equals(ot)) {
						if (value.startsWith("/objects/")) {
							value = value.substring("/objects".concat(ot).concat("/metrics").length());
							ret = ot + ":" + value;
						}
						else {
							ret = ot + ":" + value;
						}
					}
					else {
						if ("Unspecified".equalsIgnoreCase(value))
							ret = value;
						else {
							moduleParts.add(getModulePartFrom(value));
							String metric = getMetricPartFrom(value);
							ret = ot + ":" + metric;
						}
					}
					return ret;
				}
			};
			
			// Going through PropertyMigrator.migrate means prompt:, enum: lists and enum-type:
			// values are all handled here too.
			String metric = funcElem.getAttributeValue(metricAttrName);
			if (metric != null)
				funcElem.setAttribute(metricAttrName, metricMigrator.migrate(metric));
			
			// "global" never counts. The module attribute is set only when exactly one distinct
			// module remains; an enum list spanning two modules leaves it unset.
			moduleParts.remove("global");
			if (moduleParts.size() == 1)
				funcElem.setAttribute("module", moduleParts.iterator().next());
			
			// system is replaced by object, with "/system:" added before each value. For example,
			// system="hostA" becomes object="/system:hostA", and "prompt:hostA" becomes
			// "prompt:/system:hostA".
			String system = funcElem.getAttributeValue("system");
			if (system != null) {
				funcElem.removeAttribute("system");
				funcElem.setAttribute("object", new PropertyMigrator() {					
					@Override
					String migrateObject(String singleObject) {
						return "/system:" + singleObject;
					}
				}.migrate(system));
			}

		}
		
		// An object-type that starts with "enum:" is dropped. Otherwise each comma-separated entry
		// in objects gets the type as a prefix, so type "/disk" with objects "a,b" gives
		// "/disk:a,/disk:b", while "$iterator" stays as it is.
		if (funcName.equals("get-object-data") || funcName.equals("in")) {
			String type = funcElem.getAttributeValue("object-type");
			if (type != null) {	             
                 if (type.startsWith("enum:")) {
                     funcElem.removeAttribute("object-type"); 
                 } 
                 else {
                       String objects = funcElem.getAttributeValue("objects");
                       if (objects != null && type != null) {
                           final String otVal = type;
                           PropertyMigrator pm = new PropertyMigrator() {                                
                               @Override
                               String migrateObject(String value) {
                                   if (value.equals("$iterator"))
                                       return value;
                                   StringBuilder ret = null;
                                   // Empty segments are skipped only until the first non-empty
                                   // one. For example, ",a,,b" gives "/disk:a,/disk:,/disk:b".
                                   for (String obj : value.split(",")) {
                                       if (ret != null) {
                                           ret.append("," + otVal + ":" + obj);
                                       }
                                       else if (obj.length() > 0) {
                                           ret = new StringBuilder(otVal).append(":").append(obj);
                                       }
                                   }
                                   return ret == null ? null : ret.toString();
                               }
                           };
                           funcElem.setAttribute("objects", pm.migrate(objects));
                       }
                   }               
			}			
		}
		
		// Adds the "/system" default only when no object-type is present.
		if (funcName.equals("summarize-series") || funcName.equals("common-intervals")) {
			if (funcElem.getAttribute("object-type") == null) {
				funcElem.setAttribute("object-type", "/system");
			}
		}
		
		// Runs after every earlier object-type decision, so a module attribute naming the storage
		// module always wins.
		if ("TeamQuest Storage".equals(funcElem.getAttributeValue("module"))) {
			funcElem.setAttribute("object-type", "/storage_array");
		}
				
		// For example, "system,systems" becomes "object,names".
		String unique = funcElem.getAttributeValue("unique");
		if (unique != null) {
			unique = unique.replaceAll("systems", "names"); // need to do this first b/c "systems" contains "system"
			unique = unique.replaceAll("system", "object");
			funcElem.setAttribute("unique", unique);
		}
		
		String variables = funcElem.getAttributeValue("request-variables");
		if (variables != null) {
			variables = variables.replaceAll("systems", "names"); // need to do this first b/c "systems" contains "system"
			variables = variables.replaceAll("system", "object");
			funcElem.setAttribute("request-variables", variables);
		}
		
		// This attribute has no "systems" step, so "systems" ends up as "objects".
		String _variables = funcElem.getAttributeValue("_variables");
		if (_variables != null) {
			_variables = _variables.replaceAll("system", "object");
			funcElem.setAttribute("_variables", _variables);
		}
		
		// A prompt: prefix is stripped, leaving the bare condition value, and enum: or enum-type:
		// conditions are removed entirely.
		if (funcElem.getName().equals("get-data") || funcElem.getName().equals("get-instance-data")) {
			String condition = funcElem.getAttributeValue("condition");			
			if (condition != null) {
				if (condition.startsWith("prompt:")) {
					condition = condition.substring(7);
					funcElem.setAttribute("condition", condition);
				} else
				if (condition.startsWith("enum:") || condition.startsWith("enum-type:")) {
					funcElem.removeAttribute("condition");
				}
			}
		}
		
		// Unlike extractCDatas, these CDATA nodes are neither trimmed nor mapped from "__empty__".
		// They are held so that inline scripts can be rewritten in place, indexed in document
		// order.
		List<CDATA> cdatas = null;
		cdatas = new ArrayList<CDATA>();
		for (Object content : funcElem.getContent()) {
			if (content instanceof CDATA) {
				cdatas.add((CDATA)content);
			}
		}
		// For non-scripting functions, an -execution attribute only has its inline CDATA
		// rewritten. Other attributes have "$system" replaced in their own text, or else their
		// inline CDATA rewritten. A single-digit marker picks that CDATA; any other "@inline" form
		// rewrites the first.
		if (!scriptingFunctionSet.contains(funcElem.getName()))
		for (Attribute attribute : (List<Attribute>) funcElem.getAttributes()) {
			if (attribute.getName().endsWith("-execution")) {
				if (attribute.getValue().matches("@inline\\d")) {
					Integer item = Integer.parseInt(attribute.getValue().substring("@inline".length()));
					cdatas.get(item).setText(replaceSystem(cdatas.get(item).getText()));
				} else
				if (attribute.getValue().startsWith("@inline")) {
					cdatas.get(0).setText(replaceSystem(cdatas.get(0).getText()));
				}
			} else {
				// replace plain system with reference to object.topLevel
				if (attribute.getValue().contains("$system")) {
					// The numbered form goes first, turning "$system3" into "$object3.topLevel";
					// the bare pattern would otherwise also match its prefix.
					attribute.setValue(attribute.getValue().replaceAll("\\$system([0-9]+)", "\\$object$1.topLevel"));
					attribute.setValue(attribute.getValue().replaceAll("\\$system", "\\$object.topLevel"));
				}
				else if (attribute.getValue().matches("@inline\\d")) {
					Integer item = Integer.parseInt(attribute.getValue().substring("@inline".length()));
					cdatas.get(item).setText(replaceSystem(cdatas.get(item).getText()));
				} 
				else if (attribute.getValue().startsWith("@inline")) {
					cdatas.get(0).setText(replaceSystem(cdatas.get(0).getText()));
				}
			}
		}
		// Scripting functions keep their attribute text as it is, and only referenced inline CDATA
		// is rewritten. A CDATA referenced by several attributes is rewritten once per reference.
		if (scriptingFunctionSet.contains(funcElem.getName())) {
			for (Attribute attribute : (List<Attribute>) funcElem.getAttributes()) {
				// for table-join only the -execution attributes are processed
				if (!funcElem.getName().equals("table-join") || attribute.getName().endsWith("-execution"))
				if (attribute.getValue().matches("@inline\\d")) {
					Integer item = Integer.parseInt(attribute.getValue().substring("@inline".length()));
					cdatas.get(item).setText(replaceSystem(cdatas.get(item).getText()));
				} 
				else if (attribute.getValue().startsWith("@inline")) {
					cdatas.get(0).setText(replaceSystem(cdatas.get(0).getText()));
				}
			}
		}

		// The "//" path is evaluated from the document root, so a model-export anywhere in the
		// document keeps "systems". An XPath error is printed, and the attribute is left
		// unchanged.
		if (funcName.equals("loop") && "systems".equals(funcElem.getAttributeValue("over"))) {
			try {
			if (new JDOMXPath("//model-export").selectSingleNode(funcElem) == null)
				funcElem.setAttribute("over", "all objects");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Same system-to-object rename, but "$iterator" gets no "/system:" prefix.
		if (funcName.equals("model-export")) {
			String sys = funcElem.getAttributeValue("system");
			if (sys != null) {
				funcElem.removeAttribute("system");
				if (!sys.equals("$iterator"))
					sys = "/system:" + sys;
				funcElem.setAttribute("object", sys);
			}
		}

		// An absent recurse becomes "false", "true" is removed, and any other value stays.
		if (funcName.equals("get-group-data")) {
			String recurse = funcElem.getAttributeValue("recurse");
			if (recurse == null) {
				funcElem.setAttribute("recurse", "false");
			}
			else
			if (recurse.equals("true")) {
				funcElem.removeAttribute("recurse");
			}
		}

		// Applies the same recurse rule to "in" elements whose type begins with "group".
		if (funcName.equals("in")) {
			String type = funcElem.getAttributeValue("type");
			if (type != null)
			if (type.startsWith("group")) {
				String recurse = funcElem.getAttributeValue("recurse");
				if (recurse == null) {
					funcElem.setAttribute("recurse", "false");
				}
				else
				if (recurse.equals("true")) {
					funcElem.removeAttribute("recurse");
				}
			}
		}

		// An if element with no engine-type gets "javascript".
		if (funcName.equals("if")) {
			String engine = funcElem.getAttributeValue("engine-type");
			if (engine == null) {
				funcElem.setAttribute("engine-type", "javascript");
			}
		}

		// Recursion comes last, so every child is migrated after all of its parent's rewrites.
		for (Element child : (List<Element>) funcElem.getChildren()) {
			migrate(child);
		}
	}
	
	/**
	 * Rewrites script text in order. "$system" becomes "$object", and ".system" followed by '.',
	 * whitespace or '$' becomes ".topLevel". "\"system\"" becomes "\"object\"", and "[ system :"
	 * becomes "[object:". A non-word character plus "system" before '.' or '[' becomes "object".
	 * For example, "x = system.name" becomes "x = object.name".
	 */
	private String replaceSystem(String text) {
		return text
				.replaceAll("\\$system", "\\$object")				
				.replaceAll("\\.system([\\.\\s$])", ".topLevel$1")
				.replaceAll("\"system\"", "\"object\"")
				.replaceAll("\\[\\s*system\\s*\\:", "[object:")
				.replaceAll("(\\W)system([\\.\\[])", "$1object$2");
	}
	
	
	
	/**
	 * The template splits the work: migrate handles the prompt:, enum: and enum-type: syntax,
	 * doMigrate passes through null, empty and "$iterator", and subclasses rewrite one plain
	 * value.
	 */
	abstract class PropertyMigrator {
		abstract String migrateObject(String value);
		
		public String migrate(String attr) {
			String ret = null;
			if (attr.startsWith("prompt:")) {
				ret = "prompt:" + doMigrate(attr.substring(7));
			}
			else if (attr.startsWith("enum:")) {
				StringBuilder sb = new StringBuilder("enum:");
				attr = attr.substring("enum:".length());
				String split[] = attr.split(",");
				
				int migratedCount = 0;
				List<String> migratedValues = new ArrayList<String>();
				for (int i = 0; i < split.length; i++) {
					String enumItem = split[i];
					String suffix = "";
					if (enumItem.endsWith("*")) {
						suffix = "*";
						enumItem = enumItem.substring(0, enumItem.length() - 1);
					}
					String enumParts[] = enumItem.split("=");
					String migratedValue = doMigrate(enumParts[0]);
					if (!migratedValues.contains(migratedValue)) {
						if (migratedCount > 0)
							sb.append(",");
						if (enumParts.length == 1)
							sb.append(migratedValue);
						else
							sb.append(migratedValue).append("=").append(enumParts[1]);
						sb.append(suffix);
						migratedValues.add(migratedValue);
						migratedCount++;
					}
				}
				ret = sb.toString();
			}
			else if (attr.startsWith("enum-type:")) {
				ret = attr;
			}
			else {
				ret = doMigrate(attr);	
			}
			return ret;
		}
		
		private String doMigrate(String value) {
			if (value == null)
				return null;
			if (value.length() == 0)
				return value;
			if (value.equals("$iterator"))
				return value;
			return migrateObject(value);
		}
	}
	
	/**
	 * Returns the text between the first character and the second '/', so "/cpu/util" gives "cpu".
	 * Without a second '/', indexOf returns -1 and substring throws.
	 */
	public static String getModulePartFrom(String metricPath27x) {
		return metricPath27x.substring(1, metricPath27x.indexOf('/', 1));
	}
	
	/**
	 * Returns everything from the second '/' on, so "/cpu/util" gives "/util".
	 */
	public static String getMetricPartFrom(String metricPath27x) {
		return metricPath27x.substring(metricPath27x.indexOf('/', 1));
	}
	
	/**
	 * Mutates the map in place. object_type becomes object-type, defaulting to "/system", and
	 * system becomes object with the type prefix. A metric without ':' is prefixed with the type,
	 * and its module segment is removed when it starts with a known "/module/" or "/global/". With
	 * the default type, "/global/x" gives "/system:/x", while "/other/x" gives "/system:/other/x".
	 */
	public static void migrateLaunchInContextParams(Map<String, String> params) {
		logger.trace("params before migration {}", SafeLogUtils.describeKeys(params));
	
		String ot = "/system";
		String otParam = params.remove("object_type");
		if (otParam != null)
			ot = otParam;
		params.put("object-type", ot);
	
		String system = params.remove("system");
		if (system != null)
			params.put("object", ot + ":" + system);
	
		// A value taken from system already contains ':', so it is not prefixed again. When both
		// system and object are given, system overwrites object.
		if (params.get("object") != null && !params.get("object").contains(":")) {
			String objectStr = params.remove("object");
			params.put("object", ot + ":" + objectStr);
		}
				
		String metric = params.get("metric");
		if (metric != null && !metric.contains(":")) {
			Set<String> moduleNames = new HashSet<String>();
			for (Module m : App.getData().getModules().values()) {
				moduleNames.add("/" + m.getName() + "/");
			}
			moduleNames.add("/global/");
			boolean found = false;
			for (String moduleName : moduleNames) {
				if (metric.startsWith(moduleName)) {
					found = true;
					break;
				}				
			}
			if (found) {
				String metricPath = getMetricPartFrom(metric);
				params.put("metric", ot + ":" + metricPath);
			}
			else
				params.put("metric", ot + ":" + metric);
		}
		logger.trace("params after migration {}", SafeLogUtils.describeKeys(params));
	}
}
