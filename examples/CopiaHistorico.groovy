/*
 * Example of the history copy, doing only the host's part: it opens the source database and hands the
 * connection to HistoricoMysql. The source is the Oracle stand-in (stubs/OracleSource) over the H2
 * database at the JDBC URL in the setting source.url.
 */
import com.priretix.mysql.HistoricoMysql

new HistoricoMysql().copyToMysql(OracleSource.connect(System.getProperty('source.url', 'jdbc:h2:./source;MODE=Oracle')))
