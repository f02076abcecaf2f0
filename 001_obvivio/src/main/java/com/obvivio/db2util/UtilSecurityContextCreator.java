package com.obvivio.db2util;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Makes the Kerberos security context of a type 4 login: logs the connection's user in to the
 * KDC named by the krb5 settings (java.security.krb5.conf) with the password, through JAAS.
 * The connection names its user and password for the current thread before the login request.
 */
public class UtilSecurityContextCreator {

	private static String footprint = "$Revision:   1.0  $";

	private static final ThreadLocal<String[]> login = new ThreadLocal<>();

	public static void setLogin(String user, String password) {
		login.set(new String[] { user, password });
	}

	public static UtilSecurityContext createType4SecurityContext(String servicePrincipalName)
			throws UtilException {
		String[] userPassword = login.get();
		login.remove();
		if (userPassword == null)
			throw new UtilException(7127, "no user or password");
		try {
			LoginContext lc = new LoginContext("obvivio", new Subject(),
					callbacks -> answer(callbacks, userPassword), krb5Login());
			lc.login();
			return new UtilSecurityContext(lc.getSubject(), servicePrincipalName);
		} catch (LoginException e) {
			throw new UtilException(7127, e.getMessage());
		}
	}

	/** The JAAS settings of the login: Kerberos v5 with the krb5 settings read afresh. */
	private static Configuration krb5Login() {
		Map<String, String> options = Map.of("refreshKrb5Config", "true");
		return new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(
						"com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
	}

	private static void answer(Callback[] callbacks, String[] userPassword) {
		for (Callback c : callbacks) {
			if (c instanceof NameCallback)
				((NameCallback) c).setName(userPassword[0]);
			else if (c instanceof PasswordCallback)
				((PasswordCallback) c).setPassword(userPassword[1].toCharArray());
		}
	}
}
