/*
 * Runs the XMedia client against a fresh StandInServer for each test, checking result codes and
 * reply fields. Before each test, initAPI sets up the client, and a token listener records every
 * refreshed token as "token/userid". signUp walks the verification-code flow that register needs.
 * The other tests cover sign in, the menu list, favourites, access-token refresh, logout, and an
 * unreachable server.
 */
package com.tellato.xmedia.acpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementMenuInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import testing.StandInServer;

/** The XMedia client as MainApplication sets it up, against the stand-in server. */
public class BackendClientTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * The token listener appends "token/userid" to this list, so the refresh test can count the
     * refreshes and check what was passed.
     */
    private final List<String> refreshedTokens = new ArrayList<>();

    @Before
    public void initApi() {
        XMediaAPIManager manager = XMediaAPIManager.newInstance();
        manager.initAPI("https://login.media-portal.example/v1/", "device-a", "androidtablet", "", "1.0", "100", "100",
                "SDMC", "fw", "112233445566", true, "", "en_US", "Tablet", "", "0");
        manager.setTokenListener((token, userInfo) -> refreshedTokens.add(token + "/" + userInfo.userid));
    }

    /**
     * Requests a code, checks that a wrong code gives 1021 and the code the server sent gives 0,
     * and only then registers. Sign up depends on this order.
     */
    private ReturnDefaultElement signUp(String account, String password) {
        APIXMediaUser user = new APIXMediaUser();
        assertEquals(0, user.getPhoneOrEmailCode(account, "", 0).resultCode);
        assertEquals(1021, user.checkPhoneOrEmailCode(account, "000000x").resultCode);
        assertEquals(0, user.checkPhoneOrEmailCode(account, standIn.server().sentCode(account)).resultCode);
        return user.register(account, password, "", "", account, "", "", account, null, "");
    }

    /** A6 sign up, A1 sign in: right password gives tokens and the user, wrong ones an error code. */
    @Test
    public void signUpThenSignIn() {
        APIXMediaUser user = new APIXMediaUser();
        // Registering before any code has been checked gives 1022.
        assertEquals(1022, user.register("bold@example.com", "pw12345", "", "", "", "", "", "", null, "").resultCode);
        assertEquals(0, signUp("bold@example.com", "pw12345").resultCode);
        // Once the account exists, asking for a sign-up code again gives 1000.
        assertEquals(1000, user.getPhoneOrEmailCode("bold@example.com", "", 0).resultCode);

        ReturnDefaultElement login = user.login("bold@example.com", "pw12345", false, "", "", "");
        assertEquals(0, login.resultCode);
        assertFalse(login.token.isEmpty());
        assertFalse(login.accessToken.isEmpty());
        assertEquals("bold@example.com", login.userInfo.username);

        // A wrong password gives 1002, and an unknown account gives 1001.
        assertEquals(1002, user.login("bold@example.com", "wrong", false, "", "", "").resultCode);
        assertEquals(1001, user.login("nobody@example.com", "pw12345", false, "", "", "").resultCode);
    }

    /** S3: the home menu is the data file's top menus. */
    @Test
    public void menuListIsTheDataFilesMenus() throws Exception {
        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(
                getClass().getResourceAsStream("/portal/portal-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        ReturnDefaultElement reply = new APIXMediaVod().queryMenuList(0, "en_US", "", true);
        assertEquals(0, reply.resultCode);
        JsonArray menus = data.getAsJsonArray("menus");
        assertEquals(menus.size(), reply.menus.size());
        for (int i = 0; i < menus.size(); i++) {
            JsonObject menu = menus.get(i).getAsJsonObject();
            ElementMenuInfo got = reply.menus.get(i);
            assertEquals(menu.get("menuId").getAsInt(), got.menuId);
            assertEquals(menu.get("menuName").getAsString(), got.menuName);
            // A menu with no "childMenus" key is expected to come back with an empty child list,
            // not a null one.
            assertEquals(menu.has("childMenus") ? menu.getAsJsonArray("childMenus").size() : 0, got.childMenus.size());
        }
    }

    /** V5, V24: a favourite added by guid is listed, and gone once removed. */
    @Test
    public void favouriteAddedIsListedAndRemoved() {
        signUp("tuya@example.com", "pw12345");
        assertEquals(0, new APIXMediaUser().login("tuya@example.com", "pw12345", false, "", "", "").resultCode);
        APIXMediaRecord record = new APIXMediaRecord();
        // The favourite is added by guid "g-m1" but listed under contentId "m1". It is then
        // removed by contentId, using action 0 where adding used 1.
        assertEquals(0, record.actionFavorites("vod", "g-m1", 1).resultCode);
        ReturnDefaultElement listed = record.getFavorites("vod", 0, 150);
        assertEquals(1, listed.contents.size());
        ElementContentInfo item = listed.contents.get(0);
        assertEquals("m1", item.contentId);
        assertTrue(new APIXMediaVod().queryContentDetailInfo("m1").contentInfo.isFavorites);

        assertEquals(0, record.actionFavorites("vod", "m1", 0).resultCode);
        assertTrue(record.getFavorites("vod", 0, 150).contents.isEmpty());
        // Adding content that does not exist gives 1, not 0.
        assertEquals(1, record.actionFavorites("vod", "no-such-content", 1).resultCode);
    }

    /** S1: an access token that ran out is refreshed once, the listener told, and the call repeated. */
    @Test
    public void expiredAccessTokenIsRefreshedForTheListener() {
        signUp("sod@example.com", "pw12345");
        ReturnDefaultElement login = new APIXMediaUser().login("sod@example.com", "pw12345", false, "", "", "");
        // After this, the next call runs into an expired access token, which the client must
        // refresh before repeating the call.
        standIn.server().expireAccessTokens();

        ReturnDefaultElement devices = new APIXMediaDevice().getLoginDevices();
        assertEquals(0, devices.resultCode);
        assertEquals("device-a", devices.devices.get(0).terminalId);
        // The listener fires exactly once, with the token the login returned and the user's id.
        assertEquals(1, refreshedTokens.size());
        assertEquals(login.token + "/" + login.userInfo.userid, refreshedTokens.get(0));

        new APIXMediaUser().logout();
        // After logout the same call gives 1009, the same device query that succeeded before.
        assertEquals(1009, new APIXMediaDevice().getLoginDevices().resultCode);
    }

    /** A call to a server that is not there gives resultCode -1. */
    @Test
    public void unreachableServerGivesMinusOne() {
        String gone = standIn.url();
        standIn.stop();
        // Stops the server and points the client at its old address through this system property,
        // so the call reaches a port where nothing listens.
        System.setProperty("ralvivo.api.url", gone + "/v1/");
        try {
            assertEquals(-1, new APIXMediaBase().queryConfig().resultCode);
        } finally {
            // Clears the property so that other tests use the normal API URL.
            System.clearProperty("ralvivo.api.url");
        }
    }
}
