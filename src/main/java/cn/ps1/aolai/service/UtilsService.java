package cn.ps1.aolai.service;

import java.io.Closeable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.google.gson.Gson;

@Service
public class UtilsService {

    private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);

    private static final Gson GSON = new Gson();

    /** Closes each of the given objects that is not null. */
    public void close(Closeable... objs) {
        for (Closeable obj : objs) {
            try {
                if (obj != null) {
                    obj.close();
                }
            } catch (Exception e) {
                LOG.error("-> close..." + e.getMessage());
            }
        }
    }

    /** The url's host and, where it names one, its port. */
    public String[] getHost(String url) {
        return URI.create(url).getAuthority().split(":");
    }

    public boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public String obj2Str(Map<?, ?> map) {
        return GSON.toJson(map);
    }

    /** A JSON object's text as a Map, null for null. */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> json2Map(String json) {
        return GSON.fromJson(json, Map.class);
    }

    public String getRequestURI(HttpServletRequest req) {
        return req.getRequestURI();
    }

    /** The request's parameters, name to (first) value, as JSON text. */
    public String jsonParams(HttpServletRequest req) {
        Map<String, String> params = new HashMap<String, String>();
        for (Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            params.put(e.getKey(), e.getValue()[0]);
        }
        return obj2Str(params);
    }
}
