/*
 * Drives the desktop's three status-bar icon handlers as a superadmin, first without a licence and
 * then with the SURVEYOR edition installed. An anonymous subclass records each zul file name
 * instead of opening a window. The current ZK execution is a proxy that only supplies the
 * principal. The finally block resets the licence and the execution, so later tests start without
 * either.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sl.security.SurveyorUserPrincipal;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.TestApp;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.utils.Licensing;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zul.Window;

/**
 * The desktop's status-bar icons keep the licence gate of their menu items: a superadmin opens
 * nothing unlicensed and the icon's screen behind a licensed edition.
 */
class DesktopWindowTest
{
	/**
	 * A fresh directory for each test, so key.inf never exists when Licensing.init runs.
	 */
	@TempDir
	Path home;

	@Test
	void statusBarIconsOpenTheirScreenOnlyWhenLicensed() throws Exception
	{
		List<String> opened = new ArrayList<String>();
		// Overriding showWindow lets the click handlers run without a ZK desktop, and the opened
		// list records which screens they would show.
		DesktopWindow desktop = new DesktopWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			Window showWindow(String zulFile, Map<String, Object> args)
			{
				opened.add(zulFile);
				return null;
			}
		};
		// The principal holds only the "superadmin" role.
		SurveyorUserPrincipal admin = new SurveyorUserPrincipal("admin", Collections.singleton("superadmin"), null);
		// The execution proxy answers getUserPrincipal with admin and returns null for everything
		// else.
		ExecutionsCtrl.setCurrent((Execution) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Execution.class },
				(proxy, m, a) -> m.getName().equals("getUserPrincipal") ? admin : null));
		Licensing.init(home.resolve("key.inf").toFile(), "surveyor", CurrentVersion.getBuildDate());
		try
		{
			desktop.onClick$metricsI();
			desktop.onClick$groupsI();
			desktop.onClick$modeI();
			// Even a superadmin opens nothing while no edition is licensed.
			assertEquals(Collections.emptyList(), opened);

			// The edition is installed through the test hook named by the string, not through a
			// key.
			TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
			desktop.onClick$metricsI();
			desktop.onClick$groupsI();
			desktop.onClick$modeI();
			// The list shows one screen per click, in click order.
			assertEquals(Arrays.asList("manage_metrics.zul", "manage_groups.zul", "system_mode.zul"), opened);
		}
		finally
		{
			TestApp.licensing("resetForTests");
			ExecutionsCtrl.setCurrent(null);
		}
	}
}
