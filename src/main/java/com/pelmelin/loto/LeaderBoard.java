/*
 * Shows a leaderboard with three rankings that the user switches between with three toggle buttons
 * acting as one radio group. On each resume it asks the server for the board, and the listener
 * stores the three arrays in lbData and shows "points_win" first. updateLB copies the chosen array
 * into the list behind LbAdapter, adding a display value and a row colour to each item.
 * Leaderboard and error replies are handled only between onResume and onPause.
 */
package com.pelmelin.loto;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;
import com.pelmelin.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoard extends RstGameActivity {

    /**
     * Rows currently shown; LbAdapter keeps a reference to this same list.
     */
    ArrayList<JSONObject> lbItemsAdapter = new ArrayList<>();
    LbAdapter LbAdapter;
    /**
     * Keeps the last server arrays under the keys "points_win", "win" and "score", so switching
     * rankings needs no new request.
     */
    JSONObject lbData = new JSONObject();
    private ListView leaderBoardListView;
    private ToggleButton pointsWinLB;
    private ToggleButton winLB;
    private ToggleButton scoreLB;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.leader_board );
        activityCodeName = "leaderBoard";

        leaderBoardListView = (ListView) findViewById( R.id.leaderBoardScrollView );
        pointsWinLB = (ToggleButton) findViewById( R.id.pointsWinLB );
        winLB = (ToggleButton) findViewById( R.id.winLB );
        scoreLB = (ToggleButton) findViewById( R.id.scoreLB );
        cntOfPoints = (TextView) findViewById( R.id.cntOfPoints );
        cntOfCoins  = (TextView) findViewById( R.id.cntOfCoins );
        LbAdapter = new LbAdapter( this, lbItemsAdapter );
        leaderBoardListView.setAdapter( LbAdapter );
    }

    @Override
    protected void onResume() {
        super.onResume();
        mConnector.sendCommand( "get_leaderboard", null );
        mConnector.setGUICommandListener( "leaderboard", onLeaderBoardListener );
        mConnector.setGUICommandListener( "error", onErrorListener );
    }

    @Override
    protected void onPause() {
        super.onPause();
        mConnector.setGUICommandListener( "leaderboard", null );
        mConnector.setGUICommandListener( "error", null );
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    JsonCommandListener onLeaderBoardListener = new JsonCommandListener() {
        @Override
        public void onCommand( String cmd, JSONObject params ) {
            // A reply always resets the view to "points_win" and sets the toggles to match.
            hideDialog( IDD_PROCESSING );
            try {
                // Putting a null value with org.json removes the key, so a category missing from
                // the reply makes updateLB skip it.
                lbData.put( "points_win", params.optJSONArray( "points_win" ) );
                lbData.put( "win", params.optJSONArray( "win" ) );
                lbData.put( "score", params.optJSONArray( "score" ) );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            updateLB( "points_win" );
            pointsWinLB.setChecked( true );
            winLB.setChecked( false );
            scoreLB.setChecked( false );
        }
    };

    public void changeLb( View v ) {

        ToggleButton toggle = (ToggleButton) v;
        // Tapping the active toggle unchecks it; it is checked again at once and nothing else
        // happens, so one ranking always stays selected.
        if ( !toggle.isChecked() ) {
            toggle.setChecked( true );
            return;
        }

        mConnector.soundManager.play( "btn" );
        // The toggle's tag names the ranking, and any tag other than "points_win" or "win" is
        // treated as "score".
        String value = toggle.getTag().toString();

        if ( value.equals( "points_win" ) ) {
            winLB.setChecked( false );
            scoreLB.setChecked( false );
            updateLB( "points_win" );
        } else if ( value.equals( "win" ) ) {
            pointsWinLB.setChecked( false );
            scoreLB.setChecked( false );
            updateLB( "win" );
        } else {
            winLB.setChecked( false );
            pointsWinLB.setChecked( false );
            updateLB( "score" );
        }
    }

    /**
     * Items are changed in place inside lbData. The padded value goes into "padded", which the row
     * shows, so the raw value is kept and padded afresh on every selection.
     */
    private void updateLB( String what ) {
        // Before the first reply, or for a removed category, nothing changes and the rows shown
        // before stay.
        if ( lbData.has( what ) ) {
            lbItemsAdapter.clear();
            JSONArray lbPoints = lbData.optJSONArray( what );
            for ( int i = 0; i < lbPoints.length(); i++ ) {
                JSONObject item = lbPoints.optJSONObject( i );
                String score = Utils.addPadding( " ", item.optString( what ), 3 );
                // Rows alternate between a tinted and a transparent background: row 0 is tinted
                // and row 3 is transparent. The signed-in user's own row gets a darker colour
                // instead.
                int bgColor = 0xA0B3612B;
                if ( i % 2 != 0 ) {
                    bgColor = 0x00000000;
                }
                if ( mConnector.userID == item.optInt( "id" ) ) {
                    bgColor = 0xA0652B02;
                }
                try {
                    item.put( "padded", score );
                    item.put( "color", bgColor );
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
                lbItemsAdapter.add( item );
            }
            LbAdapter.notifyDataSetChanged();
        }
    }

    JsonCommandListener onErrorListener = new JsonCommandListener() {
        @Override
        public void onCommand( String cmd, JSONObject serverCmd ) {

            String errorCode = new String();
            String errorHint = new String();

            hideDialog( IDD_PROCESSING );
            try {
                // A missing "code" throws, but the catch lets the toast below still show.
                errorCode = mConnector.errorCache.getString( "code" );
                if ( mConnector.errorCache.has( "hint" ) ) {
                    errorHint = mConnector.errorCache.getString( "hint" );
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            showToast( R.string.error_system );
            // The cached error is cleared after it is shown.
            mConnector.errorCache = null;
        }
    };

    public class LbAdapter extends BaseAdapter {

        ArrayList<JSONObject> mItems;
        LayoutInflater lInflater;
        private Context mContext;

        public LbAdapter( Context context, ArrayList<JSONObject> lbItemsAdapter ) {
            mContext = context;
            mItems = lbItemsAdapter;
            lInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        /** Количество элементов */
        @Override
        public int getCount() {
            return mItems.size();
        }

        /** элемент по позиции */
        @Override
        public Object getItem( int position ) {
            return mItems.get( position );
        }

        /** id по позиции */
        @Override
        public long getItemId( int position ) {
            // The position is used as the id, so ids follow the current order rather than the
            // players.
            return position;
        }

        /** Пункт списка */
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // используем созданные, но не используемые view
            ViewHolder holder;
            View view = convertView;
            if ( view == null ) {
                view = lInflater.inflate( R.layout.lb_item, parent, false );
                holder = new ViewHolder();
                holder.userNameLb = (TextView) view.findViewById( R.id.userNameLb );
                holder.userScoreLb = (TextView) view.findViewById( R.id.userScoreLb );
                holder.avatarLb = (ImageView) view.findViewById( R.id.avatarLb );
                view.setTag( holder );
            } else {
                holder = (ViewHolder) view.getTag();
            }

            JSONObject item = (JSONObject) getItem( position );
            view.setBackgroundColor( item.optInt( "color" ) );

            holder.userNameLb.setText( item.optString( "name" ) );
            holder.userScoreLb.setText( item.optString( "padded" ) );
            // The image is reset first so a recycled row does not keep the previous player's
            // avatar while the new one loads.
            holder.avatarLb.setImageResource( android.R.color.transparent );
            // A JSON null avatar reads as the text "null" through optString, and for it no load
            // starts.
            if ( !item.optString( "avatar" ).equals( "null" ) ) {
                imageLoader.displayImage( item.optString( "avatar" ), holder.avatarLb );
            }
            return view;
        }

        /**
         * Keeps the row's three views on the row's tag, so a recycled row needs no new
         * findViewById lookups.
         */
        private class ViewHolder {
            public TextView userNameLb;
            public TextView userScoreLb;
            public ImageView avatarLb;
        }

    }
}
