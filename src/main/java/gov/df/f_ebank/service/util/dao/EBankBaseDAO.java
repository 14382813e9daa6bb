/*
 * Wraps GeneralDAO so that the same SQL can run against year-specific tables. Table and view names
 * from the server properties needToconvertTableName and needToconvertViewName, separated by ";",
 * are read once when the bean is created. Methods that take SQL text first inline listed views as
 * parenthesised subqueries read from user_views, then rename each listed table to name_year.
 * Methods that take a table name rename only that name. Each public method then hands the
 * rewritten SQL or name, with its other arguments unchanged, to the matching GeneralDAO method.
 */
package gov.df.f_ebank.service.util.dao;

import edu.emory.mathcs.backport.java.util.Arrays;

import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("eBankBaseDAO")
public class EBankBaseDAO{ 
	
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	
    /**
     * Entries are compared exactly as written. replaceTableName looks entries up after
     * upper-casing the name, so only upper-case entries are found there.
     */
    private List tableNames = Arrays.asList(PropertiesServerUtil.getProperty("needToconvertTableName").split(";"));
    
    private List viewNames = Arrays.asList(PropertiesServerUtil.getProperty("needToconvertViewName").split(";"));
    
    /**
     * 替换表名称
     * @param tableName
     * @param stYear
     * @return
     */
    private String replaceTableName(String tableName,int stYear){
    	// The name is upper-cased whether or not it is listed. Example: "ebank_x" with year 2020
    	// becomes "EBANK_X_2020" if "EBANK_X" is in the list, otherwise "EBANK_X".
    	tableName = tableName.toUpperCase();
		if(tableNames.contains(tableName)){
			// The whole name is used as the pattern, so the full string is replaced by the name
			// plus "_" plus the year.
			tableName = replaceStringP(tableName,tableName, tableName+"_"+stYear);
		}
    	return tableName;
    }
    
    
    /**
     * 遍历所有表，替换带年度后缀的表
     * @param sql
     * @param stYear
     * @return
     */
    private String replaceAllStr(String sql,int stYear){
    	// Views go first so that listed tables inside the inlined view text are renamed by the
    	// loop below too.
    	sql = replaceAllView(sql);
    	int n = tableNames.size();
    	// A table name is renamed only where a space or comma stands on both sides, in the four
    	// combinations below; matching ignores case and the replacement uses the list's spelling.
    	// Example with year 2021: "from t_a where" becomes "from t_a_2021 where" and ",t_a,"
    	// becomes ",t_a_2021,". A name followed by a line break, a parenthesis or the end of the
    	// string is left as it is.
    	for(int i = 0;i<n;i++){
    		sql = replaceStringP(sql," "+tableNames.get(i)+" " ," "+tableNames.get(i)+"_"+stYear+" ") ;
    		sql = replaceStringP(sql,","+tableNames.get(i)+" " ,","+tableNames.get(i)+"_"+stYear+" ") ;
    		sql = replaceStringP(sql," "+tableNames.get(i)+"," ," "+tableNames.get(i)+"_"+stYear+",") ;
    		sql = replaceStringP(sql,","+tableNames.get(i)+"," ,","+tableNames.get(i)+"_"+stYear+",") ;
    	}
    	return sql;
    }
    /**
     * 遍历所有视图，将视图替换为对应的sql
     * @param sql
     * @return
     */
    private String replaceAllView(String sql) {
    	// user_views is the Oracle dictionary view of the current schema's views. Its text column
    	// holds each view's query, and names there are stored in upper case, hence viewUpper.
    	String isviewSql =  "select text  from  user_views where view_name=?";
    	int m = viewNames.size();
    	for(int j = 0; j < m; j++){
    		String viewName = (String) viewNames.get(j);
    		String viewUpper = viewName.toUpperCase();
    		// At this level only the first delimiter form that matches is handled. The recursive
    		// call after the replacement rescans the whole SQL for every view, so remaining
    		// occurrences in other forms and views nested in the inlined text are expanded there.
    		// If user_views returns no row, the name stays in the SQL.
    		if(checkViewSql(sql," "+viewName+" ")){
    			List l = generalDAO.findBySql(isviewSql,new String[]{viewUpper});
    			if(l.size() > 0){
    				String view = (String)((Map)l.get(0)).get("text");
    				sql = replaceStringP(sql," "+viewName + " "	," ("+view+") " );
    				sql = replaceAllView(sql);
    			}
    		}else if(checkViewSql(sql,","+viewName+" ")){
    			List l = generalDAO.findBySql(isviewSql,new String[]{viewUpper});
    			if(l.size() > 0){
    				String view = (String)((Map)l.get(0)).get("text");
    				sql = replaceStringP(sql,","+viewName + " "	,",("+view+") " );
    				sql = replaceAllView(sql);
    			}
    		}else if(checkViewSql(sql," "+viewName+",")){
    			List l = generalDAO.findBySql(isviewSql,new String[]{viewUpper});
    			if(l.size() > 0){
    				String view = (String)((Map)l.get(0)).get("text");
    				sql = replaceStringP(sql," "+viewName + ","	," ("+view+")," );
    				sql = replaceAllView(sql);
    			}
    		}else if(checkViewSql(sql,","+viewName+",")){
    			List l = generalDAO.findBySql(isviewSql,new String[]{viewUpper});
    			if(l.size() > 0){
    				String view = (String)((Map)l.get(0)).get("text");
    				sql = replaceStringP(sql,","+viewName + ","	,",("+view+")," );
    				sql = replaceAllView(sql);
    			}
    		}
    	}
    	
		return sql;
	}
   /**
    * 判断视图名是否在sql中
    * @param source
    * @param views
    * @return
    */
	private static  boolean checkViewSql(String source,String views) { 
		// The view name is compiled as a case-insensitive regular expression, so characters such
		// as "$" or "." in it act as pattern syntax.
		Pattern p = Pattern.compile(views ,Pattern.CASE_INSENSITIVE);   
		Matcher m = p.matcher(source);
		return  m.find();
		
    }	
    /**
     * 模拟replaceAll，忽略替换的字符串大小写
     * @param source
     * @param oldstring
     * @param newstring
     * @return
     */
    private String replaceStringP(String source, String oldstring, String newstring) {   
 
    	// oldstring is a regular expression and newstring a replacement template, so
    	// Matcher.replaceAll treats "$" and "\" in the inserted text specially. Every match is
    	// replaced, not only the first.
    	Pattern p = Pattern.compile(oldstring,Pattern.CASE_INSENSITIVE);   
		Matcher m = p.matcher(source);   
		return m.replaceAll(newstring); 
    }	
	/**
	 * The SQL-taking methods below run replaceAllStr and pass their other arguments through;
	 * stYear only sets the table suffix.
	 */
	public int executeBySql( String sql, Object[] params, int stYear ) {
		sql = replaceAllStr(sql,stYear);
		return generalDAO.executeBySql(sql,params);
	}
	
