/*
 * Converts HTML, given as a Text, a string or a file name, into a DOCX document with Aspose.Words
 * and writes it to a stream or returns it as bytes. The Text and string overloads all reach one
 * private method that loads the HTML with a custom image-loading callback. The callback serves
 * chart and static-image URLs from the temp directory or the web root's images folder and refuses
 * paths that leave those folders. After loading, configureAndCleanup sets margins and orientation,
 * resets table formatting through a visitor and adds a centered page-number footer before the
 * document is saved.
 */
package com.sl.surveyor.utils;

import com.aspose.words.Cell;
import com.aspose.words.CellCollection;
import com.aspose.words.CellFormat;
import com.aspose.words.CellMerge;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.HeaderFooterType;
import com.aspose.words.IResourceLoadingCallback;
import com.aspose.words.LineStyle;
import com.aspose.words.LoadFormat;
import com.aspose.words.LoadOptions;
import com.aspose.words.NodeCollection;
import com.aspose.words.NodeType;
import com.aspose.words.Orientation;
import com.aspose.words.PageSetup;
import com.aspose.words.Paragraph;
import com.aspose.words.ParagraphAlignment;
import com.aspose.words.ResourceLoadingAction;
import com.aspose.words.ResourceLoadingArgs;
import com.aspose.words.ResourceType;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.SaveFormat;
import com.aspose.words.Shading;
import com.aspose.words.Table;
import com.aspose.words.VisitorAction;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Text;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.log4j.Logger;

public class AsposeUtils {

	private static final Logger logger = Logger.getLogger(AsposeUtils.class);

	/**
	 * Exact path the callback treats as a chart request; the file to serve comes from the query
	 * string.
	 */
	private static final String SURVEYOR_CHART_PATH = "/surveyor/servlet/DisplayChart";
	private static final String SURVEYOR_IMAGES_PATH = "/surveyor/images/";
	/**
	 * Lower-case suffixes checked case-insensitively by hasAllowedImageExtension; any other suffix
	 * makes a static-image request return SKIP.
	 */
	private static final String[] WORD_IMAGE_EXTENSIONS = {
			".bmp", ".emf", ".gif", ".ico", ".jpeg", ".jpg", ".png", ".svg", ".wmf"
	};

	static {
		// Runs once, when the class is first used; a failure is only logged and not rethrown, so
		// the class still loads and conversions still run.
		com.aspose.words.License license = new com.aspose.words.License();
		File licFile = new File(App.getAppHome(),"lib/Aspose.Words.lic");
		try {
			license.setLicense(new FileInputStream(licFile));
			logger.debug("Successfully loaded the Aspose.Words license file.");
		} catch (Exception e) {
			logger.error("Unable to load Aspose.Words license file.", e);
		}
	}

	public static byte[] convertHTMLToWord(Text content) throws Exception {
		return convertHTMLToWord(content, null);
	}

