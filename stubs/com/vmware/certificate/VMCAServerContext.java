/*
 * Stand-in for a connection to the appliance's certificate authority (VMCA): the CA's RSA key and
 * self-signed certificate, kept as PEM files in the folder of the vmca.dir setting and made on
 * first use.
 */
package com.vmware.certificate;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;

import standin.Settings;

public class VMCAServerContext {
    private static final long CA_VALIDITY_SECONDS = 10 * 365 * 24 * 60 * 60L;
    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    /**
     * serverName is ignored; unlike a real connection to the named VMCA server, nothing here is
     * contacted over the network.
     */
    public VMCAServerContext(String serverName) throws Exception {
        Path dir = Path.of(Settings.get("vmca.dir"));
        Path keyFile = dir.resolve("ca.key");
        Path certFile = dir.resolve("ca.crt");
        if (!Files.exists(certFile)) {
            create(dir, keyFile, certFile);
        }
        privateKey = VMCAAdapter2.readPrivateKey(Files.readString(keyFile));
        try (InputStream in = Files.newInputStream(certFile)) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static void create(Path dir, Path keyFile, Path certFile) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=CA, DC=" + Settings.get("domain") + ", O=Stand-in VMCA");
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        extensions.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        long now = System.currentTimeMillis() / 1000;
        X509Certificate cert = VMCAAdapter2.sign(name, keyPair.getPrivate(), name,
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()), now - 600,
                now + CA_VALIDITY_SECONDS, extensions.generate());
        Files.createDirectories(dir);
        Files.writeString(keyFile, VMCAAdapter2.toPem(new JcaPKCS8Generator(keyPair.getPrivate(), null)));
        Files.writeString(certFile, VMCAAdapter2.toPem(cert));
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
