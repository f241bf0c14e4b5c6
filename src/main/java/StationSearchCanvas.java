/*
 * Lets the user pick a station by typing a name prefix, mainly with multi-tap digit keys, and
 * lists the contiguous block of station names from the loading screen that start with it. paint
 * draws the query box and the list, then queues run through callSerially. run commits a timed-out
 * multi-tap character, blinks the cursor, advances the marquee offset and repaints, so paint and
 * run keep each other going as an animation loop. Key handlers edit the query and call
 * updateFilter, which sets the visible range and the selection. OK or FIRE returns the selection
 * through resultHolder and leaves the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StationSearchCanvas extends Canvas implements Runnable, CommandListener {

  //----------------------------------------------------------------------------------------------------------------------------------------------------------------
  // Variables
  //----------------------------------------------------------------------------------------------------------------------------------------------------------------
  public MHDMidlet midlet;

  /**
   * Screen shown after back, OK or FIRE; when null, the midlet's main screen is shown instead.
   */
  public Displayable              previousScreen                      = null;
  /**
   * Receives the chosen station index on OK or FIRE (-1 when nothing matches), and -1 on back.
   */
  public ShortHolder              resultHolder                        = null;
  /**
   * Source of stationCount, the stations array and station names, read on every filter pass and
   * every paint.
   */
  public LoadingScreen            loadingScreen;

  public Command                  backCommand;
  public Command                  okCommand;

  // Fonts
  public Font                     normalFont;
  /**
   * Used only for box titles in drawTitleBox.
   */
  public Font                     boldFont;

  // Query
  public StringBuffer             query                               = new StringBuffer( "" );
  /**
   * True while a digit key's character is pending: it is drawn after the query but not yet
   * appended to it.
   */
  public boolean                  multiTapActive                      = false;
  /**
   * First character of the pending key's group, such as 'a' for key 2 or 'w' for key 9, or
   * '0'/'1'; multiTapChar offsets from it.
   */
  public char                     multiTapKey;
  /**
   * Raw code of the key that started the pending character; a press with a different code commits
   * that character.
   */
  private int lastKeyCode = -1;
  /**
   * Position in the pending key's character cycle, wrapped by keyPressed to 0..3, or to 0..4 for
   * keys 7 and 9.
   */
  private char multiTapIndex = 0;

  /**
   * Time of the last multi-tap press; run commits the pending character once keyTimeoutMs has
   * passed since then.
   */
  public long                     lastKeyTime                         = 0;
  private long lastBlinkTime = 0;

  /**
   * Flipped by run whenever keyTimeoutMs has passed since lastCursorToggle, so the cursor is on
   * for about half a second and off for about half a second.
   */
  private boolean cursorVisible;
  private long lastCursorToggle;

  /**
   * Serves both as the multi-tap commit delay and as the cursor blink half-period.
   */
  public final short          keyTimeoutMs = 500;
  /**
   * Typed characters and spaces beyond this length are cut off right after they are appended.
   */
  public final short          maxQueryLength = 25;

  // Scroll
  public short                    scrollOffset;
  /**
   * resetScroll sets this to now, so a newly selected name waits a full interval before it starts
   * moving.
   */
  public long                     lastScrollTime;
  public int scrollIntervalMs = 250;

  // IndexRange
  public short                    firstVisibleIndex;
  public short                    lastIndex;
  public short                    selectedIndex;

  // copy the only matching station name into the query once per match
  public boolean                  autoFillPending = true;

  /**
   * Pixel layout: titleY is the top of the query box and marginX the left and right margin of both
   * boxes.
   */
  public final byte titleY = 18;
  public final byte marginX = 5;
  public final byte gap = 3;
  public final byte rowHeight = 15;

  public StationSearchCanvas( MHDMidlet pMidlet, LoadingScreen loadingScreen
  )
  {
    // Constructor

    midlet = pMidlet;
    this.loadingScreen = loadingScreen;

    // Fonts
    normalFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );

    // Commands
    backCommand = new Command( "Zpet", Command.BACK, 1 );
    okCommand = new Command( "OK", Command.OK, 1 );

    addCommand( backCommand );
    addCommand( okCommand );
    setCommandListener( this );

    // The constructor does not call updateFilter, so auto-fill cannot happen before the first
    // edit.
    query.setLength( 0 );
    
    // IndexRange
    firstVisibleIndex = 0;
    // Before any filtering, the whole station list is the visible range.
    lastIndex = (short)(loadingScreen.stationCount - 1);
    selectedIndex = 0;
  }

  // Setters
  public void setQuery( String str ) {
    // Refiltering may replace the new query at once with the single matching station name.
    query.setLength(0);
    query.append(str);
    updateFilter();
  }

  // Methods
  public void resetScroll() {
    // set the scroll offset to zero
    scrollOffset = 0;
    // reset the accumulated time
    lastScrollTime = System.currentTimeMillis();
  }

  public void paint( Graphics g ) {
    // clip to the whole display area
    g.setClip( 0, 0, getWidth(), getHeight() );

    // fill the background
    g.setColor( 0, 0, 255 );
    g.fillRect( 0, 0, getWidth(), getHeight() );

    g.drawImage( LoadingScreen.backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER );

    drawQueryBar(g);
    drawList(g);
    
    midlet.display.callSerially( this );
  }

  private void drawList(Graphics g) {
    final int x = marginX;
    final int y = 53;

    final short width = (short)(getWidth() - 2*x);
    final short height = (short)(getHeight() - y - marginX);

    drawTitleBox( g, "Seznam", x, y, width, height );

    // draw the entities within a clipped canvas
    g.setClip( x, y, width - 4, height);

    // spocitat pocet radku, ktere se vejdou do oblasti
    byte rows = (byte) (height / (normalFont.getHeight()+1) + 1);

    // nevykreslovat, pokud indexy nic nedovoluji
    if( firstVisibleIndex < 0 ) {
      // updateFilter sets the range to -1 when no name matches, so the list box stays empty and no
      // highlight is drawn.
      return;
    }

    short firstRow; // prvni vykresleny radek podle vybrane zastavky
    // Starting one row above the selection keeps the station before it visible.
    firstRow = (short)(selectedIndex - 1);
    if( firstRow < firstVisibleIndex ) {
      firstRow = firstVisibleIndex;
    }

    // When the rest of the range fits in all rows but the last, the list shifts up so it ends on
    // the second-to-last row. Example: height 100 and font height 14 give rows = 100 / 15 + 1 = 7.
    // With selectedIndex 19 and lastIndex 20, firstRow 18 leaves 3 names, and 3 <= 6, so firstRow
    // becomes 20 - 7 + 2 = 15 and rows 15..20 are drawn.
    if( lastIndex - firstRow + 1 <= rows - 1 ) {

      // rows pridane kvuli udeleni okraje mezi posledni radek a spodni okraj oblasti
      firstRow = (short)(lastIndex - rows + 2);
    }

    // With few matches the shift can land above the first match, so the value is clamped again.
    if( firstRow < firstVisibleIndex ) {
      firstRow = firstVisibleIndex;
    }

    // draw highlight
    g.setColor(0,0,255);
    // The highlight is drawn before the names so they print over it, at the selection's row offset
    // from firstRow.
    g.fillRect( x + 3, y + 1 + (selectedIndex - firstRow) * (normalFont.getHeight()+1), width - 2, normalFont.getHeight() + 1);

    g.setColor(0,0,0);

    // spocitat kolik radku se pujde vypsat a v cyklu zavolat vykresleni radku
    for( short i = firstRow;(i < loadingScreen.stationCount) && (i <= lastIndex) && (i < firstRow + rows); i++ ) {
      // Only the selected row passes scroll=true, so only its overlong name moves; the other rows
      // are cut off at the clip.
      drawScrollingText( g,  loadingScreen.getStationName(i),
                        x + 3, y + 1 + (i-firstRow)*(normalFont.getHeight()+1),
                        width - 2,
                        normalFont,
                        Graphics.LEFT, Graphics.TOP, i == selectedIndex );
    }

  }

  private void drawQueryBar(Graphics g) {
    final int x = marginX;
    final int y = titleY;

    final int width = getWidth() - 2*x;
    // The query box is one text line high.
    final int height = normalFont.getHeight();

    drawTitleBox( g, "Zastavka", x, y, width, height );

    g.setFont( normalFont );

    // draw the main text
    g.drawString( query.toString(),
                 x + 3,
                 y,
                 Graphics.TOP | Graphics.LEFT );

    // draw multi-tap char if enabled
    if( multiTapActive ) {
      // The pending character is drawn right after the committed text, so the user sees which
      // character the next timeout will add.
      g.drawChar( multiTapChar( multiTapKey, multiTapIndex ),
                 x + 3 + normalFont.stringWidth( query.toString() ),
                 y,
                 Graphics.TOP | Graphics.LEFT );
    }

    // draw cursor
    drawCursor(g);
  }

  public void drawCursor(Graphics g) {
    // show cursor
    if( cursorVisible ) {
      int width = normalFont.stringWidth( query.toString() );
      if( multiTapActive ) {
        // The cursor sits after the pending character, if there is one, so it moves along when
        // that preview appears.
        width += normalFont.charWidth( multiTapChar( multiTapKey, multiTapIndex ) );
      }
      g.setColor( 0,0,0 );
      // marginX + 3 matches the x of the query text in drawQueryBar, and titleY + 2 insets the
      // cursor from the top of the box.
      g.fillRect( marginX + 3 + width,  // x
                 titleY + 2,  // y
                 normalFont.charWidth( 'a' ),
                 normalFont.getHeight() - 3 );
    }
  }

  public void drawTitleBox( Graphics g, String title, int x, int y, int width, int height ) {
    int inset = 2; // border thickness

    // fill color of the box (light blue)
    g.setColor( 0xbc,0xe9,0xe9 );  // light blue
    // getColor returns the light blue as a packed RGB int, saved so the inner fill and the title
    // tab can reuse it after the red border is drawn.
    int oldColor = g.getColor();

    g.setColor( 0xff, 0x00, 0x00 );  // red border
    // Red fills the whole outer rectangle first; the inner fill then leaves only an inset-pixel
    // red border visible.
    g.fillRect( x - inset, y - inset, width + 2*inset, height + 2*inset );

    g.setColor( oldColor );  // light blue inside
    g.fillRect( x, y, width, height );
    g.setColor( 0,0,0 );
    g.drawRect( x, y, width, height );
    g.drawRect( x - inset, y - inset, width + 2*inset, height + 2*inset );

    // The title tab sits directly above the box, 10 px in from its left edge, sized to the bold
    // title plus 6 px of padding.
    g.drawRect( x + 10,
               y - boldFont.getHeight(),
               boldFont.stringWidth( title ) + 6,
               boldFont.getHeight() );

    g.setColor( oldColor );  // light blue title background
    // Filled 1 px inside the outline so the tab's black frame stays visible.
    g.fillRect( x + 10 + 1,
               y - boldFont.getHeight() + 1,
               boldFont.stringWidth( title ) + 6 - 1,
               boldFont.getHeight() );
    g.setColor( 0,0,0 );

    g.setFont( boldFont );
    // Drawing on the baseline at y - 2 puts the title inside the tab, just above the box's top
    // edge.
    g.drawString( title,
                 x + 10 + 4,
                 y - 2,
                 Graphics.BASELINE | Graphics.LEFT );
  }

  public void drawScrollingText( Graphics g,
                                String text,
                                int tx,
                                int ty,
                                int tw,
                                Font font,
                                int anchor,
                                int orientation,
                                boolean scroll ) {

    // save the original clip region
    int olClip_x = g.getClipX();
    int olClip_y = g.getClipY();
    int olClip_w = g.getClipWidth();
    int olClip_h = g.getClipHeight();

    // scroll if scrollable, otherwise, just draw the text
    g.setFont( font );
    // Text that fits keeps the caller's anchors; overlong text is drawn left-anchored in every
    // branch, so its start is visible.
    if( font.stringWidth( text ) < tw ) {    // text fits, draw it as requested
      g.drawString( text, tx, ty, anchor | orientation );
    }
    else {
      if( !scroll ) {
        g.drawString( text, tx, ty, Graphics.LEFT | orientation );
      }
      else {
        // The clip is narrowed horizontally to the row while the caller's vertical clip is kept,
        // so scrolled text stays inside the box.
        g.setClip( tx, olClip_y, tw, olClip_h );
        // take the scroll offset that the higher-level method has set
        if( scrollOffset > text.length() + 4 ) {
          // scrollOffset counts characters and is shared by all rows; past length + 4 the cycle
          // restarts. Example for a 10-character name: offsets 0..8 show the name from that
          // character onward plus a second copy, 9 draws the whole name at tx + 30, 10 at tx + 20,
          // 11..14 at tx, and 15 resets to 0.
          scrollOffset = 0;
        }
        // scroll whole string out of box
        if( scrollOffset < text.length() - 1 ) {
          // draw first part of the text
          String subText = text.substring( scrollOffset );
          g.drawString( subText, tx, ty, Graphics.LEFT | orientation );

          // draw second part of the text
          g.drawString( text, tx + font.stringWidth( subText ) + 20, ty, Graphics.LEFT | orientation );
        }
        // scroll part of string out of box
        else if( scrollOffset < text.length() + 1 ) {
          // Near the end of the cycle the whole name is drawn, moving left 10 px per offset step
          // toward tx.
          g.drawString( text, tx + 20 - 10 * (scrollOffset - text.length()), ty, Graphics.LEFT | orientation );
        }
        else {
          // draw from point zero
          g.drawString( text, tx, ty, Graphics.LEFT | orientation );
        }
      }
    }
    // Restoring the caller's clip keeps later rows and boxes from being cut by this row's narrowed
    // clip.
    g.setClip( olClip_x, olClip_y, olClip_w, olClip_h );

  }

  // Multi-tap for phones without keyboard
  private char multiTapChar( char key, char index ) {
    // '?' is returned for any key outside the groups below.
    char c = '?';
    switch( key ) {
      case '1':
        // Key 1 cycles through 1, '.' and ','; keyPressed's modulo 4 lets index 3 fall through to
        // the default, which shows 1 again.
        switch( index ) {
          case 0 : c = '1'; break;
          case 1 : c = '.'; break;
          case 2 : c = ','; break;
          default: c = '1';
        }
      break;
      case '0':
        c = '0';
      break;

      case 'a':
        // For three-letter keys, index 0..2 is added to the group's first letter and index 3 gives
        // the digit; for example key 'd' with index 1 gives 'e'.
        if( index > 2 ) {
          c = '2';
        }
        else {
          c = (char)(key + index);
        }
      break;
      case 'd':
        if( index > 2 ) {
          c = '3';
        }
        else {
          c = (char)(key + index);
        }
      break;
      case 'g':
        if( index > 2 ) {
          c = '4';
        }
        else {
          c = (char)(key + index);
        }
      break;
      case 'j':
        if( index > 2 ) {
          c = '5';
        }
        else {
          c = (char)(key + index);
        }
      break;
      case 'm':
        if( index > 2 ) {
          c = '6';
        }
        else {
          c = (char)(key + index);
        }
      break;
      case 'p':
        // The four-letter groups, this one and 'w', give letters for index 0..3 and the digit at
        // 4, which matches keyPressed's modulo 5 for keys 7 and 9.
        if( index > 3 ) {
          c = '7';
        }
        else {
          c = (char)(key + index);
        }
      break;
      case 't':
        if( index > 2 ) {
          c = '8';
        }
        else {
          c = (char)(key + index);
        }
      break;
      case 'w':
        if( index > 3 ) {
          c = '9';
        }
        else {
          c = (char)(key + index);
        }
      break;

      default:
      break;
    }

    return c;
  }

  public void keyPressed( int keyCode ) {

    // A navigation action returns early and leaves the multi-tap state untouched.
    if( handleGameAction( keyCode ) ) {
      return;
    }

    // No character pending: this key starts a new one or acts at once.
    if( !multiTapActive ) {
      // start multi-tap mode
      multiTapActive = true;
      multiTapIndex = 0;
      lastKeyCode = keyCode;

      switch( keyCode ) {
        // clear
        case -8:
          // Key code -8 removes the last committed character; on an empty query it only refilters.
          if( query.length() > 0 ) {
            query.setLength( query.length() - 1 );
          }
          multiTapActive = false;
          updateFilter();
          break;

        // The pound key appends a space at once and leaves no character pending.
        case Canvas.KEY_POUND:
          query.append( " " );
          if( query.length() > maxQueryLength ) {
            query.setLength( maxQueryLength );
          }
          multiTapActive = false;
          updateFilter();
        break;

        // Each digit key stores the first character of its group; the character itself is appended
        // only on timeout or when a different key is pressed.
        case Canvas.KEY_NUM0:
          multiTapKey = '0';
        break;
        case Canvas.KEY_NUM1:
          multiTapKey = '1';
        break;
        case Canvas.KEY_NUM2:
          multiTapKey = 'a';
        break;
        case Canvas.KEY_NUM3:
          multiTapKey = 'd';
        break;
        case Canvas.KEY_NUM4:
          multiTapKey = 'g';
        break;
        case Canvas.KEY_NUM5:
          multiTapKey = 'j';
        break;
        case Canvas.KEY_NUM6:
          multiTapKey = 'm';
        break;
        case Canvas.KEY_NUM7:
          multiTapKey = 'p';
        break;
        case Canvas.KEY_NUM8:
          multiTapKey = 't';
        break;
        case Canvas.KEY_NUM9:
          multiTapKey = 'w';
        break;

        default:
          multiTapActive = false;
        break;
      }
      // Starts the timeout that run uses to commit the pending character.
      lastKeyTime = System.currentTimeMillis();
    }
    else {
      // the same key again cycles through its characters
      if( keyCode == lastKeyCode ) {
        multiTapIndex++;
        // Comparing with '9' and '7' works because KEY_NUM9 and KEY_NUM7 equal those character
        // codes.
        if( keyCode == '9' || keyCode == '7' ) {
          multiTapIndex %= 5;
        }
        else {
          multiTapIndex %= 4;
        }
        // Each repeat press of the same key restarts the commit timeout.
        lastKeyTime = System.currentTimeMillis();
      }
      else {
        // A different key commits the pending character first; for example, a pending 'b' on key 2
        // followed by key 3 appends 'b' and then starts a pending 'd'.
        query.append( multiTapChar( multiTapKey, multiTapIndex ) );
        // ensure the maximum length doesn't grow beyond the given length
        if( query.length() > maxQueryLength ) {
          query.setLength( maxQueryLength );
        }
        // Clearing the flag first makes the recursive call take the start-new-character branch, so
        // the recursion is only one level deep.
        multiTapActive = false;
        updateFilter();
        // tata klavesa se prave zmacka a hned se vyhodnoti jako dalsi
        keyPressed( keyCode );
      }
    }

    repaint();
  }

  public void keyRepeated( int keyCode ) {

    // Held navigation keys act once per repeat event, so holding UP or DOWN keeps moving the
    // selection.
    if( handleGameAction( keyCode ) ) {
      return;
    }

    // Holding key code -8 clears the whole query instead of one character.
    if( keyCode == -8 ) {
      query.setLength(0);
    }

    // This is reached only when handleGameAction declined the key, so LEFT here comes from a digit
    // key mapped to LEFT; holding it clears the query.
    if( getGameAction( keyCode ) == Canvas.LEFT ) {
      query.setLength(0);
    }
    // Refilters even when nothing changed, which moves the selection back to the first match.
    updateFilter();
  }

  /* Metoda pro obsluhu akci, vraci true, je-li akce obslouzena */
  private boolean handleGameAction(int keyCode) {
    int action = getGameAction(keyCode);

    // Digit keys are never treated as navigation, so a digit key that the device maps to a
    // direction still types.
    if( (action != 0)
      && keyCode != Canvas.KEY_NUM0 && keyCode != Canvas.KEY_NUM1
      && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM3
      && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM5
      && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM7
      && keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.KEY_NUM9
    ) {

      switch(action) {
        case Canvas.UP:
          // Moving past either end is undone by the clamp after the switch.
          selectedIndex--;
          // Each new selection starts scrolling its name from the beginning.
          resetScroll();
          break;

        case Canvas.DOWN:
          selectedIndex++;
          resetScroll();
          break;

        case Canvas.LEFT:
          // Deletes like key code -8 in keyPressed, but a pending multi-tap character stays
          // pending.
          if( query.length() > 0 ) {
            query.setLength( query.length() - 1 );
          }
          updateFilter();
          break;

        case Canvas.RIGHT:
          query.append( " " );
          if( query.length() > maxQueryLength ) {
            query.setLength( maxQueryLength );
          }
          updateFilter();
          break;

        case Canvas.FIRE:
          if( resultHolder != null ) {
            // Written before the screen switch, so the caller finds the value when its screen
            // comes back.
            resultHolder.setValue( selectedIndex );
          }
          if( previousScreen == null ) {
            midlet.display.setCurrent( midlet.mainScreen );
          }
          else {
            midlet.display.setCurrent( previousScreen );
          }
          break;

        default:
          break;
      }

      // With no match both bounds are -1, so the clamp turns the selection into -1.
      if( selectedIndex < firstVisibleIndex ) {
        selectedIndex = firstVisibleIndex;
      }
      if( selectedIndex > lastIndex ) {
        selectedIndex = lastIndex;
      }

      return true;
    }
    
    return false;
  }

  private void updateFilter() {
    // Prefix matching is case-sensitive, and an empty query matches every name, which gives the
    // full list.
    String filter = query.toString();
    boolean found = false;

    short i;

    // Linear scan for the first name that starts with the query; the loop stops right after the
    // hit.
    for( i = 0; i < loadingScreen.stationCount && !found; i++ ) {
      if( loadingScreen.stations[i].name.toString().startsWith(filter) ) {
        firstVisibleIndex = i;
        found = true;
      }
    }
    
    // Both bounds at -1 make drawList draw nothing, and no station is selected.
    if( !found ) {  // nenalezeno
      firstVisibleIndex = -1;
      lastIndex = -1;
      selectedIndex = -1;
      
      return;
    }

    // vyhledat posledni shodny retezec

    boolean continues = true;

    i = firstVisibleIndex;
    // Extends the range while consecutive names match, so only the first contiguous block of
    // matches is listed; matches after a non-matching name are left out.
    while( i < loadingScreen.stationCount && continues ) {

      if( !loadingScreen.stations[i].name.toString().startsWith(filter) ) {
        lastIndex = (short)(i - 1);
        continues = false;
        break;
      }
      i++;
    }

    // Reaching the end of the array means every name from the first match onward matched.
    if( i >= loadingScreen.stationCount ) {
      lastIndex = (short)(loadingScreen.stationCount - 1);
    }

    // With exactly one match, the query is replaced by that name once; the flag stays false until
    // several names match again, so deleting from the filled name does not refill it. Example:
    // query 'Ab' matching only 'Abcde' becomes 'Abcde'; LEFT gives 'Abcd', still one match, and no
    // refill happens.
    if( firstVisibleIndex == lastIndex && autoFillPending ) {  // zobrazi se jen jeden retezec
      // zkopirovat vyhovujici retezec do editoru
      query.setLength( 0 );
      query.append( loadingScreen.getStationName(firstVisibleIndex) );
      autoFillPending = false;
    }
    else if( firstVisibleIndex != lastIndex )
    {
      autoFillPending = true;
    }

    // After any query change that finds a match, the selection jumps to the first match.
    selectedIndex = firstVisibleIndex;
  }

  public void commandAction(Command command, Displayable displayable) {
    // Back reports -1 whatever the selection is, so the caller can tell a cancel from a choice.
    if( command == backCommand ) {
      if( resultHolder != null ) {
        resultHolder.setValue( (short)-1 );
      }
      
      if( previousScreen == null ) {
        midlet.display.setCurrent(midlet.mainScreen);
      }
      else {
        midlet.display.setCurrent(previousScreen);
      }
    }

    if( command == okCommand ) {
      if( resultHolder != null ) {
        resultHolder.setValue( selectedIndex );
      }
      
      if( previousScreen == null ) {
        midlet.display.setCurrent(midlet.mainScreen);
      }
      else {
        midlet.display.setCurrent(previousScreen);
      }
    }
  }
  
  public void run() {
    long currentTimeMillis = System.currentTimeMillis();

    // commit the pending multi-tap character once the key timeout has passed
    if( (currentTimeMillis - lastKeyTime) > keyTimeoutMs && multiTapActive ) {
      multiTapActive = false;
      query.append( multiTapChar( multiTapKey, multiTapIndex ) );

      // ensure the maximum length doesn't grow beyond the given length
      if( query.length() > maxQueryLength ) {
        query.setLength( maxQueryLength );
      }
      multiTapIndex = 0;

      updateFilter();
    }

    // The blink reuses keyTimeoutMs, so the cursor toggles about every half second.
    if ( (currentTimeMillis - lastCursorToggle) > keyTimeoutMs) {
      cursorVisible = !cursorVisible;
      lastCursorToggle = currentTimeMillis;
    }

    // calculate when the scroll string should move
    if( (currentTimeMillis - lastScrollTime) > scrollIntervalMs ) {
      // move the string by one character
      // wraps to 0 before the short overflows, so the offset never turns negative
      scrollOffset = (short)((scrollOffset + 1) & Short.MAX_VALUE);

      // reset the accumulated time
      lastScrollTime = currentTimeMillis;
    }

    repaint();

    try {
      // callSerially runs this method in sequence with event delivery, so the sleep paces the loop
      // to about one cycle per 40 ms plus paint time, and it also delays key handling.
      Thread.sleep( 40L );
    }
    catch( InterruptedException ex ) {}

  }

}
