// Sphere fragment shader, three atlas pages (up to 48 images); page = floor(index / 16).
precision mediump float;

uniform sampler2D texture;
uniform sampler2D texture2;
uniform sampler2D texture3;

varying vec2 vTexCoord;
varying float vPage;

void main()
{
    if (vPage < 0.5)
        gl_FragColor = texture2D(texture, vTexCoord);
    else if (vPage < 1.5)
        gl_FragColor = texture2D(texture2, vTexCoord);
    else
        gl_FragColor = texture2D(texture3, vTexCoord);
}
