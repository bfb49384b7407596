/*
 * Opens VECS stores as KeyStore objects and reads or writes certificate and key entries in them,
 * passing null for every password. Each call builds its own KeyStore through loadKeyStore, so
 * callers share no store object. The Machine SSL update copies the live __MACHINE_CERT entry into
 * BACKUP_STORE under bkp___MACHINE_CERT before overwriting it. rollbackMachineSSLCert copies that
 * entry back, and both use copyEntry.
 */
package com.vmware.certificatemanagement.impl.utils.vecs;

import com.vmware.certificatemanagement.impl.utils.cert.CertUtil;

import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.VecsProvider;

/**
 * Access to the VECS certificate stores through their KeyStore types VKS and VKS2.
 */
public class VecsUtil {
    private static final Logger _log = LoggerFactory.getLogger(VecsUtil.class);
    public static final String MACHINE_SSL_CERT_STORE = "MACHINE_SSL_CERT";
    public static final String MACHINE_CERT_ALIAS = "__MACHINE_CERT";
    public static final String TRUSTED_ROOTS_STORE = "TRUSTED_ROOTS";
    private static final String BACKUP_STORE = "BACKUP_STORE";
    private static final String BACKUP_ALIAS = "bkp___MACHINE_CERT";
    private static final String VECS_TYPE = "VKS";

    static {
        // Runs when the class is first used, before any loadKeyStore, so KeyStore.getInstance can
        // resolve the VECS store types; Security.addProvider ignores a provider already installed.
        Security.addProvider(new VecsProvider());
    }

    /**
     * Stores opened here always use the VKS type; the methods taking a type let callers choose
     * VKS2, as the tests do for the CSR key.
     */
    public static KeyStore loadKeyStore(String storeName) throws Exception {
        return loadKeyStore(VECS_TYPE, storeName);
    }

    private static KeyStore loadKeyStore(String type, String storeName) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(new VecsProvider.StoreParameter(storeName));
        return keyStore;
    }

    public static void backupAndUpdateTlsInVecs(String certificate, String privateKey) throws Exception {
        X509Certificate[] chain = CertUtil.convertCertStringToX509CertCollection(certificate)
                .toArray(new X509Certificate[0]);
        backupAndUpdateTlsInVecs(chain, CertUtil.convertToPrivateKey(privateKey));
    }

    /**
     * Copies the current machine certificate and key, if any, to the backup store, then stores the
     * new chain and key under __MACHINE_CERT.
     */
    public static void backupAndUpdateTlsInVecs(X509Certificate[] certChain, Key key) throws Exception {
        KeyStore machineStore = loadKeyStore(MACHINE_SSL_CERT_STORE);
        // Only a key entry is backed up. With no current machine certificate the backup store is
        // not touched, and any older backup stays.
        if (machineStore.isKeyEntry(MACHINE_CERT_ALIAS)) {
            copyEntry(machineStore, MACHINE_CERT_ALIAS, loadKeyStore(BACKUP_STORE), BACKUP_ALIAS);
            _log.info("Backed up the current MACHINE_SSL certificate to " + BACKUP_STORE);
        }
        // Writing after the copy keeps the old entry recoverable; in the other order the backup
        // would receive the new certificate.
        machineStore.setKeyEntry(MACHINE_CERT_ALIAS, key, null, certChain);
        _log.info("Updated the MACHINE_SSL certificate in VECS");
    }

    /**
     * Puts the backed-up machine certificate and key back under __MACHINE_CERT.
     */
    public static void rollbackMachineSSLCert() throws Exception {
        KeyStore backupStore = loadKeyStore(BACKUP_STORE);
        // Without a backup the method returns instead of throwing and leaves __MACHINE_CERT as it
        // is.
        if (!backupStore.isKeyEntry(BACKUP_ALIAS)) {
            _log.warn("No backup of the MACHINE_SSL certificate found, nothing to roll back");
            return;
        }
        copyEntry(backupStore, BACKUP_ALIAS, loadKeyStore(MACHINE_SSL_CERT_STORE), MACHINE_CERT_ALIAS);
        _log.info("Rolled back the MACHINE_SSL certificate from " + BACKUP_STORE);
    }

    private static void copyEntry(KeyStore from, String fromAlias, KeyStore to, String toAlias) throws Exception {
        // Key and whole chain move together, so the target alias ends up holding what the source
        // alias held.
        to.setKeyEntry(toAlias, from.getKey(fromAlias, null), null, from.getCertificateChain(fromAlias));
    }

    /**
     * Deletes the alias from the store; an alias that is not there is no error.
     */
    public static void deleteEntryFromVecs(String type, String storeName, String alias) throws Exception {
        KeyStore keyStore = loadKeyStore(type, storeName);
        // Checking containsAlias first makes a repeated delete harmless.
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
            _log.info("Deleted alias " + alias + " from VECS store " + storeName);
        }
    }

    /**
     * Stores the PEM certificate (chain) and PEM private key under the alias.
     */
    public static void convertTypesAndSetEntryToVecs(String type, String storeName, String alias,
            String certificate, String privateKey) throws Exception {
        Certificate[] chain = CertUtil.convertCertStringToX509CertCollection(certificate)
                .toArray(new Certificate[0]);
        // Both conversions run before setKeyEntry, so a certificate or key that fails to parse
        // leaves the store unwritten.
        loadKeyStore(type, storeName).setKeyEntry(alias, CertUtil.convertToPrivateKey(privateKey), null, chain);
    }

    public static boolean isKeyExists(String type, String storeName, String alias) throws Exception {
        // False both for a missing alias and for an alias holding only a certificate.
        return loadKeyStore(type, storeName).isKeyEntry(alias);
    }

    public static Key getKeyFromVecs(String type, String storeName, String alias) throws Exception {
        // KeyStore.getKey returns null when the alias is missing or is not a key entry.
        return loadKeyStore(type, storeName).getKey(alias, null);
    }

    public static List<X509Certificate> getCertsFromTrustedRootStore() throws Exception {
        KeyStore trustedRoots = loadKeyStore(TRUSTED_ROOTS_STORE);
        List<X509Certificate> certs = new ArrayList<>();
        for (String alias : Collections.list(trustedRoots.aliases())) {
            // For a key entry getCertificate gives the first certificate of its chain; the list
            // follows the store's alias order.
            certs.add((X509Certificate) trustedRoots.getCertificate(alias));
        }
        return certs;
    }
}
