/*
 * Stand-in for the directory client's entry, over the UnboundID LDAP SDK.
 */
package com.vmware.sso.ldap;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.vmware.sso.interop.ldap.LdapValue;

import java.util.Arrays;

public class LdapEntry {
    private final Entry entry;

    public LdapEntry(Entry entry) {
        this.entry = entry;
    }

    public String getDN() {
        return entry.getDN();
    }

    /** The attribute names as the directory holds them. */
    public String[] getAttributeNames() {
        return entry.getAttributes().stream().map(Attribute::getName).toArray(String[]::new);
    }

    /** The attribute's values, or null when the entry has no such attribute. */
    public LdapValue[] getAttributeValues(String name) {
        Attribute attribute = entry.getAttribute(name);
        return attribute == null ? null
                : Arrays.stream(attribute.getValueByteArrays()).map(LdapValue::new).toArray(LdapValue[]::new);
    }
}
