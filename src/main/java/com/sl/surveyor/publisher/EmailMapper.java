/*
 * Maps rows of the email table to EmailRecord with MyBatis annotations: list all rows by id, fetch
 * one, count, delete and insert. COLUMNS is shared by both selects so they read the same columns,
 * and the result map declared once under the id "email" is reused by selectEmail through
 * @ResultMap.
 */
package com.sl.surveyor.publisher;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper for the email table, which holds the e-mails that could not be sent. The message
 * itself is kept in a file, so it is not mapped.
 */
public interface EmailMapper
{
	String COLUMNS = "id, filename, subject, recipients, status, category_name, view_name, error_message, "
			+ "first_failed_at, origin_event_instance_id, origin_event_group_id, origin_provenance, origin_edition";

	@Select("select " + COLUMNS + " from email order by id")
	@Results(id = "email", value = {
		@Result(column = "id", property = "id", id = true),
		@Result(column = "filename", property = "fileName"),
		@Result(column = "subject", property = "subject"),
		@Result(column = "recipients", property = "recipients"),
		@Result(column = "status", property = "status"),
		@Result(column = "category_name", property = "categoryName"),
		@Result(column = "view_name", property = "viewName"),
		@Result(column = "error_message", property = "errorMessage"),
		@Result(column = "first_failed_at", property = "firstFailedAt"),
		@Result(column = "origin_event_instance_id", property = "originEventInstanceId"),
		@Result(column = "origin_event_group_id", property = "originEventGroupId"),
		@Result(column = "origin_provenance", property = "originProvenance"),
		@Result(column = "origin_edition", property = "originEdition")
	})
	List<EmailRecord> selectEmails();

	/**
	 * Returns null when no row has the id.
	 */
	@Select("select " + COLUMNS + " from email where id = #{id}")
	@ResultMap("email")
	EmailRecord selectEmail(int id);

	@Select("select count(*) from email")
	int getRecordCount();

	/**
	 * Returns the number of rows deleted, 0 when the id is unknown.
	 */
	@Delete("delete from email where id = #{id}")
	int deleteEmail(int id);

	@Insert("insert into email (filename, subject, recipients, status, category_name, view_name, error_message, "
			+ "first_failed_at, origin_event_instance_id, origin_event_group_id, origin_provenance, origin_edition) "
			+ "values (#{fileName,jdbcType=VARCHAR}, #{subject,jdbcType=VARCHAR}, #{recipients,jdbcType=VARCHAR}, "
			+ "#{status,jdbcType=VARCHAR}, #{categoryName,jdbcType=VARCHAR}, #{viewName,jdbcType=VARCHAR}, "
			+ "#{errorMessage,jdbcType=VARCHAR}, #{firstFailedAt,jdbcType=BIGINT}, "
			+ "#{originEventInstanceId,jdbcType=INTEGER}, #{originEventGroupId,jdbcType=INTEGER}, "
			+ "#{originProvenance,jdbcType=CLOB}, #{originEdition,jdbcType=VARCHAR})")
	@Options(useGeneratedKeys = true, keyProperty = "id")
	int insertEmail(EmailRecord r);
}
