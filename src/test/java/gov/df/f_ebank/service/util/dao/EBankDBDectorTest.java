/*
 * Checks the three kind checks against the test database. With no v$version view only isMySql is
 * true. A v$version view with an Oracle banner, and then one with a DM banner, should turn on
 * isOracle and then isDm, so each call is expected to query afresh.
 */
package gov.df.f_ebank.service.util.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.df.fap.service.util.dao.GeneralDAO;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Tells PostgreSQL, and a v$version view with an Oracle or another banner, through the Spring context.
 */
public class EBankDBDectorTest {

	@Test
	public void tellsTheDatabaseKindFromVersionQueries() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("gov.df")) {
			EBankDBDector dector = context.getBean(EBankDBDector.class);
			GeneralDAO dao = context.getBean(GeneralDAO.class);
			assertTrue(dector.isMySql());
			assertFalse(dector.isOracle());
			assertFalse(dector.isDm());
			try {
				dao.executeBySql("create view v$version as select 'Oracle Database 19c'::text as banner");
				assertTrue(dector.isOracle());
				assertFalse(dector.isDm());
				dao.executeBySql("create or replace view v$version as select 'DM Database Server'::text as banner");
				assertTrue(dector.isDm());
				assertFalse(dector.isOracle());
			} finally {
				// Dropping the view in finally keeps a failed assertion from leaving it behind for
				// later runs.
				dao.executeBySql("drop view if exists v$version");
			}
		}
	}
}
