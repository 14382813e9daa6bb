/*
 * Guesses the database type from whether test queries succeed. The first banner in v$version
 * decides between Oracle and DM, and "select version()" running without error is taken as MySQL.
 * Any exception makes each method return false.
 */
package gov.df.f_ebank.service.util.dao;

import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("eBankDBDector")
public class EBankDBDector {
	
    @Autowired
	@Qualifier("generalDAO")
    private GeneralDAO dao;

    public boolean isOracle(){
        try{
        	// Reads the key "banner" in lower case, so it finds the value only if GeneralDAO
        	// returns lower-case column keys.
        	List list = dao.findBySql("select * from v$version");
            if(list.size() >0 && !list.isEmpty()){
            	 Map map = (Map)list.get(0);
            	 String sys = (String)map.get("banner");            	 
            	 if(sys.indexOf("Oracle") == -1)
            		 return false;
            }else{
            	return false;
            }
            
        }catch(Exception e){
            return false;
        }
        return true;
    }
    
    
    public boolean isDm(){
        try{
        	List list = dao.findBySql("select * from v$version");
            // isDm is true when v$version can be read but its first banner lacks "Oracle" or it
            // has no rows. On an Oracle banner or a failed query it is false.
            if(list.size() >0 && !list.isEmpty()){
            	Map map = (Map)list.get(0);
            	String sys = (String)map.get("banner");
	           	 if(sys.indexOf("Oracle") == -1)
	        		 return true;
            }else{
        	    return true;
            }
            return false;
        }catch(Exception e){
            return false;
        }        
    }
    
    public boolean isMySql(){
        try{
        	dao.findBySql("select version()");
            return true;
        }catch(Exception e){
            return false;
        }       
    }    
  
}