	public int[] executePreparedBatchBySql( String sql, List paramsList, int stYear ) {
		sql = replaceAllStr(sql,stYear);
		return generalDAO.executePreparedBatchBySql(sql,paramsList);
	}
	
    public int[] executeBatchBySql(List sqlList, int stYear ){
    	// Each statement is rewritten separately and kept in the same order, so the returned
    	// counts line up with sqlList.
    	List newSqlList = new ArrayList(sqlList.size());
    	int n = sqlList.size();
    	for(int i = 0;i<n;i++){
    		String sql = (String) sqlList.get(i);
    		sql = replaceAllStr(sql,stYear);
    		newSqlList.add(sql);
    	}
    	return generalDAO.executeBatchBySql(newSqlList);
    				 
    }
    
  	public int executeBySql(String sql,int stYear) {
  		sql = replaceAllStr(sql,stYear);
  		return generalDAO.executeBySql(sql);
  	}
  	
  	public List findBySql(String sql,Object[] params,int stYear) {
  		sql = replaceAllStr(sql,stYear);
		return generalDAO.findBySql(sql,params);
	}

	public List findBeanBySql(String sql,Object[] params,Class clazz,int stYear) {
		sql = replaceAllStr(sql,stYear);
		return generalDAO.findBeanBySql(sql,params,clazz);
	}

	
	public List findBySql(String sql,int stYear) {
		sql = replaceAllStr(sql,stYear);
		return generalDAO.findBySql(sql);
	}
	
	public List findBeanBySql(String sql,Class clazz,int stYear) {
		sql = replaceAllStr(sql,stYear);
		return generalDAO.findBeanBySql(sql,clazz);
	}

	public List findBySqlByUpper(String sql,int stYear) {
		sql = replaceAllStr(sql,stYear);
		return generalDAO.findBySqlByUpper(sql);
	}
	
