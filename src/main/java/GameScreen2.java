/*
 * Runs a full-screen MIDP canvas game shell on its own thread. start shows the canvas, calls
 * initScene and launches run. Each frame, run applies pending music requests, feeds key state into
 * updateScene, advances tickScene, repaints and sleeps to hold frameInterval. Scenes are integer
 * ids dispatched through changeScene, loadScene, updateScene, tickScene, drawScene and
 * unloadScene; the built-in ids are -1 (start-up), 1000 (logo and property reading), 1002 (sound
 * choice) and 1004 (demo text screen). Key callbacks and paint share currentKey, releasedKey,
 * heldKey and the painting flag with the game loop, and music players, a demo countdown and a
 * record store with in-memory defaults are also kept here.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Subclasses must implement isReady, which gates the music stop and restart requests made by
 * pause, resume and the run loop. The public non-final scene hooks can be overridden to add scenes
 * beyond the built-in ids.
 */
public abstract class GameScreen2 extends Canvas implements Runnable {
   /**
    * Created lazily by getSharedState and then reused for the life of the class.
    */
   private static GameScreen sharedState = null;
   private boolean running;
   public boolean paused;
   private boolean painting;
   /**
    * Target frame length in ms; initScene sets it to 150. It is also the base for the lag catch-up
    * cap and the amount taken off demoTimeMs per played frame.
    */
   public long frameInterval;
   /**
    * Holds different values during a frame: first the wall-clock start of the frame, then the work
    * time modulo frameInterval, then the planned wake-up time (now plus sleep), which the next
    * frame uses to measure how far the sleep overran.
    */
   private long lastFrameTime;
   /**
    * Milliseconds the loop has fallen behind. It grows with sleep overruns and with frames that
    * could not sleep their full remainder, and is paid back by sleeping shorter.
    */
   private int lagAccumulator = 0;
   private MIDlet midlet;
   private Image logoImage;
   public ResourceLoader2 engine;
   public int sceneTick;
   /**
    * Scene id that drawScene uses. changeScene sets it to -2 while scenes are swapped, so a paint
    * in between matches no case and draws nothing.
    */
   public int drawnScene;
   public int sceneId;
   public int screenWidth;
   public int screenHeight;
   public boolean needsRepaint;
   public int rawKeyCode;
   /**
    * -1 means no key. currentKey is a press not yet consumed by the loop, releasedKey is a release
    * not yet consumed, and heldKey is the key still down; all three hold mapKey codes.
    */
   public int currentKey;
   public int releasedKey;
   public int heldKey;
   /**
    * Becomes true on the first frame after a press while heldKey is still set; from then on
    * updateScene runs every frame until the key is released.
    */
   private boolean keyHeld;
   /**
    * Chooses which of mapKey's two results wins when a key is both a game action and a digit, star
    * or pound key.
    */
   public boolean preferGameActions = true;
   /**
    * Soft key label ids read by drawSoftKeys; -1 draws nothing on that side.
    */
   private int softKeyLeft;
   private int softKeyRight;
   public TextRenderer assets;

   /**
    * Not synchronized; the shared GameScreen is created on the first call only.
    */
   public static final GameScreen getSharedState() {
      if(sharedState == null) {
         sharedState = new GameScreen();
      }

      return sharedState;
   }

