precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
// 0 leaves the image as it is, 1 gives the full edge-preserving smoothing
uniform highp float level;

// the step between samples, two texels of the input
uniform highp vec2 texelStep;

void main() {
    vec4 centre = texture2D(inputImageTexture, textureCoordinate);
    vec3 sum = centre.rgb;
    float weights = 1.0;
    for (int i = -2; i <= 2; i++) {
        for (int j = -2; j <= 2; j++) {
            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texelStep).rgb;
            // neighbours that differ much (edges) count less
            float w = 1.0 - min(distance(c, centre.rgb) * 4.0, 1.0);
            sum += c * w;
            weights += w;
        }
    }
    vec3 smoothed = sum / weights;
    gl_FragColor = vec4(mix(centre.rgb, smoothed, clamp(level, 0.0, 1.0)), centre.a);
}
