/*
 * Exercises what the screens rely on below the UI: RequestEncoder's encrypted request form, the
 * DatabaseAccess store of sent numbers behind the suggestions, and CountryLoader reading a reply
 * from the stub server. A request is an outer map of action and token, plus an inner parameter map
 * serialised to JSON, encrypted to a hex string. The loader test signs in through MainActivity
 * first, because only then does the server know a token that makes the countries request valid.
 */
package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lorrania.api.HttpRequest;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.loader.CountryLoader;
import com.lorrania.model.Country;
import com.lorrania.model.Transaction;
import com.lorrania.util.RequestEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The rules the screens rest on: the request form, the suggestion store, the loaders. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest extends AppTestBase {

    /**
     * The inner map is nested as a JSON string under the parameter key, so a receiver parses
     * twice: once for the outer object, once for the parameters.
     */
    private static String request(String action, String token, Map<String, String> inner) {
        Map<String, String> outer = new HashMap<String, String>();
        outer.put(CryptoLib.getAction(), action);
        outer.put(CryptoLib.getToken(), token);
        outer.put(CryptoLib.getParameter(), RequestEncoder.toJson(inner));
        return RequestEncoder.encryptMap(outer);
    }

    @Test
    public void encryptedRequestDecryptsToWhatItWasGiven() throws Exception {
        Map<String, String> inner = new HashMap<String, String>();
        inner.put("number", "01711000000");
        inner.put("amount", "50");
        String hex = request("flexiload", "tok-1", inner);
        // 32 lowercase hex digits make 16 bytes, so the output must be a whole number of 16-byte
        // blocks with nothing between them.
        assertTrue(hex.matches("([0-9a-f]{32})+"));

        JSONObject outer = new JSONObject(RequestEncoder.decryptString(hex));
        assertEquals("flexiload", outer.getString(CryptoLib.getAction()));
        assertEquals("tok-1", outer.getString(CryptoLib.getToken()));
        // The parameter value comes back as a string rather than a nested object, hence the second
        // JSONObject.
        JSONObject params = new JSONObject(outer.getString(CryptoLib.getParameter()));
        assertEquals("01711000000", params.getString("number"));
        assertEquals("50", params.getString("amount"));

        // a text of exactly one block still decrypts to itself; an empty one is not sent
        assertEquals("0123456789abcdef", RequestEncoder.decryptString(RequestEncoder.encryptString("0123456789abcdef")));
        assertNull(RequestEncoder.encryptString(""));
    }

    @Test
    public void suggestionsKeepOneRowPerNumberAndMatchByPrefix() {
        DatabaseAccess db = new DatabaseAccess(app);
        db.open();
        // Two amounts for one number: the first pass inserts and the second finds the row and
        // updates it, so the search below finds 1 row rather than 2.
        for (String amount : new String[] {"20", "30"}) {
            Transaction t = new Transaction();
            t.setNumber("01711000000");
            t.setAmount(Double.parseDouble(amount));
            t.setType(1);
            t.setService("flexiload");
            // as the recharge screens store a sent number
            if (db.hasRequest(t.getNumber())) {
                db.updateRequest(t);
            } else {
                db.insertRequest(t);
            }
        }
        Cursor found = db.searchRequests("0171");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        // Column index 1 of the searchRequests cursor holds the number.
        assertEquals("01711000000", found.getString(1));
        found.close();
        assertEquals(0, db.searchRequests("0181").getCount());
        assertFalse(db.hasRequest("01811000000"));
        db.close();
    }

    /**
     * This request has no parameter key, and the encrypted outer map goes as a single field under
     * the default action name. loadInBackground runs on the test thread, so its list is ready when
     * it returns.
     */
    private ArrayList<Country> loadCountries(String url, String token) {
        Map<String, String> outer = new HashMap<String, String>();
        outer.put(CryptoLib.getAction(), "countries");
        outer.put(CryptoLib.getToken(), token);
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(CryptoLib.getMethod());
        request.addParam(CryptoLib.getDefaultAction(), RequestEncoder.encryptMap(outer));
        return new CountryLoader(app, request).loadInBackground();
    }

    @Test
    public void loaderTurnsValidReplyIntoModelsAndAnythingElseIntoNoRows() throws Exception {
        String api = server.url() + "/" + CryptoLib.getController();
        // An unknown token and a port with nothing listening both give an empty list rather than
        // an exception.
        assertEquals(0, loadCountries(api, "not-a-token").size());
        assertEquals(0, loadCountries("http://127.0.0.1:1/" + CryptoLib.getController(), "x").size());

        saveDomain();
        MainActivity signIn = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        type(signIn, R.id.etUserId, server.userId());
        type(signIn, R.id.etPassword, server.password());
        click(signIn, R.id.btnSignIn);
        next(signIn, PhoneVarificationActivity.class);
        // The token issued by the sign-in above; reaching PhoneVarificationActivity shows that
        // sign-in completed.
        ArrayList<Country> countries = loadCountries(api, server.lastToken());
        assertFalse(countries.isEmpty());
        assertFalse(countries.get(0).getName().isEmpty());
    }
}