   /**
    * The engine is taken from ResourceLoader2's shared instance. If the logo image cannot be read,
    * logoImage stays null and the trace is printed.
    */
   public GameScreen2() {
      this.running = false;
      this.engine = ResourceLoader2.getInstance();
      if(this.assets == null) {
         this.assets = new TextRenderer();
      }

      try {
         this.logoImage = Image.createImage("/cmcc.png");
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   public final MIDlet getMidlet() {
      return this.midlet;
   }

   /**
    * A second call while the loop is running only resumes. The display switch and initScene happen
    * before running is set and the thread starts, so the first frame sees a set-up scene. A
    * RuntimeException from the display switch or initScene goes to handleError and leaves running
    * false.
    */
   public void start(MIDlet midlet) {
      try {
         if(!this.running) {
            this.midlet = midlet;
            Display.getDisplay(midlet).setCurrent(this);
            this.initScene();
            this.running = true;
            this.paused = false;
            this.painting = false;
            (new Thread(this)).start();
         } else {
            this.resume();
         }
      } catch (RuntimeException ex) {
         this.handleError(ex);
      }

   }

   public abstract boolean isReady();

   public void pause() {
      // Music is stopped on the game thread's next frame through pendingMusicStop.
      this.paused = true;
      // The stop is queued only when isReady returns false and sound is enabled; otherwise pausing
      // leaves the player as it is.
      if(!this.isReady() && this.soundEnabled) {
         this.pendingMusicStop = true;
      }

   }

   public void resume() {
      // A restart is queued only for looping music (musicActive, set by playMusicLoop) and not
      // while the engine is loading.
      if(!this.isReady() && this.soundEnabled && this.musicActive && !this.engine.loading) {
         this.pendingMusicRestart = true;
      }

      // Key state is cleared so that a key pressed or held before the canvas was hidden is not
      // acted on, and needsRepaint makes the first frame after resuming redraw.
      this.needsRepaint = true;
      this.currentKey = -1;
      this.releasedKey = -1;
      this.heldKey = -1;
      this.keyHeld = false;
      this.paused = false;
   }

   /**
    * In demo mode quitting does not end the loop; it shows scene 1004 with menuIndex 1 instead.
    * Otherwise, clearing running lets run finish its current frame and then call notifyDestroyed.
    */
   public void quit() {
      this.beforeQuit();
      if(this.demoMode) {
         this.menuIndex = 1;
         this.changeScene(1004);
      } else {
         this.running = false;
      }

   }

   public void beforeQuit() {
   }

   public final void hideNotify() {
      this.pause();
   }

   public final void showNotify() {
      this.resume();
   }

   public final void run() {
      // Counts consecutive half-frame waits while paint is in progress. After three, the loop runs
      // a frame anyway, so a painting flag that stays set cannot stall it.
      int paintWaits = 0;
      while(this.running) {
         try {
            if(!this.painting || paintWaits >= 3) {
               long sleep;
               // Music requests queued by pause and resume are carried out here, so Player calls
               // happen on the game thread.
               if(this.pendingMusicRestart) {
                  this.playMusicLoop(this.musicIndex);
                  this.pendingMusicRestart = false;
               }

               if(this.pendingMusicStop) {
                  this.stopMusic();
                  this.pendingMusicStop = false;
               }

               // After a failed start, a looping track is retried every frame for as long as the
               // conditions that allowed the start still hold.
               if(this.musicError && !this.isReady() && this.soundEnabled && this.musicActive) {
                  this.playMusicLoop(this.musicIndex);
               }

               // Here lastFrameTime is the previous frame's planned wake-up time, so the
               // difference is how long the sleep overran. On the first frame lastFrameTime is 0,
               // so nothing is added.
               if(this.lastFrameTime > 0L) {
                  this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
                  this.lastFrameTime %= this.frameInterval;
               }

               this.lagAccumulator += this.lastFrameTime;
               this.lastFrameTime = System.currentTimeMillis();
               paintWaits = 0;
               // A release clears heldKey, so keyHeld is dropped here.
               if(this.heldKey == -1) {
                  this.keyHeld = false;
               }

               // While resetOnLoad is set, the scene is neither updated nor ticked; the else
               // branches drive resource loading instead.
               if(!this.engine.resetOnLoad) {
                  // A pending press or release, or a key still held after its first frame, runs
                  // updateScene. The pending codes are then cleared, so each press is handled
                  // once.
                  if((this.keyHeld && this.heldKey != -1) || this.currentKey != -1 || this.releasedKey != -1) {
                     if(!this.paused) {
                        this.updateScene();
                     }

                     this.currentKey = -1;
                     this.releasedKey = -1;
                  } else if(this.heldKey != -1) {
                     this.keyHeld = true;
                     if(!this.paused) {
                        this.updateScene();
                     }
                  }

                  if(!this.paused && !this.engine.resetOnLoad) {
                     this.tickScene();
                  }

                  if(this.needsRepaint) {
                     this.needsRepaint = false;
                     this.repaint();
                  }
               } else if(!this.paused) {
                  this.releasedKey = this.currentKey = -1;
                  if(!this.engine.loading) {
                     this.engine.resetOnLoad = false;
                     this.onSceneChanged();
                     this.sceneTick = 0;
                  } else {
                     this.engine.loadStep();
                  }

                  this.repaint();
               } else {
                  this.releasedKey = this.currentKey = -1;
               }

               // Work time of this frame, taken modulo frameInterval.
               this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
               this.lastFrameTime %= this.frameInterval;
               // Sleep for the rest of the frame, paying back accumulated lag but never below 10 ms
               long remaining = this.frameInterval - this.lastFrameTime;
               if(remaining < 10L) {
                  this.lagAccumulator = (int)(this.lagAccumulator + (10L - remaining));
                  sleep = 10L;
               } else {
                  // Example with frameInterval 150: 40 ms of work leaves 110; a lag of 50 is
                  // capped at 30, so the sleep is 80 and the lag drops to 20. With 145 ms of work,
                  // remaining is 5, so the sleep is 10 and the lag grows by 5.
                  long catchUp = this.lagAccumulator;
                  if(catchUp > this.frameInterval / 5L) {
                     catchUp = this.frameInterval / 5L;
                  }

                  // The sleep must stay at least 10 ms, so catchUp is cut back to what can be
                  // taken without going below that.
                  if(remaining - catchUp < 10L) {
                     catchUp = remaining - 10L;
                     sleep = 10L;
                  } else {
                     sleep = remaining - catchUp;
                  }

                  this.lagAccumulator = (int)(this.lagAccumulator - catchUp);
               }

               // Planned wake-up time, compared with the real one at the start of the next frame.
               this.lastFrameTime = System.currentTimeMillis() + sleep;
               // Each played frame takes its interval off the demo time, except in the logo and
               // demo scenes; the time stops at 0.
               if(this.demoMode && !this.paused && this.sceneId != 1004 && this.sceneId != 1000) {
                  this.demoTimeMs = Math.max(0L, this.demoTimeMs - this.frameInterval);
               }

               // Once the time runs out outside scenes 1000 and 1004, the player is sent to scene
               // 1004 with menuIndex 2.
               if(this.demoMode && this.demoTimeMs <= 0L && this.sceneId != 1004 && this.sceneId != 1000) {
                  this.menuIndex = 2;
                  this.changeScene(1004);
               }

               Thread.sleep(sleep);
               continue;
            }

            // Paint is running: wait half a frame and check again.
            ++paintWaits;
            Thread.sleep(this.frameInterval / 2L);
         } catch (InterruptedException ex) {
            this.handleError(ex);
         } catch (RuntimeException ex) {
            this.handleError(ex);
         }
      }

      // Reached only after running becomes false.
      this.midlet.notifyDestroyed();
   }

   public void initScene() {
      // Switching to -1 first means the first tickScene moves to scene 1000; until then drawScene
      // shows the plain logo.
      this.changeScene(-1);
      this.frameInterval = 150L;
      this.setFullScreenMode(true);
      // The size is read after full-screen mode is set, so it covers the whole display.
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.needsRepaint = true;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.fontHeight = this.font.getHeight();
      this.currentKey = -1;
      this.releasedKey = -1;
      this.heldKey = -1;
      this.keyHeld = false;
      this.softKeyLeft = -1;
      this.softKeyRight = -1;
   }

   public final void paint(Graphics g) {
      try {
         // painting stays set during the draw so run waits instead of changing state mid-draw. The
         // finally block clears it even when an error is handled.
         this.painting = true;
         this.setFullScreenMode(true);
         this.screenWidth = this.getWidth();
         this.screenHeight = this.getHeight();
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         // In scene 1000 the logo is drawn before drawScene. While the engine's resetOnLoad is
         // set, drawOverlay is used instead, and needsRepaint stays set so the loop keeps
         // repainting.
         if(this.sceneId == 1000) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // (width - imageWidth) >> 1 centres the image, because subtraction binds tighter than
            // the shift; anchor 4 | 16 is LEFT | TOP.
            g.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.screenHeight - this.logoImage.getHeight() >> 1, 4 | 16);
         }

         g.setFont(this.font);
         if(!this.engine.resetOnLoad) {
            this.drawScene(g);
         } else {
            this.drawOverlay(g);
            this.needsRepaint = true;
         }

         // The demo countdown is drawn in red as minutes:seconds on every scene except 1000. For
         // 125000 ms, s is 5 and is padded to "05", which gives "2:05".
         if(this.demoMode && this.sceneId != 1000) {
            g.setColor(16711680);
            long s = this.demoTimeMs / 1000L % 60L;
            String ss = "";
            if(s < 10L) {
               ss = ss + "0" + s;
            } else {
               ss = ss + s;
            }

            String m = this.demoTimeMs / 1000L / 60L + ":" + ss;
            // alignment 0 anchors the text at the top left, 1 centres it along the top, and any
            // other value anchors it at the top right.
            if(this.alignment == 0) {
               g.drawString(m, 2, 1, 20);
            } else if(this.alignment == 1) {
               TextUtils.drawString(g, m, this.screenWidth / 2, 1, 17, -1);
            } else {
               g.drawString(m, this.screenWidth - 4, 1, 24);
            }
         }
      } catch (RuntimeException ex) {
         this.handleError(ex);
         return;
      } finally {
         this.painting = false;
      }

   }

