// Stand-in for Processing 1.x's XMLElement: the members Fall calls, handed on to processing.data.XML.
package processing.xml;

import processing.core.PApplet;
import processing.data.XML;

public class XMLElement {

	PApplet
	_sketch;

	XML
	_xml;

	public XMLElement(PApplet sketch, String file) {
		_sketch = sketch;
		try {
			_xml = new XML(sketch.sketchFile(file));
		} catch (Exception e) {
			throw new RuntimeException(file, e);
		}
		_xml.trim();
	}

	public XMLElement(String name) {
		_xml = new XML(name);
	}

	XMLElement(XML xml) {
		_xml = xml;
	}

	public XMLElement getChild(int index) {
		return new XMLElement(_xml.getChild(index));
	}

	public int getChildCount() {
		return _xml.getChildCount();
	}

	public String getName() {
		return _xml.getName();
	}

	public String getString(String name) {
		return _xml.getString(name);
	}

	public int getInt(String name) {
		return _xml.getInt(name);
	}

	public void setString(String name, String value) {
		_xml.setString(name, value);
	}

	public void setInt(String name, int value) {
		_xml.setInt(name, value);
	}

	public void addChild(XMLElement child) {
		_xml.addChild(child._xml);
	}

	public void removeChild(int index) {
		_xml.removeChild(_xml.getChild(index));
	}

	public void save(String file) {
		_xml.save(_sketch.sketchFile(file));
	}
}
