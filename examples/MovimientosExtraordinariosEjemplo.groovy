/*
 * Example of the extraordinary movements, doing only JBoss's part: it makes a WrappedConnection over
 * Oracle as the server does and calls MovimientosExtraordinarios with it. Settings: oracle.url,
 * oracle.user, oracle.password. Arguments: cveGpoEmpresa cveEmpresa cveOperacion cveUsuario, then the
 * elements of the TT_MOVTO_AJUSTE array.
 */
import com.priretix.prestamo.MovimientosExtraordinarios
import org.jboss.resource.adapter.jdbc.local.LocalManagedConnectionFactory

def factory = new LocalManagedConnectionFactory(driverClass: 'oracle.jdbc.OracleDriver',
	connectionURL: System.getProperty('oracle.url', 'jdbc:oracle:thin:@//localhost:1521/XE'),
	userName: System.getProperty('oracle.user'), password: System.getProperty('oracle.password'))
def conn = factory.createManagedConnection(null, null).getConnection(null, null)
new MovimientosExtraordinarios().doMovimientosExtraordinarios(args[0], args[1], args[2], args[3], args.drop(4) as Object[], conn)
