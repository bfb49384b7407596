/*
 * Runs the Machine SSL jobs TlsCsrCreator, TlsCreator and TlsReplace end to end against the
 * servers StandInTest starts. Results are read back from the MACHINE_SSL_CERT chain and CSR key
 * through VecsUtil, from lookup service endpoint entries in the directory, and from the last
 * telemetry record. Success tests check what each job writes. Refusal tests check that a refused
 * call leaves the machine certificate and TRUSTED_ROOTS unchanged and reports FAILURE. Outside CA
 * chains come from StandInTest.issue.
 */
package com.vmware.certificatemanagement.impl.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.certificate.VMCAServerContext;
import com.vmware.certificatemanagement.impl.StandInTest;
import com.vmware.certificatemanagement.impl.exceptions.AlreadyExistsException;
import com.vmware.certificatemanagement.impl.exceptions.NotFoundException;
import com.vmware.certificatemanagement.impl.utils.sso.LookupServiceUtil;
import com.vmware.certificatemanagement.impl.utils.vecs.VecsUtil;
import com.vmware.vcenter.certificate_management.vcenter.TlsCsrTypes;
import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

class TlsTest extends StandInTest {
    /**
     * The name the tests expect the jobs to use as PNID: the subject CN and the first DNS
     * alternative name.
     */
    private static final String PNID = "vc1.vsphere.local";
    /**
     * Suffix of the service registration entries; an endpoint DN is cn=EndpointN,cn=<service>
     * followed by this.
     */
    private static final String REGISTRATIONS =
            ",cn=ServiceRegistrations,cn=LookupService,cn=default-site,cn=Sites,cn=Configuration,dc=vsphere,dc=local";
    /**
     * Only the names are fixed; keys are made per test, so two certificates can share ROOT as
     * their name with different keys.
     */
    private static final X500Name ROOT = new X500Name("CN=Outside Root");
    private static final X500Name INTERMEDIATE = new X500Name("CN=Outside Intermediate");
    /**
     * Sets every subject field but the CN. Returning T lets a TlsCsrTypes.Spec come back with its
     * own type.
     */
    private static <T extends TlsTypes.ReplaceSpec> T subject(T spec) {
        spec.setOrganization("Acme");
        spec.setOrganizationUnit("IT");
        spec.setLocality("Palo Alto");
        spec.setStateOrProvince("CA");
        spec.setCountry("US");
        spec.setEmailAddress("admin@acme.test");
        return spec;
    }

