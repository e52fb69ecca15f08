/*
 * Builds and draws modal text boxes whose behaviour is picked by a mode byte: a selectable list of
 * wrapped items, a timed message, a screen-wide speech box with a label tag and optional portrait,
 * a full-screen typewriter message, and full-screen text that scrolls upward under an image. Each
 * factory method fills the geometry fields inherited from Screen (current, target and origin
 * position and size) and the content, then returns the dialog. paint, handleKey and updateContent
 * each switch on the mode. Keys are handled only while state is 2, which enterRunState sets and
 * the two full-screen factories set directly. close sets state 3 together with a shrink or
 * slide-out target.
 */
package app.ui;

import app.anim.AnimationPlayer;
import app.util.Gradient;
import app.util.UiUtils;
import game.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameScreen;

public final class Dialog extends Screen {
   /**
    * Shared default palette; each new dialog copies these three into textColor, accentColor and
    * shadowColor.
    */
   private static int colorLight = 16776624;
   private static int colorMid = 5851198;
   private static int colorDark = 3021840;
   /**
    * Per-instance colors: text, the highlight gradient pair, the three nested frame lines and the
    * box fill.
    */
   private int textColor;
   private int accentColor;
   private int shadowColor;
   private int frameOuterColor;
   private int frameMiddleColor;
   private int frameInnerColor;
   private int backgroundColor;
   /**
    * Wrapped text for every mode but the list, which keeps its rows in wrappedLines instead and
    * leaves this null.
    */
   private String[] lines;
   /**
    * Read only by mode 2; -1 keeps the box open until a key is pressed.
    */
   private long timeoutMillis;
   private long startTime;
   /**
    * Rows that fit in a full-height list box. It uses the same formula as maxRows in the
    * factories, so a scrollable list shows exactly this many rows.
    */
   private static int visibleRows;
   /**
    * One array of wrapped rows per list item, indexed first by item and then by row within the
    * item.
    */
   private String[][] wrappedLines;
   /**
    * Total wrapped rows over all items, used to cap the rows drawn and as the scroll bar's range.
    */
   private int rowCount;
   /**
    * Wrap width of list items; paint centres each row at x + 3 + textWidth / 2.
    */
   private int textWidth;
   private boolean scrollable;
   /**
    * Item index, not row index; it is used as the result of a list selection.
    */
   private int selectedIndex;
   /**
    * First visible row as an item index plus a row within that item. In modes 4 and 7 topIndex
    * instead counts the lines advanced by key presses, and in mode 6 it is the first line still
    * drawn.
    */
   private int topIndex;
   private int topOffset;
   /**
    * Target and current pixel scroll for modes 4 and 7. When the two are equal no scroll is in
    * progress, and only then do keys advance the text.
    */
   private int scrollOffset;
   private int scrollPosition;
   private Image icon;
   private String label;
   /**
    * Bit 1 puts text, portrait and label on the left and the side strip on the right. Bit 2 makes
    * the box slide in and out horizontally. Bit 4 places the box at the top with the label below
    * it.
    */
   private byte flags;
   /**
    * Typewriter progress in mode 5: lines before lineIndex are shown whole, and the current line
    * is shown up to charIndex characters.
    */
   private int lineIndex;
   private int charIndex;
   /**
    * Vertical pixel offset in mode 6 of the topIndex line from the top of the text area; it goes
    * negative as the line moves up.
    */
   private int scrollPixel;
   private byte mode;
   /**
    * While this is null, drawFrame draws nothing at all, not even the border rectangles.
    */
   public static Image cornerImage;
   /**
    * Drawn and advanced only in modes 4 and 7; when present it reserves 80 pixels of width beside
    * the text.
    */
   private AnimationPlayer portrait;
   /**
    * List behaviour: whether the cancel key may close with result 2, and whether select closes
    * with result 1.
    */
   private boolean canCancel;
   private boolean closesOnSelect;
   /**
    * Text rows shown in the mode 4 and 7 box, whose height is lineHeight * maxVisibleLines + 6.
    */
   private static int maxVisibleLines = 3;

   /**
    * Sets every field to its default and assigns the mode last; the factories then fill in
    * geometry and content.
    */
   private Dialog(byte dialogMode) {
      super((byte)1);
      this.textColor = colorLight;
      this.accentColor = colorMid;
      this.shadowColor = colorDark;
      this.frameOuterColor = 3739672;
      this.frameMiddleColor = 6373665;
      this.frameInnerColor = 8870682;
      this.backgroundColor = 2890254;
      this.lines = null;
      this.timeoutMillis = 0L;
      this.startTime = 0L;
      this.wrappedLines = null;
      this.rowCount = 0;
      this.textWidth = 0;
      this.scrollable = false;
      this.selectedIndex = 0;
      this.topIndex = 0;
      this.topOffset = 0;
      this.scrollOffset = 0;
      this.scrollPosition = 0;
      this.icon = null;
      this.label = null;
      this.flags = 9;
      this.lineIndex = 0;
      this.charIndex = 0;
      this.scrollPixel = 0;
      this.mode = -1;
      this.portrait = null;
      this.canCancel = true;
      this.closesOnSelect = true;
      this.mode = dialogMode;
   }

