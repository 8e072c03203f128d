/*
 * Lets the user walk the device file systems and load a file whose extension matches one filter
 * set. init creates a FileBrowser for the chosen filter and a menu whose row 0 moves up, resetMenu
 * refills the rows after each directory change, and processInput turns a marked row into going up,
 * entering a directory or reading a file into fileData. update polls about every 30 ms until
 * failed or MainScreen.finished is set, so failed also serves as the normal exit flag once a
 * matching file is read.
 */
import java.io.IOException;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

public final class FileBrowserScreen extends Scene {
	public int lastKey;
	public boolean started;
	public OptionList menu;
	public FileBrowser browser;
	/**
	 * Indexed by filterIndex; set 1 is empty, so under that filter no file read ever ends the
	 * browser.
	 */
	private String[][] extensions;
	public byte[] fileData;
	public int mode;
	public int filterIndex;
	public String fileExtension;
	public boolean failed;

	public FileBrowserScreen() {
		extensions = new String[][] { { "png", "jpeg", "jpg", "bmp", "gif", "mp4", "mpeg", "3gp", "mpg" }, {},
				{ "mp4", "mpeg", "3gp", "mpg", "avi", "wmv" }, { "wav", "mp3", "amr" },
				{ "png", "jpeg", "jpg", "bmp", "gif" }, { "doc", "odt", "rtf", "rtx", "txt", "pdf", "ppt", "pps", "xls" }

		};
	}

