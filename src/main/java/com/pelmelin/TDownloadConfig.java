/*
 * Fetches a JSON server list in the background and uses it to pick a game server and connect to
 * it, with saved preferences as the fallback. The constructor fills the help, news and share pages
 * from preferences, shows the connect dialog and starts the task. doInBackground tries the list
 * addresses in order. onPostExecute then either parses the result and calls connection, or
 * restores the last saved host and connects. connection and setUrlsFromData read the parsed data
 * field and write the same SharedPreferences file that the constructor and the fallback path read
 * on the next run.
 */
package com.pelmelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.pelmelin.loto.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask allows one execute per instance, and the constructor already calls it, so creating an
 * object starts the download and each object serves one attempt.
 */
public class TDownloadConfig extends AsyncTask<String, Void, String> {

    /**
     * Parsed server list. It stays null until onPostExecute parses a downloaded body, and
     * connection reads its "user" object.
     */
    public JSONObject data = null;
    JSONObject lastConf;
    public RstGameActivity activity;
    public RstGameServerConnector mConnector;
    public SharedPreferences settings;
    /**
     * Key of the server entry chosen or matched in connection. It is used to look up that server's
     * selector image.
     */
    public String sname = null;
    /**
     * Set true by connection when the list holds more than one server, and false otherwise or
     * after the offline fallback.
     */
    public Boolean serverSelector = false;
    public JSONObject game = null;
    public JSONObject paramsJoinGame = null;
    /**
     * Language key for the selector image: "en" unless the user's language is among the first
     * server's name keys.
     */
    public String lng;
    public JSONObject help;
    public JSONObject share;
    public JSONObject news;
    /**
     * newurl is the preference key under which the raw body is saved. It comes from
     * lastServerCodeName, with "servers" as the default. res holds the last downloaded body.
     */
    String url, newurl, res;
    public Boolean inviteFlag = false;
    public String serverSelectorImageUrl = null;
    /**
     * Tried first. The two addresses below are fallbacks, tried in this order.
     */
    String mainUrl = "https://config.example/servers.json";
    String additionalUrl = "https://mirror1.example/servers.json";
    String additionalUrl2 = "https://mirror2.example/servers.json";

    public TDownloadConfig(RstGameServerConnector con, RstGameActivity act) {
        mConnector = con;
        activity = act;
        // All saved state lives in this one private preferences file: hash, last host and ports,
        // page addresses and the raw config.
        settings = RstGameServerConnector.mCONTEXT.getSharedPreferences("RSTGAME-LOTO-SERVERS", Context.MODE_PRIVATE);

        url = newurl = settings.getString("lastServerCodeName", "servers");

        help = new JSONObject();
        // Each page object maps "en" and "ru" to an address. Values saved by setUrlsFromData win
        // over the built-in string resources, and an exception leaves whatever keys were already
        // put.
        try {
            help.put("en", settings.getString("help_en", activity.getString(R.string.help_page_en)));
            help.put("ru", settings.getString("help_ru", activity.getString(R.string.help_page_ru)));
        } catch (Exception e) {
        }

        news = new JSONObject();
        try {
            news.put("en", settings.getString("news_en", activity.getString(R.string.news_page_en)));
            news.put("ru", settings.getString("news_ru", activity.getString(R.string.news_page_ru)));
        } catch (Exception e) {
        }

        share = new JSONObject();
        try {
            share.put("en", settings.getString("share_en", activity.getString(R.string.main_page_en)));
            share.put("ru", settings.getString("share_ru", activity.getString(R.string.main_page_ru)));
        } catch (Exception e) {
        }

        activity.showDialog(RstGameActivity.IDD_CONNECT_TO_SERVER);
        // Passing all three addresses lets doInBackground fall through to a mirror when an earlier
        // one fails.
        execute(mainUrl, additionalUrl, additionalUrl2);
    }

    @Override
    protected String doInBackground(String... params) {
        // Waiting for each host in turn: a failed one moves on to the next
        for (String url : params) {
            try {
                // The first address that answers with 200 wins, and the rest are not contacted.
                return downloadUrl(url);
            } catch (IOException e) {
            }
        }
        // Null tells onPostExecute to use the saved server.
        return null;
    }