   /**
    * Draws the dialog for its mode. Modes 1 and 2 fill and frame a box under a clip one pixel
    * smaller than the box and restore the old clip afterwards. Modes 4 and 7 draw a striped
    * gradient band with brace-coloured text, a label tag, a portrait and a side strip. Modes 5 and
    * 6 clear their area to black and draw typed or scrolling text.
    */
   public final void paint(Graphics renderer, int baseX, int baseY) {
      switch (this.mode) {
         case 1:
            int[] clip1 = UiUtils.saveClip(renderer);
            renderer.clipRect(this.x, this.y, this.width - 1, this.height - 1);
            this.drawBackground(renderer);
            this.drawFrame(renderer);
            // Pixel height of the selected item. The highlight is two gradients, shadow to accent
            // over the top half and back over the bottom half. For example, 2 rows at lineHeight
            // 12 give 24, so two 11-pixel bands start at y and y + 12.
            int selectedHeight = UiUtils.lineHeight * this.wrappedLines[this.selectedIndex].length;
            int row = 0;
            // Capping at rowCount keeps a short list from walking past its last item.
            int displayRows = Math.min(visibleRows, this.rowCount);
            int idx = this.topIndex;
            int sub = this.topOffset;

            // Walks rows from topIndex/topOffset, moving to the next item's row 0 when the current
            // item's rows run out.
            for (int rows = 0; rows < displayRows; rows++) {
               int y = this.y + 3 + rows * UiUtils.lineHeight;
               // The highlight starts only at row 0 of the selected item, so an item whose first
               // row is scrolled off gets none.
               if (idx == this.selectedIndex && sub == 0) {
                  Gradient.fillGradient(
                     renderer,
                     this.shadowColor,
                     this.accentColor,
                     this.x + 3,
                     y,
                     this.width - 6 - 1,
                     selectedHeight / 2 - 1
                  );
                  Gradient.fillGradient(
                     renderer,
                     this.accentColor,
                     this.shadowColor,
                     this.x + 3,
                     y + selectedHeight / 2,
                     this.width - 6 - 1,
                     selectedHeight / 2 - 1
                  );
               }

               renderer.setColor(this.textColor);
               // Anchor 17 is HCENTER | TOP in MIDP Graphics, so each row is centred on the text
               // area.
               renderer.drawString(this.wrappedLines[idx][sub], this.x + 3 + this.textWidth / 2, y, 17);
               sub++;
               if (sub >= this.wrappedLines[idx].length) {
                  sub = 0;
                  idx++;
               }
            }

            if (this.scrollable) {
               // number of wrapped rows before the top item
               int offset = 0;
               if (this.topIndex >= 0 && this.topIndex < this.wrappedLines.length) {
                  for (int i = 0; i < this.topIndex; i++) {
                     offset += this.wrappedLines[i].length;
                  }
               }

               // The bar position is the row index of the top visible row. For example, items of 2
               // and 3 rows with topIndex 2 and topOffset 1 give 6. The bar sits 6 pixels in from
               // the right edge, between the heights of the two caps.
               UiUtils.drawBarWithIcon(renderer, GameState.scrollCapImage, this.rowCount, offset + this.topOffset, visibleRows, this.x + this.width - 6, this.y + GameState.scrollCapImage.getHeight(), this.height - 2 * GameState.scrollCapImage.getHeight());
            }

            UiUtils.restoreClip(renderer, clip1);
            break;
         // Draws all lines centred with no scrolling; lines past the box height fall outside the
         // clip.
         case 2:
            int[] clip2 = UiUtils.saveClip(renderer);
            renderer.clipRect(this.x, this.y, this.width - 1, this.height - 1);
            this.drawBackground(renderer);
            this.drawFrame(renderer);
            if (this.lines != null) {
               for (int i = 0; i < this.lines.length; i++) {
                  renderer.setColor(this.textColor);
                  renderer.drawString(this.lines[i], this.x + this.width / 2, this.y + 3 + i * UiUtils.lineHeight, 17);
               }
            }

            UiUtils.restoreClip(renderer, clip2);
            break;
         default:
            break;
         case 4:
         case 7:
            int[] clip4 = UiUtils.saveClip(renderer);
            // Three lines of frame colours at the top and, mirrored, at the bottom edge, with a
            // gradient fill between them.
            renderer.clipRect(this.x, this.y, this.width, this.height);
            renderer.setColor(this.frameOuterColor);
            renderer.drawLine(this.x, this.y, this.x + this.width, this.y);
            renderer.setColor(this.frameMiddleColor);
            renderer.drawLine(this.x, this.y + 1, this.x + this.width, this.y + 1);
            renderer.setColor(this.frameInnerColor);
            renderer.drawLine(this.x, this.y + 2, this.x + this.width, this.y + 2);
            renderer.setColor(this.frameOuterColor);
            renderer.drawLine(this.x, this.y + this.height - 1, this.x + this.width, this.y + this.height - 1);
            renderer.setColor(this.frameMiddleColor);
            renderer.drawLine(this.x, this.y + 1 + this.height - 3, this.x + this.width, this.y + 1 + this.height - 3);
            renderer.setColor(this.frameInnerColor);
            renderer.drawLine(this.x, this.y + 2 + this.height - 5, this.x + this.width, this.y + 2 + this.height - 5);
            Gradient.fillGradient(renderer, 3217664, 8352325, this.x, this.y + 3, this.width, this.height - 6 - 1);
            if (this.lines != null) {
               int scrollTop = 0;

               // Counts whole lines scrolled past, that is floor(scrollPosition / lineHeight). For
               // example, lineHeight 12 and scrollPosition 30 give 2.
               while ((scrollTop + 1) * UiUtils.lineHeight <= this.scrollPosition) {
                  scrollTop++;
               }

               int[] clip5 = UiUtils.saveClip(renderer);
               // Clips to originX rather than x, so text stays within the box's resting column
               // while x slides.
               renderer.clipRect(this.originX, this.y + 3, this.width, this.height - 6);
               int marginLeft = 0;
               int marginTop = 0;
               int marginRight = 0;
               int startX;
               // With bit 1 the text starts at the left, 80 pixels further right when a portrait
               // is present; otherwise it clears the 9-pixel strip on the left.
               if ((this.flags & 1) != 0) {
                  startX = this.originX + 3;
                  startX += this.portrait == null ? 0 : 80;
               } else {
                  startX = this.originX + 9 + 3;
               }

               renderer.setColor(16777215);
               int linesVisible;
               // While scrolling, one extra line is drawn so the line moving up from below is
               // visible.
               if (this.scrollOffset == this.scrollPosition) {
                  linesVisible = maxVisibleLines;
               } else {
                  linesVisible = maxVisibleLines + 1;
               }

               for (int y = 0; y < linesVisible && scrollTop + y < this.lines.length; y++) {
                  int xpos = startX;

                  // '{' and '}' switch to the highlight color and back
                  for (int k = 0; k < this.lines[scrollTop + y].length(); k++) {
                     char chr = this.lines[scrollTop + y].charAt(k);
                     // Brace characters only switch colour; they are not drawn and do not advance
                     // xpos.
                     if (chr == '{') {
                        renderer.setColor(16711680);
                     } else if (chr == '}') {
                        renderer.setColor(16777215);
                     } else {
                        // Each line's y is its absolute position minus scrollPosition, so the text
                        // moves by pixels as scrollPosition eases. Anchor 20 is TOP | LEFT.
                        renderer.drawChar(chr, xpos, this.y + 3 + (scrollTop + y) * UiUtils.lineHeight - this.scrollPosition, 20);
                        xpos += UiUtils.defaultFont.charWidth(chr);
                     }
                  }
               }

               UiUtils.restoreClip(renderer, clip5);
            }

            UiUtils.restoreClip(renderer, clip4);
            // The bobbing arrow shows only while the dialog is running, not while it opens or
            // closes.
            if (this.state == 2) {
               this.drawBlinkArrow(renderer);
            }

            if (this.label != null && this.label.trim().length() != 0) {
               int labelBgX = 0;
               int labelBgY = 0;
               int labelTextWidth = UiUtils.defaultFont.stringWidth(this.label);
               int labelBgW = labelTextWidth + 6;
               // With bit 4 the tag goes below the box, and below the icon's height when there is
               // an icon; otherwise it sits one line plus 3 pixels above the box.
               if ((this.flags & 4) != 0) {
                  labelBgY = this.y + this.height;
                  if (this.icon != null) {
                     labelBgY += this.icon.getHeight();
                  }
               } else {
                  labelBgY = this.y - UiUtils.lineHeight;
                  labelBgY -= 3;
               }

               // With bit 1 the tag is flush left; otherwise it is flush right, measured from its
               // padded width.
               if ((this.flags & 1) != 0) {
                  labelBgX = 0;
               } else {
                  labelBgX = GameScreen.screenWidth - labelBgW;
               }

               renderer.setColor(8077832);
               // Three nested rectangles, each inset 1 pixel, form the tag border; the text is
               // drawn 3 pixels in.
               renderer.fillRect(labelBgX, labelBgY, UiUtils.defaultFont.stringWidth(this.label) + 5, UiUtils.lineHeight + 5);
               renderer.setColor(15440139);
               renderer.fillRect(labelBgX + 1, labelBgY + 1, UiUtils.defaultFont.stringWidth(this.label) + 3, UiUtils.lineHeight + 3);
               renderer.setColor(3086592);
               renderer.fillRect(labelBgX + 2, labelBgY + 2, UiUtils.defaultFont.stringWidth(this.label) + 1, UiUtils.lineHeight + 1);
               Gradient.drawOutlinedText(renderer, 0, this.label, labelBgX + 3, labelBgY + 3, 20);
            }

            // The portrait is hidden once close has set state 3.
            if (this.portrait != null && this.state != 3) {
               int w2 = 0;
               int h2 = 0;
               if ((this.flags & 1) != 0) {
                  // The portrait is anchored 40 pixels in from its side, the centre of the
                  // 80-pixel reserve, at the inner bottom line of the box.
                  w2 = this.originX + 40;
               } else {
                  w2 = this.originX + this.width - 40;
               }

               h2 = this.y + this.height - 3;
               this.portrait.paint(renderer, w2, h2);
            }

            // The decorative strip goes on the side opposite the text start.
            if ((this.flags & 1) != 0) {
               drawScrollbar(renderer, this.x + this.width - 9, this.y - 3, this.height + 6);
            } else {
               drawScrollbar(renderer, this.x, this.y - 3, this.height + 6);
            }
            break;
         case 5:
            if (this.lines != null) {
               renderer.setColor(0);
               renderer.fillRect(this.x, this.y, this.width, this.height);
               renderer.setColor(16777215);
               // The block is centred vertically on the full line count, so text types into fixed
               // positions without shifting.
               int topY = this.y + this.height / 2 - this.lines.length * UiUtils.lineHeight / 2;

               for (int i = 0; i < this.lineIndex; i++) {
                  renderer.drawString(this.lines[i], this.x, topY + i * UiUtils.lineHeight, 20);
               }

               // Relies on charIndex being at most the line length, which updateContent ensures by
               // clamping at the end.
               renderer.drawString(this.lines[this.lineIndex].substring(0, this.charIndex), this.x, topY + this.lineIndex * UiUtils.lineHeight, 20);
            }
            break;
         case 6:
            // Once topIndex passes the last line, nothing is drawn.
            if (this.lines != null && this.topIndex >= 0 && this.topIndex < this.lines.length) {
               renderer.setColor(0);
               renderer.fillRect(this.x, this.y, this.width, this.height);
               int top = 0;
               int drawY = this.y;
               int drawHeight = this.height;
               // The text area starts at half the height when the icon is shorter than that, and
               // otherwise just below the icon.
               if (this.icon != null) {
                  if (this.icon.getHeight() < this.height / 2) {
                     drawY += this.height / 2;
                     drawHeight -= this.height / 2;
                  } else {
                     drawY += this.icon.getHeight();
                     drawHeight -= this.icon.getHeight();
                  }
               }

               for (int i = this.topIndex; i < this.lines.length; i++) {
                  int linePixelY = drawY + this.scrollPixel + (i - this.topIndex) * UiUtils.lineHeight;
                  if (linePixelY < drawY) {
                     renderer.setColor(fadeColor(linePixelY, drawY - UiUtils.lineHeight, UiUtils.lineHeight));
                  } else if (linePixelY > drawY + drawHeight - UiUtils.lineHeight) {
                     renderer.setColor(fadeColor(linePixelY, drawY + drawHeight, UiUtils.lineHeight));
                  } else {
                     renderer.setColor(16777215);
                  }

                  // Lines fully above the area are skipped, and the loop stops at the first line
                  // below it.
                  if (linePixelY > drawY - UiUtils.lineHeight) {
                     if (linePixelY > drawY + drawHeight) {
                        break;
                     }

                     renderer.drawString(this.lines[i], this.x, linePixelY, 20);
                  }
               }

               if (this.icon != null) {
                  if (this.icon.getHeight() < this.height / 2) {
                     // A short icon is centred (anchor 3 is HCENTER | VCENTER) at a quarter of the
                     // height; a tall one is top-centred at y 0.
                     renderer.drawImage(this.icon, this.width / 2, this.height / 4, 3);
                  } else {
                     renderer.drawImage(this.icon, this.width / 2, 0, 17);
                  }
               }
            }
      }
   }

