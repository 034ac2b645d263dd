/*
 * Draws a game menu on a Canvas in one of two modes chosen by game.levelmenu: a vertical text list
 * shown five rows at a time, or a paged three-column grid of level cells whose locks come from
 * game.progress. Key and pointer input move selectedIndex. The visible window is then refitted by
 * scrollToSelection in list mode or by updatePage in grid mode. Activation is sent to leftCommand
 * or rightCommand through the registered CommandListener. Pointer handlers turn taps and swipes
 * into calls to keyPressed with raw codes, so unlock checks and command dispatch all happen in one
 * place. showNotify loads the images and starts or wakes a worker thread that repaints about every
 * 30 ms and drives the menu sound; hideNotify pauses that thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {

	private Main game;

	/**
	 * animating is written by showNotify and hideNotify and read by the worker loop in run; worker
	 * is the thread that loop belongs to and is created only while it is null.
	 */
	private boolean animating;
	private Thread worker;

	private int width;
	private int height;

	/**
	 * bonusLevelCount applies when game.screenId is 100 and levelCount on every other level
	 * screen; each bounds selectedIndex and decides where grid paging wraps.
	 */
	private int levelCount = 90;
	private int bonusLevelCount = 60;
	/**
	 * Sizes items; addItem does no bounds check, so a 202nd label throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int maxItems = 201;

	private Command leftCommand;
	private Command rightCommand;
	/**
	 * Labels in insertion order; in grid mode paint draws items[index] as the text of each
	 * unlocked level cell shown.
	 */
	private String[] items = new String[maxItems];
	int itemCount = 0;
	/**
	 * In list mode both ends are inclusive and span at most visibleRows rows; in grid mode
	 * lastVisible is the exclusive end of the page, e.g. 12..24 for the second page, and may equal
	 * the level count.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0;
	/**
	 * List index in list mode, zero-based level index in grid mode; the pointer handlers set it
	 * and then call keyPressed(-6) to activate it.
	 */
	int selectedIndex = 0;
	private CommandListener commandListener;

	private int anchorFlags = Graphics.TOP | Graphics.LEFT;
	private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Rows shown at once in list mode; addItem and scrollToSelection keep the window within this
	 * many.
	 */
	private int visibleRows = 5;

	/**
	 * Loaded in showNotify and null until then; paint uses a solid fill only while backgroundImage
	 * is null.
	 */
	Image backgroundImage = null;
	Image levelBackgroundImage = null;
	Image buttonImage;
	Image selectImage = null;
	Image lockImage;
	Image ballDimImage = null;
	Image ballLitImage = null;
	Image lockBackImage = null;

	/**
	 * Cleared by a fire press on an unlocked list entry on screens 100 to 102; while false, arrow
	 * keys and row taps in list mode do nothing until a fire press on another screen sets it
	 * again.
	 */
	private boolean scrollEnabled;
	/**
	 * Horizontal px shift added to every grid cell during a drag, held within -50..50 by
	 * pointerDragged and reset to 0 on release.
	 */
	private int dragOffset;
	private int menuTop;
	private int menuCenterX;
	private int labelSize;
	private int labelX;
	private int labelY;
	private int labelWidth;
	private int labelHeight;
	private int leftCommandOffsetX;
	private int buttonBottomOffset;
	private int rightCommandOffsetX;
	private int leftCommandX;
	private int rightCommandMargin;
	private int softKeyHeight;
	private int mainMenuBottomMargin;
	private int menuSpacing;
	private int rowTextOffsetY;
	private int leftSoftKeyWidth;
	private int rightSoftKeyWidth;
	private int menuFontSize;
	private int ballSize;
	private int ballGap;
	private int bonusPagerOffset;
	private int levelPagerOffset;
	/**
	 * Fixed y of both soft-key labels; the button images under them are placed from
	 * game.screenHeight instead.
	 */
	private int commandLabelY;
	/**
	 * A page holds pageSize cells laid out columns wide, each cellWidth by cellHeight px from
	 * (gridLeft, gridTop); 12 and 3 give 4 rows. The arrow-key paging keeps a column in place only
	 * because pageSize is a multiple of columns.
	 */
	private int gridTop;
	private int columns;
	private int gridLeft;
	private int cellWidth;
	private int cellHeight;
	private int pageSize;
	private int iconSize;
	private int cellLabelOffsetY;
	private int cellLabelOffsetX;
	/**
	 * Hit-test origin, 8 px above and left of the drawn grid origin; recomputed on every press and
	 * release.
	 */
	private int gridOriginY;
	private int gridOriginX;
	/**
	 * Column of the last grid tap; it persists between taps.
	 */
	private int selectedColumn;

	/**
	 * Shared by the pointer handlers: pressX and pressY mark where the touch began, lastDragX
	 * where the last drag step was taken, pointerDown stays true until a handler consumes the
	 * touch, and dragged marks a release that turned the page.
	 */
	private int pressX;
	private int lastDragX;
	private int pressY;
	private boolean pointerDown;
	private boolean dragged;
	/**
	 * Scratch values for the current tap: px relative to the grid or list origin, then row and
	 * cell number.
	 */
	private int localX;
	private int localY;
	private int rowIndex;
	private int cellIndex;

	/**
	 * Sets the layout constants and registers with game before reading its screen size. width and
	 * height are used for the soft-key hit zones and for the clip reset in drawClipped. The Warmup
	 * instance is created and discarded.
	 */
	public MenuCanvas(String label, Main game) {

		new Warmup();

		this.scrollEnabled = true;
		this.dragOffset = 0;
		this.menuTop = 130;
		this.menuCenterX = 125;
		this.labelSize = 14;
		this.labelX = 64;
		this.labelY = 1;
		this.labelWidth = 130;
		this.labelHeight = 20;
		this.leftCommandOffsetX = 38;
		this.buttonBottomOffset = 17;
		this.rightCommandOffsetX = 201;
		this.leftCommandX = 9;
		this.rightCommandMargin = 18;
		this.softKeyHeight = 22;
		this.mainMenuBottomMargin = 100;
		this.menuSpacing = 30;
		this.rowTextOffsetY = 5;
		this.leftSoftKeyWidth = 90;
		this.rightSoftKeyWidth = 90;
		this.menuFontSize = 14;
		this.ballSize = 23;
		this.ballGap = 2;
		this.bonusPagerOffset = 12;
		this.levelPagerOffset = 20;
		this.commandLabelY = 385;
		this.gridTop = 15;
		this.columns = 3;
		this.gridLeft = 30;
		this.cellWidth = 65;
		this.cellHeight = 65;
		this.pageSize = 12;
		this.iconSize = 50;
		this.cellLabelOffsetY = 10;
		this.cellLabelOffsetX = -3;
		this.selectedColumn = 0;
		this.game = game;
		game.setScreen(this);
		width = game.screenWidth;
		height = game.screenHeight;
	}

	// Keeps the selected item inside the visible window of the list.
	private void scrollToSelection() {

		// A selection above the window becomes its first row, one below it becomes its last row.
		// With 5 rows, window 0..4 and selection 5, lastVisible becomes 5 and firstVisible 1.
		if (selectedIndex < firstVisible) {
			firstVisible = selectedIndex;
			lastVisible = firstVisible + visibleRows - 1;
		} else if (selectedIndex > lastVisible) {
			lastVisible = selectedIndex;
			firstVisible = (lastVisible - visibleRows) + 1;
		} else if ((lastVisible - firstVisible) < (visibleRows - 1)) {
			firstVisible--;
		}
		// These clamps keep the window within 0..itemCount-1; with no items lastVisible becomes
		// -1.
		if (lastVisible >= itemCount) {
			lastVisible = itemCount - 1;
		}
		if (firstVisible < 0) {
			firstVisible = 0;
		}
	}

	/**
	 * The switch on getGameAction moves the selection; the soft-key checks after it dispatch
	 * commands. Both parts run for every key, and the pointer handlers call this method with raw
	 * codes -1, -2, -6 and -7.
	 */
	public final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		// Grid only: step to the next level, wrapping from the last index to 0; list mode ignores
		// left and right.
		case -4:
		case Canvas.RIGHT:
			if (game.levelmenu) {
				if (game.screenId == 100) {
					if (selectedIndex == bonusLevelCount - 1) {
						selectedIndex = 0;
					} else {
						selectedIndex++;
					}
				} else if (selectedIndex == levelCount - 1) {
					selectedIndex = 0;
				} else {
					selectedIndex++;
				}
				// updatePage turns the page when the step lands on lastVisible, e.g. 11 to 12
				// moves the window from 0..12 to 12..24; the wrap to 0 shows the first page again.
				updatePage();

			}
			break;
		case -3:
		case Canvas.LEFT:
			if (game.levelmenu) {
				// Stepping left from 0 wraps to the last level, and updatePage then jumps to the
				// last page, e.g. 89 shows 84..90.
				if (selectedIndex == 0) {
					if (game.screenId == 100) {
						selectedIndex = bonusLevelCount - 1;
					} else {
						selectedIndex = levelCount - 1;
					}
				} else {
					selectedIndex--;
				}
				updatePage();
			}
			break;
		case -2:
		case Canvas.DOWN:
			if (game.levelmenu) {
				if (game.screenId == 100) {
					// The page number is selectedIndex / pageSize; cases 0 to 11 cover every page
					// for up to 144 levels, and a higher page leaves the selection unchanged.
					if (pageSize != bonusLevelCount) {
						switch (selectedIndex / pageSize) {
						default:
							break;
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
							// Moving down would leave the page, so go to the top row of the same
							// page in the same column. With 12 per page, 10 becomes 13, then 12 *
							// (13 / 12 - 1) + 13 % 3 = 1.
							if ((selectedIndex + columns) > (pageSize
									* (selectedIndex / pageSize) + pageSize - 1)) {
								selectedIndex += columns;
								selectedIndex = pageSize
										* ((selectedIndex / pageSize) - 1)
										+ selectedIndex % columns;
							} else {
								// One row down; the wrap below only matters when the count leaves
								// the last page partly filled.
								selectedIndex += columns;
								if (selectedIndex > bonusLevelCount - 1) {
									selectedIndex = pageSize
											* (selectedIndex / pageSize)
											+ selectedIndex % columns;
								}
							}
							break;
						}
					} else {
						// One page holds every level: step a row and wrap past the end to the top
						// row, index % columns.
						selectedIndex += columns;
						if (selectedIndex > bonusLevelCount - 1) {
							selectedIndex %= columns;
						}
					}
				} else if (pageSize != levelCount) {
					// Same paging as the bonus grid, bounded by levelCount.
					switch (selectedIndex / pageSize) {
					default:
						break;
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
						if ((selectedIndex + columns) > (pageSize
								* (selectedIndex / pageSize) + pageSize - 1)) {
							selectedIndex += columns;
							selectedIndex = pageSize
									* ((selectedIndex / pageSize) - 1)
									+ selectedIndex % columns;
						} else {
							// With 90 levels the last page is 84..89: from 88 the step gives 91,
							// past 89, so 12 * 7 + 91 % 3 = 85, the top row in the same column.
							selectedIndex += columns;
							if (selectedIndex > levelCount - 1) {
								selectedIndex = pageSize
										* (selectedIndex / pageSize)
										+ selectedIndex % columns;
							}
						}
						break;
					}
				} else {
					selectedIndex += columns;
					if (selectedIndex > levelCount - 1) {
						selectedIndex %= columns;
					}
				}
				updatePage();

			} else if (scrollEnabled && itemCount > 0) {
				// Next row, wrapping from the last item to 0, then move the window to it.
				selectedIndex = (selectedIndex + 1) % itemCount;
				scrollToSelection();
				repaint();
			}
			break;
		case -1:
		case Canvas.UP:
			if (game.levelmenu) {
				if (game.screenId == 100) {
					if (pageSize != bonusLevelCount) {
						switch (selectedIndex / pageSize) {
						default:
							break;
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
							// The selection is in the page's top row, so it moves to the same
							// column in the bottom row instead of leaving the page.
							if ((selectedIndex - columns) < (pageSize * (selectedIndex / pageSize))) {
								// Taken on the top row of a partially filled last page: the added
								// amount is that page's size rounded down to whole rows, less one
								// row if that passes the end.
								if ((pageSize / columns) * columns
										+ selectedIndex >= bonusLevelCount + columns) {
									selectedIndex += ((bonusLevelCount - ((bonusLevelCount
											/ pageSize) - ((bonusLevelCount % pageSize == 0) ? 1
											: 0))
											* pageSize)
											/ columns)
											* columns;
									if (selectedIndex > bonusLevelCount - 1) {
										selectedIndex -= columns;
									}
								} else {
									// Full pages: index + 12 is the same column one page later,
									// and subtracting columns once it passes this page's end lands
									// on the bottom row. Example: 1 becomes 13, which passes 11,
									// so 10.
									selectedIndex = (pageSize / columns) * columns
											+ selectedIndex;
									if (selectedIndex > (pageSize
											* ((selectedIndex / pageSize) - 1)
											+ pageSize - 1)) {
										selectedIndex -= columns;
									}
								}
							} else {
								// Not in the top row: one row up on the same page.
								selectedIndex -= columns;
							}
							break;
						}
					} else if (selectedIndex - columns >= 0) {
						selectedIndex -= columns;
					} else {
						selectedIndex = (bonusLevelCount / columns)
								* columns + selectedIndex;
						if (selectedIndex > bonusLevelCount - 1) {
							selectedIndex -= columns;
						}
					}
				} else if (pageSize != levelCount) {
					switch (selectedIndex / pageSize) {
					default:
						break;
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
						if ((selectedIndex - columns) < (pageSize * (selectedIndex / pageSize))) {
							// (levelCount / pageSize), less one when it divides evenly, is the
							// last page's number. With 90 levels, for 84: 12 + 84 >= 93, so add
							// ((90 - 7 * 12) / 3) * 3 = 6 to get 90, which passes 89, giving 87.
							if ((pageSize / columns) * columns
									+ selectedIndex >= levelCount + columns) {
								selectedIndex += ((levelCount - ((levelCount
										/ pageSize) - ((levelCount % pageSize == 0) ? 1
										: 0))
										* pageSize)
										/ columns)
										* columns;
								if (selectedIndex > levelCount - 1) {
									selectedIndex -= columns;
								}
							} else {
								// For 24, on the third page: 24 + 12 = 36 passes 35, so the result
								// is 33.
								selectedIndex = (pageSize / columns) * columns
										+ selectedIndex;
								if (selectedIndex > (pageSize
										* ((selectedIndex / pageSize) - 1)
										+ pageSize - 1)) {
									selectedIndex -= columns;
								}
							}
						} else {
							selectedIndex -= columns;
						}
						break;
					}
				} else if (selectedIndex - columns < 0) {
					selectedIndex = (levelCount / columns) * columns
							+ selectedIndex;
					if (selectedIndex > levelCount - 1) {
						selectedIndex -= columns;
					}
				} else {
					selectedIndex -= columns;
				}
				updatePage();

			} else if (scrollEnabled && itemCount > 0) {
				// Previous item with wrap; adding itemCount keeps the remainder non-negative, so 0
				// becomes itemCount - 1.
				selectedIndex = ((selectedIndex - 1) % itemCount + itemCount)
						% itemCount;
				scrollToSelection();
				repaint();
			}
			break;
		default:
			break;
		}
		// FIRE is ignored by the switch above and handled here. -6 is the code the pointer
		// handlers send for the left soft key.
		if (keyCode == game.leftSoftKey || getGameAction(keyCode) == Canvas.FIRE
				|| keyCode == -6) {

			// On grid screens 100 to 102 the left command fires only for an unlocked level, i.e.
			// selectedIndex below that world's unlocked count; other grid screens have no lock
			// check.
			if (game.levelmenu) {

				if (game.screenId == 100) {
					if (selectedIndex < game.progress.unlockedWorld1
							&& leftCommand != null && commandListener != null) {
						commandListener.commandAction(leftCommand, this);
					}
				} else if (game.screenId == 101) {
					if (selectedIndex < game.progress.unlockedWorld2
							&& leftCommand != null && commandListener != null) {
						commandListener.commandAction(leftCommand, this);
					}
				} else if (game.screenId == 102) {
					if (selectedIndex < game.progress.unlockedWorld3
							&& leftCommand != null && commandListener != null) {
						commandListener.commandAction(leftCommand, this);
					}
				} else if (leftCommand != null && commandListener != null) {
					commandListener.commandAction(leftCommand, this);
				}
			} else if (game.screenId == 100) {

				// In list mode on screens 100 to 102, a fire press on an unlocked entry only
				// clears scrollEnabled and sends nothing. On any other screen it sets
				// scrollEnabled and calls the listener directly, so a listener and a left command
				// must be set first.
				if (selectedIndex < game.progress.unlockedWorld1) {
					scrollEnabled = false;
				}
			} else if (game.screenId == 101) {
				if (selectedIndex < game.progress.unlockedWorld2) {
					scrollEnabled = false;
				}
			} else if (game.screenId == 102) {
				if (selectedIndex < game.progress.unlockedWorld3) {
					scrollEnabled = false;
				}
			} else {
				scrollEnabled = true;
				commandListener.commandAction(leftCommand, this);
			}
		}
		// -7 is the code the pointer handlers send for the right soft key; both modes dispatch
		// rightCommand the same way.
		if (keyCode == game.rightSoftKey || keyCode == -7) {
			if (game.levelmenu) {
				if (rightCommand != null && commandListener != null) {
					commandListener.commandAction(rightCommand, this);
				}
			} else if (rightCommand != null && commandListener != null) {
				commandListener.commandAction(rightCommand, this);
			}
		}

	}

	/**
	 * A press only selects. A tap on a grid cell moves the highlight and the command is sent on
	 * release. Taps in the bottom softKeyHeight px act as soft keys at once.
	 */
	public final void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
		lastDragX = x;

		pointerDown = true;
		dragged = false;
		if (game.levelmenu) {
			gridOriginY = gridTop - 8;
			gridOriginX = gridLeft - 8;
			// Rows are pageSize / columns rounded up. With the defaults, hits are x 23..216 and y
			// 8..266. Example: (100, 150) gives row 143 / 65 = 2 and column 78 / 65 = 1, so cell 7
			// and level firstVisible + 7.
			if (y > gridOriginY
					&& y < gridOriginY
							+ (pageSize / columns + (pageSize % columns == 0 ? 0
									: 1)) * cellHeight
					&& x > gridOriginX && x < gridOriginX + columns * cellWidth) {
				localY = y - gridOriginY;
				localX = x - gridOriginX;
				rowIndex = localY / cellHeight;
				if (localX / cellWidth < columns) {
					selectedColumn = localX / cellWidth;
				}

				cellIndex = rowIndex * columns + selectedColumn;

				// A cell past the last level on a partial page leaves the selection unchanged.
				if (cellIndex >= 0 && cellIndex < pageSize) {
					if (game.screenId == 100) {
						if (cellIndex + firstVisible < bonusLevelCount) {
							selectedIndex = cellIndex + firstVisible;
						}
					} else if (cellIndex + firstVisible < levelCount) {
						selectedIndex = cellIndex + firstVisible;
					}
				}
			}
		}
		// Left soft-key zone: the leftmost leftSoftKeyWidth px of the bottom softKeyHeight px.
		if (pressX > 0 && pressX <= leftSoftKeyWidth && pressY >= height - softKeyHeight
				&& pointerDown) {
			keyPressed(-6);
		}

		// Right soft-key zone: the rightmost rightSoftKeyWidth px of the same bottom strip.
		if (pressX >= width - rightSoftKeyWidth && pressY >= height - softKeyHeight) {
			keyPressed(-7);
		}
	}

	/**
	 * Held keys repeat the press, so holding an arrow keeps stepping and holding fire activates
	 * again.
	 */
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * List mode: a vertical drag of more than 50 px inside the menu area calls keyPressed(-2) for
	 * an upward swipe or keyPressed(-1) for a downward one. It also clears pointerDown so the
	 * release does not activate a row. pressY is not moved, so every later drag event beyond 50 px
	 * calls again.
	 */
	public final void pointerDragged(int x, int y) {
		if (!game.levelmenu) {
			if (y > menuTop && y < height - 20) {
				if (pressY - y > 50) {
					pointerDown = false;
					keyPressed(-2);
					return;
				} else if (y - pressY > 50) {
					pointerDown = false;
					keyPressed(-1);
					return;
				}
			}
		} else if (x < lastDragX) {
			if (Math.abs(x - lastDragX) > 5) {
				if (dragOffset > -50) {
					dragOffset -= 10;
				}
				lastDragX = x;
			}
		} else if (x > lastDragX) {
			if (Math.abs(x - lastDragX) > 5) {
				if (dragOffset < 50) {
					dragOffset += 10;
				}
				lastDragX = x;
			}
		}
	}

	/**
	 * A horizontal swipe over 30 px turns the grid page. Otherwise a tap activates a cell or a
	 * bottom button in grid mode, or the row under it in list mode.
	 */
	public final void pointerReleased(int x, int y) {
		dragOffset = 0;
		if (game.levelmenu) {
			gridOriginY = gridTop - 8;
			gridOriginX = gridLeft - 8;
			// Swipe left selects the first level of the next page. That is lastVisible, because
			// the end is exclusive, or 0 when on the last page. updatePage then moves 0..12 to
			// 12..24.
			if (x < pressX) {
				if (Math.abs(x - pressX) > 30) {
					dragged = true;
					if (game.screenId == 100) {
						if (lastVisible == bonusLevelCount) {
							selectedIndex = 0;
						} else {
							selectedIndex = lastVisible;
						}
					} else if (lastVisible == levelCount) {
						selectedIndex = 0;
					} else {
						selectedIndex = lastVisible;
					}
					updatePage();

				}
			} else if (x > pressX && Math.abs(x - pressX) > 30) {
				dragged = true;
				if (firstVisible == 0) {
					if (game.screenId == 100) {
						if (game.pendingReset) {
							selectedIndex = 0;
							game.pendingReset = false;
						} else {
							selectedIndex = bonusLevelCount - 1;
						}
					} else if (game.pendingReset) {
						selectedIndex = 0;
						game.pendingReset = false;
					} else {
						selectedIndex = levelCount - 1;
					}
				} else {
					// firstVisible - 1 makes updatePage go back one whole page, e.g. 12..24
					// becomes 0..12.
					selectedIndex = firstVisible - 1;
				}
				updatePage();

			}

			// Taps count only when the release did not turn the page.
			if (!dragged) {
				// Outside the grid's vertical band, the bottom 45 px act as buttons: the rightmost
				// 40 px send -6 and the rest of the rightmost 130 px send -7.
				if (y <= gridOriginY
						|| y >= gridOriginY
								+ (pageSize / columns + (pageSize % columns == 0 ? 0
										: 1)) * cellHeight) {
					if (pointerDown
							&& y >= game.screenHeight - 45
							&& y <= game.screenHeight) {

						if (x >= game.screenWidth - 40
								&& x <= game.screenWidth) {
							keyPressed(-6);
						} else if (x >= game.screenWidth - 130
								&& x <= game.screenWidth) {
							keyPressed(-7);
						}
						pointerDown = false;
					}
				} else {
					// The cell comes from the release point as in pointerPressed. selectedColumn <
					// columns rejects taps right of the grid, and keyPressed(-6) runs the unlock
					// check before any command.
					localY = y - gridOriginY;
					localX = x - gridOriginX;
					rowIndex = localY / cellHeight;

					selectedColumn = localX / cellWidth;

					cellIndex = rowIndex * columns + selectedColumn;
					if (pointerDown && cellIndex >= 0
							&& cellIndex < pageSize && selectedColumn < columns) {
						if (game.screenId == 100) {
							if (cellIndex + firstVisible < bonusLevelCount) {
								selectedIndex = cellIndex + firstVisible;
								keyPressed(-6);
								pointerDown = false;
							}

						} else if (cellIndex + firstVisible < levelCount) {
							selectedIndex = cellIndex + firstVisible;
							keyPressed(-6);

							pointerDown = false;
						}

					}
				}
			}

		} else if (game.screenId == 10) {
			// Screen 10 rows are menuSpacing px apart from menuTop. A tap at y 200 gives (200 -
			// 130) / 30 = row 2, so firstVisible + 2 is activated. Taps in the lowest
			// mainMenuBottomMargin px are ignored, and so are taps below the last row shown.
			if (pointerDown && y > menuTop && y < (height - mainMenuBottomMargin)
					&& scrollEnabled) {
				pointerDown = false;
				localY = y - menuTop;
				int row = localY / menuSpacing;
				if (firstVisible + row <= lastVisible) {
					selectedIndex = firstVisible + row;
					keyPressed(-6);
				}
			}
		} else {
			// Other list screens map rows the same way, but only the bottom softKeyHeight px are
			// excluded.
			if (pointerDown && y > menuTop && y < (height - softKeyHeight)
					&& scrollEnabled) {
				pointerDown = false;
				localY = y - menuTop;
				int row = localY / menuSpacing;
				if (firstVisible + row <= lastVisible) {
					selectedIndex = firstVisible + row;
					keyPressed(-6);
				}
			}

		}
	}

	/**
	 * While animating, repaints about every 30 ms and starts or stops sound 2; otherwise blocks in
	 * wait() until showNotify calls notify. The loop ends only when worker refers to another
	 * thread. This class never does that, so one thread serves every showing.
	 */
	public final void run() {
		Thread currentThread = Thread.currentThread();
		while (currentThread == worker) {
			if (animating) {
				// Sound 2 is requested on every frame on screens 1, 10 and 100 to 102 unless sound
				// is off, and stopped on any other screen.
				if ((game.screenId == 1 || game.screenId == 10
						|| game.screenId == 100
						|| game.screenId == 101 || game.screenId == 102)
						&& !game.progress.soundOff) {
					game.playSound(2);
				} else {
					game.stopSound(2);
				}

				repaint();
				try {
					// wait needs the monitor; a notify from showNotify also ends the 30 ms wait
					// early. Any exception, interruption included, is ignored and the loop goes
					// on.
					synchronized (this) {

						wait(30L);
					}
				} catch (Exception ex) {
				}
			} else {
				// Paused after hideNotify cleared animating; with no timeout, only notify wakes
				// the thread.
				try {
					synchronized (this) {

						wait();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Runs on each showing. Nulling the save and resource caches first lets System.gc reclaim them
	 * before the menu images are created.
	 */
	public final void showNotify() {
		game.save.levelData = null;
		game.save.bonusData = null;

		game.resources.fontCache = null;
		game.resources.bannerCache = null;
		game.resources.iconCache = null;

		System.gc();

		game.stopSound(1);

		// A failed load ends the block and leaves that image and the ones after it unchanged. A
		// missing backgroundImage gets the fill in paint, but other missing images make a frame
		// end early.
		try {

			backgroundImage = Image.createImage("/menuback.jpg");
			levelBackgroundImage = Image.createImage("/level_bg.jpg");
			buttonImage = Image.createImage("/selectbtn.png");
			lockImage = Image.createImage("/lock.png");
			lockBackImage = Image.createImage("/lockback.png");
			selectImage = Image.createImage("/select.png");
			ballDimImage = Image.createImage("/ball2.png");
			ballLitImage = Image.createImage("/ball1.png");
		} catch (Exception ex) {
		}

		// Started only once; later showings reuse the same thread.
		try {
			if (worker == null) {
				worker = new Thread(this);
				worker.start();
			}
		} catch (Exception ex) {
		}
		// animating is set before notify so the woken thread starts repainting; notify must hold
		// the monitor or it throws IllegalMonitorStateException.
		animating = true;
		try {
			synchronized (this) {
				notify();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * After the current pass, the worker sees animating false and blocks until the next
	 * showNotify.
	 */
	public final void hideNotify() {
		game.stopSound(2);
		System.gc();
		animating = false;
	}

	/**
	 * Draws the background, then either the current grid page with its page indicator or the list
	 * window, then the soft-key buttons. Any exception ends the frame early, keeping what was
	 * already drawn.
	 */
	public final void paint(Graphics graphics) {
		Main.backLightOn();
		graphics.setFont(labelFont);

		try {
			int row = 0;
			if (backgroundImage != null) {
				graphics.drawImage(backgroundImage, 0, 0, anchorFlags);
				// In grid mode the level background is drawn over the menu background.
				if (game.levelmenu) {
					graphics.drawImage(levelBackgroundImage, 0, 0, anchorFlags);
				}
			} else {
				graphics.setColor(198, 0, 231);
				graphics.fillRect(0, 0, width, height);
			}
			graphics.setColor(255, 255, 255);
			if (game.levelmenu) {
				int locked = 0;

				// A page runs from firstVisible to the exclusive lastVisible, so at most pageSize
				// cells are drawn.
				for (int index = firstVisible; index < lastVisible; index++) {

					// locked is 1 when level number index + 1 exceeds the world's unlocked count;
					// with 5 unlocked, indexes 5 and up show a lock. On other screens it stays 0,
					// and those cells are not drawn.
					if (game.screenId == 100) {
						if (index + 1 > game.progress.unlockedWorld1) {
							locked = 1;
						} else {
							locked = 0;
						}
					} else if (game.screenId == 101) {
						if (index + 1 > game.progress.unlockedWorld2) {
							locked = 1;
						} else {
							locked = 0;
						}
					} else if (game.screenId == 102) {
						if (index + 1 > game.progress.unlockedWorld3) {
							locked = 1;
						} else {
							locked = 0;
						}
					}

					// Each case is one row of the page. The column is the page offset modulo row *
					// columns, which for that row equals offset - row * columns. Example: offset 7
					// is row 2 and 7 % 6 = 1, so x = dragOffset + 30 + 65 and y = 15 + 130.
					switch ((index - firstVisible) / columns) {
					case 0:
						if (locked == 1) {
							if (selectedIndex == index) {
								// The two iconSize / 2 terms cancel, so lock and selection images
								// sit at the cell's top-left; a selected locked level gets the
								// selection image over its lock.
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							} else {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						} else if ((game.screenId == 100 && index < game.progress.unlockedWorld1)
								|| (game.screenId == 101 && index < game.progress.unlockedWorld2)
								|| (game.screenId == 102 && index < game.progress.unlockedWorld3)) {
							graphics.drawImage(lockBackImage,
									dragOffset + gridLeft + (index - firstVisible) * cellWidth,
									gridTop + cellHeight * ((index - firstVisible) / columns), 0);
							// Centres the label on the icon: half of iconSize less half the text
							// width, shifted by cellLabelOffsetX, and cellLabelOffsetY px above
							// the icon's middle.
							TextUtil.drawText(graphics, items[index],
									dragOffset + cellLabelOffsetX
											+ (gridLeft + (index - firstVisible) * cellWidth + iconSize / 2
													- TextUtil.textWidth(items[index], labelSize) / 2),
									gridTop + cellHeight * ((index - firstVisible) / columns) + iconSize / 2
											- cellLabelOffsetY, anchorFlags, labelSize, 3);
							if (selectedIndex == index) {
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						}
						break;
					// Row 1 uses % columns; its selection image leaves out the cancelling iconSize
					// terms, which gives the same position.
					case 1:
						if (locked == 1) {
							if (selectedIndex == index) {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) % columns * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) % columns * cellWidth,
										gridTop + cellHeight * ((index - firstVisible) / columns), 0);
							} else {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) % columns * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						} else if ((game.screenId == 100 && index < game.progress.unlockedWorld1)
								|| (game.screenId == 101 && index < game.progress.unlockedWorld2)
								|| (game.screenId == 102 && index < game.progress.unlockedWorld3)) {
							graphics.drawImage(lockBackImage,
									dragOffset + gridLeft + (index - firstVisible) % columns * cellWidth,
									gridTop + cellHeight * ((index - firstVisible) / columns), 0);
							TextUtil.drawText(graphics, items[index],
									dragOffset + cellLabelOffsetX
											+ (gridLeft + (index - firstVisible) % columns * cellWidth
													+ iconSize / 2
													- TextUtil.textWidth(items[index], labelSize) / 2),
									gridTop + cellHeight * ((index - firstVisible) / columns) + iconSize / 2
											- cellLabelOffsetY, anchorFlags, labelSize, 3);
							if (selectedIndex == index) {
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) % columns * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						}
						break;
					// Rows 2 to 4 repeat the drawing with their own modulus. Where the backing
					// image uses % columns instead, the result matches because row * columns is a
					// multiple of columns.
					case 2:
						if (locked == 1) {
							if (selectedIndex == index) {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) % (2 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) % (2 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							} else {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) % (2 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						} else if ((game.screenId == 100 && index < game.progress.unlockedWorld1)
								|| (game.screenId == 101 && index < game.progress.unlockedWorld2)
								|| (game.screenId == 102 && index < game.progress.unlockedWorld3)) {
							graphics.drawImage(lockBackImage,
									dragOffset + gridLeft + (index - firstVisible) % columns * cellWidth,
									gridTop + cellHeight * ((index - firstVisible) / columns), 0);
							TextUtil.drawText(graphics, items[index],
									dragOffset + cellLabelOffsetX
											+ (gridLeft + (index - firstVisible) % (2 * columns) * cellWidth
													+ iconSize / 2
													- TextUtil.textWidth(items[index], labelSize) / 2),
									gridTop + cellHeight * ((index - firstVisible) / columns) + iconSize / 2
											- cellLabelOffsetY, anchorFlags, labelSize, 3);
							if (selectedIndex == index) {
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) % (2 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						}
						break;
					case 3:
						if (locked == 1) {
							if (selectedIndex == index) {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) % (3 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) % (3 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							} else {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) % (3 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						} else if ((game.screenId == 100 && index < game.progress.unlockedWorld1)
								|| (game.screenId == 101 && index < game.progress.unlockedWorld2)
								|| (game.screenId == 102 && index < game.progress.unlockedWorld3)) {
							graphics.drawImage(lockBackImage,
									dragOffset + gridLeft + (index - firstVisible) % columns * cellWidth,
									gridTop + cellHeight * ((index - firstVisible) / columns), 0);
							TextUtil.drawText(graphics, items[index],
									dragOffset + cellLabelOffsetX
											+ (gridLeft + (index - firstVisible) % (3 * columns) * cellWidth
													+ iconSize / 2
													- TextUtil.textWidth(items[index], labelSize) / 2),
									gridTop + cellHeight * ((index - firstVisible) / columns) + iconSize / 2
											- cellLabelOffsetY, anchorFlags, labelSize, 3);
							if (selectedIndex == index) {
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) % (3 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						}
						break;
					case 4:
						if (locked == 1) {
							if (selectedIndex == index) {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) % (4 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) % (4 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							} else {
								graphics.drawImage(lockImage,
										dragOffset + gridLeft + (index - firstVisible) % (4 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						} else if ((game.screenId == 100 && index < game.progress.unlockedWorld1)
								|| (game.screenId == 101 && index < game.progress.unlockedWorld2)
								|| (game.screenId == 102 && index < game.progress.unlockedWorld3)) {
							graphics.drawImage(lockBackImage,
									dragOffset + gridLeft + (index - firstVisible) % (4 * columns) * cellWidth,
									gridTop + cellHeight * ((index - firstVisible) / columns), 0);
							TextUtil.drawText(graphics, items[index],
									dragOffset + cellLabelOffsetX
											+ (gridLeft + (index - firstVisible) % (4 * columns) * cellWidth
													+ iconSize / 2
													- TextUtil.textWidth(items[index], labelSize) / 2),
									gridTop + cellHeight * ((index - firstVisible) / columns) + iconSize / 2
											- cellLabelOffsetY, anchorFlags, labelSize, 3);
							if (selectedIndex == index) {
								graphics.drawImage(selectImage,
										dragOffset + gridLeft + (index - firstVisible) % (4 * columns) * cellWidth
												+ iconSize / 2 - iconSize / 2,
										gridTop + cellHeight * ((index - firstVisible) / columns)
												+ iconSize / 2 - iconSize / 2, 0);
							}
						}
						break;
					// Offsets of 15 or more land here and draw nothing; a 12-cell page stops at
					// offset 11.
					default:
						break;
					}

					// page indicator: one dim ball per page, the current page lit
					if (game.screenId == 100) {
						// Bonus screens have five balls at k * (screenWidth / 6) -
						// bonusPagerOffset, one for each of 60 / 12 pages. They sit three button
						// heights above the bottom, and drawClipped limits each to ballSize px
						// square.
						drawClipped(graphics, game.screenWidth / 6 - bonusPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 2 * (game.screenWidth / 6) - bonusPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 3 * (game.screenWidth / 6) - bonusPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 4 * (game.screenWidth / 6) - bonusPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 5 * (game.screenWidth / 6) - bonusPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);

						// The lit ball marks the page holding selectedIndex: below 12 the first,
						// below 24 the second, and so on.
						if (selectedIndex < pageSize) {
							drawClipped(graphics, game.screenWidth / 6 - bonusPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 2 * pageSize) {
							drawClipped(graphics, 2 * (game.screenWidth / 6) - bonusPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 3 * pageSize) {
							drawClipped(graphics, 3 * (game.screenWidth / 6) - bonusPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 4 * pageSize) {
							drawClipped(graphics, 4 * (game.screenWidth / 6) - bonusPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 5 * pageSize) {
							drawClipped(graphics, 5 * (game.screenWidth / 6) - bonusPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						}
					} else {
						// Level screens have eight balls spaced screenWidth / 9 + ballGap apart,
						// one for each of the 90 / 12 = 7.5 pages rounded up.
						drawClipped(graphics, game.screenWidth / 9 + ballGap - levelPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 2 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 3 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 4 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 5 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 6 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 7 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);
						drawClipped(graphics, 8 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
								game.screenHeight - 3 * buttonImage.getHeight(), ballDimImage, 0, 0,
								ballSize, ballSize);

						graphics.setColor(0, 0, 0);

						if (selectedIndex < pageSize) {
							drawClipped(graphics, game.screenWidth / 9 + ballGap - levelPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 2 * pageSize) {
							drawClipped(graphics, 2 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 3 * pageSize) {
							drawClipped(graphics, 3 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 4 * pageSize) {
							drawClipped(graphics, 4 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 5 * pageSize) {
							drawClipped(graphics, 5 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 6 * pageSize) {
							drawClipped(graphics, 6 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 7 * pageSize) {
							drawClipped(graphics, 7 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						} else if (selectedIndex < 8 * pageSize) {
							drawClipped(graphics, 8 * (game.screenWidth / 9 + ballGap) - levelPagerOffset,
									game.screenHeight - 3 * buttonImage.getHeight(), ballLitImage, 0, 0,
									ballSize, ballSize);
						}
					}
				}
				// The page is recomputed on every frame as well as after input.
				updatePage();
			} else if (itemCount > 0) {
				// List mode draws from firstVisible to the inclusive lastVisible; row counts from 0
				// for the y position.
				for (int index = firstVisible; index <= lastVisible; index++) {
					// The selected row gets a green outline around its dark box and text style 2,
					// other rows style 1. The box starts labelX px left of menuCenterX, where the
					// text is centred.
					if (selectedIndex == index) {
						graphics.setColor(0, 255, 0);
						graphics.drawRect(menuCenterX - labelX,
								menuTop + row * menuSpacing + labelY, labelWidth,
								labelHeight);
						graphics.setColor(28, 28, 28);
						graphics.fillRect(menuCenterX - (labelX - 1),
								menuTop + row * menuSpacing + (labelY + 1),
								labelWidth - 2, labelHeight - 2);
						TextUtil.drawText(graphics, items[index], menuCenterX,
								menuTop + row * menuSpacing + rowTextOffsetY, Graphics.TOP | Graphics.HCENTER,
								menuFontSize, 2);
					} else {
						graphics.setColor(28, 28, 28);
						graphics.fillRect(menuCenterX - (labelX - 1),
								menuTop + row * menuSpacing + (labelY + 1),
								labelWidth - 2, labelHeight - 2);
						TextUtil.drawText(graphics, items[index], menuCenterX,
								menuTop + row * menuSpacing + rowTextOffsetY, Graphics.TOP | Graphics.HCENTER,
								menuFontSize, 1);
					}
					row++;
				}
			}
			graphics.setColor(255, 255, 255);

			// The right label is right-aligned by subtracting its measured width and
			// rightCommandMargin from the screen width.
			if (leftCommand != null) {
				graphics.drawImage(buttonImage, leftCommandOffsetX,
						game.screenHeight - buttonBottomOffset, Graphics.TOP | Graphics.HCENTER);
				TextUtil.drawText(graphics, leftCommand.getLabel(),
						leftCommandX, commandLabelY, 0, menuFontSize, 1);
			}
			if (rightCommand != null) {
				graphics.drawImage(buttonImage, rightCommandOffsetX,
						game.screenHeight - buttonBottomOffset, Graphics.TOP | Graphics.HCENTER);
				TextUtil.drawText(graphics, rightCommand.getLabel(),
						game.screenWidth
								- TextUtil.textWidth(rightCommand.getLabel(), menuFontSize)
								- rightCommandMargin,
						commandLabelY, 0, menuFontSize, 1);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Compares by identity; a command in neither slot is ignored.
	 */
	public final void removeCommand(Command removeCommand) {
		if (removeCommand == leftCommand) {
			leftCommand = null;
		} else if (removeCommand == rightCommand) {
			rightCommand = null;
		}
	}

	/**
	 * There are only two slots. EXIT, BACK and CANCEL take the right soft key and every other type
	 * the left, replacing what the slot held. Nothing is repainted here; the next worker frame
	 * shows the change.
	 */
	public final void addCommand(Command newCommand) {
		int commandType = newCommand.getCommandType();
		if (commandType == Command.EXIT || commandType == Command.BACK
				|| commandType == Command.CANCEL) {
			rightCommand = newCommand;
		} else {
			leftCommand = newCommand;
		}
	}

	/**
	 * keyPressed forwards both commands to this listener with this canvas as the source.
	 */
	public final void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	/**
	 * Grows the list window by one row until it spans visibleRows: the first item leaves 0..0, the
	 * second gives 0..1, the fifth 0..4, and later items leave it unchanged.
	 */
	public final void addItem(String item) {
		items[itemCount] = item;
		itemCount++;
		if ((lastVisible - firstVisible) < (visibleRows - 1)
				&& lastVisible < (itemCount - 1)) {
			lastVisible++;
		}
	}

	/**
	 * Discards the title; this canvas draws none.
	 */
	public final void setTitle(String title) {
	}

	/**
	 * Shifts later labels down a slot and clears the old last slot. It then pulls the selection
	 * back if it sat on the removed last row and lets scrollToSelection refit the window. The loop
	 * reads items[itemCount], so the list must hold fewer than maxItems entries.
	 */
	public final void removeItem(int index) {
		if (itemCount > 0) {
			for (int i = index; i < itemCount; i++) {
				items[i] = items[i + 1];
			}
			items[itemCount] = null;
			itemCount--;
			// Example: 6 items, window 1..5, selection 5; removing the last leaves 5 items and
			// selection 4, and scrollToSelection clamps lastVisible to 4.
			if (selectedIndex >= itemCount && selectedIndex != 0
					&& lastVisible == selectedIndex) {
				selectedIndex--;
			}
			scrollToSelection();
			repaint();
		}
	}

	/**
	 * Draws only the dw by dh px top-left part of img at (x, y), then resets the clip to the full
	 * screen so later drawing is not clipped. It returns false if drawing threw.
	 */
	private boolean drawClipped(Graphics g, int x, int y, Image img, int sx,
			int sy, int dw, int dh) {
		boolean draw = true;
		try {
			g.setClip(x, y, dw, dh);
			g.drawImage(img, x, y, 0);
			g.setClip(0, 0, width, height);
		} catch (Exception ex) {
			draw = false;
		}
		return draw;
	}

	// Moves the visible page of the level grid so that it follows the selection.
	private void updatePage() {

		// lastVisible is the exclusive end. When a single page covers every level it stays
		// 0..pageSize; otherwise the window moves only in the four cases below and stays put for
		// any other selection.
		if (game.screenId == 100) {
			if (pageSize == bonusLevelCount) {
				firstVisible = pageSize * 0;
				lastVisible = pageSize * 1;
			} else {
				// The selection reached the next page's first index: that page starts there and
				// its end is clamped to the level count, e.g. 48 on 60 bonus levels gives 48..60.
				if (selectedIndex == lastVisible) {
					lastVisible = selectedIndex + pageSize;
					firstVisible = lastVisible - pageSize;
					if (lastVisible > bonusLevelCount - 1) {
						lastVisible = bonusLevelCount;
					}
				} else if (selectedIndex == firstVisible - 1) {
					// The selection stepped back past the page start: move one whole page back.
					firstVisible = firstVisible - pageSize;
					lastVisible = firstVisible + pageSize;
				} else if (selectedIndex == 0) {
					// Wrapped to the first level: show the first page.
					firstVisible = pageSize * 0;
					lastVisible = pageSize * 1;
				} else if (selectedIndex == bonusLevelCount - 1) {
					// Wrapped to the last level: its page starts at the last multiple of pageSize.
					// When the count is itself a multiple, 60 / 12 * 12 = 60 is stepped back to
					// 48.
					firstVisible = pageSize
							* (bonusLevelCount / pageSize);
					if (firstVisible >= bonusLevelCount) {
						firstVisible = firstVisible - pageSize;
					}
					lastVisible = bonusLevelCount;
				}
			}
		} else if (pageSize != levelCount) {

			if (selectedIndex == lastVisible) {
				lastVisible = selectedIndex + pageSize;
				firstVisible = lastVisible - pageSize;
				if (lastVisible > levelCount - 1) {
					lastVisible = levelCount;
				}
			} else if (selectedIndex == firstVisible - 1) {
				firstVisible = firstVisible - pageSize;
				lastVisible = firstVisible + pageSize;
			} else if (selectedIndex == 0) {
				firstVisible = pageSize * 0;
				lastVisible = pageSize * 1;
			} else if (selectedIndex == levelCount - 1) {
				// With 90 levels this gives 84, so the last page is 84..90 with six levels.
				firstVisible = pageSize * (levelCount / pageSize);
				if (firstVisible >= levelCount) {
					firstVisible = firstVisible - pageSize;
				}
				lastVisible = levelCount;
			}
		} else {
			// A single page covers every level.
			firstVisible = pageSize * 0;
			lastVisible = pageSize * 1;
		}
	}
}
