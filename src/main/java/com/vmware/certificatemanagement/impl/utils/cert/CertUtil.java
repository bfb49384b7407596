/*
 * Converts between PEM text and Java certificate and key objects and supports the Machine SSL
 * jobs. genCertificate makes a key and CSR through VMCAAdapter2 and has VMCA sign it.
 * checkInputCertificate, isSelfSigned and compareWithTlsStoreCert vet a certificate, the last
 * against the one VecsUtil holds. All chain parsing goes through
 * convertCertStringToX509CertCollection, which listOfCertChain and convertPemtoX509 wrap. The
 * class keeps no state.
 */
package com.vmware.certificatemanagement.impl.utils.cert;

import com.google.common.hash.Hashing;
import com.google.common.net.InetAddresses;
import com.vmware.af.VmAfClient;
import com.vmware.certificate.VMCAAdapter2;
import com.vmware.certificatemanagement.impl.utils.vecs.VecsUtil;
import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class CertUtil {
    public static final String CERT_PREFIX = "-----BEGIN CERTIFICATE-----";
    private static final int DEFAULT_KEY_SIZE = 2048;
    private static final int KEY_USAGE = 7;
    // A generated certificate is valid from ten minutes ago, to allow for clock skew, for two years.
    private static final long CLOCK_SKEW_SECONDS = 10 * 60L;
    /**
     * 2 * 365 days gives 63,072,000 seconds; leap days are not counted.
     */
    private static final long VALIDITY_SECONDS = 2 * 365 * 24 * 60 * 60L;

    /**
     * Creates a new key and a certificate for the PNID, with the subject fields of the spec, signed
     * by VMCA. Index 0 holds the certificate and index 1 the private key, both PEM.
     */
    public static String[] genCertificate(TlsTypes.ReplaceSpec spec) throws Exception {
        String pnid = new VmAfClient("localhost").getPNID();
        boolean pnidIsIp = InetAddresses.isInetAddress(pnid);
        // A missing key size falls back to 2048 bits; a given size is passed on as is.
        int keySize = spec.getKeySize() == null ? DEFAULT_KEY_SIZE : spec.getKeySize().intValue();
        String privateKey = VMCAAdapter2.GetPrivateKey(keySize);
        String csr = VMCAAdapter2.GetCertificateRequest(privateKey, pnid, null,
                spec.getOrganization(), spec.getOrganizationUnit(),
                spec.getLocality(), spec.getStateOrProvince(), spec.getCountry(),
                pnidIsIp ? "" : pnid, null, spec.getEmailAddress(), pnidIsIp ? pnid : "",
                KEY_USAGE);
        // The bounds are in epoch seconds: with now = 1,000,000 the certificate runs from 999,400
        // to 64,072,000.
        long now = System.currentTimeMillis() / 1000;
        String certificate = VMCAAdapter2.VMCAGetSignedCertificateFromCSR(VmcaUtil.getVMCAServerContext(),
                csr, now - CLOCK_SKEW_SECONDS, now + VALIDITY_SECONDS);
        return new String[] {certificate, privateKey};
    }

    /**
     * Reads a PEM private key, PKCS#8 or PKCS#1.
     */
    public static PrivateKey convertToPrivateKey(String pemKey) throws Exception {
        Object parsed;
        try (PEMParser parser = new PEMParser(new StringReader(pemKey))) {
            parsed = parser.readObject();
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        if (parsed instanceof PEMKeyPair) {
            return converter.getKeyPair((PEMKeyPair) parsed).getPrivate();
        }
        if (parsed instanceof PrivateKeyInfo) {
            return converter.getPrivateKey((PrivateKeyInfo) parsed);
        }
        // Empty text makes readObject return null, and encrypted keys or certificates parse to
        // other types; all of these end here.
        throw new IllegalArgumentException("The private key is not a PEM encoded private key");
    }

    /**
     * Parses every certificate in the UTF-8 text, in the order given; the cast holds because the
     * factory is created for X.509.
     */
    public static List<X509Certificate> convertCertStringToX509CertCollection(String certs)
            throws CertificateException, UnsupportedEncodingException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> result = new ArrayList<>();
        for (java.security.cert.Certificate cert
                : factory.generateCertificates(new ByteArrayInputStream(certs.getBytes("UTF-8")))) {
            result.add((X509Certificate) cert);
        }
        return result;
    }

    public static List<X509Certificate> listOfCertChain(String certChain)
            throws CertificateException, UnsupportedEncodingException {
        return convertCertStringToX509CertCollection(certChain);
    }

    public static X509Certificate convertPemtoX509(String pemCert)
            throws CertificateException, UnsupportedEncodingException {
        // Only the first certificate is returned; any others in the text are ignored.
        return listOfCertChain(pemCert).get(0);
    }

    /**
     * A Machine SSL certificate is an end-entity certificate: a CA certificate is refused.
     */
    public static void checkInputCertificate(X509Certificate cert) throws CertificateException {
        // getBasicConstraints returns -1 only for a non-CA certificate; a CA gives its path length
        // limit, or Integer.MAX_VALUE when unlimited.
        if (cert.getBasicConstraints() != -1) {
            throw new CertificateException("The MACHINE_SSL certificate " + cert.getSubjectX500Principal()
                    + " is a CA certificate");
        }
    }

    /**
     * True when the certificate equals the current Machine SSL certificate; false when none is
     * stored.
     */
    public static boolean compareWithTlsStoreCert(X509Certificate cert) throws Exception {
        // A store with no __MACHINE_CERT entry yields null, which never equals the certificate;
        // X509Certificate equality compares encoded forms.
        return cert.equals(VecsUtil.loadKeyStore(VecsUtil.MACHINE_SSL_CERT_STORE)
                .getCertificate(VecsUtil.MACHINE_CERT_ALIAS));
    }

    public static boolean isSelfSigned(X509Certificate cert) {
        // The cheap name check runs first, but matching names alone are not enough, so the
        // signature must also verify with the certificate's own key.
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public static String convertKeyToString(Key key) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            // The writer is buffered; closing it at the end of the try flushes the PEM into out
            // before toString reads it.
            writer.writeObject(key);
        }
        return out.toString();
    }

    /**
     * True when both PEM certificates have the same SHA-1 thumbprint.
     */
    @SuppressWarnings("deprecation")
    public static boolean equalThumbprint(String firstCert, String secondCert) throws Exception {
        // Only the first certificate of each text is compared.
        return Hashing.sha1().hashBytes(convertPemtoX509(firstCert).getEncoded())
                .equals(Hashing.sha1().hashBytes(convertPemtoX509(secondCert).getEncoded()));
    }
}
