/*
 * Shows a four-character code pad: key taps append the first character of the button's tag, delete
 * removes the last one, and the code returns as the "pwd" extra either on OK or as soon as the
 * fourth character is entered.
 */
package com.pelmelin.loto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelmelin.RstGameActivity;

public class EnterPassword extends RstGameActivity {

    /**
     * Display cells filled left to right from pwd by updatePwdInput.
     */
    TextView digits[]=new TextView[4];
    String pwd="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_password);

        activityCodeName="settings";

        digits[0] = (TextView) findViewById(R.id.d1);
        digits[1] = (TextView) findViewById(R.id.d2);
        digits[2] = (TextView) findViewById(R.id.d3);
        digits[3] = (TextView) findViewById(R.id.d4);

    }

    public void tapToKey (View view){
        if(view.getId()==R.id.btnDel){
            if(pwd.length()>0){
                pwd=pwd.substring(0,pwd.length()-1);
                updatePwdInput();
            }
        }else if(view.getId()==R.id.btnOK){
            // OK with nothing entered is ignored.
            if(pwd.length()>0){
                returnResult();
            }
        }else{
            // Keys are accepted only while fewer than four characters are entered; typing 1, 2, 3,
            // 4 returns "1234" without pressing OK.
            if (pwd.length()<=3) {
                char v = view.getTag().toString().toCharArray()[0];
                pwd+=v;
                updatePwdInput();
                if(pwd.length()==4){
                    returnResult();
                }
            }
        }
    }

    /**
     * Clears every cell and then fills one per character, so deleting from "123" to "12" leaves
     * the third cell blank.
     */
    protected void updatePwdInput(){
        for(int i=0;i<4;i++){
            digits[i].setText("");
        }
        char[] value=pwd.toCharArray();
        for(int i=0;i<value.length;i++){
            digits[i].setText(String.valueOf(value[i]));

        }
    }

    protected void returnResult(){
        final Intent data = new Intent();
        data.putExtra("pwd",pwd);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The code is reset on every resume, so a partly entered code does not survive leaving the
        // screen.
        pwd="";
        updatePwdInput();
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
