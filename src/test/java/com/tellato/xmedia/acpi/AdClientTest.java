/*
 * Checks the pause-ad lookup against the ads in the data file. The key check must pass and initAPI
 * must run before any ADApi call. The query reply is compared field by field with the first ad in
 * /portal/portal-data.json, and an unknown ad place must return no ad detail.
 */
package com.tellato.xmedia.acpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellato.xmedia.elements.ElementMaterialsInfo;
import com.tellato.xmedia.elements.ReturnADElement;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;

import app.crypto.CryptoKeyChecker;
import testing.StandInServer;

/** V16: the pause ad, set up as MainApplication sets up the ad client and its key. */
public class AdClientTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    @Test
    public void pauseAdDecodesToTheDataFilesAd() throws Exception {
        // The key check is run with a null argument and must pass before the ad client is set up.
        assertTrue(CryptoKeyChecker.hasValidKeys(null));
        ADApiManager.newInstance().initAPI("https://ads.media-portal.example/v1/", "AA:BB:CC:DD:EE:FF", "phone", "",
                "1.0", true, "", "en_US", "100");
        JsonObject ad;
        try (InputStreamReader in = new InputStreamReader(
                getClass().getResourceAsStream("/portal/portal-data.json"), StandardCharsets.UTF_8)) {
            // The expected ad is the first entry of "ads" in the data file, and its place must be
            // "VodPause".
            ad = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("ads").get(0).getAsJsonObject();
        }
        assertEquals("VodPause", ad.get("adsense").getAsString());
        JsonObject material = ad.getAsJsonArray("materials").get(0).getAsJsonObject();

        ReturnADElement reply = new ADApi().queryAdsByAdsense("VodPause");
        assertEquals(0, reply.resultCode);
        assertEquals(ad.get("adId").getAsString(), reply.adDetail.adId);
        ElementMaterialsInfo got = reply.adDetail.materials.get(0);
        // The material URL comes back prefixed with the test server's address, not with the ads
        // host passed to initAPI. The link URL comes back unchanged.
        assertEquals(standIn.url() + material.get("url").getAsString(), got.url);
        assertEquals(material.get("linkUrl").getAsString(), got.linkUrl);

        // A place with no ad gives a reply whose adDetail is null.
        assertNull(new ADApi().queryAdsByAdsense("NoSuchPlace").adDetail);
    }
}
