/*
 * Turns an authentication response JSON into a list of accounts sorted by name, each holding a
 * display name, a server name and an app identifier. The app identifier is taken from the
 * per-variant map when it lists a variant the device supports, and otherwise from a fallback
 * field. toString returns the name, so the objects can back a list adapter directly.
 */
package fi.selbenix.maggio.library.preview.model;

import android.content.Context;

import fi.selbenix.maggio.reader.model.VariantConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account information extracted from the Author JSON response.
 */
public class Account implements Comparable<Account> {

    public String name;
    public String server;
    public String richieAppId;

    public static List<Account> accountsFrom(String json, Context context) throws JSONException {
        return accountsFrom(new JSONObject(json), context);
    }

    /**
     * Walks the supported variants in priority order. A mapped value that is the literal string
     * "null" counts as no match and falls back to richie_app_id_retina, which must exist or a
     * JSONException is thrown.
     */
    private static String getRichieAppIdentifier(JSONObject json, Context context) throws JSONException {
        String richieId = null;

        if (json.has("richie_app_ids")) {
            JSONObject appsJSON = json.getJSONObject("richie_app_ids");
            List<String> supportedVariants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context);

            // the first supported variant present in the JSON wins.
            for (String supportedVariant : supportedVariants) {
                if (appsJSON.has(supportedVariant)) {
                    richieId = appsJSON.getString(supportedVariant);
                    break;
                }
            }
        }

        if (richieId != null && !richieId.equals("null")) {
            return richieId;
        }

        return json.getString("richie_app_id_retina");
    }

    /**
     * A missing name or server_name in any entry throws, so one bad entry fails the whole list.
     */
    public static List<Account> accountsFrom(JSONObject json, Context context) throws JSONException {

        JSONArray accounts = json.getJSONArray("accounts");
        List<Account> accountList = new ArrayList<>(accounts.length());

        for (int i = 0; i < accounts.length(); i++) {
            Account account = new Account();
            JSONObject accountJSON = accounts.getJSONObject(i);
            account.name = accountJSON.getString("name");
            account.server = accountJSON.getString("server_name");
            account.richieAppId = getRichieAppIdentifier(accountJSON, context);
            accountList.add(account);
        }

        Collections.sort(accountList);

        return accountList;
    }

    // make data classes sortable.
    @Override
    public int compareTo(Account another) {
        // Lowercasing first means "alpha" sorts before "Beta", whereas a plain compareTo would put
        // "Beta" first because uppercase letters have lower codes.
        return this.name.toLowerCase(Locale.US).compareTo(another.name.toLowerCase(Locale.US));
    }

    // used by the UI controls.
    @Override
    public String toString() {
        return name;
    }

}
