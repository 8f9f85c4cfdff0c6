/*
 * Stand-in for the JBoss server's local-transaction JDBC connection factory, which the served
 * jboss-common-jdbc-wrapper 3.2.3 does not hold. It opens a JDBC connection with the configured driver,
 * URL, user and password and wraps it with that package's own classes, so that getConnection on the
 * managed connection hands out a real org.jboss.resource.adapter.jdbc.WrappedConnection. No pooling and
 * no XA transactions.
 */
package org.jboss.resource.adapter.jdbc.local

import java.sql.DriverManager
import javax.resource.NotSupportedException
import javax.resource.spi.ConnectionRequestInfo
import javax.resource.spi.LocalTransaction
import javax.resource.spi.ManagedConnection
import javax.security.auth.Subject
import javax.transaction.xa.XAResource
import org.jboss.resource.adapter.jdbc.BaseWrapperManagedConnection
import org.jboss.resource.adapter.jdbc.BaseWrapperManagedConnectionFactory

class LocalManagedConnectionFactory extends BaseWrapperManagedConnectionFactory {
	String driverClass
	String connectionURL

	ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info) {
		Class.forName(driverClass)
		def props = getConnectionProperties(subject, info)
		def con = DriverManager.getConnection(connectionURL, props)
		new BaseWrapperManagedConnection(this, con, props, this.@transactionIsolation, preparedStatementCacheSize, doQueryTimeout) {
			XAResource getXAResource() { throw new NotSupportedException('local transactions only') }
			LocalTransaction getLocalTransaction() { null }
		}
	}

	ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo info) {
		null
	}
}
