/*
 * Declares the MyBatis mapper for the view_category and s_view tables: inserting, selecting,
 * updating and deleting categories and views, plus finding and counting views by an XPath
 * expression. Annotated methods carry their SQL inline. ViewStore gets this mapper from a fresh
 * SqlSession on each call and passes XPath expressions with single quotes already doubled.
 */
package com.sl.surveyor.report.store;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

public interface ViewMapper {

    // ------ Category ----------

    int insertCategory(ViewCategory value);
    DBViewCategory selectCategory(int id);
    DBViewCategory selectCategoryByName(String name);
    List<DBViewCategory> selectCategories();
    int updateCategory(ViewCategory value);
    @Delete("delete from view_category where id = #{id}")
    int deleteCategory(int id);
    @Delete("delete from view_category")
    int deleteAllCategories();

    // ------ View ----------

    int insertView(ViewInfo value);
    DBViewInfo selectView(int id);
    DBViewInfo selectViewByExample(DBViewInfo view);
    List<DBViewInfo> findViews(String xpathExpr);
    List<DBViewInfo> findViewsWithBody(String xpathExpr);
    List<DBViewInfo> selectViews();
    /**
     * Lists a category's views without the body column, mapped through the result map named view.
     */
    @Select("select id, category_id, name, description, enabled, last_modified, required_props from s_view " +
            "where category_id = #{catId}")
    @ResultMap("view")
    List<DBViewInfo> selectViewsInCategory(int catId);
    String selectViewBody(int id);
    List<String> selectViewBodies();
    int countMatches(String xpathExpr);
    int updateViewMetadata(ViewInfo value);
    int setViewBodyAndReqProps(DBViewInfo value);
    @Delete("delete from s_view where id = #{id}")
    int deleteView(int id);
    /**
     * Deletes only while the stored last_modified still equals the given value, so a return of 0
     * means the row was changed or removed since it was read.
     */
    @Delete("delete from s_view where id = #{id} and last_modified = #{lastModified}")
    int deleteViewIfRevision(@Param("id") int id, @Param("lastModified") long lastModified);
    @Select("select count(*) from s_view")
    int getTotalViewCount();
}
