/*
 * Draws and drives a scrolling list menu of up to 16 rows, each with a label and optionally a list
 * of values the player can cycle. Rows are filled through addItem or loadItems and setItemState;
 * reset then clamps the selection and works out how many rows fit. Each frame, paintMenu draws the
 * window of rows from firstVisible, with highlight, values and a scroll bar. Key, pointer and
 * soft-key input either move selected, skipping rows whose state is not 0, or cycle valueIndex of
 * the selected row. scrollToSelected keeps that window following the selection.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UpgradeMenu implements Screen {
	public static final Font font;

	/**
	 * Drawn at the right end of the selected row's underline bar.
	 */
	public Image helmetIcon = null;
	
	static {
		font = Fonts.menuFont;
	}

	public int screenWidth;
	public int screenHeight;
	public int listTop;
	public int listWidth;
	public int listHeight;
	public int itemPadding;
	public int valueRightMargin;
	public int barWidth;
	public int valueColumnX;
	public boolean visible;
	public FontRenderer pixFont;
	public FontRenderer numFont;
	public long lastInputTime;
	/**
	 * Index of the top row of the visible window.
	 */
	private int firstVisible;
	public int visibleRows;
	/**
	 * handleKey ignores every key while this is above zero; reset sets it back to 0.
	 */
	public int inputLock;
	public String title;
	public App app;
	public int selected;
	public String labels[];
	/**
	 * 0 means normal and 2 means disabled for drawing; navigation skips any row whose state is not
	 * 0.
	 */
	public int states[];
	/**
	 * Up to 4 value strings per row; valueCounts holds how many are used and valueIndex holds the
	 * one shown.
	 */
	public String values[][];
	public int valueCounts[];
	public int valueIndex[];
	/**
	 * Used only when hasCustomLayout is set; the Y entries are absolute row positions.
	 */
	public int offsetsX[];
	public int offsetsY[];
	public boolean hasCustomLayout;
	public int itemCount;
	public int itemHeight;
	public int scrollSpeed;
	public int labelX;
	public boolean upHeld;
	public boolean downHeld;
	public boolean leftHeld;
	public boolean rightHeld;
	
	/**
	 * Every per-row array is fixed at 16 entries, which caps the menu at 16 rows. On a
	 * 176-pixel-wide screen, listWidth is 170, barWidth 153 and valueColumnX 151.
	 */
	public UpgradeMenu(App pApp, String title, int pScrollX, int pScrollY) {
		helmetIcon = null;
		
		labels = new String[16];
		states = new int[16];
		values = new String[16][4];
		valueCounts = new int[16];
		valueIndex = new int[16];
		offsetsX = new int[16];
		offsetsY = new int[16];
		this.title = null;
		app = pApp;
		screenWidth = App.screenWidth;
		screenHeight = App.screenHeight;
		listTop = 70;
		listWidth = screenWidth - 6;
		listHeight = screenHeight - listTop - Layout.bottomMargin;
		itemPadding = 11;
		valueRightMargin = 2;
		barWidth = listWidth - 16 - 1;
		valueColumnX = barWidth - 2;
		itemHeight = 16;
		scrollSpeed = 5;
		labelX = itemPadding;
		this.title = title;
		pApp.setScrollOffset(pScrollX, pScrollY);

		visible = true;
		pixFont = new FontRenderer("/menu/carupgrade-pix.png", 2);
		numFont = new FontRenderer("/menu/carupgrade-num.png", 3);
		
		helmetIcon = ImageLoader.loadImage("/menu/helmet.png");
	}

	/**
	 * The selection is clamped into range before setSelected, and an empty list ends at 0.
	 * firstVisible is zeroed after the row count is computed so scrollToSelected places the window
	 * from the top.
	 */
	public void reset() {
		labelX = itemPadding;
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		lastInputTime = System.currentTimeMillis();
		inputLock = 0;
		if (selected >= itemCount) {
			selected = itemCount - 1;
		}
		if (selected < 0) {
			selected = 0;
		}
		setSelected(selected);
		computeVisibleRows();
		firstVisible = 0;
		scrollToSelected();
	}
	
	public void deactivate() {
		app.setScrollOffset(0, 0);
	}
	
	/**
	 * pGfx is unused and the return value is always 81.
	 */
	public final int drawHeader(Graphics pGfx, String pCaptionText) {
		app.drawText(pCaptionText, listTop - 8 + 4, UpgradeMenu.font, 0xFFFFFF);
		return 81;
	}
	
	/**
	 * Rows start at listTop + 8 when there is a title, otherwise at 0. A custom layout instead
	 * places each row at the screen centre plus its X offset, at its own Y.
	 */
	public final void paintItems(Graphics pGfx) {
	
		if(!visible)
			return;
		
		int itemY;

		itemY = 0;
		if (title != null) {
			itemY = listTop + 8;
		}
		int lastItem;
		if ((lastItem = firstVisible + visibleRows) > itemCount) {
			lastItem = itemCount;
		}
		drawClippedBackground(pGfx, 3, listTop, listWidth, listHeight);
		int totalRenderedItems = 0;
		
		int pIdx = firstVisible;
		while (pIdx < lastItem) {
			if (pIdx > itemCount) {
				break;
			}
			int scroll = labelX;
			if (hasCustomLayout) {
				scroll = App.screenWidth / 2;
				scroll += offsetsX[pIdx];
				itemY = offsetsY[pIdx];
			}
			// 0 = normal, 1 = selected, 2 = disabled
			int itemState = 0;
			if (pIdx == selected) {
				itemState = 1;
			}
			// The disabled state overrides the selected state.
			if (states[pIdx] == 2) {
				itemState = 2;
			}

			int itemX = scroll + 3;
			int labelY = itemY + 2;
			int barColor = 0x7F6200;
			
			if (itemState == 1) {
				// The underline bar and helmet are skipped only while MainMenuScreen.currentScreen
				// is 12.
				if (MainMenuScreen.currentScreen != 12) {
					
					pGfx.setColor(barColor);
					pGfx.fillRect(7, labelY + 8 + 2, (listWidth - 8), 2);
					
					pGfx.drawImage(helmetIcon, -6 + listWidth - helmetIcon.getWidth(), labelY + 8 + 2, Graphics.VCENTER | Graphics.LEFT);
				}
			}
			drawItemLabel(pGfx, labels[pIdx], itemX + 10, labelY, 20, itemState);

			totalRenderedItems++;
			if (valueCounts[pIdx] != 0) {
				int valueX = App.screenWidth - valueRightMargin;
				drawItemLabel(pGfx, values[pIdx][valueIndex[pIdx]], valueX, itemY + 2, 24, itemState);
			}
			
			itemY += (itemHeight);
			pIdx++;
		}
		if (itemCount > 0) {
			app.drawPanel(pGfx, 3, listTop - 1, listWidth, listHeight);
		}
		if (title != null) {
			drawCaption(pGfx, title);
		}
		if (itemCount != 0) {
			// The bar size is the share of rows drawn, as a percentage plus 2. Drawing 6 of 10
			// rows gives 62 and a bar is drawn; 10 of 10 gives 102 and no bar is drawn. The
			// position is firstVisible as a percentage of itemCount.
			int scrollBarSize = (totalRenderedItems * 100) / itemCount + 2;
			
			int scrollBarFullSize = 100;
			if (scrollBarSize < scrollBarFullSize) {
				app.drawScrollBar(pGfx, 3 + listWidth - 12, listTop + 16, listHeight-32,
				(firstVisible * 100) / itemCount, scrollBarSize, upHeld,
				downHeld);
			}
		}
	}

	/**
	 * An out-of-range index falls back to row 0 rather than being clamped.
	 */
	public final void setSelected(int pSelected) {
		if (pSelected >= 0 && pSelected < itemCount) {
			selected = pSelected;
		} else {
			selected = 0;
		}
		scrollToSelected();
	}

	/**
	 * pAnchor is ignored. The style index 5, 6 or 7 follows the row state; normal and disabled
	 * text sits 4 pixels lower, and selected text sits 1 pixel higher with a highlight.
	 */
	public final void drawItemLabel(Graphics pGfx, String pText, int pDrawX, int pDrawY,
		int pAnchor, int pItemState) {
		switch (pItemState) {
		case 0:
			app.drawLabel(pText, pDrawX, pDrawY + 2 + 2, 1, 5);
			break;
		case 1:
			app.drawHighlightedLabel(pText, pDrawX, pDrawY - 1, 1, 6, 0xFFFFFF, 16);
			break;
		case 2:
			app.drawLabel(pText, pDrawX, pDrawY + 2 + 2, 1, 7);
			break;
		}
	}

	/**
	 * Draws the background only inside a box inset by 5 pixels on every side, then restores the
	 * caller's clip.
	 */
	public final void drawClippedBackground(Graphics pGfx, int pX, int pY, int pWidth, int pHeight) {
		if (App.backgroundImage != null) {

			int clipX = pGfx.getClipX();
			int clipY = pGfx.getClipY();
			int clipW = pGfx.getClipWidth();
			int clipH = pGfx.getClipHeight();
			
			pGfx.setClip(pX + 5, pY + 5, pWidth - 10, pHeight - 10);
			pGfx.drawImage(App.backgroundImage, pX + 5, pY + 5, 0);

			pGfx.setClip(clipX, clipY, clipW, clipH);
		}
	}

	/**
	 * Draws five pips with pixFont glyphs. pLevel is turned into a zero-based index, so pips below
	 * it use "1", the pip at it uses "2" only when an increase is available and the row is
	 * selected, and the rest use "3". With pLevel 3, pips 0 and 1 show "1", pip 2 shows "2" or
	 * "3", and pips 3 and 4 show "3". A nonzero pIncreaseTo is drawn as "$" plus the number,
	 * right-aligned 46 pixels before the value column.
	 */
	public final void drawSlider(Graphics pGfx, int pX, int pY, int pLevel, int pIncreaseTo,
		boolean pIsSelected, boolean pHasLevelIncrease) {
		int tickCount = 5;
		int drawX = pX;
		int drawY = pY;
		drawX += 23;
		int tickWidth = barWidth - 46;
		
		pGfx.setColor(0x7F6200);
		pGfx.fillRect(drawX - 23, drawY + 3, 23, 2);
		pGfx.fillRect(drawX + tickWidth + 7, drawY + 3, 23, 2);
		
		pixFont.draw(pGfx, "0", drawX, drawY);
		pixFont.draw(pGfx, Integer.toString(tickCount - 1), drawX + tickWidth, drawY);

		pGfx.setColor(0xFFC600);
		pGfx.fillRect(drawX + 7, drawY - 1, tickWidth - 7, 1);
		pGfx.fillRect(drawX + 7, drawY + 9 - 1, tickWidth - 7, 1);

		pLevel--;
		for (int i = 0; i < tickCount; i++) {
			if (i <= pLevel) {
				if (i == pLevel) {
					if (pHasLevelIncrease) {
						if (pIsSelected) {
							pixFont.draw(pGfx, "2", 11 + drawX + i * 6, drawY);
						} else {
							pixFont.draw(pGfx, "3", 11 + drawX + i * 6, drawY);
						}
					} else {
						pixFont.draw(pGfx, "3", 11 + drawX + i * 6, drawY);
					}
				} else {
					pixFont.draw(pGfx, "1", 11 + drawX + i * 6, drawY);
				}
			} else {
				pixFont.draw(pGfx, "3", 11 + drawX + i * 6, drawY);
			}
		}

		if (pIncreaseTo != 0) {
			StringBuffer valueBuf = new StringBuffer();
			valueBuf.append("$").append(pIncreaseTo);
			int width = numFont.measure(valueBuf.toString());
			numFont.draw(pGfx, valueBuf.toString(), drawX + valueColumnX - width - 46,
				drawY);
		}
	}
	
	/**
	 * Always reports the key as handled. Up and down wrap around the ends and keep stepping until
	 * they reach a row in state 0, then mark the direction as held for the scroll-bar arrows.
	 */
	public boolean handleKey(int pKeyCode) {
		
		if (inputLock > 0) {
			return true;
		}
		
		switch (pKeyCode) {
			case 50:	// '2'
			case -1:	// up
				do {
					selected--;
					if (selected < 0) {
						selected = itemCount - 1;
					}
				} while (states[selected] != 0);
				setSelected(selected);
				upHeld = true;
				lastInputTime = System.currentTimeMillis();
				break;
				
			case 56:	// '8'
			case -2:	// down
				do {
					selected++;
					if (selected >= itemCount) {
						selected = 0;
					}
				} while (states[selected] != 0);
				setSelected(selected);
				downHeld = true;
				lastInputTime = System.currentTimeMillis();
				break;
				
			case 52:	// '4'
			case -3:	// left
				decrementValue();
				leftHeld = true;
				lastInputTime = System.currentTimeMillis();
				break;
				
			case 54:	// '6'
			case -4:	// right
				incrementValue();
				rightHeld = true;
				lastInputTime = System.currentTimeMillis();
				break;
	
			case 53:	// '5'
			case -5:	// fire
				nextValue();
				break;
				
			// -100 steps the value backwards.
			case -100:
				previousValue();
				break;
				
			case -6:
				handleAction(app.leftSoftKey);
				break;
				
			case -7:
				handleAction(app.rightSoftKey);
				break;
		}
		return true;
	}
	
	/**
	 * The held-direction flags are cleared once 250 ms pass without input.
	 */
	public void paintMenu(Graphics pGfx) {
		long now = System.currentTimeMillis();
		if ((upHeld || downHeld || leftHeld || rightHeld) && (now - lastInputTime) > 250L) {
			upHeld = false;
			downHeld = false;
			leftHeld = false;
			rightHeld = false;
		}
		paintItems(pGfx);
		app.refreshScroll(scrollSpeed);
	}
	
	public void onSelect(int pOption) {
		
	}

	public void onCancel(int pOption) {
	
	}

	public void nextValue() {
		incrementValue();
	}

	public void previousValue() {
		decrementValue();
	}

	/**
	 * Wraps below zero to the last value: with 3 values, index 0 becomes 2. Rows without values
	 * are left alone.
	 */
	public final void decrementValue() {
		if (valueCounts[selected] == 0) {
			return;
		}
		if (--valueIndex[selected] < 0) {
			valueIndex[selected] = valueCounts[selected] - 1;
		}
	}

	public final void incrementValue() {
		if (valueCounts[selected] == 0) {
			return;
		}
		// Wraps past the last value back to 0.
		if (++valueIndex[selected] >= valueCounts[selected]) {
			valueIndex[selected] = 0;
		}
	}

	/**
	 * Picks the visible row whose band strictly contains pY, using the same row positions as
	 * paintItems. A disabled row under the point ends the search without changing the selection.
	 * pX is unused.
	 */
	public void selectAt(int pX, int pY) {
		int y = 0;

		if (title != null) {
			y = listTop + 8;
		}
		
		int next = firstVisible + visibleRows;

		if (next > itemCount) {
			next = itemCount;
		}

		for (int i = firstVisible; i < next; i++) {
			if (hasCustomLayout) {
				y = offsetsY[i];
			}
			
			if (pY <= y || pY >= y + itemHeight) {
				y += itemHeight;
				continue;
			}
			if (states[i] == 0) {
				selected = i;
			}
			break;
		}
	}
	
	public void onPointerClick(int pX, int pY) {
		// Taps below the soft-key line act as soft keys, split at x = 88. A tap on an enabled row
		// selects it and runs the left soft key action, which still goes through the inputLock
		// check in handleKey.
		int softKeysY = 208 - app.bottomPanel.height;
	    if (pY > softKeysY) {
	        if (pX > 88) {
	            handleKey(-7);
	        } else {
	            handleKey(-6);
	        }
	    } else {
	        if (!visible) {
	            return;
	        }
	    	int y;
	    	
			y = 0;
			if (title != null) {
				y = listTop + 8;
			}
			int end;
			if ((end = firstVisible + visibleRows) > itemCount) {
				end = itemCount;
			}
			for (int index = firstVisible; index < end; index++) {
				if (hasCustomLayout) {
					y = offsetsY[index];
				}
				if (pY > y && pY < y + itemHeight) {
					if (states[index] == 0) {
						selected = index;
						handleKey(-6);
						return;
					}
					return;
				}
				y += itemHeight;
			}
	    }
	}
	
	public void hoverAt(int pX, int pY) {
		selectAt(pX, pY);
	}

	/**
	 * Actions 1, 4, 6 and 7 step the selected value forward, 2 and 3 step it back, and all others
	 * do nothing.
	 */
	public final void handleAction(int pLskAction) {
	    switch (pLskAction) {
	        case 1:
	        case 4:
	        case 6:
	        case 7:
	            nextValue();
	            break;
	        case 2:
	        case 3:
	            previousValue();
	            break;
	        default:
	            break;
	    }
	}
	
	/**
	 * There is no bounds check, so a seventeenth item overflows the 16-entry arrays. valueIndex is
	 * not reset here.
	 */
	public final void addItem(String pText) {
		labels[itemCount] = pText;
		states[itemCount] = 0;
		valueCounts[itemCount] = 0;
		itemCount++;
	}
	
	/**
	 * -1 addresses the row most recently added.
	 */
	public final void setItemState(int pState, int pItem) {
		if (pItem == -1) {
			pItem = itemCount - 1;
		}
		states[pItem] = pState;
	}
	
	/**
	 * Only the count is reset; old labels stay in the arrays but are not drawn.
	 */
	public final void clearItems() {
		itemCount = 0;
	}
	
	public final void loadItems(int pLabelIDs[], int pLabelCount) {
		clearItems();
		for (int i = 0; i < pLabelCount; i++) {
			addItem(App.texts[pLabelIDs[i]]);
		}
	}

	public final int drawCaption(Graphics pGfx, String pCaption) {
		return drawHeader(pGfx, pCaption);
	}
	
	/**
	 * Rows that fit between a 4-pixel top inset and a 16-pixel bottom inset, capped at itemCount:
	 * a listHeight of 120 gives (104 - 4) / 16 = 6.
	 */
	public final void computeVisibleRows() {
		int lastRowPixelPos = listHeight - 16;
		int startPixelPos = 4;
		visibleRows = (lastRowPixelPos - startPixelPos) / itemHeight;
		if (visibleRows > itemCount) {
			visibleRows = itemCount;
		}
	}
	
	/**
	 * Keeps one row of context around the selection when possible. With 6 visible rows out of 10,
	 * firstVisible 0 and selected 5, the window first stays at 0 and then moves to 1. Selecting
	 * row 3 while firstVisible is 3 moves the window to 2.
	 */
	public final void scrollToSelected() {
		if (selected <= firstVisible) {
			firstVisible = selected;
			if (firstVisible > 0) {
				firstVisible--;
			}

		}
		else if (selected >= (firstVisible + visibleRows) - 1) {
			firstVisible = selected - visibleRows + 1;
			if ((firstVisible + visibleRows) < itemCount) {
				firstVisible++;
			}
		}
	}
}
