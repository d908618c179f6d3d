/*
 * Sends outgoing HTTP requests for the application and returns their replies as text, bytes,
 * parsed maps or a downloaded file. Most calls go through Apache HttpClient: each builds a fresh
 * client, buffers the reply, closes the client, and hands the reply to doResponse, which keeps
 * only a 200 body before getString or getStream reads it. The doPost, sendPost, ssoPost, forward
 * and corePost helpers wrap a JSON string and an app key into the form fields jsonstr and k.
 * urlConnect takes a separate HttpURLConnection path, and digest* calls use a credentialed client.
 * The static header map, CONF and APP_KEY are shared by every call.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HttpService {
        
    private static Logger LOG = LoggerFactory.getLogger(HttpService.class);

    /**
     * These defaults are shared by every request from both the HttpClient and the
     * HttpURLConnection paths. Changing them affects all calls. Accept-Encoding names only the codings
     * that HttpClient decodes; setProperty asks for none, as HttpURLConnection decodes nothing.
     */
    private static Map<String, String> headers = new HashMap<String, String>();
    /**
     * No redirects and 120-second connect and socket timeouts. A 3xx reply therefore reaches
     * doResponse, which logs it and yields a null entity.
     */
    private static RequestConfig CONF;
    /**
     * While null, setParams(String, String) falls back to the app.key setting for the k field.
     */
    private static String APP_KEY;

    static {
        headers.put("Accept", "*/*");
        headers.put("Accept-Encoding", "gzip, deflate");
        headers.put("Accept-Language", "zh-CN, zh, en-US");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        headers.put("User-Agent", "Chrome/97.0.4692.71");
        // Applied only to the httpGet and httpPost requests. digestRequest and digestDownload run
        // with the client's own defaults.
        CONF = RequestConfig.custom().setRedirectsEnabled(false)
            .setConnectTimeout(120000).setSocketTimeout(120000)
            .build();
        APP_KEY = null;
    }
    
    /**
     * Returns the body text of a 200 reply, or null for any other status or a failed request.
     */
    public String httpGet(String url, Map<String, String> params) {
        
        CloseableHttpResponse resp = doHttpGet(url, params);
        return getString(doResponse(resp));
    }
    
    /**
     * Returns null when building or executing the request throws. Otherwise it returns the
     * response with its body already read into memory.
     */
    private CloseableHttpResponse doHttpGet(String url, Map<String, String> params) {
        
        CloseableHttpClient http = HttpClientBuilder.create().build();
        CloseableHttpResponse resp = null;
        try {
            // setUrl appends the query without adding a '?', so url must already end in '?' or
            // '&'.
            HttpGet httpGet = new HttpGet(setUrl(url, params));
            httpGet.setConfig(CONF);
            setHeaders(httpGet, url);
            resp = http.execute(httpGet);
            resp.setEntity(new BufferedHttpEntity(resp.getEntity()));
        } catch (Exception e) {
            LOG.error("-> doHttpGet...");
            e.printStackTrace();
        } finally {
            // The body was buffered, so the response stays readable after the client is closed.
            utils.close(http);
        }
        return resp;
    }
    
    /**
     * Wraps jsonStr and key into the jsonstr and k form fields. A null key resolves to APP_KEY or
     * the app.key setting.
     */
    public String httpPost(String url, String jsonStr, String key) {
    
        return httpPost(url, setParams(jsonStr, key));
    }
    
    public String httpPost(String url, Map<String, String> params) {
        
        // Passes no cookies, so only the shared and per-request headers are sent.
        CloseableHttpResponse resp = httpPost(url, null, params);
        return getString(doResponse(resp));
    }
    
    /**
     * Returns a buffered response that the caller should pass to doResponse, which closes it.
     * Returns null if the request fails.
     */
    public CloseableHttpResponse httpPost(String url, String cookies, Map<String, String> params) {
        
        CloseableHttpClient http = HttpClientBuilder.create().build();
        CloseableHttpResponse resp = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(CONF);
            if (cookies != null) {
                // Per-request header, so cookies are not shared with later requests
                httpPost.addHeader("Cookie", cookies);
            }
            setHeaders(httpPost, url);
            // Entries whose value utils.isEmpty flags are dropped. A k that resolved to null is
            // never sent.
            List<NameValuePair> nvpList = setParams(params);
            HttpEntity entity = new UrlEncodedFormEntity(nvpList, "UTF-8");
            httpPost.setEntity(entity);
            resp = http.execute(httpPost);
            resp.setEntity(new BufferedHttpEntity(resp.getEntity()));
        } catch (Exception e) {
            LOG.error("-> httpPost..." + e.getMessage());
            e.printStackTrace();
        } finally {
            utils.close(http);
        }
        return resp;
    }
    
    /**
     * Returns the entity only for status exactly 200. Any other code, including 204, is logged and
     * gives null, and the response is closed in both cases. The entity stays readable after the
     * close because every caller wrapped it in a BufferedHttpEntity first.
     */
    private HttpEntity doResponse(CloseableHttpResponse resp) {
        
        if (resp == null) {
            return null;
        }
        StatusLine sLine = resp.getStatusLine();

        HttpEntity entity = null;
        if (sLine.getStatusCode() == 200) {
            entity = resp.getEntity();
        } else {
            LOG.error("-> doResponse..." + sLine);
        }
        utils.close(resp);
        return entity;
    }
    
    /**
     * UTF-8 is used only when the reply's Content-Type names no charset. At most the first 200
     * characters go to the debug log. Null input or a read error gives null.
     */
    private String getString(HttpEntity entity) {
        
        String result = null;
        try {
            if (entity != null) {
                result = EntityUtils.toString(entity, "UTF-8");
                if (result.length() > 200) {
                    LOG.debug(result.substring(0, 200));
                } else {
                    LOG.debug(result);
                }
            }
        } catch (Exception e) {
            LOG.error("-> getResult...");
            e.printStackTrace();
        }
        return result;
    }
    
    private String setUrl(String url, Map<String, String> params) {
        
        if (params != null && params.size() > 0) {
            String args = "";
            for (Entry<String, String> e : params.entrySet()) {
                args += "&" + e.getKey() + "=" + Digest.urlEncode(e.getValue());
            }
            if (args.length() > 0) {
                // substring(1) drops the '&' written before the first pair.
                url += args.substring(1);
            }
        }
        return url;
    }
    
    /**
     * addHeader appends and never replaces, so Referer comes from app.core and Host from the first
     * element of utils.getHost(url). Both are set before the shared defaults.
     */
    private void setHeaders(HttpMessage msg, String url) {
        
        msg.addHeader("Referer", ConfUtil.getConf("app.core"));
        msg.addHeader("Host", utils.getHost(url)[0]);
        
        for (Entry<String, String> e : headers.entrySet()) {
            msg.addHeader(e.getKey(), e.getValue());
        }
    }
    
    private List<NameValuePair> setParams(Map<String, String> params)
        throws UnsupportedEncodingException {
        
        List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Entry<String, String> e : params.entrySet()) {
                String key = e.getKey();
                String val = e.getValue();
                if (!utils.isEmpty(val)) {
                    nvpList.add(new BasicNameValuePair(key, val));
                }
            }
        }
        return nvpList;
    }
    
    /**
     * The caller builds uriRequest, so it carries neither CONF nor the shared headers. Returns the
     * 200 body text, or null otherwise.
     */
    public String digestRequest(String userName, String password, 
        HttpUriRequest uriRequest) {
        
        CloseableHttpClient http = digestHttpClient(userName, password);
        CloseableHttpResponse resp = null;
        String result = null;
        try {
            resp = http.execute(uriRequest);
            resp.setEntity(new BufferedHttpEntity(resp.getEntity()));
            result = getString(doResponse(resp));
        } catch (Exception e) {
            LOG.error("-> digestRequest...");
            e.printStackTrace();
        } finally {
            utils.close(http);
        }
        return result;
    }
    
    /**
     * method must be exactly "POST", "GET", "PUT" or "DELETE", since setBuilder matches only those
     * upper-case names. The JSON body goes out as UTF-8 with a JSON content type.
     */
    public String digestJsonRequest(String userName, String password, String url, String json, String method) {
        
        LOG.info(json);
        StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType("application/json; charset=UTF-8");
        RequestBuilder builder = setBuilder(entity, method);
        HttpUriRequest request = builder.setUri(url).build();
        json = digestRequest(userName, password, request);
        LOG.info("-> digestJsonRequest..." +  json);
        return json;
    }
    
    /**
     * Returns true only after the whole body has been copied. Any exception during the copy
     * returns false, and the bytes written so far stay in the file.
     */
    public boolean digestDownload(String userName, String password,
        String url, String filePath) {
        
        CloseableHttpClient http = digestHttpClient(userName, password);
        CloseableHttpResponse resp = null;
        FileOutputStream fos = null;
        try {
            HttpGet request = new HttpGet(url);
            resp = http.execute(request);
            // Only a 200 reply is the file; any other leaves filePath as it was.
            if (resp.getStatusLine().getStatusCode() != 200) {
                LOG.error("-> digestDownload..." + resp.getStatusLine());
                return false;
            }
            HttpEntity entity = resp.getEntity();
            InputStream ins = entity.getContent();
            // Passing false to FileOutputStream truncates an existing file instead of appending to
            // it.
            fos = new FileOutputStream(filePath, false);
            int data = ins.read();
            while (data != -1) {
                fos.write(data);
                data = ins.read();
            }
            fos.close();
            // Reads any rest of the entity so the connection can be released before the finally
            // block closes the stream, client and response.
            EntityUtils.consume(entity);
            return true;
        } catch (Exception e) {
            LOG.error("-> digestDownload...");
            e.printStackTrace();
        } finally {
            utils.close(fos, http, resp);
        }
        return false;
    }
    
    private RequestBuilder setBuilder(HttpEntity entity, String method) {
        
        RequestBuilder request = null;
        if ("POST".equals(method)) {
            request = RequestBuilder.post();
        } else if ("GET".equals(method)) {
            request = RequestBuilder.get();
        } else if ("PUT".equals(method)) {
            request = RequestBuilder.put();
        } else if ("DELETE".equals(method)) {
            request = RequestBuilder.delete();
        }
        return request.setEntity(entity);
    }
    
    /**
     * AuthScope.ANY lets HttpClient answer a 401 challenge from any host or realm with these
     * credentials, in whatever supported scheme the server asks for, such as Digest.
     */
    private CloseableHttpClient digestHttpClient(String user, String pass) {

        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pass);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(AuthScope.ANY, creds);
        
        HttpClientBuilder http = HttpClientBuilder.create();
        http.setDefaultCredentialsProvider(credsProvider);
        return http.build();
    }
    
    public String urlConnect(String url, Map<String, String> params) {
        
        // The body is empty, so nothing is written and the request stays a GET.
        return urlConnect(setUrl(url, params), "".getBytes(), "GET");
    }
    
    /**
     * A null body sends nothing and returns "". Otherwise the body is encoded with Const.CHARSET.
     */
    public String urlConnect(String url, String body, String method) {
        
        String result = "";
        if (body != null) {
            result = urlConnect(url, body.getBytes(Const.CHARSET), method);
        }
        return result;
    }
    
    /**
     * Returns the body for 200 or 204 and the error-stream text for any other status. If an
     * exception occurs first, it returns "".
     */
    public String urlConnect(String url, byte[] bytes, String method) {
        
        String result = "";
        HttpURLConnection conn = null;
        try {
            LOG.debug("-> urlConnect..." + url);
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            setProperty(conn).setRequestMethod(method);
            // Writing a body turns a GET into a POST, so an empty one is not written.
            if (bytes.length > 0) {
                conn.getOutputStream().write(bytes);
            }
            
            // The first getResponseCode call sends the request and reads the status line. A 204
            // yields "" because there are no body lines to read.
            if (conn.getResponseCode() == 200 || conn.getResponseCode() == 204) {
                result = respAsString(conn.getInputStream());
            } else {
                result = respAsString(conn.getErrorStream());
                LOG.error("-> urlConnect..." + result);
            }
        } catch (Exception e) {
            LOG.error("-> urlConnect...");
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns the same connection so urlConnect can chain setRequestMethod onto it.
     */
    private HttpURLConnection setProperty(HttpURLConnection conn) {
        
        conn.setConnectTimeout(120000);
        conn.setReadTimeout(120000);
        conn.setUseCaches(false);
        // setDoOutput(true) is required before getOutputStream, which urlConnect calls for a body.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        
        for (Entry<String, String> e : headers.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        // setRequestProperty replaces the value set in the loop above, so this line must stay
        // after it.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }
    
    /**
     * Lines are joined with no separator, so "a\nb" becomes "ab". On an IOException, whatever was
     * read so far is returned.
     */
    private String respAsString(InputStream stream) {
        
        StringBuilder strBuf = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                strBuf.append(line);
            }
        } catch (IOException e) {
            LOG.error("-> respAsString..." + e.getMessage());
        } finally {
            utils.close(reader);
        }
        return strBuf.toString();
    }

    public <T> Map<String, T> doPost(String url, Map<?, ?> params, String key) {
        
        // utils.obj2Str turns params into the string sent as the jsonstr field.
        return doPost(url, utils.obj2Str(params), key);
    }
    
    public <T> Map<String, T> doPost(String url, Map<?, ?> params) {
        
        return doPost(url, utils.obj2Str(params), null);
    }
    
    public <T> Map<String, T> doPost(String url, String jsonStr) {
        
        return doPost(url, jsonStr, null);
    }
    
    /**
     * 通过jsonStr返回Map
     * */
    public <T> Map<String, T> doPost(String url, String jsonStr, String key) {
        
        // Posts jsonstr and k as a form, then hands the 200 body text, or null, to utils.json2Map.
        LOG.info("-> doPost..." + url);
        Map<String, String> params = setParams(jsonStr, key);
        CloseableHttpResponse resp = httpPost(url, null, params);
        String result = getString(doResponse(resp));
        return utils.json2Map(result);
    }
    
    /**
     * Key order of precedence is the explicit key, then APP_KEY, then the app.key setting. For
     * example, ("{}", null) with APP_KEY null gives {jsonstr: "{}", k: the app.key value}. A null
     * jsonStr leaves only k.
     */
    private Map<String, String> setParams(String jsonStr, String key) {
        
        Map<String, String> params = new HashMap<String, String>();
        if (jsonStr != null) {
            params.put("jsonstr", jsonStr);
        }
        if (key == null) {
            key = APP_KEY == null ? ConfUtil.getConf("app.key") : APP_KEY;
        }
        params.put("k", key);
        return params;
    }
    
    public byte[] sendPost(String url, Map<?, ?> params, String key) {
        
        return sendPost(url, utils.obj2Str(params), key);
    }
    
    public byte[] sendPost(String url, Map<?, ?> params) {
        
        return sendPost(url, utils.obj2Str(params), null);
    }
    
    public byte[] sendPost(String url, String jsonStr) {
        
        return sendPost(url, jsonStr, null);
    }
    
    /**
     * 通过jsonStr返回byte[]
     * */
    public byte[] sendPost(String url, String jsonStr, String key) {
        
        // Same request as doPost, but it returns the raw 200 body bytes, or null for any other
        // outcome.
        LOG.info("-> sendPost..." + url);
        Map<String, String> params = setParams(jsonStr, key);
        CloseableHttpResponse resp = httpPost(url, null, params);
        return getStream(doResponse(resp));
    }
    
    private byte[] getStream(HttpEntity entity) {
        
        byte[] bytes = null;
        try {
            if (entity != null) {
                bytes = EntityUtils.toByteArray(entity);
            }
        } catch (Exception e) {
            LOG.error("-> getStream...");
            e.printStackTrace();
        }
        return bytes;
    }
    
    /**
     * Spring field injection replaces the initial instance once the bean is wired. The initializer
     * covers instances created with new.
     */
    @Autowired
    private UtilsService utils = new UtilsService();
    
    public <T> Map<String, T> ssoPost(String ws, Map<?, ?> params) {
        
        return ssoPost(ws, utils.obj2Str(params));
    }
    
    /**
     * The target is the sso.url setting with ws appended, and the key resolves as in
     * setParams(String, String).
     */
    public <T> Map<String, T> ssoPost(String ws, String jsonStr) {
        
        String url = ConfUtil.getConf("sso.url");
        return doPost(url + ws, jsonStr);
    }
    
    /**
     * Relays the incoming request's path, from utils.getRequestURI, and its parameters, from
     * utils.jsonParams, to the same path on the SSO server.
     */
    public <T> Map<String, T> forward(HttpServletRequest req) {
        
        String ws = utils.getRequestURI(req);
        return ssoPost(ws, utils.jsonParams(req));
    }
    
    /**
     * Only the incoming jsonstr parameter and Cookie header are relayed. Any k sent by the caller
     * is replaced with APP_KEY or the app.key setting.
     */
    public String forward(HttpServletRequest req, String url) {
        
        String jsonStr = req.getParameter("jsonstr");
        Map<String, String> params = setParams(jsonStr, null);
        String cookies = req.getHeader("Cookie");
        CloseableHttpResponse resp = httpPost(url, cookies, params);
        return getString(doResponse(resp));
    }
    
    /**
     * The argument order, url before req, is what distinguishes this overload from the one
     * returning the raw text.
     */
    public <T> Map<String, T> forward(String url, HttpServletRequest req) {
        
        return utils.json2Map(forward(req, url));
    }
    
    /**
     * The target URL is the app.core and app.main settings joined in that order, followed by ws.
     */
    public <T> Map<String, T> corePost(String ws, Map<?, ?> params) {
        
        String main = ConfUtil.getConf("app.core") + ConfUtil.getConf("app.main");
        return doPost(main + ws, params);
    }
}
