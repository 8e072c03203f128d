/*
 * Checks the language choice on first start, the six tab headers, the share tab's rows, and what
 * survives a restart, all on one emulated phone. The locale property is set before the phone
 * starts, so the first start sees es-ES. The tests run in name order and share one record store. e
 * exits and restarts with the server stopped, so it reads back what the earlier tests and the exit
 * saved. savedLanguage reads the Language record as one readUTF string, the form the assertions
 * compare against.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Languages, tabs, the share tab's info and exit rows, and what the app keeps between starts. The
 * phone's locale is Spanish; the methods run in name order on one phone and one record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    @BeforeClass
    public static void startThePhone() {
        // Must be set before startWithServer, because the first test expects Español already
        // selected when the list first appears.
        System.setProperty("microedition.locale", "es-ES");
        Phone.startWithServer();
    }

    private static String savedLanguage() throws Exception {
        // readUTF expects a two-byte length followed by modified UTF-8; a missing record would
        // make new ByteArrayInputStream(null) throw a NullPointerException.
        return new DataInputStream(new ByteArrayInputStream(RecordStorage.loadRecord("Language"))).readUTF();
    }

    @Test
    public void a_theFirstStartOffersThePhonesLanguageAndSavesTheChoice() throws Exception {
        LanguageScreen list = (LanguageScreen) Phone.waitForTop(LanguageScreen.class);
        // Row 0 is selected on first start, and it must be Español, matching the es-ES locale.
        assertEquals(0, list.menu.selRow);
        assertEquals("Español", LanguageScreen.languages[list.menu.selRow][1]);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(BannerScreen.class);
        // One choice must update MainScreen.languageCode, the header text and the saved record
        // together.
        assertEquals("ES", MainScreen.languageCode);
        assertEquals("Inicio", Phone.header());
        assertEquals("ES", savedLanguage());
    }

    @Test
    public void b_leftAndRightMoveThroughTheSixTabsWithTheirHeaders() {
        Class[] tabs = {BannerScreen.class, ProfileScreen.class, MessageScreen.class,
            MediaCaptureScreen.class, ContactScreen.class, ShareScreen.class};
        // Tabs 1 to 5 must show header StringTable.get(0, i); tab 0 is checked against its literal
        // Spanish text instead.
        for (int i = 1; i < 6; i++) {
            Phone.tab(i, tabs[i]);
            assertEquals(StringTable.get(0, i), Phone.header());
        }
        Phone.tab(0, BannerScreen.class);
        assertEquals("Inicio", Phone.header());
        Phone.tab(5, ShareScreen.class);
        assertEquals("Compartir", Phone.header());
    }

    @Test
    public void c_theShareTabSwitchesTheLanguage() throws Exception {
        // Row 1 of the share menu opens the language list with the current language, row 0,
        // selected.
        ShareScreen share = (ShareScreen) Phone.main().screens[5];
        Phone.choose(share.menu, 1);
        LanguageScreen list = (LanguageScreen) Phone.waitForTop(LanguageScreen.class);
        assertEquals("the current language is chosen", 0, list.menu.selRow);
        // Row 1 must be UK, and the share menu's labels and the contacts tab must change at once,
        // without a restart.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(ShareScreen.class);
        assertEquals("UK", MainScreen.languageCode);
        assertEquals("UK", savedLanguage());
        assertEquals("Language", share.menu.groupLabels[0][1]);
        Phone.tab(4, ContactScreen.class);
        assertEquals("Contacts", Phone.header());
        assertEquals("My contacts", ((ContactScreen) Phone.main().screens[4]).menu.groupLabels[0][0]);
        Phone.tab(5, ShareScreen.class);
    }

    @Test
    public void d_theInfoTextScrollsAndSelectLeavesIt() {
        final ShareScreen share = (ShareScreen) Phone.main().screens[5];
        // Row 2 shows the info text: the share screen's state is 3 there and 0 again back in its
        // menu.
        Phone.choose(share.menu, 2);
        Phone.waitFor("the info text", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(share, "state")).intValue() == 3;
            }
        });
        assertTrue("the text is longer than the screen", ((Boolean) Phone.get(share, "scrollable")).booleanValue());
        // scrollOffset goes negative as the text moves up, and UP raises it again; ten UP presses
        // must stop it at 0, not above.
        Phone.press(Phone.DOWN, 3);
        int down = ((Integer) Phone.get(share, "scrollOffset")).intValue();
        assertTrue(down < 0);
        Phone.press(Phone.UP);
        assertTrue(((Integer) Phone.get(share, "scrollOffset")).intValue() > down);
        Phone.press(Phone.UP, 10);
        assertEquals("it stops at the top", 0, ((Integer) Phone.get(share, "scrollOffset")).intValue());
        Phone.press(Phone.SELECT);
        Phone.waitFor("the share menu", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(share, "state")).intValue() == 0;
            }
        });
    }

    @Test
    public void e_exitSavesTheUserAndTheNextStartReadsEverythingBack() {
        Phone.signUp("ana", "pw");
        // Signing up must already have cached the banners in the Bannerlmb record.
        assertNotNull("the banners came with the first request", RecordStorage.loadRecord("Bannerlmb"));
        // Counters set by hand, so after the restart they can only come back through what the exit
        // saved.
        MessageScreen.lastMessageCount = 3;
        ContactScreen.addedCount = 2;
        Phone.tab(5, ShareScreen.class);
        Phone.choose(((ShareScreen) Phone.main().screens[5]).menu, 3); // exit
        // The server is stopped before the restart, so everything checked below must come from the
        // records.
        Phone.server.stop();
        Phone.restart();
        Phone.waitForTop(BannerScreen.class);
        // The saved UK choice skips the language list, so the first header is already English.
        assertEquals("no language list: English straight away", "Home", Phone.header());
        assertEquals("ana", MainScreen.userName);
        assertEquals(3, MessageScreen.lastMessageCount);
        assertEquals(2, ContactScreen.addedCount);
        assertEquals("the saved banners, without the server", 3, ((BannerScreen) Phone.main().screens[0]).banners.length);
        ProfileScreen profile = (ProfileScreen) Phone.tab(1, ProfileScreen.class);
        // With no server, the profile's screenState of 1 and a photo other than unavailableImage
        // can only come from what the phone stored.
        assertEquals(1, ((Integer) Phone.get(profile, "screenState")).intValue());
        assertTrue(Phone.get(profile, "photo") != MainScreen.unavailableImage);
    }
}
