// Stand-in for the Kakao SDK's entry point (com.kakao.auth.KakaoSDK): keeps the adapter.
package com.kakao.auth;

public final class KakaoSDK {
    private static KakaoAdapter adapter;

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }

    static KakaoAdapter getAdapter() {
        return adapter;
    }
}
