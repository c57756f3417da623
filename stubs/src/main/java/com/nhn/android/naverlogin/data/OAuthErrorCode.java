// Stand-in for the Naver login SDK's error codes (com.nhn.android.naverlogin.data.OAuthErrorCode).
package com.nhn.android.naverlogin.data;

/**
 * Holds three error codes, each a code string and a description.
 */
public enum OAuthErrorCode {
    NONE("none", ""),
    CLIENT_ERROR_NO_CLIENTID("no_clientid", "client id is empty"),
    CLIENT_ERROR_NO_CLIENTSECRET("no_clientsecret", "client secret is empty");

    private final String code;
    private final String desc;

    OAuthErrorCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
