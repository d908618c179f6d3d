/*
 * Builds a Spring context over the service package and takes its HttpService. It then makes three
 * calls against the base URL of the "app.core" setting: a GET with a query map, a POST of a user
 * map, and a digest-authenticated PUT of JSON text. Each reply is printed.
 */
package cn.ps1.aolai;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.ps1.aolai.service.HttpService;
import cn.ps1.aolai.stub.StubServer;
import cn.ps1.aolai.utils.ConfUtil;

/** The README's example: run it while the stand-in server of stubs/ is running. */
public class Example {

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext("cn.ps1.aolai.service");
        HttpService http = context.getBean(HttpService.class);
        String base = ConfUtil.getConf("app.core");

        Map<String, String> query = new HashMap<String, String>();
        query.put("city", "Hangzhou");
        System.out.println("httpGet: " + http.httpGet(base + "/weather?", query));

        Map<String, Object> user = new HashMap<String, Object>();
        user.put("name", "Li Lei");
        System.out.println("doPost: " + http.doPost(base + "/users", user));

        // Passes StubServer's own user and password, so the digest challenge on /digest/ paths
        // succeeds.
        System.out.println("digestJsonRequest: " + http.digestJsonRequest(StubServer.USER,
            StubServer.PASSWORD, base + "/digest/config", "{\"volume\":7}", "PUT"));
        // Closing the context releases the beans it created.
        context.close();
    }
}
