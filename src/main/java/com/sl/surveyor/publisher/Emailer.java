/*
 * Queues outgoing emails and sends them from a single background task that drains an unbounded
 * queue. A new email that cannot be sent is written to a file in the email directory and inserted
 * into the EmailStore as "failed". A periodic task reloads all stored records into the queue for
 * retry. When a failed record later sends, its row and file are removed. Access is checked when a
 * record is taken from the queue and again inside the publication lease just before sending.
 * Events report each failure to retain and each successful retry.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.licensing.FailedEmailLicensePolicy;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.StoredEmailProvenance;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.UnlicensedException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;

public class Emailer {

	private static final Logger logger = Logger
			.getLogger(Emailer.class);
	private LinkedBlockingQueue<EmailRecord> mailQueue;

	Scheduler scheduler;
	
	protected ResourceBundle bundle = ResourceBundle.getBundle("messages");
	Map<Integer, String> idToCron;
	
	private Future<?> emailFuture;
	private File emailDir;
	private EmailStore emailStore;
	
	public Emailer(EmailStore emailStore) {
		this(emailStore, new File(App.getAppHome(), "emails"), true);
	}
	
	/**
	 * With startWorkers false only the directory and queue are set up; nothing drains the queue
	 * unless processNextEmailFromQueue is called directly.
	 */
	Emailer(EmailStore emailStore, File emailDir, boolean startWorkers) {
		this.emailStore = emailStore;
		this.emailDir = emailDir;
		if(!emailDir.exists()) {
			emailDir.mkdir();
		}
		
		mailQueue = new LinkedBlockingQueue<EmailRecord>();
		if(!startWorkers) {
			return;
		}
		
		emailFuture = App.getWorkerService().submit(new Runnable() {
			@Override
			public void run(){
				// Loops until processNextEmailFromQueue returns true, which happens only when take
				// is interrupted.
				while (!processNextEmailFromQueue()) {
				};
			}
		});
		
		// Re-queues every stored record, first after 5 minutes and then every 60 minutes.
		App.getSchedulingService().scheduleAtFixedRate(
        new Runnable() {
        	@Override
        	public void run() {
        		try {
        		  Collection<EmailRecord> records = emailStore.getAllRecords();
        		  mailQueue.addAll(records);
        		}
        		catch(Exception e) {
        			logger.error("Email database problem", e);
        		}
        	}
        }, 5, 60, TimeUnit.MINUTES);		
	}
	

	

	void addToMailQueue(EmailRecord rec) {
		mailQueue.add(rec);
	}


	protected void throwEvent(Event<?> e) {
		Events.throwEventAsynch(e);
	}


	protected void send(MimeMessage msg) throws MessagingException {
		logger.trace("Sent smtp email. Subject: " + msg.getSubject() + " To: " + msg.getAllRecipients()[0].toString() + " From: " + msg.getFrom()[0].toString());
		Transport.send(msg);
		logger.debug("SMTP email actually sent. Subject: " + msg.getSubject() + " To: " + msg.getAllRecipients()[0].toString() + " From: " + msg.getFrom()[0].toString());
	}


	protected void requireSendAccess(EmailRecord record) {
		FailedEmailLicensePolicy.requireAccess(record);
	}

	protected boolean isSmtpEnabled() {
	  return App.getConfig().getSmtpServer().isEnabled();
	}

	/**
	 * Handles one record, blocking until one is available. Returns true only to stop the worker;
	 * every other outcome, including errors, returns false so the loop continues.
	 */
	protected boolean processNextEmailFromQueue() {
		EmailRecord rec = null;
		MimeMessage message = null;
		try {
			rec = this.mailQueue.take();
			requireSendAccess(rec);
			logger.trace("Processing next email. To: " + rec.getRecipients()
					+ " Subject: " + rec.getSubject());
			
			message = rec.getMimeMessage();
			// A disabled SMTP server is raised as a MessagingException so that a new email is
			// retained and retried later.
			if(!isSmtpEnabled()) {
				throw new MessagingException("SMTP server is not enabled");
			}
			final EmailRecord recordAtBoundary = rec;
			final MimeMessage messageAtBoundary = message;
			// The access check is repeated inside the lease so that the decision holds at the
			// moment of sending.
			Licensing.runWithLivePublicationLease(LicenseCapability.VIEW_PUBLISH, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					requireSendAccess(recordAtBoundary);
					send(messageAtBoundary);
					return null;
				}
			});
			
			// Only failed records have a row and a file to clean up; a new record that sends
			// leaves nothing behind.
			if("failed".equals(rec.getStatus())) {
				this.emailStore.remove(rec);
				FailedEmailFiles.delete(this.emailDir, rec.getFileName());
				throwEvent(new EmailerSuccessEvent(rec));
			}
	  } catch (InterruptedException e) {
			// Interrupted when the emailer is shut down; no more emails will be sent.
			logger.info("Shutting down emailer.");
			return true;
		} catch (UnlicensedException e) {
			logger.warn("Queued email denied by current license.");
			if(rec != null && "new".equals(rec.getStatus())) {
				persistFailedMessage(rec, rec.getMimeMessage(), "Email delivery is restricted by the current license.", false);
			}
		} catch (Exception mex) {
			// Non-messaging exceptions are logged here and get a fallback text if they have no
			// message; messaging errors are logged later by persistFailedMessage.
			String errmsg = mex.getMessage() == null ? "" : mex.getMessage().trim();
			if (!(mex instanceof MessagingException)) {
				if (errmsg.isEmpty())
					errmsg = "Just got a " + mex.toString()
							+ " sending email.";
				logger.error("Just got a " + mex.toString()
						+ " sending email.");
				if (logger.isTraceEnabled()) {
					logger.error("Stack trace: ", mex);
				}
			} 
			// A failed record that fails again is not stored a second time; its row and file stay
			// for the next reload.
			if(message != null && rec != null && "new".equals(rec.getStatus())) {
				persistFailedMessage(rec, message, errmsg, mex instanceof MessagingException);
			}
	  }
		return false;
	}


	/**
	 * Writes the file before the database row. recordStored becomes true only after the insert,
	 * and the finally block deletes the file if no row ended up referring to it.
	 */
	private void persistFailedMessage(EmailRecord rec, MimeMessage message, String errorMessage, boolean logMessage) {
	  if(message == null) {
	  	logger.error("Queued email could not be retained after delivery failed.");
	  	return;
	  }
			File outputFile = null;
			boolean recordStored = false;
			try {
				Date currentTime = new Date();
				
				if(!this.emailDir.exists()){
					this.emailDir.mkdir();
				}
				try(FailedEmailFiles.CreatedFile created = FailedEmailFiles.createForWrite(this.emailDir)) {
				  outputFile = created.getFile();
					message.writeTo(created.getOutputStream());
				}
				// Only the file name is stored; FailedEmailFiles resolves it against the email
				// directory.
				rec.setFileName(outputFile.getName());
				rec.setStatus("failed");
				rec.setFirstFailedAt(currentTime);
				rec.setSubject(message.getSubject());
				if(logMessage) {
					logger.error(errorMessage);
				}
				rec.setErrorMessage(errorMessage);
				this.emailStore.add(rec);
				recordStored = true;
				throwEvent(new EmailerFailEvent(rec));				
				
	  	} catch (IOException e) {
	  		logger.error("Cannot retain failed queued email bytes.");
	  	} catch (MessagingException e) {
	  		logger.error("Cannot retain failed queued email message.");
	  	}
			catch (ScheduleException e) {
				logger.error("Email database problem", e);
			}
			catch (Exception e) {
				logger.error("Unknown exception retaining failed queued email.", e);
			} finally {
				// Remove the written file if no database record refers to it
				if(!recordStored && outputFile != null) {
					try {
						FailedEmailFiles.delete(this.emailDir, outputFile.getName());	
					}
					catch (IOException e) {
						logger.error("Cannot roll back untracked failed-email content.");							
					}
				}
			}
	}


	/**
	 * cancel(true) interrupts the worker, so take throws InterruptedException and the loop ends.
	 */
	public void shutdown() {
		if(emailFuture != null) {
			emailFuture.cancel(true);
		}
  }	
	
	/**
	 * Provenance is captured from the view execution that is current when this is called.
	 */
	public void submit(MimeMessage msg, String recipients, String categoryName, String scheduleName) throws MessagingException{
	  EmailRecord rec = createLicenseBoundRecord(msg, recipients, categoryName, scheduleName);
	  rec.setOriginProvenance(StoredEmailProvenance.captureCurrentViewExecution());
	  enqueue(rec);  
	}
	
	public void submit(MimeMessage msg, String recipients, String categoryName, String scheduleName,
		Integer originEventInstanceId, Integer originEventGroupId, String originProvenance) throws MessagingException {
	  EmailRecord rec = createLicenseBoundRecord(msg, recipients, categoryName, scheduleName);
	  rec.setOriginEventInstanceId(originEventInstanceId);
	  rec.setOriginEventGroupId(originEventGroupId);
	  rec.setOriginProvenance(originProvenance);
	  enqueue(rec);
	}

	/**
	 * Stamps the record with the license edition in effect at submit time.
	 */
	private EmailRecord createLicenseBoundRecord(MimeMessage msg, String recipients, String categoryName, String scheduleName) throws MessagingException {
	  EmailRecord rec = new EmailRecord(msg, recipients, categoryName, scheduleName);
	  rec.setOriginEdition(LicenseExecutionAuthorization.current().getEntitlements().getEdition().name());
	  return rec;
	}

	/**
	 * Exceptions from put are logged at debug level and not rethrown to the submitter.
	 */
	private void enqueue(EmailRecord rec) {
	  try {
		  this.mailQueue.put(rec);	  
		  logger.debug("After adding message to MailQueue it now contains ("+this.mailQueue.size()+") entries.");
	  } catch (InterruptedException e) {
	  	logger.debug(e);
		} catch (Exception e) {
			logger.debug(e);
	  } 
  }	
	
	/**
	 * Enqueues the record exactly as given, with no edition or provenance stamped.
	 */
	public void submit(EmailRecord rec) {
		try {
			this.mailQueue.put(rec);
		} catch (InterruptedException e) {
			logger.debug(e);
		}
		catch (Exception e) {
			logger.debug(e);
		}
	}
}
