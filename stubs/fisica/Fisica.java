// Stand-in for the Fisica library's entry point: keeps the sketch that every FWorld draws on and follows.
package fisica;

import processing.core.PApplet;

public class Fisica {

	// pixels a jbox2d metre
	static final float
	SCALE = 20;

	static PApplet
	_sketch;

	public static void init(PApplet sketch) {
		_sketch = sketch;
	}
}
