/*
 * Wraps a single KeyStore of a chosen or default type, loads it from a file path or a stream with
 * an optional password, and reads keys and entries by alias. The store must be loaded before
 * getKey or getEntry, and a null password reaches the KeyStore as null rather than as an empty
 * array.
 */
package com.valmetro.client.identity.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class KeyStoreManager {
    
    private KeyStore keystore;

    public KeyStoreManager() throws KeyStoreException {
        this(null);
    }

    public KeyStoreManager(String storeType) throws KeyStoreException {
        // A null type falls back to the platform's default keystore type.
        this.keystore = KeyStore.getInstance(storeType==null ? KeyStore.getDefaultType(): storeType);
    }

    public void load(String keystorePath) throws Exception {
        load(keystorePath, null);
    }

    public void load(String keystorePath, String password) throws Exception {
        // The file stream is closed once loading finishes or fails.
        try (InputStream is = new FileInputStream(keystorePath)) {
            load(is, password);
        }
    }

    public void load(InputStream inputStream) throws Exception {
        load(inputStream, null);
    }

    public void load(InputStream inputStream, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // A null password skips the store's integrity check, and a null stream creates an empty
        // store.
        keystore.load(inputStream, password==null ? null: password.toCharArray());
    }

    public Key getKey(String alias, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        return keystore.getKey(alias, password==null? null: password.toCharArray());
    }

    public KeyStore.Entry getEntry(String alias, String password) throws  KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException {
        // A null password yields a null protection parameter, as used for entries stored without
        // one, such as trusted certificates.
        KeyStore.ProtectionParameter protParam = password==null? null: new KeyStore.PasswordProtection(password.toCharArray());
         return keystore.getEntry(alias, protParam);
    }
}
