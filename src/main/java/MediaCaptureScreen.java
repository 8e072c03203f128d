/*
 * Runs a screen where the user captures a photo, video or audio clip with the MMAPI camera and
 * microphone, or picks a file. It then lets them preview or play the result, choose a privacy
 * level, type a title and description, and submit those details through
 * MainScreen.fetchServerData. update() loops while state holds a screen state: each pass calls
 * updateScreen(), which feeds the key stored by onKey() into the current OptionList and acts on
 * the marked row, then render() repaints. All steps share state, mediaType, menu, player and the
 * static mediaData: each menu builder replaces menu and sets state, and the capture and load
 * methods fill mediaData for the later menus to read. init() must run before update(), and many
 * failure paths clear initialized and call init() again to start over from the first menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class MediaCaptureScreen extends Scene implements PlayerListener {
	/**
	 * Last key code passed in by onKey(); updateScreen() reads it once per loop pass and then sets
	 * it back to 0, so a key acts only once.
	 */
	public int pendingKey;
	/**
	 * Set only by onKey() in state 0; it ends the update() loop, which then sets
	 * MainScreen.goBack.
	 */
	public boolean exitRequested;
	/**
	 * Set only by onKey() in state 0; it ends the update() loop, which then sets
	 * MainScreen.goForward.
	 */
	public boolean backRequested;

	/**
	 * True once init() has built the first menu. Callers clear it before calling init() to force a
	 * rebuild, because other builders replace menu.
	 */
	public boolean initialized;

	/**
	 * The OptionList on screen. showMainMenu, showMediaMenu, showSaveMenu and the privacy branches
	 * each replace it with a new list. In each list, row 0 is the lone entry of the first group
	 * and the later rows follow in order, so markedCursor 0 is treated as back everywhere.
	 */
	private OptionList menu;

	/**
	 * Privacy value sent with the upload. It is reset to 0 by the first init() and set to 0, 1 or
	 * 2 by the state 7 choices.
	 */
	private int privacy;

	/**
	 * True between startRecord() and stopVideo(); it switches key 5 in state 2 from start to stop,
	 * and picks the footer and audio icon.
	 */
	private boolean recording;
	/**
	 * True only while audio playback runs in state 8; playerUpdate() ignores events unless it is
	 * set.
	 */
	private boolean playing;
	/**
	 * A single player serves camera preview, video and audio capture, and audio playback.
	 * stopCamera() only hides it, so a photo retake can reuse it.
	 */
	private Player player = null;
	public VideoControl videoControl = null;
	public RecordControl recordControl = null;
	/**
	 * Static and public, so the captured or loaded bytes outlive this screen instance and are
	 * readable from other classes. Null means nothing is captured.
	 */
	public static byte[] mediaData = null;
	/**
	 * Fresh per recording (see setupRecording) so a new clip never appends to the bytes of an
	 * earlier one.
	 */
	private ByteArrayOutputStream recordBuffer;
	/**
	 * Decoded full-size photo, kept only while the scaled copy is built, then dropped to free
	 * memory.
	 */
	private Image previewImage = null;
	private Image displayImage = null;
	/**
	 * scale is the fit ratio in 8.8 fixed point, that is 256 equals 1.0; scaledWidth and
	 * scaledHeight are the preview size in pixels derived from it.
	 */
	private int scale, scaledWidth, scaledHeight;
	/**
	 * Screen state as the code uses it: 0 type chooser, 1 per-type action menu, 2 live capture, 4
	 * result menu, 5 photo preview, 6 title and description form, 7 privacy choice, 8 audio
	 * playback.
	 */
	private int state;
	/**
	 * Chosen in state 0. Value 4 leads to photo capture, 2 to video, 3 to audio, and 5 only to the
	 * file browser; loadMedia sets 0 when the browser returns no file.
	 */
	private int mediaType;
	/**
	 * Format tag sent with the upload and used to pick the audio playback content type; it comes
	 * from a device property, the snapshot branch, or the loaded file's extension.
	 */
	private String mediaFormat;
	/**
	 * Makes render() fill the capture area once after init(), before the direct video overlay
	 * takes over.
	 */
	private boolean needsClear;

	/**
	 * Size limit in bytes checked after every snapshot, recording and file load; larger data is
	 * discarded with a message.
	 */
	private int maxBytes = 5452595;

	/**
	 * Builds the type chooser only when initialized is false, but on every call it returns to
	 * state 0 and closes any player. A failure while building leaves initialized false, so the
	 * next call tries again.
	 */
	public final void init() {
		if (!initialized) {
			try {
				String[] options = { StringTable.get(27, 0),
				StringTable.get(27, 1),
				StringTable.get(27, 2),
				StringTable.get(27, 3)
				};
				int[] icons = {40, 41, 42, 43};
				String[] optionFonts = new String[options.length];
				for (int i = 0; i < icons.length; i++) {
					optionFonts[i] = MainScreen.largeFontName;
				}

				// At size index 0 the intro text is wrapped to the canvas width minus 20 before
				// its height is measured, so the menu starts below every wrapped line. The other
				// sizes measure it unwrapped and leave half a row of gap.
				if (MainScreen.sizeIndex ==0) {
					menu = new OptionList(MainScreen.rowBounds[3] + MainScreen.rowHeight +
					StringTable.textHeight(StringTable.fitText(StringTable.get(27, 4),MainCanvas.width-20)),
					MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
				} else {
					menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1) +
					StringTable.textHeight(StringTable.get(27, 4)),
					MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
				}

				// The first argument differs by size index (10 at index 0, 5 otherwise); size
				// indexes outside 0 to 2 get no group added.
				if (MainScreen.sizeIndex == 0) {
					menu.addValueGroup(10, 0, options, icons, 5, optionFonts);
				} else if (MainScreen.sizeIndex == 1) {
					menu.addValueGroup(5, 0, options, icons, 5, optionFonts);
				} else if (MainScreen.sizeIndex == 2) {
					menu.addValueGroup(5, 0, options, icons, 5, optionFonts);
				}

				privacy = 0;

				recording = false;
				playing = false;
				initialized = true;
				// Footer index 172 matches cursor 0, the same rule updateScreen uses in state 0
				// (172 + cursor).
				MainScreen.setHeaderText(StringTable.get(0, 3));
				MainScreen.setFooterText(StringTable.get(21, 172));
			}
			catch (Exception e) {
			}
		}
		// These run even when the menu already exists, so re-entering the screen always drops any
		// open player and starts at the chooser.
		state = 0;
		needsClear = true;
		discardPlayer();
	}

	/**
	 * Starts the camera for a photo. When a player survives from an earlier shot it is realized,
	 * wired to the canvas and started again instead of being created anew.
	 */
	private synchronized void startPhoto() {
		if (player != null) {
			try {
				player.realize();
				setupVideoDisplay();
				player.start();
				videoControl.setVisible(true);
			}
			catch (Exception e) {
				System.out.println("startPhoto" + e);
			}
			return;
		}

		try {
			String videoType = "";
			// Uses the image capture locator only when the capture protocol lists the content type
			// "image"; otherwise it falls back to the video locator.
			String[] types = Manager.getSupportedContentTypes("capture");
			for (int i = 0; i < types.length; i++) {
				if ("image".equals(types[i])) {
					videoType = "capture://image";
				}
			}
			if (!videoType.equals("capture://image")) {
				videoType = "capture://video";
			}
			player = Manager.createPlayer(videoType);
			player.realize();
			setupVideoDisplay();
			player.start();
			videoControl.setVisible(true);
		}
		catch (MediaException e) {
			MainScreen.showMessage(StringTable.get(26, 6));
			// Clearing initialized makes init() rebuild the chooser and close the failed player,
			// so the user lands back at state 0 with a message.
			initialized = false;
			init();
		}
		catch (Exception e) {
			System.out.println("startPhoto" + e);
			MainScreen.showMessage(StringTable.get(26, 6));
			initialized = false;
			init();
		}
	}

	/**
	 * Sets up video capture with live preview and a record stream, but recording itself waits for
	 * key 5 in state 2 (startRecord).
	 */
	private synchronized void startVideo() {
		try {
			// Only the end of the video.encodings property is checked, so the last listed encoding
			// decides the format. A value ending in "video/mp4" gives "mp4" even if 3gpp appears
			// earlier, and an unmatched ending gives an empty format.
			if (System.getProperty("video.encodings").endsWith("3gpp") || System.getProperty("video.encodings").endsWith("3gp")) {
				mediaFormat = "3gp";
			} else if (System.getProperty("video.encodings").endsWith("mpeg")) {
				mediaFormat = "mpeg";
			} else if (System.getProperty("video.encodings").endsWith("mpg")) {
				mediaFormat = "mpg";
			} else if (System.getProperty("video.encodings").endsWith("mp4")) {
				mediaFormat = "mp4";
			} else if (System.getProperty("video.encodings").endsWith("avi")) {
				mediaFormat = "avi";
			} else if (System.getProperty("video.encodings").endsWith("wmv")) {
				mediaFormat = "wmv";
			} else {
				mediaFormat = "";
			}

			player = Manager.createPlayer("capture://video");
			player.realize();
			setupVideoDisplay();
			player.start();
			setupRecording();
			videoControl.setVisible(true);
		}
		catch (java.io.IOException e) {
			MainScreen.showMessage(StringTable.get(26, 5));
			initialized = false;
			init();
		}
		catch (MediaException e) {
			MainScreen.showMessage(StringTable.get(26, 5));
			initialized = false;
			init();
		}
		catch (Exception e) {
			MainScreen.showMessage(StringTable.get(26, 5));
			initialized = false;
			init();
		}
	}

	/**
	 * Grabs one frame from the running camera into mediaData. Callers then hide the camera and
	 * open the result menu.
	 */
	private void takeSnapshot() {
		if (player != null) {
			try {
				// When JPEG is listed, the plain JPEG request is tried first, then explicit sizes
				// from smallest to largest. A failure of the last size reaches the outer catch.
				if (System.getProperty("video.snapshot.encodings").indexOf("encoding=jpeg")!=-1) {
					try
					{
						mediaData = videoControl.getSnapshot("encoding=jpeg");
					}
					catch (MediaException e)
					{
						try
						{
							mediaData = videoControl.getSnapshot("encoding=jpeg&width=640&height=480");
						}
						catch (MediaException e2)
						{
							try
							{
								mediaData = videoControl.getSnapshot("encoding=jpeg&width=1280&height=960");
							}
							catch (MediaException e3)
							{
								mediaData = videoControl.getSnapshot("encoding=jpeg&width=1600&height=1200");
							}
						}
					}
					mediaFormat = "jpeg";
				} else {
					// A null type asks for the device default snapshot format; the code records it
					// as png.
					mediaData = videoControl.getSnapshot(null);
					mediaFormat = "png";
				}

				if (mediaData != null) {
					// Oversized data is dropped. showMediaMenu with null data goes to the type's
					// action menu, so the user can try again.
					if (mediaData.length > maxBytes) {
						MainScreen.showMessage(StringTable.get(26, 14));
						mediaData = null;
						System.gc();
						showMediaMenu();
						return;
					}
				}

			}
			catch (Exception e) {
				// After a failed snapshot the player is closed and dropped, so the next photo
				// creates a new one.
				stopCamera();
				try {
					player.stop();
					player.close();
					player = null;
				} catch (Exception ex) {
				}
				mediaData = null;
				MainScreen.showMessage(StringTable.get(26, 15));
				return;
			}
		}
	}

	/**
	 * Ends a video or audio recording. commit() completes the record stream before the buffer is
	 * copied into mediaData.
	 */
	private void stopVideo() {
		try {
			recording = false;
			recordControl.stopRecord();
			recordControl.commit();
			player.close();
			// Audio capture (type 3) has no video control to hide, so stopCamera is skipped there.
			if (mediaType != 3) {
				stopCamera();
			}
			mediaData = recordBuffer.toByteArray();
			if (mediaData != null) {
				if (mediaData.length > maxBytes) {
					MainScreen.showMessage(StringTable.get(26, 14));
					mediaData = null;
					System.gc();
					showMediaMenu();
				}
			}
		}
		catch (java.io.IOException e) {
			System.out.println("stopTakeVideo" + e.toString());
			mediaData = null;
			discardPlayer();
		}
		catch (Exception e) {
			System.out.println("stopTakeVideo" + e.toString());
			mediaData = null;
			discardPlayer();
		}
	}

	/**
	 * Closes the player and clears both references so the next capture creates a new player;
	 * errors are only logged.
	 */
	private void discardPlayer() {
		try {
			if (player != null) {
				player.close();
				player = null;
			}
			videoControl = null;
		}
		catch (Exception e) {
			System.out.println("discardPlayer" + e);
		}

	}

	/**
	 * Gets the video control, draws the preview directly on the main canvas and positions it.
	 * Without a video control the player is discarded.
	 */
	private void setupVideoDisplay() {
		videoControl = (VideoControl) player.getControl("VideoControl");

		if (videoControl == null) {
			discardPlayer();
			return;
		}

		videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.getInstance());

		int x = 0, y = 0;

		// A known display width centres the preview horizontally: a 240 pixel canvas and a 176
		// pixel preview give x = (240 - 176) >> 1 = 32, placed at row 4. An unknown width places
		// it at the left edge, a quarter row below row 3.
		if (videoControl != null && videoControl.getDisplayWidth() != 0) {
			x = (MainCanvas.width - Math.min(MainCanvas.width, videoControl.getDisplayWidth())) >> 1;
			y = MainScreen.rowBounds[4];
		} else {
			y = MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 2);
		}
		videoControl.setDisplayLocation(x, y);
	}

	/**
	 * Attaches a new in-memory stream to the player's record control; the caller must have
	 * realized and started the player first.
	 */
	private void setupRecording() throws MediaException, Exception {
		recordControl = (RecordControl) player.getControl("RecordControl");
		recordBuffer = new ByteArrayOutputStream();
		recordControl.setRecordStream(recordBuffer);
	}

	/**
	 * Begins writing to recordBuffer; stopVideo() later stops and commits the recording.
	 */
	private void startRecord() {
		recordControl.startRecord();
		recording = true;
	}

	/**
	 * Only hides the preview. The player stays open, so photo retake in state 4 can show it again
	 * without creating a new one.
	 */
	private synchronized void stopCamera() {
		if (player != null) {
			try {
				videoControl.setVisible(false);
			}
			catch (Exception e) {
				System.out.println("stopCamera" + e.toString());
			}
		}
	}

	/**
	 * Starts audio capture when the device reports audio capture and a wav, mpeg or amr encoding,
	 * compared in lower case. The return value reflects only these checks, because
	 * startAudioRecording handles its own failures by showing a message and calling init(). A
	 * missing property throws and ends in the catch.
	 */
	private boolean tryAudioRecording() {
		boolean support = false;
		try {
			if (System.getProperty("supports.audio.capture").equals("true")) {
				if (System.getProperty("audio.encodings").toLowerCase().indexOf("wav") != -1 ||
				System.getProperty("audio.encodings").toLowerCase().indexOf("mpeg") != -1 ||
				System.getProperty("audio.encodings").toLowerCase().indexOf("amr") != -1) {
					// State 2 and the footer are set and painted before the player starts, so the
					// capture screen shows while the device opens the microphone.
					state = 2;
					MainScreen.setFooterText(StringTable.get(21, 156));
					refresh();
					support = true;
					startAudioRecording();
				}
			}
		} catch (Exception e) {
			MainScreen.showMessage(StringTable.get(26, 39));
		}
		return support;
	}

	private void startAudioRecording() {
		// A fresh recording has no format yet; playback and upload pick it from the encodings.
		mediaFormat = "";
		try {
			// Recording waits for key 5, just as video does; this only opens the microphone and
			// attaches the record stream.
			player = Manager.createPlayer("capture://audio");
			player.realize();
			player.start();
			setupRecording();
		}
		catch (java.io.IOException e) {
			MainScreen.showMessage(StringTable.get(26, 7));
			initialized = false;
			init();
		}
		catch (MediaException e) {
			MainScreen.showMessage(StringTable.get(26, 39));
			initialized = false;
			init();
		}
		catch (Exception e) {
			MainScreen.showMessage(StringTable.get(26, 7));
			initialized = false;
			init();
		}
	}

	/**
	 * Enters photo capture when the device reports video capture; otherwise it shows messages and
	 * leaves the state unchanged.
	 */
	private void startPhotoCapture() {
		try {
			if (System.getProperty("supports.video.capture").equals("true")) {
				state = 2;
				MainScreen.setFooterText(StringTable.get(21, 152));
				refresh();
				startPhoto();
			} else {
				MainScreen.showMessage("no supports video capture");
				MainScreen.showMessage(StringTable.get(26, 6));
			}
		} catch (Exception e) {
			MainScreen.showMessage(StringTable.get(26, 6));
		}
	}

	/**
	 * Returns true only when video capture is reported and some known video encoding is listed,
	 * compared in lower case. The caller shows the failure message on false, including when a
	 * property is absent and the lookup throws.
	 */
	private boolean startVideoCapture() {
		boolean support = false;
		try {
			if (System.getProperty("supports.video.capture").equals("true")) {
				if (System.getProperty("video.encodings").toLowerCase().indexOf("3gpp") != -1 ||
				System.getProperty("video.encodings").toLowerCase().indexOf("mpeg") != -1 ||
				System.getProperty("video.encodings").toLowerCase().indexOf("mpg") != -1 ||
				System.getProperty("video.encodings").toLowerCase().indexOf("mp4") != -1 ||
				System.getProperty("video.encodings").toLowerCase().indexOf("wmv") != -1 ||
				System.getProperty("video.encodings").toLowerCase().indexOf("h263") != -1 ||
				System.getProperty("video.encodings").toLowerCase().indexOf("avi") != -1) {
					state = 2;
					MainScreen.setFooterText(StringTable.get(21, 153));
					refresh();
					startVideo();
					support = true;
				}
			}
		} catch (Exception e) {
		}
		return support;
	}

	/**
	 * Runs the file browser modally, filtered by mediaType, and takes its file as mediaData. This
	 * screen is marked inactive meanwhile so its loop does no work.
	 */
	private void loadMedia() {
		FileBrowserScreen fileBrowser = null;
		try {
			active = false;
			fileBrowser = new FileBrowserScreen();
			fileBrowser.filterIndex = mediaType;
			fileBrowser.run();
			active = true;
			if (fileBrowser.fileData != null) {
				mediaData = fileBrowser.fileData;
				if (mediaData != null) {
					if (mediaData.length > maxBytes) {
						MainScreen.showMessage(StringTable.get(26, 14));
						mediaData = null;
						System.gc();
						showMediaMenu();
					}
				}
			} else {
				// A cancelled browse sets mediaType 0. The later showMediaMenu call then sees null
				// data and an unknown type, so it resets to the chooser.
				mediaType = 0;
				mediaData = null;
			}
			// For the known types the format is taken from the chosen file's extension; any
			// previous decoded preview is dropped for photos.
			if (mediaData != null && mediaType == 4) {
				if (previewImage != null) {
					previewImage = null;
				}
				mediaFormat = fileBrowser.fileExtension;
			} else if (mediaData != null && mediaType == 2) {
				mediaFormat = fileBrowser.fileExtension;
			} else if (mediaData != null && mediaType == 3) {
				mediaFormat = fileBrowser.fileExtension;
			} else if (mediaData != null && mediaType == 5) {
				mediaFormat = fileBrowser.fileExtension;
			}
			fileBrowser.browser.inThread = true;
			fileBrowser = null;
			System.gc();
			showMediaMenu();
			return;
		} catch (SecurityException e) {
			if (fileBrowser != null) {
				fileBrowser.active = false;
				System.gc();
			}
			active = true;
		} catch (Exception e) {
			active = true;
			// Other failures return known types to their action menu and reset only when the type
			// is unknown.
			if (mediaType == 4 || mediaType == 2 || mediaType == 3 || mediaType == 5) {
				showMainMenu();
				return;
			}
		}
		initialized = false;
		init();
	}

	/**
	 * Opens the result menu (state 4) for the captured or loaded data: a back row followed by
	 * type-specific actions. Without data it returns to the action menu for a known type, or to
	 * the chooser otherwise.
	 */
	private void showMediaMenu() {
		if (mediaData != null) {
			try
			{
				menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));

				String[] options = { StringTable.get(6, 0) };
				String[] optionFonts = new String[options.length];
				int[] icons = {28};
				for (int i = 0; i < optionFonts.length; i++) {
					optionFonts[i] = MainScreen.smallFontName;
				}

				if (MainScreen.sizeIndex == 0) {
					menu.addValueGroup(10, 0, options, icons, 5, optionFonts);
				} else if (MainScreen.sizeIndex == 1) {
					menu.addValueGroup(5, 0, options, icons, 5, optionFonts);
				} else if (MainScreen.sizeIndex == 2) {
					menu.addValueGroup(5, 0, options, icons, 5, optionFonts);
				}

				// Photo rows 1 to 3 lead, in updateScreen, to preview, privacy and upload, and
				// retake.
				if (mediaType == 4) {
					state = 4;
					options = new String[]{StringTable.get(7, 0),
					StringTable.get(7, 1),
					StringTable.get(7, 2)
					};
					optionFonts = new String[options.length];
					for (int i = 0; i < optionFonts.length; i++) {
						optionFonts[i] = MainScreen.smallFontName;
					}
					StringTable.setFont(MainScreen.smallFontName);
					if (MainScreen.sizeIndex == 0) {
						menu.addSimpleGroup(10, 0, options, 5, optionFonts);
					} else if (MainScreen.sizeIndex == 1) {
						menu.addSimpleGroup(5, 0, options, 5, optionFonts);
					} else if (MainScreen.sizeIndex == 2) {
						menu.addSimpleGroup(5, 0, options, 5, optionFonts);
					}
					MainScreen.setFooterText(StringTable.get(21, 36));
				} else if (mediaType == 2) {
					state = 4;
					optionFonts = new String[3];
					for (int i = 0; i < optionFonts.length; i++) {
						optionFonts[i] = MainScreen.smallFontName;
					}
					StringTable.setFont(MainScreen.smallFontName);
					options = new String[]{StringTable.get(7, 1),
					StringTable.get(7, 3)
					};
					if (MainScreen.sizeIndex == 0) {
						menu.addSimpleGroup(10, 0, options, 5, optionFonts);
					} else if (MainScreen.sizeIndex == 1) {
						menu.addSimpleGroup(5, 0, options, 5, optionFonts);
					} else if (MainScreen.sizeIndex == 2) {
						menu.addSimpleGroup(5, 0, options, 5, optionFonts);
					}
					MainScreen.setFooterText(StringTable.get(21, 36));
				} else if (mediaType == 3) {
					state = 4;
					optionFonts = new String[3];
					for (int i = 0; i < optionFonts.length; i++) {
						optionFonts[i] = MainScreen.smallFontName;
					}
					StringTable.setFont(MainScreen.smallFontName);
					options = new String[]{StringTable.get(7, 8),
					StringTable.get(7, 1),
					StringTable.get(7, 6)};
					if (MainScreen.sizeIndex == 0) {
						menu.addSimpleGroup(10, 0, options, 5, optionFonts);
					} else if (MainScreen.sizeIndex == 1) {
						menu.addSimpleGroup(5, 0, options, 5, optionFonts);
					} else if (MainScreen.sizeIndex == 2) {
						menu.addSimpleGroup(5, 0, options, 5, optionFonts);
					}
					MainScreen.setFooterText(StringTable.get(21, 36));
				}

				// Loaded-file rows 1 and 2 lead to privacy and upload, and back to the action
				// menu.
				if (mediaType == 5) {
					state = 4;
					optionFonts = new String[3];
					for (int i = 0; i < optionFonts.length; i++) {
						optionFonts[i] = MainScreen.smallFontName;
					}
					StringTable.setFont(MainScreen.smallFontName);
					options = new String[]{StringTable.get(7, 1),
					StringTable.get(7, 7)
					};
					if (MainScreen.sizeIndex == 0) {
						menu.addSimpleGroup(10, 0, options, 5, optionFonts);
					} else if (MainScreen.sizeIndex == 1) {
						menu.addSimpleGroup(5, 0, options, 5, optionFonts);
					} else if (MainScreen.sizeIndex == 2) {
						menu.addSimpleGroup(5, 0, options, 5, optionFonts);
					}
					MainScreen.setFooterText(StringTable.get(21, 36));
				}
			}
			catch (Exception e) {
				System.out.println("goToMenuOptions");
			}
		} else {
			if (mediaType != 4 && mediaType != 2 && mediaType != 3 && mediaType != 5) {
				initialized = false;
				init();
			} else {
				showMainMenu();
			}
		}
	}

	/**
	 * Runs once per update() pass. It passes the pending key to the menu, refreshes the footer
	 * hint for the new cursor, and then acts on the state and any marked row. The key is cleared
	 * at the end.
	 */
	private void updateScreen() {
		// The menu consumes keys only in the menu states (0, 1, 4, 6, 7). Capture, preview and
		// playback read pendingKey directly.
		if (initialized && (state == 0 || state == 1 || state == 4 || state == 6 || state == 7)) {
			menu.handleKey(pendingKey);
		}

		// Footer hints are chosen only when a key arrived, so the text stays put between presses.
		if (pendingKey != 0) {
			switch (state) {
			case 0:
				// The chooser hint index is 172 plus the cursor, so rows 0 to 3 map to 172 to 175.
				MainScreen.setFooterText(StringTable.get(21, 172 + menu.cursor));
				break;
			case 1:
				if (menu.cursor == 0) {
					MainScreen.setFooterText(StringTable.get(21, 36));
				} else {
					// Each type has its own block of hints: the photo rows 1 to 3 map to 178 to
					// 180, video to 182 to 184, audio to 186 to 188, and the file rows 1 to 2 to
					// 190 to 191.
					if (mediaType == 4) {
						MainScreen.setFooterText(StringTable.get(21, 177 + menu.cursor));
					} else if (mediaType == 2) {
						MainScreen.setFooterText(StringTable.get(21, 181 + menu.cursor));
					} else if (mediaType == 3) {
						MainScreen.setFooterText(StringTable.get(21, 185 + menu.cursor));
					} else if (mediaType == 5) {
						MainScreen.setFooterText(StringTable.get(21, 189 + menu.cursor));
					}
				}
				break;
			case 2:
				if (mediaType == 4) {
					MainScreen.setFooterText(StringTable.get(21, 152));
				} else if (mediaType == 2) {
					if (!recording) {
						MainScreen.setFooterText(StringTable.get(21, 153));
					} else {
						MainScreen.setFooterText(StringTable.get(21, 154));
					}
				} else if (mediaType == 3) {
					if (!recording) {
						MainScreen.setFooterText(StringTable.get(21, 156));
					} else {
						MainScreen.setFooterText(StringTable.get(21, 157));
					}
				}
				break;
			case 4:
				if (mediaType == 4) {
					switch (menu.cursor) {
					case 0:
						MainScreen.setFooterText(StringTable.get(6, 0));
						break;
					case 1:
						MainScreen.setFooterText(StringTable.get(21, 145));
						break;
					case 2:
						// Shows the size in whole kilobytes by integer division, so 153600 bytes
						// reads as 150.
						MainScreen.setFooterText(StringTable.get(21, 146) +
						" " + StringTable.get(7, 4) + mediaData.length/1024
						+ " " + StringTable.get(7, 5));
						break;
					case 3:
						MainScreen.setFooterText(StringTable.get(21, 147));
						break;
					}
				} else {
					if (mediaType == 2 && !recording) {
						switch (menu.cursor) {
						case 0:
							MainScreen.setFooterText(StringTable.get(6, 0));
							break;
						case 1:
							MainScreen.setFooterText(StringTable.get(21, 150) +
							" " + StringTable.get(7, 4) + mediaData.length/1024
							+ " " + StringTable.get(7, 5));
							break;
						case 2:
							MainScreen.setFooterText(StringTable.get(21, 151));
							break;
						}
					} else if (mediaType == 3 && !recording) {
						switch (menu.cursor) {
						case 0:
							MainScreen.setFooterText(StringTable.get(6, 0));
							break;
						case 1:
							MainScreen.setFooterText(StringTable.get(21, 163));
							break;
						case 2:
							MainScreen.setFooterText(StringTable.get(21, 161) +
							" " + StringTable.get(7, 4) + mediaData.length/1024
							+ " " + StringTable.get(7, 5));
							break;
						case 3:
							MainScreen.setFooterText(StringTable.get(21, 162));
							break;
						}
					}
				}
				break;
			case 5:
				MainScreen.setFooterText(StringTable.get(21, 155));
				break;
			case 6:
				if (menu.cursor == 0) {
					MainScreen.setFooterText(StringTable.get(21, 36));
				} else {
					if (menu.cursor >= 1 && menu.cursor <= menu.totalRows) {
						// Text-form hints run from 158 upward with the cursor, and each is
						// followed by hint 169; cursor 2 shows 159 then 169.
						MainScreen.setFooterText(StringTable.get(21, menu.cursor - 1 + 158) + StringTable.get(21, 169));
					}
				}
				break;
			case 7:
				if (menu.cursor == 0) {
					MainScreen.setFooterText(StringTable.get(21, 36));
				} else {
					// The audio privacy menu has one choice, so its hint is fixed at 164; the
					// other types map rows 1 to 3 to 164 to 166.
					if (mediaType == 3) {
						MainScreen.setFooterText(StringTable.get(21, 164));
					} else {
						if (menu.cursor >= 1 && menu.cursor <= menu.totalRows) {
							MainScreen.setFooterText(StringTable.get(21, menu.cursor - 1 + 164));
						}
					}
				}
				break;
			}
		}

		// Actions need a nonzero MainScreen.userId. Without one, any marked row only shows a
		// message and is cleared, while the footer hints above still update.
		if (MainScreen.userId != 0) {
			switch (state) {
			case 0:
				if (menu.markedCursor != -1) {
					switch (menu.markedCursor) {
					case 0:
					case 1:
					case 2:
					case 3:
						// Stores the chosen type and adds its label to the footer path, which
						// trimFooterPath removes when the user backs out of state 1.
						if (menu.markedCursor == 0) {
							mediaType = 4;
							MainScreen.appendFooterPath(StringTable.get(27, 0));
						} else if (menu.markedCursor == 1) {
							mediaType = 2;
							MainScreen.appendFooterPath(StringTable.get(27, 1));
						} else if (menu.markedCursor == 2) {
							mediaType = 3;
							MainScreen.appendFooterPath(StringTable.get(27, 2));
						} else if (menu.markedCursor == 3) {
							mediaType = 5;
							MainScreen.appendFooterPath(StringTable.get(27, 3));
						}
						showMainMenu();
						break;
					}
					menu.markedCursor = -1;
				}
				break;
			case 1:
				if (menu.markedCursor != -1) {
					switch (menu.markedCursor) {
					case 0:
						state = 0;
						initialized = false;
						init();
						MainScreen.trimFooterPath();
						MainScreen.setHeaderText(StringTable.get(0, 3));
						break;
					case 1:
						// Row 1 starts capture for the chosen type; for loaded files (type 5) it
						// opens the file browser instead.
						if (mediaType == 4) {
							startPhotoCapture();
						} else {
							if (mediaType == 2) {
								if (!startVideoCapture()) {
									MainScreen.showMessage(StringTable.get(26, 5));
								}
							} else {
								if (mediaType == 3) {
									if (!tryAudioRecording()) {
										MainScreen.showMessage(StringTable.get(26, 39));
									}
								} else {
									if (mediaType == 5) {
										loadMedia();
									}
								}
							}
						}
						break;
					case 2:
						// Row 2 loads a file for the capture types; for type 5 it opens the
						// content browser on category 5.
						if (mediaType == 4 || mediaType == 2 || mediaType == 3) {
							loadMedia();
						} else {
							if (mediaType == 5) {
								try {
									// The content browser runs modally while this screen is
									// inactive; afterwards the chooser is rebuilt whatever the
									// outcome.
									active = false;
									ContentBrowser contentBrowser = new ContentBrowser();
									contentBrowser.init();
									contentBrowser.loadContent(MainScreen.userId, 5);
									contentBrowser.run();
								} catch (Exception e) {
									MainScreen.showMessage(StringTable.get(14, 10));
								}
								active = true;
								initialized = false;
								try {
									init();
								} catch (Exception ex) {
								}
							}
						}
						break;
					case 3:
						// Row 3 opens the content browser on the category that matches the type
						// (4, 2 or 3), then resets to the chooser. Only the photo branch trims the
						// footer path.
						if (mediaType == 4) {
							try {
								active = false;
								ContentBrowser contentBrowser = new ContentBrowser();
								contentBrowser.init();
								contentBrowser.loadContent(MainScreen.userId, 4);
								contentBrowser.run();
							} catch (Exception e) {
								MainScreen.showMessage(StringTable.get(14, 10));
							}
							active = true;
							MainScreen.trimFooterPath();
							initialized = false;
							try {
								init();
							} catch (Exception ex) {
							}
						} else if (mediaType == 2) {
							try {
								active = false;
								ContentBrowser contentBrowser = new ContentBrowser();
								contentBrowser.init();
								contentBrowser.loadContent(MainScreen.userId, 2);
								contentBrowser.run();
							} catch (Exception e) {
								MainScreen.showMessage(StringTable.get(14, 10));
							}
							active = true;
							initialized = false;
							try {
								init();
							} catch (Exception ex) {
							}
						} else if (mediaType == 3) {
							try {
								active = false;
								ContentBrowser contentBrowser = new ContentBrowser();
								contentBrowser.init();
								contentBrowser.loadContent(MainScreen.userId, 3);
								contentBrowser.run();
							} catch (Exception e) {
								MainScreen.showMessage(StringTable.get(14, 10));
							}
							active = true;
							initialized = false;
							try {
								init();
							} catch (Exception ex) {
							}
						}
						break;
					}
					menu.markedCursor = -1;
				}
				break;
			case 2:
				// Key code 5 toggles capture. For photos it takes the snapshot at once; for video
				// and audio the first press starts recording and the next stops it. The footer is
				// painted before recording starts.
				if (pendingKey == 5 && !recording) {
					if (mediaType != 4) {
						if (mediaType == 2) {
							MainScreen.setFooterText(StringTable.get(21, 154));
							MainCanvas.repaintNow();
							startRecord();
						} else if (mediaType == 3) {
							MainScreen.setFooterText(StringTable.get(21, 157));
							MainCanvas.repaintNow();
							startRecord();
							refresh();
						}
					} else {
						takeSnapshot();
						stopCamera();
						showMediaMenu();
					}
				} else if (pendingKey == 5 && recording) {
					if (mediaType == 2 || mediaType == 3) {
						stopVideo();
					}
					// Reached for photos too, although they never set recording; with snapshot
					// data null it falls back to the action menu.
					showMediaMenu();
				}
				pendingKey = 0;
				break;
			case 4:
				if (mediaType == 4) {
					if (menu.markedCursor != -1) {
						switch (menu.markedCursor) {
						case 0:
							discardPlayer();
							initialized = false;
							init();
							break;
						case 1:
							// Decodes the photo and fits it inside the canvas width minus 10 by
							// the height between rows 4 and 13. Example: a 640x480 image with a
							// 240 pixel canvas and 200 pixel height gives scale = min(58880/640,
							// 51200/480) = min(92, 106) = 92. That makes the preview
							// (640<<8)*92>>16 = 230 by 172 pixels.
							state = 5;
							try {
								previewImage = Image.createImage(mediaData, 0, mediaData.length);
								// scale image to fit the content area (8.8 fixed point)
								int width = previewImage.getWidth();
								int height = previewImage.getHeight();
								scale = Math.min(((MainCanvas.width - 10) << 8) / width,
								((MainScreen.rowBounds[13] - MainScreen.rowBounds[4]) << 8) / height);
								scaledWidth = (width << 8) * scale >> 16;
								scaledHeight = (height << 8) * scale >> 16;
							}
							catch (OutOfMemoryError e) {
								previewImage = null;
								scaledWidth = 0;
								scaledHeight = 0;
							}
							catch (Exception e) {
								previewImage = null;
								scaledWidth = 0;
								scaledHeight = 0;
							}
							try {
								displayImage = scaleImage(previewImage, scaledWidth, scaledHeight);
							}
							catch (Exception e) {
								try {
									displayImage = MainScreen.unavailableImage;
								} catch (Exception ex) {
								}
							}
							// Only the scaled copy is kept; the full-size decode is released at
							// once.
							previewImage = null;
							System.gc();
							break;
						case 2:
							// Builds the privacy menu: a back row, then three choices. The cursor
							// starts on the first choice (row 1, group 0) so a press picks it
							// directly.
							state = 7;
							menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));

							String[] options = { StringTable.get(6, 0) };
							String[] optionFonts = new String[options.length];
							int[] icons = {28};
							for (int i = 0; i < optionFonts.length; i++) {
								optionFonts[i] = MainScreen.smallFontName;
							}

							if (MainScreen.sizeIndex == 0) {
								menu.addValueGroup(10, 20, options, icons, 5, optionFonts);
							} else if (MainScreen.sizeIndex == 1) {
								menu.addValueGroup(5, 10, options, icons, 5, optionFonts);
							} else if (MainScreen.sizeIndex == 2) {
								menu.addValueGroup(5, 10, options, icons, 5, optionFonts);
							}

							options = new String[]{StringTable.get(18, 0),
							StringTable.get(18, 1),
							StringTable.get(18, 2)
							};
							optionFonts = new String[options.length];
							for (int i = 0; i < options.length; i++) {
								optionFonts[i] = MainScreen.smallFontName;
							}

							if (MainScreen.sizeIndex == 0) {
								menu.addSimpleGroup(15, 0, options, 5, optionFonts);
							} else if (MainScreen.sizeIndex == 1) {
								menu.addSimpleGroup(5, 0, options, 5, optionFonts);
							} else if (MainScreen.sizeIndex == 2) {
								menu.addSimpleGroup(5, 0, options, 5, optionFonts);
							}

							menu.cursor = 1;
							menu.selGroup = 0;
							menu.selRow = 1;
							MainScreen.setFooterText(StringTable.get(21, 164));
							break;
						// Retake: a surviving player is only shown again in state 2, otherwise
						// photo capture starts from scratch.
						case 3:
							if (player == null) {
								startPhotoCapture();
							} else {
								state = 2;
								MainScreen.setFooterText(StringTable.get(21, 152));
								refresh();
								videoControl.setVisible(true);
							}
							break;
						}
						menu.markedCursor = -1;
					}
					break;
				} else {
					if (mediaType == 2) {
						if (menu.markedCursor != -1) {
							switch (menu.markedCursor) {
							case 0:
								discardPlayer();
								initialized = false;
								init();
								break;
							case 1:
								state = 7;
								menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));

								String[] options = new String[] { StringTable.get(6, 0) };
								String[] optionFonts = new String[options.length];
								int[] icons = new int[] {28};
								for (int i = 0; i < optionFonts.length; i++) {
									optionFonts[i] = MainScreen.smallFontName;
								}

								if (MainScreen.sizeIndex == 0) {
									menu.addValueGroup(10, 20, options, icons, 5, optionFonts);
								} else if (MainScreen.sizeIndex == 1) {
									menu.addValueGroup(5, 20, options, icons, 5, optionFonts);
								} else if (MainScreen.sizeIndex == 2) {
									menu.addValueGroup(5, 20, options, icons, 5, optionFonts);
								}

								options = new String[]{
								StringTable.get(18, 0),
								StringTable.get(18, 1),
								StringTable.get(18, 2)
								};
								optionFonts = new String[options.length];
								for (int i = 0; i < options.length; i++) {
									optionFonts[i] = MainScreen.smallFontName;
								}

								if (MainScreen.sizeIndex == 0) {
									menu.addSimpleGroup(15, 0, options, 5, optionFonts);
								} else if (MainScreen.sizeIndex == 1) {
									menu.addSimpleGroup(5, 0, options, 5, optionFonts);
								} else if (MainScreen.sizeIndex == 2) {
									menu.addSimpleGroup(5, 0, options, 5, optionFonts);
								}

								menu.cursor = 1;
								menu.selGroup = 0;
								menu.selRow = 1;
								MainScreen.setFooterText(StringTable.get(21, 164));
								break;
							case 2:
								if (!startVideoCapture()) {
									MainScreen.showMessage(StringTable.get(26, 5));
								}
								break;
							}
							menu.markedCursor = -1;
						}
						break;
					} else {
						if (mediaType == 3) {
							if (menu.markedCursor != -1) {
								switch (menu.markedCursor) {
								case 0:
									discardPlayer();
									initialized = false;
									init();
									break;
								case 1:
									try {
										// The encodings here are compared case-sensitively, unlike
										// the capture checks, and any failure returns to the
										// result menu with a message.
										if (System.getProperty("audio.encodings").indexOf("wav") != -1 ||
										System.getProperty("audio.encodings").indexOf("mpeg") != -1 ||
										System.getProperty("audio.encodings").indexOf("amr") != -1) {
											// Playback reads the recorded bytes from memory. 3gp
											// recordings are typed as audio/3gp, amr, empty or null
											// formats as audio/amr, and the other sound files, wav
											// or mp3, as audio/x-wav or audio/mpeg.
											ByteArrayInputStream input = new ByteArrayInputStream(mediaData);
											state = 8;
											// playing is set before the player starts so
											// playerUpdate accepts its end-of-media event.
											playing = true;
											if ("3gp".equals(mediaFormat)) {
												player = Manager.createPlayer(input, "audio/3gp");
											} else {
												if (mediaFormat == null || mediaFormat.equals("amr") || mediaFormat.equals("")) {
													player = Manager.createPlayer(input, "audio/amr");
												} else {
													player = Manager.createPlayer(input, mediaFormat.equals("wav") ? "audio/x-wav" : "audio/mpeg");
												}
											}
											// Registers this screen so playerUpdate can close the
											// player and return to the result menu when the clip
											// ends.
											player.addPlayerListener(this);
											player.realize();
											player.start();
											// Moves playback to position 0 just after start; state
											// 8 stops it early on key 5.
											player.setMediaTime(0);
											MainScreen.setFooterText(StringTable.get(21, 155));
										} else {
											MainScreen.showMessage(StringTable.get(26, 40));
											menu.markedCursor = -1;
											showMediaMenu();
										}
									} catch (MediaException e) {
										MainScreen.showMessage(StringTable.get(26, 40));
										menu.markedCursor = -1;
										showMediaMenu();
									} catch (Exception e) {
										MainScreen.showMessage(StringTable.get(26, 40));
										menu.markedCursor = -1;
										showMediaMenu();
									}
									break;
								case 2:
									state = 7;
									menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));

									String[] options = new String[] { StringTable.get(6, 0) };
									String[] optionFonts = new String[options.length];
									int[] icons = new int[] {28};
									for (int i = 0; i < optionFonts.length; i++) {
										optionFonts[i] = MainScreen.smallFontName;
									}

									if (MainScreen.sizeIndex == 0) {
										menu.addValueGroup(10, 20, options, icons, 5, optionFonts);
									} else if (MainScreen.sizeIndex == 1) {
										menu.addValueGroup(5, 20, options, icons, 5, optionFonts);
									} else if (MainScreen.sizeIndex == 2) {
										menu.addValueGroup(5, 20, options, icons, 5, optionFonts);
									}

									// Audio offers only one privacy choice; state 7 maps its row 1
									// to privacy 1 as well.
									if (mediaType == 3) {
										options = new String[]{
										StringTable.get(18, 2)
										};
									} else {
										options = new String[]{
										StringTable.get(18, 0),
										StringTable.get(18, 1),
										StringTable.get(18, 2)
										};
									}
									optionFonts = new String[options.length];
									for (int i = 0; i < options.length; i++) {
										optionFonts[i] = MainScreen.smallFontName;
									}

									if (MainScreen.sizeIndex == 0) {
										menu.addSimpleGroup(15, 0, options, 5, optionFonts);
									} else if (MainScreen.sizeIndex == 1) {
										menu.addSimpleGroup(5, 0, options, 5, optionFonts);
									} else if (MainScreen.sizeIndex == 2) {
										menu.addSimpleGroup(5, 0, options, 5, optionFonts);
									}

									menu.cursor = 1;
									menu.selGroup = 0;
									menu.selRow = 1;
									MainScreen.setFooterText(StringTable.get(21, 164));
									break;
								case 3:
									if (!tryAudioRecording()) {
										MainScreen.showMessage(StringTable.get(26, 39));
									}
									break;
								}
								menu.markedCursor = -1;
							}
							break;
						} else {
							if (mediaType == 5) {
								if (menu.markedCursor != -1) {
									switch (menu.markedCursor) {
									case 0:
										discardPlayer();
										initialized = false;
										init();
										break;
									case 1:
										state = 7;
										menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));

										String[] options = new String[] { StringTable.get(6, 0) };
										String[] optionFonts = new String[options.length];
										int[] icons = new int[] {28};
										for (int i = 0; i < optionFonts.length; i++) {
											optionFonts[i] = MainScreen.smallFontName;
										}

										if (MainScreen.sizeIndex == 0) {
											menu.addValueGroup(10, 20, options, icons, 5, optionFonts);
										} else if (MainScreen.sizeIndex == 1) {
											menu.addValueGroup(5, 20, options, icons, 5, optionFonts);
										} else if (MainScreen.sizeIndex == 2) {
											menu.addValueGroup(5, 20, options, icons, 5, optionFonts);
										}

										options = new String[]{
										StringTable.get(18, 0),
										StringTable.get(18, 1),
										StringTable.get(18, 2)
										};
										optionFonts = new String[options.length];
										for (int i = 0; i < options.length; i++) {
											optionFonts[i] = MainScreen.smallFontName;
										}

										if (MainScreen.sizeIndex == 0) {
											menu.addSimpleGroup(15, 0, options, 5, optionFonts);
										} else if (MainScreen.sizeIndex == 1) {
											menu.addSimpleGroup(5, 0, options, 5, optionFonts);
										} else if (MainScreen.sizeIndex == 2) {
											menu.addSimpleGroup(5, 0, options, 5, optionFonts);
										}

										menu.cursor = 1;
										menu.selGroup = 0;
										menu.selRow = 1;
										MainScreen.setFooterText(StringTable.get(21, 164));
										break;
									case 2:
										showMainMenu();
										break;
									}
									menu.markedCursor = -1;
								}
							}
						}
					}
				}
				break;
			case 5:
				// Key 5 leaves the photo preview for the result menu.
				if (pendingKey == 5) {
					showMediaMenu();
				}
				pendingKey = 0;
				break;
			case 6:
				if (menu.markedCursor != -1) {
					switch (menu.markedCursor) {
					case 0:
						showMediaMenu();
						break;
					// Row 3 is the wrapped submit row built by showSaveMenu. The two text fields
					// of group 1 give the title and description, with '^' replaced by spaces.
					case 3:
						try {
							String title = menu.getText(1,0).replace('^',' ');
							String description = menu.getText(1,1).replace('^',' ');

							String[] parameters = null;
							if (mediaType == 4) {
								parameters = new String[]
								{"1", mediaType+"", mediaFormat, title, description, privacy+""};
							} else if (mediaType == 2) {
								parameters = new String[]
								{"1", mediaType+"", mediaFormat, title, description, privacy+""};
							} else if (mediaType == 3) {
								// Recorded audio leaves the format empty, so a format is chosen
								// here: 3gp when the device lists it among audio encodings, amr
								// otherwise.
								if (mediaFormat == "" || mediaFormat == null) {
									if (System.getProperty("audio.encodings").indexOf("3gp") != -1) {
										mediaFormat = "3gp";
									} else {
										mediaFormat = "amr";
									}
								}
								parameters = new String[] {"1", mediaType+"", mediaFormat, title, description, privacy+""};
							} else if (mediaType == 5) {
								parameters = new String[]
								{"1", mediaType+"", mediaFormat, title, description, privacy+""};
							}

							// The first four bytes of the reply are read as a big-endian int.
							// Values below 4 show one message and larger ones another. An
							// unreadable reply shows a generic message unless
							// MainScreen.serverError is set.
							byte[] contentId = MainScreen.fetchServerData("Contenidos", parameters);
							try {
								ByteArrayInputStream input = new ByteArrayInputStream(contentId);
								DataInputStream datain = new DataInputStream(input);
								int id = datain.readInt();
								input.close();
								datain.close();
								if (id < 4) {
									MainScreen.showMessage(StringTable.get(26, 16));
								} else {
									MainScreen.showMessage(StringTable.get(26, 17));
								}
							} catch (Exception e) {
								if (!MainScreen.serverError) {
									MainScreen.showMessage(StringTable.get(14, 10));
								}
							}

							// After any submit the screen returns to the chooser.
							initialized = false;
							init();
						} catch (Exception e) {
							System.out.println("update");
						}
						break;
					}
				}
				menu.markedCursor = -1;
				break;
			case 7:
				if (menu.markedCursor != -1) {
					switch (menu.markedCursor) {
					case 0:
						showMediaMenu();
						break;
					case 1:
						// audio offers a single privacy choice, which maps to 1
						privacy = mediaType == 3 ? 1 : 0;
						showSaveMenu();
						break;
					case 2:
						// Rows 2 and 3 set privacy 2 and 1; each choice opens the text form in
						// state 6.
						privacy = 2;
						showSaveMenu();
						break;
					case 3:
						privacy = 1;
						showSaveMenu();
						break;
					}
				}
				break;
			case 8:
				try {
					// Key 5 stops and closes playback early and returns to the result menu;
					// without a key, state 8 waits for playerUpdate.
					if (pendingKey == 5) {
						if (playing) {
							try {
								player.stop();
								player.close();
								playing = false;
								showMediaMenu();
							} catch (Exception e) {
								MainScreen.showMessage(StringTable.get(26, 40));
								menu.markedCursor = -1;
								showMediaMenu();
							}
						}
					}
				} catch(Exception e) {
					MainScreen.showMessage(StringTable.get(26, 40));
					menu.markedCursor = -1;
					showMediaMenu();
				}
				break;
			}
		} else {
			if (menu.markedCursor != -1) {
				MainScreen.showMessage(StringTable.get(26, 18));
				menu.markedCursor = -1;
			}
		}

		// Clearing here as well covers every state, so no key is seen twice.
		pendingKey = 0;
	}

	/**
	 * Builds the upload form in state 6: a back row, a text group for title (at most 30
	 * characters) and description, and a wrapped submit row. The cursor starts on the title field
	 * (row 1, group 1).
	 */
	private void showSaveMenu() {
		state = 6;
		menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));

		String[] options = { StringTable.get(6, 0) };
		String[] optionFonts = new String[options.length];
		int[] icons = {28};
		for (int i = 0; i < optionFonts.length; i++) {
			optionFonts[i] = MainScreen.smallFontName;
		}

		if (MainScreen.sizeIndex == 0) {
			menu.addValueGroup(10, 0, options, icons, 5, optionFonts);
		} else if (MainScreen.sizeIndex == 1) {
			menu.addValueGroup(5, 0, options, icons, 5, optionFonts);
		} else if (MainScreen.sizeIndex == 2) {
			menu.addValueGroup(5, 0, options, icons, 5, optionFonts);
		}

		options = new String[]{
		"", ""
		};
		optionFonts = new String[]{
		MainScreen.smallFontName, MainScreen.smallFontName
		};
		int[] optionFlags = new int[]{
		OptionList.MODE_FIXED, OptionList.MODE_FIXED
		};
		int[] maxLengths = new int[]{
		30, OptionList.defaultWidth
		};
		String[] labels = {
		StringTable.get(8, 0),
		StringTable.get(8, 1)
		};
		if (MainScreen.sizeIndex == 0) {
			menu.addTextGroup(5, 0, labels, options, 5, 6, optionFonts, optionFlags, maxLengths);
		} else if (MainScreen.sizeIndex == 1) {
			menu.addTextGroup(5, 0, labels, options, 5, 6, optionFonts, optionFlags, maxLengths);
		} else if (MainScreen.sizeIndex == 2) {
			menu.addTextGroup(5, 0, labels, options, 5, 6, optionFonts, optionFlags, maxLengths);
		}

		options = new String[]{
		StringTable.get(6, 2)
		};
		optionFonts = new String[options.length];
		for (int i = 0; i < optionFonts.length; i++) {
			optionFonts[i] = MainScreen.smallFontName;
		}
		if (MainScreen.sizeIndex == 0) {
			menu.addWrappedGroup(20, options, 5, optionFonts);
		} else if (MainScreen.sizeIndex == 1) {
			menu.addWrappedGroup(5, options, 5, optionFonts);
		} else if (MainScreen.sizeIndex == 2) {
			menu.addWrappedGroup(5, options, 5, optionFonts);
		}

		MainScreen.setFooterText(StringTable.get(21, 158));
		menu.selRow = 0;
		menu.cursor = 1;
		menu.selGroup = 1;
		menu.markedCursor = -1;
	}

	/**
	 * Resizes with nearest-neighbour sampling in 16.16 fixed point, in two passes: columns first
	 * into a w by source-height image, then rows. Each output column or row is taken from the
	 * source pixel nearest the centre of its span. Example: 640 to 230 gives dx = 41943040/230 =
	 * 182361 and sx starts at 91180, so column 0 copies source column 91180>>16 = 1.
	 */
	private static Image scaleImage(Image source, int w, int h) {
		int sw = source.getWidth();
		int sh = source.getHeight();
		Image temp;
		Graphics graTemp;
		int dx = (sw << 16) / w;
		int sx = dx / 2;
		temp = Image.createImage(w, sh);
		graTemp = temp.getGraphics();
		for (int x = 0; x < w; x++) {
			// The one-pixel clip with the offset draw copies a single source column into column x
			// without per-pixel access.
			graTemp.setClip(x, 0, 1, sh);
			graTemp.drawImage(source, x - (sx >> 16), 0, Graphics.LEFT | Graphics.TOP);
			sx += dx;
		}
		Image img;
		Graphics g;
		int dy = (sh << 16) / h;
		int sy = dy / 2;
		img = Image.createImage(w, h);
		g = img.getGraphics();
		sw = w;
		sh = h;
		for (int y = 0; y < h; y++) {
			g.setClip(0, y, sw, 1);
			g.drawImage(temp, 0, y - (sy >> 16), Graphics.LEFT | Graphics.TOP);
			sy += dy;
		}
		return img;
	}

	/**
	 * Main loop of the screen. It runs until the chooser sees an exit or back request, or
	 * MainScreen.finished is set, and sleeps 30 ms per pass. While active is false, during a modal
	 * browser, it does nothing.
	 */
	public final void update() throws Exception {
		active = true;
		while (((state == 0 && !exitRequested && !backRequested) || state == 1 || state == 2 || state == 3 || state == 4 || state == 8 || state == 5 || state == 6 || state == 7) && !MainScreen.finished) {
			if (active) {
				updateScreen();
				// No repaint in state 2, where the camera preview draws straight on the canvas;
				// entering that state calls refresh() once itself.
				if (state != 2) {
					refresh();
				}
				ResourceUtil.pause(30);
			}
		}
		// The menu is rebuilt on the next entry, because init() sees initialized false.
		initialized = false;
		if (exitRequested) {
			exitRequested = false;
			MainScreen.goBack = true;
			return;
		} else if (backRequested) {
			backRequested = false;
			MainScreen.goForward = true;
		}
	}

	/**
	 * Paints by state: in capture it fills the area once and draws the audio icons, in state 5 it
	 * shows the scaled photo, in state 8 it shows the playback icon, and otherwise it draws the
	 * current menu once init() has built one.
	 */
	public final void render(Graphics graphics) throws Exception {
		if (state == 2 && needsClear) {
			graphics.setColor(MainScreen.colorHighlight);
			graphics.fillRect(0, MainScreen.rowBounds[3], MainCanvas.width,
			MainScreen.rowBounds[14] - MainScreen.rowBounds[3]);
			needsClear = false;
		} else if (state == 8) {
			if (!playing) {
				graphics.setColor(MainScreen.colorHighlight);
				graphics.fillRect(0, MainScreen.rowBounds[3], MainCanvas.width,
				MainScreen.rowBounds[14] - MainScreen.rowBounds[3]);
			} else {
				graphics.drawImage(MainScreen.playImage, MainCanvas.centerX, (MainScreen.rowBounds[14] + MainScreen.rowBounds[3]) >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		if (state == 2) {
			if (mediaType == 3) {
				if (!recording) {
					graphics.drawImage(MainScreen.beforeRecordImage, MainCanvas.centerX, (MainScreen.rowBounds[14] + MainScreen.rowBounds[3]) >> 1, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					graphics.drawImage(MainScreen.recordingImage, MainCanvas.centerX, (MainScreen.rowBounds[14] + MainScreen.rowBounds[3]) >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		} else {
			if (state == 5) {
				// Centred between rows 4 and 13, the same band the preview scale was fitted to.
				graphics.drawImage(displayImage, MainCanvas.centerX, (MainScreen.rowBounds[13] + MainScreen.rowBounds[4]) >> 1, Graphics.VCENTER | Graphics.HCENTER);
			} else if (state != 2 && state != 8 && initialized) {
				if (state == 0) {
					StringTable.drawText(graphics, MainCanvas.centerX, MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 2), Graphics.TOP | Graphics.HCENTER, StringTable.get(27, 4));
				}
				menu.paint(graphics);
			}
		}

	}

	/**
	 * Opens the per-type action menu in state 1: back, capture, load from file and browse for
	 * capture types, and back, load and browse for loaded files. Row 0 uses the small font and the
	 * action rows the large one.
	 */
	private void showMainMenu() {
		state = 1;
		String[] options;
		String[] optionFonts;
		int[] icons;
		if (mediaType == 4) {
			options = new String[]{
			StringTable.get(6, 0),
			StringTable.get(27, 6),
			StringTable.get(27, 10),
			StringTable.get(27, 15)
			};
			icons = new int[]{
			28, 44, 29, 47
			};
		} else if (mediaType == 2) {
			options = new String[]{
			StringTable.get(6, 0),
			StringTable.get(27, 7),
			StringTable.get(27, 11),
			StringTable.get(27, 16)
			};
			icons = new int[]{
			28, 45, 29, 48
			};
		} else if (mediaType == 3) {
			options = new String[]{
			StringTable.get(6, 0),
			StringTable.get(27, 8),
			StringTable.get(27, 12),
			StringTable.get(27, 17)
			};
			icons = new int[]{
			28, 46, 29, 49
			};
		} else {
			options = new String[]{
			StringTable.get(6, 0),
			StringTable.get(27, 13),
			StringTable.get(27, 18)
			};
			icons = new int[]{
			28, 29, 50
			};
		}

		optionFonts = new String[options.length];
		optionFonts[0] = MainScreen.smallFontName;
		for (int i = 1; i < icons.length; i++) {
			optionFonts[i] = MainScreen.largeFontName;
		}

		menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
		if (MainScreen.sizeIndex == 0) {
			menu.addValueGroup(10, 0, options, icons, 5, optionFonts);
		} else if (MainScreen.sizeIndex == 1) {
			menu.addValueGroup(5, 0, options, icons, 5, optionFonts);
		} else if (MainScreen.sizeIndex == 2) {
			menu.addValueGroup(5, 0, options, icons, 5, optionFonts);
		}
		MainScreen.setFooterText(StringTable.get(21, 36));
		menu.cursor = 0;
	}

	/**
	 * Codes 4096 and 8192 end the screen only in the chooser (state 0); in every other state they,
	 * like all other codes, go to pendingKey for the menu.
	 */
	public final void onKey(int keyValue) throws Exception {
		switch (keyValue) {
		case 4096:
			if (state == 0) {
				exitRequested = true;
			} else {
				pendingKey = keyValue;
			}
			break;
		case 8192:
			if (state == 0) {
				backRequested = true;
			} else {
				pendingKey = keyValue;
			}
			break;
		default:
			pendingKey = keyValue;
			break;
		}
	}

	/**
	 * Called by the playback player. It acts only on end of media while playing is set, closing
	 * the player and going back to the result menu; any error shows a message and does the same.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		try
		{
			if (player == null || !playing) return;
			if (event.equals(PlayerListener.END_OF_MEDIA)) {
				try
				{
					playing = false;
					menu.markedCursor = -1;
					player.stop();
					player.close();
					showMediaMenu();
				}
				catch (Exception e) {
					playing = false;
					menu.markedCursor = -1;
					MainScreen.showMessage(StringTable.get(26, 40));
					showMediaMenu();
				}
			}
		} catch (Exception e) {
			playing = false;
			menu.markedCursor = -1;
			MainScreen.showMessage(StringTable.get(26, 40));
			showMediaMenu();
		}
	}
}