   // grey level growing with the distance from the edge, capped at white
   private static int fadeColor(int currentY, int edgeY, int fadeRange) {
      // Shades of grey grow linearly with distance from edgeY.
      int distance = Math.abs(currentY - edgeY);
      // The division happens first, so a full fadeRange reaches slightly under 255. For example, a
      // range of 12 gives 21 * 12 = 252.
      int alpha = 255 / fadeRange;
      alpha *= distance;
      if (alpha > 255) {
         alpha = 255;
      }

      // The same level in red, green and blue gives grey.
      return alpha << 16 | alpha << 8 | alpha;
   }

   /**
    * Draws the arrow image centred under the box's bottom edge (anchor 33 is HCENTER | BOTTOM).
    */
   private void drawBlinkArrow(Graphics renderer) {
      int arrowX = this.x + this.width / 2;
      int arrowY = this.y + this.height;
      // Moves down 3 pixels during every even second, so the arrow bobs once per two seconds.
      if (System.currentTimeMillis() / 1000L % 2L == 0L) {
         arrowY += 3;
      }

      UiUtils.drawImageRegion(renderer, GameState.arrowImage, 0, 0, GameState.arrowImage.getWidth(), GameState.arrowImage.getHeight(), 6, arrowX, arrowY, 33);
   }

