/*
 * Builds a PKCS12 store on disk with keytool and adds, in Java, an AES secret key under its own
 * password and a trusted certificate entry. It then checks that KeyStoreManager can read the store
 * both from a file path and from a stream. Keys are fetched by alias and key password, and entries
 * by alias and an optional password. A wrong store password must fail with an IOException.
 */
package com.valmetro.client.identity.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class KeyStoreManagerTest {

    @Test
    public void loadsStoreFromPathAndStreamAndReturnsKeysAndEntries() throws Exception {
        File file = new File(java.nio.file.Files.createTempDirectory("store").toFile(), "store.p12");
        // keytool is given no -keypass, so the key pair is stored under the store password; this
        // is why the later lookup of "pair" uses "storepass". inheritIO shows keytool's output in
        // the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pair",
                "-keyalg", "RSA", "-dname", "CN=test", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "storepass").inheritIO().start();
        // Exit code 0 confirms that keytool created the store before it is read.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "storepass".toCharArray());
        }
        // The secret key is added through the KeyStore API because the keytool run only creates
        // the key pair.
        SecretKey secret = KeyGenerator.getInstance("AES").generateKey();
        store.setEntry("aes", new KeyStore.SecretKeyEntry(secret), new KeyStore.PasswordProtection("keypass".toCharArray()));
        // The pair's certificate is copied under a second alias so the store also holds a
        // trusted-certificate entry.
        store.setCertificateEntry("cert", store.getCertificate("pair"));
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "storepass".toCharArray());
        }

        KeyStoreManager fromPath = new KeyStoreManager("PKCS12");
        fromPath.load(file.getPath(), "storepass");
        assertArrayEquals(secret.getEncoded(), fromPath.getKey("aes", "keypass").getEncoded());
        assertTrue(fromPath.getKey("pair", "storepass") instanceof PrivateKey);

        KeyStoreManager fromStream = new KeyStoreManager("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            fromStream.load(in, "storepass");
        }
        KeyStore.Entry entry = fromStream.getEntry("aes", "keypass");
        assertArrayEquals(secret.getEncoded(), ((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded());
        // A trusted-certificate entry has no password, so null is passed for it.
        assertTrue(fromStream.getEntry("cert", null) instanceof KeyStore.TrustedCertificateEntry);

        // A wrong store password is expected to surface from load as an IOException, not as a key
        // or entry lookup failure.
        try {
            new KeyStoreManager("PKCS12").load(file.getPath(), "wrong");
            fail("a wrong store password must fail");
        } catch (IOException expected) {
        }
    }
}
