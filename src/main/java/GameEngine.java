/*
 * Runs a touch-and-key solitaire game as a state machine over shared static data: tick(delta) is
 * called per frame, adds delta to the clocks, and dispatches on `state` to draw that screen and
 * read input. Slow work is not done in tick; it sets loadPhase and calls GameCanvas.setState, and
 * run() later performs that phase and ends with GameCanvas.clearState. Startup goes state 0 → load
 * phase 0 → state 12 (language, load phase 3) → state 1 (sound question) → state 2 (splash) → load
 * phase 1 → menu state 3. The rest of the file provides text, panel and card drawing helpers plus
 * pointer hit tests, including 64×32 soft-key corners.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameEngine implements Runnable {
   /**
    * Every drawing helper in this file paints through this context.
    */
   static Graphics graphics;
   /**
    * Screen size in pixels; layout, soft-key regions and text boxes are computed from it.
    */
   public static int SCRW;
   public static int SCRH;
   /**
    * Built by saveLanguage from text 167 with the version inserted; getText returns it for id 167.
    */
   private static CompactString aboutText;
   static CMIDlet midlet;
   /**
    * Key bitmask of the previous frame; isKeyPressed compares against it to find keys that went
    * down this frame.
    */
   static int previousKeys;
   /**
    * Current key bitmask; tick tests bits 1, 2, 16, 32 and 64.
    */
   static int keys = 0;
   static short frameDelta;
   /**
    * Milliseconds since load phase 0 reset it.
    */
   static int elapsed;
   /**
    * Milliseconds spent in the current state; setState resets it, and the splash (state 2) waits
    * on it for 4000 ms.
    */
   private static int stateTime;
   /**
    * Screen id that tick switches on; exitGame sets 100, which has no case there.
    */
   static int state;
   private static GameEngine instance;
   /**
    * 1 while the pointer is down; lastPointerDown holds the earlier value so press and release
    * edges can be told apart, and holdTime counts towards the long-press threshold of 50.
    */
   public static int pointerDown = 0;
   public static int lastPointerDown = 0;
   public static int holdTime = 0;
   /**
    * Where the current or last touch began; tap and swipe tests measure the release point against
    * it.
    */
   private static int pressX = -1;
   private static int pressY = -1;
   /**
    * Latest pointer position, -1 before any touch.
    */
   public static int pointerX = -1;
   public static int pointerY = -1;
   /**
    * Only slots 0 to 2 are loaded, in load phase 1.
    */
   static LevelData[] animations = new LevelData[31];
   /**
    * Sprite slots: 12 is the splash, 0, 2–4 and 9–11 are fixed art from load phase 1, and theme
    * files fill the slots listed by the active theme.
    */
   static Sprite[] sprites = new Sprite[31];
   static SolitaireTable table;
   /**
    * Name/number table searched by findConstant.
    */
   private static GameConstants constants;
   /**
    * Persists settings and stats; save() runs on entering states 5 and 6, on pause and on exit.
    */
   static GameSaver saver;
   static int columnGap;
   /**
    * Font last chosen by selectFont.
    */
   private static Object currentFont;
   /**
    * Height of the font chosen by selectFont; drawText and drawWrappedText use it, so a font must
    * be selected before drawing text.
    */
   static int fontHeight;
   /**
    * Indexed by colour in the order of menuFontFiles: 0 black, 1 red, 2 white.
    */
   private static Object[] menuFonts;
   /**
    * Indexed by colour in the order of smallFontFiles: 0 black, 1 red, 2 white, 3 yellow.
    */
   static Object[] smallFonts;
   private static int smallFontHeight;
   private static int menuFontHeight;
   public static Board board;
   /**
    * playMusic acts only at 1 and playSound only at 2; the sound question in state 1 sets 1 or 0.
    */
   static int soundMode;
   /**
    * Index into themes, or equal to themeCount to ask for a random theme; loadThemes clamps it to
    * that count.
    */
   static int themeOption;
   static int defaultGameType;
   static int gameModeSetting;
   static int variantSetting;
   static int spiderSuitSetting;
   /**
    * These three arrays are indexed by game type, 12 types.
    */
   static boolean[] introShown = new boolean[12];
   static int[] bestTimes = new int[12];
   static int[] winCounts = new int[12];
   /**
    * Game type of a stored match to resume, -1 when there is none.
    */
   static int savedGameType;
   private static int winTextY;
   /**
    * Set when a tutorial is dealt from state 9; state 8 then deals a new match of the same type
    * instead of returning to the menu.
    */
   private static boolean autoRestart;
   /**
    * Filled by loadThemes; at most 10 themes fit.
    */
   public static ThemeChooser[] themes = new ThemeChooser[10];
   private static int themeCount;
   public static int currentTheme;
   private static CompactString appVersion;
   /**
    * Step that run() performs next: 0 settings and save data, 1 art and menus, 2 theme, 3 fonts
    * and language.
    */
   private static int loadPhase;
   /**
    * Carries the music flag from changeTheme to run's phase 2.
    */
   private boolean pendingThemeMusic = false;
   /**
    * Set at the end of phase 3; state 12 keeps asking for phase 3 until it is true.
    */
   private static boolean languagesLoaded = false;
   /**
    * Highlighted row of the language list.
    */
   private static int selectedLanguage = -1;
   public static int languageCount;
   /**
    * True when the stored language was valid, so the language list is skipped.
    */
   private boolean languageSaved = false;
   /**
    * Buffer reused by getLocalized for each language name drawn.
    */
   private CompactString languageName = new CompactString();
   /**
    * Shared by drawTextBox, canScrollText and scrollText: textScroll is the first visible line,
    * textVisibleLines how many lines the last draw showed.
    */
   private static boolean textScrollable = false;
   private static short textLineCount;
   private static int textScroll = 0;
   private static int textVisibleLines = 0;
   private static CompactString ellipsis = new CompactString("...");
   /**
    * Horizontal extent of the last drawText call.
    */
   static int lastTextLeft;
   static int lastTextRight;
   private String[] menuFontFiles = new String[]{"fontmenu_black.png", "fontmenu_red.png", "fontmenu_white.png"};
   private String[] smallFontFiles = new String[]{"fontsmall_black.png", "fontsmall_red.png", "fontsmall_white.png", "fontsmall_yellow.png"};

   /**
    * Starting in state 0 makes the first tick request load phase 0; setState(0) does not touch
    * saver, which does not exist yet.
    */
   GameEngine() {
      midlet = CMIDlet.instance;
      instance = this;
      setState(0);
   }

   static boolean isAnyKeyDown() {
      return keys != 0;
   }

   static boolean isKeyDown(int mask) {
      return (keys & mask) != 0;
   }

   /**
    * True only on the frame a bit goes from 0 to 1; with keys 32 and previousKeys 0,
    * isKeyPressed(32) is true, and next frame, if previousKeys then also holds 32, false.
    */
   static boolean isKeyPressed(int mask) {
      return ((keys & mask) != 0) && ((previousKeys & mask) == 0);
   }

   /**
    * Lets a handler consume a key so later checks in the same frame no longer see it.
    */
   static void clearKey(int mask) {
      keys &= ~mask;
   }

   /**
    * With pointerDown and lastPointerDown both 0 no press or release edge exists, so the input
    * that changed state cannot also act as a tap on the next screen; the press point is pinned to
    * the current pointer for the same reason.
    */
   static void resetInput() {
      keys = 0;
      previousKeys = 0;
      GameCanvas.eventCount = 0;
      pointerDown = 0;
      lastPointerDown = 0;
      pressX = pointerX;
      pressY = pointerY;
   }

   /**
    * Entering states 5 and 6 writes the save file at once.
    */
   static void setState(int newState) {
      state = newState;
      stateTime = 0;
      resetInput();
      if(newState == 6 || newState == 5) {
         saver.save();
      }
   }

   static void exitGame() {
      // Saves before switching to state 100.
      saver.save();
      setState(100);
   }

   /**
    * saver is checked because a pause can arrive before load phase 0 has created it.
    */
   static void onPause() {
      resetInput();
      SoundManager.pause();
      if(saver != null) {
         saver.save();
      }
   }

   static void onResume() {
      // When a match is on screen with no menu open, menu 6 is opened, the same one the back key
      // opens in state 4, so play does not carry on straight away.
      if(state == 4 && board != null && board.menuId == -1) {
         board.pushMenu(6);
         board.setAnimState(2);
      }

      // Sound resumes only when the board is not on menu 6 and isPauseMenuStacked is false.
      if(board != null && board.menuId != 6 && !board.isPauseMenuStacked()) {
         SoundManager.resume();
      }
   }

   /**
    * Builds one font per image file, all sharing the layout read from layoutFile; an image that
    * fails to load leaves null at that index and the rest still load.
    */
   private static Object[] loadFonts(String[] files, CompactString layoutFile) {
      Object[] fonts = new Object[files.length];
      byte[] layout = GameCanvas.readResource(layoutFile);

      for(int index = 0; index < files.length; ++index) {
         try {
            fonts[index] = CharUtil.loadFont(Image.createImage("/" + files[index]), layout);
         } catch (IOException e) {
            fonts[index] = null;
            e.printStackTrace();
         }
      }

      return fonts;
   }

   static void playSound(int sound) {
      // Effects play only in sound mode 2 and are muted while the table fast-forwards or shows
      // messages; with no table they always play.
      if(soundMode == 2) {
         if(table == null || !table.fastForward && !table.hasMessages()) {
            SoundManager.play(sound, false);
         }
      }
   }

   public static void playMusic(int music) {
      // Music plays only in sound mode 1 and passes true where playSound passes false.
      if(soundMode == 1) {
         SoundManager.play(music, true);
      }
   }

   static void showMenu() {
      showMenu(true);
   }

   /**
    * Drops the current table and preselects the main-menu entry whose item id is 110, index 2 in
    * both layouts built in phase 1; if none matches, index 0 stays selected.
    */
   static void showMenu(boolean unused) {
      table = null;
      board.pushMenu(-1);
      int selected = 0;

      for(int index = 0; index < board.menuItems[0].length; ++index) {
         if(board.menuItems[0][index] == 110) {
            selected = index;
            break;
         }
      }

      board.changeMenu(0, selected, true);
      board.render();
      playMusic(themes[currentTheme].music);
      SoundManager.resume();
      setState(3);
   }

   /**
    * Does the work of the current loadPhase; any Throwable is printed and swallowed so
    * GameCanvas.clearState always runs at the end.
    */
   public final void run() {
      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }

      try {
         switch(loadPhase) {
         case 0:
            // Defaults are set first so readGame can overwrite them with stored values; on first
            // start they are saved as they are.
            soundMode = 1;
            themeOption = 6;
            defaultGameType = 0;
            gameModeSetting = 0;
            variantSetting = 0;
            spiderSuitSetting = 0;

            for(int index = 0; index < 12; ++index) {
               introShown[index] = false;
               bestTimes[index] = 0;
               winCounts[index] = 0;
            }

            savedGameType = -1;
            table = null;

            for(int index = 0; index < 31; ++index) {
               sprites[index] = null;
            }

            currentTheme = -1;
            constants = new GameConstants();
            saver = new GameSaver();
            if(!GameCanvas.hasSavedData()) {
               saver.save();
            } else {
               saver.buffer = GameCanvas.loadSavedData();
               saver.readGame();
            }

            // Splash art is loaded here because state 2 draws it before phase 1 releases it.
            sprites[12] = GameCanvas.loadTileSet("splash");
            appVersion = new CompactString(midlet.getAppProperty("MIDlet-Version"));
            if(appVersion == null) {
               appVersion = new CompactString("0.0");
            }

            elapsed = 0;
            setState(12);
            break;
         case 1:
            // The splash slot is freed before the card art is loaded.
            sprites[12] = null;
            sprites[0] = GameCanvas.loadTileSet("allcards");
            sprites[2] = GameCanvas.loadTileSet("hand");
            sprites[3] = GameCanvas.loadTileSet("highlight");
            sprites[4] = GameCanvas.loadTileSet("ui");
            sprites[9] = GameCanvas.loadTileSet("menucards");
            sprites[10] = GameCanvas.loadTileSet("menupage");
            sprites[11] = GameCanvas.loadTileSet("menucursor");
            GameCanvas.openResource("anims.bin");
            animations[0] = new LevelData();
            animations[0].load(1);
            animations[1] = new LevelData();
            animations[1].load(2);
            animations[2] = new LevelData();
            animations[2].load(11);
            GameCanvas.closeResource();
            board = new Board();
            // One entry per language; languageCount comes from phase 3, which runs before this
            // phase in the startup order.
            board.menuItems[23] = new int[languageCount];

            for(int index = 0; index < languageCount; ++index) {
               board.menuItems[23][index] = 151;
            }

            loadThemes();
            Board menuBoard = board;
            // With the extra main-menu entry the Board's own layout arrays are filled up to index
            // 5; without it they are replaced with length-5 arrays so every index 0 to 4 gets a
            // width, position and direction.
            if(GameCanvas.checkMoreGamesOnce()) {
               menuBoard.menuItems[0] = new int[]{119, 117, 110, 116, 115, 172};
            } else {
               menuBoard.menuItems[0] = new int[]{119, 117, 110, 116, 115};
            }

            if(!GameCanvas.checkMoreGamesOnce()) {
               menuBoard.itemHalfWidths = new int[5];
               menuBoard.itemPositions = new Vector2[5];
               menuBoard.itemDirections = new Vector2[5];
            }

            menuBoard.itemHalfWidths[0] = 101;
            menuBoard.itemHalfWidths[1] = 97;
            menuBoard.itemHalfWidths[2] = 95;
            menuBoard.itemHalfWidths[3] = 101;
            menuBoard.itemHalfWidths[4] = 107;
            if(GameCanvas.checkMoreGamesOnce()) {
               menuBoard.itemHalfWidths[5] = 104;
            }

            menuBoard.itemPositions[0] = new Vector2(16, 108);
            menuBoard.itemPositions[1] = new Vector2(33, 92);
            menuBoard.itemPositions[2] = new Vector2(52, 82);
            menuBoard.itemPositions[3] = new Vector2(63, 87);
            menuBoard.itemPositions[4] = new Vector2(87, 99);
            if(GameCanvas.checkMoreGamesOnce()) {
               menuBoard.itemPositions[5] = new Vector2(124, 114);
            }

            menuBoard.itemDirections[0] = new Vector2(5, 263, 1, 164);
            menuBoard.itemDirections[1] = new Vector2(63, 238, 33, 128);
            menuBoard.itemDirections[2] = new Vector2(0, 100, 0, 0);
            menuBoard.itemDirections[3] = new Vector2(102, 227, 132, 117);
            menuBoard.itemDirections[4] = new Vector2(114, 242, 172, 143);
            if(GameCanvas.checkMoreGamesOnce()) {
               menuBoard.itemDirections[5] = new Vector2(114, 242, 172, 143);
            }

            menuBoard.scene = new AnimatedSprite(2);

            // Waits out a pause so showMenu does not start music while the application is paused.
            while(GameCanvas.paused) {
               try {
                  Thread.sleep(100L);
               } catch (Exception e) {
               }
            }

            showMenu();
            break;
         case 2:
            while(GameCanvas.paused) {
               try {
                  Thread.sleep(100L);
               } catch (Exception e) {
               }
            }

            applyTheme(this.pendingThemeMusic);
            break;
         case 3:
            CharUtil.init(CMIDlet.instance);
            languageCount = CharUtil.readCount(GameCanvas.readResource(new CompactString("hdr")));
            menuFonts = loadFonts(this.menuFontFiles, new CompactString("font_menu.rff"));
            CharUtil.setFont(menuFonts[0]);
            menuFontHeight = CharUtil.readFontHeight();
            smallFonts = loadFonts(this.smallFontFiles, new CompactString("font_small.rff"));
            CharUtil.setFont(smallFonts[0]);
            smallFontHeight = CharUtil.readFontHeight();
            // loadLanguage gives the stored byte or -1; readLanguage then yields a negative value
            // or throws for an unusable choice, and both fall back to language 0 with the list
            // shown.
            selectedLanguage = loadLanguage();

            try {
               if((selectedLanguage = CharUtil.readLanguage(selectedLanguage)) >= 0) {
                  this.languageSaved = true;
               } else {
                  this.languageSaved = false;
                  selectedLanguage = 0;
               }
            } catch (Exception e) {
               selectedLanguage = 0;
               this.languageSaved = false;
            }

            CharUtil.setLanguage(selectedLanguage);
            // With a valid stored language, the list in state 12 is skipped and the sound question
            // comes next.
            if(this.languageSaved) {
               saveLanguage();
               setState(1);
            }

            languagesLoaded = true;
            break;
         default:
            break;
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      GameCanvas.clearState();
   }

   /**
    * Clocks advance before dispatch, so stateTime already includes this frame when a state tests
    * it.
    */
   final void tick(int delta) {
      elapsed += delta;
      stateTime += delta;
      switch(state) {
      case 0:
         // Phase 0 is handed to run() through GameCanvas.setState; nothing is drawn meanwhile.
         loadPhase = 0;
         GameCanvas.setState(0);
         return;
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, SCRW, SCRH);
         // Question text is centred both ways (576 is 512 vertical centre plus 64 horizontal
         // centre); the soft labels use 256 bottom-left and 288 bottom-right.
         selectFont(1, 2);
         CompactString question = getText(166);
         short[] lines = CharUtil.wrapText(question, null, SCRW, (short)10);
         drawWrappedText(question, lines, 0, 0, 0, SCRW, SCRH, 576);
         int buttonY = SCRH - 1;
         if(isLeftSoftDown()) {
            selectFont(0, 3);
         } else {
            selectFont(0, 2);
         }

         drawTextId(146, 3, buttonY, 256);
         int buttonX = SCRW - 3;
         buttonY = SCRH - 1;
         if(isRightSoftDown()) {
            selectFont(0, 3);
         } else {
            selectFont(0, 2);
         }

         drawTextId(147, buttonX, buttonY, 288);
         // Key 32 or the left soft corner turns sound on (mode 1), key 64 or the right corner
         // turns it off; both save and go to the splash.
         if(isKeyDown(32) || isLeftSoftTapped()) {
            soundMode = 1;
            saver.writeGame();
            setState(2);
            SoundManager.setSoundEnabled(true);
            return;
         }

         if(isKeyDown(64) || isRightSoftTapped()) {
            soundMode = 0;
            saver.writeGame();
            setState(2);
            SoundManager.setSoundEnabled(false);
            return;
         }
         break;
      case 2:
         sprites[12].draw();
         // Splash stays until 4000 ms pass or any key is down, then asks for load phase 1.
         if(stateTime < 4000 && !isAnyKeyDown()) {
            break;
         }

         loadPhase = 1;
         GameCanvas.setState(1);
         return;
      case 3:
         board.update(delta);
         board.render();
         return;
      case 4:
         // An open board menu takes over drawing and input from the table.
         if(board.menuId != -1) {
            board.update(delta);
            board.render();
            return;
         }

         if(state != 4) {
            break;
         }

         table.update(delta);
         table.paint();
         // The back key opens pause menu 6, but not while the table shows messages.
         if(GameCanvas.isBackKeyPressed()) {
            if(!table.hasMessages()) {
               board.pushMenu(6);
               board.setAnimState(2);
               return;
            }
            break;
         }

         // Without messages the right soft corner opens menu 6; with messages only key 64 or a tap
         // leaves to state 8, and a long hold does nothing.
         if(isKeyDown(64) || isRightSoftTapped() || isRightSoftHeld()) {
            if(table.hasMessages()) {
               if(isKeyDown(64) || isRightSoftTapped()) {
                  setState(8);
                  return;
               }
               break;
            }

            board.pushMenu(6);
            board.setAnimState(2);
            return;
         }

         // HUD only without messages: the undo icon when undoCount is positive and the centre
         // button when autoFinishState is not 1; the right corner icon is drawn whenever messages
         // are absent.
         if(!table.hasMessages()) {
            if(table.autoFinishState != 1) {
               if(table.undoCount > 0) {
                  sprites[4].drawFrame(119, 1, 17, 19, 0, SCRH - 19, 0);
               }

               sprites[4].drawFrame(81, 0, 38, 20, (SCRW >> 1) - 19, SCRH - 20, 0);
            }

            sprites[4].drawFrame(0, 0, 17, 9, SCRW - 18, SCRH - 13, 0);
            return;
         }
         break;
      case 5:
         table.paint();
         showMessage(23, -1, 0, 3, 0);
         drawSoftButton(1, 30, 0, 3);
         // Besides the keys, a tap in the fixed rectangle at x 0, y 275, 240 wide and 85 tall also
         // continues.
         if(isKeyPressed(16) || isKeyDown(64) || isRightSoftTapped() || isTappedIn(0, 275, 240, 85)) {
            setState(11);
            board.pushMenu(12);
            return;
         }
         break;
      case 6:
         table.paint();
         // The win title is centred vertically on the sprite 13 height plus the theme's offset;
         // the time and best-time lines follow one small-font line apart each.
         winTextY = (SCRH - sprites[13].height >> 1) + themes[currentTheme].winTextOffsetY;
         selectFont(1, themes[currentTheme].winFontColor);
         drawTextId(25, SCRW >> 1, winTextY, 64);
         String timeText;
         char[] timeChars = new char[(timeText = (new StringBuffer()).append(getText(26).toString()).append(": ").append(formatDuration(table.elapsedTime)).toString()).length()];
         timeText.getChars(0, timeChars.length, timeChars, 0);
         drawText(new CompactString(timeChars, 0, timeChars.length), SCRW >> 1, winTextY + getFontHeight(1), 64);
         String bestText;
         // formatDuration shows text 180 instead of a time when no best time exists yet.
         char[] bestChars = new char[(bestText = (new StringBuffer()).append(getText(27).toString()).append(": ").append(formatDuration(bestTimes[table.gameType])).toString()).length()];
         bestText.getChars(0, bestChars.length, bestChars, 0);
         drawText(new CompactString(bestChars, 0, bestChars.length), SCRW >> 1, winTextY + 2 * getFontHeight(1), 64);
         drawSoftButton(1, 30, 0, 3);
         if(isKeyPressed(16) || isKeyDown(64) || isRightSoftTapped()) {
            showMenu();
            return;
         }
         break;
      case 7:
         table.paint();
         showMessage(31, -1, 0, 3, 0);
         drawSoftButton(1, 30, 0, 3);
         if(isKeyPressed(16) || isKeyDown(64) || isRightSoftTapped() || isTappedIn(0, 275, 240, 85)) {
            setState(8);
            return;
         }
         break;
      case 8:
         // After a tutorial started from state 9, a fresh match of the same type is dealt instead
         // of the menu.
         if(autoRestart) {
            startMatch(table.gameType, false);
            return;
         }

         showMenu();
         break;
      case 9:
         table.paint();
         showMessage(160, -1, 0, 3, 2);
         // Left choice deals the tutorial and right dismisses; both mark the intro as shown so it
         // is not offered again.
         if(!isKeyDown(32) && !isLeftSoftTapped()) {
            if(!isKeyDown(64) && !isRightSoftTapped()) {
               break;
            }

            introShown[table.gameType] = true;
            setState(4);
            return;
         }

         introShown[table.gameType] = true;
         startMatch(table.gameType, true);
         setState(4);
         return;
      case 10:
         table.paint();
         showMessage(32, -1, 0, 3, 2);
         // Left choice sets autoFinishState to 1 and right choice to 2.
         if(!isKeyDown(32) && !isLeftSoftTapped()) {
            if(!isKeyDown(64) && !isRightSoftTapped()) {
               break;
            }

            table.autoFinishState = 2;
            setState(4);
            return;
         }

         table.autoFinishState = 1;
         setState(4);
         return;
      case 11:
         // The table stays drawn as the backdrop under the board's menu.
         table.paint();
         board.update(delta);
         board.render();
         return;
      case 12:
         // language selection; the language data is loaded on the worker thread first
         if(!languagesLoaded) {
            loadPhase = 3;
            GameCanvas.setState(3);
            break;
         }

         // Keys 1 and 2 move the selection, clamped to 0 and languageCount - 1.
         if(isKeyPressed(1)) {
            selectedLanguage = Math.max(0, selectedLanguage - 1);
         }

         if(isKeyPressed(2)) {
            selectedLanguage = Math.min(languageCount - 1, selectedLanguage + 1);
         }

         if(isKeyPressed(32) || isLeftSoftTapped()) {
            applyLanguage();
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, SCRW, SCRH);
         graphics.setColor(255, 255, 255);
         selectFont(0, 2);
         int rowHeight = getFontHeight(0) + 2;
         int rowY = SCRH >> 3;

         for(int language = 0; language < languageCount; ++language) {
            CompactString name = CharUtil.getLocalized(language, 0, this.languageName);
            if(language == selectedLanguage) {
               selectFont(0, 0);
               graphics.fillRect(5, rowY, SCRW - 10, rowHeight);
            } else {
               selectFont(0, 2);
            }

            // Tapping a row selects and applies it at once; the remaining rows are still drawn
            // this frame.
            if(isTappedIn(5, rowY, SCRW - 10, rowHeight)) {
               selectedLanguage = language;
               applyLanguage();
            }

            drawText(name, SCRW >> 1, rowY, 64);
            rowY += rowHeight;
         }

         selectFont(0, 2);
         drawText(new CompactString("OK"), 2, SCRH, 256);
         return;
      default:
         break;
      }

   }

   /**
    * Reads the first byte of record 1; a missing store throws RecordStoreException and -1 is
    * returned.
    */
   private static int loadLanguage() {
      byte language = -1;

      try {
         RecordStore store = RecordStore.openRecordStore("sol_lang", false);
         language = store.getRecord(1)[0];
         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

      return language;
   }

   public static void saveLanguage() {
      try {
         // The store is deleted and rebuilt so the single choice is again record 1, the one
         // loadLanguage reads.
         RecordStore.deleteRecordStore("sol_lang");
      } catch (RecordStoreException e) {
      }

      byte[] record = new byte[1];
      record[0] = (byte)CharUtil.currentLanguage();

      try {
         RecordStore store = RecordStore.openRecordStore("sol_lang", true);
         store.addRecord(record, 0, record.length);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

      // Text 167 is read after the caches are dropped, so it comes from the language just set.
      CharUtil.releaseCache(1);
      CharUtil.releaseCache(2);
      CompactString template = CharUtil.getString(167, null);
      String version = midlet.getAppProperty("MIDlet-Version");
      if(version == null) {
         version = "1.0.0";
      }

      // the about text carries a '~' placeholder for the version
      aboutText = new CompactString(template.getLength() + version.length(), 0);
      // With template "v~" and version "2.1" the text becomes "v" + "2.1" + "" = "v2.1".
      int marker = template.indexOf(new CompactString("~"), 0);
      aboutText.append(template.substring(0, marker));
      aboutText.appendText(version);
      aboutText.append(template.substring(marker + 1, template.getLength()));
   }

   /**
    * Sets, stores and leaves for the sound question in state 1.
    */
   private static void applyLanguage() {
      CharUtil.setLanguage(selectedLanguage);
      saveLanguage();
      setState(1);
   }

   static void drawIcon(int x, int y) {
      animations[0].render(0, x, y);
   }

   static void drawCard(int row, int column, int x, int y) {
      // Cards sit in a grid of 28×43 cells; row 2, column 3 reads the cell at (84, 86).
      sprites[0].drawFrame(column * 28, row * 43, 28, 43, x, y, 0);
   }

   static void drawCardShadow(int x, int y) {
      // Shadow and back come from the atlas strip at y 559.
      sprites[0].drawFrame(56, 559, 28, 5, x, y, 0);
   }

   static void drawCardBack(int x, int y) {
      sprites[0].drawFrame(84, 559, 28, 43, x, y, 0);
   }

   static void drawHighlightedCard(int row, int column, int x, int y) {
      Sprite highlight = sprites[3];
      drawCard(row, column, x, y);
      // The highlight overlay is offset 4 left and 6 up so it surrounds the card.
      highlight.drawFrame(0, 0, highlight.width - 2, highlight.height, x - 4, y - 6, 0);
   }

   static void drawFoundationSlot(int x, int y) {
      // Slot strip on sprite 14: foundation at x 0, tableau at 28, suits from 56 in steps of 28,
      // and the 56-wide stock at 168.
      sprites[14].drawFrame(0, 0, 28, 43, x, y, 0);
   }

   static void drawStockSlot(int x, int y) {
      sprites[14].drawFrame(168, 0, 56, 43, x, y, 0);
   }

   static void drawSuitSlot(int suit, int x, int y) {
      sprites[14].drawFrame(56 + suit * 28, 0, 28, 43, x, y, 0);
   }

   static void drawTableauSlot(int x, int y) {
      sprites[14].drawFrame(28, 0, 28, 43, x, y, 0);
   }

   static void drawAnimationFrame(int frame, int x, int y) {
      // Animation frames for this helper start at index 6.
      animations[0].render(frame + 6, x, y);
   }

   /**
    * 3725000 ms is 3725 s, giving 1 hour, 2 minutes and 5 seconds, formatted "1:02:05"; 65000 ms
    * gives "01:05". Hours have no padding, and 0 returns text 180 instead of a time.
    */
   static String formatDuration(int millis) {
      if(millis == 0) {
         return getText(180).toString();
      } else {
         int seconds;
         int hours = (seconds = millis / 1000) / 3600;
         int remainder;
         int minutes = (remainder = seconds % 3600) / 60;
         int secs = remainder % 60;
         StringBuffer buffer = new StringBuffer("");
         if(hours > 0) {
            buffer.append(hours);
            buffer.append(":");
         }

         if(minutes < 10) {
            buffer.append("0");
         }

         buffer.append(minutes);
         buffer.append(":");
         if(secs < 10) {
            buffer.append("0");
         }

         buffer.append(secs);
         return buffer.toString();
      }
   }

   static void drawScore(int score) {
      // Score text is centred at SCRW - 24, y 8.
      int x = SCRW - 48;
      selectFont(1, 3);
      drawText(new CompactString((new StringBuffer()).append(Integer.toString(score)).append(" $").toString()), x + 24, 8, 576);
   }

   /**
    * Lays the time out around a colon at x 29: minutes or hours:minutes end just left of it (544
    * is 512 plus 32, right-aligned) and seconds start 2 px right. With hours the colon shifts 3
    * px, 2 more from 10 hours and 5 more from 100, so 12 hours puts it at 34.
    */
   static void drawTimer(int millis) {
      int colonX = 29;
      int seconds;
      int hours = (seconds = millis / 1000) / 3600;
      int remainder;
      int minutes = (remainder = seconds % 3600) / 60;
      int secs = remainder % 60;
      StringBuffer secondsText = new StringBuffer();
      if(secs < 10) {
         secondsText.append("0");
      }

      secondsText.append(secs);
      StringBuffer leadText = new StringBuffer();
      if(hours > 0) {
         leadText.append(hours);
         leadText.append(":");
         if(minutes < 10) {
            leadText.append("0");
         }

         leadText.append(minutes);
         colonX += 3;
         if(hours >= 10) {
            colonX += 2;
         }

         if(hours >= 100) {
            colonX += 5;
         }
      } else {
         if(minutes < 10) {
            leadText.append("0");
         }

         leadText.append(minutes);
      }

      selectFont(1, 3);
      drawText(new CompactString(leadText.toString()), colonX - 1, 13, 544);
      drawText(new CompactString(secondsText.toString()), colonX + 2, 13, 512);
      drawText(new CompactString(":"), colonX, 13, 512);
   }

   static void drawSmallIcon(int x, int y) {
      sprites[4].drawFrame(17, 0, 9, 9, x, y, 1);
   }

   static void drawMenuIcon() {
      sprites[4].drawFrame(26, 0, 26, 18, SCRW - 26, SCRH - 18, 0);
   }

   static void drawToggle(int x, int y, int value, int transform) {
      // Zero uses the frame at x 63, any other value the one at x 148.
      if(value == 0) {
         sprites[4].drawFrame(63, 9, 18, 10, x, y, transform);
      } else {
         sprites[4].drawFrame(148, 9, 18, 10, x, y, transform);
      }
   }

   static void drawArrow(int x, int y, int transform) {
      sprites[4].drawFrame(136, 1, 11, 18, x, y, transform);
   }

   private static void drawLine(int x1, int y1, int x2, int y2, int color) {
      graphics.setColor(color);
      graphics.drawLine(x1, y1, x2, y2);
   }

   // alpha is given in steps of 0..15
   static void fillAlphaRect(int x, int y, int width, int height, int color, int alpha) {
      // * and / bind before << and << before |, so alpha 8 gives 8*255/15 = 136 in the top byte;
      // color must leave its top byte clear.
      int argb = color | alpha * 255 / 15 << 24;
      int size = width * height;
      // One pixel array of width*height is filled per call; a zero size draws nothing.
      int[] pixels = new int[size];

      for(int index = 0; index < size; ++index) {
         pixels[index] = argb;
      }

      graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
   }

   static void drawPanel(int x, int y, int width, int height, int color, int alpha) {
      drawPanel(x, y, width, height, color, alpha, false);
   }

   /**
    * Border lines stop 2 px short of each corner and single pixels sit inset on the diagonals for
    * a rounded look; the inside is filled with the translucent colour, and pressed swaps the
    * border colour.
    */
   private static void drawPanel(int x, int y, int width, int height, int color, int alpha, boolean pressed) {
      int border = 14724660;
      if(pressed) {
         border = 14474460;
      }

      drawLine(x, y + 2, x, y + height - 3, border);
      drawLine(x + width - 1, y + 2, x + width - 1, y + height - 3, border);
      drawLine(x + 2, y, x + width - 3, y, border);
      drawLine(x + 1, y + 1, x + 1, y + 1, border);
      graphics.setColor(color);
      fillAlphaRect(x + 2, y + 1, width - 4, 1, color, alpha);
      drawLine(x + width - 2, y + 1, x + width - 2, y + 1, border);
      drawLine(x + 1, y + height - 2, x + 1, y + height - 2, border);
      graphics.setColor(color);
      fillAlphaRect(x + 2, y + height - 2, width - 4, 1, color, alpha);
      drawLine(x + width - 2, y + height - 2, x + width - 2, y + height - 2, border);
      drawLine(x + 2, y + height - 1, x + width - 3, y + height - 1, border);
      graphics.setColor(color);
      fillAlphaRect(x + 1, y + 2, width - 2, height - 4, color, alpha);
   }

   /**
    * Only textId and mode are used; the box always has no title and font colour 3.
    */
   private static void showMessage(int textId, int unusedTitleId, int unusedColor, int unusedFontColor, int mode) {
      drawTextBox(textId, -1, 0, 3, mode, true);
   }

   static boolean canScrollText() {
      // True while lines remain below the visible page of a scrollable box.
      return textScrollable && textScroll + textVisibleLines < textLineCount;
   }

   static void scrollText() {
      // Advances a full page; textScroll returns to 0 only when drawTextBox finds that the text
      // fits.
      textScroll += textVisibleLines;
   }

   /**
    * Box height is the lines left after scrolling, plus a title line if any, plus 6. With SCRH
    * 320, line height 10 and 12 lines, 13*10+16 = 146 fits, so the box is 126 high at y 320-17-126
    * = 177, above the 16-px soft-key row.
    */
   static void drawTextBox(int textId, int titleId, int color, int fontColor, int mode, boolean unused) {
      int textWidth = SCRW - 8;
      selectFont(1, fontColor);
      CompactString text = getText(textId);
      short[] lines;
      textLineCount = (lines = CharUtil.wrapText(text, null, textWidth, (short)10))[0];
      int lineHeight = getFontHeight(1);
      int boxHeight = (textLineCount - textScroll) * lineHeight;
      if(titleId >= 0) {
         boxHeight += lineHeight;
      }

      boxHeight += 6;
      // When the whole text plus one line and margins would not fit, the box switches to paging
      // and is clamped to SCRH - 17.
      if((1 + textLineCount) * lineHeight + 16 > SCRH) {
         if(boxHeight + 16 > SCRH) {
            boxHeight = SCRH - 16 - 1;
         }
         textScrollable = true;
      } else {
         textScrollable = false;
         textScroll = 0;
      }

      int boxY = SCRH - 16 - 1 - boxHeight;
      boolean pressed = false;
      // Touching the fixed bottom rectangle draws the box pressed and changes the title colour.
      if(isPointerDownIn(0, 275, 240, 85)) {
         drawPanel(1, boxY, textWidth + 6, boxHeight, color, 8, true);
         pressed = true;
      } else if(mode == 1) {
         // opaque black panel
         int panelWidth = textWidth + 6;
         drawLine(1, boxY + 2, 1, boxY + boxHeight - 3, 14724660);
         drawLine(panelWidth + 1 - 1, boxY + 2, panelWidth + 1 - 1, boxY + boxHeight - 3, 14724660);
         drawLine(3, boxY, 1 + panelWidth - 3, boxY, 14724660);
         drawLine(2, boxY + 1, 2, boxY + 1, 14724660);
         graphics.setColor(0);
         graphics.fillRect(3, boxY + 1, panelWidth - 4, 1);
         drawLine(panelWidth + 1 - 2, boxY + 1, panelWidth + 1 - 2, boxY + 1, 14724660);
         drawLine(2, boxY + boxHeight - 2, 2, boxY + boxHeight - 2, 14724660);
         graphics.setColor(0);
         graphics.fillRect(3, boxY + boxHeight - 2, panelWidth - 4, 1);
         drawLine(panelWidth + 1 - 2, boxY + boxHeight - 2, panelWidth + 1 - 2, boxY + boxHeight - 2, 14724660);
         drawLine(3, boxY + boxHeight - 1, panelWidth + 1 - 3, boxY + boxHeight - 1, 14724660);
         graphics.setColor(0);
         graphics.fillRect(2, boxY + 2, panelWidth - 2, boxHeight - 4);
      } else {
         drawPanel(1, boxY, textWidth + 6, boxHeight, color, 8);
      }

      int textY = boxY + 2 + 1;
      int textHeight = boxHeight - 6;
      // On the first page of a scrollable box one line is kept free for the ellipsis.
      if(textScrollable && textScroll == 0) {
         textHeight -= lineHeight;
      }

      if(titleId >= 0) {
         selectFont(1, 3);
         if(pressed) {
            selectFont(1, 2);
         }

         if(!pressed) {
            selectFont(1, fontColor);
         }

         drawTextId(titleId, 4, textY, 0);
         textY += lineHeight;
         textHeight -= lineHeight;
      }

      int align = 512;
      // Modes 0 and 2 centre text both ways; others only centre vertically, and mode 1 uses white
      // text on its opaque panel.
      if(mode == 0 || mode == 2) {
         align = 576;
      }

      if(mode == 1) {
         selectFont(1, 2);
      }

      // The visible count is kept so canScrollText and scrollText know the page size.
      textVisibleLines = drawWrappedText(text, lines, textScroll, 4, textY, textWidth, textHeight, align);
      if(textScrollable && textVisibleLines + textScroll < textLineCount) {
         drawText(ellipsis, 5, (textVisibleLines + 1) * lineHeight + 1, 0);
      }

      // Mode 1 adds buttons 148 and 149, mode 2 adds 144 and 145, mode 0 none.
      switch(mode) {
      case 0:
         return;
      case 1:
         drawSoftButton(0, 148, color, fontColor);
         drawSoftButton(1, 149, color, fontColor);
         return;
      case 2:
         drawSoftButton(0, 144, color, fontColor);
         drawSoftButton(1, 145, color, fontColor);
         break;
      default:
         break;
      }
   }

   /**
    * Position 0 is the bottom-left, 1 bottom-right and 2 bottom-centre 48×16 button; textId 0 or
    * below draws nothing. Left and right test the larger 64×32 soft corners for the pressed look.
    */
   static void drawSoftButton(int position, int textId, int color, int fontColor) {
      if(textId > 0) {
         CompactString label = getText(textId);
         boolean pressed = false;
         int x = 0;
         int y = SCRH - 16;
         switch(position) {
         case 0:
            if(isLeftSoftDown()) {
               pressed = true;
            }
            break;
         case 1:
            x = SCRW - 48;
            if(isRightSoftDown()) {
               pressed = true;
            }
            break;
         case 2:
            x = SCRW - 48 >> 1;
            if(isPointerDownIn(SCRW - 48 >> 1, SCRH - 16, 48, 16)) {
               pressed = true;
            }
            break;
         default:
            break;
         }

         if(pressed) {
            selectFont(1, 2);
         } else {
            selectFont(1, fontColor);
         }

         if(pressed) {
            drawPanel(x, y, 48, 16, color, 8, true);
         } else {
            drawPanel(x, y, 48, 16, color, 8, false);
         }

         drawText(label, x + 24, y + 8, 576);
      }
   }

   static void selectFont(int type, int color) {
      switch(type) {
      case 0:
         // An out-of-range colour falls back to the last font, so menu colour 3 becomes white (2).
         if(color >= menuFonts.length) {
            color = menuFonts.length - 1;
         }

         currentFont = menuFonts[color];
         fontHeight = menuFontHeight;
         break;
      case 1:
         if(color >= smallFonts.length) {
            color = smallFonts.length - 1;
         }

         currentFont = smallFonts[color];
         fontHeight = smallFontHeight;
         break;
      default:
         break;
      }

      CharUtil.setFont(currentFont);
   }

   static int getFontHeight(int type) {
      switch(type) {
      case 0:
         return menuFontHeight;
      case 1:
         return smallFontHeight;
      default:
         return 0;
      }
   }

   /**
    * Anchor bits: 64 centres horizontally, 32 right-aligns, 256 bottom-aligns, 512 centres
    * vertically (one pixel lower); 0 is top-left. Text 40 wide with anchor 64 at x 120 is drawn
    * from x 100, and the final 20 is Graphics TOP|LEFT.
    */
   static void drawText(CompactString text, int x, int y, int anchor) {
      int width = CharUtil.measureText(text);
      if(anchor != 0) {
         if((anchor & 64) != 0) {
            x -= width >> 1;
         } else if((anchor & 32) != 0) {
            x -= width - 1;
         }

         if((anchor & 256) != 0) {
            y -= fontHeight;
         } else if((anchor & 512) != 0) {
            y -= fontHeight >> 1;
            ++y;
         }
      }

      lastTextLeft = x;
      lastTextRight = x + width;
      CharUtil.drawString(text, x, y, 20);
   }

   static CompactString getText(int id) {
      // aboutText is built by saveLanguage, so id 167 needs that call first.
      if(id == 167) {
         return aboutText;
      }
      return CharUtil.getString(id, null);
   }

   static CompactString getUpperText(int id) {
      char[] chars = CharUtil.getString(id, null).toString().toUpperCase().toCharArray();
      return new CompactString(chars, 0, chars.length);
   }

   static void drawTextId(int id, int x, int y, int anchor) {
      drawText(getText(id), x, y, anchor);
   }

   /**
    * Draws with font style 3 shifted down one line height; the finally block restores style 0 even
    * if drawing throws, and the anchor is ignored.
    */
   public static void drawUpsideDownText(CompactString text, int x, int y, int unusedAnchor) {
      CharUtil.setFontStyle(3);

      try {
         drawText(text, x, y + fontHeight, 0);
      } finally {
         CharUtil.setFontStyle(0);
      }

   }

   /**
    * Draws at most height/fontHeight lines from firstLine and returns how many were drawn, the
    * page size drawTextBox stores.
    */
   static int drawWrappedText(CompactString text, short[] lines, int firstLine, int x, int y, int width, int height, int align) {
      if(lines == null) {
         lines = CharUtil.wrapText(text, null, width, (short)10);
      }

      // lines[0] holds the line count, followed by the start offset of each line
      short lineCount = lines[0];
      int maxLines = height / fontHeight;
      // With 12 lines, firstLine 10, height 50 and font height 10: maxLines is 5 but only 2
      // remain, so count is 2.
      int count = firstLine + maxLines <= lineCount ? maxLines : lineCount - firstLine;
      if((align & 512) != 0) {
         // Vertical centring uses the space left after the drawn lines: (50 - 20) >> 1 moves y
         // down 15.
         y += height - count * fontHeight >> 1;
      } else if((align & 256) != 0) {
         y += height - count * fontHeight;
      }

      int left = x;

      for(int line = firstLine; line < firstLine + count; ++line) {
         short offset = lines[line + 1];
         // Line i spans from lines[i+1] to lines[i+2].
         int length = lines[line + 2] - lines[line + 1];
         int lineX = left;
         int lineWidth = CharUtil.measureSpan(text, offset, length);
         if((align & 64) != 0) {
            lineX += width - lineWidth >> 1;
         } else if((align & 32) != 0) {
            lineX += width - lineWidth;
         }

         CharUtil.drawSpan(text, offset, length, lineX, y, 20);
         y += fontHeight;
      }

      return count;
   }

   /**
    * Linear search for an entry of the given group whose label matches; -1 when none does.
    */
   static int findConstant(CompactString name, int group) {
      String key = name.toString();

      for(int index = 0; index < constants.entryCount; ++index) {
         Option option;
         if((option = constants.entries[index]).group == group && key.equals(option.label)) {
            return option.number;
         }
      }

      return -1;
   }

   /**
    * A tutorial ignores the stored settings and deals with draw mode 0, variant 0 and suit mode 1;
    * any saved match is forgotten because the new deal replaces it.
    */
   static void startMatch(int gameType, boolean tutorial) {
      table = null;
      board.pushMenu(-1);
      table = new SolitaireTable(gameType);
      if(!tutorial) {
         table.drawMode = gameModeSetting;
         table.variant = variantSetting;
         table.suitMode = spiderSuitSetting;
      } else {
         table.drawMode = 0;
         table.variant = 0;
         table.suitMode = 1;
         autoRestart = state == 9;
      }

      table.deal(tutorial);
      savedGameType = -1;
      playMusic(themes[currentTheme].music);
      setState(4);
   }

   /**
    * Requires savedGameType to name a stored match; the value is cleared after loading.
    */
   static void resumeMatch() {
      table = null;
      board.pushMenu(-1);
      (table = new SolitaireTable(savedGameType)).loadSavedGame();
      savedGameType = -1;
      playMusic(themes[currentTheme].music);
      setState(4);
   }

   static void clearSavedGame() {
      savedGameType = -1;
   }

   static boolean isMatchInProgress() {
      return table != null && !table.gameEnded && !table.hasMessages();
   }

   static void resetStats() {
      for(int index = 0; index < 12; ++index) {
         bestTimes[index] = 0;
         winCounts[index] = 0;
      }

   }

   private static void loadThemes() {
      ScriptReader reader;
      (reader = new ScriptReader()).open(new CompactString("themes.game"));
      themeCount = 0;

      while(!reader.atEnd()) {
         reader.skipSpace();
         if(reader.accept(new CompactString("THEME"))) {
            ThemeChooser theme = new ThemeChooser(reader.readInt());
            theme.themeName = reader.readString();
            reader.accept(new CompactString("{"));
            reader.accept(new CompactString("COLOR"));
            reader.readInt();
            reader.readInt();
            reader.readInt();
            reader.accept(new CompactString("WINDY"));
            theme.winTextOffsetY = reader.readInt();
            reader.accept(new CompactString("WINFONTCOLOR"));
            theme.winFontColor = reader.readInt();
            reader.accept(new CompactString("MUSIC"));
            theme.music = findConstant(reader.readWord(), 10);
            reader.accept(new CompactString("WIN"));
            theme.winSound = findConstant(reader.readWord(), 10);
            reader.accept(new CompactString("LOSE"));
            theme.loseSound = findConstant(reader.readWord(), 10);

            // sprite slot / image file pairs until the closing brace
            while(!reader.accept(new CompactString("}"))) {
               CompactString slot = reader.readWord();
               CompactString file = reader.readString();
               theme.indices[theme.count] = findConstant(slot, 9);
               theme.imageFiles[theme.count] = file;
               ++theme.count;
            }

            themes[themeCount++] = theme;
         }
      }

      // themeOption may equal themeCount, which is the random choice.
      if(themeOption > themeCount) {
         themeOption = themeCount;
      }

      // Menu 21 lists one 135 entry per theme plus a final 136 entry for the random option.
      board.menuItems[21] = new int[themeCount + 1];

      for(int index = 0; index < themeCount; ++index) {
         board.menuItems[21][index] = 135;
      }

      board.menuItems[21][themeCount] = 136;
      changeTheme(true);
   }

   static void changeTheme(boolean playMusic) {
      // When GameCanvas.isStateSet is true the theme is applied directly; otherwise the flag is
      // stored and the loading is handed to run() as phase 2.
      if(GameCanvas.isStateSet()) {
         applyTheme(playMusic);
         return;
      }

      instance.pendingThemeMusic = playMusic;
      loadPhase = 2;
      GameCanvas.setState(2);
   }

   private static void applyTheme(boolean playMusic) {
      int previous = currentTheme;
      // the option equal to the theme count picks a random theme
      currentTheme = themeOption < themeCount ? themeOption : GameCanvas.randomInt(0, themeCount - 1);
      // A random pick equal to the previous theme steps to the next one: with 4 themes and
      // previous 3, a pick of 3 becomes 4 % 4 = 0.
      if(themeOption == themeCount && currentTheme == previous) {
         ++currentTheme;
         currentTheme %= themeCount;
      }

      ThemeChooser theme = themes[currentTheme];

      // Old theme sprites are released and collected before the new files load, so both sets are
      // not held at once; slot 6 stays empty.
      for(int index = 0; index < theme.count; ++index) {
         sprites[theme.indices[index]] = null;
      }

      System.gc();

      for(int index = 0; index < theme.count; ++index) {
         int slot = theme.indices[index];
         Sprite sprite = null;
         if(slot != 6) {
            sprite = GameCanvas.loadTileSet(theme.imageFiles[index].toString());
         }

         sprites[slot] = sprite;
      }

      if(table != null) {
         table.renderTable();
      }

      // Music is only switched when a theme was already active; on the first load showMenu starts
      // it.
      if(previous != -1) {
         while(GameCanvas.paused) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }

         if(playMusic) {
            playMusic(theme.music);
         }
      }
   }

   public static ThemeChooser getTheme() {
      return themes[currentTheme];
   }

   /**
    * The press point is saved here and kept on release so taps and swipes can compare against it.
    */
   public static void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerDown = 1;
      holdTime = 0;
      pressX = pointerX;
      pressY = pointerY;
   }

   public static void pointerReleased(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerDown = 0;
      holdTime = 0;
   }

   private static boolean isPointerIn(int x, int y, int width, int height) {
      // Bounds are strict, so a point on the rectangle's edge is outside.
      return pointerX > x && pointerX < x + width && pointerY > y && pointerY < y + height;
   }

   public static boolean wasPressedIn(int x, int y, int width, int height) {
      return pressX > x && pressX < x + width && pressY > y && pressY < y + height;
   }

   public static boolean isJustPressedIn(int x, int y, int width, int height) {
      return isPointerJustPressed() && isPointerIn(x, y, width, height);
   }

   public static boolean isPointerDownIn(int x, int y, int width, int height) {
      return pointerDown != 0 && isPointerIn(x, y, width, height);
   }

   private static boolean isHeldIn(int x, int y, int unusedWidth, int unusedHeight) {
      // The region size is fixed at 64×32 whatever size is passed.
      return isLongPress() && isPointerIn(x, y, 64, 32);
   }

   // a release close to where the pointer went down
   public static boolean isTappedIn(int x, int y, int width, int height) {
      boolean tapped;
      if(!isPointerJustReleased()) {
         tapped = false;
      } else {
         int dx = pointerX - pressX;
         int dy = pointerY - pressY;
         // Press at (10, 300) and release at (50, 310) give dx 40 and dy 10, a tap if the release
         // falls in the rectangle.
         tapped = (dx >= 0 ? dx : -dx) <= 64 && (dy >= 0 ? dy : -dy) <= 64;
      }

      return tapped && isPointerIn(x, y, width, height);
   }

   private static boolean isRightSoftDown() {
      // The soft keys are the bottom 64×32 corners of the screen.
      return isPointerDownIn(SCRW - 64, SCRH - 32, 64, 32);
   }

   private static boolean isLeftSoftDown() {
      return isPointerDownIn(0, SCRH - 32, 64, 32);
   }

   public static boolean isRightSoftHeld() {
      return isHeldIn(SCRW - 64, SCRH - 32, 64, 32);
   }

   public static boolean isLeftSoftHeld() {
      return isHeldIn(0, SCRH - 32, 64, 32);
   }

   public static boolean isRightSoftTapped() {
      return isTappedIn(SCRW - 64, SCRH - 32, 64, 32);
   }

   public static boolean isLeftSoftTapped() {
      return isTappedIn(0, SCRH - 32, 64, 32);
   }

   public static boolean isCenterTapped() {
      // A 48-wide region rising 15 px above the 16-px soft-key row.
      return isTappedIn(SCRW - 48 >> 1, SCRH - 16 - 15, 48, 31);
   }

   private static boolean isPointerJustReleased() {
      return pointerDown == 0 && pointerDown != lastPointerDown;
   }

   public static boolean isPointerJustPressed() {
      return pointerDown != 0 && pointerDown != lastPointerDown;
   }

   public static boolean isLongPress() {
      // Needs the pointer still down and holdTime at 50 or more.
      return pointerDown != 0 && holdTime >= 50;
   }

   /**
    * A release more than 64 px from the press along a mainly vertical path; press (100, 200) and
    * release (100, 120) give dy -80, an upward swipe.
    */
   public static boolean isSwipeUp() {
      if(!isPointerJustReleased()) {
         return false;
      } else {
         int dx = pointerX - pressX;
         int dy = pointerY - pressY;
         int distanceX = dx >= 0 ? dx : -dx;
         int distanceY = dy >= 0 ? dy : -dy;
         return dy < 0 && distanceX <= distanceY && distanceY > 64;
      }
   }

   public static boolean isSwipeDown() {
      if(!isPointerJustReleased()) {
         return false;
      } else {
         int dx = pointerX - pressX;
         int dy = pointerY - pressY;
         int distanceX = dx >= 0 ? dx : -dx;
         int distanceY = dy >= 0 ? dy : -dy;
         return dy > 0 && distanceX <= distanceY && distanceY > 64;
      }
   }

   /**
    * Horizontal swipes need the horizontal distance at least the vertical one and over 64 px; an
    * exact diagonal passes both the vertical and the horizontal tests.
    */
   public static boolean isSwipeLeft() {
      if(!isPointerJustReleased()) {
         return false;
      } else {
         int dx = pointerX - pressX;
         int dy = pointerY - pressY;
         int distanceX = dx >= 0 ? dx : -dx;
         return dx < 0 && distanceX >= (dy >= 0 ? dy : -dy) && distanceX > 64;
      }
   }

   public static boolean isSwipeRight() {
      if(!isPointerJustReleased()) {
         return false;
      } else {
         int dx = pointerX - pressX;
         int dy = pointerY - pressY;
         int distanceX = dx >= 0 ? dx : -dx;
         return dx > 0 && distanceX >= (dy >= 0 ? dy : -dy) && distanceX > 64;
      }
   }
}
