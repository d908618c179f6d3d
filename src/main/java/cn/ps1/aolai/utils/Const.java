/*
 * Holds UTF-8 as the charset that encoding helpers such as Digest share.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Const {

    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
