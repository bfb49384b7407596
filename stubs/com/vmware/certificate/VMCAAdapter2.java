/*
 * Stand-in for the client of the appliance's certificate authority (VMCA): real RSA keys, PKCS#10
 * requests and certificates made with BouncyCastle, signed by the CA of VMCAServerContext.
 */
package com.vmware.certificate;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class VMCAAdapter2 {
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new RSA private key of the given size, PEM (PKCS#8). */
    public static String GetPrivateKey(int keyLength) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keyLength);
        return toPem(new JcaPKCS8Generator(generator.generateKeyPair().getPrivate(), null));
    }

    /**
     * A PEM PKCS#10 request signed with the RSA private key. Null or empty subject fields are left
     * out; the comma-separated DNS names and IP addresses and the URI become subject alternative
     * names, empty items skipped. Bit i of keyUsage sets bit i of the X.509 key usage
     * (0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, ... 7 encipherOnly).
     */
    public static String GetCertificateRequest(String privateKey, String commonName, String domainName,
            String organization, String organizationUnit, String locality, String state, String country,
            String dnsNames, String uri, String email, String ipAddresses, int keyUsage) throws Exception {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) readPrivateKey(privateKey);
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));

        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        addRdn(subject, BCStyle.C, country);
        addRdn(subject, BCStyle.ST, state);
        addRdn(subject, BCStyle.L, locality);
        addRdn(subject, BCStyle.DC, domainName);
        addRdn(subject, BCStyle.O, organization);
        addRdn(subject, BCStyle.OU, organizationUnit);
        addRdn(subject, BCStyle.CN, commonName);
        addRdn(subject, BCStyle.EmailAddress, email);

        List<GeneralName> altNames = new ArrayList<>();
        addNames(altNames, GeneralName.dNSName, dnsNames);
        addNames(altNames, GeneralName.iPAddress, ipAddresses);
        addNames(altNames, GeneralName.uniformResourceIdentifier, uri);
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        if (!altNames.isEmpty()) {
            extensions.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(altNames.toArray(new GeneralName[0])));
        }
        int usage = 0;
        for (int bit = 0; bit < 8; bit++) {
            if ((keyUsage & (1 << bit)) != 0) {
                // X.509 bit 0 is the most significant bit of the first byte.
                usage |= 0x80 >> bit;
            }
        }
        if (usage != 0) {
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        }

        PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(subject.build(), publicKey)
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate())
                .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key));
        return toPem(request);
    }

    /**
     * A PEM certificate for the request's subject, key and requested extensions, valid between the
     * two times (epoch seconds), signed by the CA of the context.
     */
    public static String VMCAGetSignedCertificateFromCSR(VMCAServerContext context, String csr,
            long notBefore, long notAfter) throws Exception {
        // Signing happens in this process with the context's key rather than on a CA server. Every
        // extension the request asks for is copied into the certificate unchanged, and when there
        // are several extension-request attributes only the last is used.
        PKCS10CertificationRequest request;
        try (PEMParser parser = new PEMParser(new StringReader(csr))) {
            request = (PKCS10CertificationRequest) parser.readObject();
        }
        Extensions requested = null;
        for (org.bouncycastle.asn1.pkcs.Attribute attribute
                : request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            requested = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
        }
        X509Certificate caCert = context.getCertificate();
        X509Certificate cert = sign(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                context.getPrivateKey(), request.getSubject(), request.getSubjectPublicKeyInfo(),
                notBefore, notAfter, requested);
        return toPem(cert);
    }

    static X509Certificate sign(X500Name issuer, PrivateKey issuerKey, X500Name subject,
            SubjectPublicKeyInfo publicKey, long notBefore, long notAfter, Extensions extensions) throws Exception {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
                new Date(notBefore * 1000), new Date(notAfter * 1000), subject, publicKey);
        if (extensions != null) {
            for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                builder.addExtension(extensions.getExtension(oid));
            }
        }
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(issuerKey)));
    }

    static PrivateKey readPrivateKey(String pem) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            return new JcaPEMKeyConverter().getPrivateKey(
                    org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(parser.readObject()));
        }
    }

    static String toPem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    private static void addRdn(X500NameBuilder builder, ASN1ObjectIdentifier type, String value) {
        if (value != null && !value.isEmpty()) {
            builder.addRDN(type, value);
        }
    }

    private static void addNames(List<GeneralName> names, int tag, String commaSeparated) {
        if (commaSeparated == null) {
            return;
        }
        for (String name : commaSeparated.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(new GeneralName(tag, name.trim()));
            }
        }
    }
}
