/*
 * Stand-in for the Oracle source database that the host hands to HistoricoMysql: a JDBC connection over
 * H2 in MODE=Oracle. Every statement goes to H2 as written, except Oracle's outer-join form
 * "FROM A X, B Y WHERE Y.c (+)= X.c AND ...", which H2 does not accept and which is turned into
 * "FROM A X LEFT JOIN B Y ON Y.c = X.c AND ...".
 */
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Statement

class OracleSource {
	static Connection connect(String url) {
		wrap(DriverManager.getConnection(url, 'sa', ''), Connection)
	}

	static String outerJoin(String sql) {
		def m = sql =~ /(?is)\bFROM\s+(\w+\s+\w+)\s*,\s*(\w+\s+\w+)\s+WHERE\s+(.*)/
		if (!sql.contains('(+)') || !m.find()) return sql
		def (on, rest) = m.group(3).trim().split(/(?i)\s+AND\s+/).split { it.contains('(+)') }
		sql.substring(0, m.start()) + "FROM ${m.group(1)} LEFT JOIN ${m.group(2)} ON " + on.join(' AND ').replace('(+)', '') +
			(rest ? ' WHERE ' + rest.join(' AND ') : '')
	}

	// Hands each call to the H2 object, rewriting the SQL text it is given; statements are wrapped too.
	private static wrap(target, Class type) {
		Proxy.newProxyInstance(OracleSource.classLoader, [type] as Class[], { proxy, method, Object[] args ->
			if (args && args[0] instanceof String) args[0] = outerJoin(args[0])
			try {
				def result = method.invoke(target, args)
				method.returnType == Statement ? wrap(result, Statement) : result
			} catch (InvocationTargetException e) {
				throw e.cause
			}
		} as InvocationHandler)
	}
}
