/*
 * Encodes text for URLs in the charset held by Const.
 */
package cn.ps1.aolai.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Digest {

    /** URL-encodes a query value as UTF-8. */
    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, Const.CHARSET.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset, so this cannot happen in practice; it is rethrown
            // unchecked so callers need not catch it.
            throw new IllegalStateException(e);
        }
    }
}
