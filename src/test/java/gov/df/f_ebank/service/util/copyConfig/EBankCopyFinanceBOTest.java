/*
 * Integration tests that start a Spring context over gov.df, seed the nine e-bank configuration
 * tables through GeneralDAO and check what copyConfigs and deleteConfigs leave behind. The context
 * and beans are built once and shared by every test. clean runs before each test and after the
 * class, so no test depends on another's rows. Seeded ids begin with the finance code and '-',
 * which lets the assertions tell copied rows, expected to get fresh ids, from seeded ones.
 */
package gov.df.f_ebank.service.util.copyConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.service.util.copyConfig.ibs.IEBankCopyFinance;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs copy and delete through the Spring context on the stand-in database, on finance codes T1 to T7.
 */
public class EBankCopyFinanceBOTest {

	/**
	 * clean deletes only these codes, so any code a test writes under must be listed here, or its
	 * rows outlive the run.
	 */
	private static final String[] CODES = {"T1", "T2", "T3", "T4", "T5", "T6", "T7"};

	/** The nine tables that deleteConfigs names, with their keys. */
	private static final String[][] DELETED = {{"ebank_conf_param", "chr_id"}, {"ebank_msg_type", "chr_id"},
		{"ebank_msg_field", "id"}, {"ebank_bill_combine_type", "chr_id"}, {"ebank_bill_combine_field", "chr_id"},
		{"ebank_balance_conf_type", "chr_id"}, {"ebank_balance_conf_field", "chr_id"},
		{"ebank_report_conf", "report_id"}, {"ebank_report_mould", "page_id"}};

	/** Each type table joined to its field table: type id, code and field id. */
	private static final String[] COPIED = {
		"select t.chr_id as type, t.chr_code as code, f.id as field from ebank_msg_type t join ebank_msg_field f on f.type_id = t.chr_id",
		"select t.chr_id as type, t.bill_type_code as code, f.chr_id as field from ebank_bill_combine_type t join ebank_bill_combine_field f on f.type_id = t.chr_id",
		"select t.chr_id as type, t.bill_type_code as code, f.chr_id as field from ebank_balance_conf_type t join ebank_balance_conf_field f on f.type_id = t.chr_id",
		"select t.report_id as type, t.report_code as code, f.page_id as field from ebank_report_conf t join ebank_report_mould f on f.report_id = t.report_id"};

	private static AnnotationConfigApplicationContext context;
	private static IEBankCopyFinance copyFinance;
	private static GeneralDAO dao;

