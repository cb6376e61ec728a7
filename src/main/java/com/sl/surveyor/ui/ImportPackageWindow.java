/*
 * Drives a package import dialog. A package comes from an uploaded .xml, .zip or .pkg file or from
 * the library list, and either way ends up in files, a map from entry name to content, with name
 * kept for display. showPackage then reads the package's details, checks them against this
 * version, sets one checkbox per importable part according to the user's privileges and swaps the
 * upload panel for the options. The OK handler imports only parts whose checkbox is both visible
 * and checked.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges.Privilege;
import com.sl.surveyor.importer.PackageImporter;
import com.sl.surveyor.importer.PackageImporter.PackageInfo;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.surveyor.utils.Licensing;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Vbox;

public class ImportPackageWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	private Button fileUL;

	private Vbox uploadPanel;
	private Vbox  optionsPanel;
	private Hbox buttonBox;

	private Checkbox viewsCB;
	private Checkbox groupsCB;
	private Checkbox intervalsCB;
	private Checkbox schedulesCB;
	private Checkbox librariesCB;
	private Checkbox overwriteCB;

	private Label infoL;
	private Label descriptionL;
	private Listbox libraryLB;

	/**
	 * Maps an entry name such as "groups.xml" to its bytes; null until a package loads, and reset
	 * to null when an upload fails.
	 */
	private Map<String, byte[]> files;
	String name = null;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		Licensing.requireCapability(LicenseCapability.VIEW_IMPORT);
		
		super.doAfterCompose(comp);

		// Any one of these five privileges lets the dialog open, and without all of them a close
		// event is posted and the refusal shown and logged. Posted events are queued, so the setup
		// below still runs.
		if (!ZKUtils.isAllowed(Privilege.EDIT_GROUPS) && !ZKUtils.isAllowed(Privilege.IMPORT_GROUPS)
				&& !ZKUtils.isAllowed(Privilege.EDIT_LIBRARIES) && !ZKUtils.isAllowed(Privilege.EDIT_VIEWS)
				&& !ZKUtils.isAllowed(Privilege.PUBLISHER_ADMIN)) {

			Events.postEvent("onClose", window, null);
			Messagebox.show("You are not authorized to access " + window.getTitle(), "Authorization Error",
					Messagebox.OK, "z-messagebox-icon z-messagebox-error");
			ZKUtils.logUserAction(ZKUtils.getUserName(), "unauthorized access",
					"You are not authorized to access " + window.getTitle(), Level.WARN);
		}

		fileUL.addEventListener("onUpload", new EventListener<Event>() {

			@Override
			public void onEvent(Event event) throws Exception {
				processUpload(event);
			}
		});

		// Each library package becomes a list item whose value is its File, and the loop's local
		// name shadows the field, which stays untouched here.
		for (Entry<String, File> entry : PackageImporter.getLibraryPackages().entrySet()) {
			String name = entry.getKey();
			new Listitem(name, entry.getValue()).setParent(libraryLB);
		}

		libraryLB.setSelectedIndex(0);

		libraryLB.addEventListener(Events.ON_SELECT, new EventListener<SelectEvent<Listitem, File>>() {

			@Override
			public void onEvent(SelectEvent<Listitem, File> event) throws Exception {
				// Loads the chosen library package in place of any earlier one. Items without a
				// File are ignored, and a load error leaves files and name as they were.
				Listitem li = libraryLB.getSelectedItem();
				File f = li.getValue();

				if (f != null) {
					try {
						files = PackageImporter.loadPackage(f);
						name = li.getLabel();
						showPackage();
					} catch (Exception e) {
						Messagebox.show("Error loading package: " + e.getMessage(), "Import Package", Messagebox.OK,
								"z-messagebox-icon z-messagebox-error");
					}
				}
			}
		});
	}

	public void fileUL$onClose(Event e) {
		Events.postEvent("onClose", window, null);
	}

	public void processUpload(Event e) throws InterruptedException {
		try {
			UploadEvent ue = (UploadEvent) e;
			Media m = ue.getMedia();

			// The extension is lower-cased, so FILE.PKG is accepted like file.pkg, and a name with
			// no extension gives an empty string and falls to the invalid-type branch.
			String extension = FilenameUtils.getExtension(m.getName()).toLowerCase();
			FileValidationService fileValidator = FileValidationService.getInstance();

			if ("xml".equals(extension)) {
				
				try {
					byte[] xmlData = fileValidator.processAndValidateXmlUpload(m); 
					// A lone XML upload becomes a package holding only groups.xml, so only the
					// groups checkbox stays visible and the others are hidden for lacking their
					// entries.
					files = new HashMap<String, byte[]>();
					files.put("groups.xml", xmlData);
					name = fileValidator.sanitizeFilename(m.getName());
				} catch (SecurityException | IOException ex) {
					throw new Exception("Invalid XML file: " + ex.getMessage());
				}
			} else if ("zip".equals(extension) || "pkg".equals(extension)) {
				
				try {
					files = fileValidator.processAndValidateZipUpload(m);
					name = fileValidator.sanitizeFilename(m.getName());
				} catch (SecurityException | IOException ex) {
					throw new Exception("Invalid package file: " + ex.getMessage());
				}
			} else {
				throw new Exception("Invalid file type");
			}
			
			showPackage();
		} catch (Exception ex) {
			Messagebox.show("Invalid file format detected. Please select a valid file for upload.", "File Type Error",
					Messagebox.OK, "z-messagebox-icon z-messagebox-error");
			files = null;
			name = null;
		}
	}

	private void showPackage() throws Exception {
		try {
			// Failures in reading or validating the package are shown in this method's own message
			// box, so files stays loaded even when its details cannot be displayed.
			PackageInfo pi = PackageImporter.getPackageInfo(files);
			PackageImporter.validateAgainstThisVersion(pi);

			configureCheckbox(groupsCB, "groups.xml",
					ZKUtils.isAllowed(Privilege.EDIT_GROUPS) || ZKUtils.isAllowed(Privilege.IMPORT_GROUPS));
			configureCheckbox(viewsCB, "all_views.xml", ZKUtils.isAllowed(Privilege.EDIT_VIEWS));
			configureCheckbox(schedulesCB, "schedules.xml", ZKUtils.isAllowed(Privilege.PUBLISHER_ADMIN));
			configureCheckbox(librariesCB, "libraries.xml", ZKUtils.isAllowed(Privilege.EDIT_LIBRARIES));
			configureCheckbox(intervalsCB, "user.properties", ZKUtils.isAllowed(Privilege.EDIT_VIEWS));

			// If package name is missing, use the uploaded/selected filename for display
			if (pi.packageName == null && name != null) {
				pi.packageName = name;
			}

			// With name "Reports" and version "2.1" the text is "Reports v2.1". "Reports 2.1"
			// stays as it is because it already ends with the version, and with no name at all the
			// text is "package".
			final String packageDisplayStr;
			String packageDisplayName = "package";
			if (pi.packageName != null) {
				packageDisplayName = pi.packageName.trim();
				if (pi.packageVersion != null && !packageDisplayName.endsWith(pi.packageVersion)) {
					packageDisplayName += " v" + pi.packageVersion;
				}
			}
			packageDisplayStr = packageDisplayName;
			
			infoL.setValue("Import " + packageDisplayStr + " from Surveyor " + pi.requiresSurveyorVersion); 
			
			if (pi.packageDescription != null)
				descriptionL.setValue(pi.packageDescription);

			buttonBox.setVisible(true);
			optionsPanel.setVisible(true);
			uploadPanel.setVisible(false);
			window.getFellow("bar").setVisible(true);
		} catch (Exception e) {
			Messagebox.show(e.getMessage(), "Package Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
		}
	}

	/**
	 * Hides the box when the package lacks the entry, otherwise appends the entry's item count,
	 * e.g. "Groups" with 12 items becomes "Groups (12)". Without the privilege the box is
	 * disabled, greyed and unchecked, so the OK handler treats it as not chosen, and with it the
	 * box starts checked.
	 */
	private void configureCheckbox(Checkbox cb, String filename, boolean hasPriv) {
		if (!files.containsKey(filename)) {
			cb.setVisible(false);
		} else {
			cb.setLabel(cb.getLabel() + " (" + PackageImporter.getItemCount(files, filename) + ")");
		}

		cb.setDisabled(!hasPriv);
		if (!hasPriv) {
			cb.setTooltiptext("Insufficient privilege to perform this action");
			cb.setChecked(false);
			cb.setStyle("color:gray");
		} else {
			cb.setStyle("");
			cb.setTooltiptext("");
			cb.setChecked(true);
		}
	}

	public void onClick$okB(Event e) throws InterruptedException {
		// The license is checked again when the import actually runs, not only when the dialog
		// opens.
		Licensing.requireCapability(LicenseCapability.VIEW_IMPORT);

		try {
			boolean overwrite = overwriteCB.isChecked();

			// A hidden box means the package has no such entry, so a part counts only when its box
			// is visible and checked.
			boolean views = viewsCB.isVisible() && viewsCB.isChecked();
			boolean groups = groupsCB.isVisible() && groupsCB.isChecked();
			boolean schedules = schedulesCB.isVisible() && schedulesCB.isChecked();
			boolean intervals = intervalsCB.isVisible() && intervalsCB.isChecked();
			boolean libraries = librariesCB.isVisible() && librariesCB.isChecked();

			Collection<EventMessage> messages = PackageImporter.importPackageForUser(files, overwrite, libraries, views,
					groups, schedules, intervals);

			// An import that reports nothing still gets one "Import Complete" line, so the result
			// window is never empty.
			if (messages.isEmpty()) {
				messages.add(new EventMessage("Import Complete"));
			}

			EventMessageWindow w = new EventMessageWindow("Import Surveyor Package", "Log Details", messages);

			w.setPage(getPage());
			w.doOverlapped();
			ZKUtils.logUserAction("import surveyor package");
			Events.postEvent("onClose", this.window, null);
		} catch (Exception ex) {
			// On failure the dialog stays open showing the error text.
			Messagebox.show("Error: " + ex.getMessage(), "Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
		}
	}

	public void onClick$cancelB(Event e) {
		super.destroy();
	}

}