   /**
    * Acts only in state 2, so input is ignored while the dialog opens or closes. Codes 50, 53 and
    * 56 are the MIDP digit keys 2, 5 and 8.
    */
   public final void handleKey(int keycode, int keychar) {
      if (this.state == 2) {
         switch (this.mode) {
            case 1:
               switch (keycode) {
                  case -7:
                     // Cancel is refused entirely when canCancel is false.
                     if (this.canCancel) {
                        this.setResult(2);
                        this.close();
                     }
                     break;
                  case -6:
                  case 53:
                     if (this.closesOnSelect) {
                        this.setResult(1);
                        this.close();
                     }

                     // Runs even when the list stays open, so a listener can react to each select.
                     this.notifyChanged();
                     break;
                  case 50:
                     // Adding the length before the modulo keeps the index non-negative and wraps
                     // it. For example, from 0 of 4 items it gives (0 - 1 + 4) % 4 = 3.
                     this.selectedIndex = (this.selectedIndex - 1 + this.wrappedLines.length) % this.wrappedLines.length;
                     this.ensureSelectedVisible();
                     break;
                  case 56:
                     this.selectedIndex = (this.selectedIndex + 1) % this.wrappedLines.length;
                     this.ensureSelectedVisible();
               }
               break;
            case 2:
               // Any non-zero key or character closes the timed box early.
               if (keychar != 0 || keycode != 0) {
                  this.close();
               }
               break;
            default:
               break;
            case 4:
            case 7:
               // Keys are ignored until the previous one-line scroll has finished.
               if ((keychar == 48 || keycode == 53 || keycode == 56 || keychar == 35 || keychar == 999)
                  && this.scrollOffset == this.scrollPosition) {
                  // Closes once the last line is already on screen. For example, with 5 lines the
                  // box advances at topIndex 0 and 1 and closes at 2, since 2 + 3 >= 5.
                  if (this.topIndex + maxVisibleLines >= this.lines.length) {
                     this.close();
                  } else {
                     this.topIndex++;
                     // Sets the target one line further; updateContent eases scrollPosition toward
                     // it.
                     this.scrollOffset = this.scrollPosition + UiUtils.lineHeight;
                  }
               }
               break;
            case 5:
               if (keycode == 53) {
                  // The first press completes the typing at once; a press on fully typed text
                  // finishes the dialog.
                  if (this.lineIndex == this.lines.length - 1 && this.charIndex == this.lines[this.lineIndex].length()) {
                     this.notifyActivated();
                     this.setFinished(true);
                  } else {
                     this.lineIndex = this.lines.length - 1;
                     this.charIndex = this.lines[this.lineIndex].length();
                  }
               }
               break;
            case 6:
               if (keychar == 53) {
                  // Nudges the text up 2 extra pixels on top of the automatic 1 pixel per update.
                  this.scrollPixel -= 2;
               } else if (keycode == -7) {
                  this.notifyActivated();
                  this.setFinished(true);
               }
         }
      }
   }

