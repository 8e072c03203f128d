/*
 * Shows a menu with two content entries, a column of banner sprites and an exit entry, and acts on
 * the chosen row. init builds the sprites and the OptionList from MainScreen's banner arrays, or
 * from one bundled banner when none were supplied. In that fallback it also resizes those arrays
 * to one entry, so handleActions can index them the same way. onKey records keys, update loops
 * handleActions, refresh and a pause until stopped or MainScreen.finished, and render paints only
 * once init has finished. The content entries open a read-only ContentBrowser, then rebuild the
 * menu by clearing loaded and calling init.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BannerScreen extends Scene {

	/**
	 * Set by key 8192 in onKey; ends the update loop and is cleared again when it exits.
	 */
	public boolean stopped;
	/**
	 * Key waiting for the next handleActions pass; 0 means none, and handleActions resets it to 0
	 * after each pass.
	 */
	public int lastKey;
	/**
	 * Guards init so the menu is built once; cleared to force a rebuild after a nested screen
	 * returns or update ends, and render draws nothing while it is false.
	 */
	public boolean loaded;

	/**
	 * One sprite per banner row; its length fixes where the banner rows end and the exit row
	 * starts.
	 */
	public Sprite[] banners;
	public OptionList menu;

	public final void init() throws Exception {

		if (!loaded) {

			// Each element of bannerImages is a serialized sprite, parsed through a
			// DataInputStream into the matching banners slot.
			if (MainScreen.bannerImages != null && MainScreen.bannerImages.length > 0) {

				banners = new Sprite[MainScreen.bannerImages.length];
				for (int i = 0; i < banners.length; i++) {
					ByteArrayInputStream bis = new ByteArrayInputStream(MainScreen.bannerImages[i]);
					DataInputStream dis = new DataInputStream(bis);
					banners[i] = new Sprite(dis);
				}
				loaded = false;
			} else {

				// Fallback to one bundled banner, with the parallel MainScreen arrays resized to
				// one entry so indexing by cursor - 2 still finds an alt text, an empty stats URL
				// and link, and a 2000 frame delay.
				banners = new Sprite[1];
				MainScreen.bannerAlts = new String[1];
				MainScreen.bannerStatsUrls = new String[1];
				MainScreen.bannerLinks = new String[1];
				MainScreen.bannerFrameDelays = new int[1];

				// Only sizeIndex 0, 1 and 2 pick a file; any other value leaves banners[0] null.
				if (MainScreen.sizeIndex == 0) {

					banners[0] = new Sprite("bannerS80.lmb");
				} else if (MainScreen.sizeIndex == 1) {

					banners[0] = new Sprite("bannerS60.lmb");
				} else if (MainScreen.sizeIndex == 2) {

					banners[0] = new Sprite("bannerS40.lmb");
				}

				MainScreen.bannerAlts[0] = StringTable.get(21, 9);
				MainScreen.bannerStatsUrls[0] = "";
				MainScreen.bannerLinks[0] = "";
				MainScreen.bannerFrameDelays[0] = 2000;
			}

			// sizeIndex 0 offsets both ends by half a row height; 1 and 2 shrink the span by 5 at
			// each end.
			if (MainScreen.sizeIndex == 0) {
				menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
			} else if (MainScreen.sizeIndex == 1) {
				menu = new OptionList(MainScreen.rowBounds[3] + 5, MainScreen.rowBounds[14] - 5);
			} else if (MainScreen.sizeIndex == 2) {
				menu = new OptionList(MainScreen.rowBounds[3] + 5, MainScreen.rowBounds[14] - 5);
			}

			// Rows 0 and 1: two labels with ids 12 and 13 in the small font, which handleActions
			// treats as the content entries.
			String[] valuegroupLabels;
			String[] valuegroupFonts = new String[(valuegroupLabels = new String[]{StringTable.get(3, 4),
						StringTable.get(3, 5)
					}).length];
			int[] valuegroupIds = new int[]{12, 13};
			for (int i = 0; i < valuegroupIds.length; i++) {
				valuegroupFonts[i] = MainScreen.smallFontName;
			}

			if (MainScreen.sizeIndex == 0) {
				menu.addValueGroup(10, 0, valuegroupLabels, valuegroupIds, 0, valuegroupFonts);
			} else if (MainScreen.sizeIndex == 1) {
				menu.addValueGroup(5, 0, valuegroupLabels, valuegroupIds, 0, valuegroupFonts);
			} else if (MainScreen.sizeIndex == 2) {
				menu.addValueGroup(2, 0, valuegroupLabels, valuegroupIds, 0, valuegroupFonts);
			}


			// Banner rows start at row 2; supplied images get empty labels, while the single
			// bundled banner gets a caption from the string table.
			if (MainScreen.bannerImages != null && MainScreen.bannerImages.length != 0) {

				String[] animLabels = new String[banners.length];
				String[] animFonts = new String[banners.length];
				for (int i = 0; i < animLabels.length; i++) {
					animLabels[i] = "";
					animFonts[i] = MainScreen.smallFontName;
				}

				// Every banner shares the frame delay of the first one.
				menu.addAnimatedGroup(MainCanvas.centerX, 0, animLabels, banners, 10, animFonts, MainScreen.bannerFrameDelays[0]);

			} else {

				String[] animLabels = new String[]{StringTable.get(25, 0)};
				String[] animFonts = new String[]{MainScreen.smallFontName};

				menu.addAnimatedGroup(MainCanvas.centerX, 0, animLabels, banners, 0, animFonts, 2000);
			}

			// One last row with id 39 at index 2 + banners.length, which handleActions treats as
			// exit.
			String[] labels = new String[]{StringTable.get(1, 4)};
			String[] labelsFonts = new String[]{MainScreen.smallFontName};
			int[] labelsId = new int[]{39};

			if (MainScreen.sizeIndex == 0) {
				menu.addValueGroup(13, 10, labels, labelsId, 0, labelsFonts);
			} else if (MainScreen.sizeIndex == 1) {
				menu.addValueGroup(8, 10, labels, labelsId, 0, labelsFonts);
			} else if (MainScreen.sizeIndex == 2) {
				menu.addValueGroup(5, 8, labels, labelsId, 0, labelsFonts);
			}

			loaded = true;

			MainScreen.setFooterText(StringTable.get(21, 22));
		}

	}

	private void handleActions() {

		// Before init finishes the menu sees no keys, but the footer and selection code below
		// still runs.
		if (loaded) {
			menu.handleKey(lastKey);
		}

		// Footer hint follows the highlighted row: with three banners, cursor 3 shows
		// bannerAlts[1] and cursor 5 shows the exit hint.
		if (lastKey != 0) { // if there is a key event

			if (menu.cursor == 0) {
				MainScreen.setFooterText(StringTable.get(21, 22));

			} else if (menu.cursor == 1) {
				MainScreen.setFooterText(StringTable.get(21, 23));

			} else if (menu.cursor >= 2
					&& menu.cursor < 2 + banners.length) {
				MainScreen.setFooterText(MainScreen.bannerAlts[menu.cursor - 2]);

			} else if (menu.cursor == 2 + banners.length) {

				MainScreen.setFooterText(StringTable.get(21, 132));
			}
		}


		if (menu.markedCursor != -1) { // if menu item was selected
			// Both content entries need userId other than 0; otherwise a message is shown and the
			// selection cleared.
			if (menu.markedCursor == 0) {
				if (MainScreen.userId != 0) {

					try {
						// Clearing active makes update skip handleActions and refresh while the
						// nested browser runs its own loop.
						active = false;

						MainScreen.appendFooterPath(StringTable.get(3, 4));
						ContentBrowser ld = new ContentBrowser();
						ld.init();
						ld.loadContent(0, 2);
						ld.readOnlyMode = true;
						ld.run();

						active = true;
					}
					catch (Exception e) {

						MainScreen.showMessage(StringTable.get(14, 10));
					}

					// Runs whether or not the browser threw, so the footer path appended above is
					// always trimmed and the menu rebuilt.
					active = true;
					MainScreen.trimFooterPath();

					// Clearing loaded is what lets init rebuild the menu; exceptions from that
					// rebuild are ignored.
					loaded = false;

					try {
						init();
					} catch (Exception ex) {
					}
				} else {
					if (menu.markedCursor != -1) { // if menu item was selected

						MainScreen.showMessage(StringTable.get(26, 18));

						menu.markedCursor = -1;
					}
				}
			} else if (menu.markedCursor == 1) {
				// Same flow as row 0, but loadContent gets 4 instead of 2.
				if (MainScreen.userId != 0) {

					try {
						active = false;

						MainScreen.appendFooterPath(StringTable.get(3, 5));
						ContentBrowser ld = new ContentBrowser();
						ld.init();
						ld.loadContent(0, 4);
						ld.readOnlyMode = true;
						ld.run();

						active = true;
					}
					catch (Exception e) {

						MainScreen.showMessage(StringTable.get(14, 10));
					}

					active = true;
					MainScreen.trimFooterPath();

					loaded = false;

					try {
						init();
					} catch (Exception ex) {
					}

				} else {
					if (menu.markedCursor != -1) { // if menu item was selected

						MainScreen.showMessage(StringTable.get(26, 18));

						menu.markedCursor = -1;
					}
				}

			} else if (menu.cursor >= 2
					&& menu.cursor < 2 + banners.length) {

				// Banner rows are matched on cursor, the highlighted row; only supplied banners
				// act, the bundled one does nothing here.
				if (MainScreen.bannerImages != null && MainScreen.bannerImages.length != 0) {

					// A non-empty stats URL is requested first and its failures are only logged;
					// then a non-empty link is requested and passed to platformRequest after a
					// notice.
					if (MainScreen.bannerStatsUrls != null && !MainScreen.bannerStatsUrls[menu.cursor - 2].equals("")) {
						try {
							ServerRequest.httpRequest(MainScreen.bannerStatsUrls[menu.cursor - 2], null);

						} catch (Exception e) {
							System.out.println("Error en url estadistica Banner " + e);
						}
					}

					if (MainScreen.bannerLinks != null && !MainScreen.bannerLinks[menu.cursor - 2].equals("")) {

						// This request sits outside the try, so an exception from it is not caught
						// here.
						ServerRequest.httpRequest(MainScreen.bannerLinks[menu.cursor - 2], null);

						try {

							MainScreen.showMessage(StringTable.get(26, 11));

							AppLink.midlet.platformRequest(MainScreen.bannerLinks[menu.cursor - 2]);
						} catch (Exception e) {
							System.out.println("Error en url wap Banner " + e);
						}

					}
				}

			} else if (menu.markedCursor == 2 + banners.length) { // ----------------------------------- EXIT

				// Ends the update loop on its next check; update then sets goForward.
				MainScreen.finished = true;

			}
			// Cleared after every selection, so one press acts once.
			menu.markedCursor = -1;

		} // end if
		lastKey = 0;
	}

	public final void update() throws Exception {

		// active starts true so the first pass handles input.
		active = true;

		// Each pass handles the last key, redraws through refresh and pauses before the next pass.
		while (!stopped && !MainScreen.finished) {
			if (active) {
				handleActions();
				refresh();
				ResourceUtil.pause(30);
			}
		}

		// Resets stopped for the next run of this scene, tells MainScreen to go forward, and
		// clears loaded so the next init rebuilds.
		stopped = false;
		MainScreen.goForward = true;

		loaded = false;
	}

	public final void render(Graphics graphics) throws Exception {
		if (loaded) {
			menu.paint(graphics);
		}
	}

	public final void onKey(int key) throws Exception {
		// Key 8192 only stops the loop; every other key, including 5, 12288 and 16384, is kept in
		// lastKey.
		switch (key) {
			case 5:
			case 12288:
			case 16384:
				lastKey = key;
				break;
			case 8192:
				stopped = true;
				break;
			default:
				lastKey = key;
		}
	}
}
