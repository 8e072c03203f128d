/*
 * Top-level scene that sets up the app and then switches between six tab screens. init loads
 * colours, picks one of three size tiers from the screen height, and loads that tier's images and
 * fonts. It then sets the language and plays a staged intro driven by flags that render reads.
 * Next it loads banners, the user and counters from record storage, builds the tab screens and
 * runs the first one. update runs init, then loops on the goBack and goForward flags that onKey
 * sets until the static finished flag is raised, and then saves the user and the counters. Static
 * helpers persist records in fixed DataOutputStream layouts, and fetchServerData wraps server
 * calls in a LoadingScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Scene {

    /**
     * update keeps looping until this is set; the user and status records are saved only after
     * that.
     */
    public static boolean finished = false;
    /**
     * Array position is the tab order, and the header text for a tab is StringTable.get(0,
     * position).
     */
    public Scene[] screens;
    /**
     * One-shot flags: onKey sets them and handleKeys clears them before acting.
     */
    public static boolean goForward = false;
    public static boolean goBack = false;
    private int currentIndex;
    /**
     * Header and footer text, already wrapped into lines. When a text has more than one line,
     * render rotates through the lines using these indexes and timestamps.
     */
    private static String[] footerLines;
    private static String[] headerLines;
    private static int footerIndex;
    private static int headerIndex;
    private static long headerLastTime;
    private static long footerLastTime;
    /**
     * Milliseconds each header or footer line stays visible before render moves to the next one.
     */
    private static int scrollDelay = 3000;
    public static Image titleImage;
    public static Sprite iconSet;
    public static Image upImage;
    public static Image downImage;
    public static Image unavailableImage;
    public static Image videoImage;
    public static Image audioImage;
    public static Image recordingImage;
    public static Image beforeRecordImage;
    public static Image playImage;
    /**
     * Filled by init: rowBounds holds 15 edges at sixteenths of the height, columnBounds holds 5
     * edges at sixths of the width.
     */
    public static int[] rowBounds;
    public static int[] columnBounds;
    public static int rowHeight;
    /**
     * Sprite frame of each tab's selected icon; frame + 1 is the unselected variant.
     */
    private int[] iconIndexes;
    /**
     * Set near the end of init, once the screens exist; the update loop skips key handling and
     * refresh until then.
     */
    private boolean ready = false;
    public static String smallFontName;
    public static String largeFontName;
    public static String userName;
    public static String userPassword;
    public static int userId;
    public static boolean updateNoticeShown;
    public static int thumbnailWidth;
    public static int thumbnailHeight;
    public static int frameCounter;
    /**
     * Intro animation state; init advances these flags one stage at a time and render draws the
     * matching stage.
     */
    private boolean introDone;
    private boolean fadingIn;
    private int fadeColor;
    private boolean slidingIn;
    private int slideX;
    private boolean rising;
    private int riseHeight;
    private boolean riseDone;
    private boolean finalRising;
    public static int colorBackground;
    public static int colorNormal;
    public static int colorHighlight;
    public static int colorLine;
    public static int colorLoading;
    public static int colorFooter;
    public static int colorSelection;
    public static int colorScrollThumb;
    /**
     * 0 for heights of 250 and above, 1 for 170 to 249, 2 below 170; it selects images, fonts,
     * thumbnail size and footer layout.
     */
    public static int sizeIndex;
    public static String languageCode;
    public static String languageExtra;
    public static boolean serverError;
    public static boolean initialized;
    /**
     * Parallel arrays filled by loadBanners and indexed by banner position; bannerImages is filled
     * separately by loadBannerImages.
     */
    public static int[] bannerIds;
    public static byte[][] bannerImages;
    public static String[] bannerAlts;
    public static String[] bannerStatsUrls;
    public static String[] bannerLinks;
    public static int[] bannerFrameDelays;
    /**
     * Set by init so that the first fetchServerData call first fetches and shows the server
     * notices.
     */
    public static boolean firstLoad;

    public final void init() {
            try {
                // The fade below starts from colorBackground, so the colours must be loaded first.
                loadColors();
                initialized = true;
                introDone = true;

                //INSTALACIÓN O PRIMER USO EN ESTA SESIÓN
                refresh();
                // Makes the first server call also fetch notices; see fetchServerData.
                firstLoad = true;

                //ESCALADO DE FUENTES, IMÁGENES E INICIALIZACIÓN DE OTRAS REFERENCIAS
                if (MainCanvas.height < 170) {
                    sizeIndex = 2;
                } else if (MainCanvas.height < 250) {
                    sizeIndex = 1;
                } else {
                    sizeIndex = 0;
                }
                switch (sizeIndex) {
                    case 0:
                        titleImage =
                            Image.createImage ("/titleS80.png");
                        break;
                    case 1:
                        titleImage =
                            Image.createImage ("/titleS60.png");
                        break;
                    case 2:
                        titleImage =
                            Image.createImage ("/titleS40.png");
                        break;
                }
                // Example on a 176x208 screen: rowHeight is 13 and rowBounds runs 13, 26, ...,
                // 195. columnBounds is 29, 58, 88, 117, 146, so the six tabs are each about a
                // sixth of the width.
                rowHeight = (MainCanvas.height / 16);
                rowBounds = new int[15];
                columnBounds = new int[5];
                for (int i = 0; i < rowBounds.length; i++) {
                    rowBounds[i] =
                        (MainCanvas.height * (i + 1)) / 16;
                }
                for (int i = 0; i < columnBounds.length; i++) {
                    columnBounds[i] =
                        (MainCanvas.width * (i + 1)) / 6;
                }


                switch (sizeIndex) {
                    case 0:
                        largeFontName = "bigS80";
                        smallFontName = "bigS60";
                        thumbnailWidth = 40;
                        thumbnailHeight = 40;
                        break;
                    case 1:
                        largeFontName = "bigS60";
                        smallFontName = "fonts40big";
                        thumbnailWidth = 30;
                        thumbnailHeight = 30;
                        break;
                    case 2:
                        largeFontName = "fonts40big";
                        smallFontName = "fonts40small";
                        thumbnailWidth = 20;
                        thumbnailHeight = 20;
                        break;
                }
                // The last call leaves the large font current, so the intro's fontHeight calls and
                // the header are measured in it.
                StringTable.setFont(largeFontName);
                StringTable.setFont(smallFontName);
                StringTable.setFont(largeFontName);


                switch (sizeIndex) {
                    case 0:
                        upImage =
                           Image.createImage ("/upS80.png");
                        downImage =
                           Image.createImage ("/dnS80.png");
                        break;
                    case 1:
                        upImage =
                            Image.createImage ("/upS60.png");
                        downImage =
                            Image.createImage ("/dnS60.png");
                        break;
                    case 2:
                        upImage =
                            Image.createImage ("/upS40.png");
                        downImage =
                            Image.createImage ("/dnS40.png");
                        break;
                }


                try {
                    //inicialización del idioma del celular
                    String dslang = System.getProperty ("microedition.locale");
                    active = false;
                    new LanguageScreen (dslang);
                    active = true;
                } catch (Exception e) {
                    System.out.println ("Error en DSLanguage " + e);
                    // On any error, the string table falls back to the "UK" table and the language
                    // code to entry [1][2].
                    LanguageScreen l = new LanguageScreen();
                    StringTable.setStrings (l.readStringTable
                        ("UK"));
                    languageCode = LanguageScreen.languages[1][2];
                    languageExtra = "";
                    active = true;
                }

                // OR-ing in 0xFF sets the low byte to 255, and each frame subtracts 5 until the
                // value is no longer above the background. Example: a background of 0x000000
                // reaches 0 after 51 steps and stops on the 52nd frame, about 1.5 s at 30 ms.
                fadingIn = true;
                fadeColor = colorBackground | 0xFF;
                while (fadingIn) {
                    if (fadeColor > colorBackground)
                        fadeColor -= 5;
                    else {
                        fadeColor = colorBackground;
                        fadingIn = false;
                    }

                    refresh();

                    ResourceUtil.pause (30);
                }
                // The title is drawn right-anchored at slideX, so the slide stops once its right
                // edge passes centerX plus half its width, which centres it. Example: centerX 88
                // and width 100 give a target of 138, reached at 140 after 14 frames.
                slidingIn = true;
                slideX = 0;
                while (slidingIn) {
                    if (slideX <
                        MainCanvas.centerX +
                        (titleImage.getWidth() >>
                            1))
                        slideX += 10;
                    else
                        slidingIn = false;

                    refresh();

                    ResourceUtil.pause (30);
                }
                // riseHeight starts at the field default 0 and grows by 2 until it reaches
                // fontHeight+2. render draws a band of that height centred on centerY.
                rising = true;
                while (rising) {
                    if (riseHeight <
                        StringTable.fontHeight() + 2)
                        riseHeight += 2;
                    else {
                        // With rising cleared and riseDone set, render shows the
                        // StringTable.get(10, 0) text while the banners, screens and images below
                        // are loaded.
                        riseDone = true;
                        rising = false;
                    }

                    refresh();

                    ResourceUtil.pause (30);
                }

                finished = false;
                loadBanners();
                loadBannerImages();
                // This order fixes the tab order, the header string index and the iconIndexes
                // entry of each screen.
                screens = new Scene[6];
                screens[0] = new BannerScreen();
                screens[1] = new ProfileScreen();
                screens[2] = new MessageScreen();
                screens[3] = new MediaCaptureScreen();
                screens[4] = new ContactScreen();
                screens[5] = new ShareScreen();
                // Tier 2 has its own icon sprite but reuses the tier-1 unavailable, video and
                // audio images.
                switch (sizeIndex) {
                    case 0:
                        iconSet =
                                new Sprite ("iconosS80.lmb");
                        unavailableImage =
                            Image.createImage ("/nodisponibleS80.png");
                        videoImage =
                            Image.createImage ("/videoS80.png");
                        audioImage =
                            Image.createImage ("/audioS80.png");
                        break;
                    case 1:
                        iconSet =
                                new Sprite ("iconosS60.lmb");
                        unavailableImage =
                            Image.createImage ("/nodisponibleS60.png");
                        videoImage =
                            Image.createImage ("/videoS60.png");
                        audioImage =
                            Image.createImage ("/audioS60.png");
                        break;
                    case 2:
                        iconSet =
                                new Sprite ("iconosS40.lmb");
                        unavailableImage =
                            Image.createImage ("/nodisponibleS60.png");
                        videoImage =
                            Image.createImage ("/videoS60.png");
                        audioImage =
                            Image.createImage ("/audioS60.png");
                        break;
                }
                recordingImage =
                    Image.createImage ("/grabando.png");
                beforeRecordImage =
                    Image.createImage ("/antesgrabar.png");
                playImage =
                    Image.createImage ("/reproducir.png");
                iconIndexes = new int[] {
                              0,
                              2,
                              4,
                              6,
                              8,
                              10
                };
                ready = true;
                loadUser();
                loadStatus();

                // Repeats until the title's vertical centre, centerY - 2*fontHeight -
                // riseHeight/2, is at most half the title height from the top. Each frame the band
                // grows by 10, the title moves up 5 and left 5, and slideX is clamped at the title
                // width so its left edge stops at x = 0.
                finalRising = true;
                while (finalRising) {
                    if (MainCanvas.centerY -
                        (StringTable.fontHeight() << 1) -
                        (riseHeight >> 1) >
                        titleImage.getHeight() >>
                            1)
                    {
                        riseHeight += 10;
                        slideX -= 5;
                        if (slideX < titleImage.getWidth())
                            slideX = titleImage.getWidth();
                    } else
                        finalRising = false;

                    refresh();

                    ResourceUtil.pause (30);
                }
                // Switches render from the intro stages to the main layout; header and footer text
                // must be set before the first main-layout render reads them.
                introDone = false;

                setHeaderText (StringTable.get(0, 0));
                setFooterText (StringTable.get(21, 8));
                currentIndex = 0;
                // Starts on tab 0; later switches go through handleKeys.
                screens[currentIndex].active = true;
                screens[currentIndex].init();
                screens[currentIndex].run();
            } catch (Exception e) {
                System.out.println ("ERROR EN MAIN:" +
                                     e.toString());
            }
    }

    /**
     * Reads eight ints from colors.dat in field order. On failure the colours read so far are kept
     * and the rest keep their earlier values, 0 on first run.
     */
    private static void loadColors() {
        try {
            DataInputStream colors =
                ResourceUtil.openDataStream ("colors.dat");
            colorBackground = colors.readInt();
            colorNormal = colors.readInt();
            colorHighlight = colors.readInt();
            colorLine = colors.readInt();
            colorLoading = colors.readInt();
            colorFooter = colors.readInt();
            colorSelection = colors.readInt();
            colorScrollThumb = colors.readInt();
            colors.close();
        } catch (Exception e) {

        }
    }

    /**
     * Record "Bannerdata" holds an int count, then per banner an int id, UTF statistics URL, UTF
     * link, int frame delay and UTF alt; saveBanners writes the same order. A missing record leaves the arrays
     * untouched. An unreadable one is deleted so it is not parsed again.
     */
    public static void loadBanners() {
        try {
            ByteArrayInputStream bis = null;
            byte[] storage =
                RecordStorage.loadRecord ("Bannerdata");
            if (storage != null) {
                bis =
                        new ByteArrayInputStream (storage);
                DataInputStream dis = new DataInputStream (bis);
                // The count sizes all five arrays before any entry is read, so a record that fails
                // partway still replaces them before it is deleted.
                int count = dis.readInt();
                bannerIds = new int[count];
                bannerStatsUrls = new String[count];
                bannerLinks = new String[count];
                bannerFrameDelays = new int[count];
                bannerAlts = new String[count];
                for (int i = 0; i < count; i++) {
                    bannerIds[i] = dis.readInt();
                    bannerStatsUrls[i] = dis.readUTF();
                    bannerLinks[i] = dis.readUTF();
                    bannerFrameDelays[i] = dis.readInt();
                    bannerAlts[i] = dis.readUTF();
                }
                dis.close();
                bis.close();
            }
        } catch (Exception e) {
            RecordStorage.deleteRecord ("Bannerdata");
        }
    }

    /**
     * Record "Bannerlmb" holds an int count, then for each image an int length followed by that
     * many bytes. A missing record, or one that ends early (readFully throws), sets bannerImages
     * to null.
     */
    public static void loadBannerImages() {
        try {
            ByteArrayInputStream bis = null;
            byte[] storage =
                RecordStorage.loadRecord ("Bannerlmb");
            if (storage != null) {
                bis =
                        new ByteArrayInputStream (storage);
                DataInputStream dis = new DataInputStream (bis);
                int count = dis.readInt();
                bannerImages = new byte[count][];
                for (int i = 0; i < count; i++) {
                    int size = dis.readInt();
                    bannerImages[i] = new byte[size];
                    dis.readFully (bannerImages[i], 0, size);
                }
                dis.close();
                bis.close();
            } else
                bannerImages = null;
        } catch (Exception e) {
            System.out.println ("Error en loadRMSBannerMBI " +
                                 e);
            bannerImages = null;
        }
    }

    /**
     * The parameters arrive in a different order from the one they are written in. Each array
     * needs at least count entries. Failures are silently dropped.
     */
    public static void saveBanners (int count, int[] ids,
                                    String[] altTexts, String[] statsUrls, String[] linkUrls,
                                    int[] frameDelays) {
        try {
            ByteArrayOutputStream bos =
                    new ByteArrayOutputStream();
            DataOutputStream dos =
                    new DataOutputStream (bos);
            // The layout must match loadBanners: count, then id, statistics URL, link, frame delay
            // and alt for each banner.
            dos.writeInt (count);
            for (int i = 0; i < count; i++) {
                dos.writeInt (ids[i]);
                dos.writeUTF (statsUrls[i]);
                dos.writeUTF (linkUrls[i]);
                dos.writeInt (frameDelays[i]);
                dos.writeUTF (altTexts[i]);
            }
            dos.flush();
            bos.close();
            dos.close();
            // ByteArrayOutputStream.close has no effect, so toByteArray still returns everything
            // written; the earlier flush pushed the DataOutputStream bytes into it.
            RecordStorage.saveRecord ("Bannerdata", bos.toByteArray());
        } catch (Exception e) {

        }
    }

    /**
     * Record "Userdata" holds an int id, a UTF name and a UTF password. If the record is missing
     * or unreadable, the id is 0 and both strings are empty, so render's userName.equals check has
     * a non-null value after this runs.
     */
    public static void loadUser() {
        try {
            ByteArrayInputStream bis = null;
            byte[] storage =
                RecordStorage.loadRecord ("Userdata");
            if (storage != null) {
                bis =
                        new ByteArrayInputStream (storage);
                DataInputStream dis = new DataInputStream (bis);
                userId = dis.readInt();
                userName = dis.readUTF();
                userPassword = dis.readUTF();
                dis.close();
                bis.close();
            } else {
                userId = 0;
                userName = "";
                userPassword = "";
            }
        } catch (Exception e) {
            userId = 0;
            userName = "";
            userPassword = "";
        }
    }

    /**
     * Writes the loadUser layout. A null name or password makes writeUTF throw, and the record is
     * then not saved.
     */
    public static void saveUser() {
        try {
            ByteArrayOutputStream bos =
                    new ByteArrayOutputStream();
            DataOutputStream dos =
                    new DataOutputStream (bos);
            dos.writeInt (userId);
            dos.writeUTF (userName);
            dos.writeUTF (userPassword);
            dos.flush();
            bos.close();
            dos.close();
            RecordStorage.saveRecord ("Userdata", bos.toByteArray());
        } catch (Exception e) {

        }
    }

    /**
     * Record "Status" holds four ints: message count, alert count, added contacts and removed
     * contacts, in the order loadStatus reads them.
     */
    private static void saveStatus() {
        try {
            ByteArrayOutputStream bos =
                    new ByteArrayOutputStream();
            DataOutputStream dos =
                    new DataOutputStream (bos);
            dos.writeInt (MessageScreen.lastMessageCount);
            dos.writeInt (MessageScreen.lastAlertCount);
            dos.writeInt (ContactScreen.addedCount);
            dos.writeInt (ContactScreen.removedCount);
            dos.flush();
            bos.close();
            dos.close();
            RecordStorage.saveRecord ("Status", bos.toByteArray());
        } catch (Exception e) {

        }
    }

    /**
     * A missing or unreadable record resets all four counters to 0.
     */
    private static void loadStatus() {
        try {
            ByteArrayInputStream bis = null;
            byte[] storage =
                RecordStorage.loadRecord ("Status");
            if (storage != null) {
                bis =
                        new ByteArrayInputStream (storage);
                DataInputStream dis = new DataInputStream (bis);
                MessageScreen.lastMessageCount = dis.readInt();
                MessageScreen.lastAlertCount = dis.readInt();
                ContactScreen.addedCount = dis.readInt();
                ContactScreen.removedCount = dis.readInt();
                dis.close();
                bis.close();
            } else {
                MessageScreen.lastMessageCount = 0;
                MessageScreen.lastAlertCount = 0;
                ContactScreen.addedCount = 0;
                ContactScreen.removedCount = 0;
            }
        } catch (Exception e) {
            MessageScreen.lastMessageCount = 0;
            MessageScreen.lastAlertCount = 0;
            ContactScreen.addedCount = 0;
            ContactScreen.removedCount = 0;
        }
    }

    /**
     * Back takes priority: if both flags are set in one pass, goForward waits for the next pass.
     * Each flag is cleared before the bounds check, so a press past the first or last tab is
     * dropped rather than queued. Moves are one step and do not wrap.
     */
    private void handleKeys() {
        try {
            if (goBack) {
                goBack = false;
                if (currentIndex > 0) {
                    screens[currentIndex].active = false;
                    currentIndex--;
                    screens[currentIndex].active = true;
                    setHeaderText
                        (StringTable.get(0, currentIndex));

                    // The new screen is re-initialised on every switch, not only on first entry.
                    screens[currentIndex].init();
                    screens[currentIndex].run();
                }
            } else if (goForward) {
                goForward = false;
                if (currentIndex < screens.length - 1)
                {
                    screens[currentIndex].active = false;
                    currentIndex++;
                    screens[currentIndex].active = true;
                    setHeaderText
                        (StringTable.get(0, currentIndex));

                    screens[currentIndex].init();
                    screens[currentIndex].run();
                }
            }
        } catch (Exception _ex) {
            System.out.println ("excepcion en Main:" +
                                 _ex.toString());
        }
    }

    /**
     * Only the space character counts as blank, so an empty string or "   " gives true and a tab
     * or " a" gives false; a null argument throws.
     */
    public static boolean isBlank (String str) {
        boolean res = true;
        for (int i = 0; res && i < str.length(); i++) {
            if (str.charAt(i) != ' ')
                res = false;
        }

        return res;
    }

    /**
     * init runs first on this thread, intro included, so the loop starts only after the first tab
     * screen has been started.
     */
    public final void update() throws Exception {
        active = true;
        init();

        while (!finished) {
            if (ready) {
                handleKeys();
                refresh();
                ResourceUtil.pause (20);
            }
        }
        saveUser();
        saveStatus();
    }

    /**
     * On the first call only, a LoadingScreen runs the "Servidor" service with {"31"}. Its
     * response is an int count followed by that many UTF strings, each shown in a message box. The
     * requested call then runs in a second LoadingScreen. serverError reflects the last request,
     * and the result is the response bytes or null.
     */
    public static byte[] fetchServerData (String handler,
                                       String[] parameters) {
        if (firstLoad) {
            firstLoad = false;
            byte[] response = null;
            String[] aviso = new String[] {"31"};
            try {
                LoadingScreen ld = new LoadingScreen();
                ld.configure ("Servidor", aviso);
                ld.run();
                response = ld.loader.response;
                if (ld.failed) {
                    showMessage (StringTable.get(6, 17));
                    serverError = true;
                } else {
                    serverError = false;
                    // A null response without the out-of-memory flag makes the
                    // ByteArrayInputStream constructor throw, and the outer catch skips the
                    // notices.
                    if (response == null && ld.loader.outOfMemory) {
                        showMessage (StringTable.get(26, 34));
                    } else {
                        ByteArrayInputStream bis =
                            new ByteArrayInputStream (response);
                        DataInputStream dis = new DataInputStream (bis);
                        int count = dis.readInt();
                        for (int i = 0; i < count; i++) {
                            showMessage (dis.readUTF());
                        }
                        dis.close();
                        bis.close();
                    }

                }
            } catch (Exception e) {

            }
        }
        byte[] res = null;
        try {

            LoadingScreen ls = new LoadingScreen();
            ls.configure (handler, parameters);
            ls.run();
            res = ls.loader.response;
            // failed means the user pressed 5 during loading; the response is then already null.
            if (ls.failed) {
                showMessage (StringTable.get(6, 17));
                serverError = true;
            } else {
                serverError = false;
                if (res == null && ls.loader.outOfMemory) {
                    showMessage (StringTable.get(26, 34));
                }
            }

        } catch (Exception e) {
        }
        return res;
    }

    public static void showMessage (String message) {
        try {
            MessageBox box =
                new MessageBox (message, true, 10000);
            box.run();
        } catch (Exception e) {

        }
    }

    /**
     * During the intro, the else-if chain draws the current stage. Because riseDone stays set, the
     * loading text is still drawn during the final rise, but the finalRising block then fills the
     * whole screen over it. After the intro, the main layout draws the title bar, the tab strip
     * between rowBounds[1] and [2], the header strip, a divider line and the footer.
     */
    public final void render (Graphics g) throws Exception {
        if (introDone) {
            if (fadingIn) {
                g.setColor (fadeColor);
                g.fillRect (0, 0, MainCanvas.width,
                    MainCanvas.height);
            } else if (slidingIn) {
                g.setColor (fadeColor);
                g.fillRect (0, 0, MainCanvas.width,
                    MainCanvas.height);
                g.drawImage (titleImage, slideX,
                    MainCanvas.centerY - (StringTable.fontHeight() << 1),
                    Graphics.VCENTER | Graphics.RIGHT);
            } else if (rising) {
                g.setColor (fadeColor);
                g.fillRect (0, 0, MainCanvas.width,
                    MainCanvas.height);
                g.drawImage (titleImage, slideX,
                    MainCanvas.centerY - (StringTable.fontHeight() << 1),
                    Graphics.VCENTER | Graphics.RIGHT);
                g.setColor (colorHighlight);
                g.fillRect (0,
                    MainCanvas.centerY - (riseHeight >> 1),
                    MainCanvas.width, riseHeight);
            } else if (riseDone) {
                StringTable.drawText(g, MainCanvas.centerX,
                    MainCanvas.centerY, 3,
                    StringTable.get(10, 0));
            }
            if (finalRising) {
                g.setColor (fadeColor);
                g.fillRect (0, 0, MainCanvas.width,
                    MainCanvas.height);
                g.drawImage (titleImage, slideX,
                    (MainCanvas.centerY - (StringTable.fontHeight() << 1)) -
                    (riseHeight >> 1),
                    Graphics.VCENTER | Graphics.RIGHT);
                g.setColor (colorHighlight);
                g.fillRect (0,
                    MainCanvas.centerY - (riseHeight >> 1),
                    MainCanvas.width, riseHeight);
            }
        } else {
            // Painter's order: the highlight fill covers the content area, and the later fills
            // overwrite the title bar, tab strip and footer.
            g.setColor (colorHighlight);
            g.fillRect (0, 0, MainCanvas.width,
                MainCanvas.height);
            g.setColor (colorBackground);
            g.fillRect (0, 0, MainCanvas.width, rowBounds[1]);
            g.drawImage (titleImage, 5, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor (colorHighlight);
            g.fillRect (0, rowBounds[2], MainCanvas.width,
                rowBounds[3] - rowBounds[2]);
            g.setColor (colorLine);
            g.drawLine (0, rowBounds[3], MainCanvas.width, rowBounds[3]);
            g.setColor (colorNormal);
            g.fillRect (0, rowBounds[1], MainCanvas.width,
                rowBounds[2] - rowBounds[1]);
            g.setColor (colorFooter);
            g.fillRect (0, rowBounds[14], MainCanvas.width,
                MainCanvas.height - rowBounds[14]);

            // Only the current tab gets its selected frame and the highlight background.
            for (int i = 0; i < 6; i++) {
                if (currentIndex == i)
                    drawIcon (g, iconIndexes[i], i, colorHighlight);
                else
                    drawIcon (g, iconIndexes[i] + 1, i,
                            colorNormal);
            }
            StringTable.setFont(smallFontName);
            // An empty user name shows the StringTable.get(13, 13) text in its place,
            // right-aligned 5 px from the edge above the tab strip.
            if (userName.equals ("")) {
                StringTable.drawText(g, MainCanvas.width - 5,
                    rowBounds[1], 40,
                    StringTable.get(13, 13));
            } else {
                StringTable.drawText(g, MainCanvas.width - 5,
                    rowBounds[1], 40, userName);
            }

            StringTable.setFont(largeFontName);
            // Rotation is driven by render itself, so a line changes only on a render after
            // scrollDelay has passed. Example: three lines show 0, 1, 2, 0, ... about every 3 s.
            if (headerLines.length > 1) {
                if (System.currentTimeMillis() >
                    headerLastTime + scrollDelay) {
                    headerIndex++;
                    if (headerIndex >= headerLines.length)
                        headerIndex = 0;
                    headerLastTime = System.currentTimeMillis();
                }
                StringTable.drawText(g, 5, rowBounds[2] +
                    (rowHeight >> 1), 6, headerLines[headerIndex]);
            } else
                StringTable.drawText(g, 5, rowBounds[2] +
                    (rowHeight >> 1), 6, headerLines[0]);

            StringTable.setFont(smallFontName);
            if (footerLines.length > 1) {
                if (System.currentTimeMillis() >
                    footerLastTime + scrollDelay) {
                    footerIndex++;
                    if (footerIndex >= footerLines.length)
                        footerIndex = 0;
                    footerLastTime = System.currentTimeMillis();
                }

                // Same rule as LoadingScreen: the two larger tiers centre the footer in its row,
                // and the smallest anchors it to the screen bottom.
                if (sizeIndex == 0 || sizeIndex == 1) {
                    StringTable.drawText(g, MainCanvas.centerX,
                        rowBounds[14] + (rowHeight >> 1), 3,
                        footerLines[footerIndex]);
                } else {
                    StringTable.drawText(g, MainCanvas.centerX,
                        MainCanvas.height, 33,
                        footerLines[footerIndex]);
                }
            } else if (sizeIndex ==
                0 || sizeIndex == 1) {
                StringTable.drawText(g, MainCanvas.centerX,
                    rowBounds[14] + (rowHeight >> 1), 3,
                    footerLines[0]);
            } else {
                StringTable.drawText(g, MainCanvas.centerX,
                    MainCanvas.height, 33,
                    footerLines[0]);
            }
        }
    }

    /**
     * Wraps to width-10 in the small font, the one render uses for the footer. The rotation
     * restarts at the first line.
     */
    public static void setFooterText (String footerText) {
        try {
            StringTable.setFont(smallFontName);
            footerLines =
                StringTable.splitLines (StringTable.wrapText(footerText,
                    MainCanvas.width - 10));
            footerLastTime = System.currentTimeMillis();
            footerIndex = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Wrapped in the large font to match render. The trailing space on each line keeps words apart
     * when appendFooterPath or trimFooterPath concatenate the lines again.
     */
    public static void setHeaderText (String headertext) {
        try {

            StringTable.setFont(largeFontName);
            headerLines =
                StringTable.splitLines (StringTable.wrapText(headertext,
                    MainCanvas.width - 10));
            for (int i = 0; i < headerLines.length; i++)
                headerLines[i] += " ";

            headerLastTime = System.currentTimeMillis();
            headerIndex = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Works on the header lines: it rejoins them and appends "/ " and str. Example: header "Inicio
     * " with "Fotos" becomes "Inicio / Fotos", which is re-wrapped.
     */
    public static void appendFooterPath (String str) {
        try {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < headerLines.length; i++)
                buf.append (headerLines[i]);

            buf.append ("/");
            buf.append (" ");
            buf.append (str);
            setHeaderText (buf.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Removes everything from the last '/' onward. Example: "Inicio / Fotos " becomes "Inicio ".
     * With no '/' in the text, lastIndexOf returns -1, delete throws, and the catch leaves the
     * header as it was.
     */
    public static void trimFooterPath() {
        try {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < headerLines.length; i++)
                buf.append (headerLines[i]);

            if (buf.toString().length() > 1)
                buf.delete (buf.
                    toString().lastIndexOf ('/'),
                    buf.length());
            setHeaderText (buf.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Tab 0 spans from 0 to columnBounds[0], tab 5 from columnBounds[4] to the screen width, and
     * tab i otherwise from columnBounds[i-1]. The icon is centred horizontally at the midpoint of
     * that span and vertically in the strip. Example on a 176-wide screen: tab 2 lies between 58
     * and 88, so its icon x is 73.
     */
    private static void
        drawIcon (Graphics g, int icon, int index, int color)
    {
        g.setColor (color);
        if (index == 0) {
            g.fillRect (0, rowBounds[1], columnBounds[0],
                rowBounds[2] - rowBounds[1]);
            iconSet.draw (g, icon, columnBounds[0] >> 1,
                rowBounds[1] +
                ((rowBounds[2] - rowBounds[1]) >> 1),
                3, 0);
        } else if (index == 5) {
            g.fillRect (columnBounds[4], rowBounds[1],
                MainCanvas.width - columnBounds[4],
                rowBounds[2] - rowBounds[1]);
            // + binds tighter than >>, so this is the midpoint (width + columnBounds[4]) / 2.
            iconSet.draw (g, icon,
                MainCanvas.width + columnBounds[4] >> 1,
                rowBounds[1] +
                ((rowBounds[2] - rowBounds[1]) >> 1),
                3, 0);
        } else {
            g.fillRect (columnBounds[index - 1],
                rowBounds[1],
                columnBounds[index],
                rowBounds[2] - rowBounds[1]);
            iconSet.draw (g, icon,
                columnBounds[index - 1] +
                columnBounds[index] >> 1,
                rowBounds[1] +
                ((rowBounds[2] - rowBounds[1]) >> 1),
                3, 0);
        }
    }

    /**
     * Only flags are set here, and handleKeys performs the switch on the next update pass; other
     * key codes are ignored.
     */
    public final void onKey (int key) throws Exception {
        switch (key) {
        case 4096:
            goBack = true;
            break;
        case 8192:
            goForward = true;
            break;
        }
    }

}
