/*
 * Copies resultStatus straight from the map and pulls result_code and auth_code out of the
 * "&"-joined "result" string. A field stays null when the map, that string or its key is absent.
 */
package com.sybeto.unityplugin;

import java.util.Map;

/**
 * The map that AuthTask.authV2 returns. Its "result" is "key=value" pairs joined by "&", among
 * them result_code and auth_code; removeBrackets drops the quotes around each value.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            // The limit of 2 keeps any later "=" inside the value. A pair with no "=" gets an
            // empty value. Quotes are stripped only from a value of two or more characters that
            // starts and ends with one, so auth_code="A1" gives A1.
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? keyValue[1] : "";
            if (removeBrackets && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (keyValue[0].equals("result_code")) {
                resultCode = value;
            } else if (keyValue[0].equals("auth_code")) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
