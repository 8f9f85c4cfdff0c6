/*
 * Checks that HistoricoMysql copies four loan tables from the H2 source in Oracle mode into the
 * MySQL database on port 3307. Each copied row is stamped with the PFIN_PARAMETRO date and one
 * shared system time. The MySQL account is read from the historico.mysql.* settings. A copy that
 * fails part way leaves the tables copied before the failure in place.
 */
package com.priretix.mysql

import groovy.sql.Sql
import org.junit.After
import org.junit.Before
import org.junit.Test

class HistoricoMysqlTest {
	def target = Sql.newInstance('jdbc:mysql://localhost:3307/sim', 'root', 'DB_PASSWORD')
	/**
	 * JUnit makes a new instance per test, so each test opens this named in-memory database anew,
	 * and closing it afterwards drops it.
	 */
	def source = OracleSource.connect('jdbc:h2:mem:src;MODE=Oracle')
	def src = new Sql(source)

	@Before
	void fill() {
		// Set before every test, which restores the password that
		// copiesWithTheAccountInTheSettings overwrites.
		System.setProperty('historico.mysql.user', 'root')
		System.setProperty('historico.mysql.password', 'DB_PASSWORD')
		// The MySQL data outlives the run, so leftovers are cleared first.
		['SIM_PRESTAMO', 'SIM_PRESTAMO_GRUPO', 'SIM_TABLA_AMORTIZACION', 'SIM_TABLA_AMORT_ACCESORIO'].each { target.execute('DELETE FROM ' + it) }
		src.execute("RUNSCRIPT FROM 'stubs/oracle-source.sql'")
		// Loan 2 has no SIM_PRESTAMO_GPO_DET row, so its group id must come through empty.
		src.execute("""INSERT INTO PFIN_PARAMETRO VALUES (DATE '2026-11-30');
			INSERT INTO SIM_PRESTAMO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, VALOR_TASA, B_ENTREGADO, FECHA_ENTREGA)
				VALUES ('SIM', 'CC', 1, 3.5, 'V', DATE '2026-10-01'), ('SIM', 'CC', 2, 4.25, 'F', NULL);
			INSERT INTO SIM_PRESTAMO_GPO_DET VALUES ('SIM', 'CC', 7, 1);
			INSERT INTO SIM_PRESTAMO_GRUPO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO_GRUPO, CVE_PRESTAMO_GRUPO) VALUES ('SIM', 'CC', 7, 'G-7');
			INSERT INTO SIM_TABLA_AMORTIZACION (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, IMP_PAGO)
				VALUES ('SIM', 'CC', 1, 1, 150.75), ('SIM', 'CC', 1, 2, 149.25);
			INSERT INTO SIM_TABLA_AMORT_ACCESORIO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, ID_ACCESORIO, IMP_ACCESORIO)
				VALUES ('SIM', 'CC', 1, 2, 3, 12.5)""")
	}

	@After
	void closeSource() {
		source.close()
	}

	/**
	 * Passes only when the copy throws SQLException.
	 */
	private copyFails() {
		try {
			new HistoricoMysql().copyToMysql(source)
		} catch (java.sql.SQLException expected) {
			return
		}
		assert false
	}

	@Test
	void copiesEveryTableStampedWithTheRunDates() {
		new HistoricoMysql().copyToMysql(source)

		def loans = target.rows('SELECT * FROM SIM_PRESTAMO ORDER BY ID_PRESTAMO')
		// Loan 2's null group shows the copy keeps loans that have no group.
		assert loans*.ID_PRESTAMO == [1, 2] && loans*.ID_PRESTAMO_GRUPO == [7, null]
		assert loans*.VALOR_TASA == [3.5, 4.25] && loans*.B_ENTREGADO == ['V', 'F']
		assert loans[0].FECHA_ENTREGA.toString().startsWith('2026-10-01')
		assert target.firstRow('SELECT CVE_PRESTAMO_GRUPO FROM SIM_PRESTAMO_GRUPO').CVE_PRESTAMO_GRUPO == 'G-7'
		assert target.rows('SELECT IMP_PAGO FROM SIM_TABLA_AMORTIZACION ORDER BY NUM_PAGO_AMORTIZACION')*.IMP_PAGO == [150.75, 149.25]
		assert target.firstRow('SELECT * FROM SIM_TABLA_AMORT_ACCESORIO').with { ID_ACCESORIO == 3 && IMP_ACCESORIO == 12.5 }
		def dates = target.rows('''SELECT FECHA_HISTORICO, FECHA_SISTEMA FROM SIM_PRESTAMO UNION ALL SELECT FECHA_HISTORICO, FECHA_SISTEMA FROM SIM_PRESTAMO_GRUPO
			UNION ALL SELECT FECHA_HISTORICO, FECHA_SISTEMA FROM SIM_TABLA_AMORTIZACION UNION ALL SELECT FECHA_HISTORICO, FECHA_SISTEMA FROM SIM_TABLA_AMORT_ACCESORIO''')
		// Six rows: two loans, one group, two payments and one accessory.
		assert dates.size() == 6 && dates*.FECHA_HISTORICO.every { it.toString() == '2026-11-30T00:00' }
		// One system time is shared by the whole run.
		assert dates*.FECHA_SISTEMA.unique().size() == 1 && dates[0].FECHA_SISTEMA != null
	}

	@Test
	void copiesWithTheAccountInTheSettings() {
		System.setProperty('historico.mysql.password', 'not-the-password')
		copyFails()
		// Nothing is written when the account is rejected.
		assert target.rows('SELECT 1 FROM SIM_PRESTAMO').empty
	}

	@Test
	void failureMidwayKeepsTheTablesAlreadyCopied() {
		// Makes the copy fail at the third table: loans and groups stay, and accessories are never
		// reached.
		src.execute('DROP TABLE SIM_TABLA_AMORTIZACION')
		copyFails()
		assert target.rows('SELECT ID_PRESTAMO FROM SIM_PRESTAMO')*.ID_PRESTAMO.sort() == [1, 2]
		assert target.rows('SELECT 1 FROM SIM_PRESTAMO_GRUPO').size() == 1
		assert target.rows('SELECT 1 FROM SIM_TABLA_AMORT_ACCESORIO').empty
	}
}
