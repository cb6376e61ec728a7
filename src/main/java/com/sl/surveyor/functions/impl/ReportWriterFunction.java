/*
 * Builds an HTML report. The constructor settles a template once, either from inline text or from
 * a file read under the reports directory. evaluateEx then evaluates every input function and
 * binds context values, dates and per-input timings into a variable map. It applies the template
 * and replaces each input's %index% or %label% placeholder with that input's rendered output.
 * Auto-layout and column-layout markers are expanded before placeholder replacement, and %elapsed%
 * and %elapsed_detail% are filled last so they cover the whole run. getHtmlContent is the single
 * converter from input results to HTML text, and it also merges each result's head section into
 * the report.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.NumberData;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.ReportDateRange;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

/**
 * Builds HTML output using a user-supplied template.
 */
public class ReportWriterFunction extends SimpleFunction {

    private final static Logger logger = Logger.getLogger(ReportWriterFunction.class);

    /**
     * "template"
     */
    public static final String  TEMPLATE                     = "template";

    /**
     * "file"
     */
    public static final String  FILE                         = "file";

    /**
     * "export"
     */
    public static final String  EXPORT                       = "export";

    /**
     * "page-size"
     */
    public static final String  PAGE_SIZE                    = "page-size";

    /**
     * "page-orientation"
     */
    public static final String  PAGE_ORIENTATION             = "page-orientation";

    /**
     * "page-html-width"
     */
    public static final String PAGE_HTML_WIDTH               = "page-html-width";

    /**
     * "break-after-output"
     */
    public static final String  BREAK_AFTER_OUTPUT           = "break-after-output";

    /**
     * "chart-image-quality"
     */
    public static final String  CHART_IMAGE_QUALITY          = "chart-image-quality";

    /**
     * "auto-refresh-seconds"
     */
    public static final String  PROP_DEF_AUTO_REFRESH_SECONDS          = "auto-refresh-seconds";

    /**
     * "chart-interactive-float"
     */
    public static final String  CHART_INTERACTIVE_FLOAT = "chart-interactive-float";
    
    /**
     * Defaults to text/html. The constructor overwrites it from a Content-Type meta line in a
     * template file, and evaluateEx copies it to the output's content-type property.
     */
    String contentType = "text/html";
    
    /**
     * Creates an instance of ReportWriterFunction
     *
     * @param inputs inputs to the function, whose outputs are placed into the template
     * @param props  Properties of the function
     * @param def    The definition of the function
     */
    public ReportWriterFunction(List<Function> inputs, Map<String,PropertyDef> props, FunctionDef def) {
        super(inputs,props,def);

        String template = (String) getPropertyValue(TEMPLATE);

        String file = (String) getPropertyValue(FILE);

        // With neither an inline template nor a file, the template is empty. When a file is given,
        // its content (or an error text) always replaces any inline template, so the file takes
        // precedence.
        if (template == null && file == null)
            template = "";
        else {
            if (file != null) {
                // Security restriction:  The path doesn't want to see /../ references.

                if (file.indexOf("..")>-1)
                    template = "Error: '..' is not permitted within file specifications.";
                else {
                    try {
                        // The file is resolved relative to App.getReportsDir() and read line by
                        // line. Each line is re-terminated with a newline, so the loaded text ends
                        // with one even if the file did not.
                        BufferedReader in = new BufferedReader(new FileReader (new File (App.getReportsDir(),file)));
                        StringBuilder sb = new StringBuilder();
                        String str;
                        while ((str = in.readLine()) != null) {
                            sb.append(str);
                            sb.append('\n');
                            if (str.indexOf("http-equiv=Content-Type")>-1)
                              if (str.indexOf("content=\"")>-1) {
                                 // The offset 9 is the length of content=", so i points at the
                                 // value's first character. For a line holding content="text/html;
                                 // charset=UTF-8", the type becomes text/html; charset=UTF-8. Only
                                 // lines that also contain http-equiv=Content-Type count, and a
                                 // later matching line overrides an earlier one.
                                 int i = str.indexOf("content=\"")+9;
                                 int j = str.indexOf('\"',i);
                                 String content = str.substring(i, j);
                                 contentType = content;
                            }
                        }
                        in.close();
                        template = sb.toString();
                    }
                    catch( FileNotFoundException fnf ) {
                        // A missing file yields an error text followed by the default template, so
                        // every input is still shown, one per paragraph.
                        template = "Error: The file '" + file + "' could not be found." + getDefaultTemplate();
                    }
                    catch (Exception e) {
                        logger.warn("Cannot read template file.",e);
                        template = "Error: Cannot read template file '" + file + "'. <br />" + e.getMessage() + getDefaultTemplate();
                    }
                }
            }
        }

        // Export is switched only when it is PRESET and not excel, csv or none. A template
        // containing <head> makes it page, anything else makes it fragment; for example, an inline
        // template "<p>%0%</p>" gives fragment.
        PropertyDef exportPropDef = props.get(EXPORT);

        // moveMode export to "fragment" or "page",  based on the presence of content likes <head>

        if (exportPropDef.getMode() == PropertyMode.PRESET &&
                !("excel".equals(exportPropDef.getPropertyValue())) &&
                !("csv".equals(exportPropDef.getPropertyValue())) &&
                !("none".equals(exportPropDef.getPropertyValue())))
        {
            if (template.indexOf("<head>")>=0) {
               // Automatically change to page
                exportPropDef.setPropertyValue("page");
            }
            else {
                // Automatically change to fragment
                exportPropDef.setPropertyValue("fragment");
            }
        }

        // The resolved text, including any error text, is stored as a PRESET template value, and
        // the file entry is dropped from the property map. evaluateEx therefore takes its text
        // from the TEMPLATE property instead of reading the file again.
        props.get(TEMPLATE).moveToMode(PropertyMode.PRESET, template);
        props.remove(FILE);
    }

