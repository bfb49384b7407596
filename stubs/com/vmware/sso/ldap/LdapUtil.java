/*
 * Stand-in for the directory client's helpers, over the UnboundID LDAP SDK.
 */
package com.vmware.sso.ldap;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.LdapMod;
import com.vmware.sso.interop.ldap.LdapScope;
import com.vmware.sso.interop.ldap.LdapValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LdapUtil {

    /** The entries below dn in the scope; a dn that does not exist throws. */
    public static List<LdapEntry> getChildEntries(ILdapConnection connection, String dn, LdapScope scope)
            throws LDAPException {
        List<LdapEntry> entries = new ArrayList<>();
        for (SearchResultEntry entry
                : connection.getConnection().search(dn, scope.getSearchScope(), "(objectClass=*)").getSearchEntries()) {
            entries.add(new LdapEntry(entry));
        }
        return entries;
    }

    /** Replaces the attribute's values with the one text value. */
    public static void modifyEntry(ILdapConnection connection, String dn, String attributeName, String value) {
        LdapValue[] values = {new LdapValue(value.getBytes(StandardCharsets.UTF_8))};
        modifyEntry(connection, dn, List.of(new LdapMod(LdapMod.LdapModOperation.REPLACE, attributeName, values)));
    }

    public static void modifyEntry(ILdapConnection connection, String dn, List<LdapMod> mods) {
        List<Modification> modifications = new ArrayList<>();
        for (LdapMod mod : mods) {
            modifications.add(mod.toModification());
        }
        try {
            connection.getConnection().modify(dn, modifications);
        } catch (LDAPException e) {
            throw new IllegalStateException("Failed to modify " + dn + " : " + e.getMessage(), e);
        }
    }

    /** Deletes the entry; false when it could not be deleted, for example because it is not there. */
    public static boolean tryDeleteEntry(ILdapConnection connection, String dn) {
        try {
            connection.getConnection().delete(dn);
            return true;
        } catch (LDAPException e) {
            return false;
        }
    }
}
