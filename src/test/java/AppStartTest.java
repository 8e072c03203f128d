/*
 * Starts the phone and picks the language list's first row, English, with SELECT. The banner, an
 * active first tab headed Home and code UK must follow, and then RIGHT must reach the Profile tab.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppStartTest {

    @Test
    public void firstStartAsksForTheLanguageThenOpensTheMainScreen() {
        Phone.start();
        LanguageScreen languages = (LanguageScreen) Phone.waitForTop(LanguageScreen.class);
        assertEquals("English", languages.menu.groupLabels[0][1]);
        Phone.press(Phone.SELECT);

        Phone.waitForTop(BannerScreen.class);
        assertTrue(Phone.main().screens[0].active);
        assertEquals("Home", Phone.header());
        assertEquals("UK", MainScreen.languageCode);

        Phone.press(Phone.RIGHT);
        Phone.waitForTop(ProfileScreen.class);
        assertEquals("Profile", Phone.header());
    }
}