	@BeforeClass
	public static void start() {
		context = new AnnotationConfigApplicationContext("gov.df");
		copyFinance = context.getBean(IEBankCopyFinance.class);
		dao = context.getBean(GeneralDAO.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		context.close();
	}

	@Before
	public void cleanBefore() throws Exception {
		clean();
	}

	private static void clean() throws Exception {
		for (String code : CODES) {
			copyFinance.deleteConfigs(code);
		}
		// T0-m sits under code 000000, which is not in CODES, so it is removed by id.
		dao.executeBySql("delete from ebank_msg_type where chr_id = 'T0-m'");
	}

	/**
	 * One placeholder per value, e.g. three values give (?, ?, ?); with no column list, the values
	 * must follow the table's column order.
	 */
	private static void insert(String table, Object... values) {
		dao.executeBySql("insert into " + table + " values (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")", values);
	}

	/** One row in each of the nine tables under code, each id starting with code and '-'. */
	private static void seed(String code) {
		insert("ebank_conf_param", code + "-p", code);
		insert("ebank_msg_type", code + "-m", code, "M1");
		// The only seeded field row that also carries a finance code (its third value), which the
		// copy test counts under the new code.
		insert("ebank_msg_field", code + "-mf", code + "-mc", code, code + "-m");
		insert("ebank_bill_combine_type", code + "-b", code, "B1");
		insert("ebank_bill_combine_field", code + "-bf", code + "-b");
		insert("ebank_balance_conf_type", code + "-c", code, "C1");
		insert("ebank_balance_conf_field", code + "-cf", code + "-c");
		insert("ebank_report_conf", code + "-r", code, "R1");
		insert("ebank_report_mould", code + "-pg", code + "-r");
	}

	/**
	 * Rows come back as maps, read below by lower-case column names such as chr_id.
	 */
	private static List rows(String sql, String code) {
		return dao.findBySql(sql, new Object[]{code});
	}

	@Test
	public void copyConfigsCopiesEachRowWithFreshIdsUnderTheNewTypes() throws Exception {
		seed("T1");
		copyFinance.copyConfigs("T1", "T2");

		List params = rows("select * from ebank_conf_param where finance_code = ?", "T2");
		assertEquals(1, params.size());
		assertFalse(((String) ((Map) params.get(0)).get("chr_id")).startsWith("T1-"));
		String[] codes = {"M1", "B1", "C1", "R1"};
		for (int i = 0; i < COPIED.length; i++) {
			// One joined row under T2 shows that the type was copied and that its copied field
			// points at the copied type rather than at T1's.
			List copied = rows(COPIED[i] + " where t.finance_code = ?", "T2");
			assertEquals(COPIED[i], 1, copied.size());
			Map row = (Map) copied.get(0);
			assertEquals(codes[i], row.get("code"));
			assertFalse(((String) row.get("type")).startsWith("T1-"));
			assertFalse(((String) row.get("field")).startsWith("T1-"));
		}
		assertEquals(1, rows("select * from ebank_msg_field where finance_code = ?", "T2").size());
		// The source is expected to keep its own rows after the copy.
		assertEquals(1, rows(COPIED[0] + " where t.finance_code = ?", "T1").size());
	}

	@Test
	public void copyConfigsTakesEmptySourceAsDefaultAndSkipsAConfiguredTarget() throws Exception {
		insert("ebank_msg_type", "T0-m", "000000", "T-DEFAULT");
		// An empty source is expected to read the 000000 rows, so T-DEFAULT appears under T4.
		copyFinance.copyConfigs("", "T4");
		assertEquals(1, rows("select * from ebank_msg_type where chr_code = 'T-DEFAULT' and finance_code = ?", "T4").size());

		seed("T1");
		// A conf_param row makes T3 an already configured target, so the copy is expected to add
		// nothing to it.
		insert("ebank_conf_param", "T3-p", "T3");
		copyFinance.copyConfigs("T1", "T3");
		assertEquals(0, rows("select * from ebank_msg_type where finance_code = ?", "T3").size());
		assertEquals(1, rows("select * from ebank_conf_param where finance_code = ?", "T3").size());
	}

	@Test
	public void deleteConfigsRemovesOnlyThatCodesRows() throws Exception {
		seed("T1");
		seed("T6");
		copyFinance.deleteConfigs("T1");
		for (String[] table : DELETED) {
			// Rows are matched by the id prefix from seed; the T6 rows show the delete stays
			// within its code.
			String sql = "select * from " + table[0] + " where " + table[1] + " like ?";
			assertEquals(table[0], 0, rows(sql, "T1-%").size());
			assertEquals(table[0], 1, rows(sql, "T6-%").size());
		}
	}

	@Test
	public void copyThatFailsPartWayThrowsPlainExceptionAndLogsIt() {
		seed("T1");
		// A type row without bill_type_code makes the copy fail.
		dao.executeBySql("update ebank_bill_combine_type set bill_type_code = null where chr_id = 'T1-b'");
		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// The log bean's standard-error output is captured so its text can be checked; finally
		// restores the stream even when an assertion fails.
		System.setErr(new PrintStream(logged, true));
		try {
			copyFinance.copyConfigs("T1", "T7");
			fail("copy should fail on a type row without code");
		} catch (Exception e) {
			// Expects java.lang.Exception itself, not a subclass.
			assertSame(Exception.class, e.getClass());
			assertTrue(logged.toString().contains(e.getMessage()));
		} finally {
			System.setErr(err);
		}
	}
}
