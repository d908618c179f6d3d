package cn.ps1.aolai.stub;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

import com.google.gson.GsonBuilder;

import cn.ps1.aolai.utils.ConfUtil;

/**
 * A stand-in for the remote services that HttpService calls (sso, core, a digest-protected
 * device), which can't be had here. It binds to 127.0.0.1 on the port of the "app.core" setting
 * and answers every request with JSON computed from it: method, path, query, parameters, the raw
 * body of a body that is not a form, and the Cookie, Host and Referer headers. Paths under
 * /digest/ ask for digest credentials (USER, PASSWORD); /status/NNN answers with status NNN. Like
 * most servers, it gzips a reply when the request's Accept-Encoding allows it.
 */
public class StubServer extends AbstractHandler {

    public static final String USER = "device";
    public static final String PASSWORD = "device-pass";

    public static void main(String[] args) throws Exception {
        startStub().join();
    }

    public static Server startStub() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(URI.create(ConfUtil.getConf("app.core")).getPort());
        server.addConnector(connector);

        UserStore users = new UserStore();
        users.addUser(USER, Credential.getCredential(PASSWORD), new String[] { "user" });
        HashLoginService login = new HashLoginService("device");
        login.setUserStore(users);
        Constraint constraint = new Constraint(Constraint.__DIGEST_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/digest/*");
        mapping.setConstraint(constraint);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new DigestAuthenticator());
        security.setLoginService(login);
        security.addConstraintMapping(mapping);
        security.setHandler(new StubServer());

        GzipHandler gzip = new GzipHandler();
        gzip.setIncludedMethods("GET", "POST", "PUT");
        gzip.setHandler(security);
        server.setHandler(gzip);
        server.start();
        return server;
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest req,
        HttpServletResponse resp) throws IOException {

        Map<String, Object> echo = new LinkedHashMap<String, Object>();
        echo.put("method", req.getMethod());
        echo.put("path", req.getRequestURI());
        echo.put("query", req.getQueryString());
        String type = req.getContentType();
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
            echo.put("body", IO.toString(req.getInputStream(), StandardCharsets.UTF_8));
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            params.put(e.getKey(), e.getValue()[0]);
        }
        echo.put("params", params);
        echo.put("cookie", req.getHeader("Cookie"));
        echo.put("host", req.getHeader("Host"));
        echo.put("referer", req.getHeader("Referer"));

        if (target.startsWith("/status/")) {
            resp.setStatus(Integer.parseInt(target.substring("/status/".length())));
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(new GsonBuilder().disableHtmlEscaping().create().toJson(echo));
        base.setHandled(true);
    }
}
