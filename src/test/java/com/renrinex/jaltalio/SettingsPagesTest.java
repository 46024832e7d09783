/*
 * Checks, with Robolectric and the server served by the class's ApiServerRule, four flows: the
 * settings list and the pages its rows start, the in-app browser, a page opened with auth, and the
 * demographics picker. Three tests first save a member through LaunchTest.saveMember. Screens are
 * then opened with Screens.open or Screens.next and checked through started intents, WebView
 * shadows or the user record kept by the server. The session in UserSessionHolder is shared by the
 * whole process, so the first test clears it before waiting for its own member.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import app.jaltalio.AppPreferences;
import app.jaltalio.UserSessionHolder;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings and its info pages, the in-app browser, and picking a profile value. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest extends ServerTest {
    @Test
    public void settingsShowsTheAccountAndOpensTheServersPages() throws Exception {
        // Clearing first means the wait below can pass only once a session has been loaded again
        // after this point.
        UserSessionHolder.clearSession();
        LaunchTest.saveMember("650000000000000000000001", "tok-pat-tester-0001");
        // A member who has seen the example question: the home opens nothing by itself.
        AppPreferences.of(RuntimeEnvironment.getApplication()).setHasShownExampleQuestion(true);
        Activity home = LaunchTest.launch();
        // Waits for pat's own session: an earlier test's request may still be landing.
        Await.until(() -> UserSessionHolder.getSession() != null
                && "pat.tester@example.com".equals(UserSessionHolder.getSession().user.email));
        shadowOf(home).clickMenuItem(R.string.menu_settings);
        Activity settings = Screens.open(shadowOf(home).getNextStartedActivity());
        ListView list = settings.findViewById(R.id.activity_settings_list_view);
        // Row 1 of the settings list is the signed-in account's email.
        assertEquals("pat.tester@example.com", list.getAdapter().getItem(1));

        List<String> urls = new ArrayList<>();
        Intent page = null;
        // Every row is clicked; rows that start nothing give a null intent and are skipped. Each
        // started page's URL in EXTRA_TEXT is opened with java.net.URL, and its body must contain
        // an h1 tag.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent next = shadowOf(settings).getNextStartedActivity();
            if (next != null) {
                page = next;
                urls.add(next.getStringExtra(Intent.EXTRA_TEXT));
                try (InputStream in = new URL(urls.get(urls.size() - 1)).openStream()) {
                    assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));
                }
            }
        }
        // The order follows the rows. Page is left holding the last started intent, the privacy
        // page, which the next lines check.
        assertEquals(List.of("https://api.example/contact-us", "https://api.example/faq",
                "https://api.example/mobile/terms", "https://api.example/mobile/privacy"), urls);
        assertEquals(settings.getString(R.string.privacy_policy_title), page.getStringExtra("title"));
        Activity web = Screens.open(page);
        // The WebView is the first child of the webview container, not the container itself.
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.webview)).getChildAt(0);
        assertEquals("https://api.example/mobile/privacy", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void browserLoadsItsUrlAndCloses() throws Exception {
        // The browser reads its address from the "WEB_URL" extra, where WebViewActivity reads
        // EXTRA_TEXT.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), JaltalioWebBrowser.class);
        link.putExtra("WEB_URL", "https://api.example/faq");
        Activity browser = Screens.open(link);
        WebView view = (WebView) ((ViewGroup) browser.findViewById(R.id.browser_panel_web_container)).getChildAt(0);
        assertEquals("https://api.example/faq", shadowOf(view).getLastLoadedUrl());
        // A link to a page with a video, played full screen and left with Back: the page stays.
        shadowOf(view).pushEntryToHistory("https://api.example/faq");
        shadowOf(view).pushEntryToHistory("https://api.example/contact-us");
        shadowOf(view).getWebChromeClient().onShowCustomView(new View(browser), () -> { });
        // With a custom view showing, Back must only leave it, so the history stays at contact-us
        // instead of going back to faq.
        browser.onBackPressed();
        assertEquals("https://api.example/contact-us", view.getUrl());
        browser.findViewById(R.id.browser_panel_close).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void pageOpenedWithAuthSendsTheMembersTokenWithLinksFollowed() throws Exception {
        LaunchTest.saveMember(LaunchTest.PAT, "tok-pat-tester-0001");
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        page.putExtra(Intent.EXTRA_TEXT, "https://api.example/faq").putExtra("includeAuth", true);
        WebView view = (WebView) ((ViewGroup) Screens.open(page).findViewById(R.id.webview)).getChildAt(0);
        // Calling the client directly acts as following a link. The page must load it itself, and
        // Map.of equality requires exactly the one Auth-Token header holding the saved token.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://api.example/contact-us");
        assertEquals("https://api.example/contact-us", shadowOf(view).getLastLoadedUrl());
        assertEquals(Map.of("Auth-Token", "tok-pat-tester-0001"), shadowOf(view).getLastAdditionalHttpHeaders());
    }

    @Test
    public void memberWithoutDemographicsPicksAValueThatTheServerKeeps() throws Exception {
        // This member has no demographics, so the home starts the picker for a result.
        LaunchTest.saveMember("650000000000000000000004", "tok-dee-fresh-0004");
        Activity home = LaunchTest.launch();
        Activity picker = Screens.next(home);
        ListView options = picker.findViewById(R.id.optionsList);
        assertEquals(ListView.CHOICE_MODE_SINGLE, options.getChoiceMode());
        String chosen = (String) options.getAdapter().getItem(2);
        options.performItemClick(null, 2, 2);
        // The chosen field is read from the result before it is handed back, so its key is known
        // for the server lookup.
        QuestionField field = (QuestionField) shadowOf(picker).getResultIntent().getSerializableExtra("demographicItem");
        Screens.returnResult(home, picker);
        // This returns null until the server's user has enumerated demographics under the field's
        // key, so Await.until keeps polling, as it does in Screens.next.
        JSONObject kept = Await.until(() -> {
            JSONObject demographics = api.server().user("650000000000000000000004").optJSONObject("demographics");
            return demographics == null ? null : demographics.optJSONObject("enumerated").optJSONObject(field.getKey());
        });
        assertEquals(chosen, kept.optString("enumValue"));
    }
}
