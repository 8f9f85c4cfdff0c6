/*
 * Copies a snapshot of the loan tables from the database behind the caller's connection into a
 * second database opened inside the method. Four tables are copied in a fixed order: loans with
 * their group link, group loans, amortization schedules and schedule accessories. Each table is
 * read fully into memory before its rows are inserted one by one. Every inserted row is stamped
 * with the same two dates, both read once at the start, so one run forms one dated history batch.
 */
package com.priretix.mysql

import groovy.sql.Sql
import java.sql.Connection

class HistoricoMysql 
{
	// Runs the whole copy synchronously with no return value. Each insert runs on its own, so a
	// failure midway leaves the tables copied so far already written in the target.
	void copyToMysql(Connection conn)
	{
		print "INICIO COPIA HISTORICO \n"
		
		print "Modifico*************************************** \n"
		
		// Wraps the caller's connection for reading; because this Sql is built from a Connection,
		// closing it at the end also closes that connection.
		def sql = new groovy.sql.Sql(conn)
		// Opens a separate MySQL connection that receives every insert, with the account named by
		// the settings historico.mysql.user and historico.mysql.password; it stays open for the
		// whole run and is closed even when the copy fails.
		def mysql = groovy.sql.Sql.newInstance("jdbc:mysql://localhost:3307/sim",
						 				System.getProperty("historico.mysql.user"), System.getProperty("historico.mysql.password"), "com.mysql.jdbc.Driver")
		try
		{

		
		// Both dates start as strings and are replaced by whatever the queries below return; they
		// keep their initial value if a query yields no rows.
		def fechamedio = ""
		def fechasistema = ""
		
		// If the parameter table holds several rows, the closure overwrites the value each time,
		// so the last row read wins. This value becomes FECHA_HISTORICO on every copied row.
		sql.eachRow("select F_MEDIO from PFIN_PARAMETRO")
		{ row -> fechamedio = row.F_MEDIO }
		
		// Reads the source database's current date once, so all rows of the run share one
		// FECHA_SISTEMA rather than each getting its own insert time.
		sql.eachRow("SELECT SYSDATE from DUAL")
		{ row -> fechasistema = row.SYSDATE }

		// Rows are gathered here, and toRowResult copies each one out of the cursor, because the
		// live row object is valid only inside the eachRow callback.
		def prestamos = []
		// The (+) marks an Oracle outer join on the three key columns. A loan with no group detail
		// row is still returned, with a null ID_PRESTAMO_GRUPO, and a loan with two detail rows is
		// returned twice.
		sql.eachRow("""
			SELECT P.CVE_GPO_EMPRESA, P.CVE_EMPRESA, P.ID_PRESTAMO, P.ID_PRODUCTO, P.ID_CLIENTE, P.ID_GRUPO, 
				P.NUM_CICLO, P.CVE_METODO, P.ID_PERIODICIDAD_PRODUCTO, P.PLAZO, P.TIPO_TASA, P.VALOR_TASA, P.ID_PERIODICIDAD_TASA, 
				P.ID_TASA_REFERENCIA, P.FECHA_TASA_REFERENCIA, P.MONTO_MAXIMO, P.PORC_FLUJO_CAJA, P.ID_FORMA_DISTRIBUCION, 
				P.FECHA_SOLICITUD, P.FECHA_ENTREGA, P.FECHA_REAL, P.DIA_SEMANA_PAGO, P.ID_COMITE, P.ID_ETAPA_PRESTAMO, 
				P.CVE_ASESOR_FUNDADOR, P.CVE_ASESOR_CREDITO, P.FECHA_ASESOR, P.FECHA_ASESOR_SIST, P.CVE_RECUPERADOR, 
				P.FECHA_RECUPERADOR, P.FECHA_RECUPERADOR_SIST, P.APLICA_A, P.ID_SUCURSAL, P.ID_CUENTA, P.ID_CUENTA_REFERENCIA,
				P.B_ENTREGADO, P.CVE_PRESTAMO, P.NUM_LINEA, P.ID_FOLIO_ACTA, P.ID_TIPO_RECARGO, P.TIPO_TASA_RECARGO, 
				P.TASA_RECARGO, P.ID_PERIODICIDAD_TASA_RECARGO, P.ID_TASA_REFERENCIA_RECARGO, P.FACTOR_TASA_RECARGO,
				P.MONTO_FIJO_PERIODO, P.MONTO_MINIMO, P.NUM_DIAS_ATRASO_ACTUAL, P.NUM_DIAS_ATRASO_MAX, P.CVE_CATEGORIA_ATRASO, 
				PG.ID_PRESTAMO_GRUPO
			FROM SIM_PRESTAMO P, 
				SIM_PRESTAMO_GPO_DET PG
			WHERE PG.CVE_GPO_EMPRESA (+)= P.CVE_GPO_EMPRESA
				AND PG.CVE_EMPRESA (+)= P.CVE_EMPRESA
				AND PG.ID_PRESTAMO (+)= P.ID_PRESTAMO
        """)
		{ row -> prestamos << row.toRowResult() }

		// Each GString placeholder is sent by Groovy Sql as a bound parameter, so nulls and dates
		// reach the target with their JDBC types. The two dates are inserted right after the three
		// key columns, matching the column list.
		prestamos.each
		{ row ->
			  mysql.execute("""
				INSERT INTO SIM_PRESTAMO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, FECHA_HISTORICO, FECHA_SISTEMA, 
						ID_PRODUCTO, ID_CLIENTE, ID_GRUPO, NUM_CICLO, CVE_METODO, ID_PERIODICIDAD_PRODUCTO, PLAZO, 
						TIPO_TASA, VALOR_TASA, ID_PERIODICIDAD_TASA, ID_TASA_REFERENCIA, FECHA_TASA_REFERENCIA, MONTO_MAXIMO, 
						PORC_FLUJO_CAJA, ID_FORMA_DISTRIBUCION, FECHA_SOLICITUD, FECHA_ENTREGA, FECHA_REAL, DIA_SEMANA_PAGO, 
						ID_COMITE, ID_ETAPA_PRESTAMO, CVE_ASESOR_FUNDADOR, CVE_ASESOR_CREDITO, FECHA_ASESOR, FECHA_ASESOR_SIST, 
						CVE_RECUPERADOR, FECHA_RECUPERADOR, FECHA_RECUPERADOR_SIST, APLICA_A, ID_SUCURSAL, ID_CUENTA, 
						ID_CUENTA_REFERENCIA, B_ENTREGADO, CVE_PRESTAMO, NUM_LINEA, ID_FOLIO_ACTA, ID_TIPO_RECARGO, 
						TIPO_TASA_RECARGO, TASA_RECARGO, ID_PERIODICIDAD_TASA_RECARGO, ID_TASA_REFERENCIA_RECARGO, 
						FACTOR_TASA_RECARGO, MONTO_FIJO_PERIODO, MONTO_MINIMO, NUM_DIAS_ATRASO_ACTUAL, NUM_DIAS_ATRASO_MAX, 
						CVE_CATEGORIA_ATRASO, ID_PRESTAMO_GRUPO) 
				VALUES ($row.CVE_GPO_EMPRESA, $row.CVE_EMPRESA, $row.ID_PRESTAMO, $fechamedio, $fechasistema, 
						$row.ID_PRODUCTO, $row.ID_CLIENTE, $row.ID_GRUPO, $row.NUM_CICLO, $row.CVE_METODO, $row.ID_PERIODICIDAD_PRODUCTO, $row.PLAZO, 
						$row.TIPO_TASA, $row.VALOR_TASA, $row.ID_PERIODICIDAD_TASA, $row.ID_TASA_REFERENCIA, $row.FECHA_TASA_REFERENCIA, $row.MONTO_MAXIMO, 
						$row.PORC_FLUJO_CAJA, $row.ID_FORMA_DISTRIBUCION, $row.FECHA_SOLICITUD, $row.FECHA_ENTREGA, $row.FECHA_REAL, $row.DIA_SEMANA_PAGO, 
						$row.ID_COMITE, $row.ID_ETAPA_PRESTAMO, $row.CVE_ASESOR_FUNDADOR, $row.CVE_ASESOR_CREDITO, $row.FECHA_ASESOR, $row.FECHA_ASESOR_SIST, 
						$row.CVE_RECUPERADOR, $row.FECHA_RECUPERADOR, $row.FECHA_RECUPERADOR_SIST, $row.APLICA_A, $row.ID_SUCURSAL, $row.ID_CUENTA, 
						$row.ID_CUENTA_REFERENCIA, $row.B_ENTREGADO, $row.CVE_PRESTAMO, $row.NUM_LINEA, $row.ID_FOLIO_ACTA, $row.ID_TIPO_RECARGO, 
						$row.TIPO_TASA_RECARGO, $row.TASA_RECARGO, $row.ID_PERIODICIDAD_TASA_RECARGO, $row.ID_TASA_REFERENCIA_RECARGO, 
						$row.FACTOR_TASA_RECARGO, $row.MONTO_FIJO_PERIODO, $row.MONTO_MINIMO, $row.NUM_DIAS_ATRASO_ACTUAL, $row.NUM_DIAS_ATRASO_MAX, 
						$row.CVE_CATEGORIA_ATRASO, $row.ID_PRESTAMO_GRUPO)
			""")			
		}

		// Group loans are read separately from SIM_PRESTAMO_GRUPO, so group rows are copied even
		// when no individual loan refers to them.
		def prestamosgrupales = []
		sql.eachRow("""
			SELECT CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO_GRUPO, ID_PRODUCTO, NUM_CICLO, ID_ETAPA_PRESTAMO, PLAZO, 
					ID_PERIODICIDAD_PRODUCTO, TIPO_TASA, VALOR_TASA, ID_PERIODICIDAD_TASA, CVE_METODO, DIA_SEMANA_PAGO, 
					MONTO_MAXIMO, ID_TIPO_RECARGO, TASA_RECARGO, ID_PERIODICIDAD_TASA_RECARGO, ID_TASA_REFERENCIA_RECARGO, 
					FACTOR_TASA_RECARGO, MONTO_FIJO_PERIODO, CVE_PRESTAMO_GRUPO, FECHA_ENTREGA, NUM_LINEA, ID_TASA_REFERENCIA, 
					FECHA_REAL, B_ENTREGADO, CVE_ASESOR_FUNDADOR, CVE_ASESOR_CREDITO,MONTO_MINIMO, NUM_DIAS_ATRASO_ACTUAL, 
					NUM_DIAS_ATRASO_MAX, CVE_CATEGORIA_ATRASO  
			FROM SIM_PRESTAMO_GRUPO
		""")
		{ row ->
			prestamosgrupales << row.toRowResult()
		}		

		// The column list and the VALUES list must keep the same order; the date pair again
		// follows the key columns, here ending at ID_PRESTAMO_GRUPO.
		prestamosgrupales.each
		{ row ->
			mysql.execute("""
				INSERT INTO SIM_PRESTAMO_GRUPO 
					(CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO_GRUPO, FECHA_HISTORICO, FECHA_SISTEMA, ID_PRODUCTO, NUM_CICLO, 
					ID_ETAPA_PRESTAMO, PLAZO, ID_PERIODICIDAD_PRODUCTO, TIPO_TASA, VALOR_TASA, ID_PERIODICIDAD_TASA, CVE_METODO, 
					DIA_SEMANA_PAGO, MONTO_MAXIMO, ID_TIPO_RECARGO, TASA_RECARGO, ID_PERIODICIDAD_TASA_RECARGO, ID_TASA_REFERENCIA_RECARGO, 
					FACTOR_TASA_RECARGO, MONTO_FIJO_PERIODO, CVE_PRESTAMO_GRUPO, FECHA_ENTREGA, NUM_LINEA, ID_TASA_REFERENCIA, FECHA_REAL, 
					B_ENTREGADO, CVE_ASESOR_FUNDADOR, CVE_ASESOR_CREDITO,MONTO_MINIMO, NUM_DIAS_ATRASO_ACTUAL, NUM_DIAS_ATRASO_MAX, 
					CVE_CATEGORIA_ATRASO) 
				VALUES ($row.CVE_GPO_EMPRESA, $row.CVE_EMPRESA, $row.ID_PRESTAMO_GRUPO, $fechamedio, $fechasistema, $row.ID_PRODUCTO, $row.NUM_CICLO, 
					$row.ID_ETAPA_PRESTAMO, $row.PLAZO, $row.ID_PERIODICIDAD_PRODUCTO, $row.TIPO_TASA, $row.VALOR_TASA, $row.ID_PERIODICIDAD_TASA, $row.CVE_METODO, 
					$row.DIA_SEMANA_PAGO, $row.MONTO_MAXIMO, $row.ID_TIPO_RECARGO, $row.TASA_RECARGO, $row.ID_PERIODICIDAD_TASA_RECARGO, $row.ID_TASA_REFERENCIA_RECARGO, 
					$row.FACTOR_TASA_RECARGO, $row.MONTO_FIJO_PERIODO, $row.CVE_PRESTAMO_GRUPO, $row.FECHA_ENTREGA, $row.NUM_LINEA, $row.ID_TASA_REFERENCIA, $row.FECHA_REAL, 
					$row.B_ENTREGADO, $row.CVE_ASESOR_FUNDADOR, $row.CVE_ASESOR_CREDITO, $row.MONTO_MINIMO, $row.NUM_DIAS_ATRASO_ACTUAL, $row.NUM_DIAS_ATRASO_MAX, 
					$row.CVE_CATEGORIA_ATRASO)
			""")			
		}

		// Holds every row of the amortization table, one per loan and payment number, in memory at
		// once before any insert begins.
		def tablasamort = []
		sql.eachRow("""
				SELECT CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, FECHA_AMORTIZACION, 
					IMP_SALDO_INICIAL, TASA_INTERES, IMP_INTERES, IMP_INTERES_EXTRA , IMP_CAPITAL_AMORT, IMP_PAGO, IMP_SALDO_FINAL, 
					IMP_IVA_INTERES, IMP_IVA_INTERES_EXTRA, B_PAGO_PUNTUAL, IMP_INTERES_PAGADO, IMP_INTERES_EXTRA_PAGADO, 
					IMP_CAPITAL_AMORT_PAGADO, IMP_PAGO_PAGADO, IMP_IVA_INTERES_PAGADO, IMP_IVA_INTERES_EXTRA_PAGADO, B_PAGADO, 
					FECHA_AMORT_PAGO_ULTIMO, NUM_DIA_ATRASO, IMP_PAGO_TARDIO, IMP_PAGO_TARDIO_PAGADO, IMP_INTERES_MORA, 
					IMP_INTERES_MORA_PAGADO, IMP_IVA_INTERES_MORA, IMP_IVA_INTERES_MORA_PAGADO, F_VALOR_CALCULO, IMP_INTERES_DEV_X_DIA, 
					IMP_CAPITAL_AMORT_PREPAGO, F_INI_AMORTIZACION 
				FROM SIM_TABLA_AMORTIZACION
		""")
		{ row ->
			tablasamort << row.toRowResult()
		}		

		// NUM_PAGO_AMORTIZACION is part of the key here, so the two dates come after four key
		// columns instead of three. For example, payment 3 of a loan keeps number 3 and gains the
		// run's two dates.
		tablasamort.each
		{ row ->
			 mysql.execute("""
				INSERT INTO SIM_TABLA_AMORTIZACION 
					(CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION,  FECHA_HISTORICO, FECHA_SISTEMA, 
					FECHA_AMORTIZACION, IMP_SALDO_INICIAL, TASA_INTERES, IMP_INTERES, IMP_INTERES_EXTRA , IMP_CAPITAL_AMORT, 
					IMP_PAGO, IMP_SALDO_FINAL, IMP_IVA_INTERES, IMP_IVA_INTERES_EXTRA, B_PAGO_PUNTUAL, IMP_INTERES_PAGADO, 
					IMP_INTERES_EXTRA_PAGADO, IMP_CAPITAL_AMORT_PAGADO, IMP_PAGO_PAGADO, IMP_IVA_INTERES_PAGADO, 
					IMP_IVA_INTERES_EXTRA_PAGADO, B_PAGADO, FECHA_AMORT_PAGO_ULTIMO, NUM_DIA_ATRASO, IMP_PAGO_TARDIO, 
					IMP_PAGO_TARDIO_PAGADO, IMP_INTERES_MORA, IMP_INTERES_MORA_PAGADO, IMP_IVA_INTERES_MORA, 
					IMP_IVA_INTERES_MORA_PAGADO, F_VALOR_CALCULO, IMP_INTERES_DEV_X_DIA, IMP_CAPITAL_AMORT_PREPAGO,
					F_INI_AMORTIZACION) 
				VALUES ($row.CVE_GPO_EMPRESA, $row.CVE_EMPRESA, $row.ID_PRESTAMO, $row.NUM_PAGO_AMORTIZACION, $fechamedio, $fechasistema, 
					$row.FECHA_AMORTIZACION, $row.IMP_SALDO_INICIAL, $row.TASA_INTERES, $row.IMP_INTERES, $row.IMP_INTERES_EXTRA, $row.IMP_CAPITAL_AMORT, 
					$row.IMP_PAGO, $row.IMP_SALDO_FINAL, $row.IMP_IVA_INTERES, $row.IMP_IVA_INTERES_EXTRA, $row.B_PAGO_PUNTUAL, $row.IMP_INTERES_PAGADO, 
					$row.IMP_INTERES_EXTRA_PAGADO, $row.IMP_CAPITAL_AMORT_PAGADO, $row.IMP_PAGO_PAGADO, $row.IMP_IVA_INTERES_PAGADO, 
					$row.IMP_IVA_INTERES_EXTRA_PAGADO, $row.B_PAGADO, $row.FECHA_AMORT_PAGO_ULTIMO, $row.NUM_DIA_ATRASO, $row.IMP_PAGO_TARDIO, 
					$row.IMP_PAGO_TARDIO_PAGADO, $row.IMP_INTERES_MORA, $row.IMP_INTERES_MORA_PAGADO, $row.IMP_IVA_INTERES_MORA, 
					$row.IMP_IVA_INTERES_MORA_PAGADO, $row.F_VALOR_CALCULO, $row.IMP_INTERES_DEV_X_DIA, $row.IMP_CAPITAL_AMORT_PREPAGO,
					$row.F_INI_AMORTIZACION)
			 """)			
		}

		// Accessory rows are keyed down to the accessory within one payment, so they are copied as
		// a separate table and are not merged into the schedule rows.
		def amortacc = []
		sql.eachRow("""
			SELECT CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, ID_ACCESORIO, ID_FORMA_APLICACION, IMP_ACCESORIO, 
				IMP_IVA_ACCESORIO, IMP_ACCESORIO_PAGADO, IMP_IVA_ACCESORIO_PAGADO  
			FROM SIM_TABLA_AMORT_ACCESORIO
		""")
		{ row ->
			amortacc << row.toRowResult()
		}		

		// The two dates follow the five key columns, which include ID_ACCESORIO. The remaining
		// amounts are copied unchanged.
		amortacc.each
		{ row ->
			mysql.execute("""
				INSERT INTO SIM_TABLA_AMORT_ACCESORIO (CVE_GPO_EMPRESA, CVE_EMPRESA, ID_PRESTAMO, NUM_PAGO_AMORTIZACION, ID_ACCESORIO, 
					FECHA_HISTORICO, FECHA_SISTEMA, ID_FORMA_APLICACION, IMP_ACCESORIO, IMP_IVA_ACCESORIO, IMP_ACCESORIO_PAGADO, 
					IMP_IVA_ACCESORIO_PAGADO ) 
				VALUES ($row.CVE_GPO_EMPRESA, $row.CVE_EMPRESA, $row.ID_PRESTAMO, $row.NUM_PAGO_AMORTIZACION, $row.ID_ACCESORIO, 
					$fechamedio, $fechasistema, $row.ID_FORMA_APLICACION, $row.IMP_ACCESORIO, $row.IMP_IVA_ACCESORIO, $row.IMP_ACCESORIO_PAGADO, 
					$row.IMP_IVA_ACCESORIO_PAGADO)
			""")			
		}
		
		// The caller's connection is closed only when every read and insert above finishes without
		// throwing.
		sql.close()
		}
		finally
		{
			mysql.close()
		}
		print "FIN COPIA HISTORICO \n"
	}
}
