/*
 * Starts StubServer once for the class and builds one Spring context over the service package, and
 * all tests share both. Each test calls an HttpService method on a URL under the "app.core" base.
 * It then parses the JSON echo the server returns to check the method, path, parameters, body and
 * headers that arrived. The map helper builds expected parameter maps, and echo turns reply text
 * into a map.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

import com.google.gson.Gson;

import cn.ps1.aolai.stub.StubServer;
import cn.ps1.aolai.utils.ConfUtil;

/** Each job of HttpService, taken from a Spring context, against the stand-in server. */
public class HttpServiceTest {

    /**
     * StubServer takes its port from this same setting, so the URLs built here reach it.
     */
    private static final String BASE = ConfUtil.getConf("app.core");
    private static Server server;
    private static AnnotationConfigApplicationContext context;
    private static HttpService http;

    @BeforeClass
    public static void start() throws Exception {
        // startStub returns only after the server has started, so it is listening before any test
        // runs.
        server = StubServer.startStub();
        context = new AnnotationConfigApplicationContext("cn.ps1.aolai.service");
        http = context.getBean(HttpService.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        server.stop();
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException. Map
     * equality ignores order, so it matches the echoed parameters whatever order they arrive in.
     */
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> echo(String json) {
        // Gson reads a JSON object as a map of String to Object, with nested objects as maps and
        // numbers as Double. The tests compare only strings and nested maps.
        return new Gson().fromJson(json, Map.class);
    }

    @Test
    public void httpGetSendsParamsInQuery() {
        // The value "x y&z" holds a space and an ampersand, so it comes back whole only if it was
        // encoded in the query.
        Map<String, Object> echo = echo(http.httpGet(BASE + "/get?", map("a", "1", "b", "x y&z")));
        assertEquals("GET", echo.get("method"));
        assertEquals(map("a", "1", "b", "x y&z"), echo.get("params"));
        // The request is expected to carry the base URL as its Referer header.
        assertEquals(BASE, echo.get("referer"));
    }

    @Test
    public void httpPostSendsFormWithoutEmptyValues() {
        // A reply far larger than a socket buffer: read only while the connection is open.
        String big = new String(new char[100000]).replace('\0', 'x');
        Map<String, Object> echo = echo(http.httpPost(BASE + "/post", map("a", big, "b", "")));
        assertEquals(map("a", big), echo.get("params"));

        // With a null cookie, the JSON text is expected to arrive as the form parameter jsonstr,
        // along with k set to the "app.key" setting.
        echo = echo(http.httpPost(BASE + "/post", "{\"x\":1}", (String) null));
        assertEquals(map("jsonstr", "{\"x\":1}", "k", ConfUtil.getConf("app.key")), echo.get("params"));
    }

    @Test
    public void httpPostHandsCallerReadableResponse() throws Exception {
        // This overload hands back the response itself, unread, so the test reads the entity and
        // must close it. The first argument is expected to arrive as the Cookie header.
        CloseableHttpResponse resp = http.httpPost(BASE + "/post", "sid=42", map("a", "1"));
        assertEquals(200, resp.getStatusLine().getStatusCode());
        assertEquals("sid=42", echo(EntityUtils.toString(resp.getEntity())).get("cookie"));
        resp.close();
    }

    @Test
    public void doPostGivesMapAndNullOnError() {
        // The third argument is expected to replace the configured key as k, and the map arrives
        // serialized as JSON in jsonstr.
        Map<String, Object> echo = http.doPost(BASE + "/do", map("user", "li"), "key1");
        assertEquals(map("jsonstr", "{\"user\":\"li\"}", "k", "key1"), echo.get("params"));
        // A 500 reply yields null rather than the echoed body.
        assertNull(http.doPost(BASE + "/status/500", "{}"));
    }

    @Test
    public void sendPostGivesBytes() {
        byte[] bytes = http.sendPost(BASE + "/send", "{}");
        // The server writes UTF-8, so the returned bytes decode back to the echo.
        assertEquals("/send", echo(new String(bytes, StandardCharsets.UTF_8)).get("path"));
    }

    @Test
    public void ssoPostAndCorePostReachTheirServices() {
        // Relative paths are expected to land under /sso and /core on the base host.
        assertEquals("/sso/login", http.ssoPost("/login", map("u", "li")).get("path"));
        assertEquals("/core/users", http.corePost("/users", map("u", "li")).get("path"));
    }

    @Test
    public void forwardRelaysRequestToSso() {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/login");
        req.addParameter("user", "li");
        // The mock request's path and parameters are expected to be relayed to sso, with the
        // parameters as JSON in jsonstr.
        Map<String, Object> echo = http.forward(req);
        assertEquals("/sso/login", echo.get("path"));
        assertEquals("{\"user\":\"li\"}", ((Map<?, ?>) echo.get("params")).get("jsonstr"));
    }

    @Test
    public void forwardToUrlRelaysJsonstrAndCookie() {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/any");
        req.addParameter("jsonstr", "{\"id\":7}");
        req.addHeader("Cookie", "sid=42");
        // The incoming jsonstr parameter and Cookie header are expected to pass through to the
        // given URL. The reply comes back as raw text.
        Map<String, Object> echo = echo(http.forward(req, BASE + "/relay"));
        assertEquals("sid=42", echo.get("cookie"));
        assertEquals("{\"id\":7}", ((Map<?, ?>) echo.get("params")).get("jsonstr"));
        // With the arguments in the other order, the reply comes back already parsed into a map.
        assertEquals("/relay", http.forward(BASE + "/relay", req).get("path"));
    }

    @Test
    public void digestJsonRequestNeedsRightCredentials() {
        String url = BASE + "/digest/config";
        String json =
            http.digestJsonRequest(StubServer.USER, StubServer.PASSWORD, url, "{\"v\":1}", "PUT");
        assertEquals("PUT", echo(json).get("method"));
        assertEquals("{\"v\":1}", echo(json).get("body"));
        // A wrong password yields null rather than the server's 401 reply.
        assertNull(http.digestJsonRequest(StubServer.USER, "wrong", url, "{}", "PUT"));
    }

    @Test
    public void digestDownloadWritesFile() throws Exception {
        // A temporary file, deleted when the JVM exits, receives the download.
        File file = File.createTempFile("download", ".json");
        file.deleteOnExit();
        String url = BASE + "/digest/f";
        assertTrue(http.digestDownload(StubServer.USER, StubServer.PASSWORD, url, file.getPath()));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals("/digest/f", echo(text).get("path"));

        // A refused download reports failure and leaves the file as it was.
        assertFalse(http.digestDownload(StubServer.USER, "wrong", url, file.getPath()));
        assertEquals(text, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void urlConnectReturnsReplyOrErrorText() {
        // The stand-in gzips when asked: the text must come back plain.
        Map<String, Object> echo = echo(http.urlConnect(BASE + "/conn?", map("a", "1")));
        assertEquals("GET", echo.get("method"));
        assertEquals(map("a", "1"), echo.get("params"));
        assertEquals("hello", echo(http.urlConnect(BASE + "/conn", "hello", "PUT")).get("body"));
        assertEquals("", http.urlConnect(BASE + "/conn", (String) null, "PUT"));
        // An error status still returns the reply text, here the echo of the 404 request.
        assertEquals("/status/404", echo(http.urlConnect(BASE + "/status/404", "x", "PUT")).get("path"));
    }
}
