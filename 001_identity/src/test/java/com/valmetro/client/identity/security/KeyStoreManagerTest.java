package com.valmetro.client.identity.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class KeyStoreManagerTest {

    @Test
    public void loadsStoreFromPathAndStreamAndReturnsKeyAndEntry() throws Exception {
        SecretKey secret = KeyGenerator.getInstance("AES").generateKey();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setEntry("aes", new KeyStore.SecretKeyEntry(secret), new KeyStore.PasswordProtection("keypass".toCharArray()));
        File file = File.createTempFile("store", ".p12");
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "storepass".toCharArray());
        }

        KeyStoreManager fromPath = new KeyStoreManager("PKCS12");
        fromPath.load(file.getPath(), "storepass");
        assertArrayEquals(secret.getEncoded(), fromPath.getKey("aes", "keypass").getEncoded());

        KeyStoreManager fromStream = new KeyStoreManager("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            fromStream.load(in, "storepass");
        }
        KeyStore.Entry entry = fromStream.getEntry("aes", "keypass");
        assertArrayEquals(secret.getEncoded(), ((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded());

        try {
            new KeyStoreManager("PKCS12").load(file.getPath(), "wrong");
            fail("a wrong store password must fail");
        } catch (IOException expected) {
        }
    }
}