   /**
    * Keeps the selected list item on screen. If it lies above the top row, or the top row starts
    * partway into it, it becomes the first row. Otherwise the rows from the top are counted, and
    * the view scrolls only if they exceed visibleRows.
    */
   private void ensureSelectedVisible() {
      if (this.selectedIndex >= this.topIndex && (this.selectedIndex != this.topIndex || this.topOffset == 0)) {
         int endIndex = this.selectedIndex;
         int startOffset = this.topOffset;
         int startIndex = this.topIndex;
         int actualSpan = -1;
         // rows from the top row through the end of the selected item
         if (startIndex >= 0
            && startIndex < this.wrappedLines.length
            && endIndex >= 0
            && endIndex < this.wrappedLines.length
            && startOffset >= 0
            && startOffset < this.wrappedLines[startIndex].length) {
            actualSpan = this.wrappedLines[startIndex].length - startOffset;

            for (int i = startIndex + 1; i < endIndex; i++) {
               actualSpan += this.wrappedLines[i].length;
            }

            actualSpan += this.wrappedLines[endIndex].length;
         }

         // An index that fails the range checks leaves the span at -1, so the view is left
         // unchanged.
         if (actualSpan <= visibleRows) {
            return;
         }

         // scroll so that the selected item ends on the last visible row
         int rowsFromTop = visibleRows;
         this.topIndex = this.selectedIndex + 1;

         // Walks back from the selected item, subtracting each item's rows. The item where the
         // remaining count falls inside becomes the top, skipping its leading rows. For example,
         // with rows [2, 3, 2], visibleRows 4 and item 2 selected: item 2 uses 2, leaving 2, and
         // item 1 has 3 rows, so topOffset is 1.
         while (rowsFromTop > 0) {
            this.topIndex--;
            if (rowsFromTop < this.wrappedLines[this.topIndex].length) {
               this.topOffset = this.wrappedLines[this.topIndex].length - rowsFromTop;
               break;
            }

            rowsFromTop -= this.wrappedLines[this.topIndex].length;
            this.topOffset = 0;
         }
      } else {
         this.topIndex = this.selectedIndex;
         this.topOffset = 0;
      }
   }

