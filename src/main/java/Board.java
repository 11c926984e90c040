/*
 * Drives the menu screens: a carousel main menu, centred lists, a settings page, yes/no
 * confirmations and scrolling help text, all drawn on one panel over a darkened snapshot of the
 * previous screen. Each idle call of update reads touch, swipe and key input for the active menu
 * and acts on it, while render redraws the same layout, so hit boxes in update and drawing in
 * render depend on the same coordinates. Menus are ids into menuItems and menuPanels; changeMenu
 * switches to one and may push the menu being left onto backStack, which popAction unwinds.
 * Transitions run as a small state machine in animState, advanced by the deltaMs passed to update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Board {

    /**
     * Active menu id, indexing menuItems and menuPanels; -1 means no menu is shown, and update and
     * render then do nothing.
     */
    int menuId;
    /**
     * Item ids of the active menu, the same array object as menuItems[menuId]; on menu 3 each
     * entry packs a label and an option list.
     */
    private int[] items;
    /**
     * Highlighted row; stored in backStack entries and handed back as the option when a menu is
     * reopened.
     */
    private int selectedIndex;
    private int itemCount;
    /**
     * First visible row; the window shows 3 rows, or 2 on menu 3, and the paging and stepping
     * methods keep selectedIndex inside it.
     */
    private int scrollIndex;
    /**
     * scrollIndex of menu 3, remembered by activateItem and restored by changeMenu when menu 3 is
     * reopened with an option, so returning from its sub-menus keeps the page.
     */
    private int savedScroll;
    /**
     * Item lists per menu id; several ids share one array, and entries not set here stay null.
     */
    int[][] menuItems = new int[30][];
    /**
     * Per-row index into each settings row's option list on menu 3; cleared on every changeMenu
     * and loaded from GameEngine fields only for menu 3.
     */
    private int[] optionValues = new int[20];
    /**
     * Per menu: panel frame number in the low 16 bits and title text id in the high 16 bits, or -1
     * for no entry.
     */
    private int[] menuPanels = new int[30];
    private int originX;
    /**
     * Current top of the panel; equals baseY at rest and runs between -panelHeight and baseY while
     * the panel slides.
     */
    private int scrollY;
    /**
     * Resting panel top that centres the panel vertically.
     */
    private int baseY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Text drawn by drawTextPanel; set by updateTextBox during update of menus 5 and 14, by render
     * for the confirmation menus, and reset to -1 by changeMenu.
     */
    private int textId;
    private int textOffsetX;
    private int textOffsetY;
    private int textWidth;
    private int textHeight;
    /**
     * First wrapped line shown in the text box; reset to 0 whenever the selection moves.
     */
    private int textScroll;
    /**
     * Set by updateTextBox from textScroll and the wrapped line count, read by drawTextPanel to
     * decide which arrows to draw.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;
    /**
     * GameEngine.elapsed when the menu opened; a held arrow key scrolls text only once 200 ticks
     * have passed since then.
     */
    private int menuOpenTime;
    /**
     * Match id and flag kept by confirmAction while menu 9 or 10 asks for confirmation, then
     * passed to GameEngine.startMatch.
     */
    private int pendingGameType;
    private boolean pendingTutorial;
    /**
     * Per main-menu button: half width, position and slide direction, read by animation states 1
     * and 4.
     */
    int[] itemHalfWidths = new int[6];
    Vector2[] itemPositions = new Vector2[6];
    /**
     * Slide direction per button in 1/256 px per ms: it is multiplied by elapsed ms and shifted
     * right by 8.
     */
    Vector2[] itemDirections = new Vector2[6];
    /**
     * Used slots of backStack; set to 0 when menu 0, 6, 12 or no menu is opened.
     */
    private int stackSize;
    /**
     * Transition state: 0 idle with input, 1 selected main-menu button slides out, 2 panel drops
     * in, 3 panel rises out, 4 button slides back.
     */
    private int animState;
    /**
     * Back history: each entry packs the menu that was left in the high 16 bits and its
     * selectedIndex in the low 16 bits.
     */
    private int[] backStack = new int[20];
    /**
     * Menu to open when the running transition finishes; actionArg is the selection to restore
     * with it.
     */
    private int action;
    private int actionArg;
    /**
     * Milliseconds since the current animState began; setAnimState zeroes it.
     */
    private int animTime;
    /**
     * Pixel offset of the selected main-menu button during states 1 and 4.
     */
    private int animDx;
    private int animDy;
    /**
     * Button offset at the moment it left the screen, kept so state 4 can start from there after
     * changeMenu zeroes animDx and animDy.
     */
    private int animStartX;
    private int animStartY;
    AnimatedSprite scene;
    /**
     * GameEngine.themeOption when menu 3 was pushed; popAction compares against it to decide
     * whether the theme must be reloaded.
     */
    private int themeOptionOnEntry;
    /**
     * Position of the sliding button, computed in state 1 only to test when it has left the
     * screen.
     */
    private int buttonX;
    private int buttonY;
    /**
     * Full-screen offscreen image holding the darkened backdrop drawn behind every panel menu.
     */
    private Image cacheImage;

    Board()
    {
        // If creation throws, the exception is swallowed and cacheImage stays null.
        try{cacheImage = Image.createImage(GameEngine.SCRW, GameEngine.SCRH);}
        catch(Exception e){}

        // -1 marks menus that have no frame or title entry.
        for(int i = 0; i< 30;i++)
            menuPanels[i] = -1;

        menuId = -1;
        stackSize = 0;

        // Twelve item ids 5 to 16; activateItem maps each to match index id-5, so item 5 is index
        // 0.
        menuItems[2] = new int[] {5,6,7,8,9,10,11,12,13,14,15,16};
        // settings entries: text id in the high 16 bits, option list in the low 16 bits
        menuItems[3] = new int[] {0x007B0016,0x00860015,0x007C0002,0x007F0012,0x00800013,0x00810014,3,29};
        menuItems[4] = new int[] {120,122,118};
        menuItems[6] = new int[] {131,115,117,137,142,119};
        menuItems[9] = new int[] {144,145};
        // Confirmation menus 7 to 13 share menu 9's two-item list; in activateItem item 144 runs
        // the action and the other item goes back.
        menuItems[7] = menuItems[9];
        menuItems[10] = menuItems[9];
        menuItems[11] = menuItems[9];
        menuItems[12] = menuItems[9];
        menuItems[13] = menuItems[9];
        menuItems[8] = menuItems[9];
        menuItems[17] = new int[] {125,126};
        // Lists 22, 18, 19 and 20 are option lists named by the low 16 bits of settings rows;
        // scrollOptionValue turns a chosen text id back into a 0-based value by subtracting the
        // list's first id.
        menuItems[22] = new int[] {139,140};
        menuItems[18] = new int[] {152,153,154};
        menuItems[19] = new int[] {152,153};
        menuItems[20] = new int[] {155,156,157};
        // Menus 15, 5 and 16 reuse menu 2's twelve-item list.
        menuItems[15] = menuItems[2];
        menuItems[5] = menuItems[2];
        menuItems[16] = menuItems[2];
        menuItems[14] = new int[] {118};
        // title text id in the high 16 bits, panel frame in the low 16 bits
        menuPanels[23] = 0x00030001;
        menuPanels[1] = 0x006E0001;
        menuPanels[2] = 0x00720001;
        menuPanels[16] = 0x00740000;
        menuPanels[3] = 0x00730003;
        menuPanels[4] = 0x00750002;
        menuPanels[5] = 0x007A0002;
        menuPanels[14] = 0x00760001;
        menuPanels[15] = 0x00780000;
        menuPanels[7] = 0x00770003;
        menuPanels[8] = 0x008E0001;
        menuPanels[11] = 0x00890001;
        menuPanels[12] = 0x008A0001;
        menuPanels[6] = 0x00820001;
        menuPanels[9] = 0x00710003;
        menuPanels[10] = 0x00780003;
        menuPanels[13] = 0x00850003;

        // The panel image holds four frames side by side: panel width is a quarter of f.width
        // and height is f.height, e.g. a 960 px strip gives 240 px, centred at x 120 on a 480 px
        // screen.
        Sprite f = GameEngine.sprites[10];
        panelWidth = f.width / 4;
        originX = (GameEngine.SCRW - panelWidth) >> 1;
        panelHeight = f.height;
        baseY = (GameEngine.SCRH - panelHeight) >> 1;
    }

    /**
     * Enters a transition state and zeroes its clock. State 0 puts the panel at rest with no
     * button offset; state 4 reloads the offsets saved when the button left the screen. The
     * update(0) call applies the new state at once, so scrollY and offsets are current before the
     * next render, and may itself move to another state.
     */
    final void setAnimState(int state)
    {
        animState = state;
        switch(animState)
        {
        case 0:
            animDx = 0;
            animDy = 0;
            scrollY = baseY;
            break;
        case 4:
            animDx = animStartX;
            animDy = animStartY;
            break;
        default:
            break;
        }
        animTime = 0;
        update(0);
    }

    private void renderCache()
    {
        // Points GameEngine.graphics at cacheImage's Graphics so the ordinary draw code paints into
        // it, then restores the saved Graphics, so nothing drawn here reaches the real screen.
        Graphics tmp = GameEngine.graphics;
        GameEngine.graphics = cacheImage.getGraphics();
        CharUtil.resetGraphics(GameEngine.graphics);
        // In GameEngine.state 3 the board itself becomes the backdrop; otherwise the current match
        // is painted.
        if(GameEngine.state == 3)
            render();
        else
            GameEngine.table.paint();
        // Covers the snapshot with a translucent fill of colour 0 in bands of screenHeight/8, e.g.
        // eight bands of 60 px on a 480 px screen.
        int h = GameEngine.SCRH / 8;
        for(int i = 0; i< GameEngine.SCRH; i +=h)
            GameEngine.fillAlphaRect(0,i,GameEngine.SCRW,h,0,12);
        GameEngine.graphics = tmp;
        CharUtil.resetGraphics(tmp);
    }

    /**
     * Reports whether menu 6 sits anywhere in the back history by reading the high 16 bits of each
     * used backStack entry; update uses it to decide whether to request theme music.
     */
    public final boolean isPauseMenuStacked()
    {
        for(int i = 0; i< stackSize;i++)
            if((backStack[i] >> 16) == 6)
                return true;
        return false;
    }

    /**
     * Handles back. Menus 6 and 12 and the main menu have fixed behaviour; other menus pop one
     * backStack entry and reopen that menu with its old selection, after applying the side
     * effects of leaving the language list or settings.
     */
    private void popAction()
    {
        // Leaving pause resumes audio, restarts theme music in sound mode 1 and closes all menus
        // instead of popping.
        if(menuId==6)
        {
            SoundManager.resume();
            if(GameEngine.soundMode == 1)
                GameEngine.playMusic(GameEngine.getTheme().music);

            changeMenu(-1, -1, true);
            return;
        }
        else if(menuId==12)
        {
            GameEngine.showMenu();
            return;
        }
        else if(menuId==0 && !GameEngine.isKeyPressed(64))
        {
            // On the main menu, back without key 64 highlights item 119 and animates into menu 7
            // rather than popping.
            for(int i = 0; i< items.length;i++)
                if(items[i]==119)
                    selectedIndex = i;
            queueAction(7);
            return;
        }

        if(stackSize <= 0)
            return;
        stackSize--;
        // Entry layout mirrors changeMenu's push: menu in the high half, selection in the low
        // half.
        action = (backStack[stackSize] >> 16);
        actionArg = (backStack[stackSize] & 0x0000FFFF);
        // Leaving the language list applies its highlighted row as the language index.
        if(menuId==23)
        {
            CharUtil.setLanguage(selectedIndex);
            GameEngine.saveLanguage();
        }
        // Leaving settings persists them. A new theme is loaded only when themeOption differs from
        // the value seen on entry and the return goes to menu 0 or 6; changeTheme gets true for
        // menu 0 and false for menu 6.
        if(menuId == 3)
        {
            GameEngine.saver.save();
            if(GameEngine.themeOption != themeOptionOnEntry && (action == 0 || action == 6))
            {
                // unload the images of the current theme before switching
                ThemeChooser t = GameEngine.themes[GameEngine.currentTheme];
                for(int i = 0 ;i < t.count ; i++)
                {
                    GameEngine.sprites[ t.indices[i]]  = null;
                }
                System.gc();

                if(action ==6)
                    GameEngine.changeTheme(false);
                else
                    GameEngine.changeTheme(true);
            }

            // Audio is enabled for every sound mode except 0.
            SoundManager.setSoundEnabled(GameEngine.soundMode != 0);
        }
        // Returning to the main menu first slides the panel up (state 3); update reopens menu 0
        // with actionArg once the panel is off screen. Other targets open at once without a push,
        // so the stack shrinks by one.
        if(action == 0)
        {
            setAnimState(3);
            return;
        }
        changeMenu(action,actionArg,false);
    }

    /**
     * Remembers the target menu and starts the button slide-out; update opens that menu only once
     * the button has left the screen.
     */
    private void queueAction(int actionId)
    {
        this.action = actionId;
        setAnimState(1);
    }

    /**
     * Opens a menu on its first row, recording the current menu for back.
     */
    final void pushMenu(int menuId)
    {
        changeMenu(menuId,-1,true);
    }

    /**
     * Switches the active menu. option restores a selection, or -1 for the first row, and push
     * decides whether the menu being left goes on the back stack. Items, scroll window, option
     * values and text box geometry are rebuilt here, and update(0) runs at the end.
     */
    final void changeMenu(int menuId, int option, boolean push)
    {
        GameEngine.resetInput();
        if(menuId == 6)
        {
            SoundManager.pause();
        }

        // Menus 0, 6 and 12 are roots whose opening discards the history. The push runs before
        // this.menuId is replaced, so it records the menu being left, e.g. leaving menu 2 on row 4
        // stores 0x00020004.
        if(menuId == 0 || menuId == 6 || menuId == 12)
            stackSize = 0;
        else if(push)
            backStack[stackSize++] = ((this.menuId << 16) | this.selectedIndex);

        // The snapshot is taken while the old menu or match is still current, so the pause menu
        // shows it behind the panel.
        if(menuId == 6)
            renderCache();

        // setAnimState(0) runs update(0) while this.menuId still holds the previous menu, after
        // input was reset above.
        setAnimState(0);
        this.menuId = menuId;
        if(this.menuId == -1)
        {
            stackSize = 0;
            return;
        }

        // The play list gains item 131 at its top only while a match is active or pending.
        if(menuId==1)
            if(!(GameEngine.isMatchInProgress() || GameEngine.savedGameType!=-1))
                menuItems[1]= new int[] {111,112};
            else
                menuItems[1]= new int[] {131,111,112};

        items = menuItems[menuId];
        selectedIndex = 0;
        scrollIndex = 0;
        // A restored selection is scrolled to be the last of three visible rows, e.g. option 5
        // gives scrollIndex 3 showing rows 3 to 5; menu 3 takes its page from savedScroll instead.
        if(option != -1)
        {
            selectedIndex = option;
            if(3 == menuId)
                scrollIndex=savedScroll;
            else if(selectedIndex >= 3)
                scrollIndex = (selectedIndex + 1) - 3;
        }

        itemCount= items.length;
        // Option values from an earlier visit are cleared; menu 3 reloads them in its row order:
        // soundMode, themeOption, defaultGameType, gameModeSetting, variantSetting,
        // spiderSuitSetting.
        for(int i = 0; i< optionValues.length;i++)
            optionValues[i] = 0;

        if(menuId == 3)
        {
            optionValues[0] = GameEngine.soundMode;
            optionValues[1] = GameEngine.themeOption;
            optionValues[2] = GameEngine.defaultGameType;
            optionValues[3] = GameEngine.gameModeSetting;
            optionValues[4] = GameEngine.variantSetting;
            optionValues[5] = GameEngine.spiderSuitSetting;

            // themeOptionOnEntry is taken only on push, so coming back from a settings sub-menu
            // keeps the theme value seen on first entry.
            if(push)
                themeOptionOnEntry = GameEngine.themeOption;
        }

        // selectedIndex comes straight from gameType here, so it has to be a valid row of the
        // twelve-item list.
        if(menuId == 5 && GameEngine.state == 4)//for in match controls
            selectedIndex = GameEngine.table.gameType;

        textScroll = 0;
        menuOpenTime = GameEngine.elapsed;
        canScrollUp = false;
        canScrollDown = false;
        textId = -1;

        // Help text box: 5 px margins left and right, and the height left after fixed margins,
        // panelHeight-95, e.g. 205 px of a 300 px panel.
        if(menuId == 14)
        {
            textOffsetX = 5;
            textOffsetY = 25;
            textWidth = panelWidth - (textOffsetX << 1);
            textHeight = panelHeight - (textOffsetY + 20) - 30 - 20;
        }
        // The controls text starts lower, below the header, leaving panelHeight-133, e.g. 167 px
        // of a 300 px panel.
        if(menuId == 5)//controls
        {
            textOffsetX = 5;
            textOffsetY = 65;
            textWidth = panelWidth - (textOffsetX << 1);
            textHeight = panelHeight - (textOffsetY + 30) - 8 - 30;
        }
        update(0);
    }

    /**
     * Advances the running transition by deltaMs, or when idle reads input for the active menu and
     * acts on it. No input is read during a transition; the method returns right after the
     * animation step. The back check at the end runs for every idle menu except the main menu.
     */
    final void update(int deltaMs)
    {
        // Theme music is requested on every call unless GameEngine.board shows menu 6 or 3 or has
        // menu 6 in its back history.
        if(GameEngine.board!=null && GameEngine.board.menuId!=6 && !GameEngine.board.isPauseMenuStacked() && GameEngine.board.menuId!=3)
            GameEngine.playMusic(GameEngine.getTheme().music);
        if(menuId == -1)
            return;

        if(animState != 0)
        {
            animTime += deltaMs;

            int h = GameEngine.sprites[10].height;
            Sprite buttonBg = GameEngine.sprites[9];
            switch(animState)
            {
            case 1:
                // slide the selected button off screen, then open the queued menu
                animDx = (itemDirections[selectedIndex].dx * animTime) >> 8;
                animDy = (itemDirections[selectedIndex].dy * animTime) >> 8;
                int i = selectedIndex;

                buttonX = itemPositions[i].dx;
                buttonY = itemPositions[i].dy;

                // Themes of kind 4 and 5 raise the tested position slightly.
                if( GameEngine.themes[GameEngine.currentTheme].kind==4 )
                    buttonY-=10;
                if( GameEngine.themes[GameEngine.currentTheme].kind==5 )
                    buttonY-=8;

                // Adds a fixed lead of extra/256 of the direction vector: 20 by default, 16 for
                // button 2 and 25 for button 4.
                if(i == selectedIndex){
                    int extra = 20;
                    if(i == 2)
                        extra = 16;
                    if(i == 4)
                        extra=25;
                    buttonX+= ((itemDirections[i].dx * extra) >> 8);
                    buttonY+=((itemDirections[i].dy * extra) >> 8);
                }

                buttonX += animDx;
                buttonY += animDy;

                // Once the button is fully past any screen edge, its offsets are saved for the
                // return slide, the backdrop is snapshotted, the queued menu opens with a push and
                // the panel starts dropping. setAnimState(2) has to follow changeMenu because
                // changeMenu sets state 0.
                if (buttonX + itemHalfWidths[selectedIndex] < 0 || buttonX >= GameEngine.SCRW || buttonY + buttonBg.height < 0 || buttonY >= GameEngine.SCRH)
                {
                    animStartX = animDx;
                    animStartY = animDy;

                    renderCache();
                    changeMenu(action, -1, true);
                    setAnimState(2);
                }

                return;
            // Panel falls at 2 px per ms from fully above the screen, e.g. h 300 and baseY 90
            // arrive after (300+90)/2 = 195 ms.
            case 2:
                scrollY = (-h + (animTime << 1));
                if(scrollY >= baseY)
                {
                    scrollY = baseY;
                    setAnimState(0);
                }

                return;
            // Panel rises at 2 px per ms until fully above the screen, then the stored menu opens
            // without a push and the slide-back begins; setAnimState(4) comes after changeMenu so
            // the saved offsets replace the zeros set by state 0.
            case 3:
                scrollY = (baseY - (animTime << 1));
                if(scrollY <= -h)
                {
                    scrollY = -h;
                    changeMenu(action, actionArg, false);
                    setAnimState(4);
                }

                return;
            // Each offset shrinks from its saved start by its own component of
            // itemDirections[selectedIndex] times elapsed ms over 256; a value that has crossed 0 is
            // set to 0, and once both are 0 the board returns to idle.
            case 4:
                if(animDx != 0)
                {
                    boolean neg = (animDx < 0);
                    int value = (animStartX - ((itemDirections[selectedIndex].dx * animTime) >> 8));

                    if (neg && value > 0 || ((animDx > 0) && (value < 0)))
                    {
                        value = 0;
                    }

                    animDx = value;
                }

                if(animDy != 0)
                {
                    boolean neg = (animDy < 0);
                    int value = (animStartY - ((itemDirections[selectedIndex].dy * animTime) >> 8));

                    if ((neg && (value > 0)) || ((animDy > 0) && (value < 0)))
                    {
                        value = 0;
                    }

                    animDy = value;
                }

                if(animDy == 0 && animDx == 0)
                {
                    setAnimState(0);
                }
                break;
            default:
                break;
            }

            return;
        }

        // scene advances only while idle, so it holds still during transitions.
        scene.advance(0, deltaMs);

        // moveNext and movePrev request a forward or backward step. Keys 4 and 8 drive menus 0, 16
        // and 5, keys 1 and 2 the other lists; menu 14 takes no stepping keys because
        // updateTextBox reads 1 and 2 for scrolling.
        boolean moveNext = false;
        boolean movePrev = false;

        if(menuId == 0)
        {
            movePrev = GameEngine.isKeyPressed(4);
            moveNext = GameEngine.isKeyPressed(8);
        }
        else if(menuId == 16 || menuId == 5)
        {
            movePrev = GameEngine.isKeyPressed(4);
            moveNext = GameEngine.isKeyPressed(8);
        }
        else if(menuId == 14)
        {
            //don't update keys for instruction text
        }
        else
        {
            movePrev = GameEngine.isKeyPressed(1);
            moveNext = GameEngine.isKeyPressed(2);
        }

        // Any stepping key on the main menu also plays sound 2.
        if(menuId == 0)
        {
            if(movePrev || moveNext)
            {
                GameEngine.playSound(2);
            }
        }
        // Settings rows are taller, so its window holds only two.
        int visibleItems = 3;
        if(menuId == 3)
        {
            visibleItems = 2;
        }
        // Stepping back from row 0 wraps to the last row and scrolls it to the bottom of the
        // window, e.g. 12 rows with 3 visible give scrollIndex 9.
        if(movePrev && menuItems[menuId].length != 0)
        {
            textScroll = 0;
            selectedIndex--;
            if(selectedIndex < 0)
            {
                selectedIndex = (menuItems[menuId].length - 1);
                if(menuItems[menuId].length > visibleItems)
                    scrollIndex = (menuItems[menuId].length - visibleItems);
            }
            else if(selectedIndex < scrollIndex)
                scrollIndex = selectedIndex;
        }
        // Stepping past the last row wraps to row 0 and the top; otherwise the window follows so
        // the new row is its last visible one.
        if(moveNext && menuItems[menuId].length != 0)
        {
            textScroll = 0;
            selectedIndex++;
            if(selectedIndex == menuItems[menuId].length)
            {
                selectedIndex = 0;
                scrollIndex = 0;
            }
            else if(selectedIndex >= scrollIndex + visibleItems)
                scrollIndex = (selectedIndex + 1) - visibleItems;
        }
        menuSwitch:
        switch(menuId)
        {
        // The label is centred in the lower strip; tapping it or key 16 activates the shown item.
        // Otherwise 160 px wide tap zones, 20 px clear of each side of the label, or swipes step
        // left or right.
        case 0:
            {
                Sprite f = GameEngine.sprites[8];
                GameEngine.selectFont(0, 2);
                CompactString s = GameEngine.getUpperText(items[selectedIndex]);
                int textW = CharUtil.measureText(s);
                int textH = GameEngine.getFontHeight(0) + (15);
                int textX = (GameEngine.SCRW - textW) >> 1;
                int textY = GameEngine.SCRH - (f.height >> 1) - (GameEngine.getFontHeight(0) >> 1);
                if(GameEngine.isTappedIn(textX, textY, textW, textH) || GameEngine.isKeyPressed(16))
                {
                    activateItem();
                    GameEngine.resetInput();
                }
                else
                {
                    int nx,px;
                    nx=((GameEngine.SCRW - textW) >> 1) -160;
                    px = (GameEngine.SCRW + textW) >> 1;
                    if((GameEngine.isTappedIn(nx - 20 , textY , 160,textH) || GameEngine.isSwipeLeft()) && itemCount != 0)
                    {
                        GameEngine.playSound(2);
                        selectPrevious();
                    }
                    if((GameEngine.isTappedIn(px + 20 , textY , 160,textH) || GameEngine.isSwipeRight()) && itemCount != 0)
                    {
                        GameEngine.playSound(2);
                        selectNext();
                    }
                }
                break;
            }
        // First argument is the offset of the first row below the title, second the row pitch,
        // both in px.
        case 6:
            updateList(35, 35);
            break;
        case 1:
            updateList(30, 35);
            break;
        case 4:
        case 2:
        case 15:
            updateList(30, 35);
            break;
        // Settings page: rows follow the same y steps as render's case 3, two per page, with arrow
        // zones above and below for paging.
        case 3:
            {
                GameEngine.selectFont(1, 0);
                int y = scrollY + (GameEngine.getFontHeight(0) << 1) + 6;
                // The up zone is a 48x40 box round the up arrow; it and swipe up act only when
                // more than two rows exist and the page isn't the first.
                if(itemCount > 2 && scrollIndex > 0 && (GameEngine.isTappedIn(((GameEngine.SCRW - 18) >> 1) - 15, y - GameEngine.getFontHeight(0) - 15, 48, 40) || GameEngine.isSwipeUp()) && itemCount != 0)
                    pageUp();
                for(int i = 0; i < itemCount; i++)
                {
                    if(i < scrollIndex || i >= scrollIndex + 2)
                        continue;

                    int id = items[i];
                    int labelId = id >> 16;
                    CharUtil.measureText(GameEngine.getText(labelId));
                    int rowY = y;
                    // A high half of 0 marks a plain entry, entries 3 and 29, handled like a list
                    // item. Activation breaks out of the whole switch, so no further rows or
                    // paging run, though the back check still does.
                    if(labelId == 0)
                    {
                        if(GameEngine.isTappedIn(0, rowY - 10, GameEngine.SCRW, 35))
                        {
                            selectedIndex = i;
                            activateItem();
                            GameEngine.resetInput();
                            break menuSwitch;
                        }
                        if(GameEngine.isKeyPressed(16))
                        {
                            activateItem();
                            GameEngine.resetInput();
                            break menuSwitch;
                        }
                        y += GameEngine.getFontHeight(1) + 35;
                    }
                    else
                    {
                        // Option rows: a press anywhere in the row selects it, and taps in 80x64
                        // boxes just left or right of the current value text step its value. The
                        // boxes follow that value's width; text 135 is measured by the theme title
                        // instead.
                        y += GameEngine.getFontHeight(1);
                        int rowX = originX + 5;
                        int rowW = panelWidth + 5;
                        boolean clickedLeft = false;
                        boolean clickedRight = false;
                        int rowH = 35 + GameEngine.getFontHeight(1);
                        if(GameEngine.isJustPressedIn(rowX, rowY - 10, rowW, rowH) || GameEngine.isTappedIn(rowX, rowY - 10, rowW, rowH))
                        {
                            selectedIndex = i;
                            int optionId = id & 0xFFFF;
                            int opt = optionValues[i];
                            int optionValue = menuItems[optionId][opt];
                            int textW;
                            if(optionValue == 135)
                                textW = CharUtil.measureText(GameEngine.themes[opt].themeName);
                            else
                                textW = CharUtil.measureText(GameEngine.getText(optionValue));
                            if(GameEngine.isTappedIn((GameEngine.SCRW + textW) >> 1, y - 10, 80, 64))
                                clickedRight = true;
                            if(GameEngine.isTappedIn(((GameEngine.SCRW - textW) >> 1) - 80, y - 10, 80, 64))
                                clickedLeft = true;
                        }
                        int swipeY = y - GameEngine.getFontHeight(1);
                        int swipeH = 35 + GameEngine.getFontHeight(1);
                        // Swipes starting inside the row, or keys 8 and 4, also step.
                        // scrollOptionValue changes the selected row, not necessarily row i, so a
                        // key press steps the highlighted row.
                        if(GameEngine.isSwipeRight() && GameEngine.wasPressedIn(0, swipeY - 10, GameEngine.SCRW, swipeH) || GameEngine.isKeyPressed(8))
                        {
                            GameEngine.resetInput();
                            clickedRight = true;
                        }
                        if(GameEngine.isSwipeLeft() && GameEngine.wasPressedIn(0, swipeY - 10, GameEngine.SCRW, swipeH) || GameEngine.isKeyPressed(4))
                        {
                            GameEngine.resetInput();
                            clickedLeft = true;
                        }
                        scrollOptionValue(clickedLeft, clickedRight);
                        y += 35;
                    }
                }
                // The down zone lies below the last drawn row, so y must already have passed
                // through every visible row.
                if(itemCount > 2 && scrollIndex < itemCount - 2 && (GameEngine.isTappedIn((GameEngine.SCRW - 80) >> 1, y - 10, 80, 64) || GameEngine.isSwipeDown()) && itemCount != 0)
                    pageDown();
                break;
            }
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
            {
                // The question is wrapped to the panel width less 10 px on each side; its line
                // count, element 0 of the result, moves the yes/no list down 8 px per line, e.g. 3
                // lines give offset 54.
                short lines = 0;

                GameEngine.selectFont(1, 0);
                switch(menuId)
                {
                case 7:
                    lines = CharUtil.wrapText(GameEngine.getText(158), null, panelWidth - (10 + 10), (short)(10))[0];
                    break;
                case 8:
                    lines = CharUtil.wrapText(GameEngine.getText(159), null, panelWidth - (10 + 10), (short)(10))[0];
                    break;
                case 9:
                    lines = CharUtil.wrapText(GameEngine.getText(161), null, panelWidth - (10 + 10), (short)(10))[0];
                    break;
                case 13:
                    lines = CharUtil.wrapText(GameEngine.getText(165), null, panelWidth - (10 + 10), (short)(10))[0];
                    break;
                case 10:
                    lines = CharUtil.wrapText(GameEngine.getText(162), null, panelWidth - (10 + 10), (short)(10))[0];
                    break;
                case 11:
                    lines = CharUtil.wrapText(GameEngine.getText(163), null, panelWidth - (10 + 10), (short)(10))[0];
                    break;
                case 12:
                    lines = CharUtil.wrapText(GameEngine.getText(164), null, panelWidth - (10 + 10), (short)(10))[0];
                    break;
                default:
                    break;
                }

                updateList(30 + (lines << 3), 20);
                break;
            }
        case 16:
            updateHeader();
            break;
        // Left and right pick among the twelve entries; the help text shown depends on the
        // highlighted item id.
        case 5:
            updateHeader();
            if(items[selectedIndex] == 6)
                updateTextBox(169);
            else if(items[selectedIndex] == 8 || items[selectedIndex] == 14 || items[selectedIndex] == 11)
                updateTextBox(170);
            else if(items[selectedIndex] == 16)
                updateTextBox(171);
            else
                updateTextBox(168);
            break;
        case 14:
            updateTextBox(167);
            break;
        default:
            break;
        }

        // Back comes from key 64, the platform flag, or a tap or hold in the bottom-right corner.
        if(menuId != 0 && (GameEngine.isKeyPressed(64) || GameCanvas.isBackKeyPressed() || GameEngine.isRightSoftTapped() || GameEngine.isRightSoftHeld()))
            popAction();
    }

    /**
     * Jumps to the row just above the window and scrolls it to the top, e.g. scrollIndex 4 selects
     * row 3 and scrolls to 3; from the first page it wraps to the last row, as stepping back from
     * row 0 does.
     */
    private void pageUp()
    {
        int visibleItems = 3;
        if(menuId == 3)
            visibleItems = 2;

        textScroll = 0;
        selectedIndex = (scrollIndex - 1);
        if(selectedIndex < 0)
        {
            selectedIndex = (menuItems[menuId].length - 1);
            if(menuItems[menuId].length > visibleItems)
                scrollIndex = (menuItems[menuId].length - visibleItems);
            return;
        }
        else if(selectedIndex < scrollIndex)
        {
            scrollIndex = selectedIndex;
        }
    }

    /**
     * Jumps to the row just below the window and makes it the last visible one, e.g. 5 rows, 3
     * visible and scrollIndex 0 select row 3 with scrollIndex 1; reaching itemCount wraps to the
     * top.
     */
    private void pageDown()
    {
        int visibleItems = 3;
        if(menuId == 3)
            visibleItems = 2;

        textScroll = 0;
        selectedIndex = (scrollIndex + visibleItems);
        if(selectedIndex == itemCount)
        {
            selectedIndex = 0;
            scrollIndex = 0;
            return;
        }
        else if(selectedIndex >= scrollIndex + visibleItems)
            scrollIndex = (selectedIndex + 1) - visibleItems;
    }

    /**
     * Same stepping as update's key handling, bounded by itemCount; used by taps and swipes on
     * menus 0, 5 and 16.
     */
    private void selectPrevious()
    {
        int visibleItems = 3;
        if(menuId == 3)
            visibleItems = 2;

        textScroll = 0;
        selectedIndex--;
        if(selectedIndex < 0)
        {
            selectedIndex = (itemCount - 1);
            if(itemCount > visibleItems)
                scrollIndex = (itemCount - visibleItems);
            return;
        }
        else if(selectedIndex < scrollIndex)
        {
            scrollIndex = selectedIndex;
        }
    }

    /**
     * Forward counterpart of selectPrevious, wrapping to row 0 after the last row.
     */
    private void selectNext()
    {
        int visibleItems = 3;
        if(menuId == 3)
            visibleItems = 2;

        textScroll = 0;
        selectedIndex++;
        if(selectedIndex == itemCount)
        {
            selectedIndex = 0;
            scrollIndex = 0;
            return;
        }
        else if(selectedIndex >= scrollIndex + visibleItems)
            scrollIndex = (selectedIndex + 1) - visibleItems;
    }

    /**
     * Runs the highlighted item. Menu-specific cases come first; menu 3 only records its page, and
     * every other menu falls through to a switch on the item id, which opens sub-menus by push, or
     * from the main menu by queueAction so the button animates out.
     */
    private void activateItem()
    {
        switch(menuId)
        {
        case 7:
            if(items[selectedIndex]==144)
                GameEngine.exitGame();
            else
                popAction();
            return;
        case 8:
            if(items[selectedIndex]==144)
            {
                GameEngine.saver.save();
                GameEngine.showMenu(true);
            }
            else
                popAction();
            return;
        // Menus 9 and 10 start the match stored by confirmAction; menu 10 resumes audio first.
        case 9:
            if(items[selectedIndex]==144)
                GameEngine.startMatch(pendingGameType, pendingTutorial);
            else
                popAction();
            return;
        case 10:
            if(items[selectedIndex]==144)
            {
                SoundManager.resume();
                GameEngine.startMatch(pendingGameType, pendingTutorial);
            }
            else
                popAction();
            return;
        case 12:
        case 11:
            if(items[selectedIndex]==144)
            {
                SoundManager.resume();
                GameEngine.startMatch(GameEngine.table.gameType, false);
            }
            else
                popAction();
            return;
        // Menu 13 goes back whether or not the scores were reset.
        case 13:
            if(items[selectedIndex]==144)
            {
                GameEngine.resetStats();
            }
            popAction();
            return;
        // Item ids 5 to 16 become match index id-5; menu 15 passes true as the tutorial flag, menu 2
        // false.
        case 2:
            confirmAction(items[selectedIndex] - 5, false);
            return;
        case 15:
            confirmAction(items[selectedIndex] - 5, true);
            return;
        // Settings falls through to open a plain entry, remembering its page so the later return
        // can restore it.
        case 3:
            savedScroll = scrollIndex;
            break;
        case 23:
            popAction();
            return;
        default:
            break;
        }

        switch(items[selectedIndex])
        {
        case 111:
            confirmAction(GameEngine.defaultGameType, false);
            break;
        case 112:
            changeMenu(2,-1,true);
            break;
        case 115:
            if(menuId==0)
                queueAction(3);
            else
                changeMenu(3,-1,true);
            break;
        case 3:
            changeMenu(23,-1,true);
            break;
        case 29:
            changeMenu(13,-1,true);
            break;
        case 117:
            if(menuId==0)
                queueAction(4);
            else
                changeMenu(4,-1,true);
            break;
        case 116:
            queueAction(16);
            break;
        case 119:
            if(menuId==0)
                queueAction(7);
            else
                changeMenu(7,-1,true);
            break;
        case 110:
            queueAction(1);
            break;
        case 118:
            changeMenu(14,-1,true);
            break;
        case 122:
            changeMenu(5,-1,true);
            break;
        case 172:
            if(GameCanvas.checkMoreGamesOnce())
                GameCanvas.initMoreGames();
            break;
        // Outside GameEngine.state 3 this goes straight to confirmAction with the current match's
        // gameType.
        case 120:
            if(GameEngine.state == 3)
            {
                changeMenu(15,-1,true);
            }
            else
            {
                confirmAction(GameEngine.table.gameType, true);
            }
            break;
        // Resume closes all menus: from list 1 it enters state 4 or resumes the match, from menu 6
        // it restores audio and music.
        case 131:
            if(menuId==1)
            {
                if(GameEngine.isMatchInProgress())
                    GameEngine.setState(4);
                else
                    GameEngine.resumeMatch();
            }
            else if(menuId==6)
            {
                SoundManager.resume();

                if(GameEngine.soundMode == 1)
                    GameEngine.playMusic(GameEngine.getTheme().music);
            }
            changeMenu(-1,-1,true);
            break;
        case 137:
            changeMenu(11,-1,true);
            break;
        case 142:
            changeMenu(8,-1,true);
            break;
        default:
            break;
        }
    }

    /**
     * Draws the active menu. The main menu has its own full-screen art; every other menu draws the
     * snapshot, the framed panel at scrollY and its title, then its own content. Most hit tests
     * here only pick a pressed style, but the language list also acts on taps here since update
     * has no case for it.
     */
    final void render()
    {
        if(menuId == -1)
            return;

        if(menuId == 0)
        {
            Sprite menuBottom=GameEngine.sprites[8];
            Sprite menuTop=GameEngine.sprites[7];
            // Theme index 4 uses background image 15 instead of 5.
            if(GameEngine.currentTheme==4)
                GameEngine.sprites[15].draw();
            else
                GameEngine.sprites[5].draw();
            // Top and bottom art are centred horizontally and pinned to the screen's top and
            // bottom edges.
            menuTop.drawFrame(0,0,menuTop.width,menuTop.height,  (GameEngine.SCRW - menuTop.width) >> 1,0, 0);
            menuBottom.drawFrame(0,0,menuBottom.width,menuBottom.height,  (GameEngine.SCRW - menuBottom.width) >> 1,GameEngine.SCRH-menuBottom.height, 0);

            Sprite menuCards=GameEngine.sprites[9];
            // Anchor 33 is HCENTER|BOTTOM, so the bottom centre sits at half the screen plus half
            // the image height, which centres the image vertically.
            GameEngine.graphics.drawImage(menuCards.image,GameEngine.SCRW>>1, ((GameEngine.SCRH+menuCards.image.getHeight())>>1), 33);
            int centerY=GameEngine.SCRH - (menuBottom.height >> 1) - (14);
            int textW = CharUtil.measureText(GameEngine.getText(items[selectedIndex]));
            int textH = GameEngine.getFontHeight(0);
            int textX = (GameEngine.SCRW - textW) >> 1;
            int textY = GameEngine.SCRH - (menuBottom.height >> 1) - (GameEngine.getFontHeight(0) >> 1);
            // Outlined style 3 while the pointer is down on the label, style 2 otherwise.
            if(GameEngine.isPointerDownIn(textX, textY, textW,textH))
            {
                drawOutlined(GameEngine.getUpperText(items[selectedIndex]), (GameEngine.SCRW >> 1), centerY, 64, 0, 3);
            }
            else
            {
                drawOutlined(GameEngine.getUpperText(items[selectedIndex]), (GameEngine.SCRW >> 1), centerY, 64, 0, 2);
            }
            // Arrows sit 36 px left of and 25 px right of the label's drawn extent, read from
            // GameEngine.lastTextLeft and lastTextRight right after drawOutlined.
            int leftX   = GameEngine.lastTextLeft-16- 20;
            int rightX = GameEngine.lastTextRight+5+20;

            GameEngine.drawArrow(leftX,    GameEngine.SCRH - (menuBottom.height >> 1)-12,  2);
            GameEngine.drawArrow(rightX,   GameEngine.SCRH - (menuBottom.height >> 1)-12, 0);

            return;
        }

        // Anchor 20 is TOP|LEFT, so the snapshot fills the screen from the origin.
        GameEngine.graphics.drawImage(cacheImage,0,0,20);

        int titleId, frameIndex;
        // The low half picks the panel frame by its offset in the strip, e.g. frame 3 starts at
        // 3*panelWidth.
        frameIndex = (menuPanels[menuId] & 0x0000FFFF);
        GameEngine.sprites[10].drawFrame(frameIndex * panelWidth, 0, panelWidth, panelHeight, originX, scrollY, 0);
        if(menuPanels[menuId] != -1)
        {
            titleId = (menuPanels[menuId] >> 16);
            // Bit 0 of the frame number picks the title style: odd frames style 0, even frames
            // style 1.
            if(((menuPanels[menuId] & 0xFFFF) & 1) == 1)
                GameEngine.selectFont(0, 0);
            else
                GameEngine.selectFont(0, 1);

            // The title is drawn at the panel's top-left and again through drawUpsideDownText near
            // its bottom-right corner.
            GameEngine.drawTextId(titleId, originX + 7, scrollY + 4, 0);
            GameEngine.drawUpsideDownText(GameEngine.getText(titleId), ((originX + panelWidth) - 4), ((scrollY + panelHeight) - 28), 0);
        }

        switch(menuId)
        {
        // Language list: one row per GameEngine.languageCount; a tap selects and activates the row,
        // which pops back so popAction applies the language.
        case 23:
            {
                GameEngine.selectFont(1, 1);
                int y1= scrollY+ (GameEngine.getFontHeight(0) << 1);

                CompactString[] languages=new CompactString[GameEngine.languageCount];
                for(int i=0;i<GameEngine.languageCount;i++)
                    languages[i]=CharUtil.getLocalized(i,0,null);

                int h=GameEngine.getFontHeight(0);
                // Hit rows start padding px below y1: half of font 0's height less font 1's
                // height.
                int padding=(GameEngine.getFontHeight(0) >>1)-GameEngine.getFontHeight(1);
                for(int i=0;i<GameEngine.languageCount;i++)
                {
                    GameEngine.selectFont(1, 0);
                    CompactString language = languages[i];
                    if(GameEngine.isPointerDownIn(0, y1 + padding, GameEngine.SCRW, h))
                        drawOutlined(language, GameEngine.SCRW >> 1, y1, 64, 1, 1);
                    else if(i == selectedIndex)
                        drawOutlined(language, GameEngine.SCRW >> 1, y1, 64, 1, 1);
                    else
                        drawOutlined(language, GameEngine.SCRW >> 1, y1, 64, 1, 0);
                    if(GameEngine.isTappedIn(0, y1 + padding, GameEngine.SCRW, h))
                    {
                        selectedIndex = i;
                        activateItem();
                        GameEngine.resetInput();
                    }
                    y1 += h;
                }
                break;
            }
        // Settings page draw; y steps, row window and arrow boxes match update's case 3, which
        // hit-tests against this layout.
        case 3:
            {
                GameEngine.selectFont(1, 0);
                int gy = scrollY + (GameEngine.getFontHeight(0) << 1);

                gy += 6;

                if(itemCount > 2)
                {
                    if(scrollIndex > 0)
                    {
                        int ox = (GameEngine.SCRW - 18) >> 1;
                        int oy = gy - GameEngine.getFontHeight(0);

                        if(GameEngine.isPointerDownIn(ox - 15 , oy - 15 , 48,40))
                            GameEngine.drawToggle(ox, oy, 1, 0);
                        else
                            GameEngine.drawToggle(ox, oy, 0, 0);
                    }
                }

                for(int i = 0; i < menuItems[menuId].length; i++)
                {
                    if(i < scrollIndex || i >= scrollIndex + 2)
                        continue;

                    GameEngine.selectFont(1, 0);

                    int id = items[i];

                    int labelId = id >> 16;

                    CharUtil.measureText(GameEngine.getText(labelId));

                    // Plain entries draw as one centred link; option rows draw their label, then
                    // the current value with arrows, in style 1 when selected.
                    if(labelId == 0)
                    {
                        if(GameEngine.isPointerDownIn(0 , gy - 10, GameEngine.SCRW , 35))
                            drawItemText(id, GameEngine.SCRW >> 1, gy, 64, 0, 3);
                        else if(i == selectedIndex)
                            drawItemText(id, GameEngine.SCRW >> 1, gy, 64, 0, 1);
                        else
                            drawItemText(id, GameEngine.SCRW >> 1, gy, 64, 0, 0);

                        gy += GameEngine.getFontHeight(1) + 35;
                    }
                    else
                    {
                        GameEngine.drawTextId(labelId, GameEngine.SCRW >> 1, gy, 64);

                        gy += GameEngine.getFontHeight(1);

                        int optionId = id & 0xFFFF;
                        int opt = optionValues[i];
                        int optionValue = menuItems[optionId][opt];
                        if(selectedIndex == i)//highlight selected item
                            GameEngine.selectFont(1, 1);
                        int textW;
                        // Text id 135 in an option list stands for the name of the theme at the
                        // chosen index, taken from GameEngine.themes.
                        if(optionValue == 135)
                        {
                            textW = CharUtil.measureText(GameEngine.themes[opt].displayName());
                            GameEngine.drawText(GameEngine.themes[opt].displayName(), GameEngine.SCRW >> 1, gy + 5, 64);
                        }
                        else
                        {
                            textW = CharUtil.measureText(GameEngine.getText(optionValue));
                            GameEngine.drawTextId(optionValue, GameEngine.SCRW >> 1, gy + 5, 64);
                        }

                        boolean clickedRight = false;
                        boolean clickedLeft = false;
                        int box = gy;
                        if(GameEngine.isPointerDownIn((GameEngine.SCRW + textW) >> 1, box - 10, 80, 64))
                        {
                            clickedRight = true;
                        }

                        if(GameEngine.isPointerDownIn(((GameEngine.SCRW - textW) >> 1) - 80 + 2, box - 10, 80, 64))
                        {
                            clickedLeft = true;
                        }

                        // Arrows hug the value text using the extent left by the draw just above.
                        GameEngine.drawArrow(GameEngine.lastTextLeft - 12, gy + 4, 2);
                        GameEngine.drawArrow(GameEngine.lastTextRight + 2, gy + 4, 0);

                        gy += 35;
                    }
                }

                if(itemCount > 2)
                {
                    if(scrollIndex < itemCount - 2)
                    {
                        if(GameEngine.isPointerDownIn((GameEngine.SCRW - 80) >> 1, gy - 10, 80, 64))
                            GameEngine.drawToggle((GameEngine.SCRW >> 1) - 8, gy, 1, 1);
                        else
                            GameEngine.drawToggle((GameEngine.SCRW >> 1) - 8, gy, 0, 1);
                    }
                }

                break;
            }
        case 1://play
            drawSubList(30, 35);
            break;
        case 2:
        case 15:
            drawSubList(25, 35);
            break;
        // Stats view: the header's arrows pick an entry, and its best time and win count come from
        // GameEngine.bestTimes and GameEngine.winCounts at selectedIndex.
        case 16:
            {
                drawHeader();

                int y = scrollY + (GameEngine.getFontHeight(0) << 1) + 8;

                y += 40 + 8;

                GameEngine.selectFont(1, 0);

                GameEngine.drawText(GameEngine.getUpperText(27), originX + 5, y, 0);
                GameEngine.drawText(new CompactString(GameEngine.formatDuration(GameEngine.bestTimes[selectedIndex])), originX + panelWidth - 5, y, 32);

                y += GameEngine.getFontHeight(0);

                GameEngine.drawText(GameEngine.getUpperText(28), originX + 5, y, 0);
                GameEngine.drawText(new CompactString(Integer.toString(GameEngine.winCounts[selectedIndex])), originX + panelWidth - 5, y, 32);

                break;
            }
        case 4:
            drawSubList(30, 35);
            break;
        case 5:
            drawHeader();
            drawTextPanel();
            break;
        case 6:
            drawSubList(35, 35);
            break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
            //yes no buttons
            switch(menuId)
            {
            // Question text per confirmation menu; the ids match those update wraps to compute the
            // line count.
            case 7:
                textId = 158;
                break;
            case 8:
                textId = 159;
                break;
            case 9:
                textId = 161;
                break;
            case 11:
                textId = 163;
                break;
            case 13:
                textId = 165;
                break;
            case 10:
                textId = 162;
                break;
            case 12:
                textId = 164;
                break;
            default:
                break;
            }

            GameEngine.selectFont(1, 0);

            // drawWrappedText returns the line count, giving the list offset at 8 px per line as
            // in update.
            drawSubList(30 + (GameEngine.drawWrappedText(GameEngine.getText(textId), null, 0, originX + 10, scrollY + 50, panelWidth - 20, panelHeight, 64) << 3), 20);
            break;
        case 14:
            drawTextPanel();
            break;
        default:
            break;
        }

        // The close button shows only while idle and there is history to go back to, or on the
        // pause menu.
        if(animState == 0 && (stackSize > 0 || menuId == 6))
            GameEngine.drawMenuIcon();
    }

    /**
     * Pages the header title of menus 5 and 16 with 160x64 tap boxes beside it or swipes; the
     * boxes use the width of text selectedIndex+5, the same text drawHeader shows.
     */
    private void updateHeader()
    {
        GameEngine.selectFont(0, 1);
        int textW = CharUtil.measureText(GameEngine.getText(selectedIndex + 5));
        int leftX = ((GameEngine.SCRW - textW) >> 1) - 160;
        int rightX = (GameEngine.SCRW + textW) >> 1;
        int selectedboxH = 64;
        int boxY = scrollY + (GameEngine.getFontHeight(0) << 1);
        boxY -= 10;

        if((GameEngine.isTappedIn(leftX , boxY, 160, selectedboxH) || GameEngine.isSwipeLeft()) && itemCount != 0)
            selectPrevious();
        if((GameEngine.isTappedIn(rightX , boxY , 160, selectedboxH) || GameEngine.isSwipeRight()) && itemCount != 0)
            selectNext();
    }

    /**
     * Draws the title for the highlighted entry, text id selectedIndex+5, centred two large-font
     * lines below the panel top, with arrows at its drawn extent.
     */
    private void drawHeader()
    {
        GameEngine.selectFont(0, 0);

        GameEngine.drawTextId(selectedIndex + 5, GameEngine.SCRW >> 1, scrollY + (GameEngine.getFontHeight(0) << 1), 64);

        int leftArrowX  = GameEngine.lastTextLeft-16;
        int rightArrowX = GameEngine.lastTextRight+5;
        int textW = CharUtil.measureText(GameEngine.getText(selectedIndex + 5));
        int boxY = scrollY + (GameEngine.getFontHeight(0) << 1);
        boxY -= 10;
        GameEngine.isPointerDownIn(((GameEngine.SCRW - textW) >> 1) - 160, boxY, 160, 64);
        GameEngine.drawArrow(leftArrowX, scrollY + (GameEngine.getFontHeight(0) << 1) + 3, 2);
        GameEngine.isPointerDownIn((GameEngine.SCRW + textW) >> 1, boxY, 160, 64);
        GameEngine.drawArrow(rightArrowX, scrollY + (GameEngine.getFontHeight(0) << 1) + 3, 0);
    }

    /**
     * Draws the help text from line textScroll inside the box set by changeMenu, with arrow
     * buttons when updateTextBox flagged more text above or below, pressed while the pointer is on
     * them.
     */
    private void drawTextPanel()
    {
        int x = originX + textOffsetX;
        int y = scrollY + textOffsetY + 20;
        GameEngine.selectFont(1, 0);
        GameEngine.drawWrappedText(GameEngine.getText(textId), null, textScroll, x, y, textWidth, textHeight, 64);
        int arrowY = y + textHeight - 6;
        if(canScrollUp)
        {
            if(GameEngine.isPointerDownIn((GameEngine.SCRW >> 1) - 64 - 4, arrowY - 10, 80, 64))
                GameEngine.drawToggle((GameEngine.SCRW >> 1) - 4 - 18, y + textHeight - 4, 1, 0);
            else
                GameEngine.drawToggle((GameEngine.SCRW >> 1) - 4 - 18, y + textHeight - 4, 0, 0);
        }
        if(canScrollDown)
        {
            if(GameEngine.isPointerDownIn((GameEngine.SCRW >> 1) + 4, arrowY - 10, 80, 64))
            {
                GameEngine.drawToggle((GameEngine.SCRW >> 1) + 4, y + textHeight - 4, 1, 1);
                return;
            }
            GameEngine.drawToggle((GameEngine.SCRW >> 1) + 4, y + textHeight - 4, 0, 1);
        }
    }

    /**
     * Handles input for a centred list of up to three visible rows. Each hit box is the text width
     * plus 20 px wide by the row pitch; a two-item list gets boxes 40 px wider and 10 px taller
     * plus half a pitch of spacing. Taps activate a row and arrow zones or swipes page when more
     * than three items exist.
     */
    private void updateList(int offset, int spacing)
    {
        int y = scrollY + GameEngine.getFontHeight(0) + 3 + offset;
        if(itemCount == 2)
            y += spacing >> 1;
        if(itemCount > 3 && scrollIndex > 0 && (GameEngine.isTappedIn((GameEngine.SCRW - 80) >> 1, y - GameEngine.getFontHeight(0) - 10 - 10, 80, 32) || GameEngine.isSwipeUp()) && itemCount != 0)
            pageUp();
        for(int i = 0; i < itemCount; i++)
        {
            if(i < scrollIndex || i >= scrollIndex + 3)
                continue;

            int id = items[i];
            int boxW = CharUtil.measureText(GameEngine.getText(id)) + 20;
            int boxH = spacing;
            if(itemCount == 2)
            {
                boxW += 40;
                boxH += 10;
            }
            if(GameEngine.isTappedIn((GameEngine.SCRW - boxW) >> 1, y - 10, boxW, boxH))
            {
                selectedIndex = i;
                activateItem();
                GameEngine.resetInput();
                return;
            }
            // Checked inside the loop, so it fires while handling the first visible row and
            // activates selectedIndex rather than row i.
            if(GameEngine.isKeyPressed(16))
            {
                activateItem();
                GameEngine.resetInput();
                return;
            }
            y += spacing;
            if(itemCount == 2)
                y += spacing >> 1;
        }
        if(itemCount > 3 && scrollIndex < itemCount - 3 && (GameEngine.isTappedIn((GameEngine.SCRW - 80) >> 1, y - 10, 80, 64) || GameEngine.isSwipeDown()) && itemCount != 0)
            pageDown();
    }

    /**
     * Called from update and draws nothing: it records which text the panel shows, works out
     * whether it can scroll, and applies scroll input.
     */
    private void updateTextBox(final int textId)
    {
        this.textId=textId;
        GameEngine.selectFont(1, 0);
        short[] lines = CharUtil.wrapText(GameEngine.getText(textId), null, textWidth, (short)10);
        // Whole lines that fit, e.g. a 205 px box and a 20 px font give 10; scrolling down stays
        // allowed while textScroll+10 is below the wrapped line count.
        int visibleLines = textHeight / GameEngine.getFontHeight(1);

        canScrollUp = false;
        canScrollDown = false;

        if(textScroll > 0)
            canScrollUp = true;

        if(textScroll + visibleLines < lines[0])
            canScrollDown = true;

        int y = scrollY + textOffsetY + 20;

        y += textHeight - 6;

        if(canScrollUp)
        {
            // A tap or key press scrolls one line; holding the key repeats on every call once 200
            // ticks have passed since the menu opened.
            if(GameEngine.isTappedIn((GameEngine.SCRW >> 1) - 64 - 4, y - 10, 80, 64) || GameEngine.isKeyPressed(1) || GameEngine.isKeyDown(1) && GameEngine.elapsed - menuOpenTime >= 200)
            {
                textScroll--;
                if(textScroll < 0)
                    textScroll = 0;
            }

            // A swipe moves up two lines when it can, never below 0, e.g. 3 becomes 1 and 1
            // becomes 0.
            if(GameEngine.isSwipeUp())
            {
                textScroll--;
                if(textScroll > 0)
                    textScroll--;
                if(textScroll < 0)
                    textScroll = 0;
            }
        }

        if(canScrollDown)
        {
            if(GameEngine.isTappedIn((GameEngine.SCRW >> 1) + 4, y - 10, 80, 64) || GameEngine.isKeyPressed(2) || GameEngine.isKeyDown(2) && GameEngine.elapsed - menuOpenTime >= 200)
                textScroll++;

            // A swipe moves down one line, and a second one if more text still lies below.
            if(GameEngine.isSwipeDown())
            {
                textScroll++;
                if(textScroll + visibleLines < lines[0])
                    textScroll++;
            }
        }
    }

    /**
     * Starts match gameType at once when no match is active or pending; otherwise stores it and
     * asks first, on menu 9 when tutorial is false and 10 when true, where activateItem starts the
     * stored match on confirm.
     */
    private void confirmAction(int gameType, boolean tutorial)
    {
        pendingGameType = gameType;
        pendingTutorial = tutorial;
        if(!(GameEngine.isMatchInProgress() || GameEngine.savedGameType!=-1))
        {
            GameEngine.startMatch(gameType, tutorial);
            return;
        }

        if(!tutorial)
            changeMenu(9, -1,true);
        else
            changeMenu(10,-1,true);
    }

    /**
     * Draws text id with drawOutlined in font 0 and the given style flag.
     */
    private void drawItemText(int id, int x, int y, int unusedAnchor, int unusedFontType, int color)
    {
        drawOutlined(GameEngine.getText(id), x, y, 64, 0, color);
    }

    /**
     * Style 3 first draws eight copies offset by one pixel in style 0, leaving a one-pixel border
     * round the final centred copy; other styles draw one copy. fontType is the font type
     * handed to selectFont.
     */
    private static void drawOutlined(CompactString text, int x, int y, int anchor, int fontType, int color)
    {
        if(color == 3)
        {
            GameEngine.selectFont(fontType, 0);

            GameEngine.drawText(text, x - 1, y, anchor);
            GameEngine.drawText(text, x, y - 1, anchor);
            GameEngine.drawText(text, x + 1, y, anchor);
            GameEngine.drawText(text, x, y + 1, anchor);

            GameEngine.drawText(text, x + 1, y + 1, anchor);
            GameEngine.drawText(text, x - 1, y + 1, anchor);
            GameEngine.drawText(text, x + 1, y - 1, anchor);
            GameEngine.drawText(text, x - 1, y - 1, anchor);
        }

        GameEngine.selectFont(fontType, color);
        GameEngine.drawText(text, x, y, anchor);
    }

    /**
     * Draws the list updateList reads: same starting y, window of three rows and arrow boxes, with
     * the highlighted row in style 1 and a pressed row in style 3.
     */
    private void drawSubList(int offset, int spacing)
    {
        int y = scrollY + GameEngine.getFontHeight(0) + 3 + offset;
        if(menuItems[menuId].length == 2)
            y += spacing >> 1;

        if(menuItems[menuId].length > 3 && scrollIndex > 0)
        {
            if(GameEngine.isPointerDownIn((GameEngine.SCRW - 80) >> 1, y - GameEngine.getFontHeight(0) - 10, 80, 32))
                GameEngine.drawToggle((GameEngine.SCRW >> 1) - 8, y - GameEngine.getFontHeight(0), 1, 0);
            else
                GameEngine.drawToggle((GameEngine.SCRW >> 1) - 8, y - GameEngine.getFontHeight(0), 0, 0);
        }
        for(int i = 0; i < menuItems[menuId].length; i++)
        {
            if(i < scrollIndex || i >= scrollIndex + 3)
                continue;

            int id = items[i];
            int w1 = CharUtil.measureText(GameEngine.getText(id));
            int h = spacing;
            if(menuItems[menuId].length == 2)
            {
                w1 += 60;
                h += 10;
            }
            if(GameEngine.isPointerDownIn((GameEngine.SCRW - w1) >> 1, y - 10, w1, h))
                drawItemText(id, GameEngine.SCRW >> 1, y, 64, 0, 3);
            else if(i == selectedIndex)
                drawItemText(id, GameEngine.SCRW >> 1, y, 64, 0, 1);
            else
                drawItemText(id, GameEngine.SCRW >> 1, y, 64, 0, 0);

            y += spacing;

            if(menuItems[menuId].length == 2)
                y += spacing >> 1;
        }

        if(menuItems[menuId].length > 3 && scrollIndex < menuItems[menuId].length - 3)
        {
            if(GameEngine.isPointerDownIn((GameEngine.SCRW - 80) >> 1, y - 10, 80, 64))
            {
                GameEngine.drawToggle((GameEngine.SCRW >> 1) - 8, y, 1, 1);
                return;
            }
            GameEngine.drawToggle((GameEngine.SCRW >> 1) - 8, y, 0, 1);
        }
    }

    /**
     * Steps the selected settings row's value left or right with wrap-around, then writes it to
     * the matching GameEngine setting. The row's low 16 bits name its option list, whose length
     * bounds the index.
     */
    private final void scrollOptionValue(boolean clickedLeft, boolean clickedRight)
    {
        int optionCount = 0;
        try
        {
            optionCount = menuItems[items[selectedIndex] & 0xffff].length;
        }
        catch(Exception ex)
        {
            // For entries 29 and 173 a failed lookup returns quietly; any other failure is logged
            // and continues with length 0.
            if(items[selectedIndex] == 29||items[selectedIndex]==173)
                return;
            System.out.println("************************");
            System.out.println("Unhandled Exception in UpdateSubMenu");
        }

        boolean performAction = false;
        if(clickedLeft)
        {
            // Left from index 0 wraps to the last value, e.g. 0 becomes 2 in a three-value list.
            optionValues[selectedIndex]--;
            if(optionValues[selectedIndex] < 0)
            {
                optionValues[selectedIndex] = optionCount - 1;
            }

            performAction = true;
        }

        if(clickedRight)
        {
            optionValues[selectedIndex]++;
            if(optionValues[selectedIndex] == optionCount)
            {
                optionValues[selectedIndex] = 0;
            }

            performAction = true;
        }

        if(!performAction)
            return;

        // The label id picks the setting; values are stored as the text id minus the list's first
        // id, e.g. 154 in {152,153,154} gives gameModeSetting 2, the same index changeMenu reloads
        // into optionValues.
        int id = items[selectedIndex] >> 16;
        int optionId = items[selectedIndex] & 0xffff;

        int optionValue = menuItems[optionId][optionValues[selectedIndex]];

        switch(id)
        {
        // Label 123 uses list {139,140}, so soundMode becomes 0 or 1; mode 1 restarts theme music.
        case 123:
            if((GameEngine.soundMode = optionValue - 139) == 2)
            {
                GameEngine.playSound(1);
                return;
            }
            if(GameEngine.soundMode == 1)
            {
                GameEngine.playMusic(GameEngine.getTheme().music);
                return;
            }
            break;
        case 124:
            GameEngine.defaultGameType = (optionValue - 5);
            return;
        case 127:
            GameEngine.gameModeSetting = (optionValue - 152);
            return;
        case 128:
            GameEngine.variantSetting = (optionValue - 152);
            return;
        case 129:
            GameEngine.spiderSuitSetting = (optionValue - 155);
            break;
        // The theme row stores the raw index, not a text id offset.
        case 134:
            GameEngine.themeOption = (optionValues[selectedIndex]);
            //change themes for match is at pop
            return;
        default:
            break;
        }
    }
}
