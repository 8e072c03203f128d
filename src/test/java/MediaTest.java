/*
 * Exercises the media tab on one emulated phone: photo, video and sound captured and sent, files
 * loaded from a folder under target/phone-files that Phone.files maps onto the phone's file
 * system, and the uploads listed again through ContentBrowser. open walks the type menu (state 0)
 * to a type's rows (state 1). save goes through the privacy rows (state 7) and the form (state 6),
 * sends, and takes the last item in the server's map. The tests run in name order and build on
 * each other's uploads, e.g. f lists the photos saved in b and e.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The media tab with the stand-in camera and microphone and a phone file system in a folder:
 * photo, video and sound captured and uploaded, files loaded from the phone, the "my ..." rows.
 * The methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {

    @BeforeClass
    public static void startThePhone() throws Exception {
        // Prepared before the phone starts: C:/ holds a pics folder with a PNG, a text file, and
        // big.png of 6 * 1024 * 1024 = 6291456 zero bytes, which e expects to be refused.
        File root = new File("target/phone-files");
        new File(root, "C:/pics").mkdirs();
        write(new File(root, "C:/pics/sun.png"), Phone.png(0xFFCC00));
        write(new File(root, "C:/notes.txt"), "shopping list".getBytes());
        write(new File(root, "C:/big.png"), new byte[6 * 1024 * 1024]);
        Phone.files = root;
        Phone.startWithServer();
        Phone.toMainScreen();
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static MediaCaptureScreen screen() {
        return (MediaCaptureScreen) Phone.main().screens[3];
    }

    private static Object field(String name) {
        return Phone.get(MediaCaptureScreen.class, screen(), name);
    }

    private static void waitForState(final int state) {
        Phone.waitFor("state " + state, new Phone.Condition() {
            public boolean holds() {
                // Requiring the media screen to be on top keeps a file browser or message above it
                // from satisfying the wait.
                return Phone.top() == screen() && ((Integer) field("state")).intValue() == state;
            }
        });
    }

    private static void choose(int row) {
        Phone.choose((OptionList) field("menu"), row);
    }

    /** From the type menu: the type's row, then one of its rows. */
    private static void open(int type, int row) {
        // Starts from the type menu, so open can only begin there.
        waitForState(0);
        choose(type);
        waitForState(1);
        choose(row);
    }

    /** Privacy row, then title and description, then send; gives the server's new item. */
    private static Object save(int privacyRow, String title) {
        waitForState(7);
        choose(privacyRow);
        waitForState(6);
        // Row 1 is the title field and row 2 the description, each typed into the text form and
        // closed with SELECT; row 3 sends.
        choose(1); // the title field, where the form opens
        Phone.type(title);
        Phone.press(Phone.SELECT);
        choose(2);
        Phone.type("about");
        Phone.press(Phone.SELECT);
        choose(3);
        assertEquals(StringTable.get(26, 17), Phone.message());
        Map items = (Map) Phone.get(server.SocialServer.class, Phone.server, "items");
        Object last = null;
        // The item last in the map's iteration is taken as the new one, and the title assertion
        // checks that it really is the item just sent.
        for (Object item : items.values()) last = item;
        assertEquals(title, Phone.get(last, "title"));
        return last;
    }

    @Test
    public void a_signedOutEveryRowAsksToSignIn() {
        Phone.tab(3, MediaCaptureScreen.class);
        // Rows 0 to 3 of the type menu, each tried while signed out.
        for (int row = 0; row < 4; row++) {
            choose(row);
            assertEquals(StringTable.get(26, 18), Phone.message());
        }
    }

    @Test
    public void b_aPhotoIsTakenPreviewedRetakenAndSaved() {
        Phone.signUp("ana", "pw");
        Phone.tab(3, MediaCaptureScreen.class);
        // Type 0, row 1 starts the camera in state 2; SELECT takes the picture and leaves state 4
        // with the bytes in mediaData.
        open(0, 1);
        waitForState(2);
        Phone.press(Phone.SELECT);
        waitForState(4);
        byte[] first = MediaCaptureScreen.mediaData;
        // FF D8 is the JPEG start-of-image marker, which matches the reported format jpeg.
        assertEquals((byte) 0xFF, first[0]);
        assertEquals((byte) 0xD8, first[1]);
        assertEquals("jpeg", field("mediaFormat"));
        choose(1); // preview
        waitForState(5);
        Phone.press(Phone.SELECT);
        waitForState(4);
        choose(3); // take another
        waitForState(2);
        Phone.press(Phone.SELECT);
        waitForState(4);
        // Row 3 retakes the picture; a different array in mediaData shows the capture was
        // replaced.
        assertTrue(first != MediaCaptureScreen.mediaData);
        choose(2);
        Object photo = save(1, "sol");
        // The server item must keep kind 4, jpeg, privacy 0 and the JPEG bytes.
        assertEquals(4, ((Integer) Phone.get(photo, "kind")).intValue());
        assertEquals("jpeg", Phone.get(photo, "format"));
        assertEquals(0, ((Integer) Phone.get(photo, "privacy")).intValue());
        assertEquals((byte) 0xD8, ((byte[]) Phone.get(photo, "data"))[1]);
    }

    @Test
    public void c_aVideoIsRecordedAndSaved() {
        open(1, 1);
        waitForState(2);
        // The first SELECT starts recording and the second, a second later, stops it; the test
        // accepts 4000 to 20000 bytes for that second of video.
        Phone.press(Phone.SELECT);
        Phone.pause(1000);
        Phone.press(Phone.SELECT);
        waitForState(4);
        int length = MediaCaptureScreen.mediaData.length;
        assertTrue("a second of video: " + length, length > 4000 && length < 20000);
        choose(1);
        Object video = save(3, "clip");
        assertEquals(2, ((Integer) Phone.get(video, "kind")).intValue());
        assertEquals("3gp", Phone.get(video, "format"));
        assertEquals(1, ((Integer) Phone.get(video, "privacy")).intValue());
    }

    @Test
    public void d_soundIsRecordedPlayedBackAndSaved() {
        open(2, 1);
        waitForState(2);
        // mediaFormat must be empty here although earlier captures set it, so opening the recorder
        // starts without a format.
        assertEquals("a recording after a photo has no format yet", "", field("mediaFormat"));
        Phone.press(Phone.SELECT);
        Phone.pause(1500);
        Phone.press(Phone.SELECT);
        waitForState(4);
        // More than 1600 bytes for about 1.5 seconds of sound.
        assertTrue(MediaCaptureScreen.mediaData.length > 1600);
        // State 8 is playback: the first run returns to state 4 on its own, and the second is
        // stopped with SELECT and must leave the player CLOSED.
        choose(1); // play it back: it ends by itself
        waitForState(8);
        waitForState(4);
        choose(1); // again, stopped with select: the player is closed
        waitForState(8);
        Phone.press(Phone.SELECT);
        waitForState(4);
        assertEquals(Player.CLOSED, ((Player) field("player")).getState());
        choose(2);
        Object sound = save(1, "voz");
        assertEquals(3, ((Integer) Phone.get(sound, "kind")).intValue());
        assertEquals("amr", Phone.get(sound, "format"));
        assertEquals(1, ((Integer) Phone.get(sound, "privacy")).intValue());
    }

    private static FileBrowserScreen browser() {
        return (FileBrowserScreen) Phone.waitForTop(FileBrowserScreen.class);
    }

    /** Chooses a row of the file browser by the entry's name, once the listing shows it. */
    private static void entry(final String name) {
        // Waits until currentList holds the name, then picks its row at index + 1 because row 0 is
        // the up or back row, e.g. pics/ at index 0 is row 1.
        Phone.waitFor(name + " listed", new Phone.Condition() {
            public boolean holds() {
                return java.util.Arrays.asList(browser().browser.currentList).contains(name);
            }
        });
        FileBrowserScreen files = browser();
        Phone.choose(files.menu, java.util.Arrays.asList(files.browser.currentList).indexOf(name) + 1);
    }

    @Test
    public void e_filesComeFromThePhonesFolders() {
        open(0, 2); // a photo from the phone
        entry("C:/");
        // At C:/ folders come before files, and a photo listing shows only PNGs: notes.txt is left
        // out.
        assertEquals("folders first, then the photos only", "pics/ big.png",
                String.join(" ", browser().browser.currentList));
        entry("pics/");
        Phone.waitFor("the folder's own entries", new Phone.Condition() {
            public boolean holds() {
                return String.join(" ", browser().browser.currentList).equals("sun.png");
            }
        });
        // Row 0 goes up from pics/ to the C:/ listing.
        Phone.choose(browser().menu, 0); // up: the root's entries again
        // The 6 MiB file gives a message and returns to the type's rows in state 1 instead of
        // loading.
        entry("big.png");
        assertEquals(StringTable.get(26, 14), Phone.message());
        waitForState(1);

        choose(2);
        entry("C:/");
        entry("pics/");
        entry("sun.png");
        waitForState(4);
        assertEquals("png", field("mediaFormat"));
        choose(2);
        Object photo = save(1, "sun");
        // 0x89 is the first byte of the PNG signature, so the file's bytes reached the server
        // unchanged.
        assertEquals(0x89, ((byte[]) Phone.get(photo, "data"))[0] & 0xFF);

        // Type 3 takes any file: the text file must arrive as kind 5, format txt, with its bytes
        // intact.
        open(3, 1); // another file
        entry("C:/");
        entry("notes.txt");
        waitForState(4);
        choose(1);
        Object notes = save(1, "notes");
        assertEquals(5, ((Integer) Phone.get(notes, "kind")).intValue());
        assertEquals("txt", Phone.get(notes, "format"));
        assertEquals("shopping list", new String((byte[]) Phone.get(notes, "data")));

        open(3, 1); // into a drive root and out of the browser with its back row
        entry("C:/");
        Phone.waitFor("the root's files", new Phone.Condition() {
            public boolean holds() {
                // Waits for rootsLoaded to turn false once C:/ is opened; row 0 then leaves the
                // browser for the type menu, state 0.
                return !browser().browser.rootsLoaded;
            }
        });
        Phone.choose(browser().menu, 0);
        waitForState(0);
    }

    @Test
    public void f_theMyRowsListWhatWasUploadedAndASoundPlays() {
        // Type 0, row 3 lists ana's photos newest first: sun from e, then sol from b; row 0 closes
        // the list.
        open(0, 3); // my photos
        final ContentBrowser mine = (ContentBrowser) Phone.waitForTop(ContentBrowser.class);
        Phone.waitFor("my photos", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == mine && mine.viewMode == 0 && Phone.get(ContentBrowser.class, mine, "contentItems") != null;
            }
        });
        String[][] items = (String[][]) Phone.get(ContentBrowser.class, mine, "contentItems");
        assertEquals("sun", items[0][1]);
        assertEquals("sol", items[1][1]);
        Phone.choose((OptionList) Phone.get(ContentBrowser.class, mine, "itemList"), 0);

        open(2, 3); // my sounds: play the recording
        final ContentBrowser sounds = (ContentBrowser) Phone.waitForTop(ContentBrowser.class);
        Phone.waitFor("my sounds", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == sounds && sounds.viewMode == 0 && Phone.get(ContentBrowser.class, sounds, "contentItems") != null;
            }
        });
        assertEquals("voz", ((String[][]) Phone.get(ContentBrowser.class, sounds, "contentItems"))[0][1]);
        // Row 1 opens voz's menu, and its row 5 plays it in viewMode 5, which returns to view 1
        // when the sound ends.
        Phone.choose((OptionList) Phone.get(ContentBrowser.class, sounds, "itemList"), 1);
        Phone.waitFor("its menu", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == sounds && sounds.viewMode == 1;
            }
        });
        Phone.choose((OptionList) Phone.get(ContentBrowser.class, sounds, "itemList"), 5);
        Phone.waitFor("playing", new Phone.Condition() {
            public boolean holds() {
                return sounds.viewMode == 5;
            }
        });
        Phone.waitFor("the end of the sound", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == sounds && sounds.viewMode == 1;
            }
        });
        Phone.choose((OptionList) Phone.get(ContentBrowser.class, sounds, "itemList"), 5); // stopped with select
        Phone.waitFor("playing again", new Phone.Condition() {
            public boolean holds() {
                return sounds.viewMode == 5;
            }
        });
        // SELECT during the second playback stops it, and the browser's mediaPlayer must then be
        // CLOSED.
        Phone.press(Phone.SELECT);
        Phone.waitFor("its menu again", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == sounds && sounds.viewMode == 1;
            }
        });
        assertEquals(Player.CLOSED, ((Player) Phone.get(ContentBrowser.class, sounds, "mediaPlayer")).getState());
        // Row 0 twice: from the menu back to the list, then out of the list.
        Phone.choose((OptionList) Phone.get(ContentBrowser.class, sounds, "itemList"), 0);
        Phone.waitFor("the list", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == sounds && sounds.viewMode == 0;
            }
        });
        Phone.choose((OptionList) Phone.get(ContentBrowser.class, sounds, "itemList"), 0);

        // Type 3, row 2 lists the uploaded files, with notes first.
        open(3, 2); // my files
        final ContentBrowser files = (ContentBrowser) Phone.waitForTop(ContentBrowser.class);
        Phone.waitFor("my files", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == files && files.viewMode == 0 && Phone.get(ContentBrowser.class, files, "contentItems") != null;
            }
        });
        assertEquals("notes", ((String[][]) Phone.get(ContentBrowser.class, files, "contentItems"))[0][1]);
    }
}
