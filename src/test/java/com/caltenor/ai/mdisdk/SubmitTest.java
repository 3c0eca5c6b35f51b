/*
 * Drives submit end to end in four settings: a JSON POST to ApiServer run as a separate process, a
 * refused connection, options saved and read back through getOptions, and certificate pinning
 * against a local HTTPS server with a newly generated key. Each test begins with
 * DeviceSetup.device() resetting the shared collector, then gives DeviceInfoCollector.instance its
 * context, either through init or by setting the field.
 */
package com.caltenor.ai.mdisdk;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import mdi.sdk.ApiException;
import mdi.sdk.CertificatePinner;
import mdi.sdk.CheckResult;
import mdi.sdk.OptionsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
    private Application app;
    private Process standIn;
    private HttpsServer httpsServer;

    @Before
    public void setUp() {
        app = DeviceSetup.device();
    }

    /**
     * Runs after each test whether it passed or not; PINNED_KEYS is static, so without the removal
     * the localhost pin would still be in it for later tests.
     */
    @After
    public void tearDown() {
        if (standIn != null) {
            standIn.destroy();
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
        CertificatePinner.PINNED_KEYS.remove("localhost");
    }

    /**
     * As the tests below assert, user-7 comes back in the profile as UserIdHash, while hash-1
     * comes back only through getOptions.
     */
    private Options options(String apiUrl) {
        Options options = new Options();
        options.apiUrl = apiUrl;
        options.userIDHash = "hash-1";
        options.userId = "user-7";
        return options;
    }

    @Test
    public void submitPostsTheProfileToTheStandInAndReturnsItsToken() throws Exception {
        // Starts ApiServer.java with the JDK source launcher in a child JVM; argument 0 lets it
        // bind any free port, and its stderr joins the stream read below.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/api-server/ApiServer.java", "0").redirectErrorStream(true).start();
        BufferedReader serverOut = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        // The server prints this line only after start(), so once it is read the port is known and
        // the server is already accepting.
        String port = serverOut.readLine().replace("listening on port ", "");
        OptionsStore.saveOptions(app, options("http://127.0.0.1:" + port + "/v1/profile"));

        DeviceInfoCollector.init(app, CompletableFuture.completedFuture(CheckResult.defaultResult()));
        // Waits up to ten seconds for init's background work to write advertisingIdReason before
        // submitting.
        DeviceSetup.waitFor("advertisingIdReason");
        AtomicReference<String> token = new AtomicReference<>();
        CountDownLatch answered = new CountDownLatch(1);
        DeviceInfoCollector.instance.submit(Collections.singletonMap("extraField", "42"), response -> {
            token.set(response.token);
            answered.countDown();
        });

        assertTrue(answered.await(60, TimeUnit.SECONDS));
        Map<String, String> sent = DeviceInfoCollector.instance.deviceInfo;
        // The server prints its field count, sdDt and token for each request; matching that line
        // against one built from deviceInfo and the callback's token shows both sides saw the same
        // count, sdDt and token.
        assertEquals("received " + sent.size() + " fields, sdDt=" + sent.get("sdDt") + ", token=" + token.get(),
                serverOut.readLine());
        assertEquals("42", sent.get("extraField"));
        // The extra map passed to submit is merged into deviceInfo, and UserIdHash holds
        // options.userId, not userIDHash.
        assertEquals("user-7", sent.get("UserIdHash"));
    }

    @Test
    public void aFailedSubmitAnswersWithoutATokenAndItsThreadEndsQuietly() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the POST is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        OptionsStore.saveOptions(app, options("http://127.0.0.1:" + port + "/"));
        DeviceInfoCollector.instance.context = app;
        CompletableFuture<Thread> answered = new CompletableFuture<>();
        AtomicReference<String> token = new AtomicReference<>("not answered");
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
        try {
            DeviceInfoCollector.instance.submit(Collections.emptyMap(), response -> {
                token.set(response.token);
                answered.complete(Thread.currentThread());
            });
            // The callback hands over its own thread and join waits for that thread to end, so
            // anything thrown after the callback is already in uncaught. The non-null start value
            // of token shows that the null came from the callback.
            answered.get(60, TimeUnit.SECONDS).join();
            assertNull(token.get());
            assertNull(uncaught.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void optionsSavedByTheAppAreWhatGetOptionsReturns() {
        // Before anything is saved, and with context still null after DeviceSetup, getOptions
        // returns null.
        assertNull(MobileIntelligence.getOptions());
        Options saved = options("https://api.dev.example");
        saved.enableBehaviorBiometrics = true;
        OptionsStore.saveOptions(app, saved);
        DeviceInfoCollector.instance.context = app;

        Options read = MobileIntelligence.getOptions();
        assertTrue(read.enableBehaviorBiometrics);
        assertEquals("user-7", read.userId);
        assertEquals("hash-1", read.userIDHash);
        assertEquals("https://api.dev.example", read.apiUrl);
    }

    @Test
    public void pinnedHostPassesOnlyWithItsKey() throws Exception {
        File dir = Files.createTempDirectory("pin").toFile();
        File keyStoreFile = new File(dir, "localhost.p12");
        // Makes a new 2048-bit RSA key and self-signed certificate for localhost, valid two days,
        // in a PKCS12 file. That file then serves as both the server's key store and the client's
        // trust store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "secret1".toCharArray());
        }
        // Trusting the certificate both through system properties and through the default
        // HttpsURLConnection socket factory lets the TLS handshake pass, so only the pin decides
        // the result.
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret1".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpsServer.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"token\":\"pinned-ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        httpsServer.start();
        OptionsStore.saveOptions(app, options("https://localhost:" + httpsServer.getAddress().getPort() + "/"));
        DeviceInfoCollector.instance.context = app;

        byte[] key = keyStore.getCertificate("localhost").getPublicKey().getEncoded();
        // The pin is the Base64 text of the SHA-256 digest of the certificate's encoded public
        // key.
        String pin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(key));
        AtomicReference<String> token = new AtomicReference<>();

        // Replacing the first four Base64 characters with AAAA gives a pin of the same length;
        // with it, submit is expected to throw ApiException with Connection Failed and never call
        // back.
        CertificatePinner.PINNED_KEYS.put("localhost", new ArrayList<>(Collections.singletonList("AAAA" + pin.substring(4))));
        try {
            ApiClient.submit(Collections.singletonMap("a", "b"), response -> token.set(response.token));
            fail("a key that does not match must fail");
        } catch (ApiException e) {
            assertEquals("Connection Failed", e.getMessage());
        }
        assertNull(token.get());

        CertificatePinner.PINNED_KEYS.put("localhost", new ArrayList<>(Collections.singletonList(pin)));
        ApiClient.submit(Collections.singletonMap("a", "b"), response -> token.set(response.token));
        // This is asserted right after the call, so ApiClient.submit has already run the callback
        // when it returns.
        assertEquals("pinned-ok", token.get());
    }
}
