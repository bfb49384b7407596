/*
 * Wraps one LDAP connection and offers lookups and edits on the trusted-root and
 * service-registration entries stored in the directory. Search methods list every entry under a DN
 * with getLdapEntries, then read attributes through the static getters, which return an empty
 * string or list when an attribute is absent. getLdapEntry and getIdFromLdapEntryForCRL search
 * under the DN from getTrustedCertDNFormat, while other callers pass their own base DN. Write
 * methods push a PEM body or a DER-encoded certificate into endpoint entries. As an AutoCloseable
 * it is meant for try-with-resources, and close shuts the held connection.
 */
package com.vmware.certificatemanagement.impl.utils.ldap;

import com.vmware.certificatemanagement.impl.exceptions.NotFoundException;
import com.vmware.certificatemanagement.impl.utils.Helper;
import com.vmware.certificatemanagement.impl.utils.cert.CertUtil;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.LdapMod;
import com.vmware.sso.interop.ldap.LdapScope;
import com.vmware.sso.interop.ldap.LdapValue;
import com.vmware.sso.ldap.LdapEntry;
import com.vmware.sso.ldap.LdapUtil;
import com.vmware.sso.ldap.connection.LdapConnectionFactory;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapHandler implements AutoCloseable {
    private static final Logger _log = LoggerFactory.getLogger(LdapHandler.class);
    /**
     * Either built from the connection factory or injected; every instance method routes through
     * this one connection, and close ends it.
     */
    private final ILdapConnection mLdapConnector;


    public LdapHandler() {
        this.mLdapConnector = LdapConnectionFactory.buildLdapConnectionUsingVmAfClient();
    }

    public LdapHandler(ILdapConnection conn) {
        this.mLdapConnector = conn;
    }

    @Override
    public void close() throws Exception {
        // The injecting constructor accepts any value, so close tolerates a null connection rather
        // than failing.
        if (mLdapConnector != null) {
            mLdapConnector.close();
        }
    }

    public ILdapConnection getLdapConnection() {
        return mLdapConnector;
    }

    public List<LdapEntry> getLdapEntries(String certDN) throws Exception {

        // Searches the whole subtree below certDN, so nested entries are returned along with
        // direct children.
        return LdapUtil.getChildEntries(getLdapConnection(), certDN, LdapScope.SCOPE_SUBTREE);
    }

    /**
     * Returns true on the first entry whose cn equals affectedTenant, or whose first cACertificate
     * has the same thumbprint as inputCrt when inputCrt is given. Entries lacking a cn or any
     * certificate are skipped, so an entry with a matching cn but no certificate does not count.
     */
    public boolean entryExists(String affectedTenant, String certDN, String inputCrt) throws Exception {
        //try to find cert
        try {
            List<LdapEntry> entries = getLdapEntries(certDN);
            for (LdapEntry e : entries) {
                //find cert in entry
                List<String> ldapCrt = getCertsFromLdap(e);
                String id = getIdFromLdapEntry(e);
                if (!StringUtils.isEmpty(id) && ldapCrt.size() != 0) {

                    if (id.equals(affectedTenant) || (inputCrt != null && CertUtil.equalThumbprint(ldapCrt.get(0),
                            inputCrt))) {
                        return true; // found the certificate
                    }
                    //the cert is from search for a different affectedTenant, continue searching
                }

            }
            //could not find cert in LDAP
            return false;
        } catch (Exception e) {
            // The failure is printed and then rethrown unchanged, so callers still see the
            // original exception.
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Looks under the trusted-roots DN for the entry whose cn equals certId and that holds at
     * least one certificate. Both a miss and any search failure give null after an info log, so
     * callers cannot tell the two apart from the result.
     */
    public LdapEntry getLdapEntry(String certId) {
        String certDN = getTrustedCertDNFormat();
        try {
            List<LdapEntry> entries = getLdapEntries(certDN);
            for (LdapEntry e : entries) {
                //find cert in entry
                List<String> ldapCrt = getCertsFromLdap(e);
                String id = getIdFromLdapEntry(e);
                if (!StringUtils.isEmpty(id) && ldapCrt.size() != 0) {

                    if (id.equals(certId)) {
                        return e;
                    }
                    //the cert is from search for a different id, continue searching
                }

            }

            //could not find cert in LDAP
            _log.info("Fail to retrieve LdapEntries for certDN: " + certDN);
            return null;
        } catch (Exception e) {
            _log.info("Exception in retrieving LdapEntries for certDN: " + certDN + " Exception : " + e.getMessage());
            return null;
        }
    }


    /**
     * Collects every value of cACertificate in the entry's order; an entry without that attribute
     * yields an empty list, never null.
     */
    public static List<String> getCertsFromLdap(LdapEntry e) {
        List<String> certs = new ArrayList<>();
        for (String attr : e.getAttributeNames()) {
            if (attr.equals("cACertificate")) {
                for (LdapValue value : e.getAttributeValues(attr)) {
                    certs.add(value.toString());
                }
            }

        }
        return certs;
    }

    /**
     * Uses only the first value of certificateRevocationList and gives an empty string when the
     * attribute is absent.
     */
    public static String getCrlFromLdapEntry(LdapEntry e) {
        String crl = "";
        for (String attr : e.getAttributeNames()) {
            if (attr.equals("certificateRevocationList")) {
                LdapValue value = e.getAttributeValues(attr)[0];
                crl = value.toString();
            }

        }
        return crl;
    }

    /**
     * The first cn value is the entry's id; an empty string means the entry has no cn, which
     * callers treat as "skip this entry".
     */
    public static String getIdFromLdapEntry(LdapEntry e) {
        String id = "";
        for (String attr : e.getAttributeNames()) {
            if (attr.equals("cn")) {
                LdapValue value = e.getAttributeValues(attr)[0];
                id = value.toString();
            }

        }
        return id;
    }

    /**
     * Unlike getCertsFromLdap this stops at the first value of cACertificate, and an empty result
     * comes with an info log.
     */
    public static String getCertFromLdapEntry(LdapEntry e) {
        String cert = "";
        for (String attr : e.getAttributeNames()) {
            if (attr.equals("cACertificate")) {
                LdapValue value = e.getAttributeValues(attr)[0];
                cert = value.toString();
                return cert;
            }
        }
        _log.info("cert not found in getCertFromLdapEntry  ");
        return cert;
    }

    /**
     * An entry counts as a legacy SSO endpoint by having the vmwLKUPSslTrustAnchor attribute at
     * all; its value is not read.
     */
    public static boolean checkIfLegacySSoEndpoint(LdapEntry e) {
        for (String attr : e.getAttributeNames()) {
            if (attr.equals("vmwLKUPSslTrustAnchor")) {
                return true;

            }
        }
        return false;
    }

    /**
     * Scans every trusted-roots entry and compares its CRL text with crl by exact string equality,
     * so the cn of the last matching entry is returned. No match throws, so an empty id is never
     * returned.
     */
    public String getIdFromLdapEntryForCRL(String crl) throws Exception {
        String keyId = "";
        String certDN = getTrustedCertDNFormat();
        try {
            List<LdapEntry> entries = getLdapEntries(certDN);
            for (LdapEntry e : entries) {
                String crlEntry = getCrlFromLdapEntry(e);
                if (crl.equals(crlEntry)) {
                    keyId = getIdFromLdapEntry(e);
                    _log.info("Found trustedRoots ID for crl: " + keyId + " crl :" + crl);
                }
            }
            if (keyId.isEmpty()) {
                throw new Exception("CRL entry not found in LDAP");
            }
            return keyId;

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Throws NotFoundException when the search under certDN is empty or no entry's cn equals
     * uniqueId; otherwise returns the flags test of the first matching entry.
     */
    public boolean certHasManagePrivilegeFlag(String certDN, String uniqueId) throws Exception, NotFoundException {
        List<LdapEntry> entries = getLdapEntries(certDN);
        boolean entryFound = false;
        if (entries == null || entries.size() == 0) {
            _log.error("Cert not found for certDN :" + certDN + " , id : " + uniqueId);
            throw new NotFoundException();
        }
        for (LdapEntry e : entries) {
            String id = LdapHandler.getIdFromLdapEntry(e);

            if (!StringUtils.isEmpty(id)) {
                if (id.equals(uniqueId)) {
                    entryFound = true;
                    _log.info("Manage attribute flag : " + isManageAttrFlagSet(e));
                    return isManageAttrFlagSet(e);
                }
            }
        }
        if (!entryFound) {
            _log.error("Cert not found for certDN :" + certDN + " , id : " + uniqueId);
            throw new NotFoundException();
        }
        return false;
    }

    private static <T> T getFirst(T[] arr) {

        // Turns a null or empty value array into null so that a missing attribute reads as "unset"
        // instead of failing on an index.
        return (arr == null || arr.length == 0) ? null : arr[0];
    }

    /**
     * True only when the first flags value reads as a positive integer: flags 1 gives true, flags
     * 0 or no flags attribute gives false.
     */
    public static boolean isManageAttrFlagSet(LdapEntry e) {

        LdapValue flag = getFirst(e.getAttributeValues("flags"));
        return flag != null && flag.getInteger() > 0;
    }

    /**
     * With a domain DN of dc=corp,dc=test this yields
     * cn=Certificate-Authorities,cn=Configuration,dc=corp,dc=test.
     */
    public static String getTrustedCertDNFormat() {

        String domainDN = Helper.getDomainDN();
        return String.format("cn=Certificate-Authorities,cn=Configuration,%s", domainDN);
    }

    /**
     * Reads the first vmwLKUPURI value; service-registration entries without one give an empty
     * string, which the lookup-service filters rely on.
     */
    public static String getURIFromLdapEntry(LdapEntry e) {
        String uri = "";
        for (String attr : e.getAttributeNames()) {
            if (attr.equals("vmwLKUPURI")) {
                LdapValue value = e.getAttributeValues(attr)[0];
                uri = value.toString();
            }

        }
        return uri;
    }

    /**
     * Writes the same PEM body text into vmwLKUPEndpointSslTrust on each DN in order; a failure on
     * one DN stops the loop and leaves later DNs unchanged.
     */
    public void updateCertToDN(List<String> endpointsDN, String cert) throws Exception {
        for (String entryDN : endpointsDN) {
            LdapUtil.modifyEntry(getLdapConnection(), entryDN, "vmwLKUPEndpointSslTrust", cert);
        }
    }

    //updates the binary encoded certificate
    public void updateBinaryEncodedCertToDN(List<String> legacySSOEndpointsDN, X509Certificate cert) throws Exception {
        // The certificate's DER bytes are stored as the binary value, unlike updateCertToDN, which
        // stores text.
        LdapValue[] attributeValue = new LdapValue[]{new LdapValue(cert.getEncoded())};
        List<LdapMod> ldapModList = new ArrayList<>();
        // A single REPLACE modification list is built once and applied to every DN, so each entry
        // ends with exactly this one trust-anchor value.
        ldapModList.add(new LdapMod(LdapMod.LdapModOperation.REPLACE, "vmwLKUPSslTrustAnchor", attributeValue));
        for (String entryDN : legacySSOEndpointsDN) {
            LdapUtil.modifyEntry(getLdapConnection(), entryDN, ldapModList);
        }
    }


    public boolean tryDeleteEntry(String dn) {

        return LdapUtil.tryDeleteEntry(getLdapConnection(), dn);
    }

    public void modifyEntry(String entryDn, String attributeName, String attributeValue) {

        LdapUtil.modifyEntry(getLdapConnection(), entryDn, attributeName, attributeValue);
    }
}
