/*
 * Integration tests expecting each year-taking form of EBankBaseDAO to turn SQL on ebank_voucher
 * into SQL on ebank_voucher_2026, checked by reading that table directly through GeneralDAO. start
 * makes the year table and a user_views row with the view's text, and stop removes both. Each test
 * begins with the year table empty.
 */
package gov.df.f_ebank.service.util.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs EBankBaseDAO through the Spring context on EBANK_VOUCHER and EBANK_VOUCHER_VIEW, the table
 * and view that server.properties lists, with the year table EBANK_VOUCHER_2026 made here.
 */
public class EBankBaseDAOTest {

	private static final int YEAR = 2026;
	private static final String[] ID = {"id"};

	private static AnnotationConfigApplicationContext context;
	private static EBankBaseDAO base;
	private static GeneralDAO dao;

	@BeforeClass
	public static void start() {
		context = new AnnotationConfigApplicationContext("gov.df");
		base = context.getBean(EBankBaseDAO.class);
		dao = context.getBean(GeneralDAO.class);
		dao.executeBySql("create table if not exists ebank_voucher_2026 (id varchar(40) primary key, amount integer)");
		// Deleting first keeps the insert from duplicating a row left by a run that ended before
		// stop; the view test relies on the amount > 0 filter in the view text.
		dao.executeBySql("delete from user_views where view_name = 'EBANK_VOUCHER_VIEW'");
		dao.executeBySql("insert into user_views values ('EBANK_VOUCHER_VIEW', 'select id , amount from EBANK_VOUCHER where amount > 0 ')");
	}

	@AfterClass
	public static void stop() {
		dao.executeBySql("drop table ebank_voucher_2026");
		dao.executeBySql("delete from user_views where view_name = 'EBANK_VOUCHER_VIEW'");
		context.close();
	}

	@Before
	public void clean() {
		dao.executeBySql("delete from ebank_voucher_2026");
	}

	/**
	 * BeanPropertyRowMapper fills only id and ignores amount; it needs this public class with a
	 * no-argument constructor.
	 */
	public static class Voucher {
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}

	private static Map voucher(String id, int amount) {
		Map row = new HashMap();
		row.put("id", id);
		row.put("amount", amount);
		return row;
	}

	/**
	 * Gives null once the row is gone, which proves a delete; the integer column comes back as
	 * Integer for the boxed assertEquals.
	 */
	private static Object amount(String id) {
		List rows = dao.findBySql("select amount from ebank_voucher_2026 where id = ?", new Object[]{id});
		return rows.isEmpty() ? null : ((Map) rows.get(0)).get("amount");
	}

	@Test
	public void sqlFormsRunOnTheYearTableOfListedTablesOnly() throws Exception {
		String insert = "insert into ebank_voucher values (?, ?)";
		assertEquals(1, base.executeBySql(insert, new Object[]{"v1", 1}, YEAR));
		assertArrayEquals(new int[]{1}, base.executePreparedBatchBySql(insert, Collections.singletonList(new Object[]{"v2", -1}), YEAR));
		assertEquals(1, base.executeBySqlWithYear(YEAR, insert, new Object[]{"v3", 3}));
		assertArrayEquals(new int[]{1}, base.executeBatchBySql(Arrays.asList("update ebank_voucher set amount = 2 where id = 'v1'"), YEAR));
		// After the inserts and first update, v1 = 2, v2 = -1 and v3 = 3; adding 1 gives 3, 0, 4
		// (three rows), and subtracting 1 gives back 2, -1, 3.
		assertEquals(3, base.executeBySql("update ebank_voucher set amount = amount + 1 ", YEAR));
		assertEquals(3, base.executeBySqlWithYear(YEAR, "update ebank_voucher set amount = amount - 1 "));
		assertEquals(2, amount("v1"));

		String select = "select * from ebank_voucher where amount > 0 ";
		Object[] params = {};
		// amount > 0 keeps v1 (2) and v3 (3) but not v2 (-1), so each read form expects two rows.
		assertEquals(2, base.findBySql(select, YEAR).size());
		assertEquals(2, base.findBySql(select, params, YEAR).size());
		assertEquals(2, base.findBySqlWithYear(YEAR, select).size());
		assertEquals(2, base.findBySqlWithYear(YEAR, select, params).size());
		assertEquals(2, base.findBySqlWithRgYear(YEAR, "000000", select).size());
		// The upper-case form keys columns as ID; ordering by id puts v1 first.
		assertEquals("v1", ((Map) base.findBySqlByUpper(select + "order by id", YEAR).get(0)).get("ID"));
		assertEquals("v3", ((Voucher) base.findBeanBySql(select + "and id = ? ", new Object[]{"v3"}, Voucher.class, YEAR).get(0)).getId());
		assertEquals(2, base.findBeanBySql(select, Voucher.class, YEAR).size());
		assertEquals(2, base.findBeanBySqlWithYear(YEAR, select, params, Voucher.class).size());
		// The first list in the all-data-source map is expected to hold the same two rows.
		assertEquals(2, ((List) base.findBySqlWithAllDatasource(select, YEAR).values().iterator().next()).size());

		// ebank_conf_param has no year table, so this query is expected to run as written and find
		// no rows.
		assertEquals(0, base.findBySql("select * from ebank_conf_param where finance_code = ?", new Object[]{"none"}, YEAR).size());
	}

