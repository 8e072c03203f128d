/*
 * Drives the contacts tab of one phone signed in as ana, while other users act through direct
 * server calls. Setup gives ana six accepted contacts, a waiting request from luis and a stored
 * profile for eva. The tests share that state and run in name order: c accepts luis and d rejects
 * eva, and e and f depend on both answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contacts tab: counters, my contacts with the requests waiting first, answering a request,
 * a contact's profile, the search form. Other phones ask and answer through the stand-in; the
 * methods run in name order on one phone signed in as ana.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

    private static int ana, luis, eva;

    @BeforeClass
    public static void startThePhone() {
        Phone.startWithServer();
        Phone.toMainScreen();
        Phone.signUp("ana", "pw");
        ana = MainScreen.userId;
        // Each friend asks and ana accepts, which gives six contacts, one more than a page shows.
        for (int i = 1; i <= 6; i++) {
            int friend = Phone.register("friend" + i, "pw");
            Phone.ask(friend, "pw", ana, "hi");
            Phone.answer(ana, "pw", friend, true);
        }
        // luis only asks, so his request is the one waiting when the tests begin.
        luis = Phone.register("luis", "pw");
        Phone.ask(luis, "pw", ana, "hola ana");
        eva = Phone.register("eva", "pw");
        // eva is written straight to the server with a profile row, so the search in f can find
        // her while she is neither contact nor asker.
        Phone.post("Usuarios", eva, "pw", 33, new Object[] {"eva", "mora", "", 0, "H", 2, 5, 1990, -1, " ", "Quito", "", "", "", "", -1});
    }

    private static ContactScreen screen() {
        return (ContactScreen) Phone.main().screens[4];
    }

    private static OptionList menu() {
        return screen().menu;
    }

    /**
     * Polls until the contacts scene is on top and its state field, read by name, equals the
     * value: 0 menu, 1 search form, 2 list, 3 request view.
     */
    private static void waitForState(final int state) {
        Phone.waitFor("state " + state, new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == screen() && ((Integer) Phone.get(screen(), "state")).intValue() == state;
            }
        });
    }

    /**
     * Looks up a user object in the server's users map by id, so its contacts and requests fields
     * can be read by name.
     */
    private static Object user(int id) {
        return ((Map) Phone.get(server.SocialServer.class, Phone.server, "users")).get(Integer.valueOf(id));
    }

    /**
     * Row 2 reloads the counters, and the label must count one request, luis's, since every
     * friend's request was answered.
     */
    @Test
    public void a_theHintRowRefreshesTheCounters() {
        Phone.tab(4, ContactScreen.class);
        Phone.choose(menu(), 2);
        Phone.waitFor("the counter", new Phone.Condition() {
            public boolean holds() {
                return menu().groupLabels[0][0].equals(StringTable.get(2, 0) + "~(1 " + StringTable.get(24, 4) + ")");
            }
        });
    }

    @Test
    public void b_myContactsListTheRequestsFirstAndPage() {
        // Page one's 9 rows are row 0, luis's request, five contacts, then previous and next at
        // rows 7 and 8.
        Phone.choose(menu(), 0);
        waitForState(2);
        String[][] requests = (String[][]) Phone.get(screen(), "contactRows");
        String[][] contacts = (String[][]) Phone.get(screen(), "userRows");
        assertEquals(1, requests.length);
        assertEquals("luis", requests[0][1]);
        assertEquals("hola ana", requests[0][2]);
        assertEquals(StringTable.get(17, 0) + " luis", menu().groupLabels[1][0]);
        assertEquals(5, contacts.length);
        assertEquals("friend1", contacts[0][1]);
        assertEquals(9, menu().totalRows);

        // Page two starts at offset 5 with luis's request and friend6, so its 5 rows put previous
        // at 3 and next at 4.
        Phone.choose(menu(), 8); // next page
        Phone.waitFor("page 2", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(screen(), "pageOffset")).intValue() == 5 && menu().totalRows == 5;
            }
        });
        assertEquals("friend6", ((String[][]) Phone.get(screen(), "userRows"))[0][1]);
        // Offset 10 has no contacts, so message 10 shows and the offset stays at 5.
        Phone.choose(menu(), 4); // next again: nothing there, back to page 2
        assertEquals(StringTable.get(26, 10), Phone.message());
        waitForState(2);
        assertEquals(5, ((Integer) Phone.get(screen(), "pageOffset")).intValue());
        Phone.choose(menu(), 3); // previous
        Phone.waitFor("page 1", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(screen(), "pageOffset")).intValue() == 0 && menu().totalRows == 9;
            }
        });
        // At offset 0, previous shows message 9 and does not move.
        Phone.choose(menu(), 7); // previous on the first page
        assertEquals(StringTable.get(26, 9), Phone.message());
    }

    @Test
    public void c_aRequestShowsTheAskersProfileAndIsAccepted() {
        // Row 1 opens luis's request, where row 0 holds his message, row 1 his profile, row 2
        // accept and row 3 reject.
        waitForState(2);
        Phone.choose(menu(), 1);
        waitForState(3);
        assertEquals("hola ana", menu().getText(0, 0));
        Phone.choose(menu(), 1); // the asker's profile
        final ProfileScreen profile = (ProfileScreen) Phone.waitForTop(ProfileScreen.class);
        assertEquals(luis, ((Integer) Phone.get(profile, "contactId")).intValue());
        Phone.choose((OptionList) Phone.get(profile, "form"), 2); // back
        waitForState(3);
        // Accepting shows message 31, adds luis to ana's server contacts and raises addedCount to
        // one.
        Phone.choose(menu(), 2); // accept
        assertEquals(StringTable.get(26, 31), Phone.message());
        assertTrue(((List) Phone.get(user(ana), "contacts")).contains(Integer.valueOf(luis)));
        assertEquals(1, ContactScreen.addedCount);
    }

    /** Back rows until the tab's main menu. */
    private static void backToTheMenu() {
        // First waits out any request view, then chooses row 0 every half second until state 0 is
        // reached.
        Phone.waitFor("the list", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == screen() && ((Integer) Phone.get(screen(), "state")).intValue() != 3;
            }
        });
        while (((Integer) Phone.get(screen(), "state")).intValue() != 0) {
            Phone.choose(menu(), 0);
            Phone.pause(500);
        }
    }

    @Test
    public void d_aRejectedRequestMakesNoContact() {
        // eva's request reaches the server while the phone shows the list, so row 2 must refresh
        // the counter before the list finds her.
        Phone.ask(eva, "pw", ana, "soy eva");
        backToTheMenu();
        Phone.choose(menu(), 2);
        Phone.waitFor("the counter", new Phone.Condition() {
            public boolean holds() {
                return menu().groupLabels[0][0].indexOf(StringTable.get(24, 4)) > 0;
            }
        });
        Phone.choose(menu(), 0);
        waitForState(2);
        assertEquals("eva", ((String[][]) Phone.get(screen(), "contactRows"))[0][1]);
        Phone.choose(menu(), 1);
        waitForState(3);
        Phone.choose(menu(), 3); // reject
        // Rejecting shows message 32, adds no contact and leaves ana no requests.
        assertEquals(StringTable.get(26, 32), Phone.message());
        assertFalse(((List) Phone.get(user(ana), "contacts")).contains(Integer.valueOf(eva)));
        assertTrue(((Map) Phone.get(user(ana), "requests")).isEmpty());
    }

    @Test
    public void e_aContactsRowOpensTheirProfile() {
        // With luis accepted and eva rejected, no request remains, so row 1 is the first contact,
        // friend1.
        backToTheMenu();
        Phone.choose(menu(), 0);
        waitForState(2);
        Phone.choose(menu(), 1); // friend1
        ProfileScreen profile = (ProfileScreen) Phone.waitForTop(ProfileScreen.class);
        assertEquals("friend1", Phone.get(profile, "userName"));
        assertEquals(Boolean.TRUE, Phone.get(profile, "isContact"));
        Phone.choose((OptionList) Phone.get(profile, "form"), 2);
        waitForState(2);
        Phone.choose(menu(), 0);
        waitForState(0);
    }

    /** Types into search form row (1 to 8) and leaves the cursor there. */
    private static void field(int row, String text, boolean digits) {
        // Twelve UP presses go back to the top row before DOWN counts rows. The four '*' presses
        // come before typing, since f types rows 7 and 8 twice and only the second values may
        // count.
        Phone.press(Phone.UP, 12);
        Phone.press(Phone.DOWN, row);
        Phone.press(Phone.SELECT);
        Phone.press('*', 4);
        if (digits) Phone.typeDigits(text);
        else Phone.type(text);
        Phone.press(Phone.SELECT);
    }

    private static void search() {
        // Twelve DOWN presses reach the search row at the bottom of the form.
        Phone.press(Phone.DOWN, 12);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void f_theSearchFormChecksItsFieldsAndFindsUsers() {
        Phone.choose(menu(), 1);
        waitForState(1);
        // An empty form gives message 28, and a bound in row 7 above the one in row 8 gives 29.
        search();
        assertEquals("all blank", StringTable.get(26, 28), Phone.message());
        field(7, "40", true);
        field(8, "30", true);
        search();
        assertEquals("range reversed", StringTable.get(26, 29), Phone.message());

        // With rows 7 and 8 at 30 and 40 and row 4 at quito, only eva matches.
        field(7, "30", true);
        field(8, "40", true);
        field(4, "quito", false);
        search();
        waitForState(2);
        String[][] found = (String[][]) Phone.get(screen(), "userRows");
        assertEquals(1, found.length);
        assertEquals("eva", found[0][1]);

        Phone.choose(menu(), 1); // eva's profile: not a contact
        ProfileScreen profile = (ProfileScreen) Phone.waitForTop(ProfileScreen.class);
        assertEquals(Boolean.FALSE, Phone.get(profile, "isContact"));
        OptionList form = (OptionList) Phone.get(profile, "form");
        Phone.choose(form, 4); // ask to be a contact
        // DOWN reaches the message field. After the text, DOWN and SELECT send it, and eva's
        // server requests then hold it under ana's id.
        Phone.press(Phone.DOWN);
        Phone.fill("hola eva");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(StringTable.get(26, 26), Phone.message());
        assertEquals("hola eva", ((Map) Phone.get(user(eva), "requests")).get(Integer.valueOf(ana)));
    }
}
