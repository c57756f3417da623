// Stand-in for the Kakao SDK's user profile reply (com.kakao.usermgmt.response.MeV2Response).
package com.kakao.usermgmt.response;

public class MeV2Response {
    private final long id;

    public MeV2Response(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
