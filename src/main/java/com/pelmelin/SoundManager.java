/*
 * Plays short sound effects by code name. The constructor loads each listed raw resource into a
 * SoundPool and stores the returned sound id in a JSON object keyed by name. play looks the id up
 * and plays it unless setSoundState has switched sound off. Resource ids are found by reflection
 * on R.raw, so each code name must match a raw resource name.
 */
package com.pelmelin;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pelmelin.loto.R;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

// менеджер воспроизведения звуков
public class SoundManager
{
    private SoundPool soundPool;
    private JSONObject soundContainer = new JSONObject();
    private boolean isSoundOn = true; // по умолчанию, звуки включены
    private String[] soundsCodeName =
            {
                    "barrel", "btn", "coins_clang", "flat", "los", "new_msg", "tap_to_digit", "win"
            };

    // инициализируем пул звуков
    public SoundManager(Context context)
    {
        // At most two sounds play at once, on the music stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < soundsCodeName.length; i++)
        {
            try
            {
                soundContainer.put(soundsCodeName[i], soundPool.load(context, getRawByString(soundsCodeName[i]), 1));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    // воспроизведение (парамерт : кодовое имя звука)
    public void play(String codeName)
    {
        if (isSoundOn)
        {
            // Plays at full volume on both channels, with priority 1, no loop and normal rate.
            // optInt yields 0 for a name that was never loaded.
            soundPool.play(soundContainer.optInt(codeName), 1, 1, 1, 0, 1);
        }
    }

    // состояние озвучки
    public void setSoundState(boolean state)
    {
        isSoundOn = state;
    }

    // получение идентификатора аудиоресурса из R.raw по его имени
    protected int getRawByString(String audioName)
    {
        int audioResourceId = 0;
        Field field = null;

        try
        {
            field = R.raw.class.getDeclaredField(audioName);
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }

        try
        {
            // The field is static, so the object passed to getInt is ignored.
            audioResourceId = field.getInt(this);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        return audioResourceId;
    }

}
