// Stand-in for Fisica's FBox: a rectangle body, width and height in pixels.
package fisica;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;

import processing.core.PApplet;

public class FBox extends FBody {

	float
	_width,
	_height;

	public FBox(float width, float height) {
		_width = width;
		_height = height;
	}

	Shape shape() {
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(_width / 2 / Fisica.SCALE, _height / 2 / Fisica.SCALE);
		return shape;
	}

	void drawShape(PApplet sketch) {
		sketch.rectMode(PApplet.CENTER);
		sketch.rect(0, 0, _width, _height);
	}
}
