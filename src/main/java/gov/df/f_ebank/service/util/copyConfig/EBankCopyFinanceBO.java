/*
 * Copies one finance code's e-bank configuration rows to another finance code, and deletes a
 * finance code's rows, all through GeneralDAO SQL. copyConfigs first inserts each header table's
 * rows under the target code with fresh ids. It then copies the child rows, linking them to the
 * new header ids by looking each new header up again by its business code. deleteConfigs removes
 * child rows before their headers. Every step logs a failure and rethrows it as a plain Exception
 * holding only the message.
 */
package gov.df.f_ebank.service.util.copyConfig;

import gov.df.f_ebank.service.util.copyConfig.ibs.IEBankCopyFinance;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("eBankCopyFinanceBO")
public class EBankCopyFinanceBO implements IEBankCopyFinance{
	@Autowired
    private ILog log;


    @Autowired
	@Qualifier("generalDAO")
    private GeneralDAO generalDAO;
    
    /**
     * In each pair the child table goes first, because its subquery finds type ids through the
     * header rows' finance_code. Deleting the headers first would leave the child rows in place.
     */
    public void deleteConfigs(String financeCode) throws Exception{
    	String sql1 = "delete from ebank_balance_conf_field where type_id in (select chr_id from ebank_balance_conf_type where finance_code=?)";
    	String sql2 = "delete from ebank_balance_conf_type where finance_code=?";
    	String sql3 = "delete from ebank_bill_combine_field where type_id in(select chr_id from ebank_bill_combine_type where finance_code=?)";
    	String sql4 = "delete from ebank_bill_combine_type where  finance_code=?";
    	String sql5 = "delete from ebank_msg_field where type_id in(select chr_id from ebank_msg_type where finance_code=?)";
    	String sql6 = "delete from ebank_msg_type where  finance_code=?";
    	String sql7 = "delete from ebank_conf_param where finance_code=? ";
    	String sql8 = "delete from ebank_report_mould where report_id in(select report_id from ebank_report_conf where finance_code=?)";
    	String sql9 = "delete from ebank_report_conf where finance_code=?";
    	
    	try{
    		generalDAO.executeBySql(sql1, new Object[]{financeCode});
			generalDAO.executeBySql(sql2, new Object[]{financeCode});
			generalDAO.executeBySql(sql3, new Object[]{financeCode});
			generalDAO.executeBySql(sql4, new Object[]{financeCode});
			generalDAO.executeBySql(sql5, new Object[]{financeCode});
			generalDAO.executeBySql(sql6, new Object[]{financeCode});
			generalDAO.executeBySql(sql7, new Object[]{financeCode});
			generalDAO.executeBySql(sql8, new Object[]{financeCode});
			generalDAO.executeBySql(sql9, new Object[]{financeCode});
		}catch(Exception e){
			// The full stack trace is kept only in this log; the rethrown Exception carries just
			// the message, without the original cause or type.
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
    }
        
    /**
     * Once the target has any ebank_conf_param row, nothing is copied. Each header copy must run
     * before its copyField or copyReportField call, because those look up the target's freshly
     * inserted header rows to get the new ids.
     */
    public void copyConfigs(String srcFinanceCode, String financeCode) throws Exception{
        try{
        	//判断当前单位是否生成过机构配置
        	String sql = "select * from  ebank_conf_param where finance_code = ?";
        	List list = generalDAO.findBySql(sql, new Object[]{financeCode});
        	if(!list.isEmpty()){
        		return;
        	}
        	
            copyConfig(srcFinanceCode, financeCode,"ebank_conf_param");
        	//消息模板配置拷贝
        	copyConfig(srcFinanceCode, financeCode,"ebank_msg_type");
        	copyField(srcFinanceCode,"ebank_msg_type","ebank_msg_field",financeCode);
        	
        	//票据维护拷贝
        	copyConfig(srcFinanceCode, financeCode,"ebank_bill_combine_type");
        	copyField(srcFinanceCode,"ebank_bill_combine_type","ebank_bill_combine_field",financeCode);
        	
        	//收支配置拷贝
        	copyConfig(srcFinanceCode, financeCode,"ebank_balance_conf_type");
        	copyField(srcFinanceCode,"ebank_balance_conf_type","ebank_balance_conf_field",financeCode);
        	
        	
        	copyReportConfig(srcFinanceCode, financeCode,"ebank_report_conf");
        	copyReportField(srcFinanceCode,"ebank_report_conf","ebank_report_mould",financeCode);
        }catch(Exception e){
        	log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
        }
    }

    /**
     * Reads every row of tableName for the source code; a null or empty source falls back to
     * "000000". Each row map is changed in place: finance_code becomes the target and chr_id a new
     * UUID, while every other column keeps the source value. The same list is then inserted in one
     * batch, so 4 source rows give 4 new rows, and an empty result inserts nothing. tableName goes
     * into the SQL text unchanged, so it must be a real table name.
     */
    private void copyConfig(String srcFinanceCode, String financeCode,String tableName) throws Exception{
    	try{
    		String srcFinance = (srcFinanceCode == null || "".equals(srcFinanceCode)) ? "000000" : srcFinanceCode;
	    	String sql = "select * from "+tableName+" where finance_code = ?";
	    	List list = generalDAO.findBySql(sql, new Object[]{srcFinance});
	    	if(list == null || list.isEmpty()){
	    		return;
	    	}
	    	int size = list.size();
	    	for (int i = 0; i < size; i++) {
	    		Map map = (Map)list.get(i);
	    		map.put("finance_code", financeCode);
		    	map.put("chr_id", UUIDRandom.generate());
			}
	    	generalDAO.batchSaveDataBySql(tableName,list);
    	}catch(Exception e){
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
    }
    
    /**
     * For each source header row, fetches its child rows by the old chr_id and skips headers
     * without children. It then finds the target's copy of that header by the same business code
     * and takes the chr_id of the first match. Each child map gets that id in type_id and
     * report_id, and new UUIDs in chr_id and page_id, before one batch insert per header. Example:
     * a source header with 3 fields yields 3 new field rows pointing at the target header. If the
     * target has no header with that code, get(0) throws and the whole copy stops.
     */
    private void copyField(String srcFinanceCode,String typeTableName,String fieldTableName,String financeCode) throws Exception{
    	String srcFinance = (srcFinanceCode == null || "".equals(srcFinanceCode)) ? "000000" : srcFinanceCode;
    	try{
    		
    		StringBuffer sql = new StringBuffer();
	    	sql.append("select * from ").append(typeTableName).append(" where finance_code = ?");
	    	List list = generalDAO.findBySql(sql.toString(), new Object[]{srcFinance});
	    	List fieldList = new ArrayList();
	    	int size = list.size();
	    	for(int i = 0;i<size;i++){
	    		sql.setLength(0);
	    		sql.append("select * from ").append(fieldTableName).append("  where type_id = ?");
	    		Map map = (Map)list.get(i);
	    		String typeCode;
	    		// Balance and bill-combine headers are matched across finance codes by
	    		// bill_type_code; other header tables, such as ebank_msg_type, are matched by
	    		// chr_code.
	    		if(typeTableName.equals("ebank_balance_conf_type") || typeTableName.equals("ebank_bill_combine_type"))
	    			typeCode = (String)map.get("bill_type_code");
				else 
					typeCode = (String)map.get("chr_code");
	    		String typeId = (String)map.get("chr_id");
	    		fieldList = generalDAO.findBySql(sql.toString(),new Object[]{typeId});
	    		if(fieldList==null || fieldList.isEmpty())
	    			continue;
	    		sql.setLength(0);
	    		if(typeTableName.equals("ebank_balance_conf_type") || typeTableName.equals("ebank_bill_combine_type"))
	    			sql.append("select * from ").append(typeTableName).append(" where finance_code =? and bill_type_code =?");
				else 
					sql.append("select * from ").append(typeTableName).append(" where finance_code =? and chr_code =?");
	    		String newTypeId = (String)((Map)generalDAO.findBySql(sql.toString(),
    					new Object[]{financeCode,typeCode}).get(0)).get("chr_id");
	    		int fieldSize = fieldList.size();
	    		for(int j = 0;j<fieldSize;j++){
	    			Map fieldMap = (HashMap)fieldList.get(j);
	    			// Message fields also store their own finance_code and an id column, so both
	    			// are reset for the target.
	    			if(fieldTableName.equals("ebank_msg_field")){
	    				fieldMap.put("finance_code", financeCode);
	    				fieldMap.put("id", UUIDRandom.generate());
	    			}
	    			fieldMap.put("type_id", newTypeId);
	    			fieldMap.put("chr_id", UUIDRandom.generate());
	    			fieldMap.put("report_id", newTypeId);
	    			fieldMap.put("page_id", UUIDRandom.generate());
	    		}
	    		generalDAO.batchSaveDataBySql(fieldTableName, fieldList);
	    	}
	    	
    	}catch(Exception e){
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
    }
    
    
    /**
     * Works like copyConfig, except that the key given a new UUID is report_id, which is the
     * column the child rows point to.
     */
    private void copyReportConfig(String srcFinanceCode, String financeCode,String tableName) throws Exception{
    	try{
    		String srcFinance = (srcFinanceCode == null || "".equals(srcFinanceCode)) ? "000000" : srcFinanceCode;
	    	String sql = "select * from "+tableName+" where finance_code = ?";
	    	List list = generalDAO.findBySql(sql, new Object[]{srcFinance});
	    	if(list == null || list.isEmpty()){
	    		return;
	    	}
	    	int size = list.size();
	    	for (int i = 0; i < size; i++) {
	    		Map map = (Map)list.get(i);
	    		map.put("finance_code", financeCode);
		    	map.put("report_id", UUIDRandom.generate());
			}
	    	generalDAO.batchSaveDataBySql(tableName,list);
    	}catch(Exception e){
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
    }
    
    /**
     * Child rows are found by the source report_id and the target's report by report_code. Each
     * child gets the new report_id and a fresh page_id; its other columns keep the source values.
     * As in copyField, a missing target report with that code makes get(0) throw and stops the
     * copy.
     */
    private void copyReportField(String srcFinanceCode,String typeTableName,String fieldTableName,String financeCode) throws Exception{
    	String srcFinance = (srcFinanceCode == null || "".equals(srcFinanceCode)) ? "000000" : srcFinanceCode;
    	try{
    		StringBuffer sql = new StringBuffer();
	    	sql.append("select * from ").append(typeTableName).append(" where finance_code = ?");
	    	List list = generalDAO.findBySql(sql.toString(), new Object[]{srcFinance});
	    	List fieldList = new ArrayList();
	    	int size = list.size();
	    	for(int i = 0;i<size;i++){
	    		sql.setLength(0);
	    		sql.append("select * from ").append(fieldTableName).append("  where report_id = ?");
	    		Map map = (Map)list.get(i);
	    		String typeCode = (String)map.get("report_code");
	    		String typeId = (String)map.get("report_id");
	    		fieldList = generalDAO.findBySql(sql.toString(),new Object[]{typeId});
	    		if(fieldList==null || fieldList.isEmpty())
	    			continue;
	    		sql.setLength(0);
	    		sql.append("select * from ").append(typeTableName).append(" where finance_code =? and report_code =?");
	    		String newTypeId = (String)((Map)generalDAO.findBySql(sql.toString(),
	    				new Object[]{financeCode,typeCode}).get(0)).get("report_id");
	    		int fieldSize = fieldList.size();
	    		for(int j = 0;j<fieldSize;j++){
	    			Map fieldMap = (HashMap)fieldList.get(j);
	    			fieldMap.put("report_id", newTypeId);
	    			fieldMap.put("page_id", UUIDRandom.generate());
	    		}
	    		generalDAO.batchSaveDataBySql(fieldTableName, fieldList);
	    	}
	    	
    	}catch(Exception e){
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
    }
}