    /**
     * Used if an error occurs loading the specified file.
     * @return A default template where each input is shown on its own line.
     */
    private String getDefaultTemplate()
    {
        // For three inputs this yields "<p />%0%<p />%1%<p />%2%": one index placeholder per
        // input, which evaluateEx later replaces with that input's output.
        StringBuilder ret = new StringBuilder();
        for (int i=0; i< inputs.size(); i++)
            ret.append("<p />%" + i + "%");
        return ret.toString();
    }

    /**
     * Executes the ReportWriterFunction
     * @param evalContext The evaluation context, which is passed to the inputs and made available to the template.
     * @return Output containing the results of applying the template to the evaluation context
     * @throws EvaluationException if the evaluation of an input is interrupted.
     */
    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {

        SurveyorLibrary libraryReference = (SurveyorLibrary)getPropertyValue("library-template");
        // A library-template property takes precedence over the TEMPLATE property. The chosen text
        // becomes the output's body, which is read back as template2 before the template is
        // applied.
        String template = libraryReference != null ? libraryReference.getCode() : getPropString(TEMPLATE,evalContext);
        Html output = new Html("", null, null, "", template);
        
        output.setProperty(EXPORT,getPropString(EXPORT,evalContext));
        if (logger.isTraceEnabled()) logger.trace("report writer: export="+output.getProperty(EXPORT));
        output.setProperty("content-type",contentType);
        output.setProperty(PAGE_SIZE,getPropString(PAGE_SIZE,evalContext));
        output.setProperty(PAGE_ORIENTATION,getPropString(PAGE_ORIENTATION,evalContext));
        output.setProperty(PAGE_HTML_WIDTH,getPropInteger(PAGE_HTML_WIDTH,evalContext));
        Boolean reportbreak = getPropBoolean(BREAK_AFTER_OUTPUT, evalContext);
        // break-after-output defaults to true when unset. When false, no <br/><br/> follows each
        // auto-layout item, and a trailing <br type="_moz" /> is stripped from the template.
        boolean useBreak = reportbreak==null || reportbreak;

        // The chart settings are written into evalContext before the inputs are evaluated, because
        // the inputs receive that same map.
        String imageQualityStr  = (String) getPropertyValue(CHART_IMAGE_QUALITY);
        if (imageQualityStr != null) {
            evalContext.put(CHART_IMAGE_QUALITY,imageQualityStr);
        }
        Object chartFloat = getPropertyValue(CHART_INTERACTIVE_FLOAT);
        String chartFloatStr  = chartFloat != null ? chartFloat.toString() : null;
        if (chartFloatStr != null) {
            evalContext.put(CHART_INTERACTIVE_FLOAT,chartFloatStr);
        }
        // p is the variable map handed to the template. It receives the link tool under url, the
        // evaluation context entries, now, per-input elapsed strings and, when found, the date
        // range and the top-level object.
        Map<String, Object> p = new HashMap<String, Object>();

        p.put("url", StringUtils.buildLinkTool());

        Date baseDate = null;

        List<IntervalDefinition> intervals = new ArrayList<IntervalDefinition>();

        FunctionUtils.putEvalContextIntoMap(evalContext, p, false);
        // Put after the context copy, so this ReportDate replaces any now entry taken from the
        // context.
        p.put("now", new ReportDate());

        List<Interval> reportIvls = null;
        if (intervals.size()>0) {
            reportIvls = new ArrayList<Interval>();
            baseDate = (Date)evalContext.get("baseDate");
            for (IntervalDefinition intvlDef : intervals) {
                Interval ivl = intvlDef.buildInterval(baseDate);
                reportIvls.add(ivl);
            }
            getDateRange(evalContext, p, reportIvls);
        }

        // Starts the clock for %elapsed%, which spans both input evaluation and template
        // application.
        Date timeStarted = new Date();

        // evaluate all inputs

        List<Data> dataItems = new ArrayList<Data>();
        Map<String, Pair<String,String>> elapsedMap = new HashMap<String, Pair<String,String>>();
        int inputSize = inputs.size();
        // showItems stays index-aligned with dataItems and inputs, because every iteration adds
        // exactly one flag and one result, even when evaluation fails.
        List<Boolean> showItems = new ArrayList<Boolean>();

        for (int i = 0; i < inputSize; i++) {

            Date startTime = new Date();

            try {
                // The suppress-output flag is read before evaluation, so an input still gets its
                // flag if it later fails. A null value counts as shown.
                Boolean suppress = (Boolean) inputs.get(i).getPropertyValue("suppress-output");
                if (suppress != null && suppress) {
                    showItems.add(false);
                }
                else {
                    showItems.add(true);
                }

                dataItems.add(inputs.get(i).evaluate(evalContext, getViewLogger()));
            }
            catch (EvaluationException ee) {
                // An interruption aborts the whole report instead of becoming an error item. A
                // LicenseCapabilityException is likewise rethrown below.
                if (ee.getCause() instanceof InterruptedException)
                    throw ee;
                logger.debug("",ee);
                if (logger.isDebugEnabled()) {
                    logger.debug( "Exception : " + ee.getMessage() +
                                "\n          Function : " +ee.getFunction().getName() +
                                "\n          evalContext : " + SafeLogUtils.describeKeys(evalContext,"__variables"));
                }

                // With ignore-errors true, the failed input renders as an empty Html. Otherwise
                // its exception message becomes its content, or a generic error line when the
                // message is null.
                Boolean igErr = getPropBoolean("ignore-errors", evalContext);
                Html h;
                if (igErr != null && igErr)
                    h = new Html("Empty", null, null, "","");
                else
                    h = new Html("Error", null, null, "", ee.getMessage()!=null ? ee.getMessage() : "<br/>Error</br>");
                dataItems.add(h);
            }
            catch (LicenseCapabilityException e) {
                throw e;
            }
            catch (Exception e) {
                logger.debug("",e);
                logger.warn("Exception is " + e.getMessage());


                Boolean igErr = getPropBoolean("ignore-errors", evalContext);
                Html h;
                if (igErr != null && igErr)
                    h = new Html("Empty", null, null, "","");
                else
                    h = new Html("Error", null, null, "", e.getMessage()!=null ? e.getMessage() : "<br/>Error</br>");
                dataItems.add(h);
            }
            finally {
                // capture timings for all functions
                Date endTime = new Date();
                // Timing sits in finally, so every input gets an elapsed_<index> entry whether it
                // succeeded or failed.
                long timeElapsed = endTime.getTime() - startTime.getTime();

                String elapsedString = "";

                // Under one second, the milliseconds are divided by 10 and formatted with 0.SS to
                // show hundredths: 450 ms becomes 45, printed as "0.45 seconds". From one second
                // up, a word form is used, with leading and trailing zero units dropped.
                if (timeElapsed <1000)
                    elapsedString = DurationFormatUtils.formatDuration(timeElapsed/10, "0.SS") + " seconds"; // make sure we show at least some digits, when elapsed time is short.
                else
                    elapsedString = DurationFormatUtils.formatDurationWords(timeElapsed, true, true);
                p.put("elapsed_" + i, elapsedString);

                // The input's label property definition is looked up directly. When its value is
                // set, an extra elapsed_ key is added with spaces and hyphens turned into
                // underscores, so a label "Disk Usage-Daily" gives elapsed_Disk_Usage_Daily.
                String funcLabel = (String) inputs.get(i).getProperties().get("label").getPropertyValue();

                if (funcLabel == null) {
                  // Without a label, the input's name is used, but only for the %elapsed_detail%
                  // listing.
                  funcLabel = inputs.get(i).getName();
                }
                else {
                   p.put("elapsed_"+funcLabel.replaceAll(" ","_").replaceAll("-","_"), elapsedString );
                }

                Pair<String,String> value = new Pair<String,String>(funcLabel, elapsedString);
                // Keys have the form %elapsed_<index>%, and the entries feed the %elapsed_detail%
                // listing at the end.
                elapsedMap.put("%elapsed_"+i+"%", value);

            }
        }

        String template2 = output.getBodySection();
        // The template is rewritten before use. A .format( argument that does not start with a
        // quote is quoted, so .format(0.00) becomes .format("0.00"). HTML-escaped double quotes
        // inside square brackets become plain ones, so [&quot;name&quot;] becomes ["name"].
        if (StringUtils.length(template2)>0) {
            // a very small amount of pre-parsing of the template
            // convert .format(args) to .format("args")
            template2 = template2.replaceAll(".format\\(([^\"|&quot;].*?)\\)", ".format\\(\"$1\"\\)");
            // convert HTML-escaped quotes inside brackets back to plain quotes
            template2 = template2.replaceAll("\\[\\&quot;(.*?)\\&quot;\\]", "\\[\"$1\"\\]");
            // The same is done for single quotes, so [&#39;name&#39;] becomes ['name'].
            template2 = template2.replaceAll("\\[\\&\\#39;(.*?)\\&\\#39;\\]", "\\['$1'\\]");
            // no final break
            if (!useBreak)
                template2 = template2.replaceFirst("<br type=\"_moz\" />$", "");

            // Each \% in the template becomes a plain %, after the quote rewrites have run.
            template2 = template2.replaceAll("\\\\%", "%");
        }

        // add the template variables
        p.put("elapsed", "%elapsed%");
        // These variables evaluate to their own placeholder text, which the end of evaluateEx
        // replaces with the final timings.
        p.put("elapsed_detail", "%elapsed_detail%");
        // When the context has objects but no single object, the first object's top-level object
        // is bound both as object and under its type's name. An empty collection or a null top
        // level binds nothing.
        if (!p.containsKey("object") && p.containsKey("objects")) {
            Collection<AnObject> objs = (Collection<AnObject>) evalContext.get("objects");
            if (!objs.isEmpty()) {
                AnObject firstObj = objs.iterator().next();
                AnObject topLevelObj = firstObj.getTopLevel();
                if (topLevelObj!=null) {
                  p.put("object", topLevelObj);
                  p.put(topLevelObj.getType().getName(), topLevelObj);
                }
            }
        }

        // build the date range
        if (reportIvls==null) {
            // Without explicit intervals, the report's date range comes from the results' own
            // intervals. Results with a null interval are skipped by getDateRange.
            if (intervals.isEmpty()) {
                reportIvls = new ArrayList<Interval>();
                for (int i = 0; i < dataItems.size(); i++) {
                    Data data = dataItems.get(i);
                   
                    reportIvls.add( data.getInterval() );
                }
                getDateRange(evalContext, p, reportIvls);
            }
        }

        // apply the template to produce the new body

        if (StringUtils.length(template2)>0) {
            try {
                // The context is copied into p again after all inputs have run, so the template
                // sees the context as it stands now.
                FunctionUtils.putEvalContextIntoMap(evalContext, p, false);

                output.setBodySection( StringUtils.applyTemplate(template2,"report_variables", p));
            }
            catch (Exception e) {
                String file = (String) getPropertyValue(FILE);
                // A template failure replaces the whole body with a single error line, which names
                // the file when a file property value is still set.
                output.setBodySection("<br/>Error : " + e.getMessage() + (file!=null ? " in file " + file : " in template") +"<br/>");
            }

        }

        // apply auto-layout
        replaceAutoLayout(output, dataItems, useBreak, showItems);

        // apply columnar tables
        replaceColumnLayout(output, dataItems, showItems);


        // replace the %index% and %label% placeholders with the outputs of the inputs

            for (int i=0;i<dataItems.size();++i) {
                // By this point the auto-layout and column-layout markers have been expanded. This
                // loop then replaces %<index>% placeholders and, for labelled inputs, %<label>%
                // placeholders with each result's HTML.
                Data data = dataItems.get(i);

                if (showItems.get(i))
                    updateHtmlContent(output, "%"+i+"%", data);
                else {
                    // A suppressed input is replaced by an empty Html. The <br/><br/> directly
                    // after its first placeholder is removed first, so hidden items leave no blank
                    // gap.
                    data = new Html("empty");
                    ((Html)data).setBodySection("");
                    output.setBodySection(output.getBodySection().replaceFirst("%"+i+"%<br/><br/>", "%"+i+"%"));
                    updateHtmlContent(output, "%"+i+"%", data);
                }
                // replace labels, if there are any
                String label = (String) inputs.get(i).getPropertyValue("label");

                // Label placeholders follow the same show-or-hide rule as index placeholders. For
                // a hidden input, data is already the empty Html here.
                if (label != null) {
                    if (showItems.get(i))
                        updateHtmlContent(output, "%"+label+"%", data);
                    else {
                        data = new Html("empty");
                        ((Html)data).setBodySection("");
                        output.setBodySection(output.getBodySection().replaceFirst("%"+label+"%<br/><br/>", "%"+label+"%"));
                        updateHtmlContent(output, "%"+label+"%", data);
                    }
                }
                // setData is called for every input, in index order.
                output.setData(dataItems.get(i));
         
            }

        // last replacement of elapsed time in the report document
        if (output.getBodySection().indexOf("%elapsed%") > -1) {
            // Total time runs from timeStarted to now and is always written in word form.
            String s = output.getBodySection();
            Date timeEnded = new Date();
            long timeElapsed = timeEnded.getTime()- timeStarted.getTime();
            String elapsedString = DurationFormatUtils.formatDurationWords(timeElapsed, true, true);
            output.setBodySection(StringUtils.strReplace(s, "%elapsed%", elapsedString));
        }
        // last replacement of elapsed time in detail
        if (output.getBodySection().indexOf("%elapsed_detail%") > -1) {
            // Each input contributes one line, its label (or name) followed by its elapsed string
            // and ended by <BR />, in input order.
            String elapsedString = "";
            String s = output.getBodySection();
            for (int i = 0;i< inputSize;i++) {
                elapsedString += elapsedMap.get("%elapsed_"+i+"%").getFirst()+ " " + elapsedMap.get("%elapsed_"+i+"%").getSecond() + "<BR />";
            }
            output.setBodySection(StringUtils.strReplace(s, "%elapsed_detail%", elapsedString));
        }

        return output;
    }

