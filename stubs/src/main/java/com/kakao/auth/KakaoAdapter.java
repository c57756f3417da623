// Stand-in for the Kakao SDK's adapter (com.kakao.auth.KakaoAdapter).
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract ISessionConfig getSessionConfig();

    public abstract IApplicationConfig getApplicationConfig();
}
