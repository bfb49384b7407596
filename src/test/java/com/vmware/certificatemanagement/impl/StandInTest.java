/*
 * Base for tests that run the certificate jobs against local servers found through system
 * properties: an in-memory directory, a telemetry collector, and VMCA and VECS data in temporary
 * directories. Subclasses reach the directory through the directory field and the telemetry
 * through lastTelemetryRecord. The static helpers make RSA keys, certificates and PEM text.
 */
package com.vmware.certificatemanagement.impl;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServers;

/**
 * Starts the stand-ins the jobs talk to on free loopback ports before each test: a directory
 * loaded from the LDIF data, empty certificate stores and the collector. Makes the certificates of
 * an outside CA.
 */
public abstract class StandInTest {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static HttpServer collector;
    protected InMemoryDirectoryServer directory;

    @BeforeEach
    void startStandIns() throws Exception {
        // The static collector and the vmca.dir directory are set up once for the whole run; the
        // directory server and the VECS data are new for every test.
        if (collector == null) {
            // Port 0 asks for any free port; the real port is then written into telemetry.url so
            // TelemetryData posts to it.
            System.setProperty("collector.port", "0");
            collector = StandInServers.startCollector();
            System.setProperty("telemetry.url", "http://localhost:" + collector.getAddress().getPort() + "/telemetry");
            System.setProperty("vmca.dir", Files.createTempDirectory("vmca").toString());
        }
        System.setProperty("vecs.dir", Files.createTempDirectory("vecs").toString());
        // ldap.port must be 0 before startDirectory to get a free port, and is then replaced with
        // the actual listen port for the jobs to connect to.
        System.setProperty("ldap.port", "0");
        directory = StandInServers.startDirectory();
        System.setProperty("ldap.port", String.valueOf(directory.getListenPort()));
    }

    @AfterEach
    void stopStandIns() {
        // Only the directory is stopped; the collector keeps running for later tests.
        directory.shutDown(true);
    }

    public static String lastTelemetryRecord() {
        List<String> records = StandInServers.RECEIVED_RECORDS;
        // Throws IndexOutOfBoundsException when no record has arrived yet.
        return records.get(records.size() - 1);
    }

    public static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate valid from fromDays to toDays (relative to today), signed by the issuer's key. */
    public static X509Certificate issue(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey,
            boolean ca, int fromDays, int toDays) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. fromDays -1 and toDays 365 give a
        // certificate valid from one day ago to 365 days ahead.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now + fromDays * DAY_MILLIS), new Date(now + toDays * DAY_MILLIS), subject, key);
        // The critical basic constraints extension carries the ca flag that
        // CertUtil.checkInputCertificate reads.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    public static String pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            // Closing the writer flushes its buffer into out before it is read.
            writer.writeObject(object);
        }
        return out.toString();
    }

    public static Object parsePem(String pem) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            return parser.readObject();
        }
    }
}
