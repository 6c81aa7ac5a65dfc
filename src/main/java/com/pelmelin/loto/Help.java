/*
 * Shows a help web page in a transparent WebView, chosen by the device language, with a premium
 * page added when the launch extra "about" is "prem".
 */
package com.pelmelin.loto;

import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelmelin.RstGameActivity;

public class Help extends RstGameActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.help );
        activityCodeName = "Help";
        WebView webView;

        Bundle extras = getIntent().getExtras();
        String helpStr = null;
        try {
            // Without extras this throws and is swallowed, so helpStr stays null and the plain
            // help page loads.
            helpStr = extras.getString( "about" );
        } catch ( Exception e ) {}
        Resources res = getResources();
        webView = (WebView) findViewById( R.id.webHelp );
        webView.setBackgroundColor( 0 );
        webView.setLayerType( WebView.LAYER_TYPE_SOFTWARE, null );
        // The base URL comes from the help object, keyed by the device language code, else its
        // English page.
        String lanStr = mConnector.tdc.help.optString( this.getResources().getConfiguration().locale.getLanguage(), mConnector.tdc.help.optString( "en" ) );

        if ( helpStr != null && helpStr.equals( "prem" ) ) {
            webView.loadUrl( lanStr + res.getString( R.string.help_page_premium ) );
        } else {
            webView.loadUrl( lanStr );
        }
    }
}