   /**
    * Ids are the label codes handled by drawSoftKeys; other ids draw nothing.
    */
   public final void setSoftKeys(int keyLeft, int keyRight) {
      this.softKeyLeft = keyLeft;
      this.softKeyRight = keyRight;
   }

   public final int getSoftKeyLeft() {
      return this.softKeyLeft;
   }

   public final int getSoftKeyRight() {
      return this.softKeyRight;
   }

   public final void keyPressed(int keyCode) {
      try {
         this.rawKeyCode = keyCode;
         int key = this.mapKey(keyCode);
         // A press that maps to 0 does not overwrite a press not yet consumed, so an unmapped key
         // cannot cancel a real one. Any other press replaces the pending code and becomes the
         // held key.
         if(this.currentKey == -1 || key != 0) {
            this.currentKey = key;
            this.heldKey = key;
         }

         return;
      } catch (RuntimeException ex) {
         this.handleError(ex);
      }

   }

   public final void keyReleased(int keyCode) {
      try {
         this.rawKeyCode = keyCode;
         int key = this.mapKey(keyCode);
         // Releases follow the same rule. heldKey is cleared only when the released key is the one
         // recorded as held.
         if(this.releasedKey == -1 || key != 0) {
            this.releasedKey = key;
            if(this.heldKey == key) {
               this.heldKey = -1;
            }
         }

         return;
      } catch (RuntimeException ex) {
         this.handleError(ex);
      }

   }

