/*
 * Holds one outgoing email together with its routing, error and origin details. A record with
 * status "new" carries its MimeMessage in memory. Any other status means the message lives in a
 * retained file named by fileName, which getMimeMessage reparses and getMessageSize measures on
 * demand. The setters do no checks except setErrorMessage, which caps the length.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.email.EmailUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class EmailRecord {
	
	private static final Logger logger = Logger
			.getLogger(EmailRecord.class);
  /**
   * Returned only while the status is "new"; other statuses read the message from the retained
   * file instead.
   */
  private MimeMessage mimeMessage;
  private Integer id;
  private String fileName;
  private String subject;
  private String recipients;
  /**
   * Records start as "new"; the emailer switches them to "failed" once their content has been
   * written to a file.
   */
  private String status = "new";
  private String categoryName;
  private String viewName;
  private String errorMessage;
  private Date firstFailedAt;
  /**
   * -1 stands for unknown, and is also the value after the retained file cannot be inspected.
   */
  private long messageSize = -1;
  private Integer originEventInstanceId;
  private Integer originEventGroupId;
  private String originProvenance;
  private String originEdition;

  public EmailRecord() {}
  
  /**
   * The message is kept as passed and the status stays "new"; scheduleName is stored as the view
   * name.
   */
  public EmailRecord(MimeMessage msg, String recipients, String categoryName, String scheduleName) throws MessagingException {
    this.mimeMessage = msg;
    this.recipients = recipients;
    this.categoryName = categoryName;
    this.viewName = scheduleName; 
  }
  
	public Integer getId() {
	  return id;
  }

	/**
	 * Builds a fresh message from the retained file using a mail session for the configured SMTP
	 * server. Any failure is logged and yields null, so callers must handle a null result for
	 * non-new records.
	 */
	public MimeMessage getMimeMessage() {
	  final MimeMessage message;
	  
	  if("new".equals(this.status)) {
	  	message = this.mimeMessage;
	  }
	  else {
			Session session = EmailUtils.getMailSession(App.getConfig().getSmtpServer());
			// try-with-resources closes the file stream whether or not parsing succeeds.
			try(InputStream input = FailedEmailFiles.open(this.fileName)) {
				message = new MimeMessage(session, input);
			} 
			catch (MessagingException e) {
				logger.error("Error creating retained failed-email message.");
				return null;
			} 
			catch (IOException e) {
				logger.error("Cannot read retained failed-email content.");
				return null;
			} 
			catch(Exception e) {
				logger.error("Unknown exception reading retained failed-email content.", e);
				return null;
			}
	  }
	  
		return message;
  }

	public void setMimeMessage(MimeMessage mimeMessage) {
	  this.mimeMessage = mimeMessage;
  }

	public String getFileName() {
	  return fileName;
  }

	public void setFileName(String fileName) {
	  this.fileName = fileName;
  }

	public String getStatus() {
	  return status;
  }

	public void setStatus(String status) {
	  this.status = status;
  }

	public String getCategoryName() {
	  return categoryName;
  }

	public void setCategoryName(String categoryName) {
	  this.categoryName = categoryName;
  }

	public String getViewName() {
	  return viewName;
  }

	public void setViewName(String viewName) {
	  this.viewName = viewName;
  }
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Strings of 255 characters or more are cut to their first 253. For example, 300 characters
	 * become 253, while 254 characters are kept whole.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage == null ? null : 
			errorMessage.length() < 255 ? errorMessage : errorMessage.substring(0, 253);
	}
	
	/**
	 * Each call re-reads the size from the retained file and overwrites the field, so a value
	 * given to setMessageSize lasts only until the next get.
	 */
	public long getMessageSize() {
		try {
			this.messageSize = FailedEmailFiles.size(this.fileName);
		} 
		catch(IOException e) {
			this.messageSize = -1;
			logger.error("Cannot inspect retained failed-email content.");
		}
		
		return this.messageSize;
	}
	
	public void setMessageSize(long messageSize) {
		this.messageSize = messageSize;
	}

	public void setSubject(String subject) {
	  this.subject = subject;	  
  }
	
	public String getSubject() {
		return this.subject;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}
	
	public String getRecipients() {
		return this.recipients;
	}

	
	public void setFirstFailedAt(Date firstFailedAt) {
		this.firstFailedAt = firstFailedAt;
	}
	
	public Date getFirstFailedAt() {
		return this.firstFailedAt;
	}

	/**
	 * The origin fields record which event instance, group, provenance and license edition
	 * produced the email.
	 */
	public Integer getOriginEventInstanceId() {
	  return this.originEventInstanceId;
  }

	public void setOriginEventInstanceId(Integer originEventInstanceId) {
	  this.originEventInstanceId = originEventInstanceId;
  }

	public Integer getOriginEventGroupId() {
	  return this.originEventGroupId;
  }

	public void setOriginEventGroupId(Integer originEventGroupId) {
	  this.originEventGroupId = originEventGroupId;
  }

	public String getOriginProvenance() {
	  return this.originProvenance;
  }

	public void setOriginProvenance(String originProvenance) {
	  this.originProvenance = originProvenance;
  }

	public String getOriginEdition() {
	  return this.originEdition;
  }

	public void setOriginEdition(String originEdition) {
	  this.originEdition = originEdition;
  }	
	
}
