/*
 * Checks that MovimientosExtraordinarios refuses connections with a GroovyCastException. It names
 * WrappedConnection when the connection isn't JBoss-wrapped, and the Oracle class when a wrapped
 * connection sits over another database.
 */
package com.priretix.prestamo

import java.sql.DriverManager
import org.codehaus.groovy.runtime.typehandling.GroovyCastException
import org.jboss.resource.adapter.jdbc.WrappedConnection
import org.jboss.resource.adapter.jdbc.local.LocalManagedConnectionFactory
import org.junit.Test

class MovimientosExtraordinariosTest {
	def movimientos = new MovimientosExtraordinarios()

	/**
	 * Returns the cast error's message and fails if nothing is thrown.
	 */
	private refusal(conn) {
		try {
			movimientos.doMovimientosExtraordinarios('SIM', 'CC', 'OP', 'USR', ['1'] as Object[], conn)
		} catch (GroovyCastException e) {
			return e.message
		}
		assert false
	}

	@Test
	void wrappedConnectionOverAnotherDatabaseIsRefusedAtTheOracleCast() {
		def factory = new LocalManagedConnectionFactory(driverClass: 'org.h2.Driver', connectionURL: 'jdbc:h2:mem:jboss', userName: 'sa', password: '')
		def conn = factory.createManagedConnection(null, null).getConnection(null, null)
		assert conn instanceof WrappedConnection
		// The H2 connection gets past the wrapper cast and fails only at the Oracle cast.
		assert refusal(conn).contains('oracle.jdbc.OracleConnection')
	}

	@Test
	void connectionNotWrappedByJBossIsRefused() {
		assert refusal(DriverManager.getConnection('jdbc:h2:mem:plain')).contains('WrappedConnection')
	}
}
