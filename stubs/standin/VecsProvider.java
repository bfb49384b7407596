/*
 * Stand-in for the appliance's certificate store (VECS): a java.security provider of the KeyStore
 * types VKS and VKS2. Each store is one PKCS#12 file in the folder of the vecs.dir setting, and
 * every change is written to it at once. Passwords are not used.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class VecsProvider extends Provider {
    private static final char[] FILE_PASSWORD = "vecs".toCharArray();

    public VecsProvider() {
        super("VECS", "1.0", "Stand-in for the VECS certificate stores");
        put("KeyStore.VKS", Store.class.getName());
        put("KeyStore.VKS2", Store.class.getName());
    }

    /** Names the store to load. */
    public static class StoreParameter implements KeyStore.LoadStoreParameter {
        private final String storeName;

        public StoreParameter(String storeName) {
            this.storeName = storeName;
        }

        @Override
        public KeyStore.ProtectionParameter getProtectionParameter() {
            return null;
        }
    }

    public static class Store extends KeyStoreSpi {
        private final KeyStore entries;
        private File file;

        public Store() throws KeyStoreException {
            entries = KeyStore.getInstance("PKCS12");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
            // A null parameter, which KeyStore.load accepts to start an empty store, fails with a
            // NullPointerException at this cast instead.
            File dir = new File(Settings.get("vecs.dir"));
            dir.mkdirs();
            file = new File(dir, ((StoreParameter) param).storeName + ".p12");
            try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
                entries.load(in, FILE_PASSWORD);
            } catch (Exception e) {
                throw new IOException("Cannot load store " + file, e);
            }
        }

        /**
         * Unlike a JDK KeyStore, which reads the given stream here, this stub throws
         * UnsupportedOperationException for KeyStore.load(InputStream, char[]).
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            throw new UnsupportedOperationException("Load a store by name with StoreParameter");
        }

        private void save() throws KeyStoreException {
            try (OutputStream out = new FileOutputStream(file)) {
                entries.store(out, FILE_PASSWORD);
            } catch (Exception e) {
                throw new KeyStoreException("Cannot write store " + file, e);
            }
        }

        /**
         * KeyStore.store normally writes the keystore to the given stream; this stub ignores the
         * stream and password and rewrites its own file instead, which each setter has already
         * done.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            try {
                save();
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            try {
                return entries.getKey(alias, FILE_PASSWORD);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            entries.setKeyEntry(alias, key, FILE_PASSWORD, chain);
            save();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            entries.setKeyEntry(alias, key, chain);
            save();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            entries.setCertificateEntry(alias, cert);
            save();
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            entries.deleteEntry(alias);
            save();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> entries.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> entries.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> entries.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(entries::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> entries.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(entries::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> entries.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> entries.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> entries.getCertificateAlias(cert));
        }

        private interface Read<T> {
            T get() throws KeyStoreException;
        }

        /** The loaded PKCS#12 store never throws for these; a failure means a programming error. */
        private static <T> T call(Read<T> read) {
            try {
                return read.get();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
