// Stand-in for the app's backend server (outside service): the TLS identity of the local stand-in.
package backendstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A self-signed certificate for CN=localhost (SAN localhost, 127.0.0.1 and the production host
 * client.vendor.example, which the test host tunnels to the stand-in), made once per JVM with
 * the JDK's keytool into a temporary folder. Nothing is committed or fetched.
 */
public final class Certificates {
    private static final String ALIAS = "backendstub";
    private static File directory;
    private static String password;
    private static X509Certificate certificate;

    private Certificates() {
    }

    private static synchronized void ensure() throws Exception {
        if (certificate != null) {
            return;
        }
        File dir = Files.createTempDirectory("backendstub-tls").toFile();
        byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        String pass = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        File keyStoreFile = new File(dir, "server.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(List.of(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:client.vendor.example", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", pass, "-keypass", pass))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, pass.toCharArray());
        }
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(ALIAS);

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(ALIAS, cert);
        try (OutputStream out = new FileOutputStream(new File(dir, "truststore.p12"))) {
            trustStore.store(out, pass.toCharArray());
        }
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.writeString(new File(dir, "server.pem").toPath(), pem);
        directory = dir;
        password = pass;
        certificate = cert;
    }

    private static void ensureUnchecked() {
        try {
            ensure();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to make the TLS certificate.", e);
        }
    }

    /** The server certificate (self-signed, so it is its own trust anchor). */
    public static X509Certificate getCertificate() {
        ensureUnchecked();
        return certificate;
    }

    /** PEM file of the certificate. */
    public static File getCertificatePemFile() {
        ensureUnchecked();
        return new File(directory, "server.pem");
    }

    /** PKCS12 key store holding the server key (used by the server). */
    static File getKeyStoreFile() {
        ensureUnchecked();
        return new File(directory, "server.p12");
    }

    /** PKCS12 trust store holding only the certificate; its password is {@link #getPassword()}. */
    public static File getTrustStoreFile() {
        ensureUnchecked();
        return new File(directory, "truststore.p12");
    }

    public static String getPassword() {
        ensureUnchecked();
        return password;
    }

    /** A trust manager that trusts the certificate (for OkHttpClient.Builder.sslSocketFactory). */
    public static X509TrustManager trustManager() {
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry(ALIAS, getCertificate());
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SSLContext sslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new javax.net.ssl.TrustManager[]{ trustManager() }, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the JVM's default trust (what a plain {@code new OkHttpClient()} uses) trust only this
     * certificate, through the javax.net.ssl.trustStore properties. Call before the clients are built.
     */
    public static void installAsDefaultTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", getTrustStoreFile().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", getPassword());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