   /**
    * Returns 0 for keys with no meaning. Key codes -6, -8 and -7 return early as 1, 20 and 2
    * without consulting game actions. Otherwise result comes from the game action and falls back
    * to digit, star or pound codes, while digitResult prefers those codes over the action. For
    * example, if the platform reports UP for KEY_NUM2, result is 3 and digitResult is 12.
    */
   private int mapKey(int keyCode) {
      byte LEFT_SOFT = -6;
      byte RIGHT_SOFT = -7;
      int result = 0;
      if(keyCode == LEFT_SOFT) {
         return 1;
      } else if(keyCode == -8) {
         return 20;
      } else if(keyCode == RIGHT_SOFT) {
         return 2;
      } else {
         int gameAction = this.getGameAction(keyCode);
         switch(gameAction) {
         case UP:
            result = 3;
            break;
         case LEFT:
            result = 5;
            break;
         case RIGHT:
            result = 6;
            break;
         case DOWN:
            result = 4;
            break;
         case FIRE:
            // FIRE reported for key code -10 is treated as unmapped, so it falls through to the
            // digit checks.
            if(keyCode == -10) {
               result = 0;
            } else {
               result = 7;
            }
            break;
         default:
            result = 0;
         }

         if(result == 0) {
            // Digits map to 10 through 19: KEY_NUM5 gives 15.
            if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
               result = 10 + (keyCode - KEY_NUM0);
            } else if(keyCode == KEY_STAR) {
               result = 8;
            } else if(keyCode == KEY_POUND) {
               result = 9;
            }
         }

         int digitResult = result;
         if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            digitResult = 10 + (keyCode - KEY_NUM0);
         } else if(keyCode == KEY_STAR) {
            digitResult = 8;
         } else if(keyCode == KEY_POUND) {
            digitResult = 9;
         }

