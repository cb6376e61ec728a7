/*
 * Lists the publisher's failed emails for an administrator and lets them resend or cancel the
 * selected ones. doAfterCompose must run first: it creates the dialog map, registers a
 * DesktopObserver for emailer fail, success and update events, builds the Resend/Cancel context
 * menu, and then calls show. show rebuilds the whole list from the email store, and handleEvent
 * calls it again for every received event. Each row's content icon opens an EmailContentWindow,
 * which is tracked by email id in contentWindows so that closing or destroying this window also
 * destroys the open dialogs.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.licensing.FailedEmailLicensePolicy;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.EmailerFailEvent;
import com.sl.surveyor.publisher.EmailerSuccessEvent;
import com.sl.surveyor.publisher.EmailerUpdateEvent;
import com.sl.surveyor.publisher.FailedEmailFiles;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.UnlicensedException;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.zkoss.zhtml.Messagebox;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Allows the Administrator to manage failed emails sent from the publisher.
 */
public class ManageEmailWindow extends SurveyorForwardComposer {

	/**
	 * These MIME types are matched with contains() against each body part's content type, so
	 * parameters such as a charset suffix still match. They also serve as the keys that
	 * createImage uses to choose an icon.
	 */
	private static final String TEXT_PLAIN = "text/plain";
	private static final String TEXT_HTML = "text/html";
	private static final String APPLICATION_MSWORD = "application/msword";
	private static final String APPLICATION_PDF = "application/pdf";
	private static final Logger logger = Logger.getLogger(ManageEmailWindow.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Used both as the id of the popup and as the listbox's context reference, so the two must
	 * stay equal for right-click to open the menu.
	 */
	private static final String RESEND = "resend";

	private Menupopup mp;

	private Listbox emailLB;

	/**
	 * Delivers emailer events into handleEvent on this desktop. It stays registered until cleanup
	 * removes it.
	 */
	private DesktopObserver dob;

	// track multiple Email Content dialogs
	private Map<Integer, EmailContentWindow> contentWindows;

	/**
	 * The map is created before show runs, because the icon click handlers built there open
	 * dialogs that are stored in it.
	 */
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		contentWindows = new HashMap<Integer, EmailContentWindow>();
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);
		// The observer casts its argument to Event, so anything published to it must be an Event.
		dob = new DesktopObserver(comp.getDesktop(), new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				handleEvent((Event<?>) arg);
			}
		});
		// A cancel posts EmailerUpdateEvent, which returns through this registration and refreshes
		// the list.
		Events.addEventListener(EmailerFailEvent.class, dob);
		Events.addEventListener(EmailerSuccessEvent.class, dob);
		Events.addEventListener(EmailerUpdateEvent.class, dob);

		// The popup is built in code and given the RESEND id so that emailLB.setContext(RESEND)
		// below can resolve it.
		mp = new Menupopup();
		mp.setParent(self);
		mp.setId(RESEND);
		Menuitem mi = new Menuitem("Resend");
		mi.setParent(mp);
		emailLB.setContext(RESEND);
		mi.addEventListener("onClick", new EventListener() {

			@Override
			public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
				onClick$resendMI(event);
			}
		});

		mi = new Menuitem("Cancel");
		mi.setParent(mp);
		mi.addEventListener("onClick", new EventListener() {

			@Override
			public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
				onClick$cancelMI(event);
			}
		});

		// replace the existing close handler so that open content dialogs are closed too
		self.removeEventListener("onClose", (EventListener) self.getListenerIterator("onClose").next());
		// The loop iterates a copy of the values, so it is not disturbed if contentWindows changes
		// while the dialogs are destroyed.
		self.addEventListener("onClose", new EventListener() {
			@Override
			public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
				for (EmailContentWindow subWindow : new HashSet<EmailContentWindow>(contentWindows.values())) {
					subWindow.destroy();
				}

			}
		});

		show();

	}

	/**
	 * Clears the list and builds one row per stored record, sorted by ascending id (for example 7,
	 * 3, 5 becomes 3, 5, 7). Every record gets a row. If the license check throws
	 * UnlicensedException, the row gets placeholder cells. Any other exception is logged, and the
	 * row keeps whatever cells were added before the failure.
	 */
	private void show() {
		emailLB.getItems().clear();
		List<EmailRecord> emails = (List) App.getEmailStore().getAllRecords();

		if ((emails != null) && !emails.isEmpty()) {
			Collections.sort(emails, new Comparator<EmailRecord>() {
				@Override
				public int compare(EmailRecord o1, EmailRecord o2) {
					return o1.getId().compareTo(o2.getId());
				}
			});
			for (EmailRecord er : emails) {
				Listitem li = new Listitem();
				li.setValue(er);
				try {
					FailedEmailLicensePolicy.requireAccess(er);

					new Listcell(er.getSubject()).setParent(li);
					new Listcell(er.getRecipients()).setParent(li);
					new Listcell(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(er.getFirstFailedAt()))
							.setParent(li);
					MimeMessage message = er.getMimeMessage();
					// Integer division truncates the size. For example, 1500 bytes shows "1 KB",
					// and anything under 1024 bytes, including the -1 that JavaMail returns for an
					// unknown size, shows "0 KB".
					Listcell lc = new Listcell(message.getSize() / 1024 + " KB");
					lc.setStyle("text-align: right");
					lc.setParent(li);

					// This throws ClassCastException if the content is not a Multipart, which
					// lands in the generic catch below.
					lc = createIconContentCell(message, er.getId());
					lc.setParent(li);

					lc = new Listcell();
					lc.setStyle("text-align: center");
					Image infoI = new Image("/images/Info Round Blue 16 n p.png");
					Popup tooltip = new Popup();
					tooltip.setWidth("450px");
					tooltip.setStyle("background:lightyellow");
					Vbox popupVB = new Vbox();
					new Label("Category Name: " + er.getCategoryName()).setParent(popupVB);
					new Label("Schedule Name: " + er.getViewName()).setParent(popupVB);
					new Label("Message: " + er.getErrorMessage()).setParent(popupVB);
					popupVB.setParent(tooltip);
					// The tooltip is attached to the row's cell, so clearing the list items
					// removes it too.
					tooltip.setParent(lc);
					infoI.setTooltip(tooltip);
					lc.appendChild(infoI);
					lc.setParent(li);
				} catch (UnlicensedException e) {
					appendRestrictedEmailCells(li, e.getMessage());
				} catch (Exception e) {
					logger.warn(e.getMessage());
					logger.debug("", e);
				}
				li.setParent(emailLB);
			}

		}
	}

	/**
	 * Adds six cells so the row lines up with a licensed row: subject, recipients, date, size,
	 * content and info. The lock icon's tooltip carries the license message.
	 */
	private void appendRestrictedEmailCells(Listitem item, String detail) {
		new Listcell("Restricted Publisher email").setParent(item);
		new Listcell("").setParent(item);
		new Listcell("").setParent(item);
		new Listcell("-").setParent(item);
		Listcell content = new Listcell();
		content.setStyle("text-align: center");
		Image lock = new Image("/images/lock.gif");
		lock.setTooltiptext(detail);
		content.appendChild(lock);
		content.setParent(item);
		new Listcell("").setParent(item);
	}

	/**
	 * Reloads the record from the store by id and re-checks the license on every click, so click
	 * handlers act on the current stored record rather than the one captured when the row was
	 * built. An UnlicensedException propagates out of the handler.
	 */
	private EmailRecord getAuthorizedEmail(Integer id) {
		EmailRecord record = App.getEmailStore().getEmail(id);
		FailedEmailLicensePolicy.requireAccess(record);
		return record;
	}

	/**
	 * Collects the EmailRecord values of the selected rows. The result is an empty set, not null,
	 * when nothing is selected.
	 */
	private Set<EmailRecord> getSelectedRecords() {
		HashSet<EmailRecord> ret = new HashSet<EmailRecord>();
		for (Listitem li : emailLB.getSelectedItems()) {
			ret.add((EmailRecord) li.getValue());
		}
		return ret;
	}

	/**
	 * Gives the cell at most one icon, using the first case that applies. A single plain-text part
	 * containing "Report Web Link:" gets a mail icon. An HTML first part gets a web icon that
	 * opens the whole multipart. Otherwise the first PDF or Word part found gets its icon. For
	 * example, with parts [plain body without the link text, PDF], the first two checks fail and
	 * the loop finds the PDF at index 1. A message with no parts gets an empty cell.
	 */
	private Listcell createIconContentCell(MimeMessage message, final Integer id) throws IOException, MessagingException {
		Listcell lc = new Listcell();
		lc.setStyle("text-align: center");
		Object mailContent = message.getContent();

		Multipart mp = (Multipart) mailContent;
		final int count = mp.getCount();

		if (count < 1) {
			return lc; // nothing to create
		}
		final BodyPart firstBodyPart = mp.getBodyPart(0);

		if (firstBodyPart.getContentType().contains(TEXT_PLAIN) && ((String) firstBodyPart.getContent()).contains("Report Web Link:")
				&& (count == 1)) {
			// this is the notification-only email.
			// View Plain Text Image
			Image linkImage = createImage(TEXT_PLAIN, "View Email Text");
			lc.appendChild(linkImage);

			linkImage.addEventListener("onClick", new EventListener<MouseEvent>() {

				@Override
				public void onEvent(MouseEvent event) throws Exception {
					EmailRecord message = getAuthorizedEmail(id);
					Object mailContent = message.getMimeMessage().getContent();

					Multipart mp = (Multipart) mailContent;

					BodyPart firstBodyPart = mp.getBodyPart(0);
					createContentWindow(id, firstBodyPart, TEXT_PLAIN);
				}
			});
			return lc;
		}

		if (firstBodyPart.getContentType().contains(TEXT_HTML)) {
			// show the html attachment

			// view HTML Multipart Image
			Image htmlImage = createImage(TEXT_HTML, "index.html");
			lc.appendChild(htmlImage);
			htmlImage.addEventListener("onClick", new EventListener<MouseEvent>() {

				@Override
				public void onEvent(MouseEvent event) throws Exception {
					EmailRecord message = getAuthorizedEmail(id);
					Object mailContent = message.getMimeMessage().getContent();

					Multipart mp = (Multipart) mailContent;
					createHtmlContentWindow(id, mp);
				}

			});
			return lc;
		}
		// The index is copied into a final variable so the click handler can look up the same part
		// again after reloading the message. Returning on the first match means a later PDF or
		// Word attachment gets no icon.
		for (int i = 0; i != count; ++i) {
			final Integer bodyPartIndex = i;
			BodyPart bp = mp.getBodyPart(i);
			if (bp.getContentType().contains(APPLICATION_PDF)) {
				String fileName = bp.getFileName();
				// view PDF Image
				Image pdfImage = createImage(APPLICATION_PDF, fileName);
				lc.appendChild(pdfImage);

				pdfImage.addEventListener("onClick", new EventListener<MouseEvent>() {

					@Override
					public void onEvent(MouseEvent event) throws Exception {
						EmailRecord message = getAuthorizedEmail(id);
						Object mailContent = message.getMimeMessage().getContent();

						Multipart mp = (Multipart) mailContent;
						createContentWindow(id, mp.getBodyPart(bodyPartIndex), APPLICATION_PDF);
					}
				});
				return lc;

			}
			if (bp.getContentType().contains(APPLICATION_MSWORD)) {
				String fileName = bp.getFileName();
				// view Word Doc Image
				Image wordImage = createImage(APPLICATION_MSWORD, fileName);
				lc.appendChild(wordImage);

				wordImage.addEventListener("onClick", new EventListener<MouseEvent>() {

					@Override
					public void onEvent(MouseEvent event) throws Exception {
						EmailRecord message = getAuthorizedEmail(id);
						Object mailContent = message.getMimeMessage().getContent();

						Multipart mp = (Multipart) mailContent;
						BodyPart bp = mp.getBodyPart(bodyPartIndex);

						// Word attachments are downloaded through the browser instead of being
						// shown in a content dialog.
						Filedownload.save(bp.getInputStream(), APPLICATION_MSWORD, bp.getFileName());

					}
				});
				return lc;
			}
		}
		return lc;
	}

	/**
	 * Picks the icon from the type string. A type not listed here leaves the image without a
	 * source.
	 */
	private Image createImage(String applicationType, String tooltip) {
		Image image = new Image();
		image.setWidth("16px");
		image.setTooltiptext(tooltip);
		if (applicationType.equals(TEXT_PLAIN)) {
			image.setSrc("/images/Mail 16 n p.png");
		} else if (applicationType.equals(TEXT_HTML)) {
			image.setSrc("/images/Web Document 16 n p.png");
		} else if (applicationType.equals(APPLICATION_PDF)) {
			image.setSrc("/images/pdf24.png");
		} else if (applicationType.equals(APPLICATION_MSWORD)) {
			image.setSrc("/images/msword24.png");
		}
		return image;
	}

	/**
	 * After confirmation, each selected record is removed from the store and its retained file is
	 * deleted. A failed delete is only logged, and the record stays removed. The asynchronous
	 * update event then reaches handleEvent and rebuilds the list. Unlike resend, no license check
	 * is made here.
	 */
	public void onClick$cancelMI(org.zkoss.zk.ui.event.Event ev) throws InterruptedException {
		Set<EmailRecord> selectedRecords = this.getSelectedRecords();

		if ((selectedRecords == null) || (selectedRecords.size() < 1)) {
			Messagebox.show("Please select the email you wish to cancel.", "Cancel Email", Messagebox.OK,
					"z-messagebox-icon z-messagebox-exclamation");
		} else {
			String warningMsg = "This will cancel resending the selected emails. Are you sure?";
			if (Messagebox.show(warningMsg, "Cancel Email", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question") == Messagebox.YES) {
				// remove the selected emails
				for (EmailRecord er : selectedRecords) {
					App.getEmailStore().remove(er);

					try {
						FailedEmailFiles.delete(er.getFileName());
					} catch (IOException e) {
						// Failed to remove file
						logger.warn("Unable to remove retained failed-email content.");
					}
					ZKUtils.logUserAction(ZKUtils.getUserName(), "Cancel restricted email record " + er.getId());
				}

				Events.throwEventAsynch(new EmailerUpdateEvent()); // update
																	// View
																	// since
																	// emails
																	// are being
																	// deleted
			}
		}
	}

	/**
	 * Each record is license-checked just before it is submitted. An UnlicensedException stops the
	 * loop, and records already submitted stay submitted. The list is not refreshed here; that
	 * happens when the emailer later publishes its events.
	 */
	public void onClick$resendMI(org.zkoss.zk.ui.event.Event ev) throws InterruptedException {

		Set<EmailRecord> selectedRecords = this.getSelectedRecords();
		if ((selectedRecords == null) || (selectedRecords.size() < 1)) {
			Messagebox.show("Please select the email you wish to Resend.", "Resend Email", Messagebox.OK,
					"z-messagebox-icon z-messagebox-exclamation");
		} else {
			String warningMsg = "This will resend the selected emails now. Are you sure?";
			if (Messagebox.show(warningMsg, "Resend Email", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question") == Messagebox.YES) {
				// get selected emails and resubmit
				for (EmailRecord er : selectedRecords) {
					FailedEmailLicensePolicy.requireAccess(er);
					App.getEmailer().submit(er);
					ZKUtils.logUserAction(ZKUtils.getUserName(), "Resend Email " + er.getSubject());
				}
			}
		}
	}

	/**
	 * Synchronized so that events arriving together rebuild the list one at a time. Exceptions are
	 * logged so that a failed refresh does not propagate back into the observer.
	 */
	private synchronized void handleEvent(Event<?> ev) { // redisplay this view
		logger.debug("manage_emails: -->EVENT=" + ev);
		try {
			show();
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
	}

	/**
	 * Unregisters the observer so no further events trigger show. Dialogs are cleaned up but left
	 * in the map.
	 */
	@Override
	public void cleanup() {
		super.cleanup();
		Events.removeEventListener(dob);

		for (EmailContentWindow subWindow : contentWindows.values()) {
			subWindow.cleanup();
		}
	}

	/**
	 * A copy of the values is iterated here, as in the close handler, in case the map changes
	 * during destroy.
	 */
	@Override
	public void destroy() {
		super.destroy();
		for (EmailContentWindow subWindow : new HashSet<EmailContentWindow>(contentWindows.values())) {
			subWindow.destroy();
		}
	}

	/**
	 * Keeps at most one dialog per email id. A second click on the same email refocuses the
	 * existing dialog instead of opening another. The onClose listener removes the map entry, so
	 * the next click creates a fresh dialog.
	 */
	private void createContentWindow(final Integer id, BodyPart bp, String applicationType) throws IOException, MessagingException, Exception {
		Window w = contentWindows.get(id);
		if (w == null) {
			EmailContentWindow newWindow = new EmailContentWindow(bp, applicationType);
			newWindow.onCreate();
			newWindow.setPage(self.getPage());
			contentWindows.put(id, newWindow);

			newWindow.focus();
			newWindow.doOverlapped();

			newWindow.addEventListener("onClose", new EventListener() {
				@Override
				public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
					contentWindows.remove(id);
				}
			});

		} else {
			w.focus();
			w.doOverlapped();
		}
	}

	/**
	 * Works like createContentWindow, but the dialog receives the whole multipart rather than a
	 * single body part.
	 */
	private void createHtmlContentWindow(final Integer id, Multipart mp) throws MessagingException, IOException, Exception {
		Window w = contentWindows.get(id);
		if (w == null) {
			EmailContentWindow newWindow = new EmailContentWindow(mp);
			newWindow.onCreate();
			newWindow.setPage(self.getPage());
			contentWindows.put(id, newWindow);

			newWindow.focus();
			newWindow.doOverlapped();

			newWindow.addEventListener("onClose", new EventListener() {
				@Override
				public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
					contentWindows.remove(id);
				}
			});

		} else {
			w.focus();
			w.doOverlapped();
		}
	}
}
