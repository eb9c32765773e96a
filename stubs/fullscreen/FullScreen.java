// Stand-in for the "fullscreen" library: enter() makes the sketch's OPENGL window fill its screen.
package fullscreen;

import com.jogamp.newt.opengl.GLWindow;

import processing.core.PApplet;

public class FullScreen {

	PApplet
	_sketch;

	public FullScreen(PApplet sketch) {
		_sketch = sketch;
	}

	public void enter() {
		GLWindow window = (GLWindow) _sketch.getSurface().getNative();
		// from setup()'s own thread this would stop the animation
		new Thread(() -> window.setFullscreen(true)).start();
	}
}
