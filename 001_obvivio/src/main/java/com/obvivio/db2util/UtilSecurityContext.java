package com.obvivio.db2util;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * The client's side of a Kerberos v5 GSS-API context with the server's service principal.
 * Each call hands the server's last token in and gives the next token to send.
 */
public class UtilSecurityContext {

	private static String footprint = "$Revision:   1.0  $";

	private final Subject subject;
	private final GSSContext context;

	UtilSecurityContext(Subject subject, String servicePrincipalName) throws UtilException {
		this.subject = subject;
		context = run(() -> {
			GSSManager manager = GSSManager.getInstance();
			GSSContext c = manager.createContext(
					manager.createName(servicePrincipalName, new Oid("1.2.840.113554.1.2.2.1")),
					new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
			c.requestMutualAuth(true);
			return c;
		});
	}

	/** The next token for the server; serverToken is null on the first call. */
	public byte[] getSecurityToken(byte[] serverToken) throws UtilException {
		byte[] in = serverToken == null ? new byte[0] : serverToken;
		byte[] out = run(() -> context.initSecContext(in, 0, in.length));
		return out == null ? new byte[0] : out;
	}

	private <T> T run(PrivilegedExceptionAction<T> action) throws UtilException {
		try {
			return Subject.doAs(subject, action);
		} catch (PrivilegedActionException e) {
			throw new UtilException(7127, String.valueOf(e.getException().getMessage()));
		}
	}
}
