// Sphere fragment shader, two atlas pages (up to 32 images); page = floor(index / 16).
precision mediump float;

uniform sampler2D texture;
uniform sampler2D texture2;

varying vec2 vTexCoord;
varying float vPage;

void main()
{
    if (vPage < 0.5)
        gl_FragColor = texture2D(texture, vTexCoord);
    else
        gl_FragColor = texture2D(texture2, vTexCoord);
}
