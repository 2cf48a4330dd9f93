/*
 * Runs one scrolling level on a 128-pixel-square screen. It picks a rail layout and background by
 * level number, draws a score bar, the rails and road objects, and moves both the view and the
 * objects. A level's track is 640 pixels wide and loops: scroll shifts scrollX, and near the
 * track's end also a second copy offset scrollX2, by 8 pixels per step. paint, updateSprites and
 * moveSprites all read those offsets to place, spawn, discard and wrap objects. The direction
 * field decides which way the view travels and which objects move, and loadLevel must run before
 * paint or updateSprites since both index layout.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScene {

	GameCanvas2 game;
	/**
	 * Besides steering scroll and moveSprites, this value is copied into each object updateSprites
	 * spawns.
	 */
	byte direction = 0;		//0: left to right
	// 1:right to left
	byte phase = 0;
	static final byte MODE_IDLE 	= 0;
	static final byte MODE_ACTIVE 	= 1;
	/**
	 * Pixels the track moves per scroll call; the exact checks in scroll (0, 512, 632) only match
	 * because scrollX stays a multiple of this.
	 */
	static final int STEP = 8;
	/**
	 * Screen x of track position 0; it stays between -632 and 0, so its absolute value is the
	 * track x at the left screen edge.
	 */
	int scrollX = 0;
	/**
	 * Screen x of a second track copy, drawn only once |scrollX| passes 512 so the looped start of
	 * the track fills the right of the screen; at |scrollX| 512 it sits at 128, the right screen
	 * edge.
	 */
	int scrollX2 = 128;
	/**
	 * The two background tiles are drawn 128 apart at these offsets, and scroll moves them 8
	 * pixels a step, putting a tile on the far side once it has left the screen.
	 */
	int bgOffset1= 0;
	int bgOffset2= 128;
	Image lifeIcon;
	Image bulletIcon;
	Image dollarIcon;
	Image background;
	/**
	 * loadLevel does its work only while this is true and clears it when done.
	 */
	boolean levelPending = true;
	/**
	 * Guards the layout choice and road cell building so they happen once.
	 */
	boolean layoutPending = true;
	boolean playing = false;
	/**
	 * Only layout[0] is read; each row is {track x, rail y, width}, with y 124 for the ground and
	 * 40 or 82 for the raised rails. The first row of every layout is the full 640-pixel ground.
	 */
	short[][][] layout;
	/**
	 * Counts of life and super objects now in sprites; updateSprites caps them at 1 and 2 and
	 * lowers them when such an object is removed.
	 */
	byte lifeCount=0;
	byte superCount=0;
	/**
	 * One byte[1][width/8] per layout row, in the same order, holding one entry per 8-pixel cell
	 * of that rail.
	 */
	Vector roadCells = new Vector();
	static final byte KIND_LIFE = 0;
	static final byte KIND_TRUCK = 1;
	static final byte KIND_MAILBOX = 2;
	static final byte KIND_POLICE = 3;
	static final byte KIND_GASBOX = 4;
	static final byte KIND_SUPER = 5;
	static final byte KIND_DOLLAR = 6;
	Random random = new Random();
	/**
	 * RoadObject instances on the track; updateSprites keeps spawning only while there are fewer
	 * than 5.
	 */
	Vector sprites;
	/**
	 * Counts updateSprites calls between spawn attempts.
	 */
	int spawnTimer=0;
	
	/**
	 * Loads the three score bar icons; a failed load is ignored and leaves that icon null.
	 */
	public LevelScene(GameCanvas2 c)
	{
		sprites = new Vector();
		game = c;
		try{
			lifeIcon = Image.createImage("/res/lifes.png");
			bulletIcon = Image.createImage("/res/bullets.png");
			dollarIcon = Image.createImage("/res/dollar.png");
		}catch(IOException e)
		{
		}
	}
	
	/**
	 * Chooses the rail layout and background from levelID in pairs (1-2, 3-4, 5-6), then builds
	 * one zeroed road cell array per rail. Only these six IDs assign layout.
	 */
	public void loadLevel(int levelID)
	{
		// Later calls return at once because this flag is cleared at the end.
		if(levelPending == true)
		{
			if(levelID == 1 || levelID == 2)
			{
				if(layoutPending == true)
				{
					if(levelID == 1)
						layout = new short[][][] {{{0, 124, 640}, {0, 40, 56}, {0, 82, 56}, {96, 40, 104}, {96, 82, 104}, {264, 40, 104}, {264, 82, 104}, {416, 40, 112}, {416, 82, 112}, {576, 40, 64}, {576, 82, 64}}};
					else
						layout = new short[][][] {{{0, 124, 640}, {0, 40, 56}, {0, 82, 80}, {96, 40, 120}, {120, 82, 120}, {264, 40, 120}, {280, 82, 120}, {424, 40, 120}, {440, 82, 120}, {584, 40, 56}, {600, 82, 40}}};
				}
				try{
					background = Image.createImage("/res/greatwall.png");
				}catch(IOException e){}							
			}
			if(levelID == 3 || levelID == 4)
			{
				if(layoutPending == true)
				{
					if(levelID == 3)
						layout = new short[][][] {{{0, 124, 640}, {40, 40, 80}, {0, 82, 40}, {160, 40, 120}, {80, 82, 120}, {320, 40, 80}, {240, 82, 120}, {440, 40, 80}, {400, 82, 80}, {560, 40, 80}, {520, 82, 120}}};
					else
						layout = new short[][][] {{{0, 124, 640}, {0, 40, 120}, {40, 82, 120}, {160, 40, 80}, {200, 82, 80}, {280, 40, 120}, {320, 82, 80}, {440, 40, 64}, {440, 82, 80}, {544, 40, 64}, {560, 82, 80}}};
				}
				try{
					background = Image.createImage("/res/egypt.png");				
				}catch(IOException e){
					e.printStackTrace();
				}		
			}
			if(levelID == 5 || levelID == 6)
			{
				if(layoutPending == true)
				{
					if(levelID == 5)
						layout = new short[][][] {{{0, 124, 640}, {0, 40, 56}, {0, 82, 40}, {80, 40, 120}, {80, 82, 80}, {240, 40, 100}, {200, 82, 120}, {384, 40, 120},
						{360, 82, 80}, {544, 40, 40}, {480, 82, 56}, {576, 40, 64}}}; 
					else
						layout = new short[][][] {{{0, 124, 640}, {40, 40, 120}, {0, 82, 80}, {200, 40, 80}, {120, 82, 80}, {240, 82, 40}, {320, 40, 80}, {320, 82, 120},
						{440, 40, 80}, {480, 82, 120}, {560, 40, 80}}};
				}			
				try{
					background = Image.createImage("/res/easter.png");
				}catch(IOException e){
				}		
			}
			
			if(layoutPending == true)
			{
				// road cells
		        int repeats = layout[0].length;
		        for (int i = 0; i < repeats; i++) 
		        {
		        	// Example: a 104-pixel rail gets 13 cells; a 100-pixel rail gets 12, since
		        	// integer division drops the last 4 pixels.
		        	byte cells[][] = new byte[1][layout[0][i][2]/8];
		            roadCells.addElement(cells);
		        }
		        layoutPending = false;
			}
			//finish loading level
			levelPending = false;
		}
	}
	
	/**
	 * Draws one frame: black fill, two background tiles, the score bar, the rails and cells at the
	 * current scroll offsets, then each object. Objects are anchored bottom-centre, so x is their
	 * centre along the track and y is the rail they stand on.
	 */
	public void paint(Graphics g)
	{
		//static background
		g.setColor(0);
		// Clears the 128 by 128 screen.
		g.fillRect(0,0,128,128);
		g.drawImage(background, bgOffset1, 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(background, bgOffset2, 0, Graphics.TOP|Graphics.LEFT);
		g.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ));
		g.drawImage(lifeIcon, 5, 4, Graphics.TOP|Graphics.LEFT);
		// Lives, score and bullets come from the game's player, each printed beside its icon.
		g.drawString(String.valueOf(game.player.lives), 25, 2, Graphics.TOP|Graphics.LEFT);
		g.drawImage(dollarIcon, 50, 2, Graphics.TOP|Graphics.LEFT);
		g.drawString(String.valueOf(game.player.score), 65, 2, Graphics.TOP|Graphics.LEFT);
		g.drawImage(bulletIcon, 95, 4, Graphics.TOP|Graphics.LEFT);
		g.drawString(String.valueOf(game.player.bullets), 105, 2, Graphics.TOP|Graphics.LEFT);
		//scrolling ground
		if(Math.abs(scrollX) <= 512)
		{	
			// Up to |scrollX| 512 the single track copy still reaches the right screen edge (640 -
			// 512 = 128), so one copy is enough.
			g.setColor(0x0000ff);
			for (int i = 0; i < layout[0].length; i++) 
			{
				g.fillRect(layout[0][i][0]+scrollX, layout[0][i][1], layout[0][i][2], 1);
				g.fillRect(layout[0][i][0]+scrollX, layout[0][i][1]+3, layout[0][i][2], 1);
			}
	        // road cells, full where driven over
	        for (int k = 0; k < roadCells.size(); k++) 
	        {
	            byte cells[][] = (byte[][]) roadCells.elementAt(k);
	            int repeatCount = cells[0].length;
	            for (int i = 0; i < repeatCount; i++) 
	            {
	                // A zero cell draws only a 1-pixel tick at its left edge; any other value
	                // fills the whole 8-pixel cell.
	                if (cells[0][i] == 0) 
	                	g.fillRect(scrollX + layout[0][k][0] + (i * 8), layout[0][k][1] + 1, 1, 2);
	                else 
                		g.fillRect(scrollX + layout[0][k][0] + (i * 8), layout[0][k][1] + 1, 8, 2);
	            }
	        }
		}
		else
		{	
			// Past 512 the track's end no longer fills the screen, so every rail and cell is also
			// drawn at scrollX2. Example: at scrollX -560 the first copy ends at screen x 80,
			// where scrollX2 (80) starts the second.
			g.setColor(0x0000ff);
			for (int i = 0; i < layout[0].length; i++) 
			{
				g.fillRect(layout[0][i][0]+scrollX, layout[0][i][1], layout[0][i][2], 1);
				g.fillRect(layout[0][i][0]+scrollX, layout[0][i][1]+3, layout[0][i][2], 1);
				g.fillRect(layout[0][i][0]+scrollX2, layout[0][i][1], layout[0][i][2], 1);
				g.fillRect(layout[0][i][0]+scrollX2, layout[0][i][1]+3, layout[0][i][2], 1);
			}
			
	        // road cells, full where driven over
	        for (int k = 0; k < roadCells.size(); k++) 
	        {
	            byte cells[][] = (byte[][]) roadCells.elementAt(k);
	            int repeatCount = cells[0].length;
	            for (int i = 0; i < repeatCount; i++) 
	            {
	                if (cells[0][i] == 0) 
	            	{
	                	g.fillRect(scrollX + layout[0][k][0] + (i * 8), layout[0][k][1] + 1, 1, 2);
	                	g.fillRect(scrollX2 + layout[0][k][0] + (i * 8), layout[0][k][1] + 1, 1, 2);
	            	}
	                else 
	            	{	
	                	g.fillRect(scrollX + layout[0][k][0] + (i * 8), layout[0][k][1] + 1, 8, 2);
	                	g.fillRect(scrollX2 + layout[0][k][0] + (i * 8), layout[0][k][1] + 1, 8, 2);
	            	}
	            }
	        }
		}
		if(sprites != null)
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			for (int i = 0; i < sprites.size(); i++) 
			{
				RoadObject tempobj = (RoadObject)sprites.elementAt(i);
				// Direction 0 objects are drawn unflipped; the else branch below mirrors police
				// objects moving the other way.
				if(tempobj.direction == 0)
				{
					
					if(tempobj.destroyed != true)
					{
						if(tempobj.falling != true)
						{
							// A wrapped object's x is measured from the looped copy, so it is
							// placed with scrollX2 instead of scrollX.
							if(tempobj.wrapped != true)
								dg.drawImage(tempobj.image, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER , 0);
							else
								dg.drawImage(tempobj.image, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
						}
						else
						{
							// A falling police object is drawn with policewagon1.png, loaded anew
							// on each such frame, in place of its own image.
							if(tempobj.type == KIND_POLICE)
							{
								Image tempimg=null;
								try{
									tempimg = Image.createImage("/res/policewagon1.png");
									if(tempobj.wrapped != true)
										dg.drawImage(tempimg, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
									else
										dg.drawImage(tempimg, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
									tempimg=null;
									System.gc();
								}catch(IOException e){}
							}
							else
							{
								if(tempobj.wrapped != true)
									dg.drawImage(tempobj.image, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								else
									dg.drawImage(tempobj.image, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
							}
						}
					}
					else
					{
						// Destroyed objects alternate each frame between their own image and
						// tail.png, using state as the toggle, so they blink.
						Image tempimg=null;
						try{
							if(tempobj.state == 0)
							{
								if(tempobj.wrapped != true)
									dg.drawImage(tempobj.image, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								else
									dg.drawImage(tempobj.image, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								tempobj.state = 1;
							}
							else
							{
								tempimg = Image.createImage("/res/tail.png");
								if(tempobj.wrapped != true)
									dg.drawImage(tempimg, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								else
									dg.drawImage(tempimg, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								tempimg=null;
								tempobj.state = 0;
							}
						}catch(IOException e){}
						System.gc();
					}
				}					
				else
				{
					if(tempobj.destroyed != true)
					{
						if(tempobj.falling != true)
						{
							if(tempobj.wrapped != true)
							{
								// Police objects moving right to left are mirrored with
								// FLIP_HORIZONTAL; other kinds are drawn as they are.
								if(tempobj.type == KIND_POLICE)
									dg.drawImage(tempobj.image, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
								else
									dg.drawImage(tempobj.image, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
							}
							else
							{
								if(tempobj.type == KIND_POLICE)
									dg.drawImage(tempobj.image, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
								else
									dg.drawImage(tempobj.image, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
							}
						}
						else
						{
							if(tempobj.type == KIND_POLICE)
							{
								Image tempimg=null;
								try{
									tempimg = Image.createImage("/res/policewagon1.png");
									if(tempobj.wrapped != true)
										dg.drawImage(tempimg, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
									else
										dg.drawImage(tempimg, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
									tempimg=null;
									System.gc();
								}catch(IOException e){}
							}
							else
							{
								if(tempobj.wrapped != true)
								{
									if(tempobj.type == KIND_POLICE)
										dg.drawImage(tempobj.image, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
									else
										dg.drawImage(tempobj.image, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								}
								else
								{
									if(tempobj.type == KIND_POLICE)
										dg.drawImage(tempobj.image, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
									else
										dg.drawImage(tempobj.image, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								}
							}
						}
					}
					else
					{
						Image tempimg=null;
						try{
							if(tempobj.state == 0)
							{
								if(tempobj.wrapped != true)
									dg.drawImage(tempobj.image, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								else
									dg.drawImage(tempobj.image, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								tempobj.state = 1;
							}
							else
							{
								tempimg = Image.createImage("/res/tail.png");
								if(tempobj.wrapped != true)
									dg.drawImage(tempimg, tempobj.x+scrollX, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								else
									dg.drawImage(tempimg, tempobj.x+scrollX2, tempobj.y, Graphics.BOTTOM | Graphics.HCENTER, 0);
								tempimg=null;
								tempobj.state = 0;
							}
						}catch(IOException e){}
						System.gc();
					}
				}
			}
		}
		System.gc();
	}
	
	/**
	 * Advances the view one step: in direction 0 the background and track move left, in direction
	 * 1 they move right.
	 */
	public void scroll()
	{
		if(direction == 0)
		{
			// A tile that has gone fully off the left edge (-128) is put at 128 before both move 8
			// left. Example: 0 and 128 reach -128 and 0 after 16 steps; on the next step they
			// become 120 and -8.
			if(bgOffset1==-128)
				bgOffset1=128;
			else if(bgOffset2==-128)
				bgOffset2=128;
			bgOffset1-=8;bgOffset2-=8; 
			
			// scrollX goes from 0 to -512 alone, then scrollX and scrollX2 move together for 15
			// steps until they are -632 and 8.
			if(Math.abs(scrollX) >= 0 && Math.abs(scrollX) < 512)
				scrollX -= STEP;
			else if(Math.abs(scrollX) >= 512 && Math.abs(scrollX) < 632)
			{
				scrollX -= STEP;
				scrollX2 -= STEP;
			}
			else if(Math.abs(scrollX) == 632)
			{
				// Going back to the start is itself one 8-pixel move: track position 0 goes from
				// screen x 8 (scrollX2) to 0.
				scrollX = 0;
				scrollX2 = 128;
			}
		}
		else
		{
			// Whenever tile 1 sits on a multiple of 128 the pair resets to 0 and -128, or the
			// mirror for tile 2, and then both move 8 right. Example: 0,128 becomes 8,-120; 15
			// steps later at 128,0 it resets and becomes 8,-120 again.
			if(bgOffset1 % 128 == 0)
			{
				bgOffset1=0;bgOffset2=-128;
			}
			else if(bgOffset2 % 128 == 0)
			{
				bgOffset2=0;bgOffset1=-128;
			}
			bgOffset1+=8;bgOffset2+=8; 
			
			// This reverses the left-to-right loop. From 0 the view jumps to -632 and 8, which
			// shows track 0 one step further right. Both offsets then rise together until -512 and
			// 128, and after that scrollX alone rises back to 0.
			if(Math.abs(scrollX) == 0)
			{
				scrollX = -632;
				scrollX2 = 8;
			}
			else if(Math.abs(scrollX) <= 512)
				scrollX += STEP;
			else if(Math.abs(scrollX) > 512 && Math.abs(scrollX) <= 632)
			{
				scrollX += STEP;
				scrollX2 += STEP;
			}
		}
	}
	
	/**
	 * Spawns objects at the screen edge the view is moving toward, then removes objects that have
	 * just passed either edge. A spawn is tried on one call in twelve: spawnTimer counts up to 11,
	 * and the next call spawns and resets it.
	 */
	public void updateSprites() {
		if (spawnTimer > 10) 
		{
			if (sprites.size() < 5) 
			{
				// rx is the track x of the right screen edge (direction 0) or the left edge
				// (direction 1). Outside the ranges below it stays 0, and since every row starts
				// at x 0 or more, rx 0 fails the rx >= x+15 test, so nothing spawns.
				int rx = 0;
				// wrapped stays false, so new objects are placed against scrollX.
				boolean wrapped = false;
				if(direction==0){
					if (Math.abs(scrollX) < 512){
						rx = Math.abs(scrollX)+128;
					}					
				}else{
					if (Math.abs(scrollX) > 128 && Math.abs(scrollX) < 512){
						rx = Math.abs(scrollX);
					}					
				}
				// Set once sprites reaches 5 to end the row loop; several rows can contain rx, so
				// one call can add several objects.
				boolean full=false;
				for (int i = 0; i < layout[0].length; i++) 
				{
					// The spawn point must lie at least 15 pixels inside both ends of the rail.
					// Example: rail {96, 40, 104} accepts rx 111 to 185.
					if (rx <= (layout[0][i][0] + layout[0][i][2]-15) && rx >= (layout[0][i][0] + 15)) 
					{
						// nextInt can be negative, so type ranges from -11 to 11; negative values
						// and 7 to 11 hit the default case and add nothing.
						byte type = (byte) (random.nextInt() % 12);

						// A second life while one exists becomes a mailbox.
						if(type == KIND_LIFE)
						{
							if(lifeCount >= 1)
								type = 2;
							else
								lifeCount+=1;
						}
						// A super object is kept only on the ground rail (y 124) and while fewer
						// than 2 exist; otherwise it becomes police.
						if(type == KIND_SUPER)
						{
							if(superCount >= 2)
								type = 3;
							else
							{
								if(layout[0][i][1] == 124)
									superCount+=1;
								else
									type = 3;
							}
						}

						switch (type) 
						{
						case KIND_LIFE:
						case KIND_TRUCK:
						case KIND_MAILBOX:	
						case KIND_POLICE:
						case KIND_GASBOX:
						case KIND_SUPER:
						case KIND_DOLLAR:
							if(direction == 0)
							{
								RoadObject obj = new RoadObject(type, rx, layout[0][i][1], (byte)0, wrapped);
								sprites.addElement(obj);
								obj=null;
								System.gc();
							}
							else
							{
								RoadObject obj = new RoadObject(type, rx, layout[0][i][1], (byte)1, wrapped);
								sprites.addElement(obj);
								obj=null;
								System.gc();
							}
							if (sprites.size() >= 5)
								full = true;
							break;
						default:
							// no objects
						}
						if(full)
							break;
					}
				}
			}
			spawnTimer = 0;
		} 
		else {
			++spawnTimer;
		}
		
		if(sprites != null)
		{
			// Walks backwards so removeElementAt does not shift an unvisited element into the
			// current index.
			for(int i=sprites.size()-1;i>=0;i--)
			{
				RoadObject obj = (RoadObject)sprites.elementAt(i);
				// With s = |scrollX| the screen shows track x s to s+128. In this middle range an
				// object is dropped when it sits in a 16-pixel band 20 to 36 pixels past either
				// edge. Example: s 200 removes x 164..180 and 348..364.
				if((Math.abs(scrollX) <= 476) && (Math.abs(scrollX) >= 36))
				{
					if(((obj.x <= (Math.abs(scrollX)-20)) && (obj.x >= (Math.abs(scrollX)-36))) || 
					   ((obj.x >= (Math.abs(scrollX)+148)) && (obj.x <= (Math.abs(scrollX)+164)))
					  )
					{
						// Removing a life or super object frees its slot under the spawn caps.
						if(obj.type == KIND_LIFE)
							lifeCount-=1;
						else if(obj.type == KIND_SUPER)
							superCount-=1;					
						sprites.removeElementAt(i);						
					}
				}
				else if(Math.abs(scrollX) > 476)
				{
					// Near the track's end the right band wraps: anything at s+148 or beyond goes,
					// as does the band taken mod 640. Example: s 560 removes 524..540, 708 and up,
					// and 68..84.
					if(((obj.x <= (Math.abs(scrollX)-20)) && (obj.x >= (Math.abs(scrollX)-36))) || 
					   ((obj.x >= (Math.abs(scrollX)+148))) ||
					   (
					     (obj.x >= (Math.abs(scrollX)+148) % 640) && (obj.x <= (Math.abs(scrollX)+164) % 640)
					   )
					  )
					{
						if(obj.type == KIND_LIFE)
							lifeCount-=1;
						else if(obj.type == KIND_SUPER)
							superCount-=1;					
						sprites.removeElementAt(i);						
					}
				}
				else
				{
					// Near the start the left band wraps to the track's end instead. Example: s 8
					// removes 156..172, x up to -12, and 612..628.
					if(((obj.x >= (Math.abs(scrollX)+148)) && (obj.x <= (Math.abs(scrollX)+164))) || 
					   ((obj.x <= (Math.abs(scrollX)-20)))
					   || (
	   						obj.x <= 640-(20-Math.abs(scrollX)) && obj.x >= 640-(36-Math.abs(scrollX))
					      )
					  )
					{
						if(obj.type == KIND_LIFE)
							lifeCount-=1;
						else if(obj.type == KIND_SUPER)
							superCount-=1;					
						sprites.removeElementAt(i);						
					}
				}
			}
		}
		System.gc();
	}	
	
	/**
	 * Moves objects whose direction matches the scene's and wraps them around the 640-pixel track.
	 * Trucks and police that run off the end of a raised rail drop 3 pixels a call to the rail
	 * below. Objects with the other direction keep their position.
	 */
	public void moveSprites()
	{
		if(sprites != null)
		{
			if(direction == 0)
			{
				for(int i=0;i<sprites.size();i++)
				{
					RoadObject obj = (RoadObject)sprites.elementAt(i);					
					// A stopped object goes back to the first track copy when the view loops back
					// to 0.
					if(obj.speed==0 && Math.abs(scrollX)==0)
						obj.wrapped=false;
					if(obj.direction==0)
					{
						if(obj.falling != true)
						{
							obj.x += obj.speed;
							// Passing 640 wraps x to the track start and marks the object wrapped
							// so paint uses scrollX2; for example, x 644 becomes 4.
							if(obj.x >= 640){
								obj.x %= 640;
								obj.wrapped = true;
							}	
							// At scrollX 0 the second copy is not drawn, so wrapped is cleared.
							if(Math.abs(scrollX)==0)
								obj.wrapped=false;
							
							switch(obj.type)
							{
							case KIND_TRUCK:
							case KIND_POLICE:
								// Only trucks and police on the raised rails (y 40 or 82) are
								// checked for falling; the ground never ends.
								switch(obj.baseY)
								{
									case 40:
									case 82:
										int repeat = layout[0].length;
										// After this loop falling is false only if some rail at
										// the object's height covers x: a match breaks out at
										// once, and each miss sets it true.
										for(int n=0;n<repeat;n++)
										{
											if(layout[0][n][1] == obj.baseY)
											{
												if(obj.x >= layout[0][n][0] && obj.x <= (layout[0][n][0]+layout[0][n][2])){
													obj.falling = false;
													break;
												}
												else
													obj.falling = true;
											}
										}
										break;
									case 124:
									default:
										break;
								}
								break;
							case KIND_LIFE:
							case KIND_MAILBOX:
							case KIND_GASBOX:
							case KIND_SUPER:
							case KIND_DOLLAR:
							default:
								break;														
							}
						}
						else
						{
							obj.x += obj.speed;
							if(obj.x >= 640){
								obj.x %= 640;
								obj.wrapped = true;
							}	
							if(Math.abs(scrollX)==0)
								obj.wrapped=false;

							// Rails are 42 pixels apart, so 3-pixel steps land exactly on them: 14
							// steps from 40 to 82, and 14 more to 124.
							switch(obj.baseY)
							{
								case 40:
									if(obj.y < 82)
										obj.y+=3;
									else if(obj.y == 82)
									{
										// At y 82 a falling object lands if a rail at 82 covers x;
										// otherwise it keeps dropping toward the ground.
										int repeat = layout[0].length;
										for(int n=0;n<repeat;n++)
										{
											if(layout[0][n][1] == 82)
											{
												if(obj.x >= layout[0][n][0] && obj.x <= (layout[0][n][0]+layout[0][n][2])){
													obj.y = 82;obj.baseY = 82;
													obj.falling = false;
													break;
												}
												else
													obj.falling = true;
											}
										}
										if(obj.falling)
											obj.y+=3;
									}
									else if(obj.y < 124)
										obj.y+=3;
									else
									{	obj.y = 124;obj.baseY = 124;obj.falling = false;}
									break;
								case 82:
									if(obj.y < 124)
										obj.y+=3;
									else
									{	obj.y = 124;obj.baseY = 124;obj.falling = false;}
									break;
								default:
									break;
							}

						}
					}
				}
			}
			else
			{
				for(int i=0;i<sprites.size();i++)
				{
					RoadObject obj = (RoadObject)sprites.elementAt(i);
					// A stopped object is switched to the looped copy when the view reaches the
					// track's end.
					if(obj.speed==0 && Math.abs(scrollX)==632)
						obj.wrapped=true;
					
					if(obj.direction==1)
					{
						if(obj.falling != true)
						{
							obj.x -= obj.speed;
							// Moving past the track start puts the object at x 640 on the first
							// copy.
							if(obj.x <= 0){
								obj.x = 640;
								obj.wrapped = false;
							}
							// wrapped is set at |scrollX| 632 and cleared at 512, where scrollX2
							// stops moving, so objects change copies at these two scroll
							// positions.
							if(Math.abs(scrollX)==632 && obj.wrapped==false)
								obj.wrapped = true;
							if(Math.abs(scrollX)==512 && obj.wrapped==true)
								obj.wrapped = false;

							switch(obj.type)
							{
							case KIND_TRUCK:
							case KIND_POLICE:
								switch(obj.baseY)
								{
									case 40:
									case 82:
										int repeat = layout[0].length;
										for(int n=0;n<repeat;n++)
										{
											if(layout[0][n][1] == obj.baseY)
											{
												if(obj.x >= layout[0][n][0] && obj.x <= (layout[0][n][0]+layout[0][n][2])){
													obj.falling = false;
													break;
												}
												else
													obj.falling = true;
											}
										}
										break;
									case 124:
									default:
										break;
								}
							case KIND_LIFE:
							case KIND_MAILBOX:
							case KIND_GASBOX:
							case KIND_SUPER:
							case KIND_DOLLAR:
							default:
								break;														
							}
						}
						else
						{
							obj.x -= obj.speed;
							if(obj.x == 0){
								obj.x = 640;
								obj.wrapped = false;
							}
							if(Math.abs(scrollX)==632 && obj.wrapped==false)
								obj.wrapped = true;
							if(Math.abs(scrollX)==512 && obj.wrapped==true)
								obj.wrapped = false;

							// This is the same drop as in the left-to-right case: 3 pixels a call,
							// landing at 82 if a rail there covers x, or else continuing to 124.
							switch(obj.baseY)
							{
								case 40:
									if(obj.y < 82)
										obj.y+=3;
									else if(obj.y == 82)
									{
										int repeat = layout[0].length;
										for(int n=0;n<repeat;n++)
										{
											if(layout[0][n][1] == 82)
											{
												if(obj.x >= layout[0][n][0] && obj.x <= (layout[0][n][0]+layout[0][n][2])){
													obj.y = 82;obj.baseY = 82;
													obj.falling = false;
													break;
												}
												else
													obj.falling = true;
											}
										}
										if(obj.falling)
											obj.y+=3;
									}
									else if(obj.y < 124)
										obj.y+=3;
									else
									{	obj.y = 124;obj.baseY = 124;obj.falling = false;}
									break;
								case 82:
									if(obj.y < 124)
										obj.y+=3;
									else
									{	obj.y = 124;obj.baseY = 124;obj.falling = false;}
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
		System.gc();
	}
}
