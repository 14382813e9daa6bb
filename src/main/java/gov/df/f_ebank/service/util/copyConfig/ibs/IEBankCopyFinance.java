package gov.df.f_ebank.service.util.copyConfig.ibs;

/**
 * Per finance code copy and delete of e-bank configuration.
 */
public interface IEBankCopyFinance {
	/** 
	 * @Description: 复制机构配置
	 * @param srcFinanceCode 复制参照主管分行
	 * @param financeCode 主管分行代码
	 */  
	void copyConfigs(String srcFinanceCode, String financeCode)throws Exception;
	/** 
	 * @Description: 删除机构配置
	 * @param financeCode 主管分行代码
	 */ 
	void deleteConfigs(String financeCode) throws Exception;
}
