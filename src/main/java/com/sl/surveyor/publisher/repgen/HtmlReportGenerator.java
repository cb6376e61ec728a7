/*
 * Writes an HTML report into every report directory so that each copy stands on its own.
 * prepareOutput empties the directories it manages and then runs the base preparation. getHtml
 * builds the page text once, then for each directory copies the referenced stylesheets, images and
 * scripts beside the page and rewrites those references to bare file names. Copied stylesheets and
 * images pile up in shared lists across all directories, and the text written for the first
 * location is kept for getOutputText.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.PublishedOutputFiles;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class HtmlReportGenerator extends FileSystemReportGenerator {
    private static final Logger logger = Logger.getLogger(HtmlReportGenerator.class);
    /**
     * Rewritten text of the first location only; null until getHtml has run.
     */
    private String outText;

    /**
     * Gets one entry per copy, so with two directories each stylesheet is listed twice; nothing
     * shown here clears these lists.
     */
    protected List<File> stylesheets = new ArrayList<File>();
    protected List<File> images = new ArrayList<File>();

    protected HtmlReportGenerator(ReportEventInstance rei) {
        super(rei);
    }

    @Override
    protected String getFileNameStr() {
        return "index" + getFileNameSuffix();
    }

    @Override
    protected String getFileNameSuffix() {
        return ".html";
    }

    @Override
    protected void prepareOutput() throws IOException {
        String[] locations = rei.getLocations();
        // Locations and report directories are paired by index, so a size mismatch stops the run
        // before any directory is touched.
        if (locations.length != getReportDirs().size())
            throw new IOException("Publisher output locations changed before cleanup.");
        List<File> managedDirectories = new ArrayList<File>();
        for (int index = 0; index < locations.length; index++) {
            File directory = getReportDirs().get(index);
            // A directory is managed when its location is relative or it lies under the publisher
            // reports area; other absolute locations are left as they are.
            if (!PublishedOutputFiles.isAbsoluteLocation(locations[index]) || PublishedOutputFiles.isPublisherReportsChild(directory))
                managedDirectories.add(directory);
        }
        // Every managed directory is preflighted before any of them is cleaned.
        for (File directory : managedDirectories)
            PublishedOutputFiles.preflightHtmlOutputDirectory(directory);
        for (File directory : managedDirectories)
            PublishedOutputFiles.cleanHtmlOutputDirectory(directory);
        super.prepareOutput();
    }

    // Generate HTML Body of the output
    // This is the main part of the code.
    // Put all images and other stuff into each report directory
    @Override
    public void getHtml(ReportSchedule rs, String inputs) throws Exception {

        // Built once with the base date and shared by every location.
        String outputText = buildOutputText(rs, inputs, getBaseDate());
        int count = 0;

        for (File out: getReportDirs()) {
            count++;
            // Each directory starts from the unrewritten text, because rewritten references hold
            // bare names that no longer resolve against the web root.
            String tmpOutputText = outputText;
            tmpOutputText = extractReplaceCSS(tmpOutputText, out);
            tmpOutputText = extractReplaceImages(tmpOutputText, out);
            tmpOutputText = extractReplaceJavascript(tmpOutputText,out);
            // The page takes the file name of its location: index.html, or the name a full file path gives.
            FileUtils.saveToFile(tmpOutputText, new File(out, PdfReportGenerator.lastSegment(rei.getLocations()[count - 1])), Charset.defaultCharset().name());
            String msg = MessageFormat.format(bundle.getString("log.report_has_been_saved_to"), out.getPath());
            rei.addMessage(EventMessage.Type.INFO, msg);
            if (count == 1) {
                outText = tmpOutputText; //save out text - only for the first location
            }
        }
    }

    /**
     * extract css from outputText, write changes to the given directory
     *
     * @param origText text to process
     * @param out output folder
     * @return new text
     */
    private String extractReplaceCSS(String origText, File out) throws IOException {

        // For example, "/surveyor/css/main.css" loses its prefix, resolves to css/main.css under
        // the web root and is copied as main.css. When a file is missing, appendReplacement is
        // skipped, so its original reference stays in the text.
        Matcher m = CSS_PATTERN.matcher(origText);

        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String webRoot = "/surveyor";
            String cssReference = m.group(1);
            if (cssReference.startsWith(webRoot))
                cssReference = cssReference.substring(webRoot.length());
            File input = new File(App.getWebRoot(), cssReference);
            if (input.isFile()) {
                String shortName = input.getName();
                // Only the bare name is kept, so two stylesheets with the same name from different
                // folders overwrite each other here.
                File output = new File(out, shortName);
                com.sl.util.FileUtils.copyFile(input, output);
                stylesheets.add(output);
                m.appendReplacement(sb, "href=\"" + shortName + "\"");
            } else
                logger.warn("Unable to find CSS file " + input.getAbsolutePath());
        }

        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * extract images from outputText, write changes to the given directory. Chart
     * images are stored in the java.io.tmpdir directory
     *
     * @param origText text to process
     * @param out output folder
     * @return new text
     */
    private String extractReplaceImages(String origText, File out) throws IOException {
        Matcher m = IMAGE_PATTERN_WITH_SPACES.matcher(origText);
        StringBuffer sb = new StringBuffer();
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        // Advances only for chart images, so charts become image_0, image_1 and so on, in order of
        // first appearance within this directory, with the extension taken from group 3.
        int imageCount = 0;
        Map<String, String> imgMap = new HashMap<String, String>();
        while (m.find()) {
            String imagePath = m.group(2);

            // A repeated path reuses the recorded replacement, so it is copied once and keeps one
            // name. Missing files are never recorded, so each repeat logs another warning.
            if (!imgMap.containsKey(imagePath)) {
                File input;
                String shortName;
                // A chart reference names a file that is looked up in java.io.tmpdir instead of
                // the web root.
                if (imagePath.startsWith("servlet/DisplayChart?filename=")) {
                    input = new File(tmpDir, imagePath.substring("servlet/DisplayChart?filename=".length()));
                    shortName = "image_" + imageCount + "." + m.group(3);
                    imageCount++;
                } else {
                    input = new File(App.getWebRoot(), normalizeWebRootAssetPath(imagePath));
                    shortName = input.getName();
                }
                if (input.isFile()) {
                    File output = new File(out, shortName);
                    com.sl.util.FileUtils.copyFile(input, output);
                    images.add(output);
                    // Always written with single quotes, whatever quoting the original used.
                    String replacement = "src='" + shortName + "'";
                    m.appendReplacement(sb, replacement);
                    imgMap.put(imagePath, replacement);
                } else
                    logger.warn("IMAGE FILE " + input.getAbsolutePath() + " NOT FOUND!");
            } else
                m.appendReplacement(sb, imgMap.get(imagePath));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Strips every leading slash, then one "surveyor/" prefix. For example, "//surveyor/img/a.png"
     * gives "img/a.png", "surveyor" with no slash stays as it is, and null returns null.
     */
    static String normalizeWebRootAssetPath(String assetPath) {
        if (assetPath == null)
            return null;
        String normalizedPath = assetPath;
        while (normalizedPath.startsWith("/")) {
            normalizedPath = normalizedPath.substring(1);
        }
        if (normalizedPath.startsWith("surveyor/"))
            normalizedPath = normalizedPath.substring("surveyor/".length());
        return normalizedPath;
    }
    private String extractReplaceJavascript(String origText, File out) throws IOException {
        Matcher m = JAVASCRIPT_PATTERN.matcher(origText);
        StringBuffer sb = new StringBuffer();
        Map<String, String> javascriptMap = new HashMap<String, String>();
        while (m.find()) {
            String javascriptPath = m.group(2);
            // The prefix is matched without a trailing slash, so "/surveyor/js/a.js" becomes
            // "/js/a.js" before it is resolved under the web root.
            if (javascriptPath.startsWith("/surveyor"))
                javascriptPath = javascriptPath.substring("/surveyor".length());
            if (!javascriptMap.containsKey(javascriptPath)) {
                File input;
                String shortName;
                    input = new File(App.getWebRoot(), javascriptPath);
                    shortName = input.getName();
                // Works like the image copying, but the copied scripts are not added to any list.
                if (input.isFile()) {
                    File output = new File(out, shortName);
                    com.sl.util.FileUtils.copyFile(input, output);
                    String replacement = "src='" + shortName + "'";
                    m.appendReplacement(sb, replacement);
                    javascriptMap.put(javascriptPath, replacement);
                } else
                    logger.warn("JAVASCRIPT FILE " + input.getAbsolutePath() + " NOT FOUND!");
            } else
                m.appendReplacement(sb, javascriptMap.get(javascriptPath));
        }
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Returns the first location's rewritten page, or null if getHtml has not run.
     */
    protected String getOutputText() {
        return outText;
    }
}
