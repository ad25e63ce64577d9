package com.company.product.services.authentication;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * The console's sign-in from the BMR-mode login page (/c/login?mode=bmr&amp;mpwd=..&amp;infos=..) carries
 * the page's parameters to the router and is answered the BMR page with them; a normal sign-in the entry point.
 */
class BmrSignInTest {

    @Test
    void aBmrModeSignInAnswersTheBmrPageWithItsParameters() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(signIn(p, "?mode=bmr&mpwd=p%26w&infos=host-7").contains("\"entryPoint\":\"/c/bmr?mode=bmr&mpwd=p%26w&infos=host-7\""));
        assertTrue(signIn(p, "").contains("\"entryPoint\":\"/c/main\""));
    }

    /** The router's answer to a sign-in of a new browser, posted with this query (as its login page has it). */
    private static String signIn(RunningProgram p, String query) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
        }}, null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).build();
        String base = "https://127.0.0.1:" + p.port() + "/c/";
        client.send(HttpRequest.newBuilder(URI.create(base + "login" + query)).build(), HttpResponse.BodyHandlers.ofString());
        return client.send(HttpRequest.newBuilder(URI.create(base + "router" + query)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"action\":\"AuthenticationManagement\",\"method\":\"login\",\"data\":[\""
                        + RunningProgram.USER + "\",\"" + RunningProgram.PASSWORD + "\"],\"type\":\"rpc\",\"tid\":1}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
