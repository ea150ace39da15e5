// Picker vertex shader (GLSL ES 1.00): same attributes and uniform as vertex_shader.
// The tile index (normal.x) is passed on so the fragment shader can encode it in blue.
uniform mat4 modelViewProjectionMatrix;

attribute vec3 position;
attribute vec3 normal;
attribute vec2 textureCoord;

varying float vIndex;
varying vec2 vTexCoord;

void main()
{
    vIndex = normal.x;
    vTexCoord = textureCoord;
    gl_Position = modelViewProjectionMatrix * vec4(position, 1.0);
}
