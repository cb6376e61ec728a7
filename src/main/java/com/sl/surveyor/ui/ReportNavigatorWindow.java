/*
 * Composer for a ZK page that lets a user browse report files (pdf, doc, csv and per-folder
 * index.html) stored under the server's webapps/surveyor/reports directory. After composition,
 * onLoad reads the home and path query parameters, checks that the target stays inside the reports
 * directory, and on non-Windows systems redirects through a symbolic directory link if one lies on
 * that path. loadDirectory then rebuilds the button panel for one folder. Directory, back and home
 * clicks reload the panel and push the updated query string to the browser, while file clicks ask
 * the page to open the report URL. All handlers share and rewrite the same directory and
 * query-string fields, so those fields must be kept consistent with one another.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.licensing.ArchivedReportAccessPolicy;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;

public class ReportNavigatorWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ReportNavigatorWindow.class);
	/**
	 * Set once when the class loads, from os.name; when true, every symbolic-link check in this
	 * class is skipped.
	 */
	private static final boolean isWindows;
	static {
		String operatingSystem = System.getProperty("os.name");
		isWindows = ( operatingSystem.contains("Windows") || operatingSystem.contains("windows") );
	}
	
	private Div navButtonPanel;
	private Button navBackButton;
	private Label navPathLabel;
	private Label indexAppName;
	
	/**
	 * The URI of this page; buildBrowserURL appends the query string to it.
	 */
	private String requestURI;
	/**
	 * Empty, or a relative part in platform separator form that starts with a separator, such as
	 * "/a"; reportsDirectory plus this part gives homeDirectory unless a symbolic link moved home
	 * elsewhere.
	 */
	private String queryStringHome;
	private String queryStringPath;
	private String reportsDirectory;
	private String currentDirectory;
	private String homeDirectory;
	private String reportsURL;
	private String file_separator = System.getProperty("file.separator");
	/**
	 * The followed link's path relative to reportsDirectory, such as "/h/p"; it lets files under
	 * linkedToDirectory be mapped back to report URLs.
	 */
	private String symLinkSubPath;
	/**
	 * Canonical target of a followed symbolic directory link, or empty when none has been
	 * followed; several handlers test isEmpty to choose their mapping.
	 */
	private String linkedToDirectory;
	
	/**
	 * Passed to createButton to pick the style, icon and click handler; FILE_TYPE_HTML is only
	 * produced by findFiles.
	 */
	private static final int FILE_TYPE_DIR = 0;
	private static final int FILE_TYPE_PDF = 1;
	private static final int FILE_TYPE_DOC = 2;
	private static final int FILE_TYPE_HTML = 3;
	private static final int FILE_TYPE_CSV = 4;
	private static final String FULL_PATH_ATTR = "fullPath";
	
	/**
	 * The superclass step runs first, and then setPageTitle and onLoad use the component fields
	 * such as indexAppName and navButtonPanel.
	 */
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		setPageTitle(comp);
		onLoad();
	}
	
	public void onLoad() {
		try {
			// The reports root is resolved against the process working directory, so the server
			// must be started from its root for this path to exist.
			String reportsPath  = file_separator + "webapps" + file_separator + "surveyor" + file_separator + "reports";
			String serverRootDirectory = new File(".").getCanonicalPath();
			this.reportsDirectory = serverRootDirectory + reportsPath;
			this.linkedToDirectory = "";
			this.symLinkSubPath    = "";
			// Get Request URI and set the Reports URL, get the query string and parse it
			final HttpServletRequest request = (HttpServletRequest)Executions.getCurrent().getNativeRequest();
			this.requestURI = request.getRequestURI();
			// Everything up to the last slash, so a URI of "/x/y/nav.zul" gives "/x/y";
			// onFileButtonClick appends each report's relative path to this.
			this.reportsURL = requestURI.substring(0, requestURI.lastIndexOf('/'));
			String queryString = request.getQueryString();
	    	this.queryStringHome  = "";
			this.queryStringPath  = "";
			if (queryString != null && ! "".equals(queryString)) {
				Map<String, Object> queryStringMap = ServletUtils.convertQueryStringToMap(queryString);
				this.queryStringHome = (String)queryStringMap.get("home");
				if (null == this.queryStringHome)
	    			this.queryStringHome = "";
				this.queryStringPath = (String)queryStringMap.get("path");
				if (null == this.queryStringPath)
	    			this.queryStringPath = "";
			}
	    	// Query values come with "/" separators; they are converted so the later string prefix
	    	// checks and Paths calls match the platform form used by reportsDirectory.
	    	this.queryStringHome  = this.queryStringHome.replace("/", file_separator);
	    	this.queryStringPath  = this.queryStringPath.replace("/", file_separator);
	    	// A leading separator is forced so that concatenation works, for example home "a" and
	    	// path "b/c" yield reportsDirectory + "/a/b/c".
	    	if (!this.queryStringHome.isEmpty() && !this.queryStringHome.startsWith(file_separator))
	    		this.queryStringHome = file_separator + this.queryStringHome;
	    	if (!this.queryStringPath.isEmpty() && !this.queryStringPath.startsWith(file_separator))
	    		this.queryStringPath = file_separator + this.queryStringPath;
	    	this.homeDirectory = reportsDirectory + this.queryStringHome;
	    	String directoryToLoad = this.homeDirectory + this.queryStringPath;
	    	// The reports root itself needs no checks; any other target must pass
	    	// validateDirectory and, on Unix, the link resolution.
	    	if (!directoryToLoad.equals(reportsDirectory)) {
	    		boolean validDirectory = false;
	    		if (validateDirectory(directoryToLoad)) {
	    			if (isWindows) {
	    				validDirectory = true;
	    			} else {
	    				try {
	    					// This may rewrite homeDirectory, the query-string fields and the link
	    					// fields; if it throws, the request falls back to the root below.
	    					directoryToLoad = checkForSymDirLinktoLoad(directoryToLoad);
	    					validDirectory = true;
	    				} catch (Exception e) {
	    					logger.debug("Invalid Path: " + e);
	    				}	    					
	    			}
	    		}
	    		// Any rejected target resets home, current target and both query parts to the
	    		// reports root, so the page still shows something.
	    		if (!validDirectory) {
	    			logger.warn("Report Navigator directory is invalid: " + directoryToLoad);
	    			this.homeDirectory = reportsDirectory;
	    			directoryToLoad = this.homeDirectory;
	    			this.queryStringHome = "";
	    			this.queryStringPath = "";
	    		}
	    	}
			loadDirectory(directoryToLoad);
		} catch (IOException e) {
			logger.error("Report Navigator - Error on initial loading. home=" + this.homeDirectory);
		}
	}
	
	public void loadDirectory(String dir) {
		// A trailing separator is stripped so that the dirName extraction and the equals
		// comparison with homeDirectory work; onClick$navBackButton depends on this.
		if(dir.endsWith(file_separator))
			dir = dir.substring(0, dir.lastIndexOf(file_separator));
		// The panel is emptied, then a spacer div is added before any buttons.
		navButtonPanel.getChildren().clear();
		Div div = new Div();
		div.setStyle("width:100%;height:10px");
		navButtonPanel.appendChild(div);
		this.currentDirectory = dir;
		String dirName = dir.substring(dir.lastIndexOf(file_separator) + 1);
		// At home there is no breadcrumb, and the back button only shows a label; it reads
		// "Reports" when home is the root and no link is followed, and the folder name otherwise.
		if (this.homeDirectory.equals(this.currentDirectory)) {
			this.navPathLabel.setValue("");
			String backName = "Reports";
			if (! this.linkedToDirectory.isEmpty() || ! this.reportsDirectory.equals(this.homeDirectory))
				backName = dirName;
		    this.navBackButton.setLabel(backName);
		    this.navBackButton.setImage("/images/space.gif");			
		} else {
			// The breadcrumb is the part between home and the last separator; for home "/r" and
			// current "/r/a/b", substring(2,5) is "/a/", which becomes " > a > ".
			String path = this.currentDirectory.substring(this.homeDirectory.length(), this.currentDirectory.lastIndexOf(file_separator) + 1);
			path = path.replace(file_separator, " > ");
			this.navPathLabel.setValue(path);
		    this.navBackButton.setLabel(dirName);
			this.navBackButton.setImage("/images/nav/appbar.chevron.left-white-32x44.png");
		}
		File directory = new File(dir);
		Collection<File> files = FileUtils.getFiles(directory);
		for(File file : files) {
			try {
				// A subdirectory gets a button only if findFiles finds something in it, and
				// findFiles may first add that folder's index.html button to the panel.
				if(file.isDirectory()) {
					String dirPath = file.getCanonicalPath();
					// Check for Symbolic Directory Link
					if (!isWindows && Files.isSymbolicLink(file.toPath()))
						dirPath = file.getPath();
					if (findFiles(file.getName(), dirPath)) {
						createButton(file.getName(), dirPath, FILE_TYPE_DIR);
					}
				} else if(file.getName().endsWith(".pdf") && isReportFileAccessible(file))
					createButton(file.getName().substring(0, file.getName().lastIndexOf(".")), file.getCanonicalPath(), FILE_TYPE_PDF);
				else if(file.getName().endsWith(".doc") && isReportFileAccessible(file))
					createButton(file.getName().substring(0, file.getName().lastIndexOf(".")), file.getCanonicalPath(), FILE_TYPE_DOC);
				else if(file.getName().endsWith(".csv") && isReportFileAccessible(file))
					createButton(file.getName().substring(0, file.getName().lastIndexOf(".")), file.getCanonicalPath(), FILE_TYPE_CSV);
			} catch (IOException e) {
				logger.error("Report Navigator - Error getting files in: " + directory);
			}
		}
	}
	
	// Directory Validation and Symbolic Link Check for Unix File Systems
	private boolean validateDirectory(String fullDirectoryPath) {
		boolean validDirectory = false;
		try {
			Path basePath = Paths.get(this.reportsDirectory);
			Path path = Paths.get(fullDirectoryPath);
			// Comparing with normalize() rejects paths containing "." or ".." segments, and
			// Path.startsWith compares whole name elements, so ".../reports2" is not inside
			// ".../reports"; a malformed string gives false through the catch.
			if (path.equals(path.normalize()) && path.startsWith(basePath))
				validDirectory = Files.isDirectory(path);
		} catch (InvalidPathException e) {
			// Invalid Path
		}
		return validDirectory;
	}
	/**
	 * Path.subpath returns a path without a root, so a leading "/" is added; for the names [h, p,
	 * q], the range (0,2) gives "/h/p".
	 */
	private String getSubPathString(Path path, int beginIndex, int endIndex) {
		Path subPath = path.subpath(beginIndex, endIndex);
		String subPathString = subPath.toString();
		if (!subPathString.startsWith("/"))
			subPathString = "/" + subPathString;
		return subPathString;
	}
	/**
	 * Walks the prefixes of home+path from shortest to longest and rebases onto the first symbolic
	 * link found. For home "/h" and path "/p/q" with p a link, i=2 hits the link, which lies past
	 * the one home name, so queryStringHome becomes "/h/p", queryStringPath becomes "/q" and the
	 * result is the link target + "/q". A link inside the home part instead keeps the query
	 * strings and extends homeDirectory with the remaining home names. Only the first link is
	 * handled.
	 */
	private String checkForSymDirLinktoLoad(String directoryToLoad) throws Exception {
		Path fullQueryPath = Paths.get(this.queryStringHome + this.queryStringPath);
		int fullQueryPathCount = fullQueryPath.getNameCount();
		for (int i = 1; i <= fullQueryPathCount; i++) {
			String subPathString = getSubPathString(fullQueryPath, 0, i);
			Path path = Paths.get(this.reportsDirectory + subPathString);
			if (Files.isSymbolicLink(path)) {
				String pathString = path.toString();
				File directory = new File(pathString);
				this.linkedToDirectory = directory.getCanonicalPath();
				this.homeDirectory = this.linkedToDirectory;
				directoryToLoad = this.linkedToDirectory;
				this.symLinkSubPath = pathString.substring(this.reportsDirectory.length());
				int queryHomePathCount = Paths.get(this.queryStringHome).getNameCount();
				if (i > queryHomePathCount) {
					this.queryStringHome = this.symLinkSubPath;
					this.queryStringPath = "";
					if (i < fullQueryPathCount) {
						subPathString = getSubPathString(fullQueryPath, i, fullQueryPathCount);
						this.queryStringPath = subPathString;
						directoryToLoad += subPathString;
					}
				} else {
					if (i < queryHomePathCount) {
						subPathString = getSubPathString(fullQueryPath, i, queryHomePathCount);
						this.homeDirectory += subPathString;
					}
					if (i < fullQueryPathCount) {
						subPathString = getSubPathString(fullQueryPath, i, fullQueryPathCount);
						directoryToLoad += subPathString;
					}
				}
				break;
			}
		}
		return directoryToLoad;
	}
	private boolean findFiles(String name, String path) {
		// Looks for pdf, doc and csv files and subdirectories in specified directory; an index.html gets its own button
		File directory = new File(path);
		Collection<File> files = FileUtils.getFiles(directory);
		// Set only by subdirectories or pdf/doc/csv files; an index.html does not count, so a
		// folder holding nothing but index.html gets its HTML button and no directory button.
		boolean moreFound = false;
		for(File file : files) {
			if(file.getName().equals("index.html")) {
				// The path is joined with a literal "/" rather than file_separator.
				String filePath = path + "/" + file.getName();
				if (isReportFileAccessible(file))
					createButton(name, filePath, FILE_TYPE_HTML);
			} else if(file.isDirectory() || file.getName().endsWith(".pdf") || file.getName().endsWith(".doc") || file.getName().endsWith(".csv")) {
				// Found either subdirectories, pdf, doc or csv files
				moreFound = true;
			}
		}
		return moreFound;
	}
	/**
	 * Files that fail the license policy are hidden rather than reported. The location is made
	 * relative to the webapp, for example "reports/a/r.pdf", or for a file under a linked target
	 * it is mapped back through symLinkSubPath, for example link "/h/p" and file target/f.pdf give
	 * "reports/h/p/f.pdf".
	 */
	private boolean isReportFileAccessible(File file) {
		try {
			String canonicalPath = file.getCanonicalPath();
			String relativeLocation = null;
			// The separator is appended to the prefix so that a sibling such as "reports2" does
			// not match.
			if (canonicalPath.startsWith(this.reportsDirectory + file_separator)) {
				relativeLocation = "reports" + canonicalPath.substring(this.reportsDirectory.length()).replace(file_separator, "/");
			} else if (!this.linkedToDirectory.isEmpty() && canonicalPath.startsWith(this.linkedToDirectory + file_separator)) {
				relativeLocation = "reports" + this.symLinkSubPath + canonicalPath.substring(this.linkedToDirectory.length());
				relativeLocation = relativeLocation.replace(file_separator, "/");
			}
			// If neither prefix matches, only the canonical path is checked; otherwise the
			// relative location goes first, followed by the canonical path.
			ArchivedReportAccessPolicy.requireLocationAccess(relativeLocation == null
					? Arrays.asList(canonicalPath)
					: Arrays.asList(relativeLocation, canonicalPath));
			return true;
		} catch (LicenseCapabilityException ex) {
			return false;
		} catch (IOException ex) {
			logger.warn("Unable to resolve archived report path", ex);
			return false;
		} catch (RuntimeException ex) {
			logger.warn("Unable to verify archived report license", ex);
			return false;
		}
	}
	private void createButton(String name, String path, int fileType) {
		String shortName = name;
		Popup buttonPopup = new Popup();
		Label tooltipLabel = new Label(name);
		tooltipLabel.setParent(buttonPopup); // Add Label to Popup
		// Width and character limit come from attributes on the panel; unless both are set, the
		// defaults 340px and 30 are used together.
		String buttonWidth = (String)this.navButtonPanel.getAttribute("buttonWidth");
		String buttonCharLimit = (String)this.navButtonPanel.getAttribute("buttonCharLimit");
		if (buttonWidth == null || buttonCharLimit == null) {
			buttonWidth     = "340px";
			buttonCharLimit = "30";
		}
		// A non-numeric limit attribute makes Integer.valueOf throw here.
		int buttonCharLimitInt = Integer.valueOf(buttonCharLimit);
		// With the limit at 30, a 35-character name shows its first 30 characters plus "...", and
		// the full name stays in the tooltip popup.
		if (name.length() > buttonCharLimitInt) {
			shortName = name.substring(0,buttonCharLimitInt) + "...";
		}
		Button button = new Button();
		// The click handlers read this attribute to know which path the button stands for.
		button.setAttribute(FULL_PATH_ATTR, path);
		button.setStyle("margin:10px;text-align:left;font-family:'Trebuchet MS',Helvetica,serif;");
		if (fileType == FILE_TYPE_DIR) {
			button.setLabel(shortName);
			button.setImage("/images/nav/appbar.chevron.right-dark.grey-55x50.png");
			button.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws UiException {
					onDirButtonClick(event);
				}
			});
			button.setZclass("dirButton");
		} else {
			button.setLabel(shortName);
			button.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws UiException {
					onFileButtonClick(event);
				}
			});
			if (fileType == FILE_TYPE_PDF) {
				button.setZclass("pdfButton");
				button.setImage("/images/nav/appbar.page.pdf-red-55x50.png");
			} else if (fileType == FILE_TYPE_DOC) {
				button.setZclass("docButton");
				button.setImage("/images/nav/appbar.page.word-blue-55x50.png");
			} else if (fileType == FILE_TYPE_CSV) {
				button.setZclass("csvButton");
				button.setImage("/images/nav/appbar.page.csv-green-55x50.png");
			} else if (fileType == FILE_TYPE_HTML) {
				button.setZclass("htmlButton");
				button.setImage("/images/nav/appbar.page.text-dark.grey-55x50.png");
			}
		}
		button.setWidth(buttonWidth);
		this.navButtonPanel.appendChild(button);
		this.navButtonPanel.appendChild(buttonPopup);
		button.setTooltip(buttonPopup);
	}
	/**
	 * For home "/h" and path "/q", the result is requestURI + "?home=%2Fh&path=%2Fq", because
	 * URLEncoder also encodes the separator; each parameter is omitted when its field is empty.
	 */
	private String buildBrowserURL() {
		String queryParms = "";
		if (!this.queryStringHome.isEmpty()) {
			String dirPath = this.queryStringHome;
			try {
				dirPath = URLEncoder.encode(dirPath,"UTF-8");
			} catch (UnsupportedEncodingException uee) {
				logger.warn("Unsupported encoding exception: " + uee);
			}
			queryParms = "?home=" + dirPath;
		}
		if (!this.queryStringPath.isEmpty()) {
			String dirPath = this.queryStringPath;
			try {
				dirPath = URLEncoder.encode(dirPath,"UTF-8");
			} catch (UnsupportedEncodingException uee) {
				logger.warn("Unsupported encoding exception: " + uee);
			}
			String appendChar = queryParms.isEmpty() ? "?" : "&";
			queryParms += appendChar + "path=" + dirPath;
		}
		return this.requestURI + queryParms;
	}
	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		// Backslashes are doubled first, so the backslashes added for quotes are not doubled
		// again.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	private void updateQueryString(String url) {
		// This calls the page's updateQueryString function, so that a reload through onLoad
		// reopens the same folder.
		String jsScript = "updateQueryString('" + escapeJsString(url) + "');";
		Clients.evalJavaScript(jsScript);
	}
	public void onDirButtonClick(Event e) {
		Button button = (Button)e.getTarget();
		String directoryPath = (String)button.getAttribute(FULL_PATH_ATTR);
		Path path = Paths.get(directoryPath);
		// Entering a link switches home to its canonical target and records the link's relative
		// path as the new home query part; a second link inside a linked target is refused.
		if (!isWindows && Files.isSymbolicLink(path)) {
			// Just traversed into a Symbolic Directory Link, replace homeDirectory, queryStringHome and queryStringPath
			if (!this.linkedToDirectory.isEmpty()) {
				Messagebox.show("Report Navigator - Does not support symbolic directory links inside a linked to directory");
				return;
			}
			try {
				File directory = new File(directoryPath);
				this.linkedToDirectory = directory.getCanonicalPath();
			} catch (IOException ioe) {
				Messagebox.show("Report Navigator - Unable to resolve canonical directory path for: " + directoryPath);
				return;
			}
			this.symLinkSubPath = directoryPath.substring(this.reportsDirectory.length());
			this.homeDirectory = this.linkedToDirectory;
			this.queryStringHome = this.symLinkSubPath;
			this.queryStringPath = "";
			directoryPath = this.linkedToDirectory;
			loadDirectory(directoryPath);
		} else {
			loadDirectory(directoryPath);
			String directoryName = directoryPath.substring(directoryPath.lastIndexOf(file_separator) + 1);
			// Clicked folders are direct children of the current one, so adding one segment keeps
			// queryStringPath in step; for example "/a" becomes "/a/b".
			this.queryStringPath += file_separator + directoryName;
			updateQueryString(buildBrowserURL());
		}
	}
	public void onFileButtonClick(Event e) {
		Button button = (Button)e.getTarget();
		String fullPathAttr = button.getAttribute(FULL_PATH_ATTR).toString();
		String path = "";
		// Files under a followed link are addressed through the link's path, and all others
		// through their position under reportsDirectory; for example ".../reports/a/r.pdf" becomes
		// reportsURL + "/a/r.pdf".
		if (!this.linkedToDirectory.isEmpty() && fullPathAttr.startsWith(this.linkedToDirectory)) {
			path = this.symLinkSubPath + fullPathAttr.substring(this.linkedToDirectory.length());
		} else {
			path = fullPathAttr.substring(this.reportsDirectory.length());
		}
		path = path.replace(file_separator, "/");
		String reportsURLPath = this.reportsURL + path;
		// A literal "%" in a file name is encoded as "%25" so the browser does not read it as an
		// escape.
		reportsURLPath = reportsURLPath.replace("%", "%25");
		String jsScript = "loadReportPage('" + escapeJsString(reportsURLPath) + "');";
		Clients.evalJavaScript(jsScript);
	}
	public void onClick$navBackButton() {
		// newDir keeps its trailing separator, which loadDirectory strips; nothing happens at
		// home.
		String newDir = this.currentDirectory.substring(0, this.currentDirectory.lastIndexOf(file_separator) + 1);
		if (!this.homeDirectory.equals(this.currentDirectory)) {
			loadDirectory(newDir);
			int lastIndex = this.queryStringPath.lastIndexOf(file_separator);
			// A value of 0 or -1 means one segment or none remains, such as "/a", so the path is
			// cleared; "/a/b" becomes "/a".
			if (lastIndex <= 0) {
				this.queryStringPath = "";
			} else {
				this.queryStringPath = this.queryStringPath.substring(0,lastIndex);
			}
			updateQueryString(buildBrowserURL());
		}
	}
	public void onClick$navHomeButton() {
		// Only the path part is cleared; the home query part, and any followed link, stay as they
		// are.
		loadDirectory(this.homeDirectory);
	    this.queryStringPath = "";
		updateQueryString(buildBrowserURL());
	}

	public void onClick$navLogoutButton() {
		int response = Messagebox.CANCEL;
		// The user is logged out only if the dialog's result equals OK.
		response = Messagebox.show("Log out of " + App.getConfig().getAppName(), "Log Out", Messagebox.OK | Messagebox.CANCEL,  "z-messagebox-icon z-messagebox-question");
		if (response == Messagebox.OK) ZKUtils.logout(this.self);
	}
	private void setPageTitle(Component comp) {
		String hostname = "";
		try {
			hostname = App.getHostName();
		} catch (Exception e) {
			logger.error("Report Navigator - Error finding Host Name");
		}
		// If the host name lookup fails, the title ends with "on " followed by an empty host, for
		// example "Name tag on ".
		final String title = App.getConfig().getAppName() + ' ' + CurrentVersion.getBuildTag() + " on " + hostname;
		this.indexAppName.setValue(App.getConfig().getAppName());
		comp.getPage().setTitle(title);
		
	}
}