	public static byte[] convertHTMLToWord(Text content, String trustedSurveyorBaseUri) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 50);
		// Orientation comes from the Text's "page-orientation" property; a null value is later
		// replaced by the configured default.
		convertHTMLToWord(content, out, (String)content.getProperty("page-orientation"), trustedSurveyorBaseUri);
		return out.toByteArray();
	}

	public static void convertHTMLToWord(Text content, OutputStream out, String orientation) throws Exception {
		convertHTMLToWord(content, out, orientation, null);
	}

	public static void convertHTMLToWord(Text content, OutputStream out, String orientation, String trustedSurveyorBaseUri)
			throws Exception {
		// No base URI is passed here; the trusted base URI is used only by the callback's origin
		// check.
		convertHTMLToWord(content.getText(), out, orientation, null, trustedSurveyorBaseUri);
	}

	public static void convertHTMLToWord(String content, OutputStream out, String orientation, String baseURI)
			throws Exception {
		convertHTMLToWord(content, out, orientation, baseURI, null);
	}

	/**
	 * Each public HTML-string overload ends here; the file-name overload loads separately, without
	 * the callback.
	 */
	private static void convertHTMLToWord(String content, OutputStream out, String orientation, String baseURI,
			String trustedSurveyorBaseUri) throws Exception {
		//Convert the text to an input stream
		InputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));

		//Convert the HTML snippet into a Word doc
	    Document doc = null;
	    // HTML load format, no password, and the given base URI for resolving relative resource
	    // links.
	    LoadOptions loadOpts = new LoadOptions(LoadFormat.HTML, null, baseURI);
	    // Static images are served from the application's web root and charts from the JVM temp
	    // directory named by java.io.tmpdir.
	    loadOpts.setResourceLoadingCallback(createSurveyorResourceLoadingCallback(App.getWebRoot(),
	    		new File(System.getProperty("java.io.tmpdir")), trustedSurveyorBaseUri));
	    try {
	    	doc = new Document(is, loadOpts);
	    } catch (Exception e) {
	    	logger.error("Unable to convert HTML text to Word.", e);
	    	// Rethrown after logging, so doc is never null past this block.
	    	throw e;
	    } finally {
	    	// Closed in finally so the stream is released on both success and failure.
	    	is.close();
	    }

	    //Configure the document
	    configureAndCleanup(doc, orientation);

	    //Save the document as OOXML (docx)
	    doc.save(out, SaveFormat.DOCX);
	}

	/**
	 * Package-visible factory that takes explicit directories, so a callback can be built without
	 * the App-derived paths.
	 */
	static IResourceLoadingCallback createSurveyorResourceLoadingCallback(File webRoot,
			File tempDirectory, String trustedSurveyorBaseUri) {
		return new SurveyorResourceLoadingCallback(webRoot, tempDirectory, trustedSurveyorBaseUri);
	}

	/**
	 * Checks each image request in order: origin, then the chart path, then the images prefix.
	 * Matching requests are served from disk or skipped, and all other requests fall back to the
	 * library's own loading.
	 */
	private static final class SurveyorResourceLoadingCallback implements IResourceLoadingCallback {

		private final File webRoot;
		private final File tempDirectory;
		private final URI trustedSurveyorBaseUri;

		private SurveyorResourceLoadingCallback(File webRoot, File tempDirectory, String trustedSurveyorBaseUri) {
			this.webRoot = webRoot;
			this.tempDirectory = tempDirectory;
			// parseUri yields null for a null, empty or malformed value, so with no base only
			// relative and loopback URLs pass the origin check.
			this.trustedSurveyorBaseUri = parseUri(trustedSurveyorBaseUri);
		}

		@Override
		public int resourceLoading(ResourceLoadingArgs args) throws Exception {
			// Only images are intercepted; stylesheets and other resources use default loading.
			if ((args == null) || (args.getResourceType() != ResourceType.IMAGE)) {
				return ResourceLoadingAction.DEFAULT;
			}

			URI resourceUri = parseUri(args.getUri());
			if ((resourceUri == null) || !isTrustedSurveyorOrigin(resourceUri, this.trustedSurveyorBaseUri)) {
				return ResourceLoadingAction.DEFAULT;
			}

			// A relative "images/logo.png" becomes "/surveyor/images/logo.png", so it hits the
			// same branches as the absolute form.
			String path = normalizeSurveyorPath(resourceUri.getPath());
			if (SURVEYOR_CHART_PATH.equals(path)) {
				// getPath excludes the query, so "/surveyor/servlet/DisplayChart?filename=x"
				// matches here and the filename is read in provideChart.
				return provideChart(args, resourceUri);
			}

			if ((path != null) && path.startsWith(SURVEYOR_IMAGES_PATH)) {
				// For "/surveyor/images/icons/a.png" the relative path passed on is "icons/a.png".
				return provideStaticImage(args, path.substring(SURVEYOR_IMAGES_PATH.length()));
			}

			// Allowed-origin URLs outside both known paths are left to the library's default
			// loading.
			return ResourceLoadingAction.DEFAULT;
		}

		private int provideChart(ResourceLoadingArgs args, URI resourceUri) {
			String filename = getSingleChartFilename(resourceUri.getRawQuery());
			// SKIP, unlike DEFAULT, drops the image instead of letting the library fetch the URL
			// itself.
			if ((this.tempDirectory == null) || !isAllowedChartFilename(filename)) {
				return ResourceLoadingAction.SKIP;
			}

			return provideFile(args, this.tempDirectory.toPath(), filename);
		}

		private int provideStaticImage(ResourceLoadingArgs args, String relativePath) {
			if ((this.webRoot == null) || (relativePath == null) || relativePath.length() == 0
					|| !hasAllowedImageExtension(relativePath)) {
				return ResourceLoadingAction.SKIP;
			}

			// Relative paths resolve under the web root's "images" folder.
			return provideFile(args, new File(this.webRoot, "images").toPath(), relativePath);
		}

		/**
		 * Copies a file's bytes into args only when it is a regular file inside root, both before
		 * and after symlinks are resolved. Any other case, or any I/O error, yields SKIP.
		 */
		private int provideFile(ResourceLoadingArgs args, Path root, String relativePath) {
			try {
				// toRealPath throws for a missing root, which the catch turns into SKIP.
				Path realRoot = root.toRealPath();
				// normalize collapses "..", so "../x" ends up outside realRoot and fails the
				// startsWith check.
				Path candidate = realRoot.resolve(relativePath).normalize();
				// With NOFOLLOW_LINKS a symlink as the final element is not a regular file and is
				// rejected.
				if (!candidate.startsWith(realRoot) || !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) {
					return ResourceLoadingAction.SKIP;
				}

				// Resolving again catches symlinked directories in the middle of the path that
				// point outside the root.
				Path realCandidate = candidate.toRealPath();
				if (!realCandidate.startsWith(realRoot) || !Files.isRegularFile(realCandidate, LinkOption.NOFOLLOW_LINKS)) {
					return ResourceLoadingAction.SKIP;
				}

				// The whole file is read into memory and handed to the library as the image data.
				args.setData(Files.readAllBytes(realCandidate));
				return ResourceLoadingAction.USER_PROVIDED;
			} catch (Exception e) {
				logger.debug("Unable to load a local Surveyor resource for Word export.", e);
				return ResourceLoadingAction.SKIP;
			}
		}
	}

	private static URI parseUri(String value) {
		if ((value == null) || (value.length() == 0)) {
			return null;
		}

		try {
			return new URI(value);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	private static boolean isTrustedSurveyorOrigin(URI resourceUri, URI trustedBaseUri) {
		if (!resourceUri.isAbsolute()) {
			return resourceUri.getRawAuthority() == null;
		}

		if ((resourceUri.getUserInfo() == null) && isHttpScheme(resourceUri.getScheme())) {
			String host = resourceUri.getHost();
			if (isLoopbackHost(host)) {
				return true;
			}

			return (trustedBaseUri != null) && (trustedBaseUri.getUserInfo() == null)
					&& isHttpScheme(trustedBaseUri.getScheme())
					&& equalsIgnoreCase(resourceUri.getScheme(), trustedBaseUri.getScheme())
					&& equalsIgnoreCase(host, trustedBaseUri.getHost())
					&& effectivePort(resourceUri) == effectivePort(trustedBaseUri);
		}

		return false;
	}

	private static boolean isHttpScheme(String scheme) {
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Plain string comparison of the host; no name resolution is done.
	 */
	private static boolean isLoopbackHost(String host) {
		return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
				|| "::1".equals(host) || "0:0:0:0:0:0:0:1".equals(host);
	}

	/**
	 * Both values must be non-null; a null on either side compares as unequal.
	 */
	private static boolean equalsIgnoreCase(String first, String second) {
		return (first != null) && (second != null) && first.equalsIgnoreCase(second);
	}

	/**
	 * getPort is -1 when no port is given, so the scheme default is used: 443 for https, otherwise
	 * 80.
	 */
	private static int effectivePort(URI uri) {
		if (uri.getPort() >= 0) {
			return uri.getPort();
		}

		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * Only relative "servlet/" and "images/" paths get the "/surveyor/" prefix; everything else is
	 * returned unchanged.
	 */
	private static String normalizeSurveyorPath(String path) {
		if (path == null) {
			return null;
		}

		if (path.startsWith("/surveyor/")) {
			return path;
		}

		if (path.startsWith("servlet/") || path.startsWith("images/")) {
			return "/surveyor/" + path;
		}

		return path;
	}

	/**
	 * Accepts only a query made of exactly one "filename=" parameter. "filename=public-1.png"
	 * gives "public-1.png", while "filename=a&x=1" or "id=1" gives null. A failed percent-decode
	 * also gives null.
	 */
	private static String getSingleChartFilename(String rawQuery) {
		if ((rawQuery == null) || (rawQuery.indexOf('&') >= 0) || !rawQuery.startsWith("filename=")) {
			return null;
		}

		try {
			return URLDecoder.decode(rawQuery.substring("filename=".length()), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Allowing only letters, digits, dot, underscore and hyphen keeps the name at the top level of
	 * the temp directory. Names must start with "public-" and end in .png or .jpeg; ".jpg" is not
	 * accepted.
	 */
	private static boolean isAllowedChartFilename(String filename) {
		return (filename != null) && filename.startsWith("public-") && filename.matches("[A-Za-z0-9._-]+")
				&& (filename.toLowerCase(Locale.ROOT).endsWith(".png")
						|| filename.toLowerCase(Locale.ROOT).endsWith(".jpeg"));
	}

	private static boolean hasAllowedImageExtension(String path) {
		String lowerPath = path.toLowerCase(Locale.ROOT);
		for (String extension : WORD_IMAGE_EXTENSIONS) {
			if (lowerPath.endsWith(extension)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Loads straight from the file name without custom LoadOptions, so the resource callback is
	 * not installed for this path.
	 */
	public static void convertHTMLToWord(String fileName, OutputStream out, String orientation) throws Exception {
		//Convert the HTML file into a Word doc
	    Document doc = null;
	    try {
	    	doc = new Document(fileName);
	    } catch (Exception e) {
	    	logger.error("Unable to convert HTML text to Word.", e);
	    	throw e;
	    }

	    //Configure the document
	    configureAndCleanup(doc, orientation);

	    //Save the document as OOXML (docx)
	    doc.save(out, SaveFormat.DOCX);
	}

	/**
	 * Applies page layout and table cleanup in place and appends a page-number footer; callers
	 * save the document afterwards.
	 */
	public static void configureAndCleanup(Document doc, String orientation) throws Exception {
		// Default the orientation from the config if one wasn't provided	
	    if (orientation == null && App.getConfig() != null ) {
	    	orientation = App.getConfig().getPageOrientationDefault();
	    }
		//Configure the page for all sections (there shouldn't be more the one section in a given document
	    DocumentBuilder builder = new DocumentBuilder(doc);
	    PageSetup setup = builder.getPageSetup();
	    // Margins are in points, so 54 is three-quarters of an inch at 72 points per inch.
	    setup.setLeftMargin(54);
	    setup.setRightMargin(54);
	    setup.setTopMargin(54);
	    setup.setBottomMargin(54);
	    if ("landscape".equals(orientation)) {
	    	setup.setOrientation(Orientation.LANDSCAPE);
	    }
		
	    //Clean up the document updating table rows that are broken across pages or tables styles and fore- and back-grounds
	    DocumentVisitor visitor = new CleanupVisitor();
	    // Deep search includes nested tables, so their nodes can be visited both directly and
	    // through the enclosing table.
	    NodeCollection tables = doc.getChildNodes(NodeType.TABLE, true);
	    Table table;
	    for (Object tableNode : tables) {
			table = (Table) tableNode;
			try {
				// A failure here is logged and ignored so the visitor still runs on the table.
				table.setCellSpacing(0);
			} catch (Exception e) {
				logger.debug("Could not set cell spacing on table: " + e.getMessage());
			}
			table.accept(visitor);
		}
	
	    //Add page numbers
	    builder.moveToSection(0);
	    builder.moveToHeaderFooter(HeaderFooterType.FOOTER_PRIMARY);
	    builder.getParagraphFormat().setAlignment(ParagraphAlignment.CENTER);
	    builder.write("Page ");
	    builder.insertField("PAGE", "");
	}
	
	/**
	 * Every visit method returns CONTINUE, so each table is traversed fully.
	 */
	private static class CleanupVisitor extends DocumentVisitor {
		
		public int visitCellStart(Cell cell) throws Exception {
			//Clean up the borders to the default for the cell
			CellFormat cellFormat = cell.getCellFormat();
			if (cellFormat.getHorizontalMerge() == CellMerge.PREVIOUS || cellFormat.getVerticalMerge() == CellMerge.PREVIOUS) {
				// A cell merged into a previous one has its content removed, so only the first
				// cell of a merge keeps text.
				cell.removeAllChildren();
			}

			cellFormat.getBorders().clearFormatting();
			cellFormat.getBorders().setLineStyle(LineStyle.SINGLE);
			Paragraph firstPara = cell.getFirstParagraph();
			if( firstPara != null ) {
				Shading cellShading = cellFormat.getShading();
				Color firstParaForeground = firstPara.getParagraphFormat().getShading().getForegroundPatternColor();
				// Copies a non-zero paragraph shading colour to the cell background only when the
				// cell's background value is zero.
				if( firstParaForeground.getRGB() != 0 && cellShading.getBackgroundPatternColor().getRGB() == 0 ) {
					cellShading.setBackgroundPatternColor(firstParaForeground);
				}
			}

			return VisitorAction.CONTINUE;
		}		
		
		public int visitRowEnd(Row row) throws Exception {
			// Validate and remove any dangling merges
			CellCollection cells = row.getCells();
			Cell cell;
			// Walks backwards from the last cell, so removing a cell does not shift the indices
			// still to be read. For [A, B(prev), C(prev)] it removes C, then B, and stops at A.
			for (int i = cells.getCount() - 1; i >= 0; i--) {
				cell = cells.get(i);
				if (cell.getCellFormat().getHorizontalMerge() != CellMerge.PREVIOUS) {
					break;
				}
				cell.remove();
			}
			
			return VisitorAction.CONTINUE;
		}

		public int visitParagraphStart(Paragraph paragraph) throws Exception {
			paragraph.getParagraphFormat().getBorders().clearFormatting();
			// Every paragraph visited inside a table is kept with the next one.
			paragraph.getParagraphFormat().setKeepWithNext(true);
			return VisitorAction.CONTINUE;
		}

		public int visitRowStart(Row row) throws Exception {
			// Rows are kept whole on a single page.
			row.getRowFormat().setAllowBreakAcrossPages(false);
			return VisitorAction.CONTINUE;
		}
		
		public int visitRun(Run run) throws Exception {
			run.getFont().getBorder().clearFormatting();
			return VisitorAction.CONTINUE;
		}		
	}

}
