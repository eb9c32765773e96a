// Stand-in for Fisica's FBody, the common part of FBox and FCircle: a body in pixels, y down, handed on to jbox2d.
package fisica;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.ContactEdge;

import processing.core.PApplet;
import processing.core.PImage;

public abstract class FBody {

	float
	_x,
	_y,
	_rotation,
	_restitution,
	_damping;

	boolean
	_static = false,
	_sensor = false,
	_rotatable = true,
	_grabbable = true,
	_stroke = true;

	Integer
	_fill = -1;

	PImage
	_image;

	Body
	_body;

	abstract Shape shape();

	abstract void drawShape(PApplet sketch);

	public void setPosition(float x, float y) {
		_x = x;
		_y = y;
		update();
	}

	public void setRotation(float rotation) {
		_rotation = rotation;
		update();
	}

	public void setStatic(boolean value) {
		_static = value;
		update();
	}

	public void setSensor(boolean value) {
		_sensor = value;
		update();
	}

	public void setRotatable(boolean value) {
		_rotatable = value;
		update();
	}

	public void setRestitution(float restitution) {
		_restitution = restitution;
		update();
	}

	public void setDamping(float damping) {
		_damping = damping;
		update();
	}

	public void setGrabbable(boolean value) {
		_grabbable = value;
	}

	public void setFill(float gray) {
		_fill = Fisica._sketch.color(gray);
	}

	public void setFill(float gray, float alpha) {
		_fill = Fisica._sketch.color(gray, alpha);
	}

	public void setFill(float red, float green, float blue) {
		_fill = Fisica._sketch.color(red, green, blue);
	}

	public void setNoFill() {
		_fill = null;
	}

	public void setNoStroke() {
		_stroke = false;
	}

	public void attachImage(PImage image) {
		_image = image;
	}

	public void addForce(float x, float y) {
		if ( _body != null )
			_body.applyForceToCenter(new Vec2(x / Fisica.SCALE, y / Fisica.SCALE));
	}

	public boolean isTouchingBody(FBody other) {
		for ( ContactEdge edge = _body == null ? null : _body.getContactList(); edge != null; edge = edge.next )
			if ( other != null && edge.other == other._body && edge.contact.isTouching() )
				return true;
		return false;
	}

	void add(World world) {
		_body = world.createBody(new BodyDef());
		_body.createFixture(shape(), 1);
		update();
	}

	void update() {
		if ( _body == null )
			return;
		_body.setTransform(new Vec2(_x / Fisica.SCALE, _y / Fisica.SCALE), _rotation);
		_body.setType(_static ? BodyType.STATIC : BodyType.DYNAMIC);
		_body.setFixedRotation(!_rotatable);
		_body.setLinearDamping(_damping);
		Fixture fixture = _body.getFixtureList();
		fixture.setSensor(_sensor);
		fixture.setRestitution(_restitution);
	}

	void sync() {
		_x = _body.getPosition().x * Fisica.SCALE;
		_y = _body.getPosition().y * Fisica.SCALE;
		_rotation = _body.getAngle();
	}

	boolean contains(float x, float y) {
		return _body.getFixtureList().testPoint(new Vec2(x / Fisica.SCALE, y / Fisica.SCALE));
	}

	void draw(PApplet sketch) {
		sketch.pushStyle();
		sketch.pushMatrix();
		sketch.translate(_x, _y);
		sketch.rotate(_rotation);
		if ( _image != null ) {
			sketch.imageMode(PApplet.CENTER);
			sketch.image(_image, 0, 0);
		} else {
			if ( _fill == null )
				sketch.noFill();
			else
				sketch.fill(_fill);
			if ( _stroke )
				sketch.stroke(0);
			else
				sketch.noStroke();
			drawShape(sketch);
		}
		sketch.popMatrix();
		sketch.popStyle();
	}
}
