// Stand-in for the Kakao SDK's approval type (com.kakao.auth.ApprovalType).
package com.kakao.auth;

public enum ApprovalType {
    INDIVIDUAL
}
