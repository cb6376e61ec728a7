/*
 * Answers a line-based text protocol: the first line's prefix selects a request (version, object
 * types, object names, metric tree, data fetch or function evaluation), later lines carry its
 * arguments, and the reply is always a string, either plain text or XML. handleProtocolMessage
 * never throws; every failure becomes an "ERROR: ..." reply. Metadata requests run inside a
 * license scope opened up front, while get-data and functions capture their own authorization.
 * Data results flow through createResponse, which calls createXMLFor recursively, and each element
 * then gets copyAttributes. ViewLogger is installed before function evaluation and always removed
 * afterwards.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.SurveyorAPI;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class MessageProtocol {

    /**
     * Requests are matched with startsWith, so the rest of the first line (used by functions: for
     * options) and any following newline-separated lines are free for arguments.
     */
    private static final String GET_TYPES="get-types:";
    private static final String GET_VERSION="get-version:";
    private static final String GET_OBJECTS="get-objects:";
    private static final String GET_METRICS="get-metrics:";
    private static final String GET_DATA="get-data:";
    private static final String FUNCTIONS="functions:";

    /**
     * Resolves types, objects and metrics by name for get-metrics and get-data, and fetches the
     * data itself.
     */
    SurveyorAPI surveyor = new SurveyorAPI();

    /**
     * Dispatches on the prefix and converts every exception into an "ERROR: " string. A null
     * message is not a metadata request, so it fails on the first startsWith and ends up in the
     * generic handler.
     */
    public String handleProtocolMessage(String messageText)  {
        String responseText;
        try {
            // Only get-types, get-objects and get-metrics capture an authorization here; other
            // requests leave it null and check licensing inside their own branch.
            LicenseExecutionAuthorization metadataAuthorization = requiresMetadataApiExecution(messageText)
                ? LicenseExecutionAuthorization.capture() : null;
            // A try-with-resources resource may be null; the scope is then never opened or closed,
            // which is how non-metadata requests skip it.
            try (LicenseExecutionAuthorization.Scope ignoredMetadataScope =
                     metadataAuthorization == null ? null : metadataAuthorization.openScope()) {
                if (metadataAuthorization != null) {
                    metadataAuthorization.requireCapability(LicenseCapability.VIEW_API_EXECUTE,
                        "Metadata protocol access requires View API execution.");
                }
                DataLayer dl = App.getData();

                if (messageText.startsWith(GET_VERSION)) {
                    StringBuilder sb = new StringBuilder();
                    String nl = "\n";
                    // Replies with three key=value lines, each ending in a newline; the host name
                    // is lowercased.
                    sb.append("host=" + InetAddress.getLocalHost().getHostName().toLowerCase() + nl);
                    sb.append("base_version=" + CurrentVersion.getId() + nl);
                    sb.append("build_version=" + CurrentVersion.getBuildTag() + nl);
                    responseText = sb.toString();
                }
                else if (messageText.startsWith(GET_TYPES)) {
                    StringBuilder sb = new StringBuilder();
                    // Replies with one type path per line, including a trailing newline.
                    for (ObjectType t : dl.getObjectTypes().getAllNodes()) {
                        sb.append(t.getPath()).append("\n");
                    }
                    responseText = sb.toString();
                }
                else if (messageText.startsWith(GET_OBJECTS)) {
                    StringBuilder sb = new StringBuilder();
                    String[] parts = messageText.split("\n");
                    String condition = null;
                    String type = null;

                    for (int i = 1; i < parts.length; i++) {
                        String line = parts[i];
                        if (line.startsWith("type="))
                            type = line.substring("type=".length());
                        else if (line.startsWith("condition="))
                            condition = line.substring("condition=".length());
                    }

                    if (type == null)
                        throw new Exception("get-objects: requires a type");

                    // The type is trimmed for the lookup, but the error message shows it
                    // untrimmed.
                    ObjectType ot = App.getData().getObjectTypes().getByPath(type.trim());
                    if (ot == null)
                        throw new Exception("get-objects:: unknown type " + type);

                    // The two reply formats differ: without a condition every name ends in a
                    // newline ("a\nb\n"), while the filtered list is only joined by newlines
                    // ("a\nb").
                    if (condition == null) {
                        for (String s : dl.getAllNames(ot)) {
                            sb.append(s).append("\n");
                        }
                        responseText = sb.toString();
                    } else {
                        ScriptEngine engine = App.getJSEngine();
                        // The property keys of the top-level objects and the script engine are
                        // handed to DataUtils.filterSystems, which narrows the type's included
                        // objects by the condition.
                        Set<String> propKeys = DataUtils.getPropKeys(dl.getTopLevelObjects(ot));
                        Collection<AnObject> objs = DataUtils.getIncludedObjects(ot);
                        objs = DataUtils.filterSystems(objs, condition, propKeys, engine);
                        for (AnObject o : objs) {
                            if (sb.length() > 0)
                                sb.append("\n");
                            sb.append(o.getName());
                        }
                        responseText = sb.toString();
                    }
                }
                else if (messageText.startsWith(GET_METRICS)) {
                    // The type path must be on the second line; if that line is missing, the array
                    // index exception reaches the outer handler as an ERROR reply.
                    String typePath = messageText.split("\n")[1].trim();
                    ObjectType type = surveyor.getObjectType(typePath);
                    if (type != null) {
                        Metric metrics = dl.getMetrics(type);
                        Document doc = new Document();
                        // The root element describes the type's top metric; every descendant is
                        // then nested beneath it by addMetricToElem, which also adds a short name
                        // to each.
                        Element rootElem = MetricsFile.buildMetricElement(metrics);
                        doc.setRootElement(rootElem);
                        for (Metric child : metrics) {
                            addMetricToElem(child, rootElem);
                        }
                        // The output is indented by one space. On an IOException the stack trace
                        // is printed and whatever was already written to the writer is returned.
                        XMLOutputter xo = new XMLOutputter(" ");
                        xo.setEncoding("UTF-8");
                        StringWriter sw = new StringWriter();
                        try {
                            xo.output(doc, sw);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        responseText = sw.toString();
                    } else {
                        responseText = "ERROR: Unknown type: " + typePath;
                    }
                }
                else if (messageText.startsWith(GET_DATA)) {
                    // get-data always captures and scopes its own authorization. The API
                    // capability is checked first, and metric-level access is checked once the
                    // metric has been resolved.
                    LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization.capture();
                    try (LicenseExecutionAuthorization.Scope ignored = authorization.openScope()) {
                        authorization.requireCapability(LicenseCapability.VIEW_API_EXECUTE,
                            "The get-data protocol requires View API execution.");

                        // Six lines are expected: the prefix, then type, system, metric, start and
                        // end in epoch milliseconds. For example "get-data:\nT\nS\nM\n1000\n2000"
                        // asks for the interval 1000–2000 ms. A missing line or a non-numeric time
                        // throws and is reported through the outer handler.
                        String[] parts = messageText.split("\n");
                        String typeStr = parts[1];
                        String systemStr = parts[2];
                        String metricStr = parts[3];
                        String startStr = parts[4];
                        String endStr = parts[5];

                        AnObject system = surveyor.getObject(systemStr, typeStr);
                        Interval ivl = new Interval(new Date(Long.parseLong(startStr)), new Date(Long.parseLong(endStr)));
                        Metric metric = surveyor.getMetric(metricStr, typeStr);

                        ViewCapabilityPolicy.requireMetricAccess(metric, authorization);

                        try {
                            Data data = surveyor.getData(system, metric, ivl);
                            responseText = createResponse(data, null);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            responseText = e.getMessage();
                        }
                    }
                }
                else if (messageText.startsWith(FUNCTIONS)) {

                    // Options are the rest of the first line, and the expression is everything
                    // after the first newline. For example "functions:debug,sql\nexpr" gives
                    // options "debug,sql". With no newline, indexOf returns -1 and substring
                    // throws, which the outer handler reports.
                    String options = messageText.substring(FUNCTIONS.length(), messageText.indexOf('\n'));
                    String functionExpression = messageText.substring(messageText.indexOf('\n') + 1);

                    try {
                        // Both the View API and View execution capabilities must be present before
                        // any logger is installed or the expression is parsed.
                        LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization.capture();
                        authorization.requireCapability(LicenseCapability.VIEW_API_EXECUTE,
                            "The functions protocol requires View API execution.");
                        authorization.requireCapability(LicenseCapability.VIEW_EXECUTE,
                            "The functions protocol requires View execution.");

                        ViewLogger vl = new ViewLogger();
                        ViewLogger.set(vl);

                        Function f = FunctionUtils.getOuterFunction(functionExpression);

                        // Flags are matched as substrings, so any option text that contains a
                        // keyword turns it on, and a word such as "nodebug" enables debug.
                        if ( options.contains("debug")) { vl.setDebugEnabled(true);}
                        if ( options.contains("data")) { vl.setDataEnabled(true);}
                        if ( options.contains("timing")) { vl.setTimingEnabled(true);}
                        if ( options.contains("trace")) { vl.setTraceEnabled(true);}
                        if ( options.contains("function")) { vl.setFunctionEnabled(true);}
                        if ( options.contains("sql")) { vl.setSqlEnabled(true);}

                        // The context passes the fixed user and the authorization to the function
                        // under a known key. The inline ViewInfo wraps the parsed function so that
                        // the view execution policy can judge it before it runs.
                        Map<String, Object> context = new HashMap<>();
                        context.put("user", "data_service");
                        context.put("__surveyor_license_execution_authorization", authorization);
                        ViewInfo inlineView = new ViewInfo("inline-functions");
                        inlineView.getInputs().add(f);
                        ViewCapabilityPolicy.requireViewExecution(inlineView, context, authorization);
                        // Only the evaluation itself runs inside the authorization scope; the view
                        // policy check above runs outside it.
                        try (LicenseExecutionAuthorization.Scope ignored = authorization.openScope()) {
                            responseText = createResponse(f.evaluate(context, vl), vl);
                        }
                    } catch (LicenseCapabilityException e) {
                        responseText = "ERROR: " + e.getErrorCode() + ": " + e.getMessage();
                    } catch (JDOMException e) {
                        e.printStackTrace();
                        responseText = "ERROR: JDOM: " + e.getMessage();
                    } catch (EvaluationException e) {
                        e.printStackTrace();
                        responseText = "ERROR: EVALUATION: " + e.getMessage();
                    } finally {
                        ViewLogger.remove();
                    }
                }
                else {
                    responseText = "ERROR: Unknown request: " + messageText;
                }
            }
        } catch (LicenseCapabilityException e) {
            responseText = "ERROR: " + e.getErrorCode() + ": " + e.getMessage();
        } catch (Exception e) {
            responseText = "ERROR: " + e.getMessage();
        }

        return responseText;
    }

    /**
     * Package-visible and static so that the metadata check can be decided before anything else
     * runs; null yields false.
     */
    static boolean requiresMetadataApiExecution(String messageText) {
        return messageText != null && (
            messageText.startsWith(GET_TYPES)
                || messageText.startsWith(GET_OBJECTS)
                || messageText.startsWith(GET_METRICS));
    }

    /**
     * Builds the children depth-first. The name attribute is the last '/'-separated segment of the
     * metric path, so "a/b/c" gives "c", and a path without '/' is kept whole because lastIndexOf
     * returns -1.
     */
    private void addMetricToElem(Metric metric,Element parent) {
        Element e = MetricsFile.buildMetricElement(metric);
        String name = e.getAttributeValue("path");
        name = name.substring(name.lastIndexOf('/') + 1);
        e.setAttribute("name", name);
        parent.addContent(e);
        for (Metric child : metric) {
            addMetricToElem(child, e);
        }
    }

    /**
     * With no logger (get-data) or no logged messages, the data element is the document root.
     * Otherwise the root is a response element holding a messages list followed by the data. Any
     * failure while building or writing the document becomes an "ERROR: " string.
     */
    private String createResponse(Data data,ViewLogger vl) {
        try {
            Document doc = new Document();
            Element dataElem = createXMLFor(data);
            List<EventMessage> msgs = null;
            if (vl != null)
                msgs = vl.pollAll();
            if (msgs == null || msgs.isEmpty()) {
                doc.setRootElement(dataElem);
            } else {
                doc.setRootElement(new Element("response"));
                Element msgsElem = new Element("messages");
                doc.getRootElement().addContent(msgsElem);
                for (EventMessage msg : msgs) {
                    Element msgElem = new Element("msg");
                    // The message time is written as epoch milliseconds.
                    msgElem.setAttribute("time", "" + msg.getTime().getTime());
                    msgElem.setAttribute("type", msg.getType().toString());
                    msgElem.setAttribute("text", msg.getMessage());
                    msgsElem.addContent(msgElem);
                }
                Element dataParent = new Element("data");
                doc.getRootElement().addContent(dataParent);
                dataParent.addContent(dataElem);
            }
            XMLOutputter xo = new XMLOutputter(" ");
            xo.setEncoding("UTF-8");
            StringWriter sw = new StringWriter();
            xo.output(doc, sw);
            return sw.toString();
        } catch (Exception e) {
            return "ERROR: " + e.getMessage();
        }
    }

    /**
     * Starts as "unknown" and is renamed by the concrete type. Array is tested first, so its
     * subtypes only add a data-type attribute, and an unrecognised Data subtype stays "unknown"
     * with just its attributes.
     */
    private Element createXMLFor(Data data) {
        Element elem = new Element("unknown");

        if (data instanceof Array) {
            elem.setName("array");
            if (data instanceof SeriesArray)
                elem.setAttribute("data-type", "series-array");
            else if (data instanceof TableArray)
                elem.setAttribute("data-type", "table-array");

            // Array items are converted recursively, so nested arrays become nested array
            // elements, each with its own attributes.
            for (Data item : ((Array) data).getItems()) {
                elem.addContent(createXMLFor(item));
            }
        } else if (data instanceof Series) {
            elem.setName("series");
            StringBuilder sb = null;
            // Each point becomes "millis,value", with points joined by newlines and no trailing
            // newline; for example two points give "1000,1.5\n2000,2.0". An empty series still
            // gets an empty CDATA section.
            for (Iterator it = ((Series) data).iterator(); it.hasNext(); ) {
                DataPoint dp = (DataPoint) it.next();
                String line = "" + dp.getDate().getTime() + "," + dp.getValue();
                if (sb == null)
                    sb = new StringBuilder(line);
                else
                    sb.append("\n" + line);
            }
            if (sb == null) {
                sb = new StringBuilder();
            }
            CDATA cdata = new CDATA(sb.toString());
            elem.addContent(cdata);
        } else if (data instanceof TableData) {
            elem.setName("table");
            TableData table = (TableData) data;
            // Declares one col element per column, with its type taken from the lowercased simple
            // class name, so a Double column gives "double".
            for (int i = 0; i < table.getColumnCount(); i++) {
                Element colElem = new Element("col");
                colElem.setAttribute("name", table.getColumnName(i));
                colElem.setAttribute("type", table.getColumnClass(i).getSimpleName().toLowerCase());
                elem.addContent(colElem);
            }
            StringBuilder sb = new StringBuilder();
            // Cells are written row by row, one per line, each followed by a newline. Short rows
            // are padded with "<null>", and newlines inside strings are escaped as \n so that each
            // cell stays on one line. A row ["a", null] in a two-column table gives "a\n<null>\n".
            for (List row : table.getTableRows()) {
                for (int j = 0; j < table.getColumnCount(); j++) {
                    Object val = j < row.size() ? row.get(j) : null;
                    if (val == null)
                        sb.append("<null>");
                    else if (val instanceof String) {
                        sb.append(val.toString().replace("\n", "\\n"));
                    } else if (val instanceof Date) {
                        // Dates are written as epoch milliseconds, matching series points and the
                        // request attribute.
                        sb.append(((Date) val).getTime());
                    } else
                        sb.append(val.toString());
                    sb.append("\n");
                }
            }
            CDATA cells = new CDATA(sb.toString());
            elem.addContent(cells);
        } else if (data instanceof Text) {
            elem.setName("text");
            Text txt = (Text) data;
            CDATA cd = new CDATA(txt.getText());
            elem.addContent(cd);
        } else if (data instanceof Html) {
            elem.setName("html");
            Html h = (Html) data;
            // Only the body section of the HTML is sent.
            CDATA cd = new CDATA(h.getBodySection());
            elem.addContent(cd);
        }

        // Runs for every element, including nested array items, so each level carries its own
        // name, metric, object and interval.
        copyAttributes(data, elem);
        return elem;
    }

    /**
     * The name is always set. Metric and object are added only when present, rendered by
     * PropertyUtils.toString, and the interval becomes "start,end" in epoch milliseconds.
     */
    private void copyAttributes(Data data, Element root) {
        root.setAttribute("name", data.getName());
        Metric m = data.getMetric();
        AnObject o = data.getObject();
        if (m != null)
            root.setAttribute("metric", PropertyUtils.toString("", 6, m));
        if (o != null)
            root.setAttribute("object", PropertyUtils.toString("", 45, data.getObject()));
        if (data.getInterval() != null)
            root.setAttribute("request", "" + data.getInterval().getStart().getTime() + "," + data.getInterval().getEnd().getTime());
    }

}
