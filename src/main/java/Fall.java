/*
 * Runs a physics puzzle game as a Processing sketch in which the player arranges obstacles so that
 * a dropped ball lands in a bin, over up to eight levels read from XML. draw() branches on _stage,
 * and keyPressed() moves the stage along: menu, name entry, level loader, playing, end screen,
 * then the next level or back to the menu. Each Level owns one FWorld that its BallManager,
 * BinManager and ObstacleManager all add bodies to. Every playing frame steps that world, applies
 * wind forces to the ball and checks whether the ball touches the bin. The end screen appends a
 * score to that level's highscore XML file and shows the top five.
 */
import fisica.FBox;
import fisica.FCircle;
import fisica.FContact;
import fisica.FWorld;
import fisica.Fisica;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.xml.XMLElement;

public class Fall extends PApplet {

	// Fonts
	PFont 
	FONT_BIG,
	FONT_SMALL;
	
	// Images
	PImage 
	BACKGROUND_MENU,
	BACKGROUND_LEVEL,
	LOGO_BIG,
	LOGO_SMALL;
	
	// Configuration
	static int 
	STAGE_MENU = 1, 
	STAGE_NAME = 2,
	STAGE_LOADER = 3,
	STAGE_LEVEL = 4,
	STAGE_END = 5,
	STAGE_FINISH = 6;
	
	/**
	 * _stage holds one of the STAGE_ constants. _levelMax is the bound loadLevel checks. Both
	 * times are millis() values: the start is set in startLevel and the elapsed duration in
	 * finishLevel.
	 */
	int 
	_stage = STAGE_MENU,
	_levelNumber = 1,
	_levelMax = 8,
	_timeLevelStart,
	_timeLevelFinish;
	
	String
	_username = "";
	
	/**
	 * Stays null until the first loadLevel, which is why the space key and mousePressed check it.
	 */
	Level
	_level;
	
	// Sound
	ddf.minim.Minim minim;
	ddf.minim.AudioSample 
	_soundBackground,
	_soundBall;
	
	// FullScreen
	fullscreen.FullScreen fs;

	public void settings() {
		// Text positions throughout draw() assume this 1500x900 size; x = 750 is the horizontal
		// centre.
		size(1500, 900, OPENGL);
		smooth();
	}

	public void setup() {
		
		
		fs = new fullscreen.FullScreen(this);
	    fs.enter();
	    // Processing 4's OpenGL loses the first frame drawn before noLoop() unless it draws through its FBO layer
	    ((processing.opengl.PGraphicsOpenGL) g).pgl.enableFBOLayer();
		
		// Must run before any FWorld is built, and the first FWorld is built in the Level
		// constructor.
		Fisica.init(this);
		
		minim = new ddf.minim.Minim(this);
		
		// Load all fonts
		FONT_SMALL = loadFont("text20.vlw");
		FONT_BIG = loadFont("text50.vlw");
		
		// Load all images
		BACKGROUND_MENU = loadImage("data/images/bg_menu.jpg");
		LOGO_BIG = loadImage("data/images/logo_big.png");
		LOGO_SMALL = loadImage("data/images/logo_small.png");
		
		// Load all sounds
		_soundBall = minim.loadSample("sounds/tick.wav");
	}
	
