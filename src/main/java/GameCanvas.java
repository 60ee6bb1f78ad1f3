/*
 * Runs a fixed 176x220 game screen on a MIDP canvas. A loop thread repaints about every 120 ms,
 * and paint draws the current state into an offscreen image, then copies it to the real screen
 * with border art around it. The state byte picks the screen: logo sequence (2), splash with sound
 * prompt and asset loading (10), title with its menus (4), gameplay handed to Game (5), and two
 * text screens (8, 9). Within a screen, phase and the static menuPhase/menuAction pair step
 * through sub-menus and three-frame press animations. Key events set bits in heldKeys, and each
 * paint latches the newly pressed and released bits so every handler in that frame sees the same
 * presses. Sound uses two pools of prefetched MMAPI players, one pair per sound index, and
 * priorities decide whether a new sound may cut off the one playing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Main displayable/canvas and menu/UI controller.
final class GameCanvas extends Canvas implements Runnable, CommandListener { 
   // Owning MIDlet.
   public MainMidlet midlet = null;
   // Current screen width.
   public int width = 176;        
   // Current screen height.
   public int height = 220;       

   // Shared UI font.
   public static Font font;
   // Width of a CJK character in the UI font.
   public static int cjkCharWidth;
   // Line height of the UI font.
   public static int fontHeight;

   // Current high-level UI/game state.
   public byte state = 0; 
   // Sub-state / flow step for the current state.
   public byte phase = 0; 
   // Duration of the last frame in milliseconds.
   long frameTime;
   // The main loop thread.
   private volatile Thread thread;
   // Keys newly pressed, latched for the current frame.
   private static int pressedLast;
   // Keys newly released, latched for the current frame.
   private static int releasedLast;  
   // Currently held key mask.
   private static int heldKeys;       
   // Keys newly pressed since the last frame.
   private static int pressedNow;
   // Keys newly released since the last frame.
   private static int releasedNow;     
   // Intro logo image object.
   private Image logoImage = null;
   // Index of the current intro logo image.
   private byte logoIndex = 0;
   // Selected main-menu entry.
   public byte menuIndex = 0;
   // Whether a game has been started, which enables continuing it.
   public boolean gameStarted = false;
   // The sole active game object.
   Game game;
   // Whether the canvas is hidden.
   public boolean paused = false;
   // Splash-screen background image.
   private Image backgroundImage;
   // Shared UI atlas.
   public Image uiImage;
   // Animation table loaded from myth.mdat.
   public short[][] mdatEntries;
   // Frame table loaded from myth.fdat.
   public short[][] frameData;
   // Piece table loaded from myth.pdat.
   public short[] pieceData;
   // Sprite atlas for the intro animation.
   private Image mythImage;
   // Image drawn at the bottom of the title screen.
   private Image mammothImage;
   // Index of the scrolling title background.
   public byte backgroundIndex;
   
   /**
    * Sound table indexed by sound number: entry i holds the number used in the resource name
    * "/<n>.map" and as the index into mimeIndex, and a negative entry makes createPlayer return
    * null. Its length sets the size of both player pools and of the loops that fill them.
    */
   private static final byte[] mapIds = {
      0, 1, 2, 3, 4, 5, 6, 7, 8
   };

   /**
    * Priority of each sound index. playSound refuses a new sound whose priority is below that of a
    * sound still started, while an equal or higher one replaces it. For example, with index 6
    * (priority 3) playing, index 7 (priority 1) is dropped and index 5 (priority 4) stops it and
    * starts.
    */
   private static final byte[] priorities = {
      0, 0, 0, 0, 0, 4, 3, 1, 2
   };

   /**
    * Selects the entry of mimeTypes for each sound number: numbers 0 to 3 and 8 are created as
    * "audio/x-wav", 4 to 7 as "audio/midi".
    */
   private static final byte[] mimeIndex = {
      0, 0, 0, 0, 1, 1, 1, 1, 0
   };

   private static final String[] mimeTypes = {
      "audio/x-wav", "audio/midi", "audio/mpeg"
   };

   /**
    * Sound index whose players were last started, or -1 when none; playSound sets it, and
    * stopCurrentPlayer, closePlayers and reloadPlayers clear it.
    */
   public int playingIndex = -1;
   
   // Primary player pool.
   public Player[] primaryPlayers;

   // Secondary player pool.
   public Player[] secondaryPlayers;
   
   // Used to notify the audio layer of lifecycle transitions.
   public static int pendingAction = -1;
   // Current title-flow / confirmation state.
   private static byte confirmChoice = -1;

   // Offscreen buffer.
   Graphics offscreenGraphics;
   /**
    * Every state draws into this 176x220 image, and paint copies it to the device screen at (32,
    * 50) each frame.
    */
   Image offscreen;


   // Border artwork drawn around the offscreen buffer.
   Image leftEdge;
   Image rightEdge;
   Image topEdge;
   Image bottomEdge;

   // Accumulated play time.
   public long playTime = 0;
   // Logo animation timer.
   private int logoTimer = 0;
   
   // Selected and unselected label colours.
   private static int[][] buttonColors = {
      { 16766305, 7953687 }, { 11307045, 4929025 }
   };

   // Whether background music is enabled.
   private static boolean musicEnabled = true;
   // Current sound-option selection.
   public int optionIndex = 0;
   // Height of the bars used for the title transition.
   int fadeOffset;

   // Whether the intro animation has already finished.
   private static boolean introFinished = false;
   // Whether a key is held on the title or gameplay screen.
   public static boolean selectHeld = false;
   // Frame counter on the title screen.
   private static int frameCounter = 0;
   // Shared horizontal bob offset for the menu arrows.
   private static int bobOffset = 0;
   // Current main-menu phase.
   private static int menuPhase = -1;
   // Current intro background scroll offset.
   public int bgScroll = 0;
   // Whether the intro background is scrolling back to the opening position.
   private boolean scrollReverse = false;
   // Current intro animation frame.
   private int introFrame;
   // Remaining hold time after the intro animation.
   private int introHold;
   // Source and destination rectangles of the button press animation frames.
   private static final int[][] buttonRects = {
      { 0x50, 0x23, 0x2F, 0xD, 0x40, 0xA6 },
      { 0x78, 0x41, 0x38, 0x8, 0x3D, 0xA8 },
      { 0x99, 0x49, 0x45, 0x1, 0x37, 0xAD }
   };

   // Current offset of the sliding border bars.
   private static int slideOffset = 0;
   // Pending menu action that starts a click animation.
   private static int menuAction = -1;
   // Current sub-menu option index.
   private int selectedItem = 0;
   // Current tab in the text list screen.
   int menuCursor = 0;
   // Current scrolling line offset in the text list screen.
   int scrollLine = 0;
   // Number of line breaks seen by the last wrapText call.
   static int lineCount = 0;


   /**
    * Fixes the logical screen at 176x220 whatever the device size, measures the small system font,
    * loads the border images and splash background, and builds the sound players before the first
    * frame.
    */
   public GameCanvas(MainMidlet gameMidlet) {
      this.midlet = gameMidlet;
      this.width = 176;
      this.height = 220;
      font = Font.getFont(0, 0, 8);
      // The menu arrows are placed two of these widths either side of the screen centre.
      cjkCharWidth = font.stringWidth("\u6B63");
      setFullScreenMode(true);
      fontHeight = font.getHeight();
      offscreen = Image.createImage(176, 220);
      offscreenGraphics = offscreen.getGraphics();
      // An IOException is swallowed, so any image after the failing one stays null.
      try {
         topEdge = Image.createImage("/backtop.pkg");
         bottomEdge = Image.createImage("/backbottom.pkg");
         leftEdge = Image.createImage("/backleft.pkg");
         rightEdge = Image.createImage("/backright.pkg");
      } catch (IOException e) {}
   
      if (backgroundImage == null) {
         this.backgroundImage = ResourceLoader.loadImageFromPkg("/fp.png");
      }
      
      // Picks the title background: the remainder gives 0 to 4, and 2 is turned into 0, so only 0,
      // 1, 3 and 4 reach drawBackground.
      backgroundIndex = (byte) (ResourceLoader.nextPositiveInt() % 5);

      if (backgroundIndex == 2) {
         backgroundIndex = 0;
      }
      
      // The pools exist before any sound request, and the first frame shows the logo sequence
      // (state 2).
      reloadPlayers();
      setState((byte) 2);
      game = new Game(this);
      // The boolean from Game.loadSetting for "mythSetup" becomes normalSaveExists, which the main
      // and mode menus read to dim or refuse loading.
      ResourceLoader.normalSaveExists = Game.loadSetting("mythSetup");
   }

   // Set the current confirmation/title-flow choice.
   public final void setConfirmChoice(byte choice) {
      // Read by handleOptionInput and drawList: 0 sends their back and confirm keys to the title
      // menu, 1 sends them straight back to gameplay.
      confirmChoice = choice;
   }

   /**
    * Replaces both pools with new players, one primary and one secondary per sound index, closing
    * any old ones first. The second player lets playSound restart a sound by switching between the
    * two.
    */
   private void reloadPlayers() {
      if (primaryPlayers != null) {
         closePlayers();
      }

      primaryPlayers = new Player[mapIds.length];
      secondaryPlayers = new Player[mapIds.length];

      for (int i = 0; i < mapIds.length; i++) {
         primaryPlayers[i] = createPlayer(i);
         secondaryPlayers[i] = createPlayer(i);
      }

      // Nothing plays after a rebuild, so no index is current.
      playingIndex = -1;
   }

   /**
    * Loads "/n.map" from the JAR as a realized, prefetched Player so a later start need not load
    * anything. It returns null for a negative mapping, a missing resource or a failing
    * Manager.createPlayer; if realize or prefetch throws, the player already created is returned
    * without being prefetched.
    */
   private Player createPlayer(int index) {
      byte range = mapIds[index];
      if (range < 0) {
         return null;
      }
   
      Player player = null;
      InputStream resourceAsStream = null;
      // Sound number 4, for example, gives the path "/4.map".
      String path = new StringBuffer().append("/").append(range).append(".map").toString();

      try {
         if ((resourceAsStream = getClass().getResourceAsStream(path)) != null) {
            player = Manager.createPlayer(resourceAsStream, mimeTypes[mimeIndex[range]]);
            player.realize();
            player.prefetch();
         }

         if (player == null) {
            return player;
         }
      } catch (Exception e) {
         return player;
      }
      return player;
   }

   /**
    * Starts the sound at index, subject to the music switch and the priorities. For the index that
    * is already current, it swaps players: the started one is stopped and the other one started,
    * or the primary one if neither runs. Any other index first stops both players of the current
    * sound, then starts its own primary player and becomes current. Exceptions from the players
    * are swallowed.
    */
   public final void playSound(int index, int loopCount) {
      if (!musicEnabled) {
         return;
      }
      if (index < 0 || index > mapIds.length) {
         return;
      }
      if (primaryPlayers[index] == null) {
         return;
      }
      // loopCount is only tested here; a zero value means no sound.
      if (loopCount == 0) {
         return;
      }
      // The priority check applies only while a player of the current index is in the STARTED
      // state, so a sound that has ended never blocks another.
      if (this.playingIndex != -1
            && (primaryPlayers[playingIndex].getState() == Player.STARTED 
            || secondaryPlayers[playingIndex].getState() == Player.STARTED)) {
         if (priorities[index] < priorities[playingIndex]) {
            return;
         }
      }
      try {
         if (playingIndex == index) {
            if (playingIndex != -1 
                  && primaryPlayers[playingIndex].getState() == Player.STARTED) {
               primaryPlayers[index].stop();
               secondaryPlayers[index].start();
            } else if (playingIndex != -1 
                  && secondaryPlayers[playingIndex].getState() == Player.STARTED) {
               secondaryPlayers[index].stop();
               primaryPlayers[index].start();
            } else {
               primaryPlayers[index].start();
            }
         } else {
            // Both players of the old index are stopped so neither keeps sounding under the new
            // one.
            if (this.playingIndex != -1) {
               primaryPlayers[playingIndex].stop();
               secondaryPlayers[playingIndex].stop();
            }
            primaryPlayers[index].start();
            playingIndex = index;
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Stops the primary player of the current sound and clears playingIndex. Nothing changes when
    * no sound is current or its primary player is not in the STARTED state.
    */
   public final void stopCurrentPlayer() {
      if (playingIndex > -1
            && primaryPlayers[playingIndex].getState() == Player.STARTED) {
         try {
            primaryPlayers[this.playingIndex].stop();
            this.playingIndex = -1;
         } catch (Exception e) {
            return;
         }
      }
   }

   /**
    * Releases every player in both pools. The try wraps each pair, so an exception on one pair
    * ends only that pair's closing and the loop goes on with the next index.
    */
   public final void closePlayers() {
      for (int i = 0; i < primaryPlayers.length; i++) { 
         try {
            primaryPlayers[i].close();
            secondaryPlayers[i].close();
         } catch (Exception e) {
         }
      }
      // Both pools are closed here.
      playingIndex = -1;
   }

   /**
    * Applies a pending lifecycle change once per shown frame. pendingAction 0, set by hideNotify,
    * makes it return at once; 1, set by showNotify, is reset to -1 and falls through. Past that
    * point the current sound is stopped whenever music is switched off.
    */
   private void updateAudio() {
      switch (pendingAction) {
         case 0:
            return;
         case 1:
            pendingAction = -1;
            break;
      }

      if (!musicEnabled) {
         stopCurrentPlayer();
      }
   }
   // Start the main loop thread.
   public final synchronized void startLoop() {
      // The new thread becomes the current one; run keeps looping only while thread still refers
      // to it.
      thread = new Thread(this);
      thread.start();
   }
   // Stop the main loop thread and pause audio.
   public final synchronized void stopLoop() {
      // A null thread ends run at its next check, after at most one frame's wait.
      thread = null;
      stopCurrentPlayer();
   }
   // Main update/render loop.
   public final void run() {
      // Each pass records its start time, does one update and paint if the canvas is shown, then
      // waits out the rest of 120 ms.
      long now;
      Thread currentThread = Thread.currentThread();
      // A second startLoop replaces thread, so the older thread sees a mismatch here and ends.
      while (currentThread == thread) {
         try {
            now = System.currentTimeMillis();
            if (isShown()) {
               // Play time grows only in gameplay (state 5) while the game is in its state 0 and
               // in mode 2, or in mode 1 with subMode 5.
               if (state == 5
                     && game.state == 0
                     && (game.mode == 2
                           || (game.mode == 1
                                 && game.subMode == 5))) {
                  // frameTime comes from the previous pass and includes its wait. A negative value
                  // or one over 1000 ms is counted as 120 ms instead.
                  if (frameTime >= 0L && frameTime <= 1000L) {
                     playTime += frameTime;
                  } else {
                     playTime += 120L;
                  }
               }

               updateAudio();
               repaint();
               // serviceRepaints blocks until paint has run, so the update and drawing are
               // finished before the timing below.
               serviceRepaints();
            }
            frameTime = System.currentTimeMillis() - now;

            // Cap the loop at one frame per 120 ms.
            if (frameTime < 120L) {
               // wait needs this object's monitor; a pass that took 30 ms, for example, waits 90
               // ms.
               synchronized (this) {
                  wait(120 - frameTime);
               }
            }

            // Measured again after the wait, so the next pass sees the whole frame length, about
            // 120 ms for a fast frame.
            frameTime = System.currentTimeMillis() - now;
         } catch (Exception e) {}
      }
   }

   // Main render dispatcher.
   public final void paint(Graphics graphics) {
      // While hidden nothing is drawn, and the latching below is skipped as well.
      if (paused) {
         return;
      }

      // Borders are skipped on the logo screen.
      int presentFlag = -100;

      // Set font to smallest size.
      offscreenGraphics.setFont(Font.getFont(0, 0, 8));
      // Update input states.
      pressedLast = pressedNow;
      releasedLast = releasedNow;
      // Clearing the pending masks makes each press visible to isJustPressed for exactly one
      // frame; keyPressed and keyReleased refill them for the next one.
      pressedNow = 0;
      releasedNow = 0;
      try {
         // Every frame starts from a black 176x220 buffer with the clip reset, so no screen has to
         // clear itself first.
         offscreenGraphics.setColor(0);
         offscreenGraphics.fillRect(0, 0, width, height);
         offscreenGraphics.setClip(0, 0, width, height);
         switch (state) {
            case 2:
               presentFlag = 1;
               drawLogo(offscreenGraphics);
               break;

            case 4:
               drawTitle(offscreenGraphics);
               break;

            case 5:
               // Game.handlePause runs before drawScene updates and paints the game.
               this.handlePause();
               drawScene(offscreenGraphics);
               break;

            // State 7 draws nothing, leaving the buffer black.
            case 7:
               break;

            case 8:
               drawListScreen(offscreenGraphics);
               break;

            case 9:
               drawListScreen(offscreenGraphics);
               break;

            case 10:
               drawSplash(offscreenGraphics);
               break;
            
            default:
               // Fallback text for unknown states.
               offscreenGraphics.setColor(0xffffff);
               offscreenGraphics.drawString(ResourceLoader.getString(18),
                     width / 2, height / 2, 
                     Graphics.HCENTER | Graphics.TOP);
               break;
         }
      } catch (Exception e) {}
      // The buffer sits at (32, 50), which centres it in the 240x320 area the borders are laid out
      // for: (240 - 176) / 2 = 32 and (320 - 220) / 2 = 50.
      graphics.drawImage(offscreen, 32, 50, 0);
      // The top and bottom images start after the left image's width, and the right and bottom
      // ones are placed against x 240 and y 320.
      if (presentFlag != 1) {
         graphics.drawImage(topEdge,
            leftEdge.getWidth(), 0, 0);
         graphics.drawImage(bottomEdge, 
            leftEdge.getWidth(), 320 - bottomEdge.getHeight(), 0);
         graphics.drawImage(leftEdge, 0, 0, 0);
         graphics.drawImage(rightEdge, 
            240 - rightEdge.getWidth(), 0, 0);
      }
   }

   // Translate phone keys into canvas button flags.
   protected final void keyPressed(int keyCode) {
      // Kept to find which bits this event newly sets.
      int previousHeld = heldKeys;
      
      // Any key down on the title or gameplay screen sets selectHeld; any release in keyReleased
      // clears it.
      if (state == 4 || state == 5) {
         selectHeld = true;
      }
      
      // Handle number keys and pound/star keys
      switch (keyCode) {
         case Canvas.KEY_STAR: // '*' (42)
            heldKeys |= 0x0400; // star
            break;
         case Canvas.KEY_POUND: // '#' (35)
            heldKeys |= 0x0800; // pound
            break;
         case Canvas.KEY_NUM0: // '0' (48)
            heldKeys |= 0x0001;
            break;
         case Canvas.KEY_NUM1: // '1' (49)
            heldKeys |= 0x0002;
            break;
         case Canvas.KEY_NUM2: // '2' (50)
            heldKeys |= 0x0004;
            break;
         case Canvas.KEY_NUM3: // '3' (51)
            heldKeys |= 0x0008;
            break;
         case Canvas.KEY_NUM4: // '4' (52)
            heldKeys |= 0x0010;
            break;
         case Canvas.KEY_NUM5: // '5' (53)
            heldKeys |= 0x0020;
            break;
         case Canvas.KEY_NUM6: // '6' (54)
            heldKeys |= 0x0040;
            break;
         case Canvas.KEY_NUM7: // '7' (55)
            heldKeys |= 0x0080;
            break;
         case Canvas.KEY_NUM8: // '8' (56)
            heldKeys |= 0x0100;
            break;
         case Canvas.KEY_NUM9: // '9' (57)
            heldKeys |= 0x0200;
            break;
         // Device key codes outside the Canvas constants: -5 sets 0x80000, -6 sets 0x20000, and -7
         // and -11 share 0x40000.
         case -5:
            heldKeys |= 0x80000;
            break;
         case -6:
            heldKeys |= 0x20000;
            break;
         case -11:
         case -7:
            heldKeys |= 0x40000;
            break;
      }

      // Handle directional/action keys
      if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
         switch (getGameAction(keyCode)) {
            case (Canvas.UP):
               heldKeys |= 0x4000;
               break;
            case (Canvas.LEFT):
               heldKeys |= 0x1000;
               break;
            case (Canvas.RIGHT):
               heldKeys |= 0x2000;
               break;
            case (Canvas.DOWN):
               heldKeys |= 0x08000;
               break;
            case (Canvas.FIRE):
               heldKeys |= 0x10000;
               break;
            default:
                  break;
         }
      }
   
      // Keeps only bits that were clear before and are set now. With UP held (0x4000) and FIRE
      // pressed, heldKeys becomes 0x14000, the XOR is 0x10000 and pressedNow gains 0x10000; a
      // repeat event for a key already held adds nothing.
      pressedNow |= (previousHeld ^ heldKeys) & ~previousHeld;
   }

   // Translate phone keys into canvas button flags.
   protected final void keyReleased(int keyCode) {
      int previousHeld = heldKeys;
      selectHeld = false;

      // Handle number keys and pound/star keys
      switch (keyCode) {
         case Canvas.KEY_STAR: // '*' (42)
            heldKeys &= ~0x0400; // star
            break;
         case Canvas.KEY_POUND: // '#' (35)
            heldKeys &= ~0x0800; // pound
            break;
         case Canvas.KEY_NUM0: // '0' (48)
            heldKeys &= ~0x0001;
            break;
         case Canvas.KEY_NUM1: // '1' (49)
            heldKeys &= ~0x0002;
            break;
         case Canvas.KEY_NUM2: // '2' (50)
            heldKeys &= ~0x0004;
            break;
         case Canvas.KEY_NUM3: // '3' (51)
            heldKeys &= ~0x0008;
            break;
         case Canvas.KEY_NUM4: // '4' (52)
            heldKeys &= ~0x0010;
            break;
         case Canvas.KEY_NUM5: // '5' (53)
            heldKeys &= ~0x0020;
            break;
         case Canvas.KEY_NUM6: // '6' (54)
            heldKeys &= ~0x0040;
            break;
         case Canvas.KEY_NUM7: // '7' (55)
            heldKeys &= ~0x0080;
            break;
         case Canvas.KEY_NUM8: // '8' (56)
            heldKeys &= ~0x0100;
            break;
         case Canvas.KEY_NUM9: // '9' (57)
            heldKeys &= ~0x0200;
            break;
         case -5:
            // These negative masks each clear a single bit: -0x80001 is ~0x80000 in two's
            // complement, just like the ~ masks above.
            heldKeys &= -0x80001;
            break;
         case -6:
            heldKeys &= -0x0020001;
            break;
         case -11:
         case -7:
            heldKeys &= -0x0040001;
            break;
      }

      // Handle directional/action keys
      if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
         switch (getGameAction(keyCode)) {
            case (Canvas.UP):
               heldKeys &= -0x4001;
               break;
            case (Canvas.LEFT):
               heldKeys &= -0x1001;
               break;
            case (Canvas.RIGHT):
               heldKeys &= -0x2001;
               break;
            case (Canvas.DOWN):
               heldKeys &= -0x8001;
               break;
            case (Canvas.FIRE):
               heldKeys &= -0x10001;
               break;
            default:
               break;
         }
      }
      // Keeps bits that were set before and are clear now: releasing FIRE from 0x14000 leaves
      // 0x4000 and adds 0x10000 to releasedNow.
      releasedNow |= (previousHeld ^ heldKeys) & previousHeld;
   }

   /**
    * Reads the live key mask, so it is true on every frame the key is down; drawList uses it to
    * scroll continuously.
    */
   public final boolean isHeld(int key) {
      if ((heldKeys & key) != 0) {
         return true;
      }
      return false;      
   }

   /**
    * Reads the mask latched at the start of the current paint, so a press answers true for one
    * frame only. A mask with several bits is true when any of them was pressed.
    */
   public final static boolean isJustPressed(int key) {
      // Check if the current key mask is in the just pressed list. 
      if ((pressedLast & key) != 0) {
         return true;
      } 
      return false;
   }

   public final void commandAction(Command cmd, Displayable d) {}

   // Enter the paused state and stop audio.
   protected final void hideNotify() {
      paused = true;
      // Clearing all masks keeps a key that was down at hide time from staying set after the
      // canvas comes back.
      resetInput();
      // Marks the hide for updateAudio and showNotify.
      pendingAction = 0;
      stopCurrentPlayer();
      // The game's current state is kept in lastState unless it is already 5, so hiding twice
      // does not overwrite the state to resume. Game state 6 is left as it is.
      if (state == 5 && game.state != 6) {
         if (game.state != 5) {
            game.lastState = game.state;
         }
         game.setState((byte) 5);
      }
   }

   // Resume from paused state.
   protected final void showNotify() {
      // Only a hide followed by a show becomes 1, which updateAudio consumes on the next shown
      // frame.
      if (pendingAction == 0) {
         pendingAction = 1;
      }
      paused = false;
   }



   // Change the current high-level UI/game state.
   public final void setState(byte newState) {
      // Every state change clears selectHeld. Entering state 5 marks a game as started, which
      // enables main-menu entry 1, and stops the title music.
      state = newState;
      selectHeld = false;
      if (state == 5) {
         gameStarted = true;
         stopCurrentPlayer();
      }
   }

   // Change the current main-menu phase.
   public final void setMenuPhase(int newPhase) {
      menuPhase = newPhase;
   }

   // Render the intro logo sequence.
   public final void drawLogo(Graphics graphics) {
      // Accumulate the frame time.
      logoTimer += frameTime;
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, width, height);

      // Logo 0 has no delay, so the first frame loads "/logo_0.png" at once. After 3000 ms
      // "/logo_1.png" replaces it, and 3000 ms later the sequence ends.
      int delay = 0;
      // Choose how long the current logo stays before switching to the next one.
      switch (logoIndex) {
         case 0:
            delay = 0;
            break;
         case 1:
            delay = 3000;
            break;
         case 2:
            delay = 3000;
            break;
      }
      // Advance on timeout or on any key action.
      if (logoTimer >= delay || pressedLast != 0 || releasedLast != 0) {
         // Any key event takes the else branch, so a press or release skips the remaining logos
         // straight to the splash screen.
         if (logoIndex < 2 && pressedLast == 0 && releasedLast == 0) {
            // Load the next logo and reset the timer and input tracking
            // for the next logo.
            logoImage = ResourceLoader.loadImage("/logo_" + logoIndex + ".png");
            logoTimer = 0;
            logoIndex++;
            resetInput();
         } else {
            // Sequence is done, go to the splash screen.
            logoImage = null;
            logoIndex = 0;
            resetInput();
            // Phase 1 of the splash screen is the sound prompt.
            setState((byte) 10);
            this.phase = 1;
            return;
         }
      }
      
      if (logoImage != null) {
         graphics.drawImage(this.logoImage, width / 2, height / 2,
            Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   // Render the sound prompt on the splash screen and the sound option menu.
   public final void drawSoundOptions(Graphics graphics) {
      // On the splash screen the answer sets musicEnabled and optionIndex, and phase 2 moves on to
      // loading.
      if (state == 10) {
         // Fire or left soft key: enable music.
         if (isJustPressed(0x20000 | 0x10000)) {
            musicEnabled = true;
            optionIndex = 0;
            this.phase = 2;
            resetInput();
            return;
         // Right soft key: disable music.
         } else if (isJustPressed(0x40000)) {
            musicEnabled = false;
            optionIndex = 1;
            this.phase = 2;
            resetInput();
            return;
         }

         graphics.setColor(16766305);
         graphics.drawString(ResourceLoader.getString(29),
            width >> 1, 162, 
            Graphics.HCENTER | Graphics.TOP);
         graphics.drawString(ResourceLoader.getString(25),
            5, height - fontHeight - 3,
            Graphics.LEFT | Graphics.TOP);
         graphics.drawString(ResourceLoader.getString(26),
            width - 5, height - fontHeight - 3,
            Graphics.RIGHT | Graphics.TOP);
         return;
      } else if (state == 4) {
         int centerX = width / 2;
         // Works out to fontHeight + 2, so the second option sits one text line plus two pixels
         // below the first at y 157.
         int buttonSpacing = (157 + fontHeight + 2) - 157;

         // Menu phase 0: the selected entry uses the first colour pair of buttonColors and the
         // other entry the second.
         if (menuPhase == 0) {
            // Highlight the selected option.
            if (optionIndex == 0) {
               game.drawOutlinedText(graphics, 
                  ResourceLoader.getString(32), 
                  centerX, 157, 
                  buttonColors[0][0],
                  buttonColors[0][1],
                  (Graphics.HCENTER | Graphics.TOP));
               game.drawOutlinedText(graphics,
                  ResourceLoader.getString(33),
                  centerX, (157 + buttonSpacing),
                  buttonColors[1][0],
                  buttonColors[1][1],
                  (Graphics.HCENTER | Graphics.TOP));
            } else {
               game.drawOutlinedText(graphics,
                  ResourceLoader.getString(32),
                  centerX, 157,
                  buttonColors[1][0],
                  buttonColors[1][1],
                  (Graphics.HCENTER | Graphics.TOP));
               game.drawOutlinedText(graphics, 
                  ResourceLoader.getString(33),
                  centerX, (157 + buttonSpacing),
                  buttonColors[0][0],
                  buttonColors[0][1],
                  (Graphics.HCENTER | Graphics.TOP));
            }
            handleOptionInput();
            return;
         } else if (menuPhase == 1 || menuPhase == 2 || menuPhase == 3) {
            // Button press animation frames 1 to 3.
            int srcX = buttonRects[menuPhase - 1][0];
            int srcY = buttonRects[menuPhase - 1][1];
            int srcW = buttonRects[menuPhase - 1][2];
            int srcH = buttonRects[menuPhase - 1][3];
            int dstX = buttonRects[menuPhase - 1][4];
            int dstY = buttonRects[menuPhase - 1][5];

            ResourceLoader.drawTransformed(graphics, 
               this.uiImage, 
               srcX,
               srcY,
               srcW,
               srcH,
               dstX,
               dstY,
               ResourceLoader.transformNone);

            // Action 7 leaves without a change and action 8 applies optionIndex. Both advance
            // menuPhase once per frame through the three press frames and act on the third.
            switch (menuAction) {
               case 7:
                  if (menuPhase < 3) {
                     menuPhase += 1;
                     return;
                  } else {
                     // Back to the main menu keeping the current setting.
                     menuAction = -1;
                     this.phase = 3;
                     menuPhase = 0;
                     // optionIndex is reset from musicEnabled so the next visit starts on the
                     // current setting.
                     optionIndex = musicEnabled ? 0 : 1;
                     // Title music restarts only when music is on.
                     if (musicEnabled) {
                        playSound(4, 1);
                        return;
                     }
                  }
                  break;
               case 8:
                  if (menuPhase < 3) {
                     menuPhase += 1;
                  } else {
                     // Apply the selected setting and go back to the main menu.
                     menuAction = -1;
                     this.phase = 3;
                     menuPhase = 0;
                     if (optionIndex == 0) {
                        musicEnabled = true;
                        playSound(4, 1);
                     } else {
                        musicEnabled = false;
                     }
                  }
                  break;
            }
         }
      }
   }

   // Load assets step by step and draw the progress bar.
   private void drawLoading(Graphics graphics) {
      // Each call advances loading by one step before drawing, so the bar moves one step per
      // frame.
      loadAssets();
      int barX = (this.width - 100) / 2;
      int percentX = this.width / 2 - 13;
      int labelX = barX + 75;
      graphics.setColor(16766305);
      // loadStep runs up to 50, so doubling it gives the percentage: step 25 shows "50 %".
      graphics.drawString(new StringBuffer().append(
         String.valueOf(this.game.loadStep * 2)).append(" %").toString(), 
         percentX, 
         164, 
         (Graphics.LEFT | Graphics.TOP));
      graphics.setColor(10716208);
      graphics.drawRect(barX, 186, 100, 5);
      graphics.setColor(16766305);
      // The two one-pixel fill lines are loadStep * 2 - 4 wide, starting 3 px inside the 100-pixel
      // frame; at 100 % they are 96 px long.
      graphics.fillRect(barX + 3, 188, this.game.loadStep * 2 - 4, 1);
      graphics.setColor(10716208);
      graphics.fillRect(barX + 3, 189, this.game.loadStep * 2 - 4, 1);
      graphics.drawString(ResourceLoader.getString(18), 
         labelX, 199, 
         (Graphics.LEFT | Graphics.TOP));
      // At 100 %, black bars grow 5 px per frame from top and bottom. Starting from 0 they meet
      // after 22 frames at 110, half of the 220-pixel height.
      if (this.game.loadStep * 2 == 100) {
         this.fadeOffset += 5;
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.width, this.fadeOffset);
         graphics.fillRect(0, this.height - this.fadeOffset, this.width, this.fadeOffset);
         if (this.fadeOffset == 110) {
            this.setState((byte) 4);
            this.phase = 3;
            menuPhase = 0;
            this.game.loadStep = 0;
            // drawTitle opens its bands starting from fadeOffset 50. backgroundImage is dropped
            // because only the splash screen draws it.
            this.fadeOffset = 50;
            this.backgroundImage = null;
         }
      }

   }

   // Reset all cached input flags.
   public static final void resetInput() {
      // Zeroing the latched and the pending masks also cancels presses that would otherwise reach
      // the next frame.
      heldKeys = 0;
      pressedLast = 0;
      releasedLast = 0;
      pressedNow = 0;
      releasedNow = 0;
   }

   // Render the title screen and its menus.
   private void drawTitle(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      // drawBackground moves the scroll on every title frame, menus included.
      drawBackground(graphics);
      graphics.setClip(0, 0, width, height);
      // fadeOffset sets where the two tiled bands end. At 50 both edges are at y 80 and the bands
      // meet. As it falls to 0, the upper band ends at y 30 and the lower band starts at y 130,
      // opening the middle.
      int topBoundY = 30 + fadeOffset;
      int topBoundH = 30 + fadeOffset;
      int bottomBoundY = 130 - fadeOffset;
      int bottomBoundH = fadeOffset + 130;
      
      // The upper band is tiled upward from topBoundY, covering the rows above that line; the
      // lower band is tiled downward from bottomBoundY.
      drawTiled(graphics, uiImage, 
        0, topBoundY, 
        176, topBoundH,
        0, 35, 
        40, 31, 
        true);
      drawTiled(graphics, uiImage, 
        0, bottomBoundY, 
        176, bottomBoundH, 
        0, 35, 
        40, 31, 
        false);

      // Each decoration is drawn once as-is and once mirrored as left and right halves: 1 + 87 +
      // 87 + 1 = 176.
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0, 0, 
         87, 12,
         1, 1,
         ResourceLoader.transformNone);

      ResourceLoader.drawTransformed(graphics, uiImage, 
         0, 0, 
         87, 12,
         width - 87 - 1, 1,
         ResourceLoader.transformFlipX);

      // The strips follow the bands: a 7 px strip ends 1 px above the upper band's edge, and a 5
      // px strip and a 9 px strip sit below the lower band's edge, 1 px apart.
      int topStripY = topBoundY - 7 - 1;
      int bottomStripY = bottomBoundY + 1;
      
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0, 13, 
         87, 7,
         1, topStripY,
         ResourceLoader.transformNone);
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0, 13, 
         87, 7,
         88, topStripY,
         ResourceLoader.transformFlipX);
      
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0, 20, 
         87, 5,
         1, bottomStripY,
         ResourceLoader.transformNone);
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0, 20, 
         87, 5,
         88, bottomStripY,
         ResourceLoader.transformFlipX);
      
      int lowerStripY = bottomStripY + 5 + 1;
      
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0, 26, 
         87, 9,
         1, lowerStripY,
         ResourceLoader.transformNone);
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0, 26, 
         87, 9,
         88, lowerStripY,
         ResourceLoader.transformFlipX);
      
      // The 40x21 corner pieces sit 1 px in from the bottom corners.
      int cornerX = width - 1 - 40;
      int cornerY = height - 1 - 21;
      
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0x50, 0x30, 
        40, 21,
        1, cornerY,
        ResourceLoader.transformNone);
      
      ResourceLoader.drawTransformed(graphics, uiImage, 
         0x50, 0x30, 
        40, 21,
        cornerX, cornerY,
        ResourceLoader.transformFlipX);
      graphics.setColor(4798477);
      graphics.setClip(0, 0, width, height);
      // Vertical lines join the lower strip to the corner pieces on each side.
      graphics.drawLine(1, lowerStripY + 9, 1, cornerY);
      graphics.drawLine(width - 2, lowerStripY + 9, width - 2, cornerY);
      // frameCounter times the opening; wrapping back to 40 rather than 0 keeps the opening from
      // playing again.
      frameCounter += 1;
      if (frameCounter >= 10000) {
         frameCounter = 40;
      }

      // Every third frame the arrows shift 5 px outward, which makes them bob.
      bobOffset = frameCounter % 3 == 0 ? 5 : 0;
      // The arrows sit two CJK character widths either side of the centre, the left one 12 px
      // further left, its own width. They are hidden during the sound options (phase 1).
      if (phase != 1) {
         ResourceLoader.drawTransformed(graphics, uiImage, 
            0xA0, 0x33, 
            12, 13,
            width / 2 - cjkCharWidth * 2 - 12 - 5 - bobOffset, 
            169,
            ResourceLoader.transformNone);
         ResourceLoader.drawTransformed(graphics, uiImage, 
            0xA0, 0x33, 
            12, 13,
            width / 2 + cjkCharWidth * 2 + 5 + bobOffset, 
            169,
            ResourceLoader.transformFlipX);
      }
      // After loading, fadeOffset is 50 only on the first title frame, before the decrement below,
      // so the title music is requested on that frame.
      if (fadeOffset == 50) {
         playSound(4, 1);
      }
      // On frames 1 to 25 fadeOffset drops by 2, from 50 to 0, opening the bands; frames 26 to 39
      // hold; from frame 40 on, the intro animation runs every frame.
      if (frameCounter < 40) {
         if (frameCounter <= 25) {
            fadeOffset -= 2;
         }
      } else {
         this.drawIntro(graphics);
      }
      graphics.setClip(0, 0, width, height);
      // With VCENTER, the image's middle lands at height minus its height, so it ends half its
      // height above the bottom edge.
      graphics.drawImage(mammothImage, 
        width / 2, height - this.mammothImage.getHeight(), 
        Graphics.HCENTER | Graphics.VCENTER);
      graphics.setClip(0, 0, width, height);
      // phase picks the overlay: 1 is the sound options, 3 the main menu, 4 the mode sub-menu.
      switch (phase) {
         case 1:
            drawSoundOptions(graphics);
            break;
         case 3:
            drawMainMenu(graphics);
            break;
         case 4:
            drawModeMenu(graphics);
            break;
      }
      // FIRE during the opening jumps to its end: the bands are open, drawIntro resumes at frame
      // 55 with its hold counter at the limit of 15, and menu input is enabled at once.
      if (!introFinished && isJustPressed(0x10000)) {
         introFinished = true;
         frameCounter = 40;
         fadeOffset = 0;
         introFrame = 55;
         introHold = 15;
      }
   }

   // Render the scrolling intro/menu background.
   private void drawBackground(Graphics graphics) {
      graphics.setClip(0, 0, width, height);
      int bgWidth;
      // Backgrounds 1 and 3 take their width from Game.frameSizes; 0 and 4 are 1056 px wide, and 2
      // is never chosen by the constructor.
      if (backgroundIndex != 0 && backgroundIndex != 4) {
         bgWidth = Game.frameSizes[backgroundIndex];
      } else {
         bgWidth = 1056;
      }
      // bgScroll moves back and forth between 0 and bgWidth - width in 2 px steps. While
      // scrollReverse is true it grows until -bgScroll + bgWidth <= width, then it shrinks back to
      // 0. For the 1056 px image that is 0 to 880, 440 frames each way.
      if (-bgScroll + bgWidth <= width) {
         scrollReverse = false;
      } else if (bgScroll <= 0) {
         scrollReverse = true;
      }
      // Scroll back and forth between both ends of the background.
      if (scrollReverse) {
         bgScroll += 2;
      } else {
         bgScroll -= 2;
      }
      // bgScroll is passed to Game.drawScene as the scroll offset.
      game.drawScene(graphics, backgroundIndex, 0, bgScroll);
   }

   /**
    * Plays animation 0 of mdatEntries one frame per call at (120, 155), each entry being a frame
    * number for drawSprite. After the last frame it keeps drawing that frame while introHold
    * counts up to 15, then sets introFinished, which lets drawMainMenu read menu keys.
    */
   public final void drawIntro(Graphics graphics) {
      drawSprite(graphics, this.mdatEntries[0][this.introFrame], 0x78, 0x9B, false);
      if (this.introFrame < this.mdatEntries[0].length - 1) {
         ++this.introFrame;
      } else if (this.introHold < 15) {
         ++this.introHold;
      } else {
         introFinished = true;
      }
   }

   /**
    * Draws one intro frame from mythImage at (x, y). frameData[frame] is read in groups of four
    * shorts: piece number, flags, x offset, y offset. A piece is flipped when its own mirror bit
    * differs from mirrored. In a mirrored frame its offset is measured leftward from x, less
    * game.scrollX.
    */
   public final void drawSprite(Graphics graphics, short frame, int x, int y, boolean mirrored) {
      for(int i = 0; i < this.frameData[frame].length; i += 4) {
         short flags = this.frameData[frame][i + 1];
         short piece = this.frameData[frame][i];
         // Bit 0 hides the piece, bit 3 mirrors it.
         if ((flags & 1) == 0) {
            boolean pieceMirrored = (flags & 8) >> 3 != 0;
            int transform;
            if (pieceMirrored == mirrored) {
               transform = ResourceLoader.transformNone;
            } else {
               transform = ResourceLoader.transformFlipX;
            }
            // pieceData stores four shorts per piece (source x, y, width, height), so piece 3
            // reads entries 12 to 15.
            short pieceOffset = (short) (piece << 2);
            short srcX = this.pieceData[pieceOffset];
            short srcY = this.pieceData[pieceOffset + 1];
            short srcW = this.pieceData[pieceOffset + 2];
            short srcH = this.pieceData[pieceOffset + 3];
            int destX;
            if (!mirrored) {
               destX = x + this.frameData[frame][i + 2];
            } else {
               destX = x - (this.frameData[frame][i + 2] + srcW) - this.game.scrollX;
            }
            int destY = y + this.frameData[frame][i + 3];
            ResourceLoader.drawTransformed(graphics, this.mythImage, srcX, srcY, srcW, srcH, destX, destY, transform);
         }
      }

   }

   // Draw the top and bottom bars that slide over the list screen.
   private void drawBorderBars(Graphics graphics, int barHeight) {
      // Zero means the bars are fully open, so nothing is drawn.
      if (barHeight <= 0) {
         return;
      }
      int topY = barHeight;
      int bottomY = height - barHeight;
      int barWidth = width;

      // The top bar is tiled upward from y barHeight, covering rows 0 to barHeight; the bottom bar
      // is tiled downward from height - barHeight.
      drawTiled(graphics, uiImage, 0, topY, barWidth, barHeight, 87, 0, 40, 31, true);
      drawTiled(graphics, uiImage, 0, bottomY, barWidth, barHeight, 87, 0, 40, 31, false);

      // The 7 px edge strip is flipped and placed just inside the top bar's lower edge, and it
      // starts at the inner edge of the bottom bar.
      int topEdgeY = barHeight - 7;
      int bottomEdgeY = height - barHeight;
      // width / 24 + 1 strips of 24 px: for 176 that is 8 strips, 192 px, enough to cover the
      // width.
      int edgeCount = width / 24 + 1;

      for(int i = 0; i < edgeCount; ++i) {
         ResourceLoader.drawTransformed(graphics, uiImage, 56, 66, 24, 7, 0 + i * 24, topEdgeY, ResourceLoader.transformFlipY);
         ResourceLoader.drawTransformed(graphics, uiImage, 56, 66, 24, 7, 0 + i * 24, bottomEdgeY, ResourceLoader.transformNone);
      }

   }

   // Render the main menu.
   private void drawMainMenu(Graphics graphics) {
      Game.unlockFromSave();
      int centerX = this.width / 2;
      int settingsBar = 0xA6;
      int fillColor = 6704920;
      int edgeColor = 16760832;
      int dimFillColor = 3092271;
      int dimEdgeColor = 7697781;
      
      
      if (menuPhase == 0) {
         int fill = fillColor;
         int edge = edgeColor;
         // Entry 1 is dimmed until a game has been started, and entry 2 while neither save slot
         // exists; handleMenuSelect does nothing for them in those cases.
         if ((menuIndex == 1 && !gameStarted || (
              menuIndex == 2 && !ResourceLoader.normalSaveExists && !ResourceLoader.hardSaveExists))) {
            fill = dimFillColor;
            edge = dimEdgeColor;
         }
         game.drawOutlinedText(graphics, ResourceLoader.getString(
            ResourceLoader.menuLabelIds[menuIndex]), 
            centerX, settingsBar, 
            fill, edge,
            (Graphics.HCENTER | Graphics.TOP));
         // Keys are ignored until the intro animation has finished or been skipped.
         if (introFinished) {
            handleMenuInput();
         }
         return;
      }
      // Phases 1 to 3 draw one press-animation frame each and the arrow of the move in progress;
      // on phase 3 the action is carried out.
      if (menuPhase == 1 || menuPhase == 2 || menuPhase == 3) {
         int animationSrcX = buttonRects[menuPhase - 1][0];
         int animationSrcY = buttonRects[menuPhase - 1][1];
         int animationSrcW = buttonRects[menuPhase - 1][2];
         int animationSrcH = buttonRects[menuPhase - 1][3];
         int animationDstX = buttonRects[menuPhase - 1][4];
         int animationDstY = buttonRects[menuPhase - 1][5];
         ResourceLoader.drawTransformed(graphics, 
            uiImage, 
            animationSrcX, 
            animationSrcY, 
            animationSrcW, 
            animationSrcH, 
            animationDstX, 
            animationDstY, 
            ResourceLoader.transformNone);
         int leftArrowX = this.width / 2 - cjkCharWidth * 2 - 12 - 5 - bobOffset;
         int rightArrowX = this.width / 2 + cjkCharWidth * 2 + 5 + bobOffset;
         switch (menuAction) {
         // Move to the previous entry
         case 0:
            ResourceLoader.drawTransformed(graphics, 
               uiImage, 
               0xAC, 
               51, 
               2 * 6, 
               13, 
               leftArrowX, 
               169, 
               ResourceLoader.transformNone);
            if (menuPhase < 3) {
               menuPhase += 1;
            } else {
               menuAction = -1;
               menuPhase = 0;
            }
            break;
         // Move to the next entry
         case 1:
            ResourceLoader.drawTransformed(graphics, 
               uiImage, 
               0xAC, 
               51, 
               2 * 6, 
               13, 
               rightArrowX, 
               169, 
               ResourceLoader.transformFlipX);
            if (menuPhase < 3) {
               menuPhase += 1;
            } else {
               menuAction = -1;
               menuPhase = 0;
            }
            break;
         // Open the mode sub-menu
         case 2:
         case 3:
            ResourceLoader.drawTransformed(graphics, 
               uiImage, 
               0xAC, 
               51, 
               2 * 6, 
               13, 
               leftArrowX, 
               169, 
               ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, 
               uiImage, 
               0xAC, 
               51, 
               2 * 6, 
               13, 
               rightArrowX, 
               169, 
               ResourceLoader.transformFlipX);
            // Actions 2 and 3 both open the mode sub-menu on its first option; menuIndex, still 0
            // or 2, then decides whether it starts or loads a game.
            if (menuPhase < 3) {
               menuPhase += 1;
            } else {
               menuAction = -1;
               this.phase = 4;
               menuPhase = 0;
               this.selectedItem = 0;
            }
            break;
         // Open the sound option menu
         case 4:
            ResourceLoader.drawTransformed(graphics, 
               uiImage, 
               0xAC, 
               51, 
               2 * 6, 
               13, 
               leftArrowX, 
               169, 
               ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, 
               uiImage, 
               0xAC, 
               51, 
               2 * 6, 
               13, 
               rightArrowX, 
               169, 
               ResourceLoader.transformFlipX);
            if (menuPhase < 3) {
               menuPhase += 1;
            } else {
               menuAction = -1;
               this.phase = 1;
               menuPhase = 0;
               // confirmChoice 0 makes the option menu return here rather than to gameplay.
               confirmChoice = 0;
            }
            break;
         }
      } else {
        
         // Phase 4 is the closing slide played before a text screen opens.
         if (menuPhase != 4) {
            return;
         }
         game.drawOutlinedText(graphics, ResourceLoader.getString(
            ResourceLoader.menuLabelIds[menuIndex]), 
            centerX, 0xA6, 
            fillColor, edgeColor, 
            (Graphics.HCENTER | Graphics.TOP));
         drawBorderBars(graphics, slideOffset);
         // The bars grow 12 px per frame: 0, 12, ..., 96, then 104 instead of 108, then 116, past
         // height / 2 (110). drawListScreen then counts 116, 104, ..., 8 and sets 0, the only
         // value at which its keys are read, so the jump keeps the two counts in step.
         if (slideOffset < this.height / 2) {
            if (slideOffset == 96) {
               slideOffset = 104;
            } else {
               slideOffset += 12;
            }
            return;
         }

         // Action 5 opens the tabbed text screen (state 8) and action 6 the single-text screen
         // (state 9), each on its first tab and line, with the back key set to return to the
         // title.
         switch (menuAction) {
         case 5:
            this.setState((byte) 8);
            this.menuCursor = 0;
            this.scrollLine = 0;
            confirmChoice = 0;
            break;
         case 6:
            this.setState((byte) 9);
            this.menuCursor = 0;
            this.scrollLine = 0;
            confirmChoice = 0;
            break;
         }
      }
   }
   
   // Tile a region of the atlas over an area, mirroring alternate tiles.
   private void drawTiled(Graphics graphics, Image image, 
         int x, int y, 
         int maxImageWidth, int maxImageHeight, 
         int srcX, int srcY, 
         int tileWidth, int tileHeight, 
         boolean upward) {
      int repeatWidth = 0;
      int repeatHeight = 0;
      int remainWidth = maxImageWidth % tileWidth;
      int remainHeight = maxImageHeight % tileHeight;
      int newX = 0;
      int newY = 0;
      int widthRemaining = 0;
      int heightRemaining = 0;
      int transform = 0;

      // Tile counts round up: a 176 px width with 40 px tiles gives 4 full tiles plus one of 176 %
      // 40 = 16 px, so repeatWidth is 5.
      if (maxImageWidth % tileWidth == 0) {
         repeatWidth = maxImageWidth / tileWidth;
      } else {
         repeatWidth = maxImageWidth / tileWidth + 1;
      }
      if (maxImageHeight % tileHeight == 0) {
         repeatHeight = maxImageHeight / tileHeight;
      } else {
         repeatHeight = maxImageHeight / tileHeight + 1;
      }
      
      for (int i = 0; i < repeatHeight; i++) {
         for (int j = 0; j < repeatWidth; j++) {
            widthRemaining = tileWidth;
            heightRemaining = tileHeight;
            // Only the last column or row can overrun, and it is cut to the remainder, taking the
            // left or top part of the source region.
            if ((j + 1) * tileWidth > maxImageWidth) {
               widthRemaining = remainWidth;
            } 
            if ((i + 1) * tileHeight > maxImageHeight) {
               heightRemaining = remainHeight;
            }
            
            newX = x + j * tileWidth;
            // Upward tiling stacks rows above y: row 0 ends at y, row 1 ends tileHeight higher,
            // and so on.
            newY = upward ? y - heightRemaining - i * tileHeight : y + i * tileHeight;
            // Tiles are mirrored in x and y by the parity of column and row, so each tile edge
            // meets its own mirror image; upward tiling adds a vertical flip to every tile
            // compared with downward tiling.
            if (i % 2 == 0 && j % 2 == 0) {
               transform = upward ? ResourceLoader.transformFlipY : ResourceLoader.transformNone;
            } else if (i % 2 == 0 && j % 2 == 1) {
               transform = upward ? ResourceLoader.transform180 :  ResourceLoader.transformFlipX;
            } else if (i % 2 == 1 && j % 2 == 0) {
               transform = upward ? ResourceLoader.transformNone : ResourceLoader.transformFlipY;
            } else if (i % 2 == 1 && j % 2 == 1) {
               transform = upward ? ResourceLoader.transformFlipX : ResourceLoader.transform180;
            }
            ResourceLoader.drawTransformed(graphics, image, srcX, srcY,
               widthRemaining, heightRemaining, newX, newY, transform);
         }
      }
   }

   // Render the two-option mode sub-menu.
   private void drawModeMenu(Graphics graphics) {
      int centerX = this.width / 2;
      int settingsBar = 0xA6;
      int fillColor = 6704920;
      int edgeColor = 16760832;
      int dimFillColor = 3092271;
      int dimEdgeColor = 7697781;


      if (menuPhase == 0) {
         int fill = fillColor;
         int edge = edgeColor;
         // On the load menu an option is dimmed when its save slot does not exist.
         // handleModeInput ignores selecting it.
         if ((menuIndex == 2 && selectedItem == 1 && !ResourceLoader.hardSaveExists) || 
               (menuIndex == 2 && selectedItem == 0 && !ResourceLoader.normalSaveExists)) {
            fill = dimFillColor;
            edge = dimEdgeColor;
         }
         game.drawOutlinedText(graphics, ResourceLoader.getString(
               ResourceLoader.modeLabelIds[selectedItem]), 
               centerX, settingsBar, 
               fill, edge,
               (Graphics.HCENTER | Graphics.TOP));
         handleModeInput();
         return;
      }
      if (menuPhase == 1 || menuPhase == 2 || menuPhase == 3) {
         int animationSrcX = buttonRects[menuPhase - 1][0];
         int animationSrcY = buttonRects[menuPhase - 1][1];
         int animationSrcW = buttonRects[menuPhase - 1][2];
         int animationSrcH = buttonRects[menuPhase - 1][3];
         int animationDstX = buttonRects[menuPhase - 1][4];
         int animationDstY = buttonRects[menuPhase - 1][5];
         ResourceLoader.drawTransformed(graphics, 
            uiImage, 
            animationSrcX, 
            animationSrcY, 
            animationSrcW, 
            animationSrcH, 
            animationDstX, 
            animationDstY, 
            ResourceLoader.transformNone);
         int leftArrowX = this.width / 2 - cjkCharWidth * 2 - 12 - 5 - bobOffset;
         int rightArrowX = this.width / 2 + cjkCharWidth * 2 + 5 + bobOffset;
         switch (menuAction) {
         // Move to the previous option
         case 0:
            // The arrows here sit at y 166, three pixels above those of the main menu.
            ResourceLoader.drawTransformed(graphics, 
               uiImage, 
               0xAC, 
               51, 
               2 * 6, 
               13, 
               leftArrowX, 
               166, 
               ResourceLoader.transformNone);
            if (menuPhase < 3) {
               menuPhase += 1;
            } else {
               menuAction = -1;
               menuPhase = 0;
            }
            break;
         // Move to the next option
         case 1:
            ResourceLoader.drawTransformed(graphics, 
              uiImage, 
              0xAC, 
              51, 
              2 * 6, 
              13, 
              rightArrowX, 
              166, 
              ResourceLoader.transformFlipX);
            if (menuPhase < 3) {
               menuPhase += 1;
            } else {
               menuAction = -1;
               menuPhase = 0;
            }
            break;
         // Back to the main menu
         case 7:
            if (menuPhase < 3) {
               menuPhase += 1;
            } else {
               this.phase = 3;
               menuPhase = 0;
               // handleMenuSelect stopped the title music when this sub-menu opened, so it is
               // requested again.
               playSound(4, 1);
            }
            break;
         }
      } 
   }
   // Render the back/confirm soft key icon at the requested location.
   public final void drawToggle(Graphics graphics, Image image, int x, int y, boolean alternate) {
      int srcX;
      if (alternate) {
         srcX = 0x79;
      } else {
         srcX = 0x92;
      }
      // alternate picks the 13x14 icon at source x 0x79, otherwise the one at 0x92.
      ResourceLoader.drawTransformed(graphics, image, srcX, 0x33, 0xd, 0xe, x, y, ResourceLoader.transformNone);
   }

   // Handle input on the main menu.
   private void handleMenuInput() {
      // Fire or left soft key selects the entry.
      if (isJustPressed(65536) || isJustPressed(131072)) {
         // The bits match keyPressed: 65536 is FIRE (0x10000) and 131072 is key code -6 (0x20000).
         handleMenuSelect();
         return;
      }
      // Left or up key
      if (isJustPressed(4096) || isJustPressed(16384)) {
         // Wraps around, with menuIndex staying within menuLabelIds. Setting menuPhase 1 starts the
         // three-frame press animation for the move.
         menuIndex--;
         if (menuIndex < 0) {
            menuIndex = (byte) (ResourceLoader.menuLabelIds.length - 1);
         }
         menuPhase = 1;
         menuAction = 0;
         return;
      }
      // Right or down key
      if (isJustPressed(8192) || isJustPressed(32768)) {
         // 4096, 16384, 8192 and 32768 are the LEFT, UP, RIGHT and DOWN bits; past the last entry
         // the index wraps to 0.
         menuIndex++;
         if (menuIndex >= ResourceLoader.menuLabelIds.length) {
            menuIndex = 0;
         }
         menuPhase = 1;
         menuAction = 1;
      }
   }

   // Handle input on the sound option menu.
   private void handleOptionInput() {
      // Left or up key
      if (isJustPressed(4096) || isJustPressed(16384)) {
         // Moving only changes optionIndex; musicEnabled changes when the choice is confirmed.
         optionIndex = 0;
         return;
      }
      // Right or down key
      if (isJustPressed(8192) || isJustPressed(32768)) {
         optionIndex = 1;
         return;
      }
      
      // 262144 is 0x40000, the bit set by key codes -7 and -11.
      if (isJustPressed(262144)) {
         // With confirmChoice 0 the menu was opened from the title, so cancel plays press action
         // 7. With 1 it returns straight to gameplay, leaving musicEnabled as it was.
         if (confirmChoice == 0) {
            menuAction = 7;
            menuPhase = 1;
            return;
         } else if (confirmChoice == 1) {
            optionIndex = musicEnabled ? 0 : 1;
            setState((byte) 5);
            game.exitMode(game.mode);
            return;
         }
      }
      else if (isJustPressed(131072) || isJustPressed(0x10000)) {
         // Confirming with confirmChoice 0 plays action 8, which applies optionIndex after the
         // animation; with 1 it applies it at once and returns to gameplay.
         if (confirmChoice == 0) {
            menuAction = 8;
            menuPhase = 1;
            return;
         } else if (confirmChoice == 1) {
            musicEnabled = optionIndex == 0;
            setState((byte) 5);
            game.exitMode(game.mode);
            return;
         }
      }
   }

   // Handle input on the mode sub-menu.
   private void handleModeInput() {
      // menuIndex 0 starts a new game and 2 loads a save. selectedItem 0 clears
      // ResourceLoader.hardMode and 1 sets it, and setState(5) comes before game.reset or
      // game.setState.
      if (isJustPressed(0x10000) || isJustPressed(0x20000)) {
         if (menuIndex == 0) {
            // Start a new game in the chosen mode
            if (selectedItem == 0) {
               ResourceLoader.hardMode = false;
               setState((byte) 5);
               game.reset();
               return;
            } else if (selectedItem == 1) {
               ResourceLoader.hardMode = true;
               setState((byte) 5);
               game.reset();
            }
         } else if (menuIndex == 2) {
            // Load the saved game of the chosen mode
            if (selectedItem == 0 && ResourceLoader.normalSaveExists) {
               ResourceLoader.hardMode = false;
               setState((byte) 5);
               game.setState((byte) 6);
               game.readVersion();
               return;
            } else if (selectedItem == 1 && ResourceLoader.hardSaveExists) {
               ResourceLoader.hardMode = true;
               setState((byte) 5);
               game.setState((byte) 6);
               game.readVersion();
            }
         }
         // A confirm press on an unavailable save slot ends here with no effect, so it never also
         // moves the selection.
         return;
      }
      
      if (isJustPressed(4096) || isJustPressed(16384)) {
         // selectedItem only takes 0 and 1, so stepping either way toggles it.
         selectedItem--;
         if (selectedItem < 0) {
            selectedItem = 1;
         }
         menuPhase = 1;
         menuAction = 0;
      } else if (isJustPressed(8192) || isJustPressed(32768)) {
         selectedItem++;
         if (selectedItem > 1) {
            selectedItem = 0;
         }
         menuPhase = 1;
         menuAction = 1;
      } else if (isJustPressed(0x40000)) {
         menuPhase = 1;
         menuAction = 7;
      }
   }
   
   // Run the selected main-menu entry.
   private void handleMenuSelect() {
      // Entries 0 and 2 to 5 only set up an animation or a slide, which drawMainMenu carries out
      // when it ends; each of them stops the title music first.
      switch (this.menuIndex) {
      case 0:
         menuPhase = 1;
         menuAction = 2;
         this.stopCurrentPlayer();
         return;
      case 1:
         if (this.gameStarted) {
            game.exitMode(game.mode);
            // setState(5) runs before the game's own state is restored, and restoring lastState
            // undoes what hideNotify set on leaving.
            this.setState((byte) 5);
            // Resume the state saved when the game was left.
            game.state = game.lastState;
            return;
         }
         // Without a started game, entry 1 does nothing.
         break;
      case 2:
         // Without either save, entry 2 does nothing.
         if (!ResourceLoader.hardSaveExists && !ResourceLoader.normalSaveExists) {
            break;
         }
         this.stopCurrentPlayer();
         menuPhase = 1;
         menuAction = 3;
         return;
      case 3:
         this.stopCurrentPlayer();
         menuPhase = 1;
         menuAction = 4;
         return;
      case 4:
         this.stopCurrentPlayer();
         menuPhase = 4;
         menuAction = 5;
         // slideOffset 0 starts the closing bars in drawMainMenu at menuPhase 4.
         slideOffset = 0;
         return;
      case 5:
         this.stopCurrentPlayer();
         menuPhase = 4;
         menuAction = 6;
         slideOffset = 0;
         return;
      case 6:
         // The loop thread is released before the MIDlet exits.
         this.stopLoop();
         this.midlet.exitMIDlet();
         break;
      }
   }
   
   // Render the splash screen.
   private void drawSplash(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      
      // The splash image is centred horizontally with its top at y 10; it is null once loading has
      // ended.
      if (backgroundImage != null) {
         graphics.drawImage(this.backgroundImage, 
            width / 2, (10 + (this.backgroundImage.getHeight() / 2)),
            Graphics.HCENTER | Graphics.VCENTER);
      }

      switch (phase) {
         case 1: // Sound prompt.
            drawSoundOptions(graphics);
            return;

         case 2: // Loading images.
            drawLoading(graphics);
            break;              
      }
   }

   // Load bitmap/resource assets according to the current progress.
   final void loadAssets() {
      // Nothing loads while hidden, so progress waits for showNotify.
      if (paused) {
         return;
      }
      // Game.loadStageAssets runs first on every call; the cases below handle steps 40 to 48 and
      // finish at 50.
      game.loadStageAssets(backgroundIndex);

      switch (game.loadStep) {
         default:
            break;
         case 40:
            if (mythImage == null) {
               this.mythImage = ResourceLoader.loadImageFromPkg("/myth.png");
            }
            game.loadStep = 42;
            break;
         // Case 42 has no break, so the mammoth image and myth.mdat load in the same call and
         // loadStep goes from 42 to 46.
         case 42:
            if (this.mammothImage == null) {
               this.mammothImage = ResourceLoader.loadImageFromPkg("/mammoth-2006.png");
            }
            game.loadStep = 44;
         case 44:
            mdatEntries = ResourceLoader.loadShortGroupsByte("myth.mdat");
            game.loadStep = 46;
            break;
         case 46:
            frameData = ResourceLoader.loadShortGroups("myth.fdat");
            game.loadStep = 47;
            break;
         case 47:
            pieceData = ResourceLoader.loadShortTable("myth.pdat");
            game.loadStep = 48;
            break;
         // Step 50 reads as 100 % in drawLoading and starts its closing bars.
         case 48:
            if (uiImage == null) {
               uiImage = ResourceLoader.loadImageFromPkg("/ui.png");
            }
            game.loadStep = 50;
            break;
      }
   }

   // Render the tabbed text screen.
   private final void drawListScreen(Graphics graphics) {
      int areaWidth = width;
      int areaHeight = height;

      // The whole screen is tiled first, then the 169x160 text panel at (3, 36) from another atlas
      // region.
      drawTiled(graphics, uiImage, 0, 0, areaWidth, areaHeight, 87, 0, 40, 31, false);
      drawTiled(graphics, uiImage, 3, 36, 169, 160, 40, 35, 40, 31, false);
      int topCornerX = width - 1 - 15;
      ResourceLoader.drawTransformed(graphics, uiImage, 0, 0, 15, 12, 1, 1, ResourceLoader.transformNone);
      ResourceLoader.drawTransformed(graphics, uiImage, 0, 0, 15, 12, topCornerX, 1, ResourceLoader.transformFlipX);
      int bottomCornerX = width - 15 - 1;
      int bottomCornerY = height - 15 - 1;
      ResourceLoader.drawTransformed(graphics, uiImage, 184, 51, 15, 15, 1, bottomCornerY, ResourceLoader.transformNone);
      ResourceLoader.drawTransformed(graphics, uiImage, 184, 51, 15, 15, bottomCornerX, bottomCornerY, ResourceLoader.transformFlipX);
      graphics.setClip(0, 0, width, height);
      String[] titles;
      String[] texts;
      // State 8 shows one tab per help title; state 9 shows a single tab and text.
      if (this.state == 8) {
         titles = ResourceLoader.getStrings(ResourceLoader.helpTitleIds);
         texts = ResourceLoader.getStrings(ResourceLoader.helpTextIds);
      } else {
         titles = new String[]{ResourceLoader.getString(5)};
         texts = new String[]{ResourceLoader.getString(7)};
      }

      drawList(graphics, titles, texts);
      drawBorderBars(graphics, slideOffset);
      // Opening slide: it counts down 12 px per frame from the value drawMainMenu left, and 8
      // becomes 0 instead of -4, which turns on the keys in drawList.
      if (slideOffset > 0) {
         if (slideOffset == 8) {
            slideOffset = 0;
         } else {
            slideOffset -= 12;
         }
      }
   }

   // Render the active gameplay scene.
   private final void drawScene(Graphics graphics) {
      // Exceptions from the game are printed and the frame goes on, so the loop keeps running.
      try {
         game.update();
         game.paintScene(graphics);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Step the active gameplay scene.
   private final void handlePause() {
      game.handlePause();
   }

   // Render tab titles and the scrolling text of the selected tab.
   private final void drawList(Graphics graphics, String[] titles, String[] texts) {
      if (menuCursor > titles.length) {
         menuCursor = 0;
      }
      String text = texts[menuCursor];
      // The frame, the scroll track and its two end caps are drawn at fixed positions for the
      // 176x220 buffer.
      graphics.setColor(3023879);
      graphics.drawRect(4, 37, 166, 157);
      graphics.setColor(5719833);
      graphics.drawRect(6, 39, 154, 154);
      graphics.drawRect(0xa3, 47, 6, 138);
      graphics.setColor(10716208);
      graphics.drawLine(3, 37, 3, 195);
      graphics.drawLine(4, 36, 171, 36);
      graphics.drawLine(172, 37, 172, 195);
      graphics.drawLine(4, 196, 171, 196);
      graphics.drawRect(5, 38, 156, 156);
      graphics.drawRect(162, 38, 8, 156);
      graphics.drawLine(163, 44, 169, 44);
      graphics.drawLine(163, 46, 169, 46);
      graphics.drawLine(163, 188, 169, 188);
      graphics.drawLine(163, 186, 169, 186);
      ResourceLoader.drawTransformed(graphics, uiImage, 87, 0x20, 5, 3, 164, 0x28, ResourceLoader.transformNone);
      ResourceLoader.drawTransformed(graphics, uiImage, 92, 0x20, 5, 3, 164, 0xbe, ResourceLoader.transformNone);
      int lineX = 8;
      int totalWidth = 0;

      // Tabs spread across the width: the first starts at x 8, and the gaps share whatever remains
      // of width - 16 after all title widths.
      for(int i = 0; i < titles.length; ++i) {
         totalWidth += font.stringWidth(titles[i]);
      }
      int spacing = 0;
      int offset = 0;
      if (titles.length != 1) {
         spacing = (width - 16 - totalWidth) / (titles.length - 1);
      } else {
         // Subtraction binds tighter than the shift, so this is (width - titleWidth) / 2, which
         // centres a single title.
         lineX = width - font.stringWidth(titles[0]) >> 1;
      }
      graphics.setClip(0, 0, width, height);
      for(int i = 0; i < titles.length; ++i) {
         if (i == menuCursor) {
            graphics.setColor(16766305);
         } else {
            graphics.setColor(11307045);
         }
         int halfWidth = font.stringWidth(titles[i]) / 2;
         // Each title is centred on its own midpoint. A marker at y 27 below it uses source x 199
         // for the selected tab and 207 for the others.
         graphics.drawString(titles[i], lineX + halfWidth + offset, 9, Graphics.HCENTER | Graphics.TOP);
         ResourceLoader.drawTransformed(graphics, uiImage, i == menuCursor ? 199 : 207, 51, 8, 7, lineX + halfWidth + offset - 4, 27, ResourceLoader.transformNone);
         offset += halfWidth * 2 + spacing;
         graphics.setClip(0, 0, width, height);
      }
      graphics.setColor(0xffffff);
      // Lines wrap at seven CJK character widths, and the text block is centred on eight such
      // widths at textX.
      String[] lines = wrapText(text, font.charWidth('\u662F') * 7);
      graphics.setColor(15236352);
      int thumbY;
      // The thumb runs over 131 px as scrollLine goes from 0 to lines.length - 6. For example, 16
      // lines at scrollLine 5 put it at 131 * 5 / 10 = 65. Six lines never scroll: the thumb stays
      // at the top.
      if ((thumbY = lines.length == 6 ? 0 : 131 * scrollLine / (lines.length - 6)) < 0) {
         thumbY = 0;
      }
      if (thumbY > 131) {
         thumbY = 131;
      }
      graphics.fillRect(0xa4, 48 + thumbY, 5, 6);
      graphics.setColor(12237498);
      int textX = (width - font.charWidth('\u662F') * 8) / 2;
      int lineIndex = scrollLine;
      // At most six lines show, from scrollLine on, one fontHeight apart starting at y 45.
      for(int row = 0; row < 6 && lineIndex >= 0 && lineIndex < lines.length; ++lineIndex, ++row) {
         // The first line of the single-text screen is centred.
         if (lineIndex == 0 && this.state == 9) {
            graphics.drawString(lines[lineIndex], width >> 1, 0x2a + row * fontHeight + 3, 
               Graphics.HCENTER | Graphics.TOP);
         } else {
            graphics.drawString(lines[lineIndex], textX, 0x2a + row * fontHeight + 3, 0);
         }
      }
      // The down marker shows while more lines lie below the window, and the up marker whenever
      // the window is scrolled.
      if (scrollLine < lines.length - 6) {
         ResourceLoader.drawTransformed(graphics, uiImage, 199, 58, 9, 5, (width >> 1) - 4, 0x2d + 6 * fontHeight + 20 - 10,
               ResourceLoader.transformNone);
      }
      if (scrollLine != 0) {
         ResourceLoader.drawTransformed(graphics, uiImage, 199, 58, 9, 5, (width >> 1) - 4, 0x2d + 6 * fontHeight + 13 - 10,
               ResourceLoader.transformFlipY);
      }
      graphics.setClip(0, 0, width, height);
      drawToggle(graphics, uiImage, width - 13 - 3 - 10, height - 14 - 3 - 2, false);
      // Keys are read only once the opening slide has reached 0.
      if (slideOffset == 0) {
         // Left and right change tab and return to its first line.
         if (isJustPressed(0x1000)) {
            this.scrollLine = 0;
            --this.menuCursor;
            if (this.menuCursor < 0) {
               this.menuCursor = titles.length - 1;
               return;
            }
         } else if (isJustPressed(0x2000)) {
            this.scrollLine = 0;
            ++this.menuCursor;
            if (this.menuCursor >= titles.length) {
               this.menuCursor = 0;
               return;
            }
         } else if (isHeld(0x4000)) {
            if (this.scrollLine > 0) {
               --this.scrollLine;
               return;
            }
         } else if (isHeld(0x8000)) {
            if (this.scrollLine < lines.length - 6) {
               ++this.scrollLine;
               return;
            }
         } else if (isJustPressed(0x40000)) {
            // The back key returns to the title menu (phase 3) with music when confirmChoice is 0,
            // or to gameplay when it is 1.
            if (confirmChoice == 0) {
               this.setState((byte) 4);
               this.phase = 3;
               menuPhase = 0;
               playSound(4, 1);
               return;
            }
            if (confirmChoice == 1) {
               setState((byte) 5);
            }
         }
      }
   }

   // Return the given line of a newline-separated text.
   public static final String getLine(String text, int lineIndex) {
      // Collects the characters after the lineIndex-th newline, counting from 0, up to the next
      // one: "ab\ncd" with lineIndex 1 gives "cd". A null text or a line past the end gives an
      // empty string.
      StringBuffer result = new StringBuffer();
      if (text != null) {
         try {
            StringBuffer source = new StringBuffer(text);
            int currentLine = 0;

            for(int i = 0; i < source.length(); ++i) {
               char ch;
               if ((ch = source.charAt(i)) == '\n') {
                  ++currentLine;
               } else {
                  if (lineIndex == currentLine) {
                     result.append(ch);
                  }

                  // Stops at the first character of the line after the wanted one; a run of
                  // newlines alone does not end the scan.
                  if (lineIndex == currentLine - 1) {
                     break;
                  }
               }
            }
         } catch (Exception e) {}
      }

      return result.toString();
   }

   // Count the newline characters in a text.
   public final int countLines(String text) {
      // Counts newlines, not lines: "a\nb" gives 1.
      StringBuffer source = new StringBuffer(text);
      int count = 0;

      for(int i = 0; i < source.length(); ++i) {
         if (source.charAt(i) == '\n') {
            ++count;
         }
      }

      return count;
   }

   // Split text into display lines.
   public static final String[] wrapText(String source, int maxWidth) {
      // lineCount is static, is overwritten by every call, and counts each newline in the source,
      // skipped or not.
      int line = 0;
      lineCount = 0;
      // Every line holds at least one character, so length slots always suffice, however short the
      // lines. maxWidth must be at least one full-width character wide.
      String lines[] = new String[source.length()];
      String current = "";
      int w = 0;
      for (int i = 0; i < source.length();) {
         char ch = source.charAt(i);
         int chw = font.charWidth(ch);
         if (ch == '\n') {
            // w is also 0 right after an automatic wrap, so a newline that falls exactly at a wrap
            // adds no empty line.
            if (w != 0){
               lineCount++;
               // Move to next char in string
               i++;
               // Set line width to zero
               w = 0;
               // Add current line to array
               lines[line] = current;
               // Advance array pointer
               line++;
               // Reset current line
               current = "";
               continue;
            }
            // A newline on an empty line is skipped.
            i++;
            lineCount++;
            continue;
         }
         
         // When the next character does not fit, the line is closed without consuming it, so that
         // character starts the next line. A listed punctuation character is the exception: it
         // stays on the full line even past maxWidth. With maxWidth 70 and 10 px characters, seven
         // fit, and a punctuation eighth ends the line at 80 px.
         if (w + chw <= maxWidth) {
            // Add char to line
            current = new StringBuffer().append(current).append(ch).toString();
            // Add char Width to line Width
            w += chw;
            // Move to next char in string
            i++;
         } else {
            // Reset width
            w = 0;
            // If current char is a punctuation char
            if (isPunctuation(ch)) {
               // Append char to line
               current = new StringBuffer().append(current).append(ch).toString();
               // Move to next char in string
               i++;
            }
            // End line capacity reached
            // Add Line String to String Array
            lines[line] = current;
            // Next slot in String Array
            line++;
            // Clear current Line String
            current = "";
         }
      }
      // Add last line to array
      if (!current.equals("")) {
         // A trailing newline leaves current empty, so it adds no extra line.
         lines[line] = current;
         line++;
      }
      // Temporary array for String[]
      String[] temp = new String[line];
      // The array was sized for the worst case, and only the filled slots are copied out.
      for (int i = 0; i < line; i++) {
         temp[i] = lines[i];
      }
      return temp;
   }

   // Check whether a character is punctuation that may stay at the end of a wrapped line.
   static final boolean isPunctuation(char c) {
      // True for exactly the fourteen characters listed and false for every other; wrapText lets
      // these stay at the end of a line that is already full.
      if (c != '\uFF0C' &&
          c != '\uFF01' &&
          c != '\u3002' &&
          c != '\u2026' &&
          c != '\u201C' &&
          c != '\u201D' &&
          c != '\u300A' &&
          c != '\u300B' &&
          c != '\uFF1F' &&
          c != '\u3001' &&
          c != '\uFF1B' &&
          c != '\uFF1A' &&
          c != '\uFF08' &&
          c != '\uFF09') {
         return false;
      }

      return true;
   }
}
