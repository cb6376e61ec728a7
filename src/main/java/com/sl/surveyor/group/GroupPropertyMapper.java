/*
 * Reads, inserts, updates and deletes property definitions one row at a time. Property values are
 * handled only as a whole table: select all, delete all, insert one, which matches
 * GroupPropertyStore.replaceProperties.
 */
package com.sl.surveyor.group;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * MyBatis mapper for the group_property_def and group_properties tables. Methods without an
 * annotation are in GroupPropertyMapper.xml.
 */
public interface GroupPropertyMapper
{
	/**
	 * Ordered by id, so the list order repeats across loads.
	 */
	@Select("select id, name, prop_type as type, default_value as defaultValue from group_property_def order by id")
	List<GroupPropertyDefRecord> selectDefs();

	/** Inserts the row and sets the record's id. */
	int insertDef(GroupPropertyDefRecord def);

	@Update("update group_property_def set name = #{name}, prop_type = #{type,jdbcType=VARCHAR}, "
			+ "default_value = #{defaultValue,jdbcType=VARCHAR} where id = #{id}")
	int updateDef(GroupPropertyDefRecord def);

	@Delete("delete from group_property_def where id = #{id}")
	int deleteDef(int id);

	@Select("select group_id as groupId, def_id as defId, prop_value as value from group_properties")
	List<GroupPropertyRecord> selectProperties();

	@Insert("insert into group_properties (group_id, def_id, prop_value) values (#{groupId}, #{defId}, #{value,jdbcType=VARCHAR})")
	int insertProperty(GroupPropertyRecord property);

	/**
	 * Has no where clause, so every group's values are deleted; the full set is meant to be
	 * inserted again in the same transaction.
	 */
	@Delete("delete from group_properties")
	int deleteAllProperties();
}
