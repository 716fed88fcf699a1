/*
 * Full-screen canvas that runs a pet game: it owns a Pet, drives it from its own frame-loop
 * thread, and turns key presses into pet action requests or screen changes. A two-row tab menu is
 * pre-rendered into a 176x50 off-screen buffer by drawMenu whenever the cursor moves; paint shows
 * it sliding over the pet scene and draws a full overlay for the status, info and match-finder
 * screens. The loop only runs after start(); stop() ends it and cancels the game timer, and
 * leave() or a finished game hands control back to the midlet through endGame.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuCanvas2 extends FullCanvas implements Runnable
{
	/**
	 * The run loop keeps going only while this field still refers to the thread executing it, so
	 * setting it to null or to a new thread ends the old loop.
	 */
	private volatile Thread thread;
	private final GameMIDlet midlet;
	private final int height;
	private final int width;
	private Image buffer;
	private Graphics bufferGraphics;
	private int cursor;
	private Image[] buttons;
	private int bufferX;
	/**
	 * Vertical position of the menu buffer: 209 places it just below the 208-pixel layout
	 * (hidden), and 158 or less shows its full 50-pixel height.
	 */
	private int slideY;
	/**
	 * True while the menu panel is open; the select key toggles it, and update slides the panel
	 * toward the matching position.
	 */
	private boolean active = false;
	private AnimatedSprite sprite;
	public Image background;
	private Pet game;
	/**
	 * Screen shown by paint: 0 is the pet scene alone, 1 the status overlay, 2 the info overlay
	 * and 3 the match finder.
	 */
	private int state;
	private int frames;
	private Image matchIcon;
	/**
	 * Written by pause and resume and read by the loop thread without locking, hence volatile.
	 */
	private volatile boolean paused;
	private boolean wasShown;
	public int selection = 0;
	public boolean finished;
	
	MenuCanvas2(GameMIDlet gmidlet, int selection)
	{
		this(gmidlet);
		this.selection = selection;
		// Creates a new pet from the chosen selection, after the shared constructor has loaded the
		// images.
		game = new Pet(this, selection);
	}
	
	MenuCanvas2(GameMIDlet gmidlet, String[] filename)
	{
		this(gmidlet);
		// Creates the pet from the given file names instead of from a selection.
		game = new Pet(this, filename);
	}
	
	/**
	 * Shared setup: loads the images, builds the menu buffer and draws it once, but leaves game
	 * unset; the other two constructors assign it after delegating here.
	 */
	MenuCanvas2(GameMIDlet gmidlet)
	{
		thread = null;
		frames = 300;
		bufferX = 0;
		slideY = 209;
		state = 0;
		midlet = gmidlet;
		width = getWidth();
		height = getHeight();
		matchIcon = loadImage("matchfinder.png");
		background = loadImage("background.png");
		sprite = new AnimatedSprite(loadImage("option.png"), 71, 12);
		buttons = new Image[6];
		buttons[0] = loadImage("buttonx0.png");
		buttons[1] = loadImage("button0.png");
		buttons[2] = loadImage("buttonx1.png");
		buttons[3] = loadImage("button1.png");
		buttons[4] = loadImage("tabbar.png");
		buttons[5] = loadImage("tabtext.png");
		// 176 wide to match the logical layout; 50 tall holds button rows at y 0 and 15 and the
		// tab bar at y 30.
		buffer = Image.createImage(176, 50);
		bufferGraphics = buffer.getGraphics();
		drawMenu();
	}
	
	/**
	 * Pauses only if not already paused, stops the loop and timer, then reports whether the game
	 * finished.
	 */
	final void leave()
	{
		if (!paused)
			pause();
		stop();
		midlet.endGame(finished);
	}
	
	final byte[] getState()
	{
		return game.serialize();
	}
	
	public final void keyPressed(int key)
	{
		// Any key resumes a paused, visible canvas before the key itself is handled.
		if (paused && isShown())
			resume();
		switch (key)
		{
		// On the pet scene this acts on the tab under the cursor while the menu is open and leaves
		// the game while it is closed; on any other screen it just returns to the pet scene.
		case -7: // right soft key
			if (state == 0)
			{
				if (active)
					switch (cursor)
					{
					case 1:
						if (game.state != Pet.DOCTOR)
						{
							active = false;
							game.requestAction(Pet.DOCTOR);
						}
						break;

					case 0:
						if (game.state != Pet.PLAYING_BALL)
						{
							active = false;
							game.requestAction(Pet.PLAYING_BALL);
						}
						break;

					case 3:
						state = 2;
						active = false;
						break;
					}
				else
					leave();
				return;
			} else
			{
				state = 0;
				return;
			}

		case -6: // left soft key
			if (state == 0)
			{
				if (active)
					switch (cursor)
					{
					case 0:
						if (game.state != Pet.WALKING)
						{
							active = false;
							game.requestAction(Pet.WALKING);
						}
						break;

					case 1:
						if (game.state != Pet.BATHING)
						{
							active = false;
							game.requestAction(Pet.BATHING);
						}
						break;

					case 2:
						if (game.state != Pet.EATING)
						{
							active = false;
							game.requestAction(Pet.EATING);
						}
						break;

					case 3:
						state = 1;
						active = false;
						break;

					case 4:
						state = 3;
						active = false;
						break;
					}
				return;
			}
			break;

		case -5: // select key
		case KEY_NUM5:
			if (state == 3)
			{
				game.requestAction(Pet.MATCH_FINDER);
				state = 0;
				return;
			} else
			{
				active = !active;
				return;
			}

		case -3: // left arrow
		case KEY_NUM4:
			if (state == 3)
			{
				// In the match finder the cursor cycles over three choices, so 0 wraps to 2.
				cursor = (cursor - 1 >= 0 ? cursor - 1 : 2);
				return;
			} else
			{
				// Subtracting -4 wraps 0 to 4; every other value just decreases by one, keeping
				// the cursor in 0..4.
				cursor -= cursor - 1 < 0 ? -4 : 1;
				drawMenu();
				return;
			}

		case -4: // right arrow
		case KEY_NUM6:
			if (state == 3)
			{
				cursor = (cursor + 1) % 3;
				return;
			} else
			{
				// Adding -4 wraps 4 back to 0.
				cursor += cursor + 1 <= 4 ? 1 : -4;
				drawMenu();
				return;
			}

		case -2: // down arrow
			// Down jumps to the second row: from tab 0 to 2, from anything else to 4; up mirrors
			// it, from 2 to 0, otherwise to 1.
			cursor = cursor != 0 ? 4 : 2;
			drawMenu();
			return;

		case -1: // up arrow
			cursor = cursor != 2 ? 1 : 0;
			drawMenu();
			return;

		// Like the left soft key while the menu is open, except the action is requested even when
		// the pet is already in that state.
		case KEY_NUM1:
			if (active)
			{
				switch (cursor)
				{
				case 1:
					active = false;
					game.requestAction(Pet.BATHING);
					break;

				case 0:
					active = false;
					game.requestAction(Pet.WALKING);
					break;

				case 2:
					active = false;
					game.requestAction(Pet.EATING);
					break;

				case 3:
					state = 1;
					active = false;
					break;

				case 4:
					state = 3;
					active = false;
					break;
					
				}
			}
			break;

		// Unlike the right soft key, tab 2 here requests eating and the pet's current state is not
		// checked.
		case KEY_NUM2:
			if (active)
			{
				switch (cursor)
				{
				case 0:
					active = false;
					game.requestAction(Pet.PLAYING_BALL);
					return;

				case 1:
					active = false;
					game.requestAction(Pet.DOCTOR);
					return;

				case 2:
					active = false;
					game.requestAction(Pet.EATING);
					return;

				case 3:
					state = 2;
					active = false;
					break;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs garbage collection before each load and prefixes "/" so names resolve from the resource
	 * root; a failed load is printed and null is returned.
	 */
	public static final Image loadImage(String name)
	{
		Image image = null;
		System.gc();
		try
		{
			image = Image.createImage("/" + name);
		}
		catch (Exception exception)
		{
			System.out.println("Image named : " + name + " was not loaded");
			System.out.println("Exception   :" + exception + "occured");
		}
		return image;
	}

	public final void paint(Graphics g)
	{
		g.setColor(0x84a9aa);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Centers the 176x208 layout on larger screens, e.g. a 240x320 screen gives an offset of
		// 32,56.
		g.translate((width - 176) / 2, (height - 208) / 2);
		game.drawScene(g);
		// Anchor 40 is RIGHT|BOTTOM, so the label sits at the layout's bottom-right corner.
		g.drawString("Exit", 176, 208, 40);
		// Drawn after the scene so the menu panel slides over it.
		g.drawImage(buffer, bufferX, slideY, 20);
		switch (state)
		{
		case 1:
			g.drawImage(background, 0, 0, 20);
			game.drawStatus(g);
			break;

		case 2:
			g.drawImage(background, 0, 0, 20);
			game.drawInfo(g);
			break;

		case 3:
			g.drawImage(background, 0, 0, 20);
			g.setColor(0xffffff);
			g.drawString("Match Finder", 88, 20, 17);
			// Highlight box for the choice: cursor 1 gives x = 2 + 58 = 60.
			g.fillRect(2 + 58 * (cursor % 3), 84, 56, 40);
			// Each clip shows a 56x40 window of matchIcon; drawing it at y 84, 44 and 4 exposes
			// icon rows 0, 40 and 80 in the three boxes.
			g.setClip(2, 84, 56, 40);
			g.drawImage(matchIcon, 2, 84, 20);
			
			g.setClip(60, 84, 56, 40);
			g.drawImage(matchIcon, 60, 44, 20);
			
			g.setClip(118, 84, 56, 40);
			g.drawImage(matchIcon, 118, 4, 20);
			
			// Restores the full layout clip so later drawing is not cut to the last box.
			g.setClip(0, 0, 176, 208);
			g.setColor(0x000000);
			g.drawString("Back", 176, 208, 40);
			break;

		case 0:
		case 4:
		case 5:
		default:
			break;
		}
	}

	public final void pause()
	{
		synchronized (this)
		{
			paused = true;
		}
	}

	public final void resume()
	{
		synchronized (this)
		{
			paused = false;
		}
	}

	public final void run()
	{
		Thread thisThread = Thread.currentThread();
		try
		{
			// Each pass updates only when unpaused and visible; if the canvas is hidden after
			// having been shown, it pauses itself, and the next key press resumes it.
			while (thisThread == thread)
			{
				long time = System.currentTimeMillis();
				if (!paused)
					if (isShown())
					{
						if (!wasShown)
							wasShown = true;
						update();
					}
					else
					if (wasShown)
					{
						pause();
					}
				if (isShown())
				{
					// serviceRepaints blocks until paint has run, so each frame is fully drawn
					// before the timing check.
					repaint();
					serviceRepaints();
				}
				// A pass shorter than 5 ms waits for the rest, e.g. 2 ms of work waits 3 ms; wait
				// needs the monitor, hence the synchronized block.
				if((time = System.currentTimeMillis() - time) < 5L)
					synchronized (this)
					{
						wait(5L - time);
					}
				else
					Thread.yield();
			}
		}
		catch (InterruptedException e)
		{
			return;
		}
	}

	/**
	 * The buffer is not cleared; each tab image overdraws the previous one, with the selected
	 * variant (buttons[0] or [2]) used for the cursor's tab.
	 */
	private final void drawMenu()
	{
		int x = 0;
		for (int tab = 0; tab < 2; tab++)
			if (cursor == tab)
			{
				bufferGraphics.drawImage(buttons[0], x, 0, 20);
				x += buttons[0].getWidth();
			} else
			{
				bufferGraphics.drawImage(buttons[1], x, 0, 20);
				x += buttons[1].getWidth();
			}

		x = 0;
		for (int tab = 2; tab < 5; tab++)
			if (cursor == tab)
			{
				bufferGraphics.drawImage(buttons[2], x, 15, 20);
				x += buttons[2].getWidth();
			} else
			{
				bufferGraphics.drawImage(buttons[3], x, 15, 20);
				x += buttons[3].getWidth();
			}

		bufferGraphics.drawImage(buttons[4], 0, 30, 20);
		bufferGraphics.drawImage(buttons[5], 0, 0, 20);
		// Sprite frames pair with the tab: cursor 1 shows frames 2 and 3; tabs 2 and 4 show only
		// the left frame.
		sprite.setFrame(cursor * 2);
		sprite.draw(bufferGraphics, 15, 35);
		if (cursor != 4 && cursor != 2)
		{
			sprite.setFrame(cursor * 2 + 1);
			sprite.draw(bufferGraphics, 110, 35);
		}
	}

	final void setPetName(String name)
	{
		game.setPetName(name);
	}

	/**
	 * Each call starts a new thread; replacing the field makes any earlier loop exit at its next
	 * check.
	 */
	public final synchronized void start()
	{
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * The loop notices the null thread only after finishing its current pass.
	 */
	public final synchronized void stop()
	{
		thread = null;
		game.timer.cancel();
		System.gc();
	}

	private final void update()
	{
		// A finished game ends the loop and reports to the midlet from inside the loop thread.
		if (finished)
		{
			stop();
			midlet.endGame(finished);
			return;
		}
		frames++;
		if (active)
		{
			// Moves 4 pixels per frame, so opening goes 209 down to 157 in 13 frames and closing
			// climbs back to 209 in 13 frames.
			if (slideY > 158)
				slideY -= 4;
		} else
		if (slideY < 209)
			slideY += 4;
		game.updateState();
	}
}
