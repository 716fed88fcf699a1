/*
 * Draws a full-screen menu as a small state machine keyed by screen: main menu (2), slot list (3),
 * timed message (5), help (6) and about (7). keyPressed changes the state, and a background thread
 * ticks about every 50 ms to slide the title, bounce the arrows, expire messages and auto-scroll
 * the About text, then repaints. paint reads the same fields, so the key handler and the thread
 * share state. Slot names are the first UTF string of "MP2" records 1 to 3. After stopAnimation,
 * resumeAnimation must be called to restart the thread.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuCanvas extends FullCanvas
  	implements Runnable {
   /** Current screen:
   * 2=main menu, 3=slot list, 5=message, 6=help, 7=about
   */
  private int screen = 2;
  
	/**
	 * menuFont draws slot lists and menu text. mediumFont is used only for its height, which caps
	 * scrollY growth on screens 2 and 3 in run.
	 */
	private static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
	private static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	private Image backgroundImage,arrowImage;
	/**
	 * Frames are 92x15 pixels. The frame index equals selectedIndex from 0 to 4, and paint uses
	 * frame 5 when the setting toggled by item 2 is off.
	 */
	private AnimatedSprite menuItemSprite;
  
  /** Current screen width */
  private int width;

  /** Current screen height */
  private int height;

  /** X-position of the title */
  private int titleX;

  /** Item number under focus */
  private int selectedIndex = 0;

  /** Y-position of the first list item */
  private static int listY;

  /** Scroll offset of the help and about text */
  private int scrollY;

  /** Direction in which the arrow images move */
  private int scrollDirection;

  /** Left/right image offset for the arrow images */
  private int arrowOffset;

  private final GameMIDlet midlet;
  /**
   * The loop in run continues only while this field refers to the running thread, so setting it to
   * null or replacing it ends the old loop at its next check.
   */
  private Thread animationThread;
  /**
   * Counts ticks. showMessage resets it, and the message screen closes once it passes 30, roughly
   * 1.5 seconds at 50 ms per tick.
   */
  private int frameCounter;

  /**
   * On the slot list it is both the left soft-key label and the choice between Save and Load. On
   * screen 5 it is the message text.
   */
  private String currentTitle;
  /**
   * Names of the three save slots
   */
  public static String[] slotNames = new String[3];
  
	public MenuCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		width = getWidth();
		height = getHeight();
		titleX = width;
		scrollY = 0;
		// Centres five 22-pixel rows. For example, a height of 208 gives (208-110)/2 = 49.
		listY = (height - 22 * 5) / 2;
		backgroundImage =	MenuCanvas2.loadImage("menuscreen.png");
		arrowImage = MenuCanvas2.loadImage("arrow.png");
		menuItemSprite = new AnimatedSprite(MenuCanvas2.loadImage("menuitem.png"),92,15);
	}

  /**
   * Draws the About Screen
   * @param g Graphics context
   */
  private final void drawAbout(Graphics g) {
    // Text starts near the bottom (height-44) and moves up as run lowers scrollY. Anchor 17 is
    // TOP|HCENTER, and lines are 22 pixels apart.
    final int spacing = 22;
	g.setColor(0xffffff);
	final int x = width/2;
	int y =height-44;
	g.setClip(0,10,width,y);
	y = y+ scrollY;
	
	g.drawString(midlet.getAppProperty("MIDlet-Name"), x, y, 17);
    g.drawString("Version " + midlet.getAppProperty("MIDlet-Version"), x, y+spacing, 17);

    g.drawString("Developed at ", x, y+spacing * 3, 17);
    g.drawString(midlet.getAppProperty("MIDlet-Vendor"), x, y+spacing * 4, 17);

    g.drawString("Help and support @", x, y+spacing * 6, 17);
    g.drawString("www.gamestudio.example", x, y+spacing * 7, 17);

    g.drawString("Thanks for playing", x, y+spacing * 9, 17);
    g.drawString(midlet.getAppProperty("MIDlet-Name"), x, y+spacing * 10, 17);
    g.drawString("GameStudio Crew", x, y +spacing * 11, 17);
    g.setClip(0, 0, width, height);
  }

  /**
   * Draws the Help Screen
   * @param g Graphics context
   */
  private final void drawHelp(Graphics g) {
	// Uses the fixed 176x208 layout. Here scrollY counts whole lines (0 down to -10), so y = 10 +
	// scrollY*h. Anchor 20 is TOP|LEFT.
	g.setClip(0,10,176,186);
	g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
	g.setColor(0xffffff);
	int h = g.getFont().getHeight();
	int x = 10;
	int y = 10+ scrollY*h;
	
	g.drawString("Introduction :           ", x, y, 20);
	g.drawString("   Take good care of your", x, y+=h, 20);
	g.drawString("pet  so  it will live   a", x, y+=h, 20);
	g.drawString("long   and   happy  life.", x, y+=h, 20);
	g.drawString("Monitor your pet's status", x, y+=h, 20);
	g.drawString("daily  and   take  action", x, y+=h, 20);
	g.drawString("when  status is low.     ", x, y+=h, 20);
	g.drawString("                         ", x, y+=h, 20);
	g.drawString("Controls :               ", x, y+=h, 20);
	g.drawString("   Use Keys left or right", x, y+=h, 20);
	g.drawString("to  navigate  the  tabs  ", x, y+=h, 20);
	g.drawString("   Use  Key  1  or  2  to", x, y+=h, 20);
	g.drawString("perform the action.      ", x, y+=h, 20);
	g.drawString("   Your pet  will  die if", x, y+=h, 20);
	g.drawString("health goes to  zero,  so", x, y+=h, 20);
	g.drawString("monitor it closely.      ", x, y+=h, 20);
	
	g.setClip(0,0,176,208);
  }

  /**
   * Reads all saved slot names into slotNames
   */
  public final void loadSlotNames() {
    // Slots default to "None", so a failed read leaves them empty and Load ignores them.
    slotNames[0] = slotNames[1] = slotNames[2] = "None";
    try {
    	 RecordStore rs = RecordStore.openRecordStore("MP2", true);
         // One 512-byte buffer is wrapped once. Each getRecord overwrites the buffer, and reset()
         // returns the stream to its start so readUTF reads the record's first string, the name.
         // Any failure stops the loop and leaves later slots as "None".
         byte[] data = new byte[512];
         ByteArrayInputStream bi = new ByteArrayInputStream(data);
         DataInputStream dataIS = new DataInputStream(bi);
         try {
           for (int i = 1; i <= 3; i++) {
             rs.getRecord(i, data, 0);
             dataIS.reset();
             slotNames[i-1] = dataIS.readUTF();
           }
         } finally {
           rs.closeRecordStore();
         }
         rs = null;
        
    }  catch (Exception e) {
      System.out.println("MenuCanvas : Error getNames "+e);
    }
  }

  /**
   * Handles key input
   * @param key current key pressed
   */
  public final void keyPressed(int key) {
    switch (key) {
    case -3: // left arrow
    case KEY_NUM4:
      if (screen == 2) {
        // Wraps from 0 to 4 across the five main items.
        selectedIndex = (selectedIndex - 1 < 0 ? 4 : selectedIndex - 1);
      }
      return;
    case -4: // right arrow
    case KEY_NUM6:
      if (screen == 2) {
        selectedIndex = (selectedIndex + 1) % 5;
      }
      return;
    case -1: // up arrow
    case KEY_NUM2:
      if (screen == 2) {
        return;
      } else if (screen == 3) {
        // Wraps across the three slots.
        selectedIndex = (selectedIndex - 1 < 0 ? 2 : selectedIndex - 1);
      } else if (screen ==6) {
    	 // Help scroll runs from 0 (top) down to -10 lines. Up moves toward 0 and stops there.
    	 scrollY = (scrollY + 1 >= 0 ? 0 : scrollY + 1); 
		}
      return;
    case -2: // down arrow
    case KEY_NUM8:
      if (screen == 2) {
        return;
      } else if (screen == 3) {
        selectedIndex = (selectedIndex + 1) % 3;
      } else if (screen ==6) {
     	 scrollY = (scrollY - 1 < -10 ? scrollY : scrollY-1); 
		}
      return;
    case -5: // centre key
    case KEY_NUM5:
      switch (screen) {
      case 2:
        // Main items: 0 starts a new game, 1 opens Load, 2 flips the Settings flag that gates
        // music, 3 opens help and 4 opens about.
        if (selectedIndex == 1) {
        	loadSlotNames();
        	currentTitle="Load";
        	// Recentres for three rows. For example, 208 gives (208-66)/2 = 71.
        	listY = (height-22*3) / 2;
        	titleX = width;
            scrollY = 0;
            screen = 3;
            selectedIndex = 0;
         } else if (selectedIndex == 0) {
          // Stops the menu thread before the game screen takes over the display.
          stopAnimation();
          midlet.startNewGame();
          selectedIndex = 0;
        } else if (selectedIndex == 2) {
        	Settings.setSetting(!Settings.getSetting());
        } else if (selectedIndex == 3) {
          scrollY = 0;
          screen = 6;
          selectedIndex = 0;
        } else if (selectedIndex == 4) {
          scrollY = 0;
          screen = 7;
          selectedIndex = 0;
        }
        break;
      case 3:
      	// One slot list serves both modes. Save goes to the name screen with record ID
      	// selectedIndex+1, and Load ignores slots still named "None".
      	if(currentTitle.equals("Save")){
      		
      		midlet.showNameScreen(selectedIndex+1);
      		
      	}else if(currentTitle.equals("Load")){
      		
      		if(!slotNames[selectedIndex].equals("None")){
      			midlet.startGame(selectedIndex+1);
      		}
      	}
        break;
      case 5:
      // Select on message, help or about returns to the main menu and resets the animation fields.
      case 6:
      case 7:
        selectedIndex = 0;
        listY = (height - 22 * 5) / 2;
        scrollDirection = -1;
        arrowOffset = 1;
        screen = 2;
        titleX = width;
        scrollY = 0;
        break;
      case 4:
        break;
      }
      return;

    // The left soft key acts as select only on the main menu and the slot list.
    case -6: // left soft key
      if (screen == 2 || screen == 3) {
        keyPressed (KEY_NUM5);
      }
      return;
    // The right soft key quits from the main menu and returns to the main menu from the slot list,
    // help or about.
    case -7: // right soft key
      if (screen == 2) {
        stopAnimation();
        midlet.quit();
        return;
      } else if (screen == 3||screen==6||screen==7) {
    	  selectedIndex = 0;
          listY = (height - 22 * 5) / 2;
          scrollDirection = -1;
          arrowOffset = 1;
          screen = 2;
          titleX = width;
          scrollY = 0;
          return;
	}
      break;
    }
  }

  /**
   * Paints the current screen
   * @param g Graphics context
   */
  public final void paint(Graphics g) {
	g.setColor(0x000000);
	g.fillRect(0,0,width,height);
	// Centres the fixed 176x208 layout on the real screen. For example, a 240x320 screen gives an
	// offset of (32, 56).
	g.translate((width-176)/2,(height-208)/2);
	g.drawImage(backgroundImage,0,0,Graphics.LEFT|Graphics.TOP);
	
	try {
    switch (screen) {
    case 2://2, main menu
      // The sprite frame follows the selection. Frame 5 replaces item 2 when the setting is off.
      menuItemSprite.setFrame(selectedIndex);
      if(!Settings.getSetting() && selectedIndex==2){
    	  menuItemSprite.setFrame(5);
      }
      menuItemSprite.draw(g, 42, 158);
      
      // Each arrow is clipped to 14x15. The two clips move in opposite directions as arrowOffset
      // changes.
      g.setClip(24+arrowOffset, 158, 14, 15);
      g.drawImage(arrowImage, 24+arrowOffset, 158, Graphics.LEFT|Graphics.TOP);
      
      g.setClip(134-arrowOffset, 158, 14, 15);
      // The image is drawn 14 pixels left of its clip (120 against 134), so only its columns 14 to
      // 27 show.
      g.drawImage(arrowImage, 120-arrowOffset, 158, Graphics.LEFT|Graphics.TOP);
      g.setClip(0,0,176,208);
      
      g.setColor(0xffffff);
      g.drawString("Select",0, 208, Graphics.BOTTOM|Graphics.LEFT);
      g.drawString("Exit",176, 208, Graphics.BOTTOM|Graphics.RIGHT);
      break;
    case 3://3, loading or saving game
      g.setFont(menuFont);
      g.setColor(0x000000);
      // All three names are drawn in black, then the selected one is drawn again in the highlight
      // colour.
      for (int i = 0; i < 3; i++) {
        g.drawString(slotNames[i], width / 2, listY + i * 22, 17);
      }
      g.setColor(0xb3801b);
      g.drawString(slotNames[selectedIndex], width / 2, listY + selectedIndex * 22, 17);
      g.setColor(0xffffff);
      g.drawString(currentTitle,0, 208, Graphics.BOTTOM|Graphics.LEFT);
      g.drawString("Back",176, 208, Graphics.BOTTOM|Graphics.RIGHT);
      break;
    case 5://5, message
      g.setFont(menuFont);
      g.setColor(0x000000);
      g.drawString(currentTitle, 88,  208/2, Graphics.BASELINE|Graphics.HCENTER);
      
      
      break;
    case 6://6, help
    	 g.setFont(menuFont);
    	 drawHelp(g);
    	 g.setColor(0xffffff);
    	 g.drawString("Back",176, 208, Graphics.BOTTOM|Graphics.RIGHT);
       break;
     case 7: //7, about
    	 g.setFont(menuFont);
         drawAbout(g);
         g.setColor(0xffffff);
    	 g.drawString("Back",176, 208, Graphics.BOTTOM|Graphics.RIGHT);
      break;
      default:
    }
	}catch (Exception e) {
      // Any paint failure, such as a frame index the sprite rejects, is printed instead of ending
      // paint.
      System.out.println("Error : Menu Canvas : paint screen No"+screen+"Item no :"+selectedIndex+e);
	}
  }

  public final void run() {
    while ((Thread.currentThread() == animationThread)) {
      try {
        long time = System.currentTimeMillis();
        frameCounter++;
        // On the menu and the slot list, titleX slides 2 pixels per tick toward the centre, and
        // scrollY grows until it reaches twice mediumFont's height.
        if (screen==2||screen==3) {
          if(titleX > width/2)
              titleX-=2;
          if (scrollY < 2 * mediumFont.getHeight()) {
            scrollY++;
          }
          
           // Moves the size of arrorw image per frame, if the go beyond, change the direction of moves
          arrowOffset += scrollDirection;
          // Starting at offset 1 with direction -1, the offset goes 0, -1 (flips), 0 up to 5
          // (flips), so it bounces between -1 and 5.
          if(arrowOffset < 0 || arrowOffset > 4){
        		scrollDirection *= -1;

          }
        } else if (screen ==5&& frameCounter > 30) {
          currentTitle = "";
          selectedIndex = 0;
          listY = (height - 22 * 5) / 2;
          screen = 2;
          titleX = width;
          scrollY = 0;
        } else if (screen ==7) {
          // About scrolls up 1 pixel per tick until -330, then a simulated select returns to the
          // main menu.
          if(scrollY > -330)
        	  scrollY--;
           else
        	  keyPressed (KEY_NUM5);
        }
       
        time = System.currentTimeMillis() - time;
        
        // Sleeps for the rest of a 50 ms tick. wait needs this object's monitor, hence the
        // synchronized block. A tick that took 50 ms or more only yields.
        if (time < 50) {
          synchronized (this) {
            this.wait(50 - time);
          }
        } else {
          Thread.yield();
        }
      } catch (Exception e) {
      }
      repaint();
      // serviceRepaints waits for paint to finish before the next tick changes state.
      serviceRepaints();
    }
  }

  /**
   * Launches the message screen with the given message for about 30 frames
   * @param msg Message content in string
   */
  public final void showMessage(String msg) {
    selectedIndex = 0;
    // "Save" is not a timed message: it opens the slot list in Save mode with fresh slot names.
    if(msg.equals("Save")){
       screen = 3;
       currentTitle = msg;
       loadSlotNames();
    }else{
    screen = 5;
    // Restarts the 30-tick timer used by run.
    frameCounter = 0;
    currentTitle = msg;
    }
  }

  /**
   * Resumes the animation
   */
  public final synchronized void resumeAnimation() {
    // Replacing the thread makes any previous loop exit at its next check. The background image is
    // reloaded and the menu fields are reset for the main menu.
    animationThread = null;
    backgroundImage =	MenuCanvas2.loadImage("menuscreen.png");
      
    System.gc();
    animationThread = new Thread(this);
    animationThread.start();
    selectedIndex = 0;
    listY = (height - 22 * 5) / 2;
    arrowOffset = scrollY = 0;
    this.scrollDirection = -1;
    this.arrowOffset = 1;
    this.titleX = width;
  }

  /**
   * Stops the animation
   */
  public final synchronized void stopAnimation() {
    // The running thread sees the mismatch and exits after its current tick.
    animationThread = null;
    System.gc();
  }
}
