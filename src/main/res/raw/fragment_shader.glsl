// Sphere fragment shader, one atlas page (up to 16 images).
precision mediump float;

uniform sampler2D texture;

varying vec2 vTexCoord;
varying float vPage;

void main()
{
    gl_FragColor = texture2D(texture, vTexCoord);
    // With at most 16 images every tile is on page 0; this branch is never taken, it only
    // keeps the tile index (normal.x) an active attribute so Sphere3D finds "normal".
    if (vPage > 0.5)
        gl_FragColor = vec4(1.0, 0.0, 1.0, 1.0);
}