   protected final void enterRunState() {
      // Stamps the start time that mode 2 measures its timeout from.
      this.startTime = System.currentTimeMillis();
      this.state = 2;
   }

   protected final void finish() {
      this.notifyActivated();
      super.setFinished(true);
   }

   /**
    * Runs once per update: mode 2 checks the timeout, modes 4 and 7 animate and ease, mode 5 types
    * one character, and mode 6 scrolls one pixel.
    */
   protected final void updateContent() {
      switch (this.mode) {
         case 1:
         default:
            break;
         case 2:
            if (this.timeoutMillis != -1L && System.currentTimeMillis() > this.startTime + this.timeoutMillis) {
               this.close();
            }
            break;
         case 4:
         case 7:
            if (this.portrait != null) {
               this.portrait.advance();
            }

            // Takes element 1 of UiUtils.easePoint's result as the next scrollPosition, moving
            // toward scrollOffset.
            this.scrollPosition = UiUtils.easePoint(0, this.scrollPosition, 0, this.scrollOffset)[1];
            break;
         case 5:
            this.charIndex++;
            if (this.charIndex >= this.lines[this.lineIndex].length()) {
               this.lineIndex++;
               this.charIndex = 0;
               // Past the last line, clamps to fully typed so paint and the skip check see a
               // complete final line.
               if (this.lineIndex >= this.lines.length) {
                  this.lineIndex = this.lines.length - 1;
                  this.charIndex = this.lines[this.lineIndex].length();
               } else if ((this.lineIndex + 1) * UiUtils.lineHeight > this.height / 2) {
                  this.scrollPixel -= UiUtils.lineHeight;
               }
            }
            break;
         case 6:
            if (this.lines == null) {
               this.notifyActivated();
               this.setFinished(true);
            } else {
               // After a line rises a full line height above the top, the offset resets and the
               // next line becomes topIndex. This keeps scrollPixel above -lineHeight from then
               // on.
               this.scrollPixel--;
               if (this.scrollPixel < -UiUtils.lineHeight) {
                  this.scrollPixel = 0;
                  this.topIndex++;
                  // Finishes once the last line has scrolled away.
                  if (this.topIndex >= this.lines.length) {
                     this.setFinished(true);
                     this.notifyActivated();
                  }
               }
            }
      }
   }

   /**
    * A list that closes as soon as an item is selected.
    */
   public static Dialog createList(String[] items, byte leftIcon, byte rightIcon, boolean canCancel) {
      return createSelectableList(items, leftIcon, rightIcon, canCancel, true);
   }

   public static Dialog createSelectableList(String[] items, byte leftIcon, byte rightIcon, boolean canCancel, boolean closesOnSelect) {
      // A null or empty item array yields null rather than a dialog.
      if (items != null && items.length != 0) {
         Dialog dialog = new Dialog((byte)1);
         dialog.canCancel = canCancel;
         dialog.closesOnSelect = closesOnSelect;
         int totalRows = 0;
         // Leaves 15 pixels on each side; the wrap width drops another 6 for the frame.
         int dialogWidth = GameScreen.screenWidth - 30;
         dialog.wrappedLines = new String[items.length][];
         dialog.textWidth = dialogWidth - 6;

         for (int i = 0; i < items.length; i++) {
            dialog.wrappedLines[i] = UiUtils.splitText(items[i], UiUtils.defaultFont, dialog.textWidth);
            totalRows += dialog.wrappedLines[i].length;
         }

         dialog.rowCount = totalRows;
         // For example, screen height 320 and lineHeight 16 give (320 - 36) / 16 = 17 rows, a
         // height of 278 and y = 160 - 139 = 21.
         int maxRows = (GameScreen.screenHeight - 30 - 6) / UiUtils.lineHeight;
         int dialogHeight;
         if (totalRows > maxRows) {
            dialogHeight = maxRows * UiUtils.lineHeight + 6;
            dialog.scrollable = true;
            // A scrollable list widens by 10 pixels to make room for the bar drawn near the right
            // edge.
            dialogWidth += 10;
         } else {
            dialogHeight = totalRows * UiUtils.lineHeight + 6;
            dialog.scrollable = false;
         }

         dialog.x = 15;
         dialog.targetX = 15;
         dialog.originX = 15;
         dialog.y = GameScreen.screenHeight / 2 - dialogHeight / 2;
         dialog.targetY = dialog.y;
         dialog.width = dialogWidth;
         dialog.targetWidth = dialogWidth;
         dialog.originWidth = dialogWidth;
         dialog.height = dialogHeight;
         dialog.targetHeight = dialogHeight;
         dialog.leftIcon = leftIcon;
         dialog.rightIcon = rightIcon;
         // The target width keeps the full size while the box starts at zero width.
         dialog.width = 0;
         return dialog;
      } else {
         return null;
      }
   }

