/*
 * A friend-search screen: the typed name goes out as a "users_find" command through mConnector,
 * and the "users_find_result" reply fills a list shown through FriendSeachAdapter. Each result row
 * carries onAddBtnListener, which sends "friend_request" with the row's id and closes the screen.
 * The result handler is registered in onResume and removed in onPause. prevText stops the same
 * query from being sent twice in a row.
 */
package com.pelmelin.loto;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelmelin.FriendSeachAdapter;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;
import com.pelmelin.SeachFriendList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriends extends RstGameActivity {
    ListView lv; // список друзей
    /**
     * Last query sent. A click with identical text returns early until onResume or onPause resets
     * it to null.
     */
    String prevText;
    ArrayList<SeachFriendList> list = new ArrayList();
    FriendSeachAdapter adapter;
    Button btnSeach;
    EditText editText;
    RstGameActivity act;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_friends_act);
        activityCodeName = "searchFriends";
        act = this;

        // The adapter holds this same list instance, so clearing or filling list changes what the
        // adapter shows.
        adapter = new FriendSeachAdapter(this, list);
        lv = (ListView) findViewById(R.id.findFriendList);
        btnSeach = (Button) findViewById(R.id.startSearch);
        btnSeach.setOnClickListener(btnListener);

        editText = (EditText) findViewById(R.id.editTextSeach);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prevText = null;
        // Results are only handled while the screen is in the foreground; onPause unregisters the
        // handler by passing null.
        mConnector.setGUICommandListener("users_find_result", onUsersFindResult);
    }

    @Override
    protected void onPause() {
        super.onPause();
        prevText = null;
        mConnector.setGUICommandListener("users_find_result", null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mConnector.soundManager.play("btn");
            // Empty text sends nothing, but the keyboard below is still hidden.
            if(!editText.getText().toString().isEmpty()) {
                // проверка не старый ли запрос
                if(prevText != null && prevText.compareTo(editText.getText().toString()) == 0)
                    return;
                JSONObject secondObj = new JSONObject();
                try {
                    secondObj.put("name", editText.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Old results are cleared before a new request so they are replaced rather than
                // added to; the list is told, since it shares them.
                list.clear();
                adapter.notifyDataSetChanged();
                mConnector.sendCommand("users_find", secondObj);
                // Stored only after sending, so a failed JSON put still counts as a sent query.
                prevText = editText.getText().toString();
            }
            //скрываем клавиатуру
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    };

    // обработка комманды с результатом поиска друзей для добавления
    JsonCommandListener onUsersFindResult = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject json) {
            // The reply holds a "users" array of objects with id, name and avatar fields.
            JSONArray arr = json.optJSONArray("users");
            for (int i = 0; i < arr.length(); i++) {
                // вытаскиваем данные друга
                int id = 0;
                String name = null;
                String avatar = null;
                try {
                    JSONObject friend = (JSONObject) arr.get(i);
                    id = friend.optInt("id");
                    name = friend.optString("name");
                    avatar = friend.optString("avatar");
                    // Only names longer than 18 characters are shortened, to 15 plus "...". A
                    // 20-character name becomes 18 characters, while 16 to 18 characters stay
                    // whole.
                    if(name.length() > 18) {
                        name = cutName(name, 15);
                    }
                } catch (JSONException err) {
                    Log.d("myLog", "exception " + err);
                }
                // вносим список друзей
                list.add(new SeachFriendList(id, name, avatar, onAddBtnListener));
            }
            // Setting the adapter again makes the list redraw with the rows just appended.
            lv.setAdapter(adapter);
        }
    };

    JsonCommandListener onFriendList = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject json) {
            finish();
        }
    };

    View.OnClickListener onAddBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mConnector.soundManager.play("btn");
            // The friend id is read from the clicked view's tag as an Integer, and a negative id
            // sends nothing.
            int id = (Integer) v.getTag();
            if(id < 0)
                return;

            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mConnector.sendCommand("friend_request", json);
            // The screen closes right after the request is sent, without waiting for a reply.
            act.finish();
        }
    };

    // сокращение имени + добавление "..."
    private String cutName(String text, int max) {
        // Copies the first max characters one at a time, so text must be at least max long; the
        // only caller passes 15 for names over 18.
        char []ar = text.toCharArray();
        String out = "";
        for(int i = 0; i < max; i++)
            out += ar[i];
        out += "...";
        return out;
    }
}
