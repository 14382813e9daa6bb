package gov.df.fap.example;

import gov.df.f_ebank.service.util.copyConfig.ibs.IEBankCopyFinance;
import gov.df.f_ebank.service.util.dao.EBankDBDector;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example standing in for the platform: builds the Spring context by scanning gov.df, tells the
 * database kind, copies SRC's e-bank configuration to DST and prints DST's row count per table.
 * Arguments: SRC DST.
 */
public class EBankCopyExample {

	private static final String[][] DST_ROWS = {
		{"ebank_conf_param", "finance_code = ?"},
		{"ebank_msg_type", "finance_code = ?"},
		{"ebank_msg_field", "type_id in (select chr_id from ebank_msg_type where finance_code = ?)"},
		{"ebank_bill_combine_type", "finance_code = ?"},
		{"ebank_bill_combine_field", "type_id in (select chr_id from ebank_bill_combine_type where finance_code = ?)"},
		{"ebank_balance_conf_type", "finance_code = ?"},
		{"ebank_balance_conf_field", "type_id in (select chr_id from ebank_balance_conf_type where finance_code = ?)"},
		{"ebank_report_conf", "finance_code = ?"},
		{"ebank_report_mould", "report_id in (select report_id from ebank_report_conf where finance_code = ?)"}};

	public static void main(String[] args) throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("gov.df")) {
			EBankDBDector dector = context.getBean(EBankDBDector.class);
			System.out.println("isOracle=" + dector.isOracle() + " isDm=" + dector.isDm() + " isMySql=" + dector.isMySql());
			context.getBean(IEBankCopyFinance.class).copyConfigs(args[0], args[1]);
			GeneralDAO dao = context.getBean(GeneralDAO.class);
			for (String[] table : DST_ROWS) {
				Map count = (Map) dao.findBySql("select count(*) as n from " + table[0] + " where " + table[1],
						new Object[]{args[1]}).get(0);
				System.out.println(table[0] + ": " + count.get("n"));
			}
		}
	}
}
