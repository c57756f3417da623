package tv.welnenia.km3.activity;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Fills every frame with opaque red; nothing else is drawn.
 */
class MyGLRenderer implements GLSurfaceView.Renderer {

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // 배경 화면의 색을 정의 합니다.
    	gl.glClearColor(1.0f, 0.0f, 0.0f, 1.0f); 
    	
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // 뷰포트(viewport)를 화면 전체로 설정 합니다.
        gl.glViewport(0, 0, width, height);
    }

    public void onDrawFrame(GL10 gl) {
        // 지정된 배경 화면의 색으로 값을 클리어 합니다.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); 
    }
    
}
