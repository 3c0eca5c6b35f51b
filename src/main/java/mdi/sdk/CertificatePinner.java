/*
 * Pins server public keys for selected hosts. verify connects first and looks the URL host up in
 * PINNED_KEYS. Only for a listed host does it call checkPins, which validates the server's chain
 * against the system trust store. checkPins then compares the Base64 SHA-256 hash of each chain
 * certificate's encoded public key with the expected list. One match passes; otherwise an
 * SSLException is thrown, and verify turns every failure into an ApiException.
 */
package mdi.sdk;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificatePinner {
    /**
     * Keys are exact URL host strings and values are Base64 SHA-256 hashes of accepted public
     * keys; a host not listed exactly is never pin-checked.
     */
    public static final HashMap<String, ArrayList<String>> PINNED_KEYS = new HashMap<String, ArrayList<String>>() {
        {
            put("api.dev.example", new ArrayList<>(Arrays.asList(
                    "IoqyZFkQq0ghbrbXZCrYruIC/69XsO2qo4fOqXpmRp8="
            )));
            put("p.dev.example", new ArrayList<>(Arrays.asList(
                    "4oU7kxBnf8dMIbGBech/RZTR0H3TyPUH6zEvlBxhTYk="
            )));
        }
    };

    public final void checkPins(final HttpsURLConnection urlConnection, String host,
                                final ArrayList<String> expectedPublicKeys)
            throws KeyStoreException, NoSuchAlgorithmException, SSLException {
        ArrayList<String> foundPubKeys = new ArrayList<>();

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                        .getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store.
            tmf.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            // The first X509TrustManager found is used as the system trust manager.
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }

            // Validate the server's certificates against the system trust store and
            // keep the resulting trusted chain.
            // The chain is rebuilt and validated by the system trust manager for urlHost, so pins
            // are matched against that chain, not the raw list the server sent.
            X509TrustManagerExtensions x509TrustManagerExtensions = new X509TrustManagerExtensions(defaultTrustManager);
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            final Certificate[] certificates = urlConnection.getServerCertificates();
            // Copies into an X509Certificate array; a non-X509 certificate raises
            // ArrayStoreException, which verify reports as an unexpected certificate error.
            final X509Certificate[] x509Certificates = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
            final String urlHost = urlConnection.getURL().getHost();
            final List<X509Certificate> trustedCertChain;
            try {
                // Throws CertificateException when no trusted path to a system CA exists for
                // urlHost; "RSA" is passed as the key exchange auth type.
                trustedCertChain = x509TrustManagerExtensions.checkServerTrusted(x509Certificates, "RSA", urlHost);
            } catch (CertificateException e) {
                throw new SSLException("All found certificated are Untrusted Certificate");
            }

            for (X509Certificate x509Certificate : trustedCertChain) {
                byte[] der = x509Certificate.getPublicKey().getEncoded();
                md.update(der, 0, der.length);
                // digest() resets md, so each iteration hashes only this certificate's key; the
                // 32-byte hash becomes a 44-character Base64 string without line breaks.
                String key = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                foundPubKeys.add(key);

                // A match at any position in the chain, leaf or CA, is enough.
                if (expectedPublicKeys.contains(key)) {
                    // If one of found certificates is equal to what's expected there's no need to check other certs.
                    foundPubKeys.clear();
                    return;
                }
            }

            // Reached only when the trusted chain holds no expected key; the message lists every
            // hash found.
            throw new SSLException("Invalid SSL certificate for:" + host + " public key chain is: "
                    + foundPubKeys.toString()
                    + " while we expected public keys to be " + expectedPublicKeys.toString());

        } catch (KeyStoreException e) {
            throw new KeyStoreException(e);
        }
    }

    public void verify(HttpsURLConnection httpsURLConnection) throws ApiException {
        try {
            // connect to get certificate status
            httpsURLConnection.connect();
            String host = httpsURLConnection.getURL().getHost();

            // Hosts absent from the map return without any pin check.
            if (CertificatePinner.PINNED_KEYS.containsKey(host)) {
                checkPins(httpsURLConnection, host, CertificatePinner.PINNED_KEYS.get(host));
            }
        } catch (IOException e) {
            // SSLException extends IOException, so an untrusted chain or pin mismatch from
            // checkPins is reported here as "Connection Failed".
            throw new ApiException("Connection Failed", e);
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException("Certificate Not Supported", e);
        } catch (KeyStoreException e) {
            throw new ApiException("Invalid KeySotre", e);
        } catch (NullPointerException e) {
            throw new ApiException("No valid certificates found", e);
        } catch (Exception e) {
            throw new ApiException("Unexpected certificate error", e);
        }
    }


}