	@Test
	public void listedViewIsReadThroughItsTextOnTheYearTable() {
		base.executeBySql("insert into ebank_voucher values ('v1', 5),('v2', -5)", YEAR);
		// The view text from user_views is expected to run on the year table: v1 (5) passes amount
		// > 0 and v2 (-5) does not.
		List rows = base.findBySql("select id from ebank_voucher_view v order by id", YEAR);
		assertEquals(1, rows.size());
		assertEquals("v1", ((Map) rows.get(0)).get("id"));
	}

	@Test
	public void tableNameFormsSaveUpdateAndDeleteInTheYearTable() {
		String table = "ebank_voucher";
		String[] fields = {"id", "amount"};
		String[] amount = {"amount"};
		assertTrue(base.saveDataBySql(table, voucher("w1", 1), YEAR));
		assertTrue(base.saveDataBySql(table, fields, voucher("w2", 1), YEAR));
		assertArrayEquals(new int[]{1}, base.batchSaveDataBySql(table, Arrays.asList(voucher("w3", 1)), YEAR));
		assertArrayEquals(new int[]{1}, base.batchSaveDataBySql(table, fields, Arrays.asList(voucher("w4", 1)), YEAR));
		assertEquals(1, amount("w4"));

		// With no key fields, the primary key id is expected to pick the row; the third form sets
		// only amount.
		assertEquals(1, base.updateDataBySql(table, voucher("w1", 2), YEAR));
		assertEquals(1, base.updateDataBySql(table, voucher("w2", 2), ID, YEAR));
		assertEquals(1, base.updateDataBySql(table, amount, voucher("w3", 2), ID, YEAR));
		assertArrayEquals(new int[]{1, 1}, base.batchUpdateDataBySql(table, Arrays.asList(voucher("w1", 3), voucher("w4", 3)), YEAR));
		assertArrayEquals(new int[]{1}, base.batchUpdateDataBySql(table, Arrays.asList(voucher("w2", 3)), ID, YEAR));
		assertArrayEquals(new int[]{1}, base.batchUpdateDataBySql(table, amount, Arrays.asList(voucher("w3", 3)), ID, YEAR));
		// w1 and w3 went from 1 to 2 to 3 through the single and batch updates.
		assertEquals(3, amount("w1"));
		assertEquals(3, amount("w3"));

		// Each delete map holds amount 0 while the rows hold 3, so a count of 1 shows that only
		// key columns are matched.
		assertEquals(1, base.deleteDataBySql(table, voucher("w1", 0), YEAR));
		assertEquals(1, base.deleteDataBySql(table, voucher("w2", 0), ID, YEAR));
		assertArrayEquals(new int[]{1}, base.batchDeleteDataBySql(table, Arrays.asList(voucher("w3", 0)), YEAR));
		assertArrayEquals(new int[]{1}, base.batchDeleteDataBySql(table, Arrays.asList(voucher("w4", 0)), ID, YEAR));
		assertEquals(null, amount("w4"));
		assertEquals(0, dao.findBySql("select * from ebank_voucher_2026").size());
	}
}
