import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The profile tab against the server stand-in, one account after another on the same phone: the
 * methods run in name order and each goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {

    /**
     * The id the server gives ana in a_; e_ checks that signing in again gives the same id, and f_
     * opens her profile by it. It is static because JUnit makes a new test instance for each
     * method.
     */
    private static int anaId;

    @BeforeClass
    public static void startThePhone() {
        // The server listens on a free port and becomes the app's HTTP proxy. The record store is
        // new and in memory, so toMainScreen must answer the first-start language screen.
        Phone.startWithServer();
        Phone.toMainScreen();
    }

    /** The profile tab's screen. */
    private static ProfileScreen profile() {
        // Index 1 is the tab that Phone.tab(1, ProfileScreen.class) moves to.
        return (ProfileScreen) Phone.main().screens[1];
    }

    private static void waitForUser(final String name) {
        // Phone.waitFor needs the name to stay set for 300 ms with the same scene on top, and it
        // fails after 20 seconds.
        Phone.waitFor("user " + name, new Phone.Condition() {
            public boolean holds() {
                return name.equals(MainScreen.userName);
            }
        });
    }

    @Test
    public void a_registerSignsInAndSavesTheRecords() throws Exception {
        Phone.tab(1, ProfileScreen.class);
        Phone.createAccount("ana", "pw");
        // The box that follows a successful registration must carry entry 24 of table 26.
        assertEquals(StringTable.get(26, 24), Phone.message());
        // The records are written after the message box, so the test polls for them instead of
        // reading them at once.
        Phone.waitFor("the saved user", new Phone.Condition() {
            public boolean holds() {
                return RecordStorage.loadRecord("Userdata") != null;
            }
        });
        anaId = MainScreen.userId;
        assertTrue(anaId > 4);
        assertEquals("pw", MainScreen.userPassword);

        // The Userdata record holds an int id and then a UTF name, so it is read back in that
        // order.
        DataInputStream user = new DataInputStream(new ByteArrayInputStream(RecordStorage.loadRecord("Userdata")));
        assertEquals(anaId, user.readInt());
        assertEquals("ana", user.readUTF());
        assertNotNull(RecordStorage.loadRecord("Profile"));
        byte[] photo = RecordStorage.loadRecord("Photo");
        assertNotNull(photo);
        // 0x89 is the first byte of the PNG signature, so the saved photo is PNG data.
        assertEquals((byte) 0x89, photo[0]);
    }

    /** Opens the edit form: the own profile's third row from the end. */
    private static void openEditForm() {
        // Twelve downs take the cursor to the last row, and two ups then land on the third row
        // from the end.
        Phone.press(Phone.DOWN, 12);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the edit form", new Phone.Condition() {
            public boolean holds() {
                // State 5 is the edit form. Later steps press keys only after the form has settled
                // in this state.
                return ((Integer) Phone.get(profile(), "screenState")).intValue() == 5;
            }
        });
    }

    /** Types the birth date into rows 5 to 7 of the edit form, then selects Update (row 9). */
    private static void saveDate(String day, String month, String year) {
        // Twelve ups bring the cursor back to row 0 from wherever it was left, so five downs reach
        // the day row.
        Phone.press(Phone.UP, 12);
        Phone.press(Phone.DOWN, 5);
        clearAndFill(day);
        Phone.press(Phone.DOWN);
        clearAndFill(month);
        Phone.press(Phone.DOWN);
        clearAndFill(year);
        // Two downs pass row 8 and reach Update on row 9.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
    }

    private static void clearAndFill(String text) {
        // Select opens the field, and four star presses erase its old value, enough for a
        // four-digit year.
        Phone.press(Phone.SELECT);
        Phone.press('*', 4);
        Phone.typeDigits(text);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void b_editProfileIsSavedOnTheServerAndShownAgain() {
        openEditForm();
        Phone.press(Phone.DOWN);
        Phone.fill("ana");
        Phone.press(Phone.DOWN);
        Phone.fill("ruiz");
        Phone.press(Phone.DOWN);
        Phone.fill("nena");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT); // the gender list
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT); // second entry
        // Choosing an entry returns to the form. Waiting for state 5 keeps the next presses from
        // being spent while the list is still closing.
        Phone.waitFor("the edit form again", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(profile(), "screenState")).intValue() == 5;
            }
        });
        // Eight downs from the gender row on row 4 reach the occupation list.
        Phone.press(Phone.DOWN, 8);
        Phone.press(Phone.SELECT); // the occupation list
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT); // third entry
        Phone.waitFor("the edit form again", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(profile(), "screenState")).intValue() == 5;
            }
        });
        // The day and month are given as single digits. The server's copy (checked below) holds
        // them as 07-03-1985.
        saveDate("7", "3", "1985");
        assertEquals(StringTable.get(13, 18), Phone.message());
        Phone.waitFor("the profile again", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(profile(), "screenState")).intValue() == 1;
            }
        });

        Object user = Phone.serverUser("ana");
        assertEquals("ruiz", Phone.get(user, "last"));
        assertEquals("nena", Phone.get(user, "nickname"));
        // The second gender entry is stored as "H" on the server, while the screen shows entry 21
        // of table 13.
        assertEquals("H", Phone.get(user, "gender"));
        assertEquals("07-03-1985", Phone.get(user, "birth"));
        assertEquals(StringTable.get(30, 2), Phone.get(user, "occupation"));
        ProfileScreen screen = profile();
        assertEquals("ruiz", Phone.get(screen, "lastName"));
        assertEquals(StringTable.get(13, 21), Phone.get(screen, "gender"));
        assertEquals("1985", Phone.get(screen, "birthYear"));
        // The age is worked out from 1985 and the clock, so this lower bound stays true as time
        // passes.
        assertTrue(((Integer) Phone.get(screen, "age")).intValue() >= 41);
    }

    @Test
    public void c_theDateRulesRefuseImpossibleDates() {
        // Every impossible date must bring up this one message, entry 52 of table 14.
        String bad = StringTable.get(14, 52);
        openEditForm();
        saveDate("", "3", "1985");
        assertEquals("a partial date", bad, Phone.message());
        saveDate("31", "4", "1990");
        assertEquals("a day past the month's end", bad, Phone.message());
        saveDate("29", "2", "1900");
        assertEquals("a year out of range", bad, Phone.message());
        // 2001 is not divisible by 4, so it has no 29 February. 2000 is divisible by 400, so it is
        // a leap year and the next save is accepted.
        saveDate("29", "2", "2001");
        assertEquals("not a leap year", bad, Phone.message());
        saveDate("29", "2", "2000");
        assertEquals("a leap year", StringTable.get(13, 18), Phone.message());
        assertEquals("29-02-2000", Phone.get(Phone.serverUser("ana"), "birth"));

        // A digit key pressed again within a second types one more digit after the first.
        Phone.waitFor("the profile again", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(profile(), "screenState")).intValue() == 1;
            }
        });
        openEditForm();
        // Twelve ups reach row 0 and seven downs reach the year row. The day and month rows still
        // hold 29 and 2 from the last save.
        Phone.press(Phone.UP, 12);
        Phone.press(Phone.DOWN, 7);
        Phone.press(Phone.SELECT);
        Phone.press('*', 4);
        // The keys are pressed with no pause, unlike typeDigits. The second 9 comes within a
        // second of the first and must still add a digit, giving 1996.
        Phone.press('1');
        Phone.press('9');
        Phone.press('9');
        Phone.press('6');
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        assertEquals("a leap year typed quickly", StringTable.get(13, 18), Phone.message());
        // 1996 is divisible by 4, so 29 February is accepted with the day and month kept from
        // before.
        assertEquals("29-02-1996", Phone.get(Phone.serverUser("ana"), "birth"));
    }

    @Test
    public void d_refreshReadsTheServersCopy() {
        Phone.waitFor("the profile again", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(profile(), "screenState")).intValue() == 1;
            }
        });
        // Only the server's record changes. The new city can show on the phone only after a
        // refresh.
        Phone.set(Phone.serverUser("ana"), "city", "Lima");
        Phone.set(Phone.serverUser("ana"), "country", "Peru");
        // The row above the last is refresh. g_ uses the same row.
        Phone.press(Phone.DOWN, 12);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the new city", new Phone.Condition() {
            public boolean holds() {
                return "Lima".equals(Phone.get(profile(), "city"));
            }
        });

        // The About row (row 2), now taller than the list's view, is drawn with the cursor on it.
        Phone.press(Phone.DOWN, 2);
        // The rows firstVisible to lastVisible are the ones drawn, and row 2 must be among them.
        OptionList form = (OptionList) Phone.get(profile(), "form");
        assertEquals(2, form.cursor);
        assertTrue(form.firstVisible + ".." + form.lastVisible, form.firstVisible <= 2 && form.lastVisible >= 2);
    }

    /** The share tab's first row: the sign-in form for another user. */
    private static void newUserForm() {
        // Tab 5 is the share screen. Its first row opens a ProfileScreen that acts as the sign-in
        // form.
        Phone.tab(5, ShareScreen.class);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(ProfileScreen.class);
    }

    /** Signs in from the share tab's sign-in form and waits for the share tab again. */
    private static void signIn(String name, String password) {
        // On the form, row 0 is the name, row 1 the password and row 2 sign in. A successful
        // sign-in goes back to the share screen.
        newUserForm();
        Phone.fill(name);
        Phone.press(Phone.DOWN);
        Phone.fill(password);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForTop(ShareScreen.class);
    }

    @Test
    public void e_signInRefusesEmptyFieldsAndWrongPasswords() {
        newUserForm();
        // Both fields are still empty when sign in is chosen.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        assertEquals(StringTable.get(26, 2), Phone.message());
        Phone.press(Phone.UP, 2);
        Phone.fill("ana");
        Phone.press(Phone.DOWN);
        Phone.fill("px");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // A wrong password gives entry 0 of table 14. After the refused sign-in userName is empty,
        // although ana was signed in before the form opened.
        assertEquals(StringTable.get(14, 0), Phone.message());
        Phone.waitForTop(ShareScreen.class);
        assertEquals("", MainScreen.userName);

        signIn("ana", "pw");
        waitForUser("ana");
        assertEquals(anaId, MainScreen.userId);
    }

    @Test
    public void f_anotherUsersProfileTakesAContactRequestAndARemoval() throws Exception {
        // createAccount fills rows 0 and 1 and then goes two rows down past sign in to the create
        // account row.
        newUserForm();
        Phone.createAccount("luis", "pw");
        assertEquals(StringTable.get(26, 24), Phone.message());
        waitForUser("luis");

        // viewProfile runs the profile's loop on a thread of its own and returns once screenState
        // is 2.
        final ProfileScreen other = Phone.viewProfile(anaId, "ana", false);
        assertEquals("Lima", Phone.get(other, "city"));
        assertEquals("nena", Phone.get(other, "nickname"));

        Phone.choose((OptionList) Phone.get(other, "form"), 4); // ask to be a contact
        Phone.press(Phone.DOWN);
        Phone.fill("hola");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(StringTable.get(26, 26), Phone.message());
        Object ana = Phone.serverUser("ana");
        Object luis = Phone.serverUser("luis");
        // The server keeps each pending request in the asked user's map, keyed by the asker's id,
        // with the text as its value.
        assertEquals("hola", ((java.util.Map) Phone.get(ana, "requests")).get(Phone.get(luis, "id")));

        Phone.choose((OptionList) Phone.get(other, "form"), 2); // back

        // ana accepts on her phone. Opened as a search result, her row 5 is About: no removal.
        Phone.answer(anaId, "pw", ((Integer) Phone.get(luis, "id")).intValue(), true);
        final ProfileScreen found = Phone.viewProfile(anaId, "ana", false);
        // On a profile opened as a search result, row 5 is About, so choosing it and going back
        // must leave the contact in place.
        Phone.choose((OptionList) Phone.get(found, "form"), 5);
        Phone.choose((OptionList) Phone.get(found, "form"), 2); // back
        Phone.waitFor("the profile to close", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() != found;
            }
        });
        assertFalse(((List) Phone.get(luis, "contacts")).isEmpty());

        // As a contact's profile, with a remove row.
        final ProfileScreen contact = Phone.viewProfile(anaId, "ana", true);
        // On a contact's profile, row 5 removes the contact, shows entry 25 of table 26 and closes
        // the profile.
        Phone.choose((OptionList) Phone.get(contact, "form"), 5);
        assertEquals(StringTable.get(26, 25), Phone.message());
        Phone.waitFor("the profile to close", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() != contact;
            }
        });
        // A removal clears the contact on both users' sides.
        assertTrue(((List) Phone.get(luis, "contacts")).isEmpty());
        assertTrue(((List) Phone.get(ana, "contacts")).isEmpty());
    }

    @Test
    public void g_theDigitFiveCancelsARequestThatGetsNoAnswer() throws Exception {
        // Nothing ever calls accept on this socket, so a connection to it gets no reply and the
        // loading screen stays up.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
        try {
            Phone.tab(1, ProfileScreen.class);
            Phone.press(Phone.DOWN, 12);
            Phone.press(Phone.UP);
            Phone.press(Phone.SELECT);
            Phone.waitForTop(LoadingScreen.class);
            // Pressing 5 on the loading screen must cancel the request and show entry 17 of table
            // 6.
            Phone.press('5');
            assertEquals(StringTable.get(6, 17), Phone.message());
        } finally {
            // The finally block points the proxy back at the server even when an assertion fails,
            // so the later tests can still reach it.
            System.setProperty("http.proxyPort", Integer.toString(Phone.server.port()));
            silent.close();
        }
    }

    @Test
    public void h_afterARestartTheProfileComesFromTheRecords() {
        // After the cancel, the top scene is the profile tab or more message boxes, and each box
        // is closed in turn.
        Phone.waitFor("the profile tab", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() instanceof ProfileScreen || Phone.top() instanceof MessageBox;
            }
        });
        while (Phone.top() instanceof MessageBox) {
            Phone.message();
        }
        // Sign in as ana again, then leave through the share tab's last row.
        signIn("ana", "pw");
        waitForUser("ana");
        // From row 0, three downs reach the share tab's last row, and selecting it ends the
        // MIDlet.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.SELECT);
        // With the server stopped, anything the profile shows after the restart must come from the
        // record store.
        Phone.server.stop();

        Phone.restart();
        // The test waits for the banner straight away, with no language screen on this start.
        Phone.waitForTop(BannerScreen.class);
        assertEquals("ana", MainScreen.userName);
        ProfileScreen screen = (ProfileScreen) Phone.tab(1, ProfileScreen.class);
        assertEquals("ruiz", Phone.get(screen, "lastName"));
        assertEquals("Lima", Phone.get(screen, "city"));
        assertNotNull(Phone.get(screen, "photo"));
        // The assertion passes only when the photo is not MainScreen's unavailable placeholder.
        // Its message names what was expected.
        assertNull(Phone.get(screen, "photo") == MainScreen.unavailableImage ? "the saved photo" : null);
    }
}
