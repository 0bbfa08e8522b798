/*
 * Checks AndroidUtile's network helpers against Robolectric connectivity and servers on 127.0.0.1.
 * Connectivity changes are delivered as JSON to a registered game object and method through
 * UnitySendMessage, which GameLog records. Asynchronous reachability checks and the HTTP and HTTPS
 * probes answer the same way, so each test waits on the logged text. The connect helper rebuilds
 * the network set, and count tallies the logged messages.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.GameLog;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** B12-B13: network state, reachability and the HTTP probes, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtileNetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces every network with one connected network per given type. It then broadcasts a
     * connectivity change and idles the main looper so receivers run before the caller asserts.
     */
    private void connect(ShadowConnectivityManager connectivity, int... types) {
        connectivity.clearAllNetworks();
        for (int type : types) {
            // The network id 10 + type keeps each added network distinct.
            connectivity.addNetwork(ShadowNetwork.newInstance(10 + type), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(GameLog game, String part) {
        // The limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // count of occurrences. For example, "aXbX" split on X gives three pieces, which is 2
        // matches.
        return game.text().split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void networkChangesReachTheRegisteredGameObject() throws Exception {
        // the Unity activity listens for changes while the game runs (on resources already extracted)
        File assets = MobaGameMainActivityWithExtractorTest.assets();
        // mkdirs and createNewFile both return false if their target already exists, so the
        // assertion needs a fresh directory and marker file.
        assertTrue(assets.mkdirs() && new File(assets, "_extractor_2019_").createNewFile());
        ActivityController<MobaGameUnityActivity> unity =
                Robolectric.buildActivity(MobaGameUnityActivity.class, new Intent().putExtra("__ACTIVITY_TAG_", 400)).setup();
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        try (GameLog game = new GameLog()) {
            AndroidUtile.RegisterNetworkStateChangedCallback(context, "Net", "OnNetworkStateChanged");
            // The repeated registration and the one with an empty object name must not add
            // messages. The count below stays at one per change.
            AndroidUtile.RegisterNetworkStateChangedCallback(context, "Net", "OnNetworkStateChanged");
            AndroidUtile.RegisterNetworkStateChangedCallback(context, "", "OnNetworkStateChanged");
            connect(connectivity, ConnectivityManager.TYPE_WIFI);
            assertEquals(1, count(game, "Net.OnNetworkStateChanged("));
            // The payload flags each of Wi-Fi, mobile and VPN separately.
            assertTrue(game.text().contains("UnitySendMessage Net.OnNetworkStateChanged({\"wifi\":true,\"mobile\":false,\"vpn\":false})"));
            assertTrue(AndroidUtile.IsWIFIConnected());

            connect(connectivity, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_VPN);
            assertTrue(game.text().contains("Net.OnNetworkStateChanged({\"wifi\":false,\"mobile\":true,\"vpn\":true})"));
            assertTrue(AndroidUtile.IsMobileConnected());
            assertTrue(AndroidUtile.IsVPNConnected());

            // After unregistering, the change to no networks still updates the state queries but
            // sends no message, so the count stays at 2.
            AndroidUtile.UnRegisterNetworkStateChangedCallback(context, "Net", "OnNetworkStateChanged");
            connect(connectivity);
            assertFalse(AndroidUtile.IsMobileConnected());
            assertEquals(2, count(game, "Net.OnNetworkStateChanged("));
        } finally {
            unity.destroy();
        }
    }

    @Test
    public void reachabilityOfAnAddressHost() throws Exception {
        try (GameLog game = new GameLog()) {
            AndroidUtile.CheckInetAddressReachableAsync(context, "http://127.0.0.1/ping", 4500, "Net", "OnReachable");
            String text = game.await("Net.OnReachable(");
            // For a URL, the host part is resolved and both the reachability flag and the resolved
            // address are reported.
            assertTrue(text, text.contains("\"isReachable\":\"true\""));
            assertTrue(text.contains("\"hostAddress\":\"127.0.0.1\""));

            // An invalid IPv6 literal fails to resolve, and the reply carries result false with
            // the exception name.
            AndroidUtile.CheckInetAddressReachableAsync(context, "https://[::zz]/x", 4500, "Net", "OnBad");
            text = game.await("Net.OnBad(");
            assertTrue(text, text.contains("\"result\":\"false\""));
            assertTrue(text.contains("UnknownHostException"));

            // An empty address and a null method name send nothing. After 500 ms only the two
            // earlier replies are counted.
            AndroidUtile.CheckInetAddressReachableAsync(context, "", 4500, "Net", "OnEmpty");
            AndroidUtile.CheckInetAddressReachableAsync(context, "127.0.0.1", 4500, "Net", null);
            Thread.sleep(500);
            assertFalse(game.text().contains("OnEmpty"));
            assertEquals(2, count(game, "UnitySendMessage Net."));
        }
    }

    @Test
    public void httpProbeGetsTheBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean ok = exchange.getRequestURI().getPath().equals("/verify");
            // The body is UTF-16 with CRLF line ends, so the probe must use the charset given in
            // its options to read it.
            byte[] body = "line 1\r\nline 2\r\n".getBytes("UTF-16");
            exchange.sendResponseHeaders(ok ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try (GameLog game = new GameLog()) {
            AndroidUtile.HttpVerify(context, base + "/verify", "{\"connectTimeout\":\"2000\",\"charsetName\":\"UTF-16\"}", "Http", "OnVerify");
            // Lines come back decoded and each ends in a bare newline.
            assertTrue(game.await("Http.OnVerify(").contains("UnitySendMessage Http.OnVerify(line 1\nline 2\n)"));
            // A 404 together with options that are not JSON produces an empty message.
            AndroidUtile.HttpVerify(context, base + "/missing", "not json", "Http", "OnMissing");
            assertTrue(game.await("Http.OnMissing(").contains("Http.OnMissing()"));
            // With an empty URL nothing is awaited; the call only has to return.
            AndroidUtile.HttpVerify(context, "", "", "Http", "OnEmpty");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpsProbeReachesTheServerByAddressWithItsHostName() throws Exception {
        // the server's certificate names game.example; the device trusts it
        File keys = new File(context.getCacheDir(), "server.p12");
        char[] password = "secret".toCharArray();
        // Runs keytool to create an EC key pair and certificate in a PKCS12 file. waitFor holds
        // until the file is written, before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server", "-keyalg", "EC",
                "-dname", "CN=game.example", "-ext", "SAN=dns:game.example", "-validity", "2").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store supplies both the server's key and the client's trust, so the certificate
        // the server presents is trusted.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This sets the socket factory for every later HttpsURLConnection in this JVM, not just
        // for this probe.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = "secure".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/verify";
        try (GameLog game = new GameLog()) {
            // The URL names the address, and the host name is passed separately for the TLS check
            // against the certificate's name.
            AndroidUtile.HttpsVerify(context, url, "game.example", "", "Https", "OnVerify");
            assertTrue(game.await("Https.OnVerify(").contains("UnitySendMessage Https.OnVerify(secure\n)"));
            // Plain HTTP to the TLS port fails, and the probe reports an empty message.
            AndroidUtile.HttpsVerify(context, url.replace("https:", "http:"), "game.example", "", "Https", "OnPlain");
            assertTrue(game.await("Https.OnPlain(").contains("Https.OnPlain()"));
        } finally {
            server.stop(0);
        }
    }
}
