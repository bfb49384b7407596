/*
 * Stand-in for the directory client's search scopes, over the UnboundID LDAP SDK.
 */
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.SearchScope;

public enum LdapScope {
    /** Every entry below the base, at any depth; the base itself is not included. */
    SCOPE_SUBTREE(SearchScope.SUBORDINATE_SUBTREE);

    private final SearchScope searchScope;

    LdapScope(SearchScope searchScope) {
        this.searchScope = searchScope;
    }

    public SearchScope getSearchScope() {
        return searchScope;
    }
}
