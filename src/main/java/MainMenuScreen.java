/*
 * Runs the game's front end: an animated 3D intro that settles into a backdrop, a tree of list
 * pages, scrolling text pages, lap-record and championship tables, a car upgrade shop and a
 * six-letter name editor. One static page number, currentScreen, selects what is shown. setScreen
 * loads a list page and showTextScreen a text page, and both end in reset, which restores the
 * selection from the profile and may divert to name entry or difficulty choice. Each frame
 * paintMenu plays menu music, repeats held scroll keys, draws the backdrop through drawScene (or
 * steps advanceIntro), then the list through the superclass and text pages through drawMenuText.
 * nextValue and goBack are the forward and backward edges of the page graph, and unloadScene
 * leaves for the chosen track after dropping every scene reference.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

public final class MainMenuScreen extends UpgradeMenu {
   /**
    * Credit strings read only when page 38 builds its text; a friend whose name is null gets no
    * line.
    */
   public static String developerName;
   public static String publisherName;
   public static String contactInfo;
   public static String firstFriendName;
   public static String secondFriendName;
   public static String thirdFriendName;
   public static String firstFriendValue;
   public static String secondFriendValue;
   public static String thirdFriendValue;
   /**
    * Cost of each upgrade level, indexed by the level being bought, so the next purchase from
    * level L costs enginePrices[L + 1]; for example engineLevel 2 buys level 3 for 3500. Level 5
    * is the top, which is why every lookup first checks level < 5. The chassis and tyre tables
    * follow the same rule.
    */
   public static final int[] enginePrices = new int[]{0, 500, 1500, 3500, 7500, 15000};
   public static final int[] chassisPrices = new int[]{0, 500, 1500, 3500, 7500, 15000};
   public static final int[] tyrePrices = new int[]{0, 500, 1500, 3500, 7500, 15000};
   /**
    * When set, leaving the records page 24 opens the season results instead of the career menu;
    * openResults clears it.
    */
   public boolean pendingSeasonResults;
   /**
    * Scene graph for the intro and menu backdrop, loaded in reset. The camera and group fields
    * below are parts of it that drawScene switches between, and all of them are cleared together
    * with world.
    */
   public World world;
   public Camera skyCamera;
   public Camera sideCamera;
   public Camera frontCamera;
   public Camera overheadCamera;
   public Camera closeCamera;
   public Camera zoomCamera;
   public Camera leftCamera;
   public Camera rightCamera;
   public Camera backCamera;
   /**
    * Static so they are shared by instances; loaded only when null and nulled again by the
    * scene-release methods.
    */
   public static Image bottomPanelImage;
   public static Image topPanelImage;
   public static Image skyPanelImage;
   public static Image flagImage;
   /**
    * Scene groups that drawScene shows or hides per stage with setRenderingEnable.
    */
   public Group mountainGroup;
   public Group trackGroup;
   public Group treeGroup;
   public Group grassGroup;
   public Group podiumGroup;
   public Group grandstandGroup;
   public Group carGroup;
   public Group pitGroup;
   public Group crowdGroup;
   public Group nightGroup;
   public Group lightGroup;
   public Group trophyGroup;
   /**
    * Page number shared by every instance; the constructor reopens whatever page it holds. Pages
    * 0-17 and 22 are lists built by setScreen, while 18-21, 23-26 and 38 are text pages drawn by
    * drawMenuText.
    */
   public static int currentScreen = 0;
   /**
    * Scene root, hidden when the menu moves to stage 21 after the intro.
    */
   public Node rootNode;
   /**
    * Clock for the intro timeline and scene animation: started in reset, paused in onLeave and
    * moved to 100 by advanceIntro.
    */
   public static GameClock sceneClock = new GameClock();
   /**
    * Stage drawn on the previous frame; reset sets it to -1 so the next stage's first-frame setup
    * runs.
    */
   public int lastStage;
   /**
    * Index of the first wrapped text line shown on a text page.
    */
   public int scrollOffset;
   /**
    * True on text pages: keys go to the text branch of handleKey and drawMenuText runs each frame.
    */
   public boolean inMenuMode;
   /**
    * Flag animation frame; drawScene splits it into flagFrame % 2 and flagFrame / 2 when drawing
    * the flag image.
    */
   public int flagFrame;
   /**
    * Clock value subtracted before animating the world, so a stage's animation is measured from
    * its own start.
    */
   public int cameraTime;
   /**
    * Selection restored when returning from a sub-page; on the name page it is the main menu item
    * that asked for the name.
    */
   public int savedSelection;
   /**
    * Intro setup step for advanceIntro: 0 and 1 are pending steps and -1 means setup is done.
    */
   public int stepCounter;
   /**
    * True when the challenge page was reached from the career flow, so goBack from page 2 returns
    * to page 17 instead of the main menu.
    */
   public static boolean fromCareer;
   /**
    * Whether the next letter typed in the name editor is a capital.
    */
   public boolean upperCaseNext;
   /**
    * Held-key repeat flags, set by onSelect, selectAt and hoverAt and cleared by onCancel;
    * paintMenu turns them into repeated up or down keys.
    */
   public boolean scrollingUp;
   public boolean scrollingDown;
   /**
    * Time of the last key or repeat; drives both the repeat timing and the name editor's idle
    * commit.
    */
   public long lastKeyTime;
   /**
    * Six-character name buffer edited on page 25, padded with spaces.
    */
   public static char[] enteredName = new char[6];
   /**
    * Slot 0-5 of enteredName being edited.
    */
   public int cursorIndex;
   /**
    * Item ids handed to loadItems for each list page; their order fixes what selected means in
    * nextValue. For example the main menu's seven entries lead to pages 4, 3, 2, 23, 6, 1 and 18.
    */
   public static final int[] mainMenuItems = new int[]{35, 36, 37, 38, 13, 10, 15};
   public static final int[] exitMenuItems = new int[]{32, 31};
   public static final int[] graphicsItems = new int[]{56, 57, 58};
   public static final int[] volumeItems = new int[]{19, 49, 50, 51};
   public static final int[] settingsItems = new int[]{52, 53};
   public static final int[] controlsHelpItems = new int[]{20, 19};
   public static final int[] difficultyItems = new int[]{47, 46, 48};
   public static final int[] helpMenuItems = new int[]{39, 77, 14};
   public static final int[] challengeItems = new int[]{42, 43, 44};
   public static final int[] careerMenuItems = new int[]{12, 41, 45, 40};
   public static final int[] upgradeItems = new int[]{59, 60, 61};
   public static final int[] confirmItems = new int[]{31, 32};
   public static final int[] restartItems = new int[]{32, 31};
   public static final int[] careerStartItems = new int[]{37, 64};
   public static final int[] drivingAidsItems = new int[]{20, 19};
   public static final int[] optionsMenuItems = new int[]{16, 55};
   /**
    * Same order as the mapping drawMenuText uses for page 23 (selected 0-5 gives 1, 4, 2, 5, 3,
    * 6), so a list row and page 23's title name the same track.
    */
   public static final int[] trackItems = new int[]{1, 4, 2, 5, 3, 6};
   /**
    * Set by every edit on the name page and cleared when paintMenu moves the cursor on after 1.5 s
    * idle.
    */
   public static boolean nameDirty = false;
   /**
    * Set by setScreen so the next drawMenuText recounts the wrapped lines of the new text.
    */
   private boolean needsRebuild = false;
   public static boolean musicMuted;
   /**
    * Wrapped text lines counted on the last rebuild; 0 hides the scroll bar.
    */
   public int totalLines = 0;
   /**
    * Rows drawn on the last frame of a text page.
    */
   public int rowsDrawn = 0;
   /**
    * Text lines that fit in the text area, recomputed by drawMenuText and used as the scroll limit
    * by handleKey.
    */
   public int visibleRowCount = 10;
   /**
    * True only while the logo sits at its top position; nextValue ignores main menu choices until
    * then.
    */
   private boolean showingMainMenu = false;
   /**
    * Scroll state of the previous frame, used to draw the scroll bar's pressed arrows.
    */
   private boolean prevScrollingUp = false;
   private boolean prevScrollingDown = false;

   /**
    * Starts on the page currentScreen holds, but hidden and out of text mode, so nothing is listed
    * while the intro plays; nextValue or goBack during the intro end it.
    */
   public MainMenuScreen(App app) {
      super(app, App.texts[54], 7, 3);
      app.getAppProperty("Friend-Text");
      app.getAppProperty("SiteURL");

      // The main menu items are loaded first; goToScreen below replaces them when currentScreen
      // holds another page.
      this.loadItems(mainMenuItems, this.countItems(mainMenuItems));
      this.labelX = 90;
      if (skyPanelImage == null) {
         skyPanelImage = ImageLoader.loadImage("/menu/menu_panel_sky.png");
      }

      if (topPanelImage == null) {
         topPanelImage = ImageLoader.loadImage("/menu/menu_panel_top.png");
      }

      if (bottomPanelImage == null) {
         bottomPanelImage = ImageLoader.loadImage("/menu/menu_panel_bottom.png");
      }

      App.freeMemory();
      App.freeMemory();
      this.pendingSeasonResults = false;
      // setScreen calls reset only once the intro has finished, so at start-up this only sets the
      // title and items.
      this.goToScreen(currentScreen);
      // Hidden after goToScreen, which sets visible, so the intro plays without the list.
      this.visible = false;
      this.inMenuMode = false;
   }

   public final int countItems(int[] array) {
      return array.length;
   }

   public final long currentTimeMillis() {
      return System.currentTimeMillis();
   }

   /**
    * Maps profile volume 0-3 to a track level of 0, 30, 70 or 100; any other value gives 0. Does
    * nothing without a track or while the track's volumeLocked flag is set.
    */
   private void applySoundVolume() {
      MediaController track;
      if ((track = SoundManager.getTrack(0)) == null) {
         return;
      }

      if (track.volumeLocked) {
         return;
      }

      int vol = 0;
      switch (App.profile.volume) {
         case 0:
            vol = 0;
            break;  // mute
         case 1:
            vol = 30;
            break;  // low
         case 2:
            vol = 70;
            break;  // medium
         case 3:
            vol = 100;
            break;  // full
      }

      track.setVolume(vol);
   }

   /**
    * Called every frame by paintMenu. Starts looping the menu tune only when nothing is playing,
    * sound is not muted and the intro has finished, then reapplies the volume each frame while
    * music is allowed, so a volume change takes effect at once.
    */
   public final void updateMusic() {
      musicMuted = GlRenderer.isMuted();
      if (SoundManager.getTrack(0) == null
            && !musicMuted
            && this.app.introFinished) {
         SoundManager.getInstance().play("/sounds/menu.mid", true, 0);
         // A newly started track is muted at once when the profile volume is 0.
         if (SoundManager.getTrack(0) != null && App.soundEnabled) {
            if (App.profile.volume > 0) {
               this.applySoundVolume();
            } else {
               SoundManager.getTrack(0).mute();
            }
         }
      }
      MediaController track;
      if ((track = SoundManager.getTrack(0)) != null
            && !musicMuted
            && this.app.introFinished
            && App.profile.volume != 0
            && App.soundEnabled) {
         this.applySoundVolume();
      }
   }

   /**
    * Prepares the current page after a page change: loads the flag and logo images if needed,
    * restores the selection from the profile after the superclass reset, diverts to name entry or
    * the difficulty page when the profile lacks them, loads the intro scene on first use and
    * restarts the scene clock.
    */
   public final void reset() {
      GlRenderer.resetKeys();
      // List rows are 16 px on ordinary pages; paintMenu changes this per page.
      this.itemHeight = 16;
      if (App.flagScreenImage == null) {
         App.flagScreenImage = ImageLoader.loadImage("/menu/flagscreen.png");
      }

      if (App.logoTopImage == null) {
         App.logoTopImage = ImageLoader.loadImage("/menu/andretti_logo_part1.png");
      }

      if (App.logoBottomImage == null) {
         App.logoBottomImage = ImageLoader.loadImage("/menu/andretti_logo_part2.png");
      }

      super.reset();
      // Each option page opens with the profile's current value selected. For example page 8
      // selects the saved volume level, and page 10 falls back to item 1 while difficulty is still
      // -1.
      switch(currentScreen) {
      case 3:
         // Item 0 of the career menu is disabled once the career is complete (paintMenu sets its
         // state), so the selection moves to item 1.
         if (this.selected == 0 && App.profile.careerComplete) {
            this.selected = 1;
         }
         break;
      case 5:
         // On the two-item pages 5, 9 and 27, item 0 stands for true.
         this.setSelected(App.profile.support ? 0 : 1);
         break;
      case 8:
         this.setSelected(App.profile.volume);
         break;
      case 9:
         this.setSelected(App.profile.tutorial ? 0 : 1);
         break;
      case 10:
         if (App.profile.difficulty >= 0) {
            this.setSelected(App.profile.difficulty);
         } else {
            this.setSelected(1);
         }
         break;
      case 11:
         this.setSelected(App.profile.techLevel);
         break;
      case 24:
         // The records page opens on selection 1; drawMenuText moves it to 2 before any race has
         // been run.
         this.selected = 1;
         break;
      case 27:
         this.setSelected(App.profile.training ? 0 : 1);
      }

      // Makes the next drawScene frame treat its stage as new.
      this.lastStage = -1;

      if (App.profile.hasName) {
         // A named profile with no difficulty yet is sent to page 10, whose nextValue stores the
         // choice and continues to page 17.
         if (currentScreen == 3 && App.profile.difficulty == -1) {
            this.goToScreen(10);
         }
      } else {
         // Without a name, the challenge, career and track pages first open the name editor. The
         // buffer is filled from the profile name, cut at 6 characters or padded with spaces; for
         // example a 4-letter profile name gives those 4 letters followed by 2 spaces.
         switch (currentScreen) {
            case 2:
            case 3:
            case 4:
               int length = MainMenuScreen.enteredName.length;
               if (App.profile.playerName.length < length) {
                  length = App.profile.playerName.length;
               }

               for (int i = 0; i < length; ++i) {
                  MainMenuScreen.enteredName[i] = App.profile.playerName[i];
               }

               for (int i = length; i < 6; ++i) {
                  MainMenuScreen.enteredName[i] = ' ';
               }

               this.cursorIndex = 0;
               this.upperCaseNext = true;
               MainMenuScreen.fromCareer = true;
               this.showTextScreen(25);
               break;
            default:
         }
      }

      // The intro scene and flag image are loaded only before the intro has finished and only
      // once; stepCounter 0 makes advanceIntro run its setup again.
      if (this.world == null && !this.app.introFinished) {
         this.stepCounter = 0;
         if (this.world == null) {
            this.world = (World) ImageLoader.loadObject("/menu/intro.m3g");
         }

         if (flagImage == null) {
            flagImage = ImageLoader.loadImage("/menu/flag.png");
         }
      }

      // Clears held-key state so a key held on the previous page does not keep repeating here.
      this.scrollingUp = this.scrollingDown = false;
      this.downHeld = this.upHeld = false;
      // Restarted on every page change; onLeave pauses it.
      sceneClock.start();
   }

   /**
    * Called when the screen is left: freezes the scene clock and stops the menu music.
    */
   public final void onLeave() {
      sceneClock.pause();
      stopMusic();
   }

   public static final void stopMusic() {
      if (SoundManager.getTrack(0) != null) {
         SoundManager.getTrack(0).stop();
      }
   }

   /**
    * Per-frame draw: music, key repeat, per-page item states, the 3D backdrop, soft keys, then the
    * list or text page, ending with finishFrame. Nothing is drawn until the top panel image is
    * loaded.
    */
   public final void paintMenu(Graphics g) {
      if (topPanelImage == null) {
         return;
      }

      this.updateMusic();
      long now = this.currentTimeMillis();
      // Repeat for a held up or down key: the first repeat comes after 500 ms on list pages or 100
      // ms on text pages, later ones every 250 or 50 ms, because lastKeyTime is set that far
      // before now. Example on a text page: a repeat at 1000 sets lastKeyTime to 950, so the next
      // one needs now above 1050.
      if ((this.scrollingUp || this.scrollingDown) && now - this.lastKeyTime > (this.inMenuMode ? 100 : 500)) {
         this.handleKey(this.scrollingUp ? -1 : -2);
         this.lastKeyTime = now + (this.inMenuMode ? 50 : 250) - (this.inMenuMode ? 100 : 500);
      }

      switch(currentScreen) {
      case 0:
         // The main menu clears the career flag and the career page sets it, so page 2 knows where
         // back leads.
         MainMenuScreen.fromCareer = false;
         break;
      case 3:
         // Career item 0 is greyed out (state 2) once the career is complete.
         this.setItemState(App.profile.careerComplete ? 2 : 0, 0);
         MainMenuScreen.fromCareer = true;
         break;
      case 4:
         // Track i stays locked while i is above currentRace, and track 0 is never locked.
         // Example: currentRace 2 opens rows 0-2 and locks rows 3-5.
         for (int i = 1; i < this.countItems(trackItems); ++i) {
            this.setItemState(i > App.profile.currentRace ? 2 : 0, i);
         }
      }

      // advanceIntro runs instead of drawing until its setup steps are done (stepCounter -1) or
      // the intro has finished.
      if (this.app.introFinished || this.stepCounter == -1) {
         this.drawScene(g);
      } else {
         this.advanceIntro();
      }

      if (!this.app.introFinished) {
         this.app.setSoftKeys(7, 3);
      } else {
         if (this.visible) {
            if (currentScreen == 0) {
               this.app.setSoftKeys(1, 3);
            } else {
               this.app.setSoftKeys(1, 2);
            }
         } else if (this.inMenuMode) {
            switch (currentScreen) {
               case 25:
                  long time;
                  // Multi-tap commit: 1.5 s after an edit the cursor moves to the next slot (up to
                  // slot 5), and leaving slot 0 turns off automatic capitals.
                  if ((time = this.currentTimeMillis()) - this.lastKeyTime > 1500L && this.cursorIndex < 5 && MainMenuScreen.nameDirty) {
                     this.cursorIndex++;
                     if (this.cursorIndex == 1) {
                        this.upperCaseNext = false;
                     }

                     MainMenuScreen.nameDirty = false;
                  }
                  break;
               case 26:
                  this.app.setSoftKeys(6, 2);
                  break;
               default:
                  this.app.setSoftKeys(0, 2);
            }
         }
      }

      int itemWidth = 0;
      switch(currentScreen) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 38:
         // Ordinary list pages use 16 px rows; the upgrade page uses 28 and the list text pages
         // 23-26 use 15.
         this.itemHeight = 16;
         super.paintMenu(g);
         break;
      case 12:
         this.itemHeight = 28;
         // On the upgrade page soft keys (1, 2) appear only when the selected part is below level
         // 5 and its next level is affordable; otherwise (0, 2). Example: engineLevel 4 with money
         // 7000 is below enginePrices[5] = 15000, so (0, 2) is shown.
         if (App.profile.engineLevel >= 5 && this.selected == 0 || App.profile.chassisLevel >= 5 && this.selected == 1 || App.profile.tyreLevel >= 5 && this.selected == 2) {
            this.app.setSoftKeys(0, 2);
         } else if (App.profile.engineLevel < 5 && App.profile.money < MainMenuScreen.enginePrices[App.profile.engineLevel + 1] && this.selected == 0) {
            this.app.setSoftKeys(0, 2);
         } else if (App.profile.chassisLevel < 5 && App.profile.money < MainMenuScreen.chassisPrices[App.profile.chassisLevel + 1] && this.selected == 1) {
            this.app.setSoftKeys(0, 2);
         } else if (App.profile.tyreLevel < 5 && App.profile.money < MainMenuScreen.tyrePrices[App.profile.tyreLevel + 1] && this.selected == 2) {
            this.app.setSoftKeys(0, 2);
         } else {
            this.app.setSoftKeys(1, 2);
         }

         super.paintMenu(g);
         this.itemHeight = 14;
         // Toggles every 250 ms to blink the selected slider.
         boolean blink = (this.currentTimeMillis() / 250L & 1L) == 0L;
         // Each slider sits one 28 px row below the previous and is passed level + 1 and the next
         // price, or 0 at level 5.
         this.drawSlider(g, 8, this.listTop + 28 + 3, App.profile.engineLevel + 1, App.profile.engineLevel < 5 ? MainMenuScreen.enginePrices[App.profile.engineLevel + 1] : 0, this.selected == 0 ? blink : false, this.selected == 0);
         this.drawSlider(g, 8, this.listTop + 56 + 3, App.profile.chassisLevel + 1, App.profile.chassisLevel < 5 ? MainMenuScreen.chassisPrices[App.profile.chassisLevel + 1] : 0, this.selected == 1 ? blink : false, this.selected == 1);
         this.drawSlider(g, 8, this.listTop + 84 + 3, App.profile.tyreLevel + 1, App.profile.tyreLevel < 5 ? MainMenuScreen.tyrePrices[App.profile.tyreLevel + 1] : 0, this.selected == 2 ? blink : false, this.selected == 2);
         // Money box in the lower right corner of the list area, 100 px wide, with the amount
         // right-aligned in it.
         int barX = this.listWidth - 100;
         int barY = this.listTop + this.listHeight - 15;
         this.app.drawBox(barX, barY, 100, 0x7F6200);
         String coins = "$" + App.profile.money;
         this.app.drawText(coins, barX + 100 - 16, barY + 2, 18);
         break;
      case 23:
      case 24:
      case 25:
      case 26:
         this.itemHeight = 15;
         super.paintMenu(g);
      }

      // Text pages draw their content over the backdrop after the list pass.
      if (this.inMenuMode) {
         this.drawMenuText(g);
      }

      this.app.finishFrame();
   }

   /**
    * Handles the select action. During the intro it only ends the intro and shows the list;
    * afterwards it moves forward from the current page according to selected, applying option
    * choices, purchases or race starts. Pages without a case do nothing.
    */
   public final void nextValue() {
      if (!this.app.introFinished) {
         this.app.introFinished = true;
         this.visible = true;
      } else {
         switch (currentScreen) {
            case 0:
               // Ignored until the logo has reached its top position, so a press during the logo
               // animation opens nothing.
               if (!showingMainMenu) {
                  return;
               }

               // Kept for goBack from pages 22 and 25 and as the name editor's destination.
               this.savedSelection = this.selected;
               switch(this.selected) {
                  case 0:
                     this.goToScreen(4);
                     break;
                  case 1:
                     this.goToScreen(3);
                     break;
                  case 2:
                     this.goToScreen(2);
                     break;
                  case 3:
                     this.showTextScreen(23);
                     // The lap records page starts on track 0.
                     this.selected = 0;
                     break;
                  case 4:
                     this.goToScreen(6);
                     break;
                  case 5:
                     this.goToScreen(1);
                     break;
                  case 6:
                     this.showTextScreen(18);
                     break;
               }

               return;
            case 1:
               switch(this.selected) {
                  case 0:
                     this.showTextScreen(20);
                     break;
                  case 1:
                     this.showTextScreen(21);
                     break;
                  case 2:
                     this.showTextScreen(19);
               }

               return;
            case 2:
               this.savedSelection = this.selected;
               // Challenge info page; the chosen challenge stays in savedSelection for its line
               // colours and its start key.
               this.showTextScreen(26);
               return;
            case 3:
               // Career mode is recorded before any branch that starts a race.
               this.app.raceSetup.mode = 3;
               switch(this.selected) {
                  case 0:
                     // currentRace -1 means no career has begun, so page 17 offers the start;
                     // otherwise the career page is set and the current race starts.
                     if (App.profile.currentRace == -1) {
                        this.goToScreen(17);
                        break;
                     }

                     this.goToScreen(3);
                     // careerTracks maps the race number to its track id.
                     this.unloadScene(RaceScreen.careerTracks[App.profile.currentRace]);
                     break;
                  case 1:
                     this.goToScreen(12);
                     break;
                  case 2:
                     this.showTextScreen(24);
                     break;
                  case 3:
                     this.goToScreen(16);
               }

               return;
            case 4:
               // Track rows 0-5 start track ids 4, 7, 5, 8, 6 and 9.
               this.app.raceSetup.mode = 4;
               switch(this.selected) {
                  case 0:
                     this.unloadScene(4);
                     break;
                  case 1:
                     this.unloadScene(7);
                     break;
                  case 2:
                     this.unloadScene(5);
                     break;
                  case 3:
                     this.unloadScene(8);
                     break;
                  case 4:
                     this.unloadScene(6);
                     break;
                  case 5:
                     this.unloadScene(9);
               }

               return;
            case 5:
               // Option pages store the choice through the app and return to their parent.
               this.app.setSupport(this.selected == 0);
               this.goBack();
               return;
            case 6:
               switch(this.selected) {
                  case 0:
                     this.goToScreen(7);
                     break;
                  case 1:
                     this.goToScreen(11);
               }

               return;
            case 7:
               switch(this.selected) {
                  case 0:
                     this.goToScreen(8);
                     break;
                  case 1:
                     this.goToScreen(9);
               }

               return;
            case 8:
               // The selection 0-3 is the volume level itself; setVolume saves and applies it.
               this.setVolume(this.selected);
               this.goBack();
               return;
            case 9:
               this.app.setTutorial(this.selected == 0);
               this.goBack();
               return;
            case 10:
               // Difficulty is the item index, 0-2.
               this.app.setDifficulty(this.selected);
               this.goToScreen(17);
               return;
            case 11:
               this.app.setTechLevel(this.selected);
               this.goBack();
               return;
            case 12:
               // A confirmation page (13, 14 or 15) opens only when the part is below level 5 and
               // the money covers the next price; otherwise selecting does nothing.
               this.savedSelection = this.selected;
               switch(this.selected) {
                  case 0:
                     if (App.profile.engineLevel < 5 && App.profile.money >= MainMenuScreen.enginePrices[App.profile.engineLevel + 1]) {
                        this.goToScreen(13);
                     }
                     break;
                  case 1:
                     if (App.profile.chassisLevel < 5 && App.profile.money >= MainMenuScreen.chassisPrices[App.profile.chassisLevel + 1]) {
                        this.goToScreen(14);
                     }
                     break;
                  case 2:
                     if (App.profile.tyreLevel < 5 && App.profile.money >= MainMenuScreen.tyrePrices[App.profile.tyreLevel + 1]) {
                        this.goToScreen(15);
                     }
               }

               return;
            case 13:
               // Item 0 confirms: the next level's price is taken from money before the level is
               // raised, so the lookup uses the old level. Example: engineLevel 1 pays
               // enginePrices[2] = 1500 and ends at level 2. Either way the upgrade page reopens
               // with the same part selected.
               if (this.selected == 0) {
                  App.profile.money -= MainMenuScreen.enginePrices[App.profile.engineLevel + 1];
                  this.app.setEngineLevel(App.profile.engineLevel + 1);
               }

               this.goBack();
               // goToScreen inside goBack sets the selection to 0, so it is restored afterwards.
               this.selected = this.savedSelection;
               return;
            case 14:
               if (this.selected == 0) {
                  App.profile.money -= MainMenuScreen.chassisPrices[App.profile.chassisLevel + 1];
                  this.app.setChassisLevel(App.profile.chassisLevel + 1);
               }

               this.goBack();
               this.selected = this.savedSelection;
               return;
            case 15:
               if (this.selected == 0) {
                  App.profile.money -= MainMenuScreen.tyrePrices[App.profile.tyreLevel + 1];
                  this.app.setTyreLevel(App.profile.tyreLevel + 1);
               }

               this.goBack();
               this.selected = this.savedSelection;
               return;
            // Item 1 restarts the career; any other item returns to the career page.
            case 16:
               this.savedSelection = this.selected;
               if (this.selected == 1) {
                  // keep the player's settings across the profile reset
                  int volume = App.profile.volume;
                  int techLevel = App.profile.techLevel;
                  boolean support = App.profile.support;
                  boolean tutorial = App.profile.tutorial;
                  boolean training = App.profile.training;
                  this.app.resetProfile();
                  App.profile.volume = volume;
                  App.profile.techLevel = techLevel;
                  App.profile.support = support;
                  App.profile.tutorial = tutorial;
                  App.profile.training = training;

                  // Copies exactly 6 characters, so the reset profile's name array must hold at
                  // least 6.
                  for (int i = 0; i < 6; ++i) {
                     MainMenuScreen.enteredName[i] = App.profile.playerName[i];
                  }

                  this.cursorIndex = 0;
                  this.showTextScreen(3);
                  return;
               }

               this.goBack();
               break;
            case 17:
               switch(this.selected) {
                  case 0:
                     this.goToScreen(2);
                     break;
                  case 1:
                     this.app.raceSetup.mode = 3;
                     this.goToScreen(3);
                     // Race 0 is stored and saved before its track loads, so the career menu
                     // continues from it later.
                     App.profile.currentRace = 0;
                     this.app.saveProfile();
                     this.unloadScene(RaceScreen.careerTracks[0]);
               }

               return;
            case 22:
               switch(this.selected) {
                  case 0:
                     this.goBack();
                     break;
                  case 1:
                     // Item 1 leaves the application.
                     App.quit();
               }

               return;
            case 27:
               this.app.setTraining(this.selected == 0);
               this.goBack();
               return;
         }

      }
   }

   /**
    * Reapplies the saved volume to the current track.
    */
   public final void refreshVolume() {
      this.setVolume(App.profile.volume);
   }

   /**
    * Stores and saves the level, then sets the track volume: levels 1-3 give 30, 70 and 100, while
    * level 0 mutes instead. Nothing is applied when sound is disabled or no track exists.
    */
   public final void setVolume(int level) {
      App.profile.volume = level;
      this.app.saveProfile();
      if (App.soundEnabled && SoundManager.getTrack(0) != null) {
         int volume = 0;
         switch(App.profile.volume) {
         case 0:
            volume = 0;
            break;
         case 1:
            volume = 30;
            break;
         case 2:
            volume = 70;
            break;
         case 3:
            volume = 100;
            break;
         }

         if (App.profile.volume > 0) {
            SoundManager.getTrack(0).setVolume(volume);
            return;
         }

         SoundManager.getTrack(0).mute();
      }

   }

   /**
    * Leaves the menu for track trackId: stores the id in raceSetup, releases the menu music, drops
    * all scene objects and panel images so their memory can be reclaimed, then prepares and shows
    * the title screen and runs releaseScene.
    */
   public final void unloadScene(int trackId) {
      App.freeMemory();
      this.app.raceSetup.trackId = trackId;
      if (App.soundEnabled && SoundManager.getTrack(0) != null) {
         SoundManager.getTrack(0).release();
      }

      this.skyCamera = null;
      this.sideCamera = null;
      this.frontCamera = null;
      this.overheadCamera = null;
      this.closeCamera = null;
      this.zoomCamera = null;
      this.leftCamera = null;
      this.rightCamera = null;
      this.backCamera = null;
      this.mountainGroup = null;
      this.trackGroup = null;
      this.treeGroup = null;
      this.grassGroup = null;
      this.podiumGroup = null;
      this.grandstandGroup = null;
      this.carGroup = null;
      this.pitGroup = null;
      this.crowdGroup = null;
      this.nightGroup = null;
      this.lightGroup = null;
      this.trophyGroup = null;
      this.rootNode = null;
      this.world = null;
      bottomPanelImage = null;
      topPanelImage = null;
      skyPanelImage = null;
      flagImage = null;
      // The title screen object is created once and reused, and the previous race screen reference
      // is dropped.
      if (this.app.titleScreen == null) {
         this.app.titleScreen = new TitleScreen(this.app);
      }

      this.app.titleScreen.prepare();
      this.app.raceScreen = null;
      this.app.showScreen(this.app.titleScreen);
      System.gc();
      App.freeMemory();
      this.releaseScene();
   }

   /**
    * Opens a list page with its first item selected.
    */
   public final void goToScreen(int screen) {
      this.setScreen(screen, 0);
   }

   /**
    * Switches to list page screen with the given selection: sets its title and items, marks the
    * text layout for a recount and, once the intro is over, runs reset, which may change the
    * selection on option pages. Pages without a case keep the previous title and items.
    */
   public final void setScreen(int screen, int selection) {
      this.needsRebuild = true;
      GlRenderer.resetKeys();
      MainMenuScreen.currentScreen = screen;
      this.visible = true;
      this.inMenuMode = false;
      this.selected = selection;
      switch(screen) {
      case 0:
         this.title = App.texts[54];
         this.loadItems(MainMenuScreen.mainMenuItems, this.countItems(MainMenuScreen.mainMenuItems));
         break;
      case 1:
         this.title = App.texts[10];
         this.loadItems(MainMenuScreen.helpMenuItems, this.countItems(MainMenuScreen.helpMenuItems));
         break;
      case 2:
         this.title = App.texts[37];
         this.loadItems(MainMenuScreen.challengeItems, this.countItems(MainMenuScreen.challengeItems));
         break;
      case 3:
         this.title = App.texts[36];
         this.loadItems(MainMenuScreen.careerMenuItems, this.countItems(MainMenuScreen.careerMenuItems));
         break;
      case 4:
         this.title = App.texts[35];
         this.loadItems(MainMenuScreen.trackItems, this.countItems(MainMenuScreen.trackItems));
         break;
      case 5:
         this.title = App.texts[107];
         this.loadItems(MainMenuScreen.drivingAidsItems, this.countItems(MainMenuScreen.drivingAidsItems));
         break;
      case 6:
         this.title = App.texts[13];
         this.loadItems(MainMenuScreen.optionsMenuItems, this.countItems(MainMenuScreen.optionsMenuItems));
         break;
      case 7:
         this.title = App.texts[16];
         this.loadItems(MainMenuScreen.settingsItems, this.countItems(MainMenuScreen.settingsItems));
         break;
      case 8:
         this.title = App.texts[52];
         this.loadItems(MainMenuScreen.volumeItems, this.countItems(MainMenuScreen.volumeItems));
         break;
      case 9:
         this.title = App.texts[53];
         this.loadItems(MainMenuScreen.controlsHelpItems, this.countItems(MainMenuScreen.controlsHelpItems));
         break;
      case 10:
         this.title = App.texts[18];
         this.loadItems(MainMenuScreen.difficultyItems, this.countItems(MainMenuScreen.difficultyItems));
         break;
      case 11:
         this.title = App.texts[55];
         this.loadItems(MainMenuScreen.graphicsItems, this.countItems(MainMenuScreen.graphicsItems));
         break;
      case 12:
         this.title = App.texts[41];
         this.loadItems(MainMenuScreen.upgradeItems, this.countItems(MainMenuScreen.upgradeItems));
         break;
      case 13:
         this.title = App.texts[102];
         this.loadItems(MainMenuScreen.confirmItems, this.countItems(MainMenuScreen.confirmItems));
         break;
      case 14:
         this.title = App.texts[103];
         this.loadItems(MainMenuScreen.confirmItems, this.countItems(MainMenuScreen.confirmItems));
         break;
      case 15:
         this.title = App.texts[104];
         this.loadItems(MainMenuScreen.confirmItems, this.countItems(MainMenuScreen.confirmItems));
         break;
      case 16:
         this.title = App.texts[63];
         this.loadItems(MainMenuScreen.restartItems, this.countItems(MainMenuScreen.restartItems));
         break;
      case 17:
         this.title = App.texts[36];
         this.loadItems(MainMenuScreen.careerStartItems, this.countItems(MainMenuScreen.careerStartItems));
         break;
      case 22:
         this.title = App.texts[81];
         this.loadItems(MainMenuScreen.exitMenuItems, this.countItems(MainMenuScreen.exitMenuItems));
      }

      // During the intro reset is left until the intro ends.
      if (this.app.introFinished) {
         this.reset();
      }

   }

   /**
    * Opens a text page at its top; the list is hidden and keys go to the text-page branch of
    * handleKey.
    */
   public final void showTextScreen(int screen) {
      MainMenuScreen.currentScreen = screen;
      this.scrollOffset = 0;
      this.inMenuMode = true;
      this.visible = false;
      this.reset();
   }

   public final void previousValue() {
      this.goBack();
   }

   /**
    * Returns to the parent page and selects the entry that led to the current one. For example
    * leaving help (page 1) selects main menu item 5, the entry nextValue used to open it. Any back
    * press also ends the intro.
    */
   public final void goBack() {
      GlRenderer.resetKeys();
      if (!this.app.introFinished) {
         this.app.introFinished = true;
      }

      switch(currentScreen) {
      case 0:
         this.savedSelection = this.selected;
         // The main menu's back opens the exit page 22, whose own back restores the saved main
         // menu item.
         this.goToScreen(22);
         return;
      case 1:
         this.setScreen(0, 5);
         return;
      case 2:
         if (MainMenuScreen.fromCareer) {
            this.setScreen(17, 0);
            return;
         }
         this.setScreen(0, 2);
         return;
      case 3:
         this.setScreen(0, 1);
         return;
      case 4:
         this.setScreen(0, 0);
         return;
      case 6:
         this.setScreen(0, 4);
         return;
      case 7:
         this.setScreen(6, 0);
         return;
      case 8:
         this.setScreen(7, 0);
         return;
      case 9:
         this.setScreen(7, 1);
         return;
      case 10:
         this.setScreen(0, 1);
         return;
      case 11:
         this.setScreen(6, 1);
         return;
      case 12:
         this.setScreen(3, 1);
         return;
      case 13:
         // Back from a purchase confirmation reopens the upgrade page at item 0.
         this.goToScreen(12);
         return;
      case 14:
         this.goToScreen(12);
         return;
      case 15:
         this.goToScreen(12);
         return;
      case 16:
         this.setScreen(3, 3);
         return;
      case 17:
         this.setScreen(3, 0);
         return;
      case 18:
         this.setScreen(0, 6);
         return;
      case 19:
         this.setScreen(1, 2);
         return;
      case 20:
         this.setScreen(1, 0);
         return;
      case 21:
         this.setScreen(1, 1);
         return;
      case 22:
         this.setScreen(0, this.savedSelection);
         return;
      case 23:
         this.setScreen(0, 3);
         return;
      case 24:
         // With season results pending, leaving the records page opens them instead of the career
         // menu.
         if (this.pendingSeasonResults) {
            this.openResults();
            return;
         }
         this.setScreen(3, 2);
         return;
      case 25:
         this.setScreen(0, this.savedSelection);
         return;
      case 26:
         this.setScreen(2, this.savedSelection);
         break;
      case 38:
         this.setScreen(0, -1);
         return;
      }

   }

   /**
    * Draws a text page: picks a title and either a body text id or text built here, clears the
    * title strip, clips to the text area, then word-wraps and scrolls the body, or draws page 23's
    * lap records, page 24's standings and rewards, or page 25's name editor. Last, a scroll bar is
    * drawn when the text is taller than the area.
    */
   public final void drawMenuText(Graphics g) {
      int bodyIndex = 0;
      int titleIndex = 0;
      String text = "";
      switch(currentScreen) {
         case 18:
            titleIndex = 15;
            bodyIndex = -1;
            // A body index of -1 means the text built here is drawn instead of an App.texts entry.
            text = App.texts[120] + " " + App.version + "\n" + App.texts[25];
            break;
         case 19:
            titleIndex = 14;
            bodyIndex = 26;
            break;
         case 20:
            titleIndex = 39;
            bodyIndex = 27;
            break;
         case 21:
            titleIndex = 77;
            bodyIndex = 78;
            break;
         case 23: {
            // The title is the selected track's name, in the same order as trackItems.
            int index = 0;
            switch(this.selected) {
               case 0:
                  index = 1;
                  break;
               case 1:
                  index = 4;
                  break;
               case 2:
                  index = 2;
                  break;
               case 3:
                  index = 5;
                  break;
               case 4:
                  index = 3;
                  break;
               case 5:
                  index = 6;
            }

            titleIndex = index;
            bodyIndex = -1;
            break;
         }
         case 24: {
            // For the standings view the title is the track of the last race run: currentRace - 1
            // modulo 6, mapped through the trackItems order. Example: currentRace 8 gives index 7,
            // 7 % 6 = 1, title 4.
            int index = App.profile.currentRace - 1;
            int offset = 0;
            switch(index % 6) {
               case 0:
                  offset = 1;
                  break;
               case 1:
                  offset = 4;
                  break;
               case 2:
                  offset = 2;
                  break;
               case 3:
                  offset = 5;
                  break;
               case 4:
                  offset = 3;
                  break;
               case 5:
                  offset = 6;
            }

            // Before any race there are no standings, so selection 1 is skipped to 2.
            if (App.profile.currentRace < 1 && this.selected == 1) {
               ++this.selected;
            }

            switch(this.selected) {
               case 0:
                  titleIndex = 85;
                  break;
               case 1:
                  switch((App.profile.currentRace - 1) / 6) {
                     case 0:
                        titleIndex = offset;
                        break;
                     case 1:
                        titleIndex = offset;
                        break;
                     case 2:
                        titleIndex = offset;
                        break;
                  }
                  break;
               case 2:
                  titleIndex = 37;
                  break;
               case 3:
                  titleIndex = 82;
                  break;
               case 4:
                  titleIndex = 83;
                  break;
               case 5:
                  titleIndex = 84;
            }

            bodyIndex = -1;
            break;
         }
         case 25:
            titleIndex = 106;
            bodyIndex = -1;
            break;
         case 26:
            titleIndex = 101;
            switch(this.selected) {
               case 0:
                  bodyIndex = 98;
                  break;
               case 1:
                  bodyIndex = 99;
                  break;
               case 2:
                  bodyIndex = 100;
            }
            break;
         case 38:
            titleIndex = 179;
            bodyIndex = -1;
            // Credits text, with a block of friend lines added when at least one friend name is
            // set.
            text = App.texts[180] + " " + App.texts[181] + " " + developerName + " " + App.texts[182] + " " + publisherName + "\n" + App.texts[184] + " " + contactInfo;
            if (firstFriendName != null || secondFriendName != null || thirdFriendName != null) {
               text = text + "\n" + App.texts[183] + " " + publisherName + "\n";
               if (firstFriendName != null) {
                  text = text + "\n" + firstFriendName + " : " + firstFriendValue;
               }

               if (secondFriendName != null) {
                  text = text + "\n" + secondFriendName + " : " + secondFriendValue;
               }

               if (thirdFriendName != null) {
                  text = text + "\n" + thirdFriendName + " : " + thirdFriendValue;
               }
            }
      }

      // One-element holder that App.wrapLine fills with the text left after each wrapped line.
      String[] rest = new String[]{bodyIndex == -1 ? text : App.texts[bodyIndex]};
      int maxWidth = App.screenWidth - 32;
      int offsetY = 87;
      g.setColor(0);
      // Black strip behind the title, from y 67 to 83.
      g.fillRect(0, 67, App.screenWidth, 17);
      boolean reBuild = false;
      if (this.needsRebuild) {
         reBuild = true;
         this.totalLines = 0;
      }

      this.rowsDrawn = 0;
      // Row height: 15 px plus the layout's extra line spacing.
      int lineHeight = 15 + Layout.lineSpacing;
      // Lines that fit below the title. With a 208 px screen and a line spacing of 0 this gives
      // (208 - 107) / 15 = 6.
      int linesPerScreen = (App.screenHeight - 70 - 17 - 4 - 16) / lineHeight;
      this.visibleRowCount = linesPerScreen;
      // Background and clip cover the area from about y 74 to above the bottom panel, so lines
      // past it are cut off.
      this.drawClippedBackground(g, 4, 75, App.screenWidth - 8, App.screenHeight - 70 - 17 - 4);
      this.app.setClip(4, 74, App.screenWidth - 8, App.screenHeight - 70 - 17 - 4);
      // A title too wide to centre with an 18 px margin on page 24 is drawn from x 18; all other
      // titles are centred.
      int lineWidth = App.stringWidth(font, App.texts[titleIndex]) + 32 - 4;
      if ((App.screenWidth - lineWidth) / 2 < 18 && currentScreen == 24) {
         this.app.drawTitleBar(18, 70, lineWidth - 2, 0);
         this.app.drawFontText(font, 0xFFFFFF, App.texts[titleIndex], 18 + lineWidth / 2, 70, 20);
      } else {
         this.app.drawTitle(App.texts[titleIndex], 70, font, 0xFFFFFF);
      }

      // Word-wrapped body: each wrapLine call returns the length of the next line, or a negative
      // value when done, and leaves the rest in rest[0]. Lines before scrollOffset and below the
      // window are skipped but still counted.
      if (bodyIndex > 0 || text.length() > 0) {
         // On a rebuild the count starts at -1 and gains one per wrapped line.
         if (reBuild) {
            this.totalLines = -1;
         }

         this.rowsDrawn = 0;
         int firstLine = this.scrollOffset;
         int lineCount = 0;
         String line = bodyIndex == -1 ? text : App.texts[bodyIndex];
         rest[0] = bodyIndex == -1 ? text : App.texts[bodyIndex];
         int lineEnd;

         while ((lineEnd = App.wrapLine(this.app.textFont, line, maxWidth, rest)) >= 0) {
            if (reBuild) {
               ++this.totalLines;
            }

            if (lineCount++ < firstLine) {
               line = rest[0];
               continue;
            }

            // Lines below the window are skipped without moving y.
            if (lineCount - firstLine > linesPerScreen) {
               line = rest[0];
               continue;
            }

            // A zero-length line takes vertical space but draws nothing.
            if (lineEnd > 0) {
               String outLine = line.substring(0, lineEnd);
               int color = 5;

               switch(currentScreen) {
                  case 26:
                     if (lineCount < 4) {
                        color = 8;
                        break;
                     }

                     if (lineCount == 8) {
                        color = 9;
                        break;
                     }

                     if (lineCount > 4) {
                        // rows after the header list the three bonus targets
                        int lineIndex = (lineCount - 4 - 1) % 3;
                        switch(this.savedSelection) {
                           case 0:
                              if (App.profile.challengeScores[0] >= RaceScreen.cleanLapBonuses[lineIndex][0]) {
                                 color = 7;
                              }
                              break;
                           case 1:
                              if (App.profile.challengeScores[1] >= RaceScreen.speedRunBonuses[lineIndex][0]) {
                                 color = 7;
                              }
                              break;
                           case 2:
                              // The time challenge counts as reached when the best time is at or
                              // below the target; a stored 0 means no time yet.
                              if (App.profile.challengeScores[2] <= RaceScreen.timeAttackBonuses[lineIndex][0] && App.profile.challengeScores[2] != 0) {
                                 color = 7;
                              }
                              break;
                        }
                     }
                     break;
                  default:
                     break;
               }

               // Lines are centred on the screen.
               this.app.drawTextColored(outLine, App.screenWidth / 2, offsetY, 4, color);
            }

            offsetY += lineHeight;
            ++this.rowsDrawn;
            line = rest[0];
         }

         if (reBuild) {
            this.needsRebuild = false;
         }

         // Text that fits on one screen is kept at the top.
         if (this.totalLines < this.visibleRowCount) {
            this.scrollOffset = 0;
         }
      } else if (currentScreen == 23) {
         // Lap records for the selected track: five rival records from RaceScreen.trackRecords,
         // with the player's best time inserted ahead of the first record it equals or beats.
         int trackName = 0;
         switch(this.selected) {
            case 0:
               trackName = 1;
               break;
            case 1:
               trackName = 4;
               break;
            case 2:
               trackName = 2;
               break;
            case 3:
               trackName = 5;
               break;
            case 4:
               trackName = 3;
               break;
            case 5:
               trackName = 6;
         }

         text = App.texts[trackName];
         offsetY += 4;
         boolean placed = false;
         int position = 1;

         for (int row = 0; row < 6; ++row) {
            boolean isPlayer = false;
            // the player's best time is inserted once, ahead of the first slower record
            if (!placed && App.profile.bestTimes[this.selected] != 0 && App.profile.bestTimes[this.selected] <= RaceScreen.trackRecords[this.selected][MathUtil.min(placed ? row - 1 : row, RaceScreen.trackRecords[this.selected].length - 1)]) {
               placed = true;
               isPlayer = true;
            }

            // If the player beat no record, the sixth row holds the player's time, or is left out
            // when there is no time.
            if (!placed && row == 5) {
               if (App.profile.bestTimes[this.selected] == 0) {
                  continue;
               }

               isPlayer = true;
            }

            // After the insertion rival rows shift down by one, so row r shows record r - 1.
            // Example: a best time between records 1 and 2 puts the player on row 2 and record 2
            // on row 3.
            int rank = placed ? row - 1 : row;
            int rivalName = 0;
            switch(rank) {
               case 0:
                  rivalName = 90;
                  break;
               case 1:
                  rivalName = 91;
                  break;
               case 2:
                  rivalName = 92;
                  break;
               case 3:
                  rivalName = 93;
                  break;
               case 4:
                  rivalName = 94;
            }

            String playerName = new String(App.profile.playerName);
            String pos = "" + position++ + ". " + (isPlayer ? playerName : App.texts[rivalName]);
            // The player's row is drawn in colour 8, rivals in 5.
            this.app.drawTextColored(pos, 14, offsetY, 17, isPlayer ? 8 : 5);
            String time = App.formatTime(isPlayer ? App.profile.bestTimes[this.selected] : RaceScreen.trackRecords[this.selected][placed ? row - 1 : row]);
            this.app.drawTextColored(time, App.screenWidth - 14, offsetY, 18, isPlayer ? 8 : 5);
            offsetY += 15;
            ++this.rowsDrawn;
         }

         this.app.drawArrows(13, 70, App.screenWidth - 26, App.screenHeight - 70 - 17 + 5, this.leftHeld, this.rightHeld);
      } else if (currentScreen == 24) {
         // Runtime errors while drawing this page are caught, and the rest of the page is not
         // drawn.
         try {
            if (this.selected == 1) {
               // Standings after the last race run: race is currentRace - 1 and season is 1-based.
               // Example: currentRace 8 gives race 7 in season 2, with totals over races 6-11.
               int race = App.profile.currentRace - 1;
               int season = race / 6 + 1;
               int[] totals = new int[]{0, 0, 0, 0, 0, 0};

               for (int r = (season - 1) * 6; r < season * 6; ++r) {
                  // Only races the player has a result for count; raceResults holds finishing
                  // positions from 1, turned into points through rankPointTable.
                  if (App.profile.raceResults[0][r] != 0) {
                     for (int driver = 0; driver < 6; ++driver) {
                        totals[driver] += RaceScreen.rankPointTable[App.profile.raceResults[driver][r] - 1];
                     }
                  }
               }

               // order[place] is the driver in that place; placeOf marks drivers already placed.
               int[] order = new int[]{0, 0, 0, 0, 0, 0};
               int[] placeOf = new int[]{-1, -1, -1, -1, -1, -1};

               // fill the standings from last place up, taking the lowest unplaced total each time
               for (int place = 5; place >= 0; --place) {
                  int lowest = 0;
                  // Start value for the search; it must exceed the lowest unplaced total for that
                  // driver to be found.
                  int lowestTotal = RaceScreen.rankPointTable[0] * 7;

                  for (int driver = 5; driver >= 0; --driver) {
                     if (totals[driver] < lowestTotal && placeOf[driver] == -1) {
                        lowest = driver;
                        lowestTotal = totals[driver];
                     }
                  }

                  order[place] = lowest;
                  placeOf[lowest] = place;
               }

               for (int place = 0; place < 6; ++place) {
                  int driver = order[place];
                  int total = totals[driver];
                  // Points from the last race alone, shown next to the season total.
                  int racePoints = RaceScreen.rankPointTable[App.profile.raceResults[driver][race] - 1];
                  int rivalName = 0;
                  // Driver 0 is the player; drivers 1-5 take rival name texts 90-94.
                  switch(driver) {
                     case 1:
                        rivalName = 90;
                        break;
                     case 2:
                        rivalName = 91;
                        break;
                     case 3:
                        rivalName = 92;
                        break;
                     case 4:
                        rivalName = 93;
                        break;
                     case 5:
                        rivalName = 94;
                  }

                  String pos = "" + (place + 1) + ". " + (driver == 0 ? new String(App.profile.playerName) : App.texts[rivalName]);
                  this.app.drawTextColored(pos, 14, offsetY, 1, driver == 0 ? 8 : 5);
                  String points = App.texts[88] + " " + racePoints;
                  this.app.drawTextColored(points, App.screenWidth / 2 + 10, offsetY, 4, 5);
                  String totalText = App.texts[88] + " " + total;
                  this.app.drawTextColored(totalText, App.screenWidth - 20, offsetY, 2, driver == 0 ? 8 : 5);
                  offsetY += 15;
                  ++this.rowsDrawn;
                  // The net row step here is 14 px.
                  --offsetY;
               }

               offsetY += 4;
               // Prize line for the last race, followed by the player's money.
               String prize = new String(App.profile.playerName) + " " + App.texts[124] + this.getRacePrize(race);
               this.app.drawText(prize, App.screenWidth / 2, offsetY, 4);
               String money = App.texts[125] + App.profile.money;
               offsetY += 16;
               this.app.drawTextColored(money, App.screenWidth / 2, offsetY, 4, 8);
            } else {
               // Reward pages: selected 0 lists six track rewards, 2 the three challenge modes
               // with their scores, and 3-5 a season's six races with the points earned.
               for (int item = 0; item < (this.selected == 2 ? 3 : 6); ++item) {
                  int label = 0;
                  switch(item) {
                     case 0:
                        label = this.selected == 2 ? 42 : 1;
                        break;
                     case 1:
                        label = this.selected == 2 ? 43 : 4;
                        break;
                     case 2:
                        label = this.selected == 2 ? 44 : 2;
                        break;
                     case 3:
                        label = 5;
                        break;
                     case 4:
                        label = 3;
                        break;
                     case 5:
                        label = 6;
                  }

                  int score = 0;
                  int reward;
                  switch(this.selected) {
                     case 0:
                        // The track rewards page shows the reward only, with no score.
                        reward = App.profile.lapRewards[item];
                        break;
                     case 2:
                        reward = App.profile.modeRewards[item];
                        score = App.profile.challengeScores[item];
                        break;
                     default: {
                        // Seasons start at selection 3, so selection 4, item 2 is race (4 - 3) * 6
                        // + 2 = 8.
                        int race = (this.selected - 3) * 6 + item;
                        reward = this.getRacePrize(race);
                        int result;
                        if ((result = App.profile.raceResults[0][race] - 1) < 0) {
                           score = 0;
                        } else {
                           score = RaceScreen.rankPointTable[result];
                        }

                        // Races not run, or run for no points, are left out and take no row.
                        if (score == 0) {
                           continue;
                        }
                        break;
                     }
                  }

                  this.app.drawText(App.texts[label], 10, offsetY, 1);
                  String rewardText = App.texts[87] + reward;
                  this.app.drawText(rewardText, App.screenWidth - 10, offsetY, 2);
                  if (this.selected != 0) {
                     String scoreText;
                     // The third challenge score is a time and is formatted as one.
                     if (this.selected == 2 && item == 2) {
                        scoreText = App.formatTime(score);
                     } else {
                        scoreText = App.texts[88] + " " + score;
                     }

                     int scoreX = App.screenWidth / 2;
                     if (this.selected == 2) {
                        scoreX += 5;
                     }

                     this.app.drawTextColored(scoreText, scoreX, offsetY, 1, 8);
                  }

                  offsetY += 15;
                  ++this.rowsDrawn;
               }
            }

            int rank;
            // Season pages show the player's championship place when it is above 0.
            if (this.selected >= 3 && (rank = this.computeRank(this.selected - 2)) > 0) {
               String rankText = App.texts[115] + rank;
               this.app.drawText(rankText, App.screenWidth / 2, App.screenHeight - 17 - 16, 4);
            }

            int arrowWidth = App.screenWidth - 26;
            int arrowHeight = App.screenHeight - 70 - 17 + 5;
            this.app.drawArrows(5, 70, arrowWidth, arrowHeight, this.leftHeld, this.rightHeld);
         } catch (RuntimeException e) {
         }
      } else if (currentScreen == 25) {
         // Name editor: six characters 8 px apart around the centre; the slot under the cursor
         // blinks every 250 ms and shows an underscore when blank.
         this.app.drawText(App.texts[95], App.screenWidth / 2, 93, 4);
         long now = this.currentTimeMillis();
         char[] name = MainMenuScreen.enteredName;

         for (int i = 0; i < 6; ++i) {
            boolean cursorOn = (now / 250L & 1L) == 0L && i == this.cursorIndex;
            char shown = name[i];
            if (cursorOn && shown == ' ') {
               shown = '_';
            }

            this.app.drawTextColored("" + shown, App.screenWidth / 2 - (3 - i) * 8 + 3, 112, 20, cursorOn ? 8 : 5);
         }

         this.app.setSoftKeys(6, 2);
         this.app.drawText(App.texts[96], App.screenWidth / 2, 132, 20);
         this.app.drawText(App.texts[97], App.screenWidth / 2, 147, 20);
         this.app.drawText(App.texts[155], App.screenWidth / 2, 162, 20);
      }

      // Scroll bar size and position in percent. Example: 6 visible lines and totalLines 11 give
      // barSize 600 / 12 = 50; scrollOffset 3 gives 300 / 11 = 27, capped at 51. A size of 100 or
      // more means everything fits, and no bar is drawn.
      if (this.totalLines != 0) {
         int barSize = linesPerScreen * 100 / (this.totalLines + 1);
         int barPos = MathUtil.min(this.scrollOffset * 100 / this.totalLines, 100 - barSize + 1);
         if (barSize < 100) {
            this.app.drawScrollBar(App.screenWidth - 16, 90, App.screenHeight - 70 - 17 - 32, barPos, barSize, this.prevScrollingUp, this.prevScrollingDown);
         }
      }

      // Copied after drawing, so the next frame's bar shows this frame's scroll state.
      this.prevScrollingUp = this.scrollingUp;
      this.prevScrollingDown = this.scrollingDown;
   }

   /**
    * Routes a key by page: the name editor on page 25, text pages while inMenuMode is set, and
    * list pages through the superclass. Returns true on every path.
    */
   public final boolean handleKey(int key) {
      if (currentScreen == 25) {
         this.lastKeyTime = this.currentTimeMillis();
         switch(key) {
         // Delete removes the character under the cursor by shifting later ones left, blanks slot
         // 5 and moves the cursor back one. On an all-blank name with the cursor at slot 0 it
         // leaves the editor instead. Example: "ABCD  " with the cursor at 1 becomes "ACD   " with
         // the cursor at 0.
         case -8: {
            boolean blank = true;

            for (int i = 0; i < 6; ++i) {
               // Underscores count as blank, as well as spaces.
               if (MainMenuScreen.enteredName[i] != '_' && MainMenuScreen.enteredName[i] != ' ') {
                  blank = false;
               }
            }

            if (blank && this.cursorIndex <= 0) {
               this.goBack();
               break;
            }

            for (int i = this.cursorIndex + 1; i < 6; ++i) {
               MainMenuScreen.enteredName[i - 1] = MainMenuScreen.enteredName[i];
            }

            if (this.cursorIndex > 0) {
               --this.cursorIndex;
            }

            MainMenuScreen.enteredName[5] = ' ';
            break;
         }
         case -7:
            this.goBack();
            break;
         case -6:
         // Confirm: an all-blank name is refused. Otherwise the name is stored on the profile and
         // saved, and the page the main menu asked for (savedSelection 0, 1 or 2) opens.
         case -5: {
            boolean blank = true;

            for (int i = 0; i < 6; ++i) {
               if (MainMenuScreen.enteredName[i] != '_' && MainMenuScreen.enteredName[i] != ' ') {
                  blank = false;
               }
            }

            if (blank) {
               break;
            }

            App.profile.hasName = true;
            // The profile now holds this same array, not a copy.
            App.profile.playerName = MainMenuScreen.enteredName;
            this.app.saveProfile();
            switch(this.savedSelection) {
            case 0:
               this.goToScreen(4);
               break;
            case 1:
               this.goToScreen(3);
               break;
            case 2:
               this.goToScreen(2);
            }
            break;
         }
         // Right and left move the cursor with wrap-around over the 6 slots; capitals are switched
         // on only at slot 0.
         case -4:
            if (++this.cursorIndex >= 6) {
               this.cursorIndex = 0;
            }

            this.upperCaseNext = this.cursorIndex == 0;
            break;
         case -3:
            if (--this.cursorIndex < 0) {
               this.cursorIndex = 5;
            }

            this.upperCaseNext = this.cursorIndex == 0;
            break;
         // Code 35 blanks the current slot; 42 flips the case of its character and of the letters
         // typed next.
         case 35:
            MainMenuScreen.enteredName[this.cursorIndex] = ' ';
            MainMenuScreen.nameDirty = true;
            break;
         case 42:
            MainMenuScreen.nameDirty = true;
            char currentChar = MainMenuScreen.enteredName[this.cursorIndex];
            // Flipping the case also sets whether the following letters are capitals.
            this.upperCaseNext = !this.upperCaseNext;
            if (this.upperCaseNext) {
               currentChar = Character.toUpperCase(currentChar);
            } else {
               currentChar = Character.toLowerCase(currentChar);
            }

            MainMenuScreen.enteredName[this.cursorIndex] = currentChar;
            break;
         // Codes 48-57 each cycle through one letter group, App.texts[134] to [143].
         case 48:
            this.editNameChar(App.texts[134]);
            break;
         case 49:
            this.editNameChar(App.texts[135]);
            break;
         case 50:
            this.editNameChar(App.texts[136]);
            break;
         case 51:
            this.editNameChar(App.texts[137]);
            break;
         case 52:
            this.editNameChar(App.texts[138]);
            break;
         case 53:
            this.editNameChar(App.texts[139]);
            break;
         case 54:
            this.editNameChar(App.texts[140]);
            break;
         case 55:
            this.editNameChar(App.texts[141]);
            break;
         case 56:
            this.editNameChar(App.texts[142]);
            break;
         case 57:
            this.editNameChar(App.texts[143]);
         }
      } else if (this.inMenuMode) {
         // Text page keys. Scroll and page-turn keys return at once; the keys that break out of
         // this switch (-5, 53, and -6 when the left soft key is not 0) fall through to the page
         // action below.
         switch(key) {
         case -100:
            this.goBack();
            return true;
         case -7:
            this.goBack();
            return true;
         case -6:
            // With a left soft key of 0 this key does nothing.
            if (this.app.leftSoftKey == 0) {
               return true;
            }
            break;
         case -5: case 53:
            break;
         case -4: case 54:
            // Page 23 cycles through the 6 tracks.
            if (currentScreen == 23) {
               this.selected = (this.selected + 1) % 6;
            }

            // Page 24 steps forward, skipping season pages beyond the last season begun and the
            // standings page before any race. Example: currentRace 7 gives lastSeason 1, so
            // selection 5 (season 3) wraps to 0.
            if (currentScreen == 24) {
               this.selected = (this.selected + 1) % 6;
               int lastSeason = (App.profile.currentRace - 1) / 6;
               if (App.profile.currentRace < 1) {
                  lastSeason = -1;
               }

               if (this.selected - 3 > lastSeason) {
                  this.selected = 0;
               }

               if (App.profile.currentRace < 1 && this.selected == 1) {
                  ++this.selected;
               }
            }

            // Marks the right arrow as pressed for drawing and records the input time.
            this.rightHeld = true;
            this.lastInputTime = this.currentTimeMillis();
            return true;
         case -3: case 52:
            if (currentScreen == 23) {
               this.selected = (this.selected + 6 - 1) % 6;
               if (this.selected < 0) {
                  this.selected = 0;
               }
            }

            if (currentScreen == 24) {
               // Stepping back wraps from 0 to 5, and a season not yet reached is mapped down to
               // the last one begun. Example: currentRace 7, lastSeason 1: 0 goes to 5, then (5 -
               // 2 + 1) % 5 = 4, season 2.
               this.selected = (this.selected + 5) % 6;
               int lastSeason = (App.profile.currentRace - 1) / 6;
               if (App.profile.currentRace < 1) {
                  lastSeason = -1;
               }

               if (this.selected - 3 > lastSeason) {
                  this.selected = (this.selected - 2 + lastSeason) % 5;
               }

               if (App.profile.currentRace < 1 && this.selected == 1) {
                  --this.selected;
               }
            }

            this.leftHeld = true;
            this.lastInputTime = this.currentTimeMillis();
            return true;
         case -2: case 56:
            // Scrolls down while lines remain below the window. Example: totalLines 11 and
            // visibleRowCount 6 stop at scrollOffset 6, because 11 - 6 + 1 is not above 6.
            if (this.totalLines - this.scrollOffset + 1 > this.visibleRowCount) {
               ++this.scrollOffset;
            }

            this.downHeld = true;
            this.lastInputTime = this.currentTimeMillis();
            return true;
         case -1: case 50:
            // Scrolls up, stopping at the first line.
            if (--this.scrollOffset < 0) {
               this.scrollOffset = 0;
            }

            this.upHeld = true;
            this.lastInputTime = this.currentTimeMillis();
            return true;
         default:
            return true;
         }

         switch(currentScreen) {
            // The challenge info page starts its challenge: savedSelection 0-2 gives track ids
            // 1-3, after the challenge page is set with that selection.
            case 26:
               this.goToScreen(2);
               this.selected = this.savedSelection;
               switch(this.savedSelection) {
                  case 0:
                     this.unloadScene(1);
                     break;
                  case 1:
                     this.unloadScene(2);
                     break;
                  case 2:
                     this.unloadScene(3);
               }
               break;
            default:
               // On other text pages the action key goes back.
               this.goBack();
         }
      } else {
         super.handleKey(key);
      }

      return true;
   }

   /**
    * One intro setup step per call: the first call does nothing, the second hands the scene's
    * active camera to the app (only during the intro) and moves the scene clock to 100, and later
    * calls return true. After setup stepCounter stays -1, so every further call returns true at
    * once.
    */
   public final boolean advanceIntro() {
      switch(this.stepCounter++) {
         case 0:
            break;
         case 1:
            if (!this.app.introFinished) {
               this.app.setIntroCamera(this.world.getActiveCamera());
            }

            sceneClock.set(100);
            this.stepCounter = -1;
            break;
         default:
            this.stepCounter = -1;
            return true;
      }

      return false;
   }

   /**
    * Draws the backdrop for the current stage: finds the stage from the scene clock (or keeps the
    * menu stage after the intro), sets the viewport, black fills, flag and logo positions for it,
    * switches groups and cameras on the first frame of a stage, then renders the world, the fills,
    * the flag, the panels and the logo.
    */
   public final void drawScene(Graphics g) {
      int centerX = App.screenWidth / 2;
      int fillX = 0;
      int fillY = 0;
      int fillW = 0;
      int fillH = 0;
      int wipeX = 0;
      int wipeY = 0;
      int wipeW = 0;
      int wipeH = 0;
      int insetX = 0;
      int insetY = 0;
      int insetW = 0;
      int insetH = 0;
      int flagY = 0;
      boolean fillArea = false;
      boolean fillWipe = false;
      boolean drawSky = false;
      boolean render3d = true;
      boolean drawFlag = false;
      boolean renderInset = false;
      Camera insetCamera = null;
      int logoY = 5;
      int skyHeight = 0;
      // Flag frame width, capped at 176 when drawn.
      int flagWidth = 176;
      int elapsed = sceneClock.now();
      int stage;
      if (this.app.introFinished) {
         // After the intro the stage stays at 20 or 21; from 3 it moves to 21 once advanceIntro
         // reports setup done, hiding the scene root.
         switch(this.lastStage) {
         case 3:
            stage = this.advanceIntro() ? 21 : 3;
            if (stage == 21 && this.rootNode != null) {
               this.rootNode.setRenderingEnable(false);
            }
            break;
         case 20:
            stage = 20;
            break;
         case 21:
            stage = 21;
            break;
         default:
            stage = 3;
         }
      // intro timeline: stage chosen by elapsed milliseconds
      } else if (elapsed < 2666) {
         stage = 0;
      } else if (elapsed < 5000) {
         stage = 1;
      } else if (elapsed < 5666) {
         stage = 2;
      } else if (elapsed < 6400) {
         stage = 3;
      } else if (elapsed < 6533) {
         stage = 4;
      } else if (elapsed < 8933) {
         // Reaching this window ends the intro, so the next frame takes the after-intro branch
         // above.
         stage = 21;
         this.app.introFinished = true;
      } else if (elapsed < 10733) {
         stage = 6;
      } else if (elapsed < 11400) {
         stage = 8;
      } else if (elapsed < 14000) {
         stage = 9;
      } else if (elapsed < 15466) {
         stage = 14;
      } else if (elapsed < 17200) {
         stage = 15;
      } else if (elapsed < 20466) {
         stage = 16;
      } else if (elapsed < 22000) {
         stage = 17;
      } else if (elapsed < 23866) {
         stage = 18;
      } else if (elapsed < 28866) {
         stage = 19;
      } else {
         stage = 20;
         this.app.introFinished = true;
      }

      // never skip a stage while the intro is still playing
      if (!this.app.introFinished && stage > this.lastStage + 1) {
         // Example: if a slow frame jumps from stage 1 to stage 3, stage 2 is drawn first so its
         // first-frame setup runs.
         stage = this.lastStage + 1;
      }

      // Default 3D view: from y 70, full width, two thirds of the screen height less 11 px.
      int viewY = 70;
      int viewW = App.screenWidth;
      int viewH = 2 * App.screenHeight / 3 - 11;
      switch(stage) {
      case 0:
         viewY = 0;
         viewH = App.screenHeight;
         // The first two stages use a full-screen view with the logo centred vertically.
         logoY = App.screenHeight / 2 - 29;
         break;
      case 1:
         viewY = 0;
         viewH = App.screenHeight;
         logoY = App.screenHeight / 2 - 29;
         break;
      case 2: {
         viewY = 0;
         viewH = App.screenHeight;
         fillArea = true;
         drawFlag = true;
         // Logo slide: t falls from 1 at 5000 ms to 0 at 5666 ms, moving a 7 px black bar up from
         // viewH below one third of the screen to one third. The logo follows the bar, clamped
         // between 5 and its centred position; while clamped at the centre the 3D view is drawn
         // instead of the sky. Example with a 208 px screen: at t = 0 the bar is at 62 and the
         // logo at 5.
         float t = (float)(5666 - elapsed) / 666.0F;
         fillX = 0;
         fillW = viewW;
         fillH = 7;
         fillY = App.screenHeight / 3 + (int)((float)viewH * t) - 7;
         flagY = fillY + 7;
         skyHeight = fillY;
         logoY = fillY - App.screenHeight / 3 + 5 + 7;
         render3d = false;
         drawSky = true;
         if (logoY > App.screenHeight / 2 - 29) {
            logoY = App.screenHeight / 2 - 29;
            render3d = true;
            drawSky = false;
         }

         if (logoY < 5) {
            logoY = 5;
         }
         break;
      }
      case 3:
         render3d = false;
         // Set up only on the first frame of stage 3. After the intro, with setup still pending
         // and no text page open, the flag is drawn at half width and the fill reaches the bottom.
         if (stage != this.lastStage) {
            fillArea = true;
            drawSky = true;
            drawFlag = true;
            fillX = 0;
            fillW = viewW;
            fillH = 7;
            fillY = 63;
            skyHeight = 63;
            flagY = 70;
            if (this.app.introFinished) {
               if (this.stepCounter != -1 && !this.inMenuMode) {
                  this.flagFrame = 0;
                  flagWidth = App.screenWidth / 2;
                  fillH = App.screenHeight - 63;
               } else {
                  drawFlag = false;
               }

               if (this.inMenuMode) {
                  g.setColor(0);
                  g.fillRect(0, 0, App.screenWidth, App.screenHeight);
               }
            }
         }
         break;
      case 4:
         render3d = false;
         if (stage != this.lastStage) {
            this.flagFrame = 0;
         }

         flagY = 70;
         drawFlag = true;
         break;
      case 5:
         if (stage != this.lastStage) {
            this.flagFrame = 2;
            // On entry the sky camera is set for the full view and the landscape groups are shown.
            this.skyCamera.setPerspective(32.0F, (float)viewW / (float)viewH, 0.2F, 20.0F);
            this.world.setActiveCamera(this.skyCamera);
            this.cameraTime = 6533;
            this.mountainGroup.setRenderingEnable(true);
            this.trackGroup.setRenderingEnable(true);
            this.treeGroup.setRenderingEnable(true);
            this.grassGroup.setRenderingEnable(true);
         }

         if (elapsed < 7066) {
            // While the clock is below 7066 cameraTime equals it, so the world animates at time 0;
            // afterwards animation runs from 7066.
            this.cameraTime = elapsed;
         } else {
            this.cameraTime = 7066;
         }

         // The flag steps 6 frames over 533 ms from frame 2 and stops drawing at frame 8. Example:
         // 6800 ms gives 2 + 6 * 267 / 533 = 5.
         this.flagFrame = 2 + 6 * (elapsed - 6533) / 533;
         if (this.flagFrame < 8) {
            drawFlag = true;
         }

         flagY = App.screenHeight / 3;
         break;
      case 8:
         if (stage != this.lastStage) {
            // Stage 8 hides the root and the landscape on entry.
            this.rootNode.setRenderingEnable(false);
            this.mountainGroup.setRenderingEnable(false);
            this.trackGroup.setRenderingEnable(false);
            this.treeGroup.setRenderingEnable(false);
            this.grassGroup.setRenderingEnable(false);
         }
         break;
      case 9:
         if (stage != this.lastStage) {
            this.nightGroup.setRenderingEnable(true);
            this.lightGroup.setRenderingEnable(true);
            this.trophyGroup.setRenderingEnable(true);
         }
         break;
      case 14:
         fillArea = true;
         fillX = centerX;
         fillW = 7;
         fillY = 70;
         fillH = App.screenHeight - 70;
         insetX = 0;
         insetY = 70;
         insetW = App.screenWidth / 2;
         insetH = viewH;
         if (stage != this.lastStage) {
            this.mountainGroup.setRenderingEnable(true);
            this.trackGroup.setRenderingEnable(true);
            this.treeGroup.setRenderingEnable(true);
            this.grassGroup.setRenderingEnable(true);
            this.frontCamera.setPerspective(83.5F, (float)insetW / (float)insetH, 0.01F, 100.0F);
            this.nightGroup.setRenderingEnable(false);
            this.lightGroup.setRenderingEnable(false);
            this.trophyGroup.setRenderingEnable(false);
         }

         // Cameras for split-view stages are set every frame, because rendering the inset leaves
         // the inset camera active.
         this.world.setActiveCamera(this.skyCamera);
         insetCamera = this.frontCamera;
         renderInset = true;
         break;
      case 15:
         fillArea = true;
         fillX = centerX;
         fillW = 7;
         fillY = 70;
         fillH = App.screenHeight - 70;
         insetX = 0;
         insetY = 70;
         insetW = App.screenWidth / 2;
         insetH = viewH;
         if (stage != this.lastStage) {
            this.sideCamera.setPerspective(50.0F, (float)viewW / (float)viewH, 0.01F, 40.0F);
         }

         this.world.setActiveCamera(this.sideCamera);
         insetCamera = this.frontCamera;
         renderInset = true;
         break;
      case 16:
         // Between 18066 and 19600 the centre divider is not drawn.
         if (elapsed < 18066 || elapsed > 19600) {
            fillArea = true;
            fillX = centerX;
            fillW = 7;
            fillY = 70;
            fillH = App.screenHeight - 70;
         }

         if (stage != this.lastStage) {
            this.world.setActiveCamera(this.sideCamera);
         }
         break;
      case 17:
         fillArea = true;
         fillX = centerX;
         fillW = 7;
         fillY = 70;
         fillH = App.screenHeight - 70;
         insetX = App.screenWidth / 2;
         insetY = 70;
         insetW = App.screenWidth / 2;
         insetH = viewH;
         if (stage != this.lastStage) {
            this.closeCamera.setPerspective(44.2F, (float)insetW / (float)insetH, 0.01F, 9.0F);
            this.cameraTime = 9333;
            this.mountainGroup.setRenderingEnable(false);
            this.treeGroup.setRenderingEnable(false);
            this.carGroup.setRenderingEnable(true);
            this.pitGroup.setRenderingEnable(true);
         }

         this.world.setActiveCamera(this.sideCamera);
         insetCamera = this.closeCamera;
         renderInset = true;
         break;
      case 18:
         fillArea = true;
         fillX = centerX;
         fillW = 7;
         fillY = 70;
         fillH = App.screenHeight - 70;
         viewW = App.screenWidth / 2;
         insetX = App.screenWidth / 2;
         insetY = 70;
         insetW = App.screenWidth / 2;
         insetH = viewH;
         if (stage != this.lastStage) {
            this.mountainGroup.setRenderingEnable(true);
            this.trackGroup.setRenderingEnable(false);
            this.grassGroup.setRenderingEnable(true);
            this.overheadCamera.setPerspective(79.7F, (float)insetW / (float)insetH, 0.06F, 100.0F);
         }

         this.world.setActiveCamera(this.overheadCamera);
         insetCamera = this.closeCamera;
         renderInset = true;
         break;
      case 19: {
         fillArea = true;
         fillX = centerX;
         fillW = 7;
         fillY = 70;
         fillH = App.screenHeight - 70;
         float t;
         // Closing wipe over the last 200 ms before 28866: t goes from 0 to 1 and the black area
         // grows from the right edge to the centre.
         if ((t = (float)(elapsed - 28666) / 200.0F) >= 0.0F) {
            fillWipe = true;
            wipeX = (int)((float)App.screenWidth - (float)(App.screenWidth - centerX) * t);
            wipeW = App.screenWidth - wipeX;
            wipeY = 70;
            wipeH = App.screenHeight - 70;
         }

         viewW = App.screenWidth / 2;
         insetX = App.screenWidth / 2;
         insetY = 70;
         insetW = App.screenWidth / 2;
         insetH = viewH;
         this.world.setActiveCamera(this.overheadCamera);
         insetCamera = this.zoomCamera;
         if (stage != this.lastStage) {
            this.zoomCamera.setPerspective(55.0F, (float)insetW / (float)insetH, 0.06F, 100.0F);
            this.carGroup.setRenderingEnable(false);
            this.pitGroup.setRenderingEnable(false);
            this.nightGroup.setRenderingEnable(true);
            this.lightGroup.setRenderingEnable(true);
            this.trophyGroup.setRenderingEnable(true);
         }

         renderInset = true;
         break;
      }
      case 20:
         // Menu stage: the 3D view takes the left half; the right half is filled black while a
         // list is shown, or the whole width on text pages.
         viewW = App.screenWidth / 2;
         if (stage != this.lastStage) {
            if (!this.app.introFinished) {
               this.nightGroup.setRenderingEnable(false);
               this.lightGroup.setRenderingEnable(false);
               this.trophyGroup.setRenderingEnable(false);
            }

            // Every camera's aspect ratio is set for the half-width view on entering this stage.
            this.sideCamera.setPerspective(63.5F, (float)viewW / (float)viewH, 0.01F, 10.0F);
            this.frontCamera.setPerspective(63.5F, (float)viewW / (float)viewH, 0.01F, 10.0F);
            this.overheadCamera.setPerspective(79.7F, (float)viewW / (float)viewH, 0.06F, 100.0F);
            this.closeCamera.setPerspective(44.2F, (float)viewW / (float)viewH, 0.01F, 10.0F);
            this.leftCamera.setPerspective(45.0F, (float)viewW / (float)viewH, 0.06F, 5.0F);
            this.rightCamera.setPerspective(40.0F, (float)viewW / (float)viewH, 0.06F, 5.0F);
            this.backCamera.setPerspective(55.0F, (float)viewW / (float)viewH, 0.06F, 10.0F);
         }

         fillArea = true;
         if (this.inMenuMode) {
            this.visible = false;
            fillX = 0;
            fillW = App.screenWidth;
         } else {
            this.visible = true;
            fillX = centerX;
            fillW = App.screenWidth - centerX + 1;
         }

         fillY = 70;
         fillH = viewH;
         // On the upgrade page the camera follows the selected part; elsewhere it cycles through
         // four views by selection modulo 4, and view 3 swaps the landscape groups for the
         // grandstand, car, pit and podium groups.
         if (currentScreen == 12) {
            switch(this.selected) {
            case 0:
               this.world.setActiveCamera(this.leftCamera);
               break;
            case 1:
               this.world.setActiveCamera(this.backCamera);
               break;
            case 2:
               this.world.setActiveCamera(this.rightCamera);
            }

            this.crowdGroup.setRenderingEnable(true);
         } else {
            switch(this.selected % 4) {
            case 0:
               this.world.setActiveCamera(this.overheadCamera);
               break;
            case 1:
               this.world.setActiveCamera(this.frontCamera);
               break;
            case 2:
               this.world.setActiveCamera(this.sideCamera);
               break;
            case 3:
               this.world.setActiveCamera(this.closeCamera);
            }
         }

         if (this.selected % 4 < 3) {
            this.mountainGroup.setRenderingEnable(true);
            this.trackGroup.setRenderingEnable(true);
            this.treeGroup.setRenderingEnable(true);
            this.grassGroup.setRenderingEnable(true);
            this.grandstandGroup.setRenderingEnable(false);
            this.carGroup.setRenderingEnable(false);
            this.pitGroup.setRenderingEnable(false);
            this.podiumGroup.setRenderingEnable(false);
         } else {
            this.mountainGroup.setRenderingEnable(false);
            this.trackGroup.setRenderingEnable(false);
            this.treeGroup.setRenderingEnable(false);
            this.grassGroup.setRenderingEnable(false);
            this.grandstandGroup.setRenderingEnable(true);
            this.carGroup.setRenderingEnable(true);
            this.pitGroup.setRenderingEnable(true);
            this.podiumGroup.setRenderingEnable(true);
         }
         break;
      case 21:
         render3d = false;
         fillArea = true;
         if (this.inMenuMode) {
            this.visible = false;
            fillX = 0;
            fillW = App.screenWidth;
         } else {
            this.visible = true;
            fillX = 0;
            fillW = App.screenWidth;
         }

         fillY = 70;
         // Stage 21 draws no 3D and blacks out the view area plus 32 px.
         fillH = viewH + 32;
      }

      this.lastStage = stage;
      if (this.world != null && render3d) {
         // Animation time runs at 1.7 times the clock, measured from cameraTime.
         this.world.animate((int)(1.7F * (float)(elapsed - this.cameraTime)));
         App.graphics3D.bindTarget(g);
         App.graphics3D.setViewport(0, viewY, viewW, viewH);
         App.graphics3D.render(this.world);
         // Split view: the same world is rendered a second time into the inset viewport with the
         // inset camera.
         if (renderInset) {
            this.world.setActiveCamera(insetCamera);
            App.graphics3D.setViewport(insetX, insetY, insetW, insetH);
            App.graphics3D.render(this.world);
         }

         App.graphics3D.releaseTarget();
      }

      // Sky stages clear the whole screen and draw the sky panel down to skyHeight.
      if (drawSky) {
         g.setColor(0);
         g.fillRect(0, 0, App.screenWidth, App.screenHeight);
         this.app.drawFrame(0, 0, skyPanelImage, App.screenWidth, 0, skyHeight, 0);
      }

      g.setColor(0);
      if (fillArea) {
         g.fillRect(fillX, fillY, fillW, fillH);
      }

      if (fillWipe) {
         g.fillRect(wipeX, wipeY, wipeW, wipeH);
      }

      if (drawFlag && flagImage != null) {
         // The flag frame is chosen by flagFrame % 2 and flagFrame / 2, at most 176 px wide.
         this.app.drawFrame(0, flagY, flagImage, 176 < flagWidth ? 176 : flagWidth, this.flagFrame % 2, 141, this.flagFrame / 2);
      }

      // Panels no wider than the screen are drawn whole at the top and bottom.
      if (topPanelImage.getWidth() <= App.screenWidth) {
         this.app.drawImage(topPanelImage, 0, 0);
         this.app.drawImage(bottomPanelImage, 0, App.screenHeight - bottomPanelImage.getHeight());
      } else {
         // panels wider than the screen are drawn as two halves
         int half = App.screenWidth / 2;
         int panelY = App.screenHeight - bottomPanelImage.getHeight();
         int widthDifference = topPanelImage.getWidth() - half;
         this.app.drawFrame(0, 0, topPanelImage, half, 0, bottomPanelImage.getHeight(), 0);
         this.app.drawFrame(0, panelY, bottomPanelImage, half, 0, bottomPanelImage.getHeight(), 0);
         this.app.drawFrameOffset(half, 0, topPanelImage, half, 0, bottomPanelImage.getHeight(), 0, widthDifference, 0);
         this.app.drawFrameOffset(half, panelY, bottomPanelImage, half, 0, bottomPanelImage.getHeight(), 0, widthDifference, 0);
      }

      // One-pixel black borders on both sides of the screen.
      g.fillRect(0, 0, 1, App.screenHeight);
      g.fillRect(App.screenWidth - 1, 0, 1, App.screenHeight);
      // The logo is at its menu position only when logoY is 5.
      this.showingMainMenu = logoY == 5;
      this.app.drawImage(App.logoTopImage, 7, logoY);
      this.app.drawImage(App.logoBottomImage, 63, logoY + 40);
   }

   /**
    * Returns the player's championship place (1-6) in season 1-3, from the points of races the
    * player has results for, or 0 when the season is above 3 or the player has no points. Ties are
    * resolved as in the standings table, with driver 0 ahead. Example: season 2 sums races 6-11.
    */
   public final int computeRank(int season) {
      if (season > 3) {
         return 0;
      } else {
         int[] totals = new int[]{0, 0, 0, 0, 0, 0};

         for (int race = (season - 1) * 6; race < season * 6; ++race) {
            if (App.profile.raceResults[0][race] != 0) {
               for (int driver = 0; driver < 6; ++driver) {
                  totals[driver] += RaceScreen.rankPointTable[App.profile.raceResults[driver][race] - 1];
               }
            }
         }

         int[] places = new int[]{-1, -1, -1, -1, -1, -1};

         for (int place = 5; place >= 0; --place) {
            int lowest = 0;
            int lowestTotal = RaceScreen.rankPointTable[0] * 7;

            for (int driver = 5; driver >= 0; --driver) {
               if (totals[driver] < lowestTotal && places[driver] == -1) {
                  lowest = driver;
                  lowestTotal = totals[driver];
               }
            }

            places[lowest] = place + 1;
         }

         // A player with no points is given no place.
         return totals[0] > 0 ? places[0] : 0;
      }
   }

   /**
    * Drops every scene object, the panel and flag images, and the inherited helmet icon and fonts,
    * so their memory can be reclaimed; unloadScene calls it last.
    */
   public final void releaseScene() {
      this.skyCamera = null;
      this.sideCamera = null;
      this.frontCamera = null;
      this.overheadCamera = null;
      this.closeCamera = null;
      this.zoomCamera = null;
      this.leftCamera = null;
      this.rightCamera = null;
      this.backCamera = null;
      this.mountainGroup = null;
      this.trackGroup = null;
      this.treeGroup = null;
      this.grassGroup = null;
      this.podiumGroup = null;
      this.grandstandGroup = null;
      this.carGroup = null;
      this.pitGroup = null;
      this.crowdGroup = null;
      this.nightGroup = null;
      this.lightGroup = null;
      this.trophyGroup = null;
      this.rootNode = null;
      this.world = null;
      topPanelImage = null;
      bottomPanelImage = null;
      skyPanelImage = null;
      flagImage = null;
      helmetIcon = null;
      pixFont = null;
      numFont = null;
   }

   /**
    * Prize for a race from the player's finishing position there: the season table is chosen by
    * race / 6 and indexed by position - 1. No result (0), a position beyond 18 or a race past the
    * third season pays 0. Example: race 8 finished 2nd pays season2Prizes[1].
    */
   public final int getRacePrize(int race) {
      int result = App.profile.raceResults[0][race] - 1;
      if (result >= 0 && result < 18) {
         switch(race / 6) {
            case 0:
               return RaceScreen.season1Prizes[result];
            case 1:
               return RaceScreen.season2Prizes[result];
            case 2:
               return RaceScreen.season3Prizes[result];
            default:
               return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Shows the season results screen: clears the pending flag, ranks the player for season
    * currentRace / 6, drops all scene references and passes the last race screen along.
    */
   public final void openResults() {
      this.pendingSeasonResults = false;
      int season = App.profile.currentRace / 6;
      int rank = this.computeRank(season);
      this.skyCamera = null;
      this.sideCamera = null;
      this.frontCamera = null;
      this.overheadCamera = null;
      this.closeCamera = null;
      this.zoomCamera = null;
      this.leftCamera = null;
      this.rightCamera = null;
      this.backCamera = null;
      this.mountainGroup = null;
      this.trackGroup = null;
      this.treeGroup = null;
      this.grassGroup = null;
      this.podiumGroup = null;
      this.grandstandGroup = null;
      this.carGroup = null;
      this.pitGroup = null;
      this.crowdGroup = null;
      this.nightGroup = null;
      this.lightGroup = null;
      this.trophyGroup = null;
      this.rootNode = null;
      this.world = null;
      this.app.showScreen(new ResultsScreen(this.app, season, rank, this.app.raceScreen));
   }

   /**
    * Multi-tap letter entry: replaces the character under the cursor with the next one in the
    * key's letter group, wrapping to the first. With capitals on, the group is upper-cased first,
    * and a character not in the group starts at the group's first letter. Example: for a group
    * "abc", 'b' gives 'c' and 'c' gives 'a'.
    */
   public final void editNameChar(String letters) {
      MainMenuScreen.nameDirty = true;
      int length = letters.length();
      String choices = letters;
      char current = MainMenuScreen.enteredName[this.cursorIndex];
      if (this.upperCaseNext) {
         choices = choices.toUpperCase();
      }

      // cycle to the letter after the current one on this key
      int index = -1;

      // If a letter appears twice in the group, the last match wins.
      for (int i = 0; i < length; ++i) {
         if (choices.charAt(i) == current) {
            index = i;
         }
      }

      ++index;
      if (index == length) {
         index = 0;
      }

      MainMenuScreen.enteredName[this.cursorIndex] = choices.charAt(index);
   }

   /**
    * Key-press hook for the down and up keys outside the name page: starts the held-key repeat in
    * paintMenu and clears the opposite direction.
    */
   public final void onSelect(int key) {
      if (currentScreen != 25) {
         switch(key) {
            case -2: case 56:
               this.lastKeyTime = this.currentTimeMillis();
               this.scrollingUp = false;
               // Also sets the previous-frame flags, so the scroll bar shows the pressed arrow at
               // once.
               this.downHeld = this.scrollingDown = this.prevScrollingDown = true;
               this.upHeld = this.prevScrollingUp = false;
               break;
            case -1: case 50:
               this.lastKeyTime = this.currentTimeMillis();
               this.downHeld = this.scrollingDown = this.prevScrollingDown = false;
               this.prevScrollingUp = this.scrollingUp = this.upHeld = true;
         }
      }

   }

   /**
    * Key-release hook: stops the repeat for the released direction.
    */
   public final void onCancel(int key) {
      if (currentScreen != 25) {
         switch(key) {
         case -2: case 56:
            this.scrollingDown = this.downHeld = false;
            break;
         case -1: case 50:
            this.scrollingUp = this.upHeld = false;
         }

      }
   }

   /**
    * Point-in-rectangle test, inclusive on all four edges.
    */
   private boolean hitTest(int px, int py, int rx, int ry, int rw, int rh) {
      return px - rx >= 0 && px - rx <= rw && py - ry >= 0 && py - ry <= rh;
   }

   /**
    * Pointer press: list pages go to the superclass, the upgrade page with 32 px rows. On text
    * pages after the intro, the up and down arrow areas on the right scroll one line and start the
    * held repeat.
    */
   public final void selectAt(int x, int y) {
      if (currentScreen == 12) {
         this.itemHeight = 32;
         super.selectAt(x, y);
      } else if (this.visible) {
         super.selectAt(x, y);
      } else if (this.app.introFinished) {
         // Up arrow area: a 25 px square at (151, 80).
         if (this.hitTest(x, y, 151, 80, 25, 25)) {
            --this.scrollOffset;
            if (this.scrollOffset < 0) {
               this.scrollOffset = 0;
            }

            this.lastKeyTime = this.currentTimeMillis();
            this.scrollingUp = this.prevScrollingUp = true;
            this.upHeld = true;
            this.scrollingDown = this.prevScrollingDown = false;
            this.downHeld = false;
         } else if (this.hitTest(x, y, 151, 208 - Layout.softKeyHeight - 25, 25, 25)) {
            // Scrolls down while the lines left, at 15 px each, are taller than the text area.
            if ((this.totalLines - this.scrollOffset) * 15 > App.screenHeight - 70 - 17 - 32) {
               ++this.scrollOffset;
            }

            this.lastKeyTime = this.currentTimeMillis();
            this.scrollingDown = this.prevScrollingDown = true;
            this.downHeld = true;
            this.scrollingUp = this.prevScrollingUp = false;
            this.upHeld = false;
         }

      }
   }

   /**
    * Pointer release: a tap in the soft key strip acts as a soft key (-7 right of x 88, -6
    * otherwise). On lists it goes to the superclass, and a tap during the intro acts as -6. On
    * pages 23 and 24 the arrow corners page forward and back, and any other text page tap stops
    * scrolling.
    */
   public final void onPointerClick(int x, int y) {
      // The soft key strip is the text font's height above y 208.
      if (y > 208 - this.app.textFont.height) {
         if (x > 88) {
            this.handleKey(-7);
         } else {
            this.handleKey(-6);
         }

      } else if (currentScreen == 12) {
         this.itemHeight = 32;
         super.onPointerClick(x, y);
      } else if (currentScreen != 23 && currentScreen != 24) {
         if (this.visible) {
            super.onPointerClick(x, y);
         } else if (!this.app.introFinished) {
            this.handleKey(-6);
         } else {
            this.upHeld = this.downHeld = this.scrollingDown = this.scrollingUp = false;
         }
      } else {
         if (this.hitTest(x, y, 151, 208 - Layout.softKeyHeight - 25, 25, 25)) {
            this.handleKey(-4);
         } else if (this.hitTest(x, y, 0, 70, 25, 25)) {
            this.handleKey(-3);
         }

      }
   }

   public final void hoverAt(int x, int y) {
      if (currentScreen == 12) {
         this.itemHeight = 32;
         super.hoverAt(x, y);
      } else if (this.visible) {
         super.hoverAt(x, y);
      } else if (this.app.introFinished) {
         // The up arrow's hover area starts at x 146.
         if (this.hitTest(x, y, 146, 80, 25, 25)) {
            // The repeat starts only on entering the area, so lastKeyTime is not reset on every
            // move; leaving both areas stops it.
            if (!this.scrollingUp) {
               this.lastKeyTime = this.currentTimeMillis();
               this.downHeld = this.scrollingDown = this.prevScrollingDown = false;
               this.prevScrollingUp = this.scrollingUp = this.upHeld = true;
            }
         } else if (this.hitTest(x, y, 151, 208 - Layout.softKeyHeight - 25, 25, 25)) {
            if (!this.scrollingDown) {
               this.lastKeyTime = this.currentTimeMillis();
               this.scrollingDown = this.prevScrollingDown = true;
               this.downHeld = true;
               this.scrollingUp = this.prevScrollingUp = false;
               this.upHeld = false;
            }
         } else {
            this.scrollingDown = false;
            this.downHeld = false;
            this.scrollingUp = false;
            this.upHeld = false;
         }

      }
   }
}