    protected void onPostExecute(String result) {
        int hash, lhash;

        // not null - config downloaded
        if (result != null) {
            res = result;
            // The body's hash shows whether the list changed since the last run; -1 means no hash
            // is saved yet. With the same body as last time the hashes match and connection(true)
            // reuses the saved host. With a different body the hash and body are saved and a
            // weighted random server is drawn.
            hash = res.hashCode();
            lhash = settings.getInt("hashCode", -1);
            try {
                data = new JSONObject(res);
                // Page addresses are refreshed before connecting on both branches.
                setUrlsFromData();

                if (hash == lhash) {
                    connection(true);
                } else {
                    Editor ed = settings.edit();
                    ed.putInt("hashCode", hash);
                    ed.commit();

                    save_json();
                    connection(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // a config that doesn't parse falls back to the stored server, as a failed download does
                onPostExecute(null);
            } catch (Exception e1) {
                // Any other failure, including one thrown by connection, is rethrown as a
                // RuntimeException.
                throw new RuntimeException(e1);
            }
        } else {
            // Null and 0 mean nothing was saved. The built-in host and ports are used only when
            // the host and both ports are all unset.
            mConnector.mHOST = settings.getString("lastHost", null);
            mConnector.mPORT = settings.getInt("lastPort", 0);
            mConnector.mTLSPORT = settings.getInt("lastTlsPort", 0);
            mConnector.mTLS = settings.getBoolean("lastTls", false);

            if (mConnector.mHOST == null && mConnector.mPORT == 0
                    && mConnector.mTLSPORT == 0) {
                mConnector.mHOST = "game.example";
                mConnector.mPORT = 10770;
                mConnector.mTLSPORT = 10870;
            }
            try {
                activity.connect();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // There is no list here, so there is nothing to choose between.
            serverSelector = false;
        }
    }

    /**
     * help, news and share are each handled the same way. If the section has an "android" object,
     * that object replaces the field and its "en"/"ru" values are saved so the next constructor
     * uses them. A section without an "android" object leaves both the field and the preference
     * untouched.
     */
    void setUrlsFromData() {
        Editor ed = settings.edit();
        if (data.has("help")) {
            JSONObject h = data.optJSONObject("help");
            if (h.has("android")) {
                help = h.optJSONObject("android");
                ed.putString("help_en", help.optString("en"));
                ed.putString("help_ru", help.optString("ru"));
            }
        }
        if (data.has("news")) {
            JSONObject h = data.optJSONObject("news");
            if (h.has("android")) {
                news = h.optJSONObject("android");
                ed.putString("news_en", news.optString("en"));
                ed.putString("news_ru", news.optString("ru"));
            }
        }
        if (data.has("share")) {
            JSONObject h = data.optJSONObject("share");
            if (h.has("android")) {
                share = h.optJSONObject("android");
                ed.putString("share_en", share.optString("en"));
                ed.putString("share_ru", share.optString("ru"));
            }
        }
        // One commit covers all three sections.
        ed.commit();
    }

    /**
     * Stores the body under newurl and records that key as lastServerCodeName, so later runs look
     * up the same name.
     */
    void save_json() {
        Editor ed = settings.edit();
        ed.putString(newurl, res);
        ed.putString("lastServerCodeName", newurl);
        ed.commit();
    }

    /**
     * When last is true, the saved host is reused and only its entry name is looked up. When
     * false, a server is drawn at random by weight and saved as the new last server. Both paths
     * then set lng, the selector image and serverSelector.
     */
    public void connection(boolean last) throws Exception {
        JSONObject mServerConfig = data.optJSONObject("user");
        if (last) {
            // last
            mConnector.mHOST = settings.getString("lastHost", null);
            // A matching entry needs both host and port equal. If none matches, sname keeps its
            // previous value.
            mConnector.mPORT = settings.getInt("lastPort", -1);
            mConnector.mTLSPORT = settings.getInt("lastTlsPort", -1);
            mConnector.mTLS = settings.getBoolean("lastTls", false);
            for (int i = 0; i < mServerConfig.length(); i++) {
                if (mConnector.mHOST.equals(mServerConfig.optJSONObject(mServerConfig.names().optString(i)).optString("host"))
                        && mConnector.mPORT == mServerConfig.optJSONObject(mServerConfig.names().optString(i)).optInt("port")) {
                    sname = mServerConfig.names().optString(i);
                    break;
                }
            }
            // This path connects through the connector, while the random path goes through
            // activity.connect().
            mConnector.connect();
        } else {
            // random
            int cnt = mServerConfig.length();
            float[] weights = new float[cnt];
            float total = 0;
            // Builds a running total of weights, so each server owns the slice (weights[i-1],
            // weights[i]]. Entries without "weight" add nothing and get an empty slice.
            for (int i = 0; i < cnt; i++) {
                if (mServerConfig.optJSONObject(mServerConfig.names().optString(i)).has("weight"))
                    total += (float) mServerConfig.optJSONObject(mServerConfig.names().optString(i)).optDouble("weight");
                weights[i] = total;
            }
            // Example: weights 1 and 3 give totals 1 and 4, normalised to 0.25 and 1.0. A draw of
            // 0.6 exceeds 0.25 and falls in (0.25, 1.0], so index 1 is chosen. When the total is
            // 0, nothing is normalised and index 0 stays chosen.
            if (total != 0)
                for (int i = 0; i < cnt; i++) {
                    weights[i] /= total;
                }
            int chosen = 0;
            float randomValue = new Random().nextFloat();

            if (randomValue > weights[0]) {
                for (int i = 1; i < cnt; i++) {
                    if (((randomValue > weights[i - 1]) && (randomValue <= weights[i]))) {
                        chosen = i;
                    }
                }
            }
            sname = mServerConfig.names().optString(chosen);
            lastConf = mServerConfig.optJSONObject(sname);
            mConnector.mHOST = lastConf.optString("host");
            mConnector.mPORT = lastConf.optInt("port");
            mConnector.mTLSPORT = lastConf.optInt("tls_port");
            // tls is read from the top level of the list, not from the server entry.
            mConnector.mTLS = data.optBoolean("tls");
            activity.connect();
            // Saved after connecting, so a later run whose list is unchanged or whose download
            // fails reuses this server.
            Editor ed = settings.edit();
            ed.putString("lastHost", mConnector.mHOST);
            ed.putInt("lastPort", mConnector.mPORT);
            ed.putInt("lastTlsPort", mConnector.mTLSPORT);
            ed.putBoolean("lastTls", mConnector.mTLS);
            ed.commit();
        }
        if (data == null) {
            serverSelector = false;
        } else {
            JSONObject userConfig = data.optJSONObject("user");
            JSONArray userServerNames = userConfig.names();
            lng = "en";
            // Available languages come from the first server's "name" keys. The chosen key then
            // indexes the selected server's image object.
            JSONObject serverNames = userConfig.optJSONObject(userServerNames.optString(0)).optJSONObject("name");
            JSONArray languages = serverNames.names();
            for (int i = 0; i < languages.length(); i++) {
                if (languages.optString(i).equals(mConnector.userLn)) {
                    lng = languages.optString(i);
                    break;
                }
            }
            try {
                // getString throws JSONException when the chosen server has no image for lng, and
                // serverSelectorImageUrl then keeps its old value.
                serverSelectorImageUrl = userConfig.optJSONObject(sname).optJSONObject("image").getString(lng);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // More than one server means the user can be offered a choice.
            if (mServerConfig.length() > 1) {
                serverSelector = true;
            } else {
                serverSelector = false;
            }
        }

    }

    // Given a URL, establishes an HttpUrlConnection and retrieves
    // the web page content as a InputStream, which it returns as
    // a string.
    private String downloadUrl(String myUrl) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(myUrl);
            // setFollowRedirects applies to every HttpURLConnection in the process, while
            // setInstanceFollowRedirects below applies only to this connection.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(50000 /* milliseconds */);
            conn.setConnectTimeout(50000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            // Any status other than 200 becomes an IOException, which doInBackground treats as a
            // failed address before moving on.
            if (response != HttpURLConnection.HTTP_OK)
                throw new IOException("Server returned HTTP Response Code <> 200");
            is = conn.getInputStream();
            int size = conn.getContentLength();
            // -1 means the length is unknown. In that case 5000 is only the builder's starting
            // capacity, not a limit.
            if (size == -1)
                size = 5000;
            // Convert the InputStream into a string
            String contentAsString = readIt(is, size);
            return contentAsString;
        } finally {
            // Closing in finally releases the stream even when reading throws.
            if (is != null) {
                is.close();
            }
        }
    }

    // Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder(len);
        String line = null;
        // readLine drops line breaks, so the lines are joined with no separator, and the hash in
        // onPostExecute is taken over this joined text.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();

        String result = sb.toString();
        return result;
    }

}
