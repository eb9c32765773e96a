// Stand-in for Fisica's FCircle: a round body, its diameter in pixels.
package fisica;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.Shape;

import processing.core.PApplet;

public class FCircle extends FBody {

	float
	_diameter;

	public FCircle(float diameter) {
		_diameter = diameter;
	}

	Shape shape() {
		CircleShape shape = new CircleShape();
		shape.m_radius = _diameter / 2 / Fisica.SCALE;
		return shape;
	}

	void drawShape(PApplet sketch) {
		sketch.ellipse(0, 0, _diameter, _diameter);
	}
}
