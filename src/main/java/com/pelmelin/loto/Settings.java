/*
 * Runs the profile screen where the player sets a display name, avatar and language, and where a
 * first-time player without a user token registers through Google sign-in. isFirst, fixed in
 * onCreate from the connector's missing token, switches both the layout and the set of server
 * listeners that onResume attaches and onPause removes. saveSettings either sends a registration
 * request or re-authorizes and uploads the avatar, then waits with a processing dialog for a
 * server reply that calls goToMain. An avatar comes from the camera or gallery activity and is
 * cropped in onActivityResult to a 200x200 square kept in photo, which uploadAvatar encodes and
 * sends. Shared state lives in the connector: userName, userToken, errorCache and the connection
 * itself.
 */
package com.pelmelin.loto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmelin.ConnectionListener;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;
import com.pelmelin.TDownloadConfig;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * configuration activity class
 * */
public class Settings extends RstGameActivity {
    private static final int PERMISSIONS_REQUEST_STORAGE_AVATAR = 201;
    /**
     * One request code serves both the camera and the gallery screens, so onActivityResult handles
     * their results the same way.
     */
    private static final int GET_AVATAR_CODE = 101;
    private static final int CROP_IMAGE_CODE = 102;
    /* RadioButtons и AlertDialog */
    private Integer langId;
    private String lang;
    private Locale locale;
    private int result;
    Dialog dlg;
    /**
     * Preference key for the chosen language index, where 0 and 1 are positions in entriesLang.
     */
    final String KEY_RADIOBUTTON_INDEX = "SAVED_LANGUAGE_INDEX";

