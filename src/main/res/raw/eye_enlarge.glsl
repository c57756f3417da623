varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform highp float aspectRatio;
// the two eye centres
uniform highp vec2 center;
uniform highp vec2 newcenter;
uniform highp float radius;
uniform highp float scale;

highp vec2 enlarge(highp vec2 coord, highp vec2 eye) {
    highp vec2 delta = vec2(coord.x - eye.x, (coord.y - eye.y) * aspectRatio);
    highp float dist = length(delta);
    if (dist < radius) {
        highp float percent = 1.0 - ((radius - dist) / radius) * scale;
        coord = eye + (coord - eye) * percent * percent;
    }
    return coord;
}

void main() {
    highp vec2 coord = enlarge(textureCoordinate, center);
    coord = enlarge(coord, newcenter);
    gl_FragColor = texture2D(inputImageTexture, coord);
}
