/*
 * Stand-in for the directory client's connection factory: connects to the directory named by the
 * stand-in settings (ldap.host, ldap.port).
 */
package com.vmware.sso.ldap.connection;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.vmware.sso.interop.ldap.ILdapConnection;

import standin.Settings;

public class LdapConnectionFactory {

    public static ILdapConnection buildLdapConnectionUsingVmAfClient() {
        try {
            LDAPConnection connection = new LDAPConnection(Settings.get("ldap.host"),
                    Integer.parseInt(Settings.get("ldap.port")));
            return () -> connection;
        } catch (LDAPException e) {
            throw new IllegalStateException("Cannot connect to the directory : " + e.getMessage(), e);
        }
    }
}
