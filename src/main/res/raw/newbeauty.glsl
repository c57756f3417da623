precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
// share of skin detail kept over the blur: 0 smooths fully
uniform highp float smoothparam;
// brightness curve exponent: below 1 whitens
uniform highp float hueparam;
// strength of the pink tint
uniform highp float rouparam;
// extra saturation
uniform highp float satparam;

const highp vec2 texelStep = vec2(0.002, 0.002);

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 blur = vec3(0.0);
    for (int i = -2; i <= 2; i++) {
        for (int j = -2; j <= 2; j++) {
            blur += texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texelStep).rgb;
        }
    }
    blur /= 25.0;
    vec3 rgb = blur + (color.rgb - blur) * smoothparam;
    rgb = pow(clamp(rgb, 0.0, 1.0), vec3(hueparam));
    rgb = mix(rgb, rgb * vec3(1.0, 0.85, 0.9) + vec3(0.1, 0.0, 0.05), rouparam);
    float grey = dot(rgb, vec3(0.299, 0.587, 0.114));
    rgb = mix(vec3(grey), rgb, 1.0 + satparam);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