    /**
     * Name of the preference file read and written by saveLanguage, loadLanguage and
     * disableSetToken.
     */
    public static final String APP_PREFERENCES = "RSTGAME";
    /**
     * Labels for the language dialog. The stored value is the picked index, and onCreateDialog's
     * default assumes English is at index 1.
     */
    private final CharSequence[] entriesLang = {"Русский", "English"};
    private final String[] entryValuesLang = {"ru", "en"};
    /**
     * True when the connector had no user token as this activity was created. Tokens assigned
     * later do not change it.
     */
    private boolean isFirst;
    ImageView userAvatar;
    EditText inputName;
    Button saveChanges, changeLanguage, cont, copyIdBtn, accListBtn;
    TextView yourIdLabel, yourIdContent;
    ImageView pickImageTitle;
    /**
     * Set only after onActivityResult has built a new photo. It decides whether an upload follows
     * and whether a user_update reply may close the screen.
     */
    private boolean avatarIsChanged = false;
    private boolean nameIsChanged = false;
    File sdImageMainDirectory;
    private Uri outputCropFileUri;
    private Uri outputFileUri;
    private Uri selectedImageUri;
    /**
     * Random token sent in the registration request and adopted as the user token once
     * registration succeeds.
     */
    String userTokenByRegister;
    /**
     * Google id token taken from the need-registration reply and echoed back in the registration
     * request.
     */
    String idToken;
    /**
     * The 200x200 square avatar built in onActivityResult and sent by uploadAvatar.
     */
    Bitmap photo;
    PendingIntent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        activityCodeName = "Settings";
        // Evaluated once, so the screen stays in first-run mode until it finishes, even after
        // authorization sets a token.
        isFirst = (mConnector.userToken == null);
        userAvatar = findViewById(R.id.userAvatar);
        inputName = findViewById(R.id.inputName);
        saveChanges = findViewById(R.id.saveSettings);
        changeLanguage = findViewById(R.id.changeLanguageBtn);
        cont = findViewById(R.id.cont);
        yourIdLabel = findViewById(R.id.yourIdLabel);
        yourIdContent = findViewById(R.id.yourIdContent);
        copyIdBtn = findViewById(R.id.copyIdBtn);
        accListBtn = findViewById(R.id.accListBtn);
        pickImageTitle = findViewById(R.id.pickImageTitle);
    }

    /**
     * Click method on button saveSettings
     * View basic activity view
     * */
    public void saveSettings(View v) {
        mConnector.soundManager.play("btn");
        // Only an exactly empty name is refused. A name made only of spaces passes.
        if (inputName.getText().toString().equals("")) {
            showToast(R.string.empty_name);
        } else {
            // Compared with the connector's current name. If neither name nor avatar changed, the
            // screen just closes.
            nameIsChanged = !inputName.getText().toString().equals(mConnector.userName);

            if (!nameIsChanged && !avatarIsChanged) {
                goToMain();
            } else {
                // The processing dialog stays up until an "avatar" or "user_update" reply arrives,
                // uploadAvatar finds no photo, or errorHandling reports a non-auth error.
                showDialog(IDD_PROCESSING);

                // First run: remember the typed name and send a registration request instead of
                // authorizing.
                if (isFirst) {
                    mConnector.userName = inputName.getText().toString();
                    mConnector.isAuthorized = false;

                    // The version string is built up step by step. For example, versionName "1.4"
                    // gives "app.android.1.4", and then ".(build <formatted time>)" is appended.
                    String appVersion = "app.android";

                    try {
                        if (mConnector.mCONTEXT != null) {
                            PackageInfo pInfo = mConnector.mCONTEXT
                                    .getPackageManager()
                                    .getPackageInfo(mConnector.mCONTEXT.getPackageName(), 0);

                            appVersion += "." + pInfo.versionName;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (mConnector.mCONTEXT != null) {
                        try {
                            ApplicationInfo ai = mConnector.mCONTEXT
                                    .getPackageManager()
                                    .getApplicationInfo(mConnector.mCONTEXT.getPackageName(), 0);

                            // Uses the modification time of the classes.dex entry inside the
                            // installed package as a build stamp. Any exception, including a
                            // missing entry, leaves the version without that suffix.
                            ZipFile zf = new ZipFile(ai.sourceDir);
                            ZipEntry ze = zf.getEntry("classes.dex");
                            long time = ze.getTime();
                            String s = DateFormat.getInstance().
                                    format(new java.util.Date(time));

                            appVersion += ".(build " + s + ")";
                            zf.close();
                        } catch (Exception ignored) {}
                    }

                    try {
                        // A new UUID is created on each attempt and kept in a field so that
                        // onRegisterSuccessListener can adopt it.
                        userTokenByRegister = UUID.randomUUID().toString();

                        JSONObject regReq = new JSONObject();
                        regReq.put("id_token", idToken);
                        regReq.put("name", mConnector.userName);
                        regReq.put("token", userTokenByRegister);
                        regReq.put("version", appVersion);
                        regReq.put("ln", mConnector.userLn);
                        // gavatar is true only when no avatar was picked on this screen.
                        regReq.put("gavatar", !avatarIsChanged);

                        // The device token is added only when the connector has one.
                        if (mConnector.deviceToken != null) {
                            regReq.put("device_token", mConnector.deviceToken);
                        }

                        mConnector.sendCommand("loto_google_register", regReq);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Existing user: a new name is applied by re-authorizing with the updated
                    // userName, and an avatar is uploaded separately.
                    if (nameIsChanged) {
                        mConnector.userName = inputName.getText().toString();
                        mConnector.authorization();
                    }

                    if (avatarIsChanged) {
                        uploadAvatar();
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First-run layout shows only the continue button. The id, copy and account-list controls
        // stay hidden.
        if (isFirst) {
            saveChanges.setVisibility(View.GONE);
            changeLanguage.setVisibility(View.GONE);
            yourIdLabel.setVisibility(View.GONE);
            yourIdContent.setVisibility(View.GONE);
            copyIdBtn.setVisibility(View.GONE);
            accListBtn.setVisibility(View.GONE);
            cont.setVisibility(View.VISIBLE);
        } else {
            saveChanges.setVisibility(View.VISIBLE);
            changeLanguage.setVisibility(View.VISIBLE);
            yourIdLabel.setVisibility(View.VISIBLE);
            yourIdContent.setVisibility(View.VISIBLE);
            cont.setVisibility(View.GONE);
            // The name is filled only when the field is empty, so text typed before a pause
            // survives the resume.
            if (inputName.getText().toString().equals("")) {
                inputName.setText(mConnector.userName);
            }

            // The server avatar is shown unless a new one was picked in this session. The literal
            // string "null" counts as no avatar.
            if (mConnector.userAvatar != null && !avatarIsChanged && !mConnector.userAvatar.equals("null")) {
                imageLoader.displayImage(mConnector.userAvatar, userAvatar);
            }

            yourIdContent.setText(mConnector.rid);
        }

        // The storage check only warns with a toast and does not stop the screen.
        final String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            showToast(R.string.error_external_storage_unvailable);
        }

        // Listeners are attached here and cleared in onPause, so server replies are handled only
        // while this screen is in the foreground.
        mConnector.setGUICommandListener("error", onErrorListener);

        mConnector.setGUICommandListener("avatar", new JsonCommandListener() {
            @Override
            public void onCommand(String command, JSONObject params) {
                hideDialog(IDD_PROCESSING);
                goToMain();
            }
        });

        // When an avatar is also being uploaded, this reply is ignored and the "avatar" reply
        // closes the screen instead.
        mConnector.setGUICommandListener("user_update", new JsonCommandListener() {
            @Override
            public void onCommand(String command, JSONObject params) {
                Log.d("RSTGAME", "avatarIsChanged: " + avatarIsChanged);
                if (!avatarIsChanged) {
                    hideDialog(IDD_PROCESSING);
                    goToMain();
                }
            }
        });

        mConnector.setGUICommandListener("set_loto_token_success", onSetLotoTokenSuccessListener);
        mConnector.setGUICommandListener("loto_google_register_success", onRegisterSuccessListener);
        mConnector.setGUICommandListener("users_by_tokens", onUsersByTokens);
        mConnector.setGUICommandListener("loto_google_need_registration", onNeedRegistrationListener);

        // These listeners are used only in first-run mode. After authorization, disableSetToken
        // runs and a picked avatar is uploaded.
        if (isFirst) {
            mConnector.setGUICommandListener("authorized", new JsonCommandListener() {
                @Override
                public void onCommand(String command, JSONObject params) {
                    disableSetToken();
                    Log.d("RSTGAME", "avatarIsChanged: " + avatarIsChanged);
                    if (avatarIsChanged) {
                        uploadAvatar();
                    }
                }
            });

            // On connect, the base class's startIdTokenGetting is started, and its result is
            // delivered to onIdToken.
            mConnector.setGUIConnectionListener(new ConnectionListener() {
                @Override
                public void onFingerprintMismatch() {
                    Toast.makeText(mConnector.mCONTEXT,
                            getResources().getString(R.string.certificate_mismatch),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDisconnected() {}

                @Override
                public void onConnected() {
                    startIdTokenGetting();
                }
            });
        }

        if (!mConnector.isConnected()) {
            mConnector.tdc = new TDownloadConfig(mConnector, this);
        }
    }

    /* Error command listener */
    JsonCommandListener onErrorListener = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject params) {
            mConnector.errorCache = params;
            errorHandling();
        }
    };

    /**
     * Reply to the loto_set_token request sent from onIdToken for an existing user.
     */
    JsonCommandListener onSetLotoTokenSuccessListener = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject params) {
            showToast(R.string.google_connect_is_done);
            disableSetToken();
        }
    };

    JsonCommandListener onSetTokenListener = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject params) {
            // The token from the reply becomes the user token and triggers authorization. A reply
            // without a token shows a generic error.
            String token = params.optString("token", null);

            if (token != null) {
                mConnector.userToken = token;
                mConnector.authorization();
            } else {
                showToast(R.string.error_system);
            }
        }
    };

    JsonCommandListener onUsersByTokens = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject params) {
            // Expects the reply to carry a "users" object. Keys are visited in JSONObject
            // iteration order.
            JSONObject users = params.optJSONObject("users");
            Iterator<String> keys = users.keys();
            // An entry carrying "dtdel" hands the whole map to AccList, closes this screen and ends
            // the loop. The first entry without it is adopted as the user token and ends the loop.
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    if(((JSONObject)users.get(key)).has("dtdel")) {
                        mConnector.accCache = users;
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), AccList.class);
                        startActivity(intent);
                        finish();
                        break;
                    } else {
                        mConnector.userToken = key;
                        mConnector.authorization();
                        break;
                    }
                } catch (JSONException e) {
                    Log.d("myLog", "exception " + e);
                }
            }
        }
    };

    /**
     * Registration succeeded, so the UUID sent in the request becomes the user token and
     * authorization starts.
     */
    JsonCommandListener onRegisterSuccessListener = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject params) {
            mConnector.userToken = userTokenByRegister;
            mConnector.authorization();
        }
    };

    JsonCommandListener onNeedRegistrationListener = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject params) {
            // The server asks for registration. It supplies the Google name, picture and id token
            // used to prefill the form.
            String name = params.optString("name", null);
            String picture = params.optString("picture", null);
            idToken = params.optString("id_token", null);

            if (inputName.getText().toString().equals("")) {
                inputName.setText(name);
            }

            // The picture is only displayed and is not stored in photo. avatarIsChanged therefore
            // stays false, and registration sends gavatar true.
            if (picture != null && !picture.equals("null") && !picture.equals("")) {
                imageLoader.displayImage(picture, userAvatar);
                Log.d("RSTGAME", "userAvatar: " + userAvatar);
            }

            // Both dialogs are closed so the user can edit the name and submit it.
            hideDialog(IDD_PROCESSING);
            hideDialog(IDD_CONNECT_TO_SERVER);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The authorized and connection listeners were attached only in first-run mode, so they
        // are detached only then.
        if (isFirst) {
            mConnector.setGUIConnectionListener(null);
            mConnector.setGUICommandListener("authorized", null);
        }
        mConnector.setGUICommandListener("error", null);
        mConnector.setGUICommandListener("avatar", null);
        mConnector.setGUICommandListener("user_update", null);
        mConnector.setGUICommandListener("set_loto_token_success", null);
        mConnector.setGUICommandListener("loto_google_register_success", null);
        mConnector.setGUICommandListener("users_by_tokens", null);
        mConnector.setGUICommandListener("loto_google_need_registration", null);
    }

    public void changeLanguage(View v) {
        showDialog(IDD_CHANGE_LANGUAGE);
    }

    /**
     * First run goes on to MainActivity. Otherwise the screen just finishes and returns to the
     * screen that opened it.
     */
    protected void goToMain() {
        if (isFirst) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    public void pickImage(View v) {
        mConnector.soundManager.play("btn");
        selectSource();
    }

    /**
     * Choose library or camera for avatar
     * */

    void selectSource() {
        // Builds a chooser with two labeled rows. Clicking a row opens the camera or gallery
        // screen and dismisses the dialog.
        final String[] items = {
                getResources().getString(R.string.camera),
                getResources().getString(R.string.gallery)
        };
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final View custom = getLayoutInflater().inflate(R.layout.custom, (ViewGroup) findViewById(R.id.settings_layout_root), false);
        adb.setView(custom);
        adb.setTitle(getResources().getText(R.string.select_source));
        final ListView modeList = custom.findViewById(R.id.listView1);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        modeList.setAdapter(modeAdapter);
        dlg = adb.create();
        modeList.setOnItemClickListener((parent, view, position, id) -> {
            // The choice is found by comparing the row text with the labels, so it depends on the
            // two strings being different.
            String selectedItem = ((TextView) view).getText().toString();
            if (selectedItem.equals(items[0])) {
                selectAvatarFromCamera();
            } else if (selectedItem.equals(items[1])) {
                selectAvatarFromGallery();
            }
            dlg.dismiss();
        });
        dlg.show();
    }

    /**
     * Choose avatar from library
     * */
    void selectAvatarFromGallery() {
        // The result must carry "URI" and "PATH" extras, which onActivityResult reads.
        Intent intent = new Intent(this, ImagesActivity.class);
        startActivityForResult(intent, GET_AVATAR_CODE);
    }

    /**
     * Choose avatar from camera
     * */
    void selectAvatarFromCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, GET_AVATAR_CODE);
    }

    /**
     * Without a photo, the screen closes at once. Otherwise the base64 image is sent, and the
     * screen waits for the "avatar" reply.
     */
    protected void uploadAvatar() {
        if(this.photo != null) {
            String image = encodeTobase64(this.photo);
            JSONObject json = new JSONObject();
            try {
                json.put("image", image);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mConnector.sendCommand("upload_avatar", json);
        } else {
            hideDialog(IDD_PROCESSING);
            goToMain();
        }
    }

    /**
     * Center crop to a square. For example, 800x600 gives a side of 600, cropW 100 and cropH 0, so
     * the crop starts at (100,0). With 801x600, cropW is 201/2 = 100, so the extra column falls on
     * the right.
     */
    Bitmap takeSquare(Bitmap inputBitmap) {
        int w = inputBitmap.getWidth();
        int h = inputBitmap.getHeight();
        int newWidth = Math.min(w, h);
        int newHeight = newWidth;
        int cropW = (w - newWidth);
        int cropH = (h - newHeight);

        cropW /= 2;
        cropH /= 2;
        return Bitmap.createBitmap(inputBitmap, cropW, cropH, newWidth, newHeight);
    }

    /**
     * Getting avatar in options, and scale
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == GET_AVATAR_CODE) {
                try {

                    Matrix matrix = new Matrix();
                    Uri source = data.getParcelableExtra("URI");
                    String path = data.getStringExtra("PATH");
                    // The EXIF rotation in degrees is taken from the file path. A non-zero value
                    // rotates the full bitmap before cropping.
                    int exifOrientation = getExifOrientation(path);
                    InputStream picked = getContentResolver().openInputStream(source);
                    Bitmap bitmapImage = BitmapFactory.decodeStream(picked);
                    picked.close();
                    if (exifOrientation != 0) {
                        matrix.postRotate(exifOrientation);
                        bitmapImage = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(), matrix, true);
                    }
                    // Square first and then scale, so the 200x200 result is not distorted.
                    Bitmap decodedBitmap = Bitmap.createScaledBitmap(takeSquare(bitmapImage), 200, 200, true);
                    this.photo = decodedBitmap;
                    if (this.photo != null) {
                        userAvatar.setImageBitmap(this.photo);
                        avatarIsChanged = true;
                        if (selectedImageUri != null) {
                            File file = new File(selectedImageUri.getPath());

                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are cached in the base class's map. The base class gets first chance to build an
        // id, and this switch handles only the language chooser.
        if (dialogs.containsKey(id)) {
            return dialogs.get(id);
        }
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null) {
            return dialog;
        }

        switch (id) {
            case IDD_CHANGE_LANGUAGE:
                lang = getResources().getConfiguration().locale.getLanguage();
                AlertDialog.Builder bldrLang = new AlertDialog.Builder(this);
                bldrLang.setTitle(R.string.select_language);
                // The default index comes from the current locale: "en" gives 1 and anything else
                // gives 0. A stored preference overrides it.
                langId = loadLanguage(KEY_RADIOBUTTON_INDEX, lang.equals("en") ? 1 : 0);
                bldrLang.setSingleChoiceItems(entriesLang, langId,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int item) {
                            // Picking the current language does nothing. A different one is saved
                            // with the asynchronous apply(), and the process exits 200 ms later.
                            if (item != langId) {
                                saveLanguage(KEY_RADIOBUTTON_INDEX, item);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        System.exit(1);
                                    }
                                }, 200L);
                            }
                        }
                    }
                );
                AlertDialog alert = bldrLang.create();
                dialogs.put(id, alert);
                return alert;

            default:
                return null;
        }
    }
    /* Методы для сохранения и чтения настроек языка */
    private void saveLanguage(String Key, int lang) {
        // Persists the language index asynchronously with apply().
        SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(Key, lang);
        ed.apply();
    }
    private int loadLanguage(String Key, int Value) {
        // Returns the given default when nothing is stored under the key yet.
        SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return sPref.getInt(Key, Value);
    }
    public void copyId(View v) {
        // Puts the connector's rid on the clipboard as plain text and confirms with a toast.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("com.loto.pelmelin.userrid", mConnector.rid);
        clipboard.setPrimaryClip(clip);
        showToast(R.string.id_is_copied);
    }

    public void accList(View v) {
        // Opens the account list without closing this screen.
        mConnector.soundManager.play("btn");
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), AccList.class);
        startActivity(intent);
    }

    public void errorHandling() {
        // code and hint start empty, so a payload without "code" falls through to the generic
        // error branch.
        String code = new String();
        String hint = new String();

        if (mConnector.errorCache != null) {
            try {
                code = mConnector.errorCache.getString("code");
                if (mConnector.errorCache.has("hint")) {
                    hint = mConnector.errorCache.getString("hint");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A loto_google_auth error triggers a fresh id token request, whose result returns
            // through onIdToken. Any other code closes the processing dialog and shows a generic
            // error.
            if (code.equals("loto_google_auth")) {
                getIdToken();
            } else {
                hideDialog(IDD_PROCESSING);
                showToast(R.string.error_system);
            }
            // Cleared after handling, so a repeated call does nothing until a new error arrives.
            mConnector.errorCache = null;
        }
    }

    @Override
    public void onIdToken(String idToken) {
        Log.d("RSTGAME", "idToken:" + idToken);

        // First run sends the id token as a Google login. An existing user sends it as
        // loto_set_token to link Google to the current account.
        if (isFirst) {
            JSONObject regReq = new JSONObject();

            try {
                regReq.put("id_token", idToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mConnector.sendCommand("loto_google_auth", regReq);
        } else {
            JSONObject regReq = new JSONObject();

            try {
                regReq.put("id_token", idToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mConnector.sendCommand("loto_set_token", regReq);
        }
    }

    public void disableSetToken() {
        Log.d("RSTGAME", "disableSetToken");
        // Stores 4 under googleAuthCnt through the connector's context, with a synchronous
        // commit(). It is called after linking succeeds and after first-run authorization.
        SharedPreferences sPref = mConnector.mCONTEXT.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("googleAuthCnt", 4);
        ed.commit();
    }

    public void onSignInResultFalse() {
        // A failed sign-in closes the server connection and leaves this screen.
        Log.d("RSTGAME", "isSuccess is False");
        mConnector.close();
        finish();
    }
}
