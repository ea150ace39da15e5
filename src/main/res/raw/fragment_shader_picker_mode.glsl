// Picker fragment shader: the renderer reads one pixel with glReadPixels; a hit has red and
// green non-zero and the blue byte equal to the tile index (index / 255).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying float vIndex;
varying vec2 vTexCoord;

void main()
{
    float index = floor(vIndex + 0.5);
    // red stays in [0.25, 0.75): non-zero, and keeps textureCoord an active attribute
    float red = 0.25 + 0.5 * fract(abs(vTexCoord.x));
    gl_FragColor = vec4(red, 1.0, index / 255.0, 1.0);
}
