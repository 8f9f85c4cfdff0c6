/*
 * Stand-in for the JBoss server's resource exception, which the served jboss-common-jdbc-wrapper 3.2.3
 * throws but does not hold: a javax.resource.ResourceException with a message and a cause.
 */
package org.jboss.resource

import javax.resource.ResourceException

class JBossResourceException extends ResourceException {
	JBossResourceException(String message, Throwable cause = null) {
		super(message)
		initCause(cause)
	}
}
