/*
 * Sends an array of movement records, with group, company, operation and user keys, to the PL/SQL
 * function PKG_CREDITO.fRegistraMovtoExtraordinario and prints its results. The caller's
 * connection is used both through Groovy Sql and as its native Oracle connection, and is not
 * closed here.
 */
package com.priretix.prestamo

import groovy.sql.Sql
import java.sql.Connection
import oracle.jdbc.OracleConnection
import oracle.sql.ARRAY
import oracle.sql.ArrayDescriptor
import org.jboss.resource.adapter.jdbc.WrappedConnection

public class MovimientosExtraordinarios{
	
	public void doMovimientosExtraordinarios(String cveGpoEmpresa, String cveEmpresa, String cveOperacion, String cveUsuario, Object[] movtoExtraArray, Connection conn) {
		def sql    = new Sql(conn)
		// The cast requires conn to be a JBoss WrappedConnection.
		WrappedConnection wrappedConnection = conn
		def connection = (OracleConnection )wrappedConnection.getUnderlyingConnection()
	
		def respuesta= null
		print "Variable SIM: ${cveGpoEmpresa}"
		print "Variable CREDICONFIA: ${cveEmpresa}"
		print "Variable CVE_OPERACION: ${cveOperacion}"
		print "Variable CVE_USUARIO: ${cveUsuario}"
		print "Variable ARRAY: ${movtoExtraArray}"
		
		// the Oracle array type must be created on the native connection, not the JBoss wrapper
		ArrayDescriptor arrayMovtoExtraDescriptor = ArrayDescriptor.createDescriptor("TT_MOVTO_AJUSTE", connection)
		// Each element must fit the element type of TT_MOVTO_AJUSTE.
		def arrayMovtoExtra = new ARRAY(arrayMovtoExtraDescriptor, connection, movtoExtraArray)
		
		// The closure gets the outputs in order: suma is the INTEGER return value, respuestaPl the
		// in-out VARCHAR that starts as null.
		sql.call("{ ${Sql.INTEGER} = call PKG_CREDITO.fRegistraMovtoExtraordinario(${Sql.VARCHAR(cveGpoEmpresa)},${Sql.VARCHAR(cveEmpresa)},${Sql.VARCHAR(cveOperacion)},${Sql.VARCHAR(cveUsuario)},${arrayMovtoExtra},${Sql.inout(Sql.VARCHAR(respuesta))}) }")	{ suma, respuestaPl ->
			
			println "Suma pl= [$suma], Respuesta pl= [$respuestaPl]"
		}
		print '*****TeRmInAdO*movimientos extraoridnarios :)**** \n'
	}
	
}
