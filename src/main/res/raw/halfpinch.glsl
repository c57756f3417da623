varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform highp float aspectRatio;
// below 1 narrows the face towards the line through the nose
uniform highp float thinparam;
uniform highp vec2 nosepoint;
uniform highp float radius;

void main() {
    highp vec2 coord = textureCoordinate;
    highp vec2 delta = vec2(coord.x - nosepoint.x, (coord.y - nosepoint.y) * aspectRatio);
    highp float dist = length(delta);
    if (radius > 0.0 && dist < radius) {
        highp float weight = 1.0 - dist / radius;
        highp float factor = mix(1.0, thinparam, weight * weight);
        coord.x = nosepoint.x + (coord.x - nosepoint.x) / factor;
    }
    gl_FragColor = texture2D(inputImageTexture, coord);
}
