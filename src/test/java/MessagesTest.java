/*
 * Drives ana's messages tab on one emulated phone and checks each send against the server's
 * message list, whose last entries are the newest. Setup makes luis and eva ana's accepted
 * contacts and uploads one photo for each of ana and luis, so the picker and the attachments have
 * data. The helpers follow MessageScreen's state: 0 is the menu, 1 a list, 2 the writing form and
 * 3 a read message, as the waits show. The tests run in name order, each continuing on the screen
 * the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The messages tab: writing with the contacts picker and an attachment, the received and sent
 * lists, reading, replying, forwarding, deleting, and writing from a contact's profile. luis and
 * eva are ana's contacts on other phones; the methods run in name order on ana's phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {

    /**
     * User and item ids kept static so every test can check senders, recipients and attachments on
     * the server.
     */
    private static int ana, luis, eva, anaPhoto, luisPhoto;

    @BeforeClass
    public static void startThePhone() {
        Phone.startWithServer();
        Phone.toMainScreen();
        Phone.signUp("ana", "pw");
        ana = MainScreen.userId;
        luis = Phone.register("luis", "pw");
        eva = Phone.register("eva", "pw");
        // Each contact request goes straight to the server and ana accepts it there, so no request
        // screen appears on the phone.
        Phone.ask(luis, "pw", ana, "hi");
        Phone.answer(ana, "pw", luis, true);
        Phone.ask(eva, "pw", ana, "hi");
        Phone.answer(ana, "pw", eva, true);
        anaPhoto = Phone.upload(ana, "pw", 4, "beach", 1, Phone.png(0x3366FF));
        luisPhoto = Phone.upload(luis, "pw", 4, "dog", 1, Phone.png(0x996633));
    }

    private static MessageScreen screen() {
        return (MessageScreen) Phone.main().screens[2];
    }

    private static void waitForState(final int state) {
        Phone.waitFor("state " + state, new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == screen() && screen().state == state;
            }
        });
    }

    private static void choose(int row) {
        Phone.choose(screen().menu, row);
    }

    /** Picks a row of the contacts picker: 1 is all contacts, 2 on the contacts. */
    private static void pick(int row) {
        // Row 1 of the form opens the ContactScreen picker, whose state 2 is its list; after a
        // pick the form must be back in state 2.
        choose(1);
        ContactScreen picker = (ContactScreen) Phone.waitForTop(ContactScreen.class);
        Phone.waitFor("the picker's list", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) Phone.get(Phone.top(), "state")).intValue() == 2;
            }
        });
        Phone.choose(picker.menu, row);
        waitForState(2);
    }

    private static String[][] items() {
        return (String[][]) Phone.get(screen(), "items");
    }

    private static List messages() {
        return (List) Phone.get(server.SocialServer.class, Phone.server, "messages");
    }

    private static Object last() {
        // Reads the server's list again on each call, so it sees messages sent since the last
        // call.
        return messages().get(messages().size() - 1);
    }

    @Test
    public void a_writingNeedsARecipientAndAText() {
        Phone.tab(2, MessageScreen.class);
        choose(0);
        waitForState(2);
        // Row 4 sends: first without a recipient, then without text, each giving its own message;
        // picking row 2 puts luis in the form's row 1.
        choose(4);
        assertEquals(StringTable.get(26, 36), Phone.message());
        pick(2);
        assertEquals("luis", screen().menu.getText(1, 0));
        choose(4);
        assertEquals(StringTable.get(26, 37), Phone.message());
    }

    @Test
    public void b_aMessageToAContactCarriesTheAttachedContent() {
        waitForState(2);
        // Six UP presses, then two DOWN, leave the cursor on row 2, the text row, for Phone.fill.
        Phone.press(Phone.UP, 6);
        Phone.press(Phone.DOWN, 2);
        Phone.fill("hola");
        // Row 3 opens ana's own contents; row 6 of an item's menu hands its id back to the form as
        // attachmentId, here anaPhoto.
        choose(3); // attach: my contents in selection mode
        Phone.waitForTop(ContentBrowser.class);
        Phone.waitFor("my items", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() instanceof ContentBrowser && ((ContentBrowser) Phone.top()).viewMode == 0;
            }
        });
        Phone.choose((OptionList) Phone.get(ContentBrowser.class, Phone.top(), "itemList"), 1);
        Phone.waitFor("its menu", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() instanceof ContentBrowser && ((ContentBrowser) Phone.top()).viewMode == 1;
            }
        });
        Phone.choose((OptionList) Phone.get(ContentBrowser.class, Phone.top(), "itemList"), 6);
        waitForState(2);
        assertEquals(anaPhoto, ((Integer) Phone.get(screen(), "attachmentId")).intValue());
        choose(4);
        assertEquals(StringTable.get(26, 21), Phone.message());
        Object sent = last();
        assertEquals(luis, ((Integer) Phone.get(sent, "to")).intValue());
        assertEquals("hola", Phone.get(sent, "text"));
        assertEquals(anaPhoto, ((Integer) Phone.get(sent, "attached")).intValue());
    }

    @Test
    public void c_allMyContactsGetTheSameText() {
        waitForState(0);
        choose(0);
        waitForState(2);
        pick(1);
        choose(2);
        Phone.type("fiesta");
        Phone.press(Phone.SELECT);
        choose(4);
        assertEquals(StringTable.get(26, 21), Phone.message());
        // Sending to all contacts adds one message per contact: luis second to last and eva last.
        Object toLuis = messages().get(messages().size() - 2);
        assertEquals("fiesta", Phone.get(toLuis, "text"));
        assertEquals(luis, ((Integer) Phone.get(toLuis, "to")).intValue());
        assertEquals(eva, ((Integer) Phone.get(last(), "to")).intValue());
    }

    @Test
    public void d_theReceivedListPagesAndReadingMarksRead() {
        for (int i = 1; i <= 4; i++) {
            // Five messages from luis posted directly to the server; the last one, look, carries
            // luisPhoto.
            Phone.post("Mensajes", luis, "pw", 18, new Object[] {ana, "", "m" + i, "", 0});
        }
        Phone.post("Mensajes", luis, "pw", 18, new Object[] {ana, "", "look", "", luisPhoto});
        waitForState(0);
        choose(3); // refresh the counters
        Phone.waitFor("the counters", new Phone.Condition() {
            public boolean holds() {
                // The counters must read 5 received and 3 sent, the three being b's message and
                // c's two.
                return screen().menu.groupLabels[0][1].equals(StringTable.get(4, 1) + "~(5 " + StringTable.get(6, 10) + ")")
                        && screen().menu.groupLabels[0][2].equals(StringTable.get(4, 2) + "~(3)");
            }
        });
        choose(1);
        waitForState(1);
        // Five messages fill page 1 in 7 rows and page 2 in 4: that is four and one, with three
        // further rows per page, so row 6 is next on page 1 and row 2 previous on page 2.
        assertEquals(7, screen().menu.totalRows);
        assertEquals("look", items()[0][4]);
        choose(6); // next page
        Phone.waitFor("page 2", new Phone.Condition() {
            public boolean holds() {
                return screen().state == 1 && screen().menu.totalRows == 4;
            }
        });
        assertEquals("m1", items()[0][4]);
        choose(2); // previous
        Phone.waitFor("page 1", new Phone.Condition() {
            public boolean holds() {
                return screen().state == 1 && screen().menu.totalRows == 7;
            }
        });
        // Reading the first message, look, must leave lastMessageCount at 4 and mark the message
        // read on the server.
        choose(1);
        waitForState(3);
        assertEquals("look", screen().menu.getText(1, 1));
        assertEquals(4, MessageScreen.lastMessageCount);
        assertEquals(Boolean.TRUE, Phone.get(last(), "read"));
    }

    @Test
    public void e_theAttachmentOpensAndTheMessageIsRepliedForwardedAndDeleted() {
        // Row 6 opens the attachment straight in the item's view 1, showing dog; row 0 returns to
        // the message.
        choose(6); // the attached content
        final ContentBrowser attached = (ContentBrowser) Phone.waitForTop(ContentBrowser.class);
        Phone.waitFor("the item", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == attached && attached.viewMode == 1;
            }
        });
        assertEquals("dog", ((String[][]) Phone.get(attached, "contentItems"))[0][1]);
        Phone.choose((OptionList) Phone.get(attached, "itemList"), 0);
        waitForState(3);

        // Row 3 replies with luis already filled in as the recipient.
        choose(3); // reply
        waitForState(2);
        assertEquals("luis", screen().menu.getText(1, 0));
        choose(2);
        Phone.type("ok");
        Phone.press(Phone.SELECT);
        choose(4);
        assertEquals(StringTable.get(26, 21), Phone.message());
        assertEquals("ok", Phone.get(last(), "text"));
        assertEquals(luis, ((Integer) Phone.get(last(), "to")).intValue());

        waitForState(0);
        choose(1);
        waitForState(1);
        choose(1);
        waitForState(3);
        // Row 4 forwards look's text, and the picker's row 3 sends it to eva.
        choose(4); // forward
        waitForState(2);
        assertEquals("look", screen().menu.getText(1, 1));
        pick(3);
        choose(4);
        assertEquals(StringTable.get(26, 21), Phone.message());
        assertEquals(eva, ((Integer) Phone.get(last(), "to")).intValue());
        assertEquals("look", Phone.get(last(), "text"));

        waitForState(0);
        choose(1);
        waitForState(1);
        choose(1);
        waitForState(3);
        // Row 5 deletes look and returns to the list, whose first item is now m4.
        choose(5); // delete
        waitForState(1);
        assertEquals("m4", items()[0][4]);
    }

    @Test
    public void f_theSentListShowsWhatWasSent() {
        choose(0);
        waitForState(0);
        choose(2);
        waitForState(1);
        // The sent list is newest first: the forward to eva, then the reply ok.
        assertEquals("look", items()[0][4]);
        assertEquals("eva", items()[0][2]);
        assertEquals("ok", items()[1][4]);
        choose(0);
        waitForState(0);
    }

    @Test
    public void g_aContactsProfileWritesInAModalMessageScreen() {
        // Row 4 of luis's profile form opens a modal MessageScreen already addressed to luis;
        // after sending, the profile is on top again.
        final ProfileScreen profile = Phone.viewProfile(luis, "luis", true);
        Phone.choose((OptionList) Phone.get(profile, "form"), 4);
        final MessageScreen modal = (MessageScreen) Phone.waitForTop(MessageScreen.class);
        assertTrue(modal.modal);
        assertEquals("luis", modal.menu.getText(1, 0));
        Phone.choose(modal.menu, 2);
        Phone.type("adios");
        Phone.press(Phone.SELECT);
        Phone.choose(modal.menu, 4);
        assertEquals(StringTable.get(26, 21), Phone.message());
        assertEquals("adios", Phone.get(last(), "text"));
        assertEquals(luis, ((Integer) Phone.get(last(), "to")).intValue());
        Phone.waitForTop(ProfileScreen.class);
    }
}
