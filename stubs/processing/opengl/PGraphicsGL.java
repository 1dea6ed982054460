// Stand-in for Processing's OpenGL renderer, which no served package holds: setup() asks size()
// for it by name, and it draws with Processing's Java2D renderer, adding nothing.
package processing.opengl;

import processing.core.PGraphicsJava2D;

public class PGraphicsGL extends PGraphicsJava2D {
}
