/*
 * Stand-in for the directory client's attribute modification, over the UnboundID LDAP SDK.
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class LdapMod {
    public enum LdapModOperation {
        /**
         * This stub defines only REPLACE, while an LDAP modify request can also add or delete
         * attribute values.
         */
        REPLACE(ModificationType.REPLACE);

        private final ModificationType type;

        LdapModOperation(ModificationType type) {
            this.type = type;
        }
    }

    private final LdapModOperation operation;
    private final String attributeName;
    private final LdapValue[] values;

    public LdapMod(LdapModOperation operation, String attributeName, LdapValue[] values) {
        this.operation = operation;
        this.attributeName = attributeName;
        this.values = values;
    }

    public Modification toModification() {
        byte[][] bytes = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = values[i].getValue();
        }
        return new Modification(operation.type, attributeName, bytes);
    }
}
