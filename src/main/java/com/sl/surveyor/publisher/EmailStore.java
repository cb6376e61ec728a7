/*
 * Stores email records through the EmailMapper MyBatis mapper. Each method opens its own
 * SqlSession and closes it in a finally block. Writes use auto-commit sessions. add enforces the
 * rules before insert: no id, a valid retained-file name, and length caps on subject and
 * recipients. importEmail reuses add after validating the whole batch.
 */
package com.sl.surveyor.publisher;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;

public class EmailStore {

  private static final Logger logger = Logger
      .getLogger(EmailStore.class);
  
  public static final String VERSION = "version";
  public static final String ID = "id";

  private SqlSessionFactory ssFactory;

  public EmailStore(SqlSessionFactory ssFactory) {
    this.ssFactory = ssFactory;
  }
  

  /**
   * The returned collection is whatever the mapper produces.
   */
  public Collection<EmailRecord> getAllRecords() {
  	List<EmailRecord> emails = null;
  	SqlSession session = ssFactory.openSession();
  	try {
			EmailMapper mapper = session.getMapper(EmailMapper.class);
			emails = mapper.selectEmails();
		} 
  	finally {
  		session.close();
  	}


  	return emails;
  }
  
  public EmailRecord getEmail(int id) {
  	EmailRecord ret = null;
  	SqlSession session = ssFactory.openSession();
  	try {
  		EmailMapper mapper = session.getMapper(EmailMapper.class);
  		ret = mapper.selectEmail(id);
  	}
  	finally {
  		session.close();
  	}
  	
  	return ret;
  }
  
  public int getRecordCount() {
  	int count = 0;
  	SqlSession session = ssFactory.openSession();
  	try {
  		EmailMapper mapper = session.getMapper(EmailMapper.class);
  		count = mapper.getRecordCount();
  	}
  	finally {
  		session.close();
  	}
  	return count;
  }

  
  /**
   * A null record deletes nothing and returns 0, while a record without an id raises
   * ScheduleException. The return value is the mapper's delete count.
   */
  public int remove(EmailRecord r) {
  	if(r == null) {
  		return 0;
  	}
  	else if(r.getId() == null) {
  		throw new ScheduleException("Cannot delete a email without id.");
  	}
  	
  	// Auto-commit makes the delete take effect without an explicit commit before the session is
  	// closed.
  	SqlSession session = ssFactory.openSession(true);
  	int updateCount = 0;
  	try {
			EmailMapper mapper = session.getMapper(EmailMapper.class);
			updateCount = mapper.deleteEmail(r.getId());
			
		} 
  	finally {
  		session.close();
  	}

  	
    return updateCount;
  }

  /**
   * Rejects null records and records that already have an id, because insertion is meant for new
   * rows only. Returns the mapper's insert count.
   */
  public int add(EmailRecord r) {
  	if(r == null) {
  		throw new ScheduleException("Cannot add a null email record.");
  	}
  	else if(r.getId() != null) {
  		throw new ScheduleException("Cannot add email record with existing id:" + r.getId());
  	}
  	validateFileReference(r);
  	
  	// The subject is cut to 512 characters, and the record itself is changed.
  	if(r.getSubject() != null && r.getSubject().length() > 512) {
  		r.setSubject(r.getSubject().substring(0, 512));
  		logger.warn("Subject is too long. It is truncated to 512 characters.");
  	}
  	
  	// The recipient string is cut to 1024 characters and then back to the last ';' so no address
  	// is left half cut. For example, if the last ';' within the first 1024 characters is at index
  	// 1010, the first 1010 characters are kept. Without any ';' all 1024 stay.
  	if(r.getRecipients() != null && r.getRecipients().length() > 1024) {
  		String temp = r.getRecipients().substring(0, 1024);
  		if(temp.lastIndexOf(";") > -1) {
  			temp = temp.substring(0, temp.lastIndexOf(";"));
  		}
  		r.setRecipients(temp);
  		logger.error("Receipient string is too long. It is truncated to 1024 characters.");
  	}
  	
  	SqlSession session = ssFactory.openSession(true);
  	int updateCount = 0;
  	try {
			EmailMapper mapper = session.getMapper(EmailMapper.class);
			updateCount = mapper.insertEmail(r);
			
		} 
  	catch(PersistenceException e) {
  	  throw new ScheduleException(e.getMessage());
  	}
  	finally {
  		session.close();
  	}
    return updateCount;
  }

	/**
	 * An empty result is reported as null rather than an empty collection.
	 */
	public Collection<EmailRecord> getEmailDocument() {
		Collection<EmailRecord> allEmails = getAllRecords();
		if(allEmails != null && !allEmails.isEmpty()) {
			return allEmails;
		} 
		else {
			return null;
		}			
	}

	/**
	 * Every record's file reference is validated first, so one bad entry rejects the batch before
	 * any row is inserted. A null collection is ignored.
	 */
	public void importEmail(Collection<EmailRecord> emailRecords) {
		if(emailRecords == null) {
			return;
		} 
		for(EmailRecord email : emailRecords) {
			validateFileReference(email);
		}
		for(EmailRecord e : emailRecords) {
			// Copying into a fresh record drops the source id, which add would reject, and leaves
			// the message and size unset. The status, however, is carried over.
			EmailRecord er = new EmailRecord();
			er.setCategoryName(e.getCategoryName());
			er.setErrorMessage(e.getErrorMessage());
			er.setFileName(e.getFileName());
			er.setFirstFailedAt(e.getFirstFailedAt());
			er.setRecipients(e.getRecipients());
			er.setStatus(e.getStatus());
			er.setSubject(e.getSubject());
			er.setViewName(e.getViewName());
			er.setOriginEventInstanceId(e.getOriginEventInstanceId());
			er.setOriginEventGroupId(e.getOriginEventGroupId());
			er.setOriginProvenance(e.getOriginProvenance());
			er.setOriginEdition(e.getOriginEdition());
			
			add(er);
		}
	}

	/**
	 * Turns a null record or an unacceptable stored file name into ScheduleException, hiding the
	 * underlying IOException detail.
	 */
	private static void validateFileReference(EmailRecord record) {
	  if(record == null) {
	  	throw new ScheduleException("Cannot store a null email record.");
	  }
	  
	  try {
	  	FailedEmailFiles.validateStoredName(record.getFileName());
	  } 
	  catch (IOException e) {
	  	throw new ScheduleException("Invalid retained failed-email file reference.");
	  }
  }	
}
