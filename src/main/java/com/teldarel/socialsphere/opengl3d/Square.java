package com.teldarel.socialsphere.opengl3d;

/**
 * Full-screen background quad. The renderer only declares a field of this type (bgSquare) and
 * never builds or draws one, so the class has no members yet.
 */
public class Square
{
}