	public void draw() {

		noStroke();
		fill(255);
		background(0);
		
		if ( _stage == STAGE_MENU ) {
			
			image(BACKGROUND_MENU, 0, 0);
			image(LOGO_BIG, 500, 100);
			drawText("Version 1.0", 750, 50, FONT_SMALL, CENTER);
			
			String info = "<ENTER>: Start Game\n<ESC>: Exit Game\n\n<CTRL>: Clear Highscores";
			drawText(info, 750, 500, FONT_SMALL, CENTER);
			
		} else if ( _stage == STAGE_NAME ) {
			
			image(LOGO_SMALL, 650, 100);
			
			String text = "Enter your Name: " + _username;
			drawText(text, 750, 300, FONT_SMALL, CENTER);
			// The name screen loops so that typed characters appear at once. The loader and end
			// screens call noLoop and wait for keyPressed to call redraw.
			loop();
			
		} else if ( _stage == STAGE_LOADER ) {
			
			image(LOGO_SMALL, 650, 100);
			
			String text = "Level " + _levelNumber + ": " + _level._levelName;
			drawText(text, 750, 300, FONT_BIG, CENTER);
			
			String info = "Press <ENTER> to Start\n\nInstruction\n\n";
			info += "Place obstacles to let the leaf fall in the bin.\n";
			info += "Colored obstacles position can be changed, greyscale obstacles are static.\n";
			info += "Use <MOUSE-LEFT> to move obstacles.\n";
			info += "Press <SPACE> to let a leaf fall form the Drop Position";
			
			drawText(info, 750, 400, FONT_SMALL, CENTER);
			// The screen renders once. ENTER then calls startLevel and redraw, and the playing
			// branch restarts the loop.
			noLoop();
			
		} else if ( _stage == STAGE_LEVEL ) {
			
			// The flag was set by the previous frame's Level.draw. finishLevel only changes the
			// stage, so the end screen appears on the next frame, since looping is still on.
			if ( _level._levelFinished )
				finishLevel();
			else {
				
				// Parallax: with the mouse at the left or top edge the offset is 0, and at the
				// right or bottom edge it is -50, so the background shifts by up to 50 px.
				float x = map(mouseX, 0, width, 0, -50);
				float y = map(mouseY, 0, height, 0, -50);
				
				image(BACKGROUND_LEVEL, x, y);
				
				_level.draw();				
				String text = "Level " + _levelNumber + ": " + _level._levelName;
				drawText(text, 20, 30, FONT_SMALL, LEFT);
				
				// Elapsed ms divided by 1000 with integer division: 65432 ms gives 65 s, which
				// formatTime shows as "1.5".
				text = "Zeit: " + formatTime(round(millis() - _timeLevelStart) / 1000);
				drawText(text, 750, 30, FONT_SMALL, CENTER);
				
				text = "FPS: " + (int) frameRate;
				drawText(text, 1480, 30, FONT_SMALL, RIGHT);

				loop();
			}
			
		} else if ( _stage == STAGE_END ) {
			
			image(LOGO_SMALL, 650, 100);
			
			// Example: finishing in 45000 ms with 3 drops gives 10000 - 450 - 600 = 8950. Each run
			// of this branch appends and saves a score, so it relies on noLoop to draw the end
			// screen only once.
			int score = 10000 - _timeLevelFinish / 100  - _level._ballManager._droppings * 200;
			HighscoreList highscoreList = new HighscoreList( this, "data/levels/level_" + _levelNumber + "_scores.xml" );
			highscoreList.addScore(_username, score);
			
			// Computed after addScore, so the current score can appear in the top list.
			String top = highscoreList.computeTop(5);
			
			String text = "Level " + _levelNumber + ": " + _level._levelName;
			drawText(text, 750, 300, FONT_BIG, CENTER);
			
			text = "Your Time: " + formatTime(_timeLevelFinish /1000) + "\nNeeded Balls:" + _level._ballManager._droppings + "\n\nYour Score: " + score;
			drawText(text, 750, 400, FONT_SMALL, CENTER);
			
			drawText(top, 750, 550, FONT_SMALL, CENTER);
			noLoop();
		}
	}
	
	public void keyPressed() {
		// Switches on keyCode. The space case works because the space key's code equals ' '.
		switch ( keyCode ) {
		case BACKSPACE:

			if (_stage == STAGE_NAME && _username.length() > 0)
				_username = _username.substring(0, _username.length() - 1);
			break;
		case ENTER:
			
			if ( _stage == STAGE_MENU ) {
				
				_stage = STAGE_NAME;
				redraw();
				
			} else if ( _stage == STAGE_NAME ) {
				
				// Uses the current number: 1 at first start, and also 1 after a run past the last
				// level.
				loadLevel(_levelNumber);
					
				redraw();
				
			} else if ( _stage == STAGE_LOADER ) {
				
				startLevel();
				redraw();
				
			} else if ( _stage == STAGE_END ) {
				
				// Past _levelMax, loadLevel resets to level 1 and the menu.
				loadLevel(_levelNumber + 1);
				redraw();
			}
			
			break;
		case CONTROL:
			
			// Works in any stage and empties every level's score file.
			clearHighscores();
			break;
			
		case ALT:
			
			// Ends the level at once and scores it with the elapsed time so far.
			if ( _stage == STAGE_LEVEL )
				finishLevel();
			break;
			
		case ' ':
			
			// Each drop replaces the current ball and adds to _droppings, which lowers the score.
			if ( _level != null )
				_level._ballManager.dropBall();
			break;

		default:
			
			// Only uncoded keys are appended, so arrows and modifiers are skipped.
			if ( _stage == STAGE_NAME && key != CODED ) {
				_username += key;
			}
			

			break;
		}
	}
	