    // Computes the overall date range covered by the given intervals.
    private void getDateRange(Map evalContext, Map<String, Object> p, List<Interval> intervals)
    {
         
        // We must pull a start range and end range from results
        // intervals may be null
        long sd = Long.MAX_VALUE;
        // sd starts at Long.MAX_VALUE and ed at 0, so the first non-null interval sets both. For
        // intervals spanning 100 to 200 and 150 to 300 ms, the range becomes 100 to 300.
        long ed = 0;
        for (Interval ivl : intervals) {
            if (ivl==null) continue;

            long isd = ivl.getStart().getTime();
            long ied = ivl.getEnd().getTime();
            if (isd < sd) sd = isd;
            if (ied > ed) ed = ied;
        }
        // If no non-null interval was seen, or every end was at 0, nothing is added, and the
        // template gets no daterange, start or end.
        if (sd == Long.MAX_VALUE || ed == 0)
            return;

        Date ivlsd = new Date(sd);
        Date ivled = new Date(ed);
        // daterange, start and end are the template variables for the combined span.
        p.put("daterange", new ReportDateRange(ivlsd, ivled));
        p.put("start", new ReportDate(ivlsd));
        p.put("end", new ReportDate(ivled));
    }
    

    /**
     * Replaces only the first auto-layout marker with the HTML of every shown result in order,
     * each followed by <br/><br/> when reportBreak is true, and returns whether a marker was
     * found. Results with no HTML content are skipped and add no break.
     */
    boolean replaceAutoLayout(Html document, List<Data> dataItems, boolean reportBreak, List<Boolean> showItems) {
        Matcher matcher = FunctionUtils.AUTO_LAYOUT_PATTERN.matcher(document.getBodySection());
        if (matcher.find()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0;i< dataItems.size(); i++) {
                if (showItems.get(i)) {
                    Data data = dataItems.get(i);
                    String content = getHtmlContent(document, data);
                    if (content != null) {
                        logger.debug("HTML (at replaceAutoLayout)  = \n"+content);
                        content = content.replace("\\", "\\\\"); // escape backslashes and dollars for appendReplacement
                        content = content.replaceAll("\\$", "\\\\\\$");
                        sb.append(content);
                        if (reportBreak)
                            sb.append("<br/><br/>");
                    }
                    else
                        logger.debug("HTML (at replaceAutoLayout)  = No HTML content available.");
                }
            }
            StringBuffer buf = new StringBuffer();
            // appendReplacement copies the text before the marker plus the built content, and
            // appendTail adds the rest, so text around the marker is kept.
            matcher.appendReplacement(buf, sb.toString());
            matcher.appendTail(buf);
            document.setBodySection(buf.toString());
            return true;
        }

