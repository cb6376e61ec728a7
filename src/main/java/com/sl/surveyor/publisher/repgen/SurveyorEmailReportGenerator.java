/*
 * Builds and sends a report e-mail in two steps: getHtml creates the message from the instance's
 * recipients and title and stores it, then endReport sends that stored message and records an info
 * message on the instance. buildContent is the hook subclasses override; the default makes a
 * related multipart whose first part is the HTML, with stylesheets inlined and image references
 * rewritten, followed by the image files. The static helpers newMessage, attachmentContent and
 * attachmentPart are shared with the weblink generators.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * E-mails a report, with no file output. This class sends the report as an HTML message with its
 * stylesheets embedded and its images attached inline; the subclasses attach it as a file.
 */
public class SurveyorEmailReportGenerator extends AbstractSurveyorReportGenerator
{
	/**
	 * May be null at construction; newMessage throws when it is, so the missing server shows up
	 * during getHtml.
	 */
	protected final EmailServer smtp;
	/**
	 * Written by getHtml and read by endReport, so getHtml must run first; it stays null until
	 * then.
	 */
	private MimeMessage message;

	public SurveyorEmailReportGenerator(ReportEventInstance rei, EmailServer smtp)
	{
		super(rei);
		this.smtp = smtp;
	}

	/**
	 * Builds the message; endReport sends it.
	 */
	@Override
	void getHtml(ReportSchedule schedule, String inputs) throws Exception
	{
		MimeMessage m = newMessage(smtp, rei);
		m.setContent(buildContent(schedule, inputs));
		// Assigned only after setContent succeeds, so an exception in buildContent leaves the
		// field unset.
		message = m;
	}

	/**
	 * The report as HTML (part 0), followed by its images with the content ids the HTML refers to.
	 */
	protected Multipart buildContent(ReportSchedule schedule, String inputs) throws Exception
	{
		String text = buildOutputText(schedule, inputs, getBaseDate());
		text = StringUtils.embedCSSIntoHtml(text);
		List<File> images = new ArrayList<File>();
		// The same list is filled here and then handed to attachFiles, so both must see it in the
		// same order for the content ids to match the parts.
		text = StringUtils.replaceImages(text, images);
		// The "related" subtype groups the images with the HTML body as parts it refers to by
		// content id, rather than as separate attachments.
		MimeMultipart mp = new MimeMultipart("related");
		MimeBodyPart body = new MimeBodyPart();
		body.setText(text, "UTF-8", "html");
		mp.addBodyPart(body);
		StringUtils.attachFiles(images, "image", "image/png", mp);
		return mp;
	}

	@Override
	protected void endReport() throws Exception
	{
		sendAndLog(message);
		// Reached only when sendAndLog returns without throwing, so a failed send records no info
		// message.
		rei.addMessage(EventMessage.Type.INFO, "The report has been e-mailed to " + rei.getEmailDestination() + ".");
	}

	/**
	 * A message to the instance's recipients with the instance's title as subject.
	 *
	 * @throws Exception when no e-mail server is defined
	 */
	static MimeMessage newMessage(EmailServer smtp, ReportEventInstance rei) throws Exception
	{
		// Checked here so every generator that builds its message through this method fails with
		// the same error when no server is set.
		if (smtp == null)
		{
			throw new Exception("No email server has been defined.");
		}
		MimeMessage m = EmailUtils.buildMimeMessage(smtp, rei.getEmailRecipients());
		m.setSubject(rei.getTitle());
		return m;
	}

	/**
	 * A short plain-text note (part 0) followed by the report as an attached file.
	 */
	static Multipart attachmentContent(ReportEventInstance rei, byte[] content, String suffix, String type)
			throws IOException, MessagingException
	{
		// The default subtype is mixed, so the note shows as the message text and the report as a
		// separate file.
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart note = new MimeBodyPart();
		note.setText("The report '" + rei.getTitle() + "' is attached.", "UTF-8");
		mp.addBodyPart(note);
		mp.addBodyPart(attachmentPart(content, rei.getFileName() + suffix, type));
		return mp;
	}

	static MimeBodyPart attachmentPart(byte[] content, String fileName, String type)
			throws IOException, MessagingException
	{
		MimeBodyPart part = new MimeBodyPart();
		// The bytes are read through a ByteArrayInputStream; the file name set on the next line is
		// the one the recipient sees.
		part.setDataHandler(new DataHandler(new AnaInputStreamDataSource(new ByteArrayInputStream(content), fileName, type)));
		part.setFileName(fileName);
		return part;
	}
}
