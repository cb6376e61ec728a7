/*
 * Runs a saved view for publishing and turns its HTML into a standalone page. getOutputHTML turns
 * the caller's string-valued input map into a typed evaluation context and rejects requests that
 * leave required view properties unset. It then submits the view as a batch job and waits for an
 * Html result, which getOutputText assembles into a full document with the application's
 * stylesheets. Configuration, views and the execution manager all come from App, and
 * App.getConfig() must be non-null before either method runs.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class Publisher {
    private static final Logger logger = Logger.getLogger(com.sl.surveyor.publisher.Publisher.class);
    
    public static final int MAX_INPUT_LENGTH = 1024;

    public static final String INPUT_STRING_TOO_LONG
            = "The combined input string is too long.";

    public static final String DUPLICATE_INPUT_ERROR_MESSAGE
            = "Those inputs already exist for another destination and they should be unique. Ensure the inputs are unique or update the other instance.";

    public Html getOutputHTML(Map<String, Object> valMap, Date baseDate) {
        // valMap maps property ids to String values, plus control keys: viewId,
        // output-type-format, output-report-option, group-filter@<id> and summ_type@<id>.
        Integer viewId = (Integer) valMap.get("viewId");

        if (App.getConfig() == null) {
            throw new IllegalStateException("Error: Surveyor has not been configured.");
        }
        ViewInfo view = App.getViews().getViewWithCategory(viewId);
        if (view == null) {
            throw new RuntimeException("Error: Surveyor view with ID " + viewId + " cannot be found.");
        }
        App.getViews().loadView(view);
        Map<String, Object> evalContext = new HashMap<String, Object>();
        //add the default chart image quality
        evalContext.put("chart-image-quality", App.getConfig().getChartImageQuality().toString());
        if (valMap.containsKey("output-type-format")) {
            evalContext.put("output-type-format", valMap.get("output-type-format"));
        }
        if (valMap.containsKey("output-report-option")) {
            evalContext.put("output-report-option", valMap.get("output-report-option"));
        }
        // requiredCopy shrinks as each input is satisfied, and whatever remains afterwards is
        // reported as missing; removals go to the copy so the collection being iterated is never
        // modified.
        Collection<PropertyDef> requiredProps = FunctionUtils.getRuntimeProps(view, new HashMap<String, String>());
        Collection<PropertyDef> requiredCopy = new ArrayList<>(requiredProps);
        for (PropertyDef p : requiredProps) {
            String name = p.getId();
            String propVal = (String) valMap.get(name);
            if (p.getType() == PropertyDef.TYPE_OPTIONS) {
                if (propVal != null) {
                    // Options arrive comma-joined: a,b becomes the array [a, b].
                    String[] propVals = propVal.split(",");
                    if (propVals != null && propVals.length > 0) {
                        evalContext.put(name, propVals);
                        requiredCopy.remove(p);
                    }
                }
                continue;
            }

            if (p.getType() == PropertyDef.TYPE_OBJECT) {
                if (propVal != null) {
                    AnObject system = (AnObject) PropertyUtils.toObject(name, p.getType(), propVal, true);
                    if (system != null) {
                        // The group comes, in order of preference, from a group-filter@<id> entry,
                        // from the property's own group setting, or from the all-objects group for
                        // the system's type.
                        String groupName = (String) valMap.get("group-filter@" + name);
                        AnObject group = null;
                        if (groupName != null) {
                            group = (AnObject) PropertyUtils.toObject("", 12, groupName, true);
                        } else {
                            PropertyDef groupPd = p.getFunction().getProperty("group");
                            if (groupPd != null) {
                                group = (AnObject) groupPd.getPropertyValue();
                            }
                        }
                        if (group == null) {
                            group = PreviewWindow.getAllObjectsGroup(system.getType());
                        }
                        // Parent and group-filter are set on the copy, not on the object toObject
                        // returned.
                        system = system.copy();
                        system.setParent(group);
                        system.setAttribute("group-filter", group);
                        evalContext.put(name, system);
                    }
                    requiredCopy.remove(p);
                    evalContext.put(name, system);
                }
                continue;
            }

            // Every type other than options, object and the two metric types is converted directly
            // and needs no companion keys.
            if (p.getType() != PropertyDef.TYPE_METRIC && p.getType() != PropertyDef.TYPE_INSTANCE_METRIC) {
                if (propVal != null) {
                    Object objval = PropertyUtils.toObject(name, p.getType(), propVal, true);
                    evalContext.put(name, objval);
                    requiredCopy.remove(p);
                }
                continue;
            }

            // Metric inputs may carry a companion summ_type@<id> entry, which is removed from
            // valMap, so the caller's map loses it too.
            if (propVal != null) {
                Object objval = PropertyUtils.toObject(name, p.getType(), propVal, true);
                evalContext.put(name, objval);
                requiredCopy.remove(p);
            }
            String summTypeId = "summ_type@" + name;
            if (valMap.containsKey(summTypeId)) {
                String summType = (String) valMap.remove(summTypeId);
                if (summType != null) {
                    evalContext.put("summary-type", summType);
                    for (PropertyDef candidate : requiredCopy) {
                        if (candidate.getName().equals("summary-type")) {
                            requiredCopy.remove(candidate);
                            // Breaking right after the removal avoids a
                            // ConcurrentModificationException, since this loop is walking
                            // requiredCopy itself.
                            break;
                        }
                    }
                }
            }
        }

        // A lone unsatisfied summary-type defaults to false instead of failing; any other leftover
        // set, including one that also contains summary-type, fails with a message such as "Error:
        // missing inputs: start end".
        if ((requiredCopy.size() == 1) && (requiredCopy.iterator().next().getName().equals("summary-type"))) {
            PropertyDef pd = requiredCopy.iterator().next();
            if (pd.getName().equals("summary-type")) {
                evalContext.put("summary-type", "false");
                requiredCopy.clear();
            }
        }
        if (!requiredCopy.isEmpty()) {
            StringBuilder sb = new StringBuilder("Error: missing inputs:");
            for (PropertyDef pd : requiredCopy) {
                sb.append(" " + pd.getName());
            }
            throw new RuntimeException(sb.toString());
        }

        // A null baseDate dates the report at the moment of export.
        if (baseDate != null) {
            evalContext.put("baseDate", baseDate);
        } else {
            //date when exported
            evalContext.put("baseDate", new Date());
        }
        if (logger.isInfoEnabled()) {
            logger.info("Publisher Request: About to execute " + view.toLogString() + " with input "
                    + SafeLogUtils.describeKeys(evalContext));
        }
        Html result = null;
        // The job runs under the name Publisher with a fresh ViewLogger; interruption,
        // cancellation and execution failure each become a RuntimeException whose message is
        // logged first.
        ViewExecution viewExec = App.getViewExecutionManager().submitBatchJob(view, evalContext, "Publisher", new ViewLogger());
        try {
            result = viewExec.getResults();
        } catch (InterruptedException e) {
            String msg = "Publisher Request: " + view.getName() + " cancelled.";
            logger.info(msg);
            throw new RuntimeException(msg, e);
        } catch (CancellationException e) {
            String msg = "View cancelled";
            logger.info(msg);
            throw new RuntimeException(msg, e);
        } catch (ExecutionException e) {
            String msg = "Error during view execution: " + e.getMessage();
            logger.info(msg);
            throw new RuntimeException(msg, e);
        }
        // A completed job with no Html is treated as an error, so callers never receive null.
        if (result == null) {
            String msg = "Publisher Request: " + view.getName() + " completed successfully but produced no output.";
            logger.info(msg);
            throw new RuntimeException(msg);
        } else {
            logger.info("Publisher Request: " + view.getName() + " completed successfully.");

            return result;
        }
    }

    /**
     * baseURL is used only for pdf output; a null styleClass falls back to the configured default
     * class, or to none.
     */
    public String getOutputText(String baseURL, String styleClass, String outputType, Html output) {
        if (null != styleClass) {
            // Builds a ready-to-insert attribute with a trailing space, so main becomes
            // "class='main' "; an empty string later means no class.
            styleClass = "class='" + styleClass + "' ";
        } else {
            styleClass = App.getConfig().getViewApplyStyleCSS() ? "class='normal-lightbg-text' " : "";
        }

        String text = null;
        // Page exports already hold a complete document in their body section, so the stylesheet
        // links are spliced in before </head> instead of building a new skeleton.
        if ("page".equals(output.getProperty("export"))) {
            text = output.getBodySection();
            text = text.replaceAll("</head>", App.getStyleCSSLink() + "\n<link rel=\"stylesheet\" href=\"user.css\" type=\"text/css\"></link>\n</head>");
            if (!styleClass.isEmpty()) {
                // Only a body tag followed by a space ("<body ") receives the class; a bare <body>
                // is left unchanged.
                text = text.replaceFirst("<body ", "<body " + styleClass);
            }
        } else {
            String newLine = StringUtils.lineSeparator();
            StringBuilder sb = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
            sb.append(newLine);
            sb.append("<html>");
            sb.append(newLine);
            sb.append("<head>");
            sb.append(newLine);
            // For pdf, a base element makes relative URLs such as user.css resolve against
            // baseURL.
            if ("pdf".equals(outputType)) {
                sb.append("  <base href=\"");
                sb.append(baseURL);
                sb.append("\" />");

                sb.append(newLine);
            }
            sb.append("  " + App.getStyleCSSLink());
            sb.append(newLine);
            sb.append("  <link rel=\"stylesheet\" href=\"user.css\" type=\"text/css\"></link>");
            sb.append(newLine);
            sb.append(output.getHeadSection());
            sb.append(newLine);
            sb.append("</head>");
            sb.append(newLine);

            // PDF output never gets the body class; other types get it only when one was resolved,
            // for example <body class='main' >.
            if (!"pdf".equals(outputType) && !styleClass.isEmpty()) {
                sb.append("<body " + styleClass + ">");
            } else {
                sb.append("<body>");
            }
            sb.append(newLine);

            sb.append(output.getBodySection());
            sb.append(newLine);
            sb.append("</body>");
            sb.append(newLine);
            sb.append("</html>");
            sb.append(newLine);
            text = sb.toString();
        }
        return text;
    }
}
