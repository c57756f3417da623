// Stand-in for the Kakao SDK's login type (com.kakao.auth.AuthType).
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK,
    KAKAO_LOGIN_ALL
}
