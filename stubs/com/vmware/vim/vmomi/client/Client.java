/*
 * Stand-in for the Lookup Service's SOAP client: holds a connection to the directory stand-in, in
 * which the registrations are kept.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.sso.interop.ldap.ILdapConnection;

public class Client {
    private ILdapConnection connection;

    public Client(ILdapConnection connection) {
        this.connection = connection;
    }

    public ILdapConnection getConnection() {
        return connection;
    }

    /** Closes the connection; a second call does nothing. */
    public void shutdown() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