    private static X509Certificate[] machineChain() throws Exception {
        // Copies the __MACHINE_CERT chain into an X509Certificate array so assertArrayEquals can
        // compare it.
        Certificate[] chain = VecsUtil.loadKeyStore("MACHINE_SSL_CERT").getCertificateChain("__MACHINE_CERT");
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    private static boolean csrKeyExists() throws Exception {
        return VecsUtil.isKeyExists("VKS2", "MACHINE_SSL_CERT", "__MACHINE_CSR");
    }

    private static void assertTelemetry(String api, String status) {
        // Only the last record is checked, so the call under test must be the last to report;
        // matching is on substrings of the JSON.
        String record = lastTelemetryRecord();
        assertTrue(record.contains("\"api\":\"" + api + "\"") && record.contains("\"status\":\"" + status + "\""), record);
    }

    @Test
    void generateCsrKeepsItsKeyUnderMachineCsr() throws Exception {
        TlsCsrTypes.Spec spec = subject(new TlsCsrTypes.Spec());
        spec.setSubjectAltName(List.of("alias.acme.test", "10.0.0.5"));

        String csr = new TlsCsrCreator().generateCSR(spec).getCsr();

        JcaPKCS10CertificationRequest request =
                new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parsePem(csr));
        assertEquals(new X500Name("C=US,ST=CA,L=Palo Alto,O=Acme,OU=IT,CN=" + PNID + ",E=admin@acme.test"),
                request.getSubject());
        GeneralNames altNames = GeneralNames.fromExtensions(request.getRequestedExtensions(),
                Extension.subjectAlternativeName);
        // The PNID comes first as a DNS name (tag 2), followed by the spec's names in order; the
        // IP entry is an iPAddress name (tag 7).
        assertEquals(List.of("2: " + PNID, "2: alias.acme.test", "7: #0a000005"),
                Arrays.stream(altNames.getNames()).map(GeneralName::toString).toList());
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) VecsUtil.getKeyFromVecs("VKS2", "MACHINE_SSL_CERT", "__MACHINE_CSR");
        // Equal moduli show the key under __MACHINE_CSR is the private half of the CSR's public
        // key.
        assertEquals(((RSAPublicKey) request.getPublicKey()).getModulus(), key.getModulus());
        assertTelemetry("create", "SUCCESS");
    }

    @Test
    void generateCsrRefusesKeyBelow2048Bits() throws Exception {
        TlsCsrTypes.Spec spec = subject(new TlsCsrTypes.Spec());
        spec.setKeySize(1024L);

        Exception e = assertThrows(Exception.class, () -> new TlsCsrCreator().generateCSR(spec));
        assertEquals("Key length is not valid", e.getMessage());
        // The refused size leaves no __MACHINE_CSR key, and the failure still reaches telemetry.
        assertFalse(csrKeyExists());
        assertTelemetry("create", "FAILURE");
    }

    @Test
    void replaceWithVmcaCertUpdatesStoreAndEndpoints() throws Exception {
        // A CSR is made first so a __MACHINE_CSR key exists; the VMCA replacement must remove it.
        new TlsCsrCreator().generateCSR(subject(new TlsCsrTypes.Spec()));

        new TlsCreator().replaceMachineSSLwithVMCAcert(subject(new TlsTypes.ReplaceSpec()));

        X509Certificate cert = machineChain()[0];
        cert.verify(new VMCAServerContext("localhost").getCertificate().getPublicKey());
        cert.checkValidity();
        // getName uses RFC 2253 order, last RDN first, so CN, OU and O appear in that order.
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=" + PNID + ",OU=IT,O=Acme"));
        assertFalse(csrKeyExists());
        // The sso endpoints get the new certificate two ways: Endpoint1 as the
        // stripPrefixAndSuffix text of its PEM, Endpoint2 as DER bytes.
        String body = LookupServiceUtil.stripPrefixAndSuffix(pem(cert));
        assertEquals(body, directory.getEntry("cn=Endpoint1,cn=sso" + REGISTRATIONS)
                .getAttributeValue("vmwLKUPEndpointSslTrust"));
        assertArrayEquals(cert.getEncoded(), directory.getEntry("cn=Endpoint2,cn=sso" + REGISTRATIONS)
                .getAttributeValueBytes("vmwLKUPSslTrustAnchor"));
        // The authz endpoint holding other-host-certificate keeps that value, so not every
        // endpoint is rewritten.
        assertEquals("other-host-certificate", directory.getEntry("cn=Endpoint1,cn=authz" + REGISTRATIONS)
                .getAttributeValue("vmwLKUPEndpointSslTrust"));
        assertTelemetry("replaceVmcaSigned", "SUCCESS");
    }

    @Test
    void refusedReplaceSpecLeavesCurrentCertificate() throws Exception {
        TlsCreator creator = new TlsCreator();
        creator.replaceMachineSSLwithVMCAcert(subject(new TlsTypes.ReplaceSpec()));
        creator.replaceMachineSSLwithVMCAcert(subject(new TlsTypes.ReplaceSpec()));
        X509Certificate current = machineChain()[0];

        TlsTypes.ReplaceSpec noOrganization = subject(new TlsTypes.ReplaceSpec());
        noOrganization.setOrganization(null);
        TlsTypes.ReplaceSpec longCountry = subject(new TlsTypes.ReplaceSpec());
        longCountry.setCountry("USA");
        TlsTypes.ReplaceSpec smallKey = subject(new TlsTypes.ReplaceSpec());
        smallKey.setKeySize(1024L);
        // Each spec is complete except for one field: a null organization, a three-letter country
        // or a 1024-bit key. Each must raise IllegalArgumentException with that exact message.
        Map<TlsTypes.ReplaceSpec, String> refused = Map.of(
                noOrganization, "Mandatory field can not be empty",
                longCountry, "Country length is not valid.Provide two character country code.",
                smallKey, "Key length is not valid");
        for (Map.Entry<TlsTypes.ReplaceSpec, String> entry : refused.entrySet()) {
            Exception e = assertThrows(IllegalArgumentException.class,
                    () -> creator.replaceMachineSSLwithVMCAcert(entry.getKey()));
            assertEquals(entry.getValue(), e.getMessage());
            // Checked after each refusal, so a spec that wrote anything before failing is caught.
            assertEquals(current, machineChain()[0]);
            assertTelemetry("replaceVmcaSigned", "FAILURE");
        }
    }

    private static TlsTypes.Spec customSpec(X509Certificate cert, KeyPair keys, String rootChain) throws Exception {
        TlsTypes.Spec spec = new TlsTypes.Spec();
        spec.setCert(pem(cert));
        // A spec without a key needs a pending CSR key: the CSR-signed leaf below succeeds, while
        // fresh without a key is refused with NotFoundException.
        spec.setKey(keys == null ? null : pem(keys.getPrivate()).toCharArray());
        spec.setRootCert(rootChain);
        return spec;
    }

    @Test
    void replaceWithCustomCertSignedFromCsr() throws Exception {
        String csr = new TlsCsrCreator().generateCSR(subject(new TlsCsrTypes.Spec())).getCsr();
        JcaPKCS10CertificationRequest request =
                new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parsePem(csr));
        KeyPair rootKeys = rsaKeys();
        KeyPair intermediateKeys = rsaKeys();
        // The chain is root, intermediate, leaf. The leaf carries the CSR's subject and public
        // key, so its private key is the one under __MACHINE_CSR.
        X509Certificate root = issue(ROOT, rootKeys.getPublic(), ROOT, rootKeys.getPrivate(), true, -1, 3650);
        X509Certificate intermediate = issue(INTERMEDIATE, intermediateKeys.getPublic(), ROOT,
                rootKeys.getPrivate(), true, -1, 1825);
        X509Certificate leaf = issue(request.getSubject(), request.getPublicKey(), INTERMEDIATE,
                intermediateKeys.getPrivate(), false, -1, 365);

        new TlsReplace().replaceMachineCert(customSpec(leaf, null, pem(intermediate) + pem(root)));

        // The stored chain is leaf then intermediate, without the root, while both CA certificates
        // land in TRUSTED_ROOTS.
        assertArrayEquals(new X509Certificate[] {leaf, intermediate}, machineChain());
        assertTrue(VecsUtil.getCertsFromTrustedRootStore().containsAll(List.of(root, intermediate)));
        assertFalse(csrKeyExists());
        assertEquals(LookupServiceUtil.stripPrefixAndSuffix(pem(leaf)), directory.getEntry(
                "cn=Endpoint1,cn=inventory" + REGISTRATIONS).getAttributeValue("vmwLKUPEndpointSslTrust"));
        assertTelemetry("set", "SUCCESS");

        // With its own key and an empty root, the certificate is checked against TRUSTED_ROOTS.
        KeyPair keys = rsaKeys();
        // Its issuer is the intermediate the first replacement stored in TRUSTED_ROOTS.
        X509Certificate next = issue(new X500Name("CN=" + PNID), keys.getPublic(), INTERMEDIATE,
                intermediateKeys.getPrivate(), false, -1, 365);
        new TlsReplace().replaceMachineCert(customSpec(next, keys, ""));
        assertEquals(next, machineChain()[0]);
    }

    @Test
    void customCertRefusalsLeaveStoreUnchanged() throws Exception {
        KeyPair rootKeys = rsaKeys();
        KeyPair keys = rsaKeys();
        X509Certificate root = issue(ROOT, rootKeys.getPublic(), ROOT, rootKeys.getPrivate(), true, -1, 3650);
        X500Name machine = new X500Name("CN=" + PNID);
        // current, fresh and expired share subject and public key and differ only in validity: -1
        // to 365, -1 to 30, and -30 to -1 days.
        X509Certificate current = issue(machine, keys.getPublic(), ROOT, rootKeys.getPrivate(), false, -1, 365);
        X509Certificate fresh = issue(machine, keys.getPublic(), ROOT, rootKeys.getPrivate(), false, -1, 30);
        X509Certificate expired = issue(machine, keys.getPublic(), ROOT, rootKeys.getPrivate(), false, -30, -1);
        KeyPair otherKeys = rsaKeys();
        // Same name as root but its own key, so fresh, signed with rootKeys, does not verify
        // against it.
        X509Certificate otherRoot = issue(ROOT, otherKeys.getPublic(), ROOT, otherKeys.getPrivate(), true, -1, 30);
        TlsReplace replace = new TlsReplace();
        replace.replaceMachineCert(customSpec(current, keys, pem(root)));

        // Reinstalling current gives AlreadyExistsException; fresh without a key, with no CSR made
        // in this test, gives NotFoundException.
        Map<TlsTypes.Spec, Class<? extends Exception>> refusedTypes = Map.of(
                customSpec(current, keys, pem(root)), AlreadyExistsException.class,
                customSpec(fresh, null, pem(root)), NotFoundException.class);
        refusedTypes.forEach((spec, type) -> assertThrows(type, () -> replace.replaceMachineCert(spec)));
        Map<TlsTypes.Spec, String> refusedMessages = Map.of(
                customSpec(expired, keys, pem(root)), "Certificate expired exception.",
                customSpec(fresh, otherKeys, pem(root)), "private key are not valid.",
                customSpec(fresh, keys, pem(otherRoot)),
                "The issuer certificate or any of the intermediate certificate is not present.");
        for (Map.Entry<TlsTypes.Spec, String> entry : refusedMessages.entrySet()) {
            Exception e = assertThrows(Exception.class, () -> replace.replaceMachineCert(entry.getKey()));
            // Matched as substrings, since a message can carry a prefix such as the Caught
            // exception : seen at the end of this test.
            assertTrue(e.getMessage().contains(entry.getValue()), e.getMessage());
            assertTelemetry("set", "FAILURE");
        }
        assertEquals(current, machineChain()[0]);
        // TRUSTED_ROOTS still holds only root, so no refused call, including the one offering
        // otherRoot, added anything.
        assertEquals(List.of(root), VecsUtil.getCertsFromTrustedRootStore());

        VecsUtil.loadKeyStore("TRUSTED_ROOTS").deleteEntry(VecsUtil.loadKeyStore("TRUSTED_ROOTS").getCertificateAlias(root));
        // With root gone and a null root chain, fresh has no known issuer and must be refused
        // while current stays.
        Exception e = assertThrows(Exception.class, () -> replace.replaceMachineCert(customSpec(fresh, keys, null)));
        assertEquals("Caught exception : The root certificate is not present.", e.getMessage());
        assertEquals(current, machineChain()[0]);
    }
}
