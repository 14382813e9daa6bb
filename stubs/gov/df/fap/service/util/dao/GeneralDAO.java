package gov.df.fap.service.util.dao;

import java.beans.PropertyDescriptor;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the platform's GeneralDAO: runs the SQL on one PostgreSQL data source through
 * Spring's JdbcTemplate, and that one data source serves every year and region. The settings
 * ebank.jdbc.url, ebank.jdbc.user and ebank.jdbc.password (system properties, or the variables
 * EBANK_JDBC_URL, EBANK_JDBC_USER, EBANK_JDBC_PASSWORD) default to the server of stubs/database.sh.
 */
@Repository("generalDAO")
public class GeneralDAO {

	private final JdbcTemplate jdbc;

	public GeneralDAO(@Value("${ebank.jdbc.url:jdbc:postgresql://localhost:55432/ebank}") String url,
			@Value("${ebank.jdbc.user:postgres}") String user, @Value("${ebank.jdbc.password:}") String password) {
		jdbc = new JdbcTemplate(new DriverManagerDataSource(url, user, password));
	}

	/** Each row a HashMap keyed by lower-case (or upper-case) column name. */
	private static RowMapper rows(final boolean upper) {
		return (rs, rowNum) -> {
			ResultSetMetaData meta = rs.getMetaData();
			HashMap row = new HashMap();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String name = JdbcUtils.lookupColumnName(meta, i);
				row.put(upper ? name.toUpperCase() : name.toLowerCase(), JdbcUtils.getResultSetValue(rs, i));
			}
			return row;
		};
	}

	public List findBySql(String sql) {
		return jdbc.query(sql, rows(false));
	}

	public List findBySql(String sql, Object[] params) {
		return jdbc.query(sql, rows(false), params);
	}

	public List findBySqlByUpper(String sql) {
		return jdbc.query(sql, rows(true));
	}

	public List findBeanBySql(String sql, Class clazz) {
		return jdbc.query(sql, BeanPropertyRowMapper.newInstance(clazz));
	}

	public List findBeanBySql(String sql, Object[] params, Class clazz) {
		return jdbc.query(sql, BeanPropertyRowMapper.newInstance(clazz), params);
	}

	public int executeBySql(String sql) {
		return jdbc.update(sql);
	}

	public int executeBySql(String sql, Object[] params) {
		return jdbc.update(sql, params);
	}

	public int[] executePreparedBatchBySql(String sql, List paramsList) {
		return jdbc.batchUpdate(sql, paramsList);
	}

	public int[] executeBatchBySql(List sqlList) {
		return jdbc.batchUpdate((String[]) sqlList.toArray(new String[0]));
	}

	public int executeBySqlWithYear(int year, String sql) {
		return executeBySql(sql);
	}

	public int executeBySqlWithYear(int year, String sql, Object[] params) {
		return executeBySql(sql, params);
	}

	public List findBySqlWithYear(int year, String sql) {
		return findBySql(sql);
	}

	public List findBySqlWithYear(int year, String sql, Object[] params) {
		return findBySql(sql, params);
	}

	public List findBeanBySqlWithYear(int year, String sql, Object[] params, Class clazz) {
		return findBeanBySql(sql, params, clazz);
	}

	public List findBySqlWithRgYear(int year, String rgCode, String sql) {
		return findBySql(sql);
	}

	/** The one data source, named "default", with its rows. */
	public Map findBySqlWithAllDatasource(String sql) {
		return Collections.singletonMap("default", findBySql(sql));
	}

	public boolean saveDataBySql(String tableName, Object dtoOrMap) {
		return saveDataBySql(tableName, null, dtoOrMap);
	}

	public boolean saveDataBySql(String tableName, String[] fields, Object dtoOrMap) {
		return save(tableName, fields, dtoOrMap) > 0;
	}

	public int[] batchSaveDataBySql(String tableName, List dtoOrMapList) {
		return batchSaveDataBySql(tableName, null, dtoOrMapList);
	}

	public int[] batchSaveDataBySql(String tableName, String[] fields, List dtoOrMapList) {
		return each(dtoOrMapList, item -> save(tableName, fields, item));
	}

	public int updateDataBySql(String tableName, Object dtoOrMap) {
		return updateDataBySql(tableName, null, dtoOrMap, null);
	}

	public int updateDataBySql(String tableName, Object dtoOrMap, String[] keyFields) {
		return updateDataBySql(tableName, null, dtoOrMap, keyFields);
	}

	public int updateDataBySql(String tableName, String[] valueFields, Object dtoOrMap, String[] keyFields) {
		Map values = values(dtoOrMap);
		List<String> keys = keys(tableName, keyFields);
		List<String> sets = valueFields != null ? Arrays.asList(valueFields) : held(tableName, values).stream()
				.filter(column -> keys.stream().noneMatch(column::equalsIgnoreCase)).collect(Collectors.toList());
		List args = args(sets, values);
		args.addAll(args(keys, values));
		return jdbc.update("update " + tableName + " set " + String.join(" = ?, ", sets) + " = ?" + where(keys),
				args.toArray());
	}

	public int[] batchUpdateDataBySql(String tableName, List dtoOrMapList) {
		return batchUpdateDataBySql(tableName, null, dtoOrMapList, null);
	}

	public int[] batchUpdateDataBySql(String tableName, List dtoOrMapList, String[] keyFields) {
		return batchUpdateDataBySql(tableName, null, dtoOrMapList, keyFields);
	}

	public int[] batchUpdateDataBySql(String tableName, String[] valueFields, List dtoOrMapList, String[] keyFields) {
		return each(dtoOrMapList, item -> updateDataBySql(tableName, valueFields, item, keyFields));
	}

	public int deleteDataBySql(String tableName, Object dtoOrMap) {
		return deleteDataBySql(tableName, dtoOrMap, null);
	}

	public int deleteDataBySql(String tableName, Object dtoOrMap, String[] keyFields) {
		List<String> keys = keys(tableName, keyFields);
		return jdbc.update("delete from " + tableName + where(keys), args(keys, values(dtoOrMap)).toArray());
	}

	public int[] batchDeleteDataBySql(String tableName, List dtoOrMapList) {
		return batchDeleteDataBySql(tableName, dtoOrMapList, null);
	}

	public int[] batchDeleteDataBySql(String tableName, List dtoOrMapList, String[] keyFields) {
		return each(dtoOrMapList, item -> deleteDataBySql(tableName, item, keyFields));
	}

	/** Inserts the named fields, or each column of the table that the map or bean holds. */
	private int save(String tableName, String[] fields, Object dtoOrMap) {
		Map values = values(dtoOrMap);
		List<String> names = fields != null ? Arrays.asList(fields) : held(tableName, values);
		return jdbc.update("insert into " + tableName + " (" + String.join(", ", names) + ") values ("
				+ String.join(", ", Collections.nCopies(names.size(), "?")) + ")", args(names, values).toArray());
	}

	private static int[] each(List dtoOrMapList, ToIntFunction<Object> write) {
		int[] counts = new int[dtoOrMapList.size()];
		for (int i = 0; i < counts.length; i++)
			counts[i] = write.applyAsInt(dtoOrMapList.get(i));
		return counts;
	}

	/** A map's entries or a bean's readable properties, keyed by name without '_' in lower case. */
	private static Map values(Object dtoOrMap) {
		Map values = new HashMap();
		if (dtoOrMap instanceof Map) {
			for (Object entry : ((Map) dtoOrMap).entrySet())
				values.put(key(((Map.Entry) entry).getKey()), ((Map.Entry) entry).getValue());
		} else {
			BeanWrapper bean = new BeanWrapperImpl(dtoOrMap);
			for (PropertyDescriptor property : bean.getPropertyDescriptors())
				if (bean.isReadableProperty(property.getName()))
					values.put(key(property.getName()), bean.getPropertyValue(property.getName()));
		}
		return values;
	}

	private static String key(Object name) {
		return name.toString().replace("_", "").toLowerCase();
	}

	private static List args(List<String> names, Map values) {
		return names.stream().map(name -> values.get(key(name))).collect(Collectors.toCollection(ArrayList::new));
	}

	private static String where(List<String> keys) {
		return " where " + String.join(" = ? and ", keys) + " = ?";
	}

	/** The table's columns that the values hold, in column order. */
	private List<String> held(String tableName, Map values) {
		return jdbc.queryForList("select attname from pg_attribute where attrelid = ?::regclass and attnum > 0"
				+ " and not attisdropped order by attnum", String.class, tableName).stream()
				.filter(column -> values.containsKey(key(column))).collect(Collectors.toList());
	}

	/** The given key fields, or else the table's primary key. */
	private List<String> keys(String tableName, String[] keyFields) {
		return keyFields != null ? Arrays.asList(keyFields) : jdbc.queryForList("select a.attname from pg_index i"
				+ " join pg_attribute a on a.attrelid = i.indrelid and a.attnum = any(i.indkey)"
				+ " where i.indisprimary and i.indrelid = ?::regclass", String.class, tableName);
	}
}
