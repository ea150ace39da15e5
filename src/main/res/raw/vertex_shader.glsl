// Sphere vertex shader (GLSL ES 1.00).
// Vertex layout from Sphere3D: position (xyz), normal (x = tile index as float, y/z = normal),
// textureCoord (uv inside one 1024x1024 atlas page of 4x4 tiles).
uniform mat4 modelViewProjectionMatrix;

attribute vec3 position;
attribute vec3 normal;
attribute vec2 textureCoord;

varying vec2 vTexCoord;
varying float vPage;

void main()
{
    vTexCoord = textureCoord;
    // 16 tiles per page: page = floor(index / 16)
    vPage = floor((normal.x + 0.5) / 16.0);
    gl_Position = modelViewProjectionMatrix * vec4(position, 1.0);
}