         return this.preferGameActions?result:digitResult;
      }
   }

   public final void changeScene(int newScene) {
      // The old scene is unloaded under its own id before sceneId changes, and memory is collected
      // before the new one loads. drawnScene is set only once loading returns.
      this.drawnScene = -2;
      this.unloadScene();
      System.gc();
      this.sceneId = newScene;
      this.loadScene();
      this.drawnScene = newScene;
      this.needsRepaint = true;
   }

   public void loadScene() {
      // Ids without a case, such as 0 or -1, load nothing here.
      switch(this.sceneId) {
      case 1000:
         this.loadLogoScene();
         break;
      case 1002:
         this.loadIntro();
         break;
      case 1004:
         this.loadGame();
      }

   }

   /**
    * Called by run for pending presses, releases and held keys, and dispatched by sceneId.
    */
   public void updateScene() {
      switch(this.sceneId) {
      case 1000:
         this.handleLogoInput();
         break;
      case 1002:
         this.updateMenu();
         break;
      case 1004:
         this.updateGame();
      }

   }

   public void tickScene() {
      switch(this.sceneId) {
      // Scene -1 exists only to reach scene 1000 on the first tick.
      case -1:
         this.changeScene(1000);
         break;
      case 1000:
         this.tickLoading();
         break;
      case 1002:
         this.tickIntro();
         break;
      case 1004:
         this.tickGame();
      }

   }

   public void drawScene(Graphics g) {
      // Dispatches on drawnScene, not sceneId, so nothing is drawn while changeScene is midway
      // (-2).
      switch(this.drawnScene) {
      case -1:
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.screenHeight - this.logoImage.getHeight() >> 1, 4 | 16);
         break;
      case 1000:
         this.drawLogo(g);
         break;
      case 1002:
         this.drawIntro(g);
         break;
      case 1004:
         this.drawGame(g);
      }

   }

   public void onSceneChanged() {
   }

   public void drawOverlay(Graphics g) {
   }

   /**
    * Called while sceneId still holds the outgoing scene.
    */
   public void unloadScene() {
      switch(this.sceneId) {
      case 1000:
         this.unloadLogo();
         break;
      case 1002:
         this.unloadIntro();
         break;
      case 1004:
         this.unloadGame();
      }

   }

   /* Logo Scene */
   public int phase;
   public TextResource dataPack;
   public Image imageIntro;
   public boolean optionSelected;
   private Image imageLeftSoft;
   private Image imageRightSoft;

   /**
    * Fills reader slots 1, 2 and 7, reads the header and marks entries 2 and 3 before loading.
    * resetOnLoad is set, so run drives the load through engine.loadStep and shows drawOverlay
    * until loading ends. Any exception is swallowed, and the scene runs with whatever was loaded.
    */
   public void loadLogoScene() {
      this.phase = 0;

      try {
         this.engine.timeSliceMs = 100;
         ResourceLoader [] readers = new ResourceLoader[8];
         readers[1] = new SpriteGroup();
         readers[2] = new PngSprite();
         readers[7] = new TextResource();
         this.engine.setReaders(readers);
         this.engine.loadHeader("logo_d");
         this.engine.markUsed(2);
         this.engine.markUsed(3);
         this.engine.resetOnLoad = true;
         this.engine.useSprites = false;
         this.engine.loadResources("logo_r");
      } catch (Exception ex) {
         ;
      }
   }

   /**
    * Any key other than 20 skips ahead. Phases 2 to 19 jump to 20, phases 21 to 39 jump to 40, and
    * phases above 40 jump to the exit threshold 60 + 1000 / frameInterval (66 at 150 ms), so the
    * tick in the same frame leaves the scene. Phases 0, 1, 20 and 40 are not skipped, so the
    * property reading and the music stop at 20 still happen.
    */
   public void handleLogoInput() {
      this.log("inputPressed:" + this.currentKey);
      if(this.currentKey == -1 || this.currentKey == 0 ) return;
      switch(this.currentKey) {
         case 20:
            this.quit();
            break;
         default:
            if(this.phase > 1 && this.phase < 20) {
               this.phase = 20;
            } else if(this.phase > 20 && this.phase < 40) {
               this.phase = 40;
            } else if(this.phase > 40) {
               this.phase = (int)(60L + 1000L / this.frameInterval);
            }
      }

   }

   /**
    * Runs once per frame and advances phase by one whatever happens, even after an exception.
    * Phase 0 starts the one-shot track 1 and reads two strings from resource 2. Phase 1 reads the
    * application properties, and phase 20 stops the music. From the threshold on, the scene moves
    * to 1004 in demo mode or 1002 otherwise; at 150 ms the threshold of 66 frames is about ten
    * seconds.
    */
   public void tickLoading() {
      try {
         if(this.phase == 0) {
            this.playMusicOnce(1);
            String[] strings = ((TextResource)this.engine.getResource(2)).getStrings();
            this.loadingText = strings[0];
            this.exitText = strings[1];
            this.log("strLoading:" + this.loadingText);
            this.log("strExitConfirm:" + this.exitText);
         } else {
            String prop;
            if(this.phase == 1) {
               this.version = this.midlet.getAppProperty("MIDlet-Version");
               this.cheatEnabled = false;
               prop = this.midlet.getAppProperty("Game-Cheat");
               // Each switch is on only when its property equals "on", ignoring case.
               if(prop != null && prop.toLowerCase().equals("on")) {
                  this.cheatEnabled = true;
               }

               this.demoMode = false;
               prop = this.midlet.getAppProperty("DemoMode");
               this.log("DemoMode: " + prop);
               if(prop != null && prop.toLowerCase().equals("on")) {
                  this.demoMode = true;
               }

               if(this.demoMode) {
                  prop = this.midlet.getAppProperty("DemoTime");
                  this.log("DemoTime: " + prop);
                  if(prop != null) {
                     // DemoTime is in minutes: "5" gives 300000 ms. A non-numeric value throws,
                     // and the catch below then skips the rest of phase 1.
                     this.demoTimeMs = (long)Integer.parseInt(prop);
                     this.demoTimeMs *= 60L * 1000L;
                  }

                  this.demoUrl = this.midlet.getAppProperty("DemoURL");
               }

               prop = this.midlet.getAppProperty("More-Games-Enable");
               if(prop != null && prop.toLowerCase().equals("on")) {
                  this.moreGamesEnabled = true;
               }

               if(this.moreGamesEnabled) {
                  this.moreGamesName = this.midlet.getAppProperty("More-Games-Name");
                  this.moreGamesUrl = this.midlet.getAppProperty("More-Games-URL");
               }

               prop = this.midlet.getAppProperty("Visit-Disney-Enable");
               if(prop != null && prop.toLowerCase().equals("on")) {
                  this.visitSiteEnabled = true;
               }

               if(this.visitSiteEnabled) {
                  this.visitSiteName = this.midlet.getAppProperty("Visit-Disney-Name");
                  this.visitSiteUrl = this.midlet.getAppProperty("Visit-Disney-URL");
                  this.log("strVisitZelvoraItem:" + this.visitSiteName);
                  this.log("strVisitZelvoraURL:" + this.visitSiteUrl);
               }

               prop = this.midlet.getAppProperty("Exit-After-Connect");
               if(prop != null && prop.toLowerCase().equals("true")) {
                  this.exitAfterConnect = true;
               }
            } else if(this.phase == 20) {
               this.stopMusic();
            } else if(this.phase >= 60L + 1000L / this.frameInterval) {
               if(this.demoMode) {
                  this.changeScene(1004);
               } else {
                  this.changeScene(1002);
               }
            }
         }
      } catch (Exception ex) {
         ;
      }

      ++this.phase;
      this.needsRepaint = true;
   }

   /**
    * The phase picks the picture, always on white and centred: below 20 the logo image, 20 to 40
    * engine animation 0 of set 3, and above 40 animation 1, with phase passed to engine.drawFrame.
    */
   public void drawLogo(Graphics g) {
      if(this.phase < 20) {
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.screenHeight - this.logoImage.getHeight() >> 1, 4 | 16);
      }

      if(this.phase >= 20 && this.phase <= 40) {
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.engine.drawFrame(g, 3, 0, this.phase, this.screenWidth / 2, this.screenHeight / 2);
      }

      if(this.phase > 40) {
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.engine.drawFrame(g, 3, 1, this.phase, this.screenWidth / 2, this.screenHeight / 2);
      }

   }

   /**
    * Drops the logo image and the engine's used marks before the next scene marks its own.
    */
   public void unloadLogo() {
      this.logoImage = null;
      this.engine.clearUsed();
      System.gc();
   }

   /**
    * Image load failures are swallowed and leave those images null. The soft keys are set to the
    * two image labels, 1 and 3.
    */
   public void loadIntro() {
      this.phase = 0;

      try {
         this.imageIntro = Image.createImage("/3.png");
         this.imageLeftSoft = Image.createImage("/4.png");
         this.imageRightSoft = Image.createImage("/5.png");
      } catch (Exception ex) {
         ;
      }

      this.setSoftKeys(1, 3);
   }

   /**
    * The left soft key or FIRE turns sound on and the right soft key turns it off; either choice
    * moves to scene 0. Key 20 quits.
    */
   public void updateMenu() {
      switch(this.currentKey) {
      case 1:
      case 7:
         this.setSoundEnabled(true);
         this.changeScene(0);
         break;
      case 2:
         this.setSoundEnabled(false);
         this.changeScene(0);
         break;
      case 20:
         this.quit();
      }

   }

   public void tickIntro() {
      ++this.phase;
      this.needsRepaint = true;
   }

   public void drawIntro(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // Anchor 3 is HCENTER | VCENTER, which centres the image on black.
      g.drawImage(this.imageIntro, this.screenWidth / 2, this.screenHeight / 2, 3);
      this.drawSoftKeys(g);
   }

   public void unloadIntro() {
      this.imageIntro = null;
      this.imageLeftSoft = null;
      this.imageRightSoft = null;
   }

   /* Demo Scene */
   public int menuIndex = 0;
   /**
    * Shows labels[menuIndex].
    */
   public TextPanel screenA;
   /**
    * Shows the first string of resource 1; it is drawn instead of screenA while optionSelected is
    * true.
    */
   public TextPanel screenB;

   /**
    * Reads the same header as the logo scene but marks entries 0, 1 and 4 and keeps resetOnLoad
    * false, so run does not take the stepwise loading branch. Resource 0 supplies the labels and
    * resource 1 the alternate text. menuIndex picks the label text and the soft keys: 0 shows soft
    * keys 0 and 5, and any other value shows 4 and 5.
    */
   public void loadGame() {
      try {
         PngSprite.globalFlag = false;
         ResourceLoader[] readers = new ResourceLoader[8];
         readers[1] = new SpriteGroup();
         readers[2] = new PngSprite();
         readers[7] = new TextResource();
         this.engine.setReaders(readers);
         this.engine.loadHeader("logo_d");
         this.engine.markUsed(0);
         this.engine.markUsed(1);
         this.engine.markUsed(4);
         this.engine.resetOnLoad = false;
         this.engine.useSprites = false;
         this.engine.loadResources("logo_r");
         this.dataPack = (TextResource)this.engine.getResource(0);
         this.labels = this.dataPack.getStrings();
         this.screenA = TextPanel.createText(0, 0, this.screenWidth, this.screenHeight, false);
         this.screenA.setColors(16777215, 0);
         this.screenA.setLines(this.labels[this.menuIndex], 2, -1);
         String[] strings = ((TextResource)this.engine.getResource(1)).getStrings();
         this.screenB = TextPanel.createText(0, 0, this.screenWidth, this.screenHeight, false);
         this.screenB.setColors(16777215, 0);
         this.screenB.setLines(strings[0], 2, -1);
         this.imageLeftSoft = Image.createImage("/4.png");
         this.imageRightSoft = Image.createImage("/5.png");
      } catch (Exception ex) {
         ;
      }

      if(this.menuIndex == 0) {
         this.setSoftKeys(0, 5);
      } else {
         this.setSoftKeys(4, 5);
      }

   }

   /**
    * With menuIndex 0, key 2 toggles between the two texts and their soft keys. Key 1 or 7 stops
    * the loop if the alternate text is shown, reloads this scene with menuIndex 2 when demoTimeMs
    * is exactly 0, and otherwise moves to scene 0. With any other menuIndex, key 1 opens demoUrl
    * and key 2 stops the loop.
    */
   public void updateGame() {
      if(this.menuIndex == 0) {
         switch(this.currentKey) {
         case 1:
         case 7:
            if(this.optionSelected) {
               this.running = false;
            } else if(this.demoTimeMs == 0L) {
               this.menuIndex = 2;
               this.changeScene(1004);
            } else {
               this.changeScene(0);
            }
            break;
         case 2:
            this.optionSelected = !this.optionSelected;
            if(this.optionSelected) {
               this.setSoftKeys(1, 3);
            } else {
               this.setSoftKeys(0, 5);
            }
            break;
         case 20:
            this.quit();
         }
      } else if(this.currentKey == 1) {
         this.openUrl(this.demoUrl);
      } else if(this.currentKey == 2) {
         this.running = false;
      }

   }

   public void tickGame() {
      // Nothing animates, but repainting every tick keeps the demo countdown current.
      this.needsRepaint = true;
   }

   public void drawGame(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      if(this.optionSelected) {
         this.screenB.paintLines(g, 3);
      } else {
         this.screenA.paintLines(g, 3);
      }

      this.drawSoftKeys(g);
   }

   public void unloadGame() {
      this.engine.clearUsed();
      this.screenA = null;
      this.screenB = null;
      this.imageLeftSoft = null;
      this.imageRightSoft = null;
   }

   public Font font;
   public int fontHeight;

   /* MIDlet Props */
   public String version;
   public String loadingText;
   public String exitText;
   public boolean cheatEnabled;
   public boolean demoMode;
   public boolean moreGamesEnabled;
   public String moreGamesName;
   public String moreGamesUrl;
   public boolean visitSiteEnabled;
   public String visitSiteName;
   public String visitSiteUrl;
   public boolean exitAfterConnect = true;
   /**
    * Remaining demo time in ms, counted down by frameInterval for each played frame.
    */
   public long demoTimeMs;
   public String demoUrl;

   /* MIDIPlayer */
   private boolean soundEnabled = false;
   /**
    * True while the current track was started to loop; resume and the retry in run restart only
    * looping tracks.
    */
   private boolean musicActive = false;
   private int musicIndex;
   private boolean musicStopping = false;
   /**
    * The player started last; stopMusic stops it but leaves it in players.
    */
   private Player currentPlayer;
   /**
    * Up to 15 players indexed by track id; preloadMusic leaves at most one of them non-null.
    */
   private Object[] players = null;
   public boolean pendingMusicStop = false;
   public boolean pendingMusicRestart = false;
   /**
    * Set when a start fails; run then retries playMusicLoop each frame.
    */
   public boolean musicError = false;

   public int prevKeyState = -1;
   public int nextKeyState = -1;
   private String[] labels;
   /**
    * Position of the demo countdown drawn by paint.
    */
   public byte alignment = 0;
   /**
    * Default record contents, indexed from 0. They are used to create the record store and are
    * read or written in its place while it does not exist.
    */
   private byte[][] savedRecords;

   public final boolean isSoundEnabled() {
      return this.soundEnabled;
   }

   public final void setSoundEnabled(boolean enabled) {
      this.soundEnabled = enabled;
      // Turning sound off stops the current player at once.
      if(!this.soundEnabled) {
         this.stopMusic();
      } else if(this.isReady()) {
         this.musicIndex = this.musicIndex;
      }

   }

   /**
    * Loads "<id>.mid" as a MIDI player from beside the MIDlet class, then realizes and prefetches
    * it. Every other loaded player is released first, so only one track stays loaded. Valid ids
    * are 0 to 14, and the midlet must already be set by start. Failures go to handleError and
    * leave the slot null, so a later call tries again.
    */
   public final void preloadMusic(int id) {
      if(this.players == null) {
         this.players = new Object[15];

         for(int i = 0; i < 15; ++i) {
            this.players[i] = null;
         }
      }

      if(this.players[id] == null) {
         try {
            for(int i = 0; i < 15; ++i) {
               if(this.players[i] != null) {
                  this.releaseMusic(i);
               }
            }

            Player player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("" + id + ".mid"), "audio/midi");
            if(player != null) {
               player.realize();
               player.prefetch();
            }

            this.players[id] = player;
         } catch (MediaException ex) {
            this.handleError(ex);
         } catch (IOException ex) {
            this.handleError(ex);
         }

      }
   }

   /**
    * The slot is cleared in finally, even when stop throws.
    */
   public final void releaseMusic(int id) {
      if(this.players == null) {
         return;
      }

      try {
         Player player = (Player)this.players[id];
         if(player != null) {
            player.stop();
            player.close();
         }
      } catch (MediaException ex) {
         this.handleError(ex);
      } finally {
         this.players[id] = null;
      }

   }

   /**
    * Plays track musicId a single time; setting musicActive false keeps resume and the retry in
    * run from restarting it. With sound off, only the index is recorded.
    */
   public final void playMusicOnce(int musicId) {
      this.stopMusic();
      this.musicIndex = musicId;
      this.musicActive = false;
      this.musicStopping = false;
      if(this.soundEnabled) {
         if(this.players == null || this.players[musicId] == null) {
            this.preloadMusic(musicId);
         }

         try {
            Player player = (Player)this.players[musicId];
            if(player != null) {
               player.setLoopCount(1);
               player.start();
               this.currentPlayer = player;
               this.musicError = false;
            }
         } catch (MediaException ex) {
            this.musicError = true;
            this.handleError(ex);
         }

      }
   }

   public final void restartMusic() {
      this.playMusicLoop(this.musicIndex);
   }

   /**
    * setLoopCount(-1) repeats the track until it is stopped. The index is stored even with sound
    * off, so a later resume or restartMusic can start it.
    */
   public final void playMusicLoop(int musicId) {
      this.stopMusic();
      this.musicIndex = musicId;
      this.musicActive = true;
      this.musicStopping = false;
      if(this.soundEnabled) {
         if(this.players == null || this.players[musicId] == null) {
            this.preloadMusic(musicId);
         }

         try {
            this.currentPlayer = (Player)this.players[musicId];
            if(this.currentPlayer != null) {
               this.currentPlayer.realize();
               this.currentPlayer.prefetch();
               this.currentPlayer.setLoopCount(-1);
               this.currentPlayer.start();
               this.musicError = false;
            }
         } catch (MediaException ex) {
            this.musicError = true;
            this.handleError(ex);
         }

      }
   }

   /**
    * Does nothing before any player has been created. The player is stopped but stays loaded in
    * players for reuse.
    */
   public final void stopMusic() {
      if(this.players == null) {
         return;
      }

      this.musicStopping = true;

      try {
         if(this.currentPlayer != null) {
            this.currentPlayer.stop();
            this.currentPlayer = null;
         }
      } catch (MediaException ex) {
         this.handleError(ex);
      }

   }

   public final void log(String message) {
   }

   public final void handleError(Exception e) {
   }

   /**
    * Left labels 0 and 4 are engine frames 0 and 1 of set 4, and label 1 is imageLeftSoft. Right
    * label 3 is imageRightSoft and label 5 is engine frame 2 of set 4. Anchors 36 and 40 are
    * BOTTOM | LEFT and BOTTOM | RIGHT, placed 2 pixels in from the corners.
    */
   public void drawSoftKeys(Graphics g) {
      try {
         switch(this.getSoftKeyLeft()) {
         case 0:
            this.engine.drawFrame(g, 4, 0, 0, 2, this.screenHeight - 2);
            break;
         case 1:
            g.drawImage(this.imageLeftSoft, 2, this.screenHeight - 2, 36);
            break;
         case 4:
            this.engine.drawFrame(g, 4, 1, 0, 2, this.screenHeight - 2);
         }

         switch(this.getSoftKeyRight()) {
         case 3:
            g.drawImage(this.imageRightSoft, this.screenWidth - 2, this.screenHeight - 2, 40);
            break;
         case 5:
            this.engine.drawFrame(g, 4, 2, 0, this.screenWidth - 2, this.screenHeight - 2);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Must be called before loadRecords or saveRecords can fall back on the defaults or create the
    * store. The array reference is kept, not copied.
    */
   public final void setSavedRecords(byte [] [] records) {
      this.savedRecords = records;
   }

   /**
    * Fills records[i] from record id offset + i + 1, because record ids start at 1; with offset 2,
    * records[0] comes from id 3. If the store does not exist yet, the entries come from
    * savedRecords[offset + i] and the store is then created from all of savedRecords. The store is
    * closed in finally on every path.
    */
   public final void loadRecords(byte [] [] records, int offset) {
      RecordStore rs = null;

      try {
         try {
            rs = RecordStore.openRecordStore("KOF", false);
            for(int i = 0; i < records.length; ++i) {
               records[i] = rs.getRecord(offset + i + 1);
            }
         } catch (RecordStoreNotFoundException ex) {
            for(int i = 0; i < records.length; ++i) {
               records[i] = this.savedRecords[offset + i];
            }

            this.createRecords();
            return;
         } catch (RecordStoreException ex) {
            this.handleError(ex);
            return;
         }
      } finally {
         try {
            if(rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception closeEx) {
            this.handleError(closeEx);
         }

      }

   }

   /**
    * Writes records[i] to id offset + i + 1. If the store does not exist, the values go into
    * savedRecords and createRecords writes them out, so the save still reaches storage.
    */
   public final void saveRecords(byte [] [] records, int offset) {
      RecordStore rs = null;

      try {
         try {
            rs = RecordStore.openRecordStore("KOF", false);
            for(int i = 0; i < records.length; ++i) {
               rs.setRecord(offset + i + 1, records[i], 0, records[i].length);
            }
         } catch (RecordStoreNotFoundException ex) {
            for(int i = 0; i < records.length; ++i) {
               this.savedRecords[offset + i] = records[i];
            }

            this.createRecords();
            return;
         } catch (RecordStoreException ex) {
            this.handleError(ex);
            return;
         }
      } finally {
         try {
            if(rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception closeEx) {
            this.handleError(closeEx);
         }

      }

   }

   /**
    * Adds savedRecords in order to the newly opened store, so element i becomes record id i + 1,
    * matching the ids used by loadRecords and saveRecords.
    */
   private void createRecords() {
      RecordStore rs = null;

      try {
         try {
            rs = RecordStore.openRecordStore("KOF", true);
            for(int i = 0; i < this.savedRecords.length; ++i) {
               byte[] record = this.savedRecords[i];
               rs.addRecord(record, 0, record.length);
            }
         } catch (RecordStoreException ex) {
            this.handleError(ex);
            return;
         }
      } finally {
         try {
            if(rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception closeEx) {
            this.handleError(closeEx);
         }

      }

   }

   /**
    * Music is stopped before the URL is handed to the platform. Whatever platformRequest returns
    * or throws, the method ends by calling quit and notifyDestroyed.
    */
   public void openUrl(String url) {
      this.stopMusic();
      try {
         if(this.midlet.platformRequest(url) && this.exitAfterConnect) {
            this.quit();
            this.midlet.notifyDestroyed();
         }
         this.quit();
         this.midlet.notifyDestroyed();
      } catch (Exception ex) {
         this.quit();
         this.midlet.notifyDestroyed();
      }

   }
}
