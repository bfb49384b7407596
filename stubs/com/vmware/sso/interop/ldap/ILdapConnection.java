/*
 * Stand-in for the directory client's connection type, over the UnboundID LDAP SDK.
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;

public interface ILdapConnection {

    LDAPConnection getConnection();

    default void close() {
        getConnection().close();
    }
}
