package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.ChildInfo;
import app.model.ConfigHolder;
import app.model.SessionState;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The member document: what the parser reads into the session, and the request body it writes back. */
@RunWith(RobolectricTestRunner.class)
public class JsonUserParserTest {
    private static final String USER = "{\"_id\":{\"$oid\":\"u1\"},"
            + "\"contact\":{\"email\":\"a@b.c\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phone\":\"555\",\"country\":\"USA\"},"
            + "\"birthDate\":{\"$dt\":\"1990-07-04T04:00:00.000Z\"},"
            + "\"address\":{\"streetAddress\":\"1 Main St\",\"postalCode\":\"12345\"},"
            + "\"status\":{\"agreeToTerms\":true,\"memberPayment\":\"2.5\"},"
            + "\"state\":{\"needsDemographics\":false,\"needsPhoneVerified\":true,\"needsParentalConsent\":false,"
            + "\"needsFacebookConnect\":true},"
            + "\"mobile\":{\"analyticsId\":\"an-1\"},"
            + "\"demographics\":{\"enumerated\":{\"gender\":{\"enumName\":\"gender\",\"enumValue\":\"FEMALE\"}},\"childInfos\":[]},"
            + "\"consent\":{\"alreadyConsentedTo\":[\"emailConsent\"],\"parentEmail\":\"p@b.c\"}}";

    @Test
    public void readsTheMemberAndWritesTheSameContactBack() throws Exception {
        // The config is kept once set, for the whole run: set it from the server's own reference data.
        File meta = new File(System.getProperty("basedir", "."), "stubs/server/data/meta.json");
        ConfigHolder.setConfig(new ConfigTransformer().parse(new String(Files.readAllBytes(meta.toPath()), "UTF-8")));
        SessionState session = new JsonUserParser().parse(USER);
        assertEquals("a@b.c", session.user.email);
        assertEquals("Lee", session.user.lastName);
        assertEquals("12345", session.address.postalCode);
        assertTrue(session.status.agreeToTerms);
        assertTrue(session.notifications.needsPhoneVerified);
        assertFalse(session.notifications.needsDemographics);
        assertFalse(session.notifications.enabled);
        assertTrue(session.notifications.capabilities);
        assertEquals("an-1", session.capabilities.analyticsId);
        assertEquals("FEMALE", session.answers.getAnswer("gender"));
        assertEquals("p@b.c", session.parentEmail);

        JSONObject body = new JSONObject(JsonUserParser.toRequestMap(session));
        SessionState again = new JsonUserParser().parse(body.toString());
        assertEquals("usa", again.user.country);
        assertEquals(session.user.firstName, again.user.firstName);
        assertEquals(session.birthDate, again.birthDate);
        assertEquals("1 Main St", again.address.streetAddress);
        assertEquals("u1", again.id);
    }

    @Test
    public void readsChildrenAndCharityThatTheServerLeavesEmpty() throws Exception {
        JsonUserParser parser = new JsonUserParser();
        assertTrue(parser.parse("{\"demographics\":{\"enumerated\":{}},\"charity\":null}").hasCharity());
        SessionState session = parser.parse("{\"demographics\":{\"enumerated\":{},\"childInfos\":[{\"gender\":\"F\"}]},"
                + "\"charity\":{\"charityId\":null}}");
        assertEquals("F", ((ChildInfo) session.answers.getItems().get(0)).getGender());
        assertNull(session.getCharityId());
        String body = new RestClient.JsonBodySerializer().serialize(JsonUserParser.demographicsMap(new HashMap(), session.answers.getItems()));
        assertTrue(body, body.contains("\"childInfos\":[{\"gender\":\"F\"}]"));
    }
}
