/*
 * Tests that the report navigator opens the index page of a directory it reaches only through a
 * symbolic link under the reports root. TestApp is started once for the class on the temporary
 * folder, with the SURVEYOR edition installed. The test builds the window's fellows by hand, wires
 * them into a ReportNavigatorWindow and writes the state that onLoad would set by reflection. It
 * then loads the root and clicks the resulting button under a fake Execution that collects the
 * client responses.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sl.surveyor.TestApp;
import com.sl.surveyor.licensing.ProductEdition;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zk.ui.util.ConventionWires;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Window;

/** The report navigator (reports/index.zul) on a reports root in a temporary folder. */
class ReportNavigatorWindowTest
{
	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception
	{
		TestApp.start(tmp);
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestApp.stop();
	}

	@Test
	void theIndexOfALinkedDirectoryOpensThroughTheLink() throws Exception
	{
		Path root = tmp.resolve("reports");
		// The target lies outside the reports root, so the only way to reach it from the root is
		// through the link.
		Path target = Files.createDirectories(tmp.resolve("published/weekly"));
		Files.write(target.resolve("index.html"), "<html/>".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(root);
		// The link name "weekly" is what the button label and the URL must show, not the target
		// path published/weekly.
		Files.createSymbolicLink(root.resolve("weekly"), target);

		// the fellows of index.zul that the navigator uses
		Window w = new Window();
		Div panel = new Div();
		panel.setId("navButtonPanel");
		panel.setParent(w);
		Button back = new Button();
		back.setId("navBackButton");
		back.setParent(w);
		Label path = new Label();
		path.setId("navPathLabel");
		path.setParent(w);
		ReportNavigatorWindow nav = new ReportNavigatorWindow();
		ConventionWires.wireFellows(w, nav);

		// what onLoad sets from the request, with the temporary reports root
		Map<String, String> state = Map.of("reportsDirectory", root.toString(), "homeDirectory", root.toString(),
				"linkedToDirectory", "", "symLinkSubPath", "", "reportsURL", "/surveyor/reports");
		// setAccessible lets the test write each named field whatever its access. The empty
		// linkedToDirectory and symLinkSubPath mean the root itself is not reached through a link.
		for (Map.Entry<String, String> e : state.entrySet())
		{
			Field f = ReportNavigatorWindow.class.getDeclaredField(e.getKey());
			f.setAccessible(true);
			f.set(nav, e.getValue());
		}
		nav.loadDirectory(root.toString());
		// This takes the first Button in the panel; get() throws if loadDirectory made none.
		Button index = (Button) panel.getChildren().stream().filter(c -> c instanceof Button).findFirst().get();
		// The htmlButton style shows that the linked directory was recognised as holding an
		// index.html.
		assertEquals("htmlButton", index.getZclass());
		assertEquals("weekly", index.getLabel());

		List<AuResponse> responses = new ArrayList<AuResponse>();
		// Every call on this proxy returns null, and only addAuResponse records its argument,
		// which is enough for the click handler to queue its script.
		ExecutionsCtrl.setCurrent((Execution) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Execution.class },
				(proxy, m, a) -> {
					if (m.getName().equals("addAuResponse"))
						responses.add((AuResponse) a[0]);
					return null;
				}));
		try
		{
			nav.onFileButtonClick(new Event("onClick", index));
		}
		finally
		{
			// This is cleared in finally so that no later code runs with the fake execution still
			// set.
			ExecutionsCtrl.setCurrent(null);
		}
		// The URL is built from reportsURL and the link name, proving the page opens through the
		// link.
		assertEquals("loadReportPage('/surveyor/reports/weekly/index.html');", responses.get(0).getRawData()[0]);
	}
}