        return false;


    }

    /**
     * Replaces the first column-layout marker with an HTML table whose column count is the
     * marker's first group, and returns whether a marker was found. Shown results fill the table
     * row by row, and the last row is padded with empty cells. A count of 0 makes the modulo
     * arithmetic throw ArithmeticException.
     */
    boolean replaceColumnLayout(Html document, List<Data> dataItems, List<Boolean> showItems) {
        Matcher matcher = FunctionUtils.COLUMN_LAYOUT_PATTERN.matcher(document.getBodySection());
        if (matcher.find()) {
            int columns = Integer.parseInt(matcher.group(1));

            StringBuilder sb = new StringBuilder();
            // With no results, the marker is replaced by nothing.
            if (!dataItems.isEmpty()) {
                sb.append("<table>");

                // Prep the dataitems, for the special case where there's only one item, and it's an array
                if (dataItems.size()==1 && dataItems.get(0) instanceof Array) {
                    // A single Array result is expanded into its items, each taking the first
                    // input's show flag. This rewrites the caller's showItems list in place, and
                    // an empty array still leaves one flag.
                    dataItems = ((Array)dataItems.get(0)).getItems();
                    // reset show items
                    Boolean show = showItems.remove(0);
                    showItems.clear();
                    for (Data d: dataItems) showItems.add(show);
                    if (showItems.isEmpty()) showItems.add(show);
                }

                // itemsUsed counts only shown items, so hidden ones leave no empty cell and do not
                // shift the row breaks.
                int itemsUsed = 0;
                for (int i = 0; i < dataItems.size(); i++) {
                    if (showItems.get(i)) {
                        if ((itemsUsed % columns) == 0)
                            sb.append("<tr>");

                        Data data = dataItems.get(i);
                        String content = getHtmlContent(document, data);
                        sb.append("<td>");
                        if (content != null) {
                            logger.debug("HTML (at replaceColumnLayout)  = \n"+content);
                            content = content.replace("\\", "\\\\"); // escape backslashes and dollars for appendReplacement
                            content = content.replaceAll("\\$", "\\\\\\$");
                        }
                        else {
                            logger.debug("HTML (at replaceColumnLayout)  = No HTML content available.");
                            // A result with no HTML content still takes its cell, shown as &nbsp;.
                            content = "&nbsp;";
                        }
                        sb.append(content);
                        sb.append("</td>");
                        if ((itemsUsed % columns) == (columns - 1))
                            sb.append("</tr>");

                        itemsUsed++;
                    }
                }
                // Computes the cells needed to complete the last row. With 3 columns and 4 shown
                // items, (3 - 1) % 3 = 2 padding cells are added; with 3 items, (3 - 0) % 3 = 0,
                // and the row was already closed.
                int additionalColumns = (columns - (itemsUsed % columns))%columns;

                for (int i=additionalColumns;i>0;--i) {
                    sb.append("<td>&nbsp;</td>");
                }
                if (additionalColumns>0)
                    sb.append("</tr>");

                sb.append("</table>");
            }

            StringBuffer buf = new StringBuffer();
            matcher.appendReplacement(buf, sb.toString());
            matcher.appendTail(buf);
            document.setBodySection(buf.toString());

            return true;
        }

        return false;
    }

    /**
     * Replaces substString with the data's HTML only when it occurs in the body. If the content is
     * null, the placeholder stays.
     */
    private void updateHtmlContent(Html document, String substString, Data data)
    {
        if (document.getBodySection().indexOf(substString) != -1) {
            String sReplace = getHtmlContent(document, data);

            if (sReplace != null)
                document.setBodySection(StringUtils.strReplace(document.getBodySection(), substString, sReplace));
        }
    }

    /**
     * Turns a result into HTML text. Html and HtmlArray bodies are returned with their head
     * sections merged into the document, and Text is wrapped in <pre>. The listed data types
     * render through toString with the view logger, and any other type yields null with a warning.
     */
    private String getHtmlContent(Html document, Data data) {
        String sReplace = null;
        try {
            if (data instanceof Html) {
                Html h = (Html) data;
   
                document.addHeadSection(h.getHeadSection());
             
                sReplace = h.getBodySection();
            }
            else
            if (data instanceof HtmlArray) {
                Html h = ((HtmlArray) data).toHtml();
                document.addHeadSection(h.getHeadSection());
                sReplace = h.getBodySection();
            } else if (data instanceof Text) {
                Text d = (Text) data;
                sReplace = "<pre>"+ d.getText() + "</pre>";
            }
            else if (data instanceof PropertyData || data instanceof TableData ||
                      data instanceof CategoryData || data instanceof Array ||
                      data instanceof Series || data instanceof SeriesArray || data instanceof NumberData)
                sReplace = data.toString(getViewLogger());
            else {
                logger.warn(getName() + "------- Unsupported datatype : " + data.getClass().getName());
            }

        } catch (Exception e) {
            logger.warn("Exception is " + e.getMessage());
            logger.debug("",e);
            // A conversion failure becomes the exception message as content instead of aborting
            // the report.
            sReplace = e.getMessage()!=null ? e.getMessage() : "<br/>Error</br>";
        }
        return sReplace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // This name also prefixes the unsupported-type warning in getHtmlContent.
        return "report";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        return Collections.singleton(Html.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateInputs(Map<Function,Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        // The inputs are not validated.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateProperties(Map<Function,Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        super.validateProperties(results,ancestry);

        List<Function> inputs = getInputs();

        // Labels are collected trimmed and index-aligned with inputs, for checking the
        // placeholders in the template.
        String inputLabels[] = new String[inputs.size()];
        for (int i=0;i< inputLabels.length; ++i) {
            inputLabels[i] = (String)
                    inputs.get(i).getPropertyValue("label");
            if (inputLabels[i]!=null)
              inputLabels[i] = inputLabels[i].trim();
        }

        // One of library-template, template or file must be set. Otherwise a message is added and
        // nothing further is checked.
        if (getPropertyValue("library-template") == null && getPropertyValue(TEMPLATE) == null && getPropertyValue(FILE) == null) {
            getOrCreateMessages(results).add(new ValidationMessage(1,
                    "Must have a value for library-template, template, or file", this ));
            return;
        }
        else
        {
           SurveyorLibrary libraryReference = (SurveyorLibrary)getPropertyValue("library-template");

           // An unavailable library reference adds its own message tied to the library-template
           // property, and validation then continues.
           if (libraryReference instanceof Unavailable) {
                 getOrCreateMessages(results).add(new ValidationMessage(2,
                         "Library template unavailable", this,this.getProperties().get("library-template")));
           }

            // The library code takes precedence over the inline template, matching evaluateEx.
            // When only a file was given, the text comes from the TEMPLATE value that the
            // constructor preset from the file.
            String template = libraryReference != null ? libraryReference.getCode() : (String) getPropertyValue(TEMPLATE);

            // FunctionUtils.validateTemplate checks the text against the trimmed labels, and any
            // messages it returns are added to this function's entry.
            List<ValidationMessage> messages = FunctionUtils.validateTemplate(template, inputLabels, this);

            if (!messages.isEmpty())
                getOrCreateMessages(results).addAll(messages);
        }

    }
}