	public void loadLevel(int levelNumber) {
		
		// A valid number builds a fresh Level, so obstacles and the drop count start over for each
		// level.
		if ( levelNumber <= _levelMax) {
			_levelNumber = levelNumber;
			XMLElement xml = new XMLElement(this, "data/levels/level_" + _levelNumber + ".xml");
			_level = new Level( _levelNumber, xml );
			// The background file name comes from the level XML header.
			BACKGROUND_LEVEL = loadImage( "data/images/" + _level._levelBackground );
				
			_stage = STAGE_LOADER;
		} else {
			_levelNumber = 1;
			_stage = STAGE_MENU;
		}
	}
	
	public void startLevel() {
		
		_level.generate();
		_stage = STAGE_LEVEL;
		// The timer starts only after generate, so body creation is not counted.
		_timeLevelStart = millis();
	}
	
	public void finishLevel() {
		
		_timeLevelFinish = millis() - _timeLevelStart;
		_stage = STAGE_END;
	}
	
	public void clearHighscores() {
		for ( int i = 1; i <= _levelMax; i++)
			new HighscoreList(this, "data/levels/level_" + i + "_scores.xml").clear();
	}
	
	/**
	 * Reads the level XML by child index: 0 is the header with name and background, 1 the drop
	 * position, 2 the bin position, 3 the static obstacles and 4 the movable obstacles.
	 */
	class Level {
		int
		_levelNumber;
		
		boolean
		_mousePressingLeft = false,
		_mousePressingRight = false,
		_levelFinished = false;
		
		String 
		_levelName,
		_levelBackground;
		
		FWorld
		_world;
		
		XMLElement
		_staticObstacles,
		_useableObstacles;
		
		PImage
		_imageDrop,
		_imageBin,
		_imageBall;
		
		BallManager
		_ballManager;
		BinManager
		_binManager;
		ObstacleManager
		_obstacleManager;
		
		Level (int levelNumber, XMLElement level) {
			
			_levelNumber = levelNumber;
			
			_levelName = level.getChild(0).getString("name");
			_levelBackground = level.getChild(0).getString("background");
			
			_world = new FWorld();
			// Positive y points down on screen, so the ball falls downward.
			_world.setGravity(0, 3000);
			
			_ballManager = new BallManager( level.getChild(1).getInt("x"), level.getChild(1).getInt("y"), _world );
			_binManager = new BinManager( level.getChild(2).getInt("x"), level.getChild(2).getInt("y"), _world );
			_obstacleManager = new ObstacleManager( _world );
			
			_staticObstacles = level.getChild(3);
			_useableObstacles = level.getChild(4);
		}
		
		public void generate() {
			
			_binManager.addBin();
			// Movable obstacles are marked grabbable, and the static ones are greyed and fixed.
			_obstacleManager.process( _useableObstacles, true );
			_obstacleManager.process( _staticObstacles, false );
		}
		
		public void draw() {
			
			// Physics advances once per rendered frame, so simulation speed follows the frame
			// rate.
			_world.step();
			_world.draw();
			_ballManager.draw();
			_obstacleManager.checkWind(_ballManager._ball);
			// Overwritten every frame, so only the current contact with the bin counts.
			_levelFinished = _binManager.checkBall(_ballManager._ball);
		}
	}
	
	/**
	 * Fisica calls this for any contact that begins, so every collision plays the tick sample.
	 */
	public void contactStarted(FContact contact) {
		_soundBall.trigger();			
	}
	
	public void stop() {
		minim.stop();
		super.stop();
	}

	/**
	 * Any mouse press, including one that starts dragging an obstacle, removes the current ball.
	 * _droppings is not reduced.
	 */
	public void mousePressed() {
		if ( _level != null )
			_level._ballManager.removeBall();
	}
	
	/**
	 * _winds, _windSpeedsX and _windSpeedsY run in parallel: the speeds for wind i sit at index i,
	 * and addWind appends to all three together.
	 */
	class ObstacleManager {

		FWorld
		_world;
		
		ArrayList
		_rects,
		_circles, 
		_winds;
		
		int
		_windSpeedsX[],
		_windSpeedsY[];
		
		ObstacleManager (FWorld world) {
			
			_world = world;

			_rects = new ArrayList();
			_circles = new ArrayList();
			_winds = new ArrayList();
			
			_windSpeedsX = new int[0];
			_windSpeedsY = new int[0];
		}
		
