/*
 * Reads a PEM chain through CertUtil and writes each of its certificates into the VECS
 * TRUSTED_ROOTS store, opened through VecsUtil, as a trusted certificate entry.
 */
package com.vmware.certificatemanagement.impl.trustedroots;

import com.google.common.hash.Hashing;
import com.vmware.certificatemanagement.impl.utils.cert.CertUtil;
import com.vmware.certificatemanagement.impl.utils.vecs.VecsUtil;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustedRootsChainCreator {
    private final Logger _log = LoggerFactory.getLogger(TrustedRootsChainCreator.class);

    /**
     * Adds each certificate of the PEM chain to TRUSTED_ROOTS under its SHA-1 thumbprint; a
     * certificate already in the store is not added again.
     */
    public void addRootCert(String rootCertChain) throws Exception {
        // The store is loaded once before the loop, so a certificate repeated inside the same
        // chain is found by getCertificateAlias after its first copy is added, and is skipped.
        KeyStore trustedRoots = VecsUtil.loadKeyStore(VecsUtil.TRUSTED_ROOTS_STORE);
        for (X509Certificate cert : CertUtil.listOfCertChain(rootCertChain)) {
            if (trustedRoots.getCertificateAlias(cert) != null) {
                _log.info("Certificate " + cert.getSubjectX500Principal() + " is already in TRUSTED_ROOTS");
                continue;
            }
            // The alias is the lowercase hex SHA-1 of the DER encoding, so the same certificate
            // always gets the same 40-character alias.
            @SuppressWarnings("deprecation")
            String alias = Hashing.sha1().hashBytes(cert.getEncoded()).toString();
            trustedRoots.setCertificateEntry(alias, cert);
            _log.info("Added certificate " + cert.getSubjectX500Principal() + " to TRUSTED_ROOTS");
        }
    }
}