	/**
	 * Runs the setup once per instance; if FileBrowser construction fails, failed is set so update
	 * skips its loop, and any exception here is swallowed.
	 */
	public final void init() throws Exception {
		try {
			fileData = null;
			if (!started) {
				if (mode == 0) {
					menu = new OptionList(
							MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1),
							MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
					int[] values = { 28 };
					String[] fonts = { MainScreen.smallFontName };
					String[] labels = { StringTable.get(6, 0) };
					if (MainScreen.sizeIndex == 0) {
						menu.addValueGroup(10, 0, labels, values, 5, fonts);
					} else if (MainScreen.sizeIndex == 1) {
						menu.addValueGroup(5, 0, labels, values, 5, fonts);
					} else if (MainScreen.sizeIndex == 2) {
						menu.addValueGroup(5, 0, labels, values, 5, fonts);
					}
					String[] exts = extensions[filterIndex];
					try {
						browser = new FileBrowser(exts, this);
					} catch (SecurityException e) {
						MainScreen.showMessage(StringTable.get(26, 35));
						failed = true;
					} catch (Exception e) {
						MainScreen.showMessage(StringTable.get(26, 35));
						failed = true;
					}
					browser.listRoots();
				}
				started = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Row 0 is the up entry and row i+1 is browser.currentList[i], which is why processInput
	 * passes markedCursor - 1 to openEntry. Names ending in '/' get the directory icon value 30,
	 * others 31.
	 */
	public final void resetMenu() {
		menu = null;
		menu = new OptionList(
				MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1),
				MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
		int[] values = { 28 };
		String[] fonts = { MainScreen.smallFontName };
		String[] labels = { StringTable.get(6, 0) };
		if (MainScreen.sizeIndex == 0) {
			menu.addValueGroup(10, 0, labels, values, 5, fonts);
		} else if (MainScreen.sizeIndex == 1) {
			menu.addValueGroup(5, 0, labels, values, 5, fonts);
		} else if (MainScreen.sizeIndex == 2) {
			menu.addValueGroup(5, 0, labels, values, 5, fonts);
		}
		String[] list;
		if ((list = browser.currentList) != null && list.length > 0) {
			int[] icons = new int[list.length];
			String[] itemFonts = new String[list.length];
			for (int i = 0; i < list.length; ++i) {
				if (list[i].endsWith("/")) {
					icons[i] = 30;
				} else {
					icons[i] = 31;
				}
				itemFonts[i] = MainScreen.largeFontName;
			}
			if (MainScreen.sizeIndex == 0) {
				menu.addValueGroup(10, MainScreen.rowBounds[0] >> 1, list, icons, 5,
						itemFonts);
			} else if (MainScreen.sizeIndex == 1) {
				menu.addValueGroup(5, 0, list, icons, 5, itemFonts);
			} else if (MainScreen.sizeIndex == 2) {
				menu.addValueGroup(5, 0, list, icons, 5, itemFonts);
			}
		}
		menu.cursor = 0;
	}

	private void processInput() {
		if (started) {
			menu.handleKey(lastKey);
		}
		switch (mode) {
			case 0: {
				MainScreen.setFooterText(browser.getCurrentPath());
				if (menu.markedCursor != -1) {
					if (menu.markedCursor == 0) {
						// Going up is allowed only below a drive root: if the separator is '/', a
						// path like 'E:/' ends with ':/', so selecting up there sets failed and
						// leaves the browser instead.
						if (!browser.rootsLoaded
								&& !browser.getCurrentPath()
										.endsWith(":" + FileBrowser.separator)) {
							try {
								browser.goUp();
								resetMenu();
							} catch (IOException | SecurityException e) {
								failed = true;
								MainScreen.trimFooterPath();
								MainScreen.trimFooterPath();
							}
						} else {
							failed = true;
							MainScreen.trimFooterPath();
							MainScreen.trimFooterPath();
						}
					} else {
						try {
							// False means a file was picked and tempFileUrl names it. True means a
							// directory was entered.
							if (!browser.openEntry(menu.markedCursor - 1)) {
								try {
									// readFile works on tempFileUrl, which openEntry set when it
									// returned false; an OutOfMemoryError drops the data and shows
									// a message, and the loop keeps running.
									fileData = FileBrowser.readFile(browser.tempFileUrl);
									System.gc();
								} catch (OutOfMemoryError e) {
									MainScreen.showMessage(StringTable.get(26, 34));
									fileData = null;
									System.gc();
								} catch (Exception e) {
									MainScreen.showMessage(StringTable.get(26, 7));
								}
								// Text after the last '.'. For example, "dir/a.png" gives
								// "png", and a name with no dot gives the whole name.
								fileExtension = browser.tempFileUrl.substring(
										browser.tempFileUrl.lastIndexOf('.') + 1, browser.tempFileUrl.length());
								int i;
								// Matching is exact and case-sensitive: 'a.png' ends the browser
								// under filter 0, but 'a.PNG' does not, and fileData still holds
								// what was read.
								for (i = 0; i < extensions[filterIndex].length
										&& !fileExtension.equals(extensions[filterIndex][i]); ++i) {

								}
								if (i < extensions[filterIndex].length) {
									failed = true;
								}
							} else {
								resetMenu();
							}
						} catch (OutOfMemoryError e) {
							MainScreen.showMessage(StringTable.get(26, 34));
							fileData = null;
							System.gc();
						} catch (Exception e) {
							MainScreen.showMessage(StringTable.get(26, 7));
						}
					}
					menu.markedCursor = -1;
				}
			}
		}
		// Clearing the key makes each press act only once.
		lastKey = 0;
	}

	public final void update() throws Exception {
		active = true;
		init();
		while (!MainScreen.finished && !failed) {
			if (active) {
				processInput();
				refresh();
				ResourceUtil.pause(30L);
			}
		}
		// Leaving the browser ends its interest in root changes.
		if (browser != null) {
			FileSystemRegistry.removeFileSystemListener(browser);
		}
	}

	/**
	 * Clears the band the menu occupies, using the same bounds passed to OptionList, before the
	 * menu paints over it.
	 */
	public final void render(Graphics graphics) throws Exception {
		graphics.setColor(MainScreen.colorHighlight);
		graphics.fillRect(0, MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1),
				MainCanvas.width,
				MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1)
						- (MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1)));
		menu.paint(graphics);
	}

	/**
	 * Keeps only fire, up and down codes, as Dialog does.
	 */
	public final void onKey(int key) throws Exception {
		switch (key) {
			case 5:
			case 12288:
			case 16384: {
				lastKey = key;
			}
		}
	}
}
