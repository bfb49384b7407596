/*
 * Checks LdapHandler against the directory from StandInTest, whose Certificate-Authorities
 * container is expected to hold RootA and RootB but no RootC. The first test only reads entries.
 * The second clears RootA's flags and deletes RootB, so the first test's expectations hold only if
 * each test starts from the same directory contents.
 */
package com.vmware.certificatemanagement.impl.utils.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.certificatemanagement.impl.StandInTest;
import com.vmware.certificatemanagement.impl.exceptions.NotFoundException;
import com.vmware.certificatemanagement.impl.utils.cert.CertUtil;

import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class LdapHandlerTest extends StandInTest {
    private static final String ENDPOINT =
            "cn=Endpoint1,cn=sso,cn=ServiceRegistrations,cn=LookupService,cn=default-site,cn=Sites,cn=Configuration,dc=vsphere,dc=local";
    @Test
    void queriesFindTrustedCertificateEntries() throws Exception {
        String dn = LdapHandler.getTrustedCertDNFormat();
        assertEquals("cn=Certificate-Authorities,cn=Configuration,dc=vsphere,dc=local", dn);
        try (LdapHandler handler = new LdapHandler()) {
            assertTrue(handler.entryExists("RootA", dn, null));
            assertFalse(handler.entryExists("RootC", dn, null));
            String storedPem = LdapHandler.getCertFromLdapEntry(handler.getLdapEntry("RootB"));
            // Same certificate, other text: found by thumbprint.
            assertTrue(handler.entryExists("RootC", dn, storedPem.replace("\n", "\r\n")));
            // No entry is named RootC, so the true result above came from the certificate argument
            // alone.
            assertNull(handler.getLdapEntry("RootC"));

            String crl = LdapHandler.getCrlFromLdapEntry(handler.getLdapEntry("RootA"));
            assertTrue(crl.startsWith("-----BEGIN X509 CRL-----"));
            // The CRL read from RootA maps back to RootA, while text that matches no stored CRL
            // throws rather than returning null.
            assertEquals("RootA", handler.getIdFromLdapEntryForCRL(crl));
            assertThrows(Exception.class, () -> handler.getIdFromLdapEntryForCRL("unknown CRL"));

            assertTrue(handler.certHasManagePrivilegeFlag(dn, "RootA"));
            assertFalse(handler.certHasManagePrivilegeFlag(dn, "RootB"));
            // A missing entry is an error here, not a false flag.
            assertThrows(NotFoundException.class, () -> handler.certHasManagePrivilegeFlag(dn, "RootC"));
        }
    }

    @Test
    void editsReplaceAndDeleteEntries() throws Exception {
        String dn = LdapHandler.getTrustedCertDNFormat();
        try (LdapHandler handler = new LdapHandler()) {
            // Setting flags to 0 is expected to turn RootA's manage-privilege check, which was
            // true in the first test, to false.
            handler.modifyEntry("cn=RootA," + dn, "flags", "0");
            assertFalse(handler.certHasManagePrivilegeFlag(dn, "RootA"));

            // The trust string is stored as is in vmwLKUPEndpointSslTrust of each listed DN.
            handler.updateCertToDN(List.of(ENDPOINT), "new-trust");
            assertEquals("new-trust", directory.getEntry(ENDPOINT).getAttributeValue("vmwLKUPEndpointSslTrust"));
            X509Certificate cert = CertUtil.convertPemtoX509(
                    LdapHandler.getCertFromLdapEntry(handler.getLdapEntry("RootA")));
            // The certificate's DER encoding must become the only value of vmwLKUPSslTrustAnchor,
            // as the one-element comparison below checks.
            handler.updateBinaryEncodedCertToDN(List.of(ENDPOINT), cert);
            assertArrayEquals(new byte[][] {cert.getEncoded()},
                    directory.getEntry(ENDPOINT).getAttribute("vmwLKUPSslTrustAnchor").getValueByteArrays());

            assertTrue(handler.tryDeleteEntry("cn=RootB," + dn));
            assertNull(handler.getLdapEntry("RootB"));
            // Deleting the same DN again reports false instead of throwing.
            assertFalse(handler.tryDeleteEntry("cn=RootB," + dn));
        }
    }
}
