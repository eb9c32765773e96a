/*
 * Drives the Fall sketch without a window through its key handler, posted mouse events and direct
 * draw() calls, then checks its stage, level data, drawn pixels and stored highscores. setUp
 * copies the data folder into a temporary sketch folder and points user.dir at it, so the sketch's
 * relative paths resolve to that copy. It then builds by hand the graphics, physics, sound, fonts
 * and images the tests rely on. The helpers key, enter, start, mouse, drag and frames are the only
 * inputs the tests give the sketch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ddf.minim.Minim;
import fisica.Fisica;
import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

public class FallTest {

	/**
	 * Exact ARGB value a pixel must have to be counted as leaf in windPushesTheLeafItsWay.
	 */
	static final int
	LEAF = 0xffa0ff00;

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	Fall
	_fall;

	// what setup() does besides the window, on a copy of data/ in a sketch folder of its own
	@Before
	public void setUp() throws Exception {
		Path data = Paths.get("data"), sketch = _folder.getRoot().toPath();
		// Files.walk visits each directory before its contents, so every copy's parent directory
		// already exists when a file is copied.
		try ( Stream<Path> files = Files.walk(data) ) {
			// The cast lets a for-each loop run over the stream.
			for ( Path file : (Iterable<Path>) files::iterator )
				Files.copy(file, sketch.resolve(file.toString()));
		}
		System.setProperty("user.dir", sketch.toString());
		_fall = new Fall();
		// Called only after user.dir is set, so the sketch path it settles on is the temporary
		// folder.
		_fall.sketchPath();
		_fall.g = new PGraphicsJava2D();
		_fall.g.setParent(_fall);
		_fall.g.setSize(1500, 900);
		_fall.g.beginDraw();
		// Must come before anything creates an FWorld, whose constructor reads the sketch from
		// Fisica.
		Fisica.init(_fall);
		_fall.minim = new Minim(_fall);
		_fall._soundBall = _fall.minim.loadSample("sounds/tick.wav");
		_fall.FONT_SMALL = _fall.loadFont("text20.vlw");
		_fall.FONT_BIG = _fall.loadFont("text50.vlw");
		_fall.BACKGROUND_MENU = _fall.loadImage("data/images/bg_menu.jpg");
		_fall.LOGO_BIG = _fall.loadImage("data/images/logo_big.png");
		_fall.LOGO_SMALL = _fall.loadImage("data/images/logo_small.png");
	}

	/**
	 * Sets keyCode and key before calling keyPressed, as Processing does; coded keys such as SHIFT
	 * pass PApplet.CODED as key.
	 */
	void key(int keyCode, int key) {
		_fall.keyCode = keyCode;
		_fall.key = (char) key;
		_fall.keyPressed();
	}

	void enter() {
		key(PApplet.ENTER, PApplet.ENTER);
	}

	void start(int level) {
		_fall.loadLevel(level);
		enter();
	}

	void mouse(int action, int x, int y) {
		// With looping off, postEvent handles the event at once rather than queuing it for a frame
		// that never comes here.
		_fall.noLoop();
		_fall.postEvent(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
	}

	void drag(int x, int y, int toX, int toY) {
		mouse(MouseEvent.PRESS, x, y);
		mouse(MouseEvent.DRAG, toX, toY);
		mouse(MouseEvent.RELEASE, toX, toY);
	}

	void frames(int count) {
		// Stops early once the stage leaves STAGE_LEVEL, so frames(300) may draw fewer than 300
		// frames.
		for ( int i = 0; i < count && _fall._stage == Fall.STAGE_LEVEL; i++ )
			_fall.draw();
	}

	Fall.HighscoreList highscores(int level) {
		// A new list for each call reads the level's score file, so assertions see what was stored
		// there.
		return _fall.new HighscoreList(_fall, "data/levels/level_" + level + "_scores.xml");
	}

	@Test
	public void theNameTakesTypedKeysAndLosesOneToBackspace() {
		enter();
		assertEquals(Fall.STAGE_NAME, _fall._stage);
		// Trace: SHIFT adds nothing, then "A", then "Ab", and backspace gives "A"; two more
		// backspaces give "" and then leave it "".
		key(PApplet.SHIFT, PApplet.CODED);
		key('A', 'A');
		key('B', 'b');
		key(PApplet.BACKSPACE, PApplet.BACKSPACE);
		assertEquals("A", _fall._username);
		key(PApplet.BACKSPACE, PApplet.BACKSPACE);
		key(PApplet.BACKSPACE, PApplet.BACKSPACE);
		assertEquals("", _fall._username);
	}

	@Test
	public void aLevelIsLoadedFromItsFileWithOnlyTheColouredObstaclesMovable() {
		enter();
		// Choosing the level between the two enters makes the second one load level 2.
		_fall._levelNumber = 2;
		enter();
		assertEquals(Fall.STAGE_LOADER, _fall._stage);
		assertEquals("Stepping Stones", _fall._level._levelName);
		assertEquals(new PVector(1200, 80), _fall._level._ballManager._dropPosition);
		assertEquals(new PVector(140, 700), _fall._level._binManager._binPosition);
		enter();
		_fall.draw();
		// Colours sampled before the drags: the grey obstacle must stay put and the coloured one
		// must follow the mouse.
		int grey = _fall.g.get(850, 550), coloured = _fall.g.get(1400, 400);
		drag(850, 550, 850, 150);
		drag(1400, 400, 1180, 300);
		_fall.draw();
		assertEquals(grey, _fall.g.get(850, 550));
		assertNotEquals(grey, _fall.g.get(850, 150));
		assertEquals(coloured, _fall.g.get(1180, 300));
		assertNotEquals(coloured, _fall.g.get(1400, 400));
	}

	@Test
	public void leavesDropAndAreCountedAndOneOnTheMovedRampLandsInTheBin() {
		start(1);
		drag(1100, 200, 500, 400);
		key(' ', ' ');
		assertEquals(1, _fall._level._ballManager._droppings);
		mouse(MouseEvent.PRESS, 1400, 100);
		frames(300);
		assertEquals(Fall.STAGE_LEVEL, _fall._stage);
		key(' ', ' ');
		frames(300);
		assertEquals(Fall.STAGE_END, _fall._stage);
		assertEquals(2, _fall._level._ballManager._droppings);
	}

	@Test
	public void windPushesTheLeafItsWay() {
		start(3);
		drag(1200, 300, 200, 200);
		key(' ', ' ');
		frames(20);
		_fall.g.loadPixels();
		float x = 0, count = 0;
		for ( int i = 0; i < _fall.g.pixels.length; i++ )
			if ( _fall.g.pixels[i] == LEAF ) {
				x += i % 1500;
				count++;
			}
		assertTrue(x / count > 250);
	}

	@Test
	public void theEndScreenSavesTheScoreAndListsTheBestFive() {
		Fall.HighscoreList list = highscores(1);
		for ( int score : new int[] { 100, 9800, 200, 300, 400, 500 } )
			list.addScore("Bob", score);
		_fall._username = "Anna";
		start(1);
		key(' ', ' ');
		key(' ', ' ');
		key(PApplet.ALT, PApplet.CODED);
		_fall.draw();
		// Example: with _timeLevelFinish at 5000, the score is 10000 − 50 − 400 = 9550, 200 taken
		// off for each of the two droppings.
		int score = 10000 - _fall._timeLevelFinish / 100 - 2 * 200;
		// Bob's 100 and 200 fall outside the best five.
		assertEquals("Bob: 9800\nAnna: " + score + "\nBob: 500\nBob: 400\nBob: 300\n", highscores(1).computeTop(5));
	}

	@Test
	public void enterAfterALevelLoadsTheNextAndAfterTheEighthTheMenu() {
		start(1);
		key(PApplet.ALT, PApplet.CODED);
		enter();
		assertEquals(Fall.STAGE_LOADER, _fall._stage);
		assertEquals(2, _fall._levelNumber);
		assertEquals("Stepping Stones", _fall._level._levelName);
		start(8);
		key(PApplet.ALT, PApplet.CODED);
		enter();
		assertEquals(Fall.STAGE_MENU, _fall._stage);
		assertEquals(1, _fall._levelNumber);
	}

	@Test
	public void altEndsTheRunningLevelAtOnce() {
		key(PApplet.ALT, PApplet.CODED);
		assertEquals(Fall.STAGE_MENU, _fall._stage);
		start(1);
		key(' ', ' ');
		frames(5);
		key(PApplet.ALT, PApplet.CODED);
		assertEquals(Fall.STAGE_END, _fall._stage);
		_fall.draw();
		// The end screen's pixel at (700, 150) must equal the small logo's top-left pixel.
		assertEquals(_fall.LOGO_SMALL.get(0, 0), _fall.g.get(700, 150));
	}

	@Test
	public void ctrlClearsTheHighscoresOfAllEightLevels() {
		// One score per level, so an empty computeTop shows that each level was cleared.
		for ( int level = 1; level <= 8; level++ )
			highscores(level).addScore("Anna", level);
		key(PApplet.CONTROL, PApplet.CODED);
		for ( int level = 1; level <= 8; level++ )
			assertEquals("", highscores(level).computeTop(5));
	}

	@Test
	public void timesOverAMinuteShowMinutesAndSeconds() {
		assertEquals("59", _fall.formatTime(59));
		// 125 seconds are 2 minutes and 5 seconds, written with a dot and the seconds not padded
		// to two digits.
		assertEquals("2.5", _fall.formatTime(125));
	}
}