	/**
	 * 按年度执行带参数的自定义sql语句，返回影响的行数
	 * @param year
	 * @param sql
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	public int executeBySqlWithYear(int year,String sql,Object[] params)
		throws SQLException{
		// The year is used both for the table suffix and by GeneralDAO's own year handling.
		sql = replaceAllStr(sql,year);
		return generalDAO.executeBySqlWithYear(year,sql,params);
	}
	
	/**
	 * 执行带参数的自定义查询语句，并返回相应的集合
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public List findBySqlWithYear(int year,String sql, Object[] params)
		throws SQLException {
		sql = replaceAllStr(sql,year);
		return generalDAO.findBySqlWithYear(year,sql,params);
	}
	
	/**
	 * 执行带参数的自定义查询语句，返回JavaBean的集合
	 * 
	 * @param sql
	 * @param params
	 * @param clazz
	 * @return
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public List findBeanBySqlWithYear(int year,String sql, Object[] params, Class clazz)
		throws SQLException, InstantiationException, IllegalAccessException,
		InvocationTargetException{
		sql = replaceAllStr(sql,year);
		return generalDAO.findBeanBySqlWithYear(year,sql,params,clazz);
	}
	
	
	
	/**
	 * 根据账套年份和RG_CODE
	 * 
	 * @param year 
	 * @param RG_Code
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public List findBySqlWithRgYear(int year,String RG_Code, String sql)
		throws SQLException {
		sql = replaceAllStr(sql,year);
		return generalDAO.findBySqlWithRgYear(year,RG_Code,sql);
	}
	
	/**
	 * 按年度执行自定义sql语句，返回影响的行数
	 * @param year
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public int executeBySqlWithYear(int year,String sql)
		throws SQLException{
		sql = replaceAllStr(sql,year);
		return generalDAO.executeBySqlWithYear(year,sql);
	}
	
	
	/**
	 * 执行自定义查询语句，并返回相应的集合
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public List findBySqlWithYear(int year,String sql)
		throws SQLException {
		sql = replaceAllStr(sql,year);
		return generalDAO.findBySqlWithYear(year,sql);
	}
	
	/**
	 * Here the year only picks the table suffix; GeneralDAO receives just the rewritten SQL.
	 */
	public Map findBySqlWithAllDatasource(String sql, int year)
		throws SQLException {
		sql = replaceAllStr(sql,year);
		return generalDAO.findBySqlWithAllDatasource(sql);
	}

	public int updateDataBySql(String tableName, Object dtoOrMap,
			int year) {
		// The table-name methods from here on apply only replaceTableName: the name is always
		// upper-cased and gets the year suffix only when listed. The row maps or objects are
		// passed through untouched.
		tableName = replaceTableName(tableName, year);
		return generalDAO.updateDataBySql(tableName, dtoOrMap);
	}

	
	public int updateDataBySql(String tableName, Object dtoOrMap, String[] id,
			int year) {
		tableName = replaceTableName(tableName, year);
		return generalDAO.updateDataBySql(tableName, dtoOrMap, id);
	}


	public int updateDataBySql(String tableName, String[] valueFields,
			Object dtoOrMap, String[] keyFields, int year) {
		tableName = replaceTableName(tableName, year);
		return generalDAO.updateDataBySql(tableName, valueFields, dtoOrMap,
				keyFields);
	}
	
	public int[] batchUpdateDataBySql(String tableName, List dtoOrMapList,
			int year) {
		tableName = replaceTableName(tableName, year);
		return generalDAO.batchUpdateDataBySql(tableName, dtoOrMapList);
	}
	
	public int[] batchUpdateDataBySql(String tableName, List dtoOrMapList, String[] id,
			int year) {
		tableName = replaceTableName(tableName, year);
		return generalDAO.batchUpdateDataBySql(tableName, dtoOrMapList, id);
	}

	public int[] batchUpdateDataBySql(String tableName, String[] valueFields,
			List dtoOrMapList, String[] keyFields, int year) {
		tableName = replaceTableName(tableName, year);
		return generalDAO.batchUpdateDataBySql(tableName, valueFields,
				dtoOrMapList, keyFields);
	}	
	
    public boolean saveDataBySql(String tableName,  Object dtoOrMap,int year){
    	tableName = replaceTableName(tableName, year);
    	return generalDAO.saveDataBySql(tableName, dtoOrMap);
    }
    
	public boolean saveDataBySql(String tableName,String[] fields, Object dtoOrMap,int year) {
    	tableName = replaceTableName(tableName, year);
		return generalDAO.saveDataBySql(tableName, fields, dtoOrMap);
	}
	
    public int[] batchSaveDataBySql(String tableName, List dtoOrMapList,int year){
    	tableName = replaceTableName(tableName, year);
    	return generalDAO.batchSaveDataBySql(tableName, dtoOrMapList);
    }
	
    public int[] batchSaveDataBySql(String tableName,String[] fields, List dtoOrMapList,int year){
		tableName = replaceTableName(tableName, year);
		return generalDAO.batchSaveDataBySql(tableName, fields, dtoOrMapList);
	}

 
    public int deleteDataBySql(String tableName, Object dtoOrMap,int year){
    	tableName = replaceTableName(tableName, year);
        return generalDAO.deleteDataBySql(tableName, dtoOrMap);
    }

   
	public int deleteDataBySql(String tableName, Object dtoOrMap,String[] keyFields,	int year) {
		tableName = replaceTableName(tableName, year);
		return generalDAO.deleteDataBySql(tableName, dtoOrMap, keyFields);
	}
	 
	public int[] batchDeleteDataBySql(String tableName, List dtoOrMapList,int year) {
		tableName = replaceTableName(tableName, year);
		return generalDAO.batchDeleteDataBySql(tableName, dtoOrMapList);
	}
	
	public int[] batchDeleteDataBySql(String tableName, List dtoOrMapList,String[] keyFields,int year) {
		tableName = replaceTableName(tableName, year);
		return generalDAO.batchDeleteDataBySql(tableName, dtoOrMapList, keyFields);
	}   
}
