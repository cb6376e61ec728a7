/*
 * Turns each configured output location of a report instance into a directory and a final file
 * path, then creates those directories before content is written. startReport, called by the base
 * generateReport, handles two forms. An entry ending in the subclass suffix is a full file path.
 * Any other entry is a directory template, expanded with applyInstanceTemplate and joined with
 * getFileNameStr. The resolved paths are joined with ';' into the instance location, and the
 * directories go into reportDirs for prepareOutput and subclasses.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class FileSystemReportGenerator extends AbstractSurveyorReportGenerator {

    private static final Logger logger = Logger.getLogger(FileSystemReportGenerator.class);

    /**
     * Taken from the instance at construction, so later location changes on the instance do not
     * alter this list.
     */
    protected String[] dirs;
    private List<File> reportDirs = new ArrayList<>();
    private File reportDir;

    protected FileSystemReportGenerator(final ReportEventInstance rei) {
        super(rei);
        dirs = rei.getLocations();
    }

    @Override
    public void startReport() throws IOException {
        String dirTemplate;
        final String fsep = File.separator;
        final String fileNameStr = getFileNameStr();
        String rdirStr;
        final File reportsRoot = App.getPublisherReportsDir();
        String locs = "";
        for (int i=0; i< dirs.length; i++) {
            dirTemplate = dirs[i];
            // A full file path is recorded unchanged; one starting with "reports" is resolved
            // against the web root, and reportDir is its parent.
            if (dirTemplate.endsWith(getFileNameSuffix())) {
                locs += dirTemplate + ";";
                if (dirTemplate.startsWith("reports")) {
                    dirTemplate = StringUtils.strReplace(dirTemplate, "/", fsep);
                    reportDir = new File(App.getWebRoot(),dirTemplate).getParentFile();
                } else {
                    reportDir = new File(dirTemplate).getParentFile();
                }
            } else {
                // Trailing slash and single quotes are normalized before expansion so the template
                // sees double-quoted values.
                if (dirTemplate.endsWith("/")) {
                    dirTemplate = dirTemplate.substring(0, dirTemplate.length() - 1);
                }
                dirTemplate = dirTemplate.replace('\'', '"');
                logger.debug("dirTemplate="+dirTemplate);
                final String rdir1 = applyInstanceTemplate(dirTemplate);
                rdirStr = StringUtils.strReplace(rdir1, "/", fsep);
                rdirStr = StringUtils.replaceSpecialCharForFilename(rdirStr, true);
                reportDir = new File(rdirStr);
                // A relative result is placed under the publisher reports directory after dropping
                // one leading slash.
                if (!reportDir.isAbsolute()) {
                    if (rdirStr.startsWith("/")) {
                        rdirStr = rdirStr.substring(1);
                    }
                    reportDir = new File(reportsRoot, rdirStr);
                }
                logger.debug("reportDir="+reportDir.getPath());
                if ((new File(rdirStr)).isAbsolute()) {
                    locs += reportDir.getPath()+fsep+fileNameStr+";";
                } else {
                    rdirStr = StringUtils.strReplace(rdirStr, "\\", "/");
                    locs += "reports/" + rdirStr + "/" + fileNameStr + ";";
                }
            }
            reportDirs.add(reportDir);
        }
        // Drops the trailing ';'; needs at least one location, since an empty list leaves nothing
        // to trim.
        rei.setLocation(locs.substring(0, locs.length()-1));
    }

    @Override
    protected void prepareOutput() throws IOException {
        for (final File directory : reportDirs) {
            // isDirectory is rechecked after mkdirs fails, so a directory that appeared meanwhile
            // still counts as ready.
            if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Unable to create report output directory.");
            }
        }
    }

    abstract protected String getFileNameStr();

    abstract protected String getFileNameSuffix();

    protected List<File> getReportDirs() {
        return reportDirs;
    }

}
