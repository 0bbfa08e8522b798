package com.norvaren.shaded.okhttp3;

import com.norvaren.shaded.okio.ByteString;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 仅用于 Basic 认证的凭证编码工具
 */
public final class Credentials {
    private Credentials() {
    }

    /**
     * 以指定用户名和密码返回 Basic 认证的 header 值；使用 Latin-1 编码。
     */
    public static String basic(String userName, String password) {
        // Latin-1 cannot represent characters outside its range; use the charset overload, for
        // example UTF-8, for such names or passwords.
        return basic(userName, password, StandardCharsets.ISO_8859_1);
    }

    /**
     * 以指定用户名和密码返回 Basic 认证的 header 值；使用指定字符集编码。
     */
    public static String basic(String userName, String password, Charset charset) {
        // The first ':' splits user from password, so a colon in userName is ambiguous; a null
        // part is written as "null".
        String usernameAndPassword = userName + ":" + password;
        String encoded = ByteString.encodeString(usernameAndPassword, charset).base64();
        return "Basic " + encoded;
    }
}