		/**
		 * Children with any name other than rect, circle or wind are skipped.
		 */
		public void process(XMLElement obstacles, boolean editable) {
			
			for (int i = 0; i < obstacles.getChildCount(); i++) {
				
				XMLElement xmlElement = obstacles.getChild(i);
				String type = xmlElement.getName();
				
				if ( type.equals("rect") )
					addRect( editable, xmlElement );
				else if ( type.equals("circle") )
					addCircle( editable, xmlElement );
				else if ( type.equals("wind") )
					addWind( editable, xmlElement );
			}
		}
		
		/**
		 * Size comes from type: "long" is 600 wide, "mid" 400, and anything else 200, each 50
		 * high. Rotation is in degrees, so 90 maps to PI/2. The body is static, and only the
		 * grabbable flag lets the mouse move it.
		 */
		public void addRect(boolean grabbable, XMLElement xmlElement) {

			int
			x = xmlElement.getInt("x"),
			y = xmlElement.getInt("y"),
			w = 200,
			h = 50,
			r;
			
			String type = xmlElement.getString("type");
			
			r = xmlElement.getInt("rotation");
			
			PImage image = loadImage("data/images/rect_small.png");
			float rotation = map(r, 0, 360, 0, TWO_PI);
			
			if ( type.equals("long") ) {
				w = 600;
				image = loadImage("data/images/rect_long.png");
			} else if ( type.equals("mid") ) {
				w = 400;
				image = loadImage("data/images/rect_mid.png");
			}
			
			FBox rect = new FBox(w, h);
			
			rect.setNoStroke();
			rect.setFill(0);
			rect.setStatic(true);
			rect.setPosition(x, y);
			rect.setRotation(rotation);
			
			if ( grabbable )
				rect.setGrabbable(true);
			else {
				rect.setGrabbable(false);
				image.filter(GRAY);
				rect.setRotatable(false);
			}
			
			rect.attachImage( image );
			_rects.add(rect);
			_world.add(rect);
		}
		
		public void addCircle( boolean grabbable, XMLElement xmlElement) {

			int
			x = xmlElement.getInt("x"),
			y = xmlElement.getInt("y");

			// Diameter 80 px, at a fixed size.
			FCircle circle = new FCircle(80);
			
			circle.setNoStroke();
			circle.setFill(0);
			circle.setStatic(true);
			circle.setPosition(x, y);
			circle.setRotatable(false);
			
			PImage image = loadImage("data/images/circle.png");
			
			if ( grabbable )
				circle.setGrabbable(true);
			else {
				circle.setGrabbable(false);
				image.filter(GRAY);
			}
			
			circle.attachImage(image);
			
			_circles.add(circle);
			_world.add(circle);
		}
		
		/**
		 * A wind is a sensor, so the ball passes through it. The image is resized to fill the XML
		 * width and height.
		 */
		public void addWind( boolean grabbable, XMLElement xmlElement ) {
			
			int
			x = xmlElement.getInt("x"),
			y = xmlElement.getInt("y"),
			w = xmlElement.getInt("width"),
			h = xmlElement.getInt("height"),
			sx = xmlElement.getInt("speedx"),
			sy = xmlElement.getInt("speedy");
			
			PImage image = loadImage("data/images/wind.png");
			image.resize(w, h);
			
			FBox wind = new FBox(w, h);
			
			wind.setNoStroke();
			wind.setFill(0, 127);
			wind.setStatic(true);
			wind.setPosition(x, y);
			wind.setRotatable(false);
			wind.setSensor(true);
			
			if ( grabbable )
				wind.setGrabbable(true);
			else {
				wind.setGrabbable(false);
				image.filter(GRAY);
			}
			
			wind.attachImage(image);
			
			_winds.add(wind);
			
			_windSpeedsX = append(_windSpeedsX, sx);
			_windSpeedsY = append(_windSpeedsY, sy);
			
			_world.add(wind);
		}
		
		/**
		 * While the ball touches wind i, it gets a force of speed * 1000 each frame; speedx 5
		 * gives 5000 sideways.
		 */
		public void checkWind(FCircle circle) {
			
			for (int i = 0; i < _winds.size(); i++) {

				if ( ((FBox) _winds.get(i)).isTouchingBody(circle) ) {
					circle.addForce(_windSpeedsX[i]*1000, _windSpeedsY[i]*1000);
				}
			}
		}
	}
	
	class BallManager {
		
		FWorld
		_world;
		
		FCircle
		_ball;
		
		PVector
		_dropPosition;
		
		int
		_droppings = 0;
		
		PImage
		_imageDropper,
		_imageBall;
		
		BallManager (int x, int y, FWorld world) {
			
			_dropPosition = new PVector(x, y, 0);
			_world = world;
			
			_imageDropper = loadImage("data/images/drop.png");
			_imageBall = loadImage("data/images/ball.png");
		}
		
