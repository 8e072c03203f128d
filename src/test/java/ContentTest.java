/*
 * Drives one emulated phone through the content browser and banner screens with simulated key
 * presses, then checks screen fields read by name through Phone.get and the running server's own
 * item map. Setup registers luis and uploads nine items from his account straight to the server.
 * JUnit's NAME_ASCENDING order makes each test start on the screen the previous one left, so the
 * tests depend on each other's end state. The helpers find the topmost ContentBrowser on
 * MainCanvas's scene stack, poll until a given view mode is showing, and move the list cursor by
 * counted UP/DOWN presses before SELECT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.SocialServer;

/**
 * Contents and banners: the public catalogue from the banner tab, one item's menu, comments, own
 * items from the profile, banner rows. Another phone (luis) shares its items through the stand-in;
 * the methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContentTest {

    /**
     * Ids kept static because later tests reuse what earlier ones created: anaPhoto is commented
     * on in e and made the profile photo in f, and anaOld is deleted in f.
     */
    private static int luis, anaPhoto, anaOld;
    /**
     * The Photo record as it stood right after sign-up, so f can assert that choosing a profile
     * photo rewrote it.
     */
    private static byte[] defaultPhoto;

    @BeforeClass
    public static void startThePhone() {
        // Starts the phone with its server and brings it to the main screen; register and upload
        // then act on the server directly as luis, not through the phone's screens.
        Phone.startWithServer();
        Phone.toMainScreen();
        luis = Phone.register("luis", "pw");
        // Seven photos of kind 4 with privacy argument 0, each a PNG of a different grey: 0x202020
        // * i runs from 0x202020 for photo1 to 0xE0E0E0 for photo7. They are uploaded in this
        // order, so photo7 is the newest, which b's first page relies on.
        for (int i = 1; i <= 7; i++) {
            Phone.upload(luis, "pw", 4, "photo" + i, 0, Phone.png(0x202020 * i));
        }
        // One item with privacy argument 2 and one of kind 2; b's two pages list only photo1 to
        // photo7, so neither of these is shown in the photo catalogue.
        Phone.upload(luis, "pw", 4, "hidden", 2, Phone.png(0xFF0000));
        Phone.upload(luis, "pw", 2, "clip", 0, new byte[] {1, 2, 3});
    }

    /** The topmost ContentBrowser on the scene stack, also while a request or message is above it. */
    private static ContentBrowser browser() {
        Scene[] stack = (Scene[]) Phone.get(MainCanvas.class, null, "stack");
        // Scans from the top of the stack downwards, so a dialog or message pushed above the
        // browser does not hide it; returns null when no ContentBrowser is on the stack.
        for (int i = stack.length - 1; i >= 0; i--) {
            if (stack[i] instanceof ContentBrowser) return (ContentBrowser) stack[i];
        }
        return null;
    }

    /**
     * Reads a field of the current browser by name; int fields come back boxed as Integer, which
     * is why the callers cast them.
     */
    private static Object field(String name) {
        return Phone.get(ContentBrowser.class, browser(), name);
    }

    private static OptionList list() {
        return (OptionList) field("itemList");
    }

    private static void waitForView(final int view) {
        Phone.waitFor("view " + view, new Phone.Condition() {
            public boolean holds() {
                // Requiring the browser to be on top as well keeps a wait from passing while a
                // message still covers a browser already in the right view.
                return Phone.top() instanceof ContentBrowser && browser().viewMode == view && list() != null;
            }
        });
    }

    /** Moves the list's cursor to a row and selects it. */
    private static void choose(int row) {
        int cursor = list().cursor;
        // Presses as many times as the row distance, e.g. cursor 1 and row 7 gives six DOWN
        // presses, and a row equal to the cursor gives zero presses before SELECT.
        Phone.press(row > cursor ? Phone.DOWN : Phone.UP, Math.abs(row - cursor));
        Phone.press(Phone.SELECT);
    }

    private static String[] titles() {
        String[][] items = (String[][]) field("contentItems");
        // Column 1 of each contentItems row is the title; the minimum with itemCount keeps a short
        // page from reading past its items, e.g. itemCount 2 gives two titles even if the array
        // has more rows.
        int shown = Math.min(5, ((Integer) field("itemCount")).intValue());
        String[] titles = new String[shown];
        for (int i = 0; i < shown; i++) titles[i] = items[i][1];
        return titles;
    }

    private static Map items() {
        // The server's own item map, used to check effects the phone's screens do not show.
        return (Map) Phone.get(SocialServer.class, Phone.server, "items");
    }

    @Test
    public void a_signedOutTheCatalogueAsksToSignIn() {
        // Selects the first two rows of the current screen while signed out; both must give the
        // same StringTable.get(26, 18) message.
        Phone.press(Phone.SELECT);
        assertEquals(StringTable.get(26, 18), Phone.message());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(StringTable.get(26, 18), Phone.message());
    }

    @Test
    public void b_theCatalogueOfPhotosPagesForwardAndBack() {
        Phone.signUp("ana", "pw");
        // Snapshot taken after sign-up and before any profile photo is chosen.
        defaultPhoto = RecordStorage.loadRecord("Photo");
        Phone.tab(0, BannerScreen.class);
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        waitForView(0);
        assertEquals("newest public photos first, only everyone's",
                "photo7 photo6 photo5 photo4 photo3", String.join(" ", titles()));
        // The rows are one back row, the page's items, then previous and next: 1 + 5 + 2 = 8, so
        // row 7 is next and row 6 previous.
        assertEquals(8, list().totalRows);

        choose(7); // next page
        Phone.waitFor("page 2", new Phone.Condition() {
            public boolean holds() {
                // pageOffset 5 means the second page starts after the first five items; its two
                // items give 1 + 2 + 2 = 5 rows, so next is now row 4 and previous row 3.
                return ((Integer) field("pageOffset")).intValue() == 5 && list().totalRows == 5;
            }
        });
        assertEquals("photo2 photo1", String.join(" ", titles()));

        // Next on the last page only shows a message, and pageOffset must stay at 5.
        choose(4); // next again: nothing there
        assertEquals(StringTable.get(26, 0), Phone.message());
        assertEquals(5, ((Integer) field("pageOffset")).intValue());

        choose(3); // previous
        Phone.waitFor("page 1", new Phone.Condition() {
            public boolean holds() {
                return ((Integer) field("pageOffset")).intValue() == 0 && list().totalRows == 8;
            }
        });
        // Back on page 1 previous is row 6 again, and on the first page it gives a message instead
        // of a page change.
        choose(6); // previous on the first page
        assertEquals(StringTable.get(26, 9), Phone.message());
    }

    @Test
    public void c_anItemShowsItsMenuTheFullImageAndItsDescription() {
        // Row 1 is the first item, photo7; view 1 is its menu, whose row 4 holds the item's
        // description.
        choose(1);
        waitForView(1);
        assertEquals("photo7", ((String[][]) field("contentItems"))[0][1]);
        assertEquals("about photo7", list().getText(4, 0));
        // Row 2 opens the full image in view 4, which must be a real image rather than
        // MainScreen.unavailableImage; leaving with SELECT sets imagePreview back to null.
        choose(2);
        waitForView(4);
        assertNotNull(field("imagePreview"));
        assertFalse(field("imagePreview") == MainScreen.unavailableImage);
        Phone.press(Phone.SELECT);
        waitForView(1);
        assertNull(field("imagePreview"));
    }

    @Test
    public void d_openingTheLinkTellsTheServerFirst() {
        choose(3);
        // The message comes first; the wait then polls until the server's opened counter for
        // photo7 reaches 1. It finds the item by title because the test never kept photo7's id.
        assertEquals(StringTable.get(26, 11), Phone.message());
        Phone.waitFor("the server told", new Phone.Condition() {
            public boolean holds() {
                for (Object item : items().values()) {
                    if ("photo7".equals(Phone.get(item, "title"))) {
                        return ((Integer) Phone.get(item, "opened")).intValue() == 1;
                    }
                }
                return false;
            }
        });
        // Row 0 backs out twice: from the menu to the list, then from the list to the banner tab.
        choose(0);
        waitForView(0);
        choose(0);
        Phone.waitForTop(BannerScreen.class);
    }

    /** The profile tab's own contents (its last row), then the first item's menu. */
    private static void openOwnItem() {
        // Twelve DOWN presses on the profile tab reach its last row.
        Phone.tab(1, ProfileScreen.class);
        Phone.press(Phone.DOWN, 12);
        Phone.press(Phone.SELECT);
        waitForView(0);
        choose(1);
        waitForView(1);
    }

    @Test
    public void e_commentsAreWrittenPagedAndDeleted() {
        // Both uploads go straight to the server as ana; anaPhoto comes last, so it is the first
        // item openOwnItem opens and anaOld is the second.
        anaOld = Phone.upload(MainScreen.userId, "pw", 4, "old", 1, Phone.png(0x0000FF));
        anaPhoto = Phone.upload(MainScreen.userId, "pw", 4, "mine", 0, Phone.png(0x00FF00));
        openOwnItem();
        // With no comments yet, row 3 shows a message and still opens the comment view, view 2.
        choose(3); // comments: none yet
        assertEquals(StringTable.get(26, 0), Phone.message());
        waitForView(2);
        // Row 2 opens the writing view, view 3, where row 3 sends; sending with empty text only
        // gives a message.
        choose(2);
        waitForView(3);
        choose(3); // send with no text
        assertEquals(StringTable.get(26, 3), Phone.message());
        // Row 2 is the text field: the typed text appears on row 2, and its group label starts
        // with the writer's name.
        choose(2);
        Phone.type("hola");
        Phone.press(Phone.SELECT);
        assertEquals("hola", list().getText(2, 0));
        assertTrue(list().groupLabels[2][0].startsWith("ana"));
        // Sending returns to view 2, where the new comment sits on row 3.
        choose(3);
        assertEquals(StringTable.get(26, 4), Phone.message());
        waitForView(2);
        assertEquals("hola", list().getText(3, 0));

        for (int i = 1; i <= 5; i++) {
            // Five comments posted directly to the server as luis, bypassing the phone, which
            // makes six with hola.
            Phone.post("Contenidos", luis, "pw", 15, new Object[] {anaPhoto, "c" + i});
        }
        choose(2);
        waitForView(3);
        choose(1); // back to the comments, read again
        waitForView(2);
        assertEquals("c5", list().getText(3, 0));
        // The first page has 10 rows and the second 6. With six comments that is five and one, so
        // each page has five further rows besides its comments, and row 9, the last, goes to the
        // next page.
        assertEquals(10, list().totalRows);
        choose(9); // next page
        Phone.waitFor("the second page", new Phone.Condition() {
            public boolean holds() {
                return list().totalRows == 6;
            }
        });
        assertEquals("hola", list().getText(3, 0));

        // Selecting the comment's row asks for confirmation; DOWN then SELECT picks the dialog's
        // second button, which deletes, leaving five comments on the server's item.
        choose(3); // delete it, through the confirm dialog
        Dialog dialog = (Dialog) Phone.waitForTop(Dialog.class);
        assertEquals(StringTable.get(28, 0), dialog.title);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(StringTable.get(26, 4), Phone.message());
        assertEquals(5, ((java.util.List) Phone.get(items().get(Integer.valueOf(anaPhoto)), "comments")).size());
    }

    @Test
    public void f_anOwnPhotoBecomesTheProfilePhotoAndAnOwnItemIsDeleted() {
        // Continues in e's comment view, where row 1 leads back to the item menu.
        waitForView(2);
        choose(1);
        waitForView(1);
        // Row 5 makes the item the profile photo, which the server must record as ana's photoId.
        choose(5); // set as profile photo
        assertEquals(StringTable.get(13, 18), Phone.message());
        assertEquals(anaPhoto, ((Integer) Phone.get(Phone.serverUser("ana"), "photoId")).intValue());
        // Backing out to the profile screen must update ProfileScreen.photoId and rewrite the
        // Photo record, so it no longer equals the snapshot from b.
        choose(0);
        waitForView(0);
        choose(0);
        Phone.waitForTop(ProfileScreen.class);
        assertEquals(anaPhoto, ProfileScreen.photoId);
        assertFalse(java.util.Arrays.equals(defaultPhoto, RecordStorage.loadRecord("Photo")));

        Phone.press(Phone.DOWN, 12);
        Phone.press(Phone.SELECT);
        waitForView(0);
        // Row 2 is anaOld, the second newest item, because anaPhoto was uploaded after it.
        choose(2); // the older photo
        waitForView(1);
        choose(4); // delete, but answer no
        Phone.waitForTop(Dialog.class);
        // SELECT without DOWN keeps the dialog's first button, which must leave the item on the
        // server.
        Phone.press(Phone.SELECT);
        waitForView(1);
        assertTrue(items().containsKey(Integer.valueOf(anaOld)));
        choose(4); // delete, yes
        Phone.waitForTop(Dialog.class);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(StringTable.get(26, 1), Phone.message());
        assertFalse(items().containsKey(Integer.valueOf(anaOld)));
        waitForView(0);

        // An item already gone from the server: the refusal leaves the list, read as a list.
        Phone.post("Contenidos", MainScreen.userId, "pw", 17, new Object[] {anaPhoto});
        // anaPhoto was removed by the direct post above, so deleting it from the list the phone
        // still shows gets a server refusal.
        choose(1);
        waitForView(1);
        choose(4);
        Phone.waitForTop(Dialog.class);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // Only waits for the refusal's message; its text is not checked.
        Phone.message();
        waitForView(0);
        // Row 0 leaves the list for the profile tab, where g starts.
        choose(0);
    }

    @Test
    public void g_bannerRowsCountAViewOpenTheirLinkAndTheLastRowExits() {
        // g starts where f left off, so it first waits for the profile screen.
        Phone.waitFor("the profile tab", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() instanceof ProfileScreen;
            }
        });
        BannerScreen banners = (BannerScreen) Phone.tab(0, BannerScreen.class);
        // Three banner rows, three cached banner images, and a two-frame sprite for the first
        // banner.
        assertEquals(3, banners.banners.length);
        assertEquals(3, MainScreen.bannerImages.length);
        assertEquals(2, banners.banners[0].frameCount);
        Phone.press(Phone.UP, 6);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        // After UP presses, two DOWN presses put the cursor on the first banner row, cursor 2;
        // selecting it shows a message, and the server's view count for banner 0 must be 1.
        assertEquals(StringTable.get(26, 11), Phone.message());
        assertEquals(1, ((int[]) Phone.get(SocialServer.class, Phone.server, "bannerViews"))[0]);

        // The cursor on the third banner: its frame is measured on the sprite's frame 0, so the
        // paints print no error.
        java.io.PrintStream console = System.out;
        // Captures System.out with autoflush while the cursor sits on the third banner and the
        // screen repaints for a second; the finally restores the console even if a press throws.
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            Phone.press(Phone.DOWN, 2);
            Phone.pause(1000);
        } finally {
            System.setOut(console);
        }
        // Cursor 4 is the third banner row, so row 5 below is the exit row.
        assertEquals(4, banners.menu.cursor);
        // The captured text is passed as the assertion message, so a failure shows what was
        // printed.
        assertFalse(printed.toString(), printed.toString().contains("error en el paint"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // The exit row ends the app, leaving no scene on top.
        Phone.waitFor("the app to end", new Phone.Condition() {
            public boolean holds() {
                return Phone.top() == null;
            }
        });
    }
}