   /**
    * Sized like the list but never scrolls; durationMillis -1 waits for a key.
    */
   public static Dialog createTimed(String text, long durationMillis) {
      Dialog dialog = new Dialog((byte)2);
      dialog.timeoutMillis = durationMillis;
      int dialogWidth = GameScreen.screenWidth - 30;
      dialog.lines = UiUtils.splitText(text, UiUtils.defaultFont, dialogWidth - 6);
      int dialogHeight = 0;
      int maxRows = (GameScreen.screenHeight - 30 - 6) / UiUtils.lineHeight;
      if (dialog.lines.length > maxRows) {
         dialogHeight = maxRows * UiUtils.lineHeight + 6;
      } else {
         dialogHeight = dialog.lines.length * UiUtils.lineHeight + 6;
      }

      dialog.x = 15;
      dialog.targetX = 15;
      dialog.originX = 15;
      dialog.y = GameScreen.screenHeight / 2 - dialogHeight / 2;
      dialog.targetY = dialog.y;
      dialog.width = dialogWidth;
      dialog.targetWidth = dialogWidth;
      dialog.originWidth = dialogWidth;
      dialog.height = dialogHeight;
      dialog.targetHeight = dialogHeight;
      dialog.width = 0;
      return dialog;
   }

   /**
    * Builds the full-width speech box; null text becomes empty.
    */
   public static Dialog createLabeled(String text, String label, AnimationPlayer extra, byte flags) {
      if (text == null) {
         text = "";
      }

      Dialog dialog = new Dialog((byte)4);
      dialog.width = dialog.targetWidth = dialog.originWidth = GameScreen.screenWidth;
      dialog.height = dialog.targetHeight = UiUtils.lineHeight * maxVisibleLines + 6;
      dialog.flags = flags;
      if ((dialog.flags & 4) != 0) {
         // At the top with a portrait, a short box is moved down so its inner bottom line, where
         // the portrait is anchored, lands at y 80.
         if (extra != null && dialog.height - 3 < 80) {
            dialog.y = 80 - dialog.height;
            dialog.y += 3;
         } else {
            dialog.y = 0;
         }
      } else {
         dialog.y = GameScreen.screenHeight - dialog.height;
      }

      dialog.x = dialog.targetX = dialog.originX = 0;
      dialog.targetY = dialog.y;
      dialog.label = label;
      dialog.portrait = extra;
      if (dialog.portrait != null) {
         // A portrait takes 80 pixels of wrap width and the side strip takes 9.
         dialog.lines = UiUtils.splitText(text, UiUtils.defaultFont, dialog.width - 80 - 9);
      } else {
         dialog.lines = UiUtils.splitText(text, UiUtils.defaultFont, dialog.width - 9);
      }

      // Bit 2 starts the box off the right edge at full width, to slide in, and mirrors the
      // portrait; otherwise the box grows from zero width.
      if ((flags & 2) != 0) {
         dialog.x = dialog.originX + dialog.originWidth;
         if (extra != null) {
            extra.setMirrored(true);
         }
      } else {
         dialog.width = 0;
      }

      return dialog;
   }

   public static Dialog createMessage(String text) {
      if (text == null) {
         // Rejects null outright, unlike createLabeled, which substitutes empty text.
         throw new NullPointerException("message == null");
      } else {
         Dialog dialog = new Dialog((byte)5);
         dialog.height = GameScreen.screenHeight;
         dialog.targetHeight = dialog.height;
         dialog.width = GameScreen.screenWidth;
         dialog.targetWidth = dialog.width;
         dialog.originWidth = dialog.width;
         dialog.x = 0;
         dialog.targetX = 0;
         dialog.originX = 0;
         dialog.y = 0;
         dialog.targetY = 0;
         dialog.lines = UiUtils.splitText(text, UiUtils.defaultFont, dialog.width - 6);
         // Starts in the running state, so keys and typing work without enterRunState.
         dialog.state = 2;
         return dialog;
      }
   }

