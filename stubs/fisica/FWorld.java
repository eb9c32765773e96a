// Stand-in for Fisica's FWorld: a jbox2d world stepped at 60 steps a second, drawn on the sketch,
// calling the sketch's contactStarted(FContact) and letting the left mouse drag grabbable bodies.
package fisica;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class FWorld implements ContactListener {

	World
	_world = new World(new Vec2(0, 0));

	ArrayList<FBody>
	_bodies = new ArrayList<FBody>();

	FBody
	_grabbed;

	float
	_grabX,
	_grabY;

	Method
	_contactStarted;

	public FWorld() {
		_world.setContactListener(this);
		Fisica._sketch.registerMethod("mouseEvent", this);
		try {
			_contactStarted = Fisica._sketch.getClass().getMethod("contactStarted", FContact.class);
		} catch (NoSuchMethodException e) {
		}
	}

	public void setGravity(float x, float y) {
		_world.setGravity(new Vec2(x / Fisica.SCALE, y / Fisica.SCALE));
	}

	public void add(FBody body) {
		body.add(_world);
		_bodies.add(body);
	}

	public void remove(FBody body) {
		if ( _bodies.remove(body) ) {
			_world.destroyBody(body._body);
			body._body = null;
		}
	}

	public void step() {
		_world.step(1 / 60f, 8, 3);
		for ( FBody body : _bodies )
			body.sync();
	}

	public void draw() {
		for ( FBody body : _bodies )
			body.draw(Fisica._sketch);
	}

	/**
	 * Dragging moves the grabbed body straight to the mouse with setPosition, unlike Fisica, which
	 * pulls it there with a mouse joint.
	 */
	public void mouseEvent(MouseEvent event) {
		float x = event.getX(), y = event.getY();
		if ( event.getAction() == MouseEvent.PRESS && event.getButton() == PApplet.LEFT ) {
			for ( FBody body : _bodies )
				if ( body._grabbable && body.contains(x, y) )
					_grabbed = body;
			if ( _grabbed != null ) {
				_grabX = x - _grabbed._x;
				_grabY = y - _grabbed._y;
			}
		} else if ( event.getAction() == MouseEvent.DRAG && _grabbed != null )
			_grabbed.setPosition(x - _grabX, y - _grabY);
		else if ( event.getAction() == MouseEvent.RELEASE )
			_grabbed = null;
	}

	public void beginContact(Contact contact) {
		try {
			if ( _contactStarted != null )
				_contactStarted.invoke(Fisica._sketch, new FContact());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void endContact(Contact contact) {
	}

	public void preSolve(Contact contact, Manifold manifold) {
	}

	public void postSolve(Contact contact, ContactImpulse impulse) {
	}
}