		public void draw() {
			
			// The dropper image is drawn 50 px up and to the left of the drop point.
			float x = _dropPosition.x - 50;
			float y = _dropPosition.y - 50;
			
			image(_imageDropper, x, y );
		}
		
		/**
		 * Removing first keeps at most one ball in the world.
		 */
		public void dropBall() {
			
			// Clear ball
			removeBall();
			
			// Create new ball
			_ball = new FCircle(30);
			_ball.setNoStroke();
			_ball.setFill(255, 0, 0);
			_ball.setPosition(_dropPosition.x, _dropPosition.y);
			// High restitution and no damping let the ball bounce and keep its speed.
			_ball.setRestitution(0.9f);
			_ball.setDamping(0);
			_ball.attachImage(_imageBall);
				
			_world.add(_ball);
			_droppings++;
		}
		
		public void removeBall() {
			_world.remove(_ball);
		}
	}
	
	class BinManager {
		
		FWorld
		_world;
		
		FBox
		_bin;
		
		PVector
		_binPosition;
		
		PImage
		_imageBin;
		
		BinManager (int x, int y, FWorld world) {
			
			_binPosition = new PVector(x, y, 0);
			_world = world;
			
			_imageBin = loadImage("data/images/bin.png");
		}
		
		public void addBin() {
			
			_bin =  new FBox(80, 106);
			_bin.setNoStroke();
			_bin.setNoFill();
			// FBox positions are centres, so moving by half the 80x106 size makes the XML point
			// the bin's bottom-right corner.
			_bin.setPosition( _binPosition.x - 40, _binPosition.y - 53 );
			_bin.setStatic(true);
			_bin.setGrabbable(false);
			// As a sensor, the bin lets the ball enter without bouncing, and checkBall detects it
			// by touch alone.
			_bin.setSensor(true);
			_bin.attachImage(_imageBin);
			
			_world.add(_bin);
		}
		
		public boolean checkBall(FCircle ball) {
			return _bin.isTouchingBody(ball);
		}
	}
	
	/**
	 * Loads the score file when built, and each addScore or clear writes the whole document back
	 * to the same path.
	 */
	class HighscoreList {
		    
		XMLElement
		_xml;
		
		String
		_file;
		

		HighscoreList (PApplet pApplet, String file) {
			
			_file = file;
			_xml = new XMLElement(pApplet, _file);
		}
		
		public void addScore(String username, int score) {

			XMLElement xmlScore = new XMLElement("score");
			xmlScore.setString("username", username);
			xmlScore.setInt("score", score);
			
			_xml.addChild(xmlScore);
			_xml.save(_file);
		}
		
		
		public String computeTop(int top) {
			
			// Only the first 100 entries are read. Unused slots stay 0 and sort to the end after
			// the reverse.
			int
			ranking[] = new int[100];
			String
			ranks = "";
			
			for (int i = 0; i < _xml.getChildCount() && i < 100; i++)
				ranking[i] = _xml.getChild(i).getInt("score");
			
			ranking = sort(ranking);
			ranking = reverse(ranking);
			
			// The bound on child count means a file with fewer than `top` entries yields fewer
			// lines. The inner loop prints every entry whose score equals the rank value.
			for (int i = 0; i < top && i < _xml.getChildCount(); i++) {
				for (int j = 0; j < _xml.getChildCount() && j < 100; j++) {
					if ( ranking[i] == _xml.getChild(j).getInt("score") ) {
						ranks += _xml.getChild(j).getString("username");
						ranks += ": " + _xml.getChild(j).getInt("score") + "\n";
					}
				}
			}
			
			return ranks;
		}
		
		public void clear() {

			while (_xml.getChildCount() > 0)
				_xml.removeChild(0);
			
			_xml.save(_file);
		}
	}
	
	/**
	 * Input is whole seconds. Above 60 it gives minutes and seconds, so 125 gives "2.5", while
	 * exactly 60 gives "60".
	 */
	public String formatTime(int time) {
		
		if (time > 60) {
			int minute = floor(time / 60);
			int second = time - minute * 60;
			return (minute + "." + second);
		} else
		return "" + time;
	}
	
	public void drawText(String text, int x, int y, PFont font, int alignment) {
		// Font and alignment remain set on the sketch after the call.
		textFont(font);
		textAlign(alignment);
		text(text , x, y);
	}



	static public void main(String _args[]) {
		// Launches the sketch by its class name with a white window background.
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "Fall" });
	}
}