   public static Dialog createImageText(String text, String imagePath) {
      Dialog dialog = new Dialog((byte)6);
      dialog.height = GameScreen.screenHeight;
      dialog.targetHeight = dialog.height;
      dialog.width = GameScreen.screenWidth;
      dialog.targetWidth = dialog.width;
      dialog.originWidth = dialog.width;
      dialog.x = 0;
      dialog.targetX = 0;
      dialog.originX = 0;
      dialog.y = 0;
      dialog.targetY = 0;
      dialog.icon = UiUtils.loadImage(imagePath);
      dialog.lines = UiUtils.splitText(text, UiUtils.defaultFont, dialog.width - 6);
      dialog.state = 2;
      // Each branch puts the first line at the screen bottom, since drawY plus scrollPixel equals
      // height with or without an icon.
      dialog.scrollPixel = dialog.height;
      if (dialog.icon != null) {
         if (dialog.icon.getHeight() < dialog.height / 2) {
            dialog.scrollPixel = dialog.height / 2;
         } else {
            dialog.scrollPixel = dialog.height - dialog.icon.getHeight();
         }
      }

      dialog.rightIcon = 0;
      return dialog;
   }

   public final void close() {
      // Mode 4 boxes with bit 2 slide back out to the right; every other box shrinks to zero
      // width.
      if (this.mode == 4 && (this.flags & 2) != 0) {
         this.targetX = this.originX + this.originWidth;
      } else {
         this.targetWidth = 0;
      }

      // State 3 stops key handling, the arrow and the portrait.
      this.state = 3;
   }

   private void drawBackground(Graphics renderer) {
      renderer.setColor(this.backgroundColor);
      // Uses the same one-pixel-smaller size as the clip set in paint.
      renderer.fillRect(this.x, this.y, this.width - 1, this.height - 1);
   }

   private void drawFrame(Graphics renderer) {
      // Three nested rectangles 1 pixel apart, then the corner image at each corner with a
      // different transform value.
      if (cornerImage != null) {
         renderer.setColor(this.frameOuterColor);
         renderer.drawRect(this.x, this.y, this.width - 1, this.height - 1);
         renderer.setColor(this.frameMiddleColor);
         renderer.drawRect(this.x + 1, this.y + 1, this.width - 3, this.height - 3);
         renderer.setColor(this.frameInnerColor);
         renderer.drawRect(this.x + 2, this.y + 2, this.width - 5, this.height - 5);
         UiUtils.drawImageRegion(renderer, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 0, this.x, this.y, 20);
         UiUtils.drawImageRegion(
            renderer,
            cornerImage,
            0,
            0,
            cornerImage.getWidth(),
            cornerImage.getHeight(),
            5,
            this.x + this.width - cornerImage.getWidth(),
            this.y,
            20
         );
         UiUtils.drawImageRegion(
            renderer,
            cornerImage,
            0,
            0,
            cornerImage.getWidth(),
            cornerImage.getHeight(),
            3,
            this.x + this.width - cornerImage.getWidth(),
            this.y + this.height - cornerImage.getHeight(),
            20
         );
         UiUtils.drawImageRegion(
            renderer, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 6, this.x, this.y + this.height - cornerImage.getHeight(), 20
         );
      }
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * Joins the selected item's wrapped rows back together with no separator; returns null when
    * there is no list or the index is out of range.
    */
   public final String getTitle() {
      if (this.wrappedLines != null && this.selectedIndex >= 0 && this.selectedIndex < this.wrappedLines.length) {
         StringBuffer buffer = new StringBuffer();

         for (int i = 0; i < this.wrappedLines[this.selectedIndex].length; i++) {
            buffer.append(this.wrappedLines[this.selectedIndex][i]);
         }

         return buffer.toString();
      } else {
         return null;
      }
   }

   /**
    * Draws a 9-pixel decorative strip with colours mirrored from both edges toward column 4, and
    * 2-pixel caps at top and bottom; it shows no position.
    */
   private static void drawScrollbar(Graphics renderer, int startX, int startY, int height) {
      renderer.setColor(0);
      renderer.drawLine(startX, startY, startX, startY + height - 1);
      renderer.drawLine(startX + 9 - 1, startY, startX + 9 - 1, startY + height - 1);
      renderer.setColor(8209160);
      renderer.drawLine(startX + 1, startY, startX + 1, startY + height - 1);
      renderer.drawLine(startX + 9 - 2, startY, startX + 9 - 2, startY + height - 1);
      renderer.setColor(9983497);
      renderer.drawLine(startX + 2, startY, startX + 2, startY + height - 1);
      renderer.drawLine(startX + 9 - 3, startY, startX + 9 - 3, startY + height - 1);
      renderer.setColor(15440139);
      renderer.drawLine(startX + 3, startY, startX + 3, startY + height - 1);
      renderer.drawLine(startX + 9 - 4, startY, startX + 9 - 4, startY + height - 1);
      renderer.setColor(16304136);
      renderer.drawLine(startX + 4, startY, startX + 4, startY + height - 1);
      renderer.setColor(16444773);
      renderer.fillRect(startX + 1, startY + 1, 7, 2);
      renderer.fillRect(startX + 1, startY + height - 1 - 2, 7, 2);
   }

   static {
      // Computed once at class load, so GameScreen.screenHeight and UiUtils.lineHeight must
      // already hold their values when Dialog is first used.
      visibleRows = (GameScreen.screenHeight - 30 - 6) / UiUtils.lineHeight;
      cornerImage = null;
   }
}
