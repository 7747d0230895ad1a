/*
 * Drives a screen that shows one barcode, chosen from a code list, typed by hand or scanned
 * through the ZXing intent, and keeps that choice in the "setting" preferences so it comes back on
 * the next start. On creation, fetchData(0) runs a worker thread that checks the list exists, then
 * posts to handler. Handler reloads barcodeList on the main thread and either restores the saved
 * barcode or opens the input dialog. Every selection path ends in applyBarcode, which finds a
 * title in the list, saves name and value, redraws barcodeView, writes barcode images and
 * refreshes both widget providers. A floating action menu opens the input, search, widget-pinning,
 * brightness and write-settings actions, and two-finger gestures change the barcode's bar width.
 */
package com.fennovik.einvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import barcode.BarcodeImageWriter;
import barcode.ListChecker;
import barcode.ListDownloader;
import data.CodeListReader;

import java.util.ArrayList;
import java.util.Random;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class MainActivity extends Activity    {
    /**
     * Set to the running activity in onCreate and cleared in onDestroy only while it still points
     * here, so getInstance returns null once the current activity is destroyed.
     */
    static MainActivity instance;

    private BarcodeView barcodeView;
    private SharedPreferences prefs;
    private FloatingActionsMenu actionsMenu;
    private FloatingActionButton brightnessButton;

    /**
     * Mirrors the isMaxScreenBrightnessBooleanString preference: loaded in onCreate, and flipped
     * by the brightness button together with the stored value.
     */
    private boolean maxBrightnessOn=false;
    /**
     * Holds the value read back from preferences or typed into the input dialog; only values that
     * pass the character check go on to applyBarcode.
     */
    private String barcodeValue="";
    /**
     * Row labels for the search list, rebuilt from column 0 of whichever list is on screen each
     * time the search text changes.
     */
    private String[] labels;
    /**
     * barcodeList holds the whole code list as String[] rows and stays null until handler first
     * runs. filteredList is the subset behind the visible search rows, so a list position indexes
     * it directly.
     */
    private ArrayList barcodeList,filteredList;
    /**
     * Kept so the search list click and the lucky button can close the search dialog they belong
     * to.
     */
    private AlertDialog pickerDialog;
    private boolean isPlusEdition=false;
    /**
     * Match-parent size with 40 and 20 pixel margins, created in onCreate and shared by the views
     * placed in the input and search dialogs.
     */
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Time of the ACTION_DOWN that started the current tap sequence, used for the 300 ms
     * double-tap test in onTouchEvent.
     */
    private long lastTapTime=0;

    /**
     * Receives the message posted by fetchData's worker on the thread that created this handler,
     * the main thread here, since the field is set up with the activity. The message is handled
     * only after onCreate returns, so prefs is already assigned even though fetchData(0) runs
     * before it.
     */
    Handler handler = new Handler(  ) {
        @Override
        public void handleMessage( Message msg ) {
            // The list is read again after every fetch, whatever the outcome, so the search dialog
            // and the title lookup see the newest rows.
            barcodeList= new CodeListReader().read( MainActivity.this );
            // A what of -1 means no list was downloaded. The toast is then skipped, but the
            // saved barcode is still restored.
            if ( msg.what>-1 )
            Toast.makeText( getApplicationContext(), getResources().getString( R.string.successfully_updated ), Toast.LENGTH_SHORT ).show();
            // A stored value brings back the last barcode, with its title looked up again in the
            // fresh list; with nothing stored, the user is asked to type one.
            barcodeValue = prefs.getString( "barcodeValueStringString", "" );
            if ( !barcodeValue.matches( "" ) ) applyBarcode( prefs.getString( "barcodeNameStringString", "" ), barcodeValue );
            else showInputDialog();
        }
    };

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void applyBarcode ( String title, String barcode ) {
        // If the value appears in column 1 of a row, that row's column 2 becomes the title, or
        // column 0 when column 2 is empty. The loop does not stop at a match, so the last matching
        // row wins. Example: rows ["Shop A","/ABC1234",""] and ["Shop B","/ABC1234","Home"] give
        // the title Home.
        try {
            if ( barcode.length()>0 ) {
                for ( int i = 0; i < barcodeList.size( ); i++ ) {
                    if ( barcode.equals( ((String[])barcodeList.get(i))[1]) ) {
                        title=((String[])barcodeList.get(i))[2];
                        if (title.equals("")) title=((String[])barcodeList.get(i))[0];
                    }
                }
            }

            // With no list match and an empty title passed in, the title falls back to the
            // manually_selected text.
            if ( title.equals("") ) title=getResources().getString( R.string.manually_selected );

            // Both keys are read back by handler on the next start to restore this barcode and its
            // title.
            prefs.edit().putString( "barcodeNameStringString", title ).apply();
            prefs.edit().putString( "barcodeValueStringString", barcode ).apply();
            barcodeView.setBarcode( title, barcode );
            // An exception in any step here is printed and skips the steps after it, so a failed
            // image write also leaves the widgets unrefreshed.
            new BarcodeImageWriter( ).saveBarcodeImages( this, barcode );
            updateWidgets();
        } catch ( Exception ex ) { ex.printStackTrace();
        }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void showSearchDialog() {
        // Builds a dialog from a text field, a header with the record count and a list.
        // filteredList starts as a fresh read of the list, while the first labels come from
        // barcodeList; each keystroke rebuilds both filteredList and the adapter.
        try{
            // id picks the column shown as the row label and used for the length test while
            // filtering.
            int id = 0; CodeListReader listReader=new CodeListReader();
            filteredList=listReader.read( this );
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            final EditText mInputEdit = new EditText( this );
            mInputEdit.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_action_search, 0, 0, 0 );
            mInputEdit.setHint( getResources().getString( R.string.search_number ) );
            mInputEdit.setSingleLine( true ); mInputEdit.setMaxLines( 1 ); mInputEdit.setLayoutParams( layoutParams );

            final TextView searchHead = new TextView( this );
            // The header shows the row count and the source string, both taken from the same
            // CodeListReader read.
            searchHead.setText( String.format( getResources().getString( R.string.total_records ), filteredList.size( ) ) + "\n" +
                    getResources().getString( R.string.source ) +getResources().getString( R.string.colon )+ listReader.getSource() );
            searchHead.setLayoutParams( layoutParams );

            final ListView lv = new ListView( this );
            LinearLayout container = new LinearLayout( this );   container.setOrientation( LinearLayout.VERTICAL );
            container.addView(mInputEdit);container.addView(searchHead);container.addView(lv);
            builder.setView(container);
            labels = new String[barcodeList.size()];
            for ( int i = 0; i < barcodeList.size(); i++ ) labels[i]= ( (String[])barcodeList.get( i ) )[ id ];
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
            lv.setAdapter(adapter); lv.setOnItemClickListener( new AdapterView.OnItemClickListener( ) {
                @Override
                public void onItemClick( AdapterView parent, View view, final int position, long id )    {
                    // Column 2 goes in as title and column 1 as value; applyBarcode replaces the
                    // title anyway when the value is found in the list.
                    applyBarcode(((String[]) filteredList.get(position))[2], ((String[]) filteredList.get(position))[1]);
                    pickerDialog.dismiss( );
                }
            } );

            mInputEdit.addTextChangedListener( new TextWatcher( )       {
                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )    {   }
                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count ) {
                    mInputEdit.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_action_search, 0, 0, 0 );
                    // Filtering always starts again from the whole barcodeList, so deleting
                    // characters widens the result.
                    filteredList.clear();

                    for ( int i = 0; i < barcodeList.size(); i++ )    {
                        // A row is tested only when its column 0 is at least as long as the query.
                        // Example: the query AB12 (4 characters) skips a row whose column 0 is
                        // XYZ, even if its column 1 contains AB12.
                        if ( mInputEdit.getText().length() <= ( ( String[] ) barcodeList.get( i ) )[ id ].length() ) {
                            // A row that passes the length test matches when any of columns 0 to 4
                            // contains the query exactly as typed; String.contains is case
                            // sensitive, so abc does not match ABC.
                            if ( ((String[])barcodeList.get(i))[0].contains(mInputEdit.getText()) || ((String[])barcodeList.get(i))[1].contains(mInputEdit.getText() )||
                             ((String[])barcodeList.get(i))[2].contains(mInputEdit.getText()) || ((String[])barcodeList.get(i))[3].contains(mInputEdit.getText() )||
                             ((String[])barcodeList.get(i))[4].contains(mInputEdit.getText()) )filteredList.add((String[])barcodeList.get(i));
                        }   }

                    // The label array is replaced, so a new adapter is set, and clicks then map
                    // positions onto the rebuilt filteredList.
                    labels = new String[filteredList.size()];
                    for ( int i = 0; i < filteredList.size( ); i++ ) labels[ i ] = ( (String[])filteredList.get( i ) )[ id ];
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, labels);
                    lv.setAdapter(adapter);
                }
                @Override
                public void afterTextChanged( Editable s ) { }
            });

            builder.setTitle( getResources().getString( R.string.find ) );
            // Cancel sits in the positive slot and only closes the dialog.
            builder.setPositiveButton( android.R.string.cancel, new DialogInterface.OnClickListener(){
                public void onClick( DialogInterface dialog, int whichButton ) {}
            } );
            // Starts a network download of the list (source 1); when it ends, handler reloads
            // barcodeList and reapplies the saved barcode.
            builder.setNegativeButton( getResources().getText( R.string.update )+ getResources().getString( R.string.find ), new DialogInterface.OnClickListener( ) {
                public void onClick( DialogInterface dialog, int whichButton ) { fetchData( 1 ); }
            } );
            builder.setNeutralButton( getResources().getString( R.string.lucky ), new DialogInterface.OnClickListener( ) {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    // Picks a random row from the current filter result, so a search narrows the
                    // draw; an empty result does nothing.
                    if ( filteredList.isEmpty() ) return;
                    int index=new Random().nextInt( filteredList.size());
                    applyBarcode(((String[])filteredList.get(index))[2], ((String[])filteredList.get(index))[1] );
                    pickerDialog.dismiss();
                }
            } );
            pickerDialog = builder.show( );
        }catch ( Exception ex ) {    ex.printStackTrace(); }

    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void showRatingDialog() {
        // OK either turns the prompt off for good by storing a counter of 0, when the box is
        // checked, or opens the store page. In that second case the counter stays at 6, so the
        // prompt returns on the next start.
        try{
            final View dialogView = View.inflate( this, R.layout.layout_counter, null );
            final CheckBox dont_showAgain = dialogView.findViewById( R.id.dont_shown );
            AlertDialog.Builder builder = new AlertDialog.Builder( this )
                    .setTitle( getResources().getString( R.string.show_support ) )
                    .setView( dialogView )
                    .setPositiveButton( getResources().getString( android.R.string.ok ), new DialogInterface.OnClickListener( ) {
                        public void onClick( DialogInterface dialog, int whichButton ) {
                            if ( dont_showAgain.isChecked( ) ) prefs.edit().putInt( "showRatingCounterInt", 0 ).apply();
                            else try    {
                                // The market: scheme targets the store app; if no activity handles
                                // it, startActivity throws and the web listing is opened instead.
                                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName( )));
                                startActivity( intent );
                            } catch ( Exception e ) { startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName( )))); }
                        }
                }); if ( !isPlusEdition ) builder.setNegativeButton( getResources().getText( R.string.got_plus ), new DialogInterface.OnClickListener( ) {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    // Same market-then-web fallback, but for the plus edition's listing; this
                    // button is added only while isPlusEdition is false.
                    try { Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.einvoiceplus" ));
                        startActivity( intent );
                    } catch ( Exception e ) { startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.einvoiceplus"))); }
                }
            } );
            builder.create( );
            builder.show( );
        } catch ( Exception ex ) { ex.printStackTrace(); }
    }


//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void restoreBrightness () {
        // A negative screenBrightness hands this window back to the user's system brightness; only
        // the window attribute changes and no system setting is written.
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = -1.f;
            getWindow().setAttributes( lp );
            // The label switches to the enable wording, so the same button now offers the opposite
            // action.
            brightnessButton.setTitle( getResources().getText( R.string.enable )+ getResources().getString( R.string.max_brightness) );
        } catch ( Exception ex ) { ex.printStackTrace( ); }
    }

    /**
     * Forces full brightness for this window only, switches the button label to the disable
     * wording and shows a toast. onCreate calls this at start when the saved flag is on, so the
     * toast also appears on launch.
     */
    private void setMaxBrightness () {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = 1.0f;
            getWindow().setAttributes( lp );
            brightnessButton.setTitle( getResources().getText( R.string.disable )+ getResources().getString( R.string.max_brightness) );
            Toast.makeText( this, getResources().getString( R.string.enable )+ getResources().getString( R.string.max_brightness ), Toast.LENGTH_SHORT ).show();
        } catch ( Exception ex ) { ex.printStackTrace( ); }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void showInputDialog() {
        // The field is filled in advance with the last typed or scanned value, stored under
        // userBarcodeValueStringString.
        try     {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            final TextView TV = new TextView( this ); TV.setText( getResources().getString( R.string.ivoice_hint ) + getResources().getString( R.string.colon) +
                    getResources().getString( R.string.example) ); TV.setLayoutParams( layoutParams );
            final EditText input = new EditText( this ); input.setSingleLine( true ); input.setMaxLines( 1 );
            // At most 8 characters can be typed, the same limit onActivityResult puts on scanned
            // CODE_39 results.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter( 8 )});
            input.setText( prefs.getString( "userBarcodeValueStringString", "" ) );
            input.setLayoutParams( layoutParams );
            LinearLayout container = new LinearLayout( this );   container.setOrientation( LinearLayout.VERTICAL ); container.addView( TV );   container.addView( input );
            builder.setView( container );

            builder.setTitle( getResources().getString( R.string.manually_selected ) );
            builder.setPositiveButton( android.R.string.ok,  new DialogInterface.OnClickListener( ) {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    // Input is made uppercase before the check, so lowercase letters are accepted
                    // and stored as capitals.
                    barcodeValue = ( input.getText( ) + "" ).toUpperCase();
                    // An empty entry shows a hint whose OK reopens this dialog, leading the user
                    // back to entry.
                    if ( barcodeValue.isEmpty() ) { new AlertDialog.Builder( MainActivity.this )
                            .setTitle( getResources().getString( R.string.oops ) ).setMessage( getResources().getString( R.string.ivoice_hint ) + getResources().getString( R.string.colon )+
                            getResources().getString( R.string.example ) ).setCancelable( false ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( )
                    { public void onClick( DialogInterface dialog, int which )     {  showInputDialog();  }
                    } ).show( );
                        return;
                    }
                    // Each character must be in the allowed set: slash, digits, capital letters,
                    // dot, plus and minus. On the first miss, i stays at that index. Example:
                    // ab-1*2 becomes AB-1*2 and fails at i = 4, so the message shows *.
                    boolean isBarcode = true; int i;
                    for ( i = 0; i < barcodeValue.length( ); i++ )
                        if ( "/0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.+-".contains( "" + barcodeValue.charAt( i ) ) ) continue;
                        else {  isBarcode = false; break; }

                    if ( isBarcode )    {
                        // A valid value is applied and also kept as the user's own entry for the
                        // next time this dialog opens.
                        applyBarcode( getResources().getString( R.string.manually_selected), barcodeValue);
                        prefs.edit().putString( "userBarcodeValueStringString", barcodeValue ).apply();
                    } else new AlertDialog.Builder( MainActivity.this )
                            .setTitle( getResources().getString( R.string.oops ) ).setMessage( getResources().getString( R.string.invalid_char ) + getResources().getString( R.string.colon ) +
                            barcodeValue.charAt( i ) + "\n" +
                            getResources().getString( R.string.ivoice_hint ) + getResources().getString( R.string.colon ) +
                            getResources().getString( R.string.example ) ).setCancelable( false ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( )
                    { public void onClick( DialogInterface dialog, int which )     { showInputDialog();   }
                    } ).show( );
                }} );
            // Cancel and scan are offered only once some barcode is saved; on first use, the
            // dialog cannot be cancelled, so OK is the only way out.
            if (!prefs.getString( "barcodeValueStringString", "" ).equals( "" ) ) {
                builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener( ) {   public void onClick( DialogInterface dialog, int whichButton ) {      }   } );
                builder.setNeutralButton( getResources().getString( R.string.scan_qr_barcode ), new DialogInterface.OnClickListener( ) {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        // The scan result comes back through onActivityResult.
                        new IntentIntegrator( MainActivity.this ).initiateScan();
                    }   } );
            } builder.setCancelable( false ); builder.show( );
        } catch ( Exception ex ) { ex.printStackTrace(); }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void updateWidgets () {
        try     {
            // Passes each widget provider the ids of its own placed instances; with none placed,
            // its id array is empty.
            new BarcodeWidgetH().onUpdate( this, AppWidgetManager.getInstance( this ), AppWidgetManager.getInstance(getApplication()).getAppWidgetIds( new ComponentName( getApplication(), BarcodeWidgetH.class ) ) );
            new BarcodeWidgetV().onUpdate( this, AppWidgetManager.getInstance( this ), AppWidgetManager.getInstance(getApplication()).getAppWidgetIds( new ComponentName( getApplication(), BarcodeWidgetV.class ) ) );
        } catch ( Exception ex ) { ex.printStackTrace(); }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void showWriteSettingsDialog () { // 权限对话框
        // The positive button opens the system write-settings page for this package. Cancel clears
        // writeSettingBooleanString, so checkWriteSettings stops asking, though the global button
        // can still open this dialog.
        try     {
            new AlertDialog.Builder( this )
                    .setTitle(R.string.manage_write_settings)
                    .setMessage(R.string.manage_write_settings_rationale)
                    .setPositiveButton( getResources().getString( R.string.open_settings ), new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which) {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse( "package:" + getPackageName() ));
                            startActivity( intent );
                        }
                    } )
                    .setNegativeButton( getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()  {
                        public void onClick( DialogInterface dialog, int which ) {
                            prefs.edit( ).putBoolean("writeSettingBooleanString", false ).apply( );
                        }
                    } )
                    .show();
        } catch ( Exception ex ) {    ex.printStackTrace( );  }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    @RequiresApi( api = Build.VERSION_CODES.P )
    private void showPinWidgetDialog ( ) { //固定小组件
        // Offers the two widget kinds as buttons inside a dialog built from a layout. The dialog
        // is shown before widgetContainer is looked up, because the views of its layout exist only
        // after show.
        try {
            int[] icons = { R.drawable.widget_line_icon, R.drawable.widget_vertical_icon };
            int[] labels = { R.string.horizontal_barcode_widget, R.string.vertical_barcode_widget };
                final AlertDialog dialog = new AlertDialog.Builder( this )
                        .setTitle( getResources().getString( R.string.pin_widget_title ) )
                        .setView( R.layout.pin_widget_list )
                        .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton ) {}
                } ).create();
                dialog.show();

                LinearLayout layout = dialog.findViewById( R.id.widgetContainer );
                Drawable iconDrawable = ContextCompat.getDrawable( this, icons[ 0 ] );
                // Each button takes its look from PinWidgetButtonStyle through a themed context,
                // with no default style attribute.
                Button button0 = new Button( new ContextThemeWrapper( this, R.style.PinWidgetButtonStyle ), null, 0 );
                button0.setText( labels[ 0 ] ); button0.setCompoundDrawablesWithIntrinsicBounds( iconDrawable, null, null, null );

                // finalI0 is fixed at 0, so this button's switch only reaches the horizontal
                // widget case.
                final int finalI0 = 0;
                button0.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) { dialog.dismiss( );   //定义固定小组件
                        AppWidgetManager mAppWidgetManager = getSystemService( AppWidgetManager.class ); ComponentName myProvider ;
                        // requestPinAppWidget is called only when the launcher supports pinning;
                        // otherwise the click just closes the dialog.
                        if ( mAppWidgetManager.isRequestPinAppWidgetSupported( ) ) {
                            switch ( finalI0 ) {
                                case 0:
                                    myProvider = new ComponentName( MainActivity.this, BarcodeWidgetH.class );
                                    // Null extras and a null callback: the app gets nothing back
                                    // about whether the widget was placed.
                                    mAppWidgetManager.requestPinAppWidget( myProvider, null, null );
                                    break;
                                case 1:
                                    myProvider = new ComponentName( MainActivity.this, BarcodeWidgetV.class );
                                    mAppWidgetManager.requestPinAppWidget( myProvider, null, null );
                                    break;
                            }
                        }
                    }
                } );
                layout.addView( button0 );
                Drawable iconDrawable1 = ContextCompat.getDrawable( this, icons[ 1 ] );
                Button button1 = new Button( new ContextThemeWrapper( this, R.style.PinWidgetButtonStyle ), null, 0 );
                button1.setText( labels[ 1 ] ); button1.setCompoundDrawablesWithIntrinsicBounds( iconDrawable1, null, null, null );

                // finalI1 is fixed at 1, so this button only pins the vertical widget.
                final int finalI1 = 1;
                button1.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) { dialog.dismiss( );   //定义固定小组件
                        AppWidgetManager mAppWidgetManager = getSystemService( AppWidgetManager.class ); ComponentName myProvider ;
                        if ( mAppWidgetManager.isRequestPinAppWidgetSupported( ) ) {
                            switch ( finalI1 ) {
                                case 0:
                                    myProvider = new ComponentName( MainActivity.this, BarcodeWidgetH.class );
                                    mAppWidgetManager.requestPinAppWidget( myProvider, null, null );
                                    break;
                                case 1:
                                    myProvider = new ComponentName( MainActivity.this, BarcodeWidgetV.class );
                                    mAppWidgetManager.requestPinAppWidget( myProvider, null, null );
                                    break;
                            }
                        }
                    }
                } );
                layout.addView( button1 );
        } catch ( Exception ex ) {   ex.printStackTrace( ); }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void checkRating () {       // show rating
        // The counter starts at 1, and 0 turns the prompt off. Each start below 6 adds one; from 6
        // on, the rating dialog shows on every start. Trace: starts 1 to 5 store 2 to 6, and the
        // sixth start reads 6 and shows it.
        try     {
            int counter = prefs.getInt( "showRatingCounterInt", 1 );
            if ( counter > 0 ) {    if ( counter >= 6 ) showRatingDialog();  else prefs.edit( ).putInt( "showRatingCounterInt", ++counter ).apply( );
            }
        } catch ( Exception ex ) { ex.printStackTrace( ); }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void loadAd () {
        try{
            // Marks this run as the free edition, makes the banner view visible and requests an
            // ad, then stores the same flag under isShowPlusEditionBooleanString.
            isPlusEdition=false;
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = findViewById(R.id.adView);
            adView.setVisibility( View.VISIBLE );
            adView.loadAd(adRequest);
            prefs.edit( ).putBoolean("isShowPlusEditionBooleanString", false ).apply( );
        }catch (Exception ex){ex.printStackTrace();}
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void checkWriteSettings () { //权限请求
        try         {
            // Prompts only when the app lacks the write-settings permission and the user has not
            // declined before; the flag defaults to true.
            if ( !Settings.System.canWrite( this ) && prefs.getBoolean( "writeSettingBooleanString", true ) )  showWriteSettingsDialog();
        } catch ( Exception ex ) { ex.printStackTrace( );  }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void fetchData ( final int sourceIndex ) {
        // Shows a progress dialog and runs the update on a worker thread. The finally block always
        // dismisses it and posts exactly one message to handler, even when the update throws.
        try     {
        final ProgressDialog progressDialog = ProgressDialog.show( this, getResources().getText( R.string.update ), getResources().getString( R.string.wait ), true );
        final Message message = handler.obtainMessage();
        // what carries the source in and the outcome out: 0 is the local check, 1 the download, -1
        // a failure.
        message.what = sourceIndex;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Source 0 is a local update through ListChecker. Failure is signalled by what
                    // = -1, which also stops the source-1 branch below.
                    if ( ( message.what == 0 ) && !new ListChecker().ensureListDownloaded( MainActivity.this ) )   message.what = -1;
                    if ( ( message.what == 1 ) ) {
                        // The list address comes from the listUrlString preference, with a
                        // built-in default when none is stored.
                        ListDownloader networkThread = new ListDownloader(MainActivity.this,prefs.getString( "listUrlString", "https://lists.example/list.txt" ));
                        // Blocks this worker until ListDownloader notifies on its own monitor. It
                        // starts inside the lock, so its notify() cannot come before wait().
                        synchronized( networkThread ) {
                            try     {
                                networkThread.start();
                                networkThread.wait();
                            } catch ( InterruptedException e ) {  e.printStackTrace(); }
                        }
                        if ( !networkThread.saved )   message.what = -1;
                    }
                } catch ( Exception ex ) {  ex.printStackTrace(); }
                finally {   progressDialog.dismiss();   message.sendToTarget( ); }
            }
        }.start( );
        } catch ( Exception ex ) { ex.printStackTrace(); }
    }

//=============================================================================================================================================================
    public static MainActivity getInstance() { return instance; }

    /**
     * Handles a scan started from the input dialog. A cancelled scan carries no format name and is
     * ignored. Unlike typed input, the scanned text is not made uppercase or checked against the
     * character set.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        try {   IntentResult result = IntentIntegrator.parseActivityResult( requestCode, resultCode, intent );   // obtain the result
            if ( result.getFormatName( ) != null ) {
                // Only CODE_39 results of up to 8 characters are applied, matching the typed
                // limit. Example: CODE_39 with /ABC1234 (8 characters) is applied and kept as the
                // user's own value, while a QR_CODE result shows the error with its content.
                if ( ( result.getFormatName().equals( "CODE_39" ) ) && ( result.getContents().length( ) <= 8 ) ) {
                    applyBarcode( getResources().getString( R.string.manually_selected), result.getContents( ) );
                    prefs.edit( ).putString( "userBarcodeValueStringString", result.getContents() ).apply( );
                } else {
                    new AlertDialog.Builder( this )
                            .setTitle( getResources().getString( R.string.oops ) ).setMessage( getResources().getString( R.string.manually_selected ) + getResources().getString( R.string.oops ) +
                            getResources().getString( R.string.colon )+
                            result.getContents( ) + "\n" +
                            getResources().getString( R.string.invalid_barcode ) ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( )
                    { public void onClick( DialogInterface dialog, int which ) {  }
                    } ).show( );
                }
            }
        } catch ( Exception ex ) { ex.printStackTrace( ); }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // fetchData(0) starts first, but its result is handled only after this method returns, so
        // the prefs and views assigned below are ready by then.
        try
        {
            super.onCreate( savedInstanceState );
            setContentView( R.layout.activity_main );
            instance=this; //单例

            fetchData( 0 );
            prefs =  getSharedPreferences( "setting", MODE_PRIVATE );
            actionsMenu = findViewById( R.id.fabMenu );
            barcodeView = findViewById( R.id.barcodeView );
            layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );   layoutParams.setMargins( 40, 20, 40, 20 ) ;
            //0 clear
            findViewById( R.id.clear_Button ).setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) { showInputDialog(); actionsMenu.collapse( ); }
            } );
            //1 find   *********************************************************
            findViewById( R.id.search_Button ).setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) { showSearchDialog( );  actionsMenu.collapse( ); }
            } );
            //2 widget
            FloatingActionButton widgetButton = findViewById( R.id.pin_widget );
            // Pinning is wired only on API 28 and above, matching the annotation on
            // showPinWidgetDialog; older devices hide the button.
            if ( Build.VERSION.SDK_INT >= 28 ) widgetButton.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) {
                    showPinWidgetDialog( ); actionsMenu.collapse( );
                }
            } );
            else widgetButton.setVisibility( View.GONE );
            //3 max_brightness
            brightnessButton = findViewById( R.id.brightness_Button );
            // Toggles between full and system brightness and stores the new state, so it is
            // applied again on the next start.
            brightnessButton.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) {
                    if ( !maxBrightnessOn )      {    setMaxBrightness( )  ;  maxBrightnessOn = true;
                        prefs.edit( ).putBoolean( "isMaxScreenBrightnessBooleanString", maxBrightnessOn ).apply( );
                    }
                    else{   restoreBrightness( )   ; maxBrightnessOn = false;
                        prefs.edit( ).putBoolean( "isMaxScreenBrightnessBooleanString", maxBrightnessOn ).apply( );
                        Toast.makeText( getApplicationContext(),
                                getResources().getString( R.string.disable )+ getResources().getString( R.string.max_brightness ), Toast.LENGTH_SHORT ).show( );
                    }
                    actionsMenu.collapse( );
                }
            } );
            // The stored flag is applied at start; restoreBrightness also sets the button's enable
            // label when the flag is off.
            maxBrightnessOn = prefs.getBoolean( "isMaxScreenBrightnessBooleanString", false );
            if ( maxBrightnessOn )   setMaxBrightness( );
            else restoreBrightness( );
            loadAd();
            updateWidgets();
            // Runs once per onCreate, so each creation of the activity counts as one start toward
            // the rating prompt.
            checkRating();
        } catch ( Exception ex ) {  ex.printStackTrace( ); }
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() { //恢复
        // The global button and the permission check are set up again on every resume. From API 33
        // the button is hidden unless the permission is already granted. At 32 and below,
        // checkWriteSettings may prompt on each resume until the permission is granted or
        // declined.
        try {
            super.onResume();
            //4 global
            final FloatingActionButton globalButton = findViewById( R.id.global_icon );
            if ( ( Build.VERSION.SDK_INT>32 ) && !Settings.System.canWrite( this ) ) globalButton.setVisibility( View.GONE );
            else globalButton.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) {
                    showWriteSettingsDialog( ); actionsMenu.collapse( );
                }
            } );

            if ( Build.VERSION.SDK_INT <=32 ) checkWriteSettings( );
        } catch ( Exception ex ) { ex.printStackTrace(); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer MainActivity may already have taken the place.
        if ( instance == this ) instance = null;
    }

//-----------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent( MotionEvent event ) {  //双击
        // A second ACTION_DOWN within 300 ms of the one that started the sequence opens the help
        // dialog with the version name. Example: taps at 1000 and 1250 ms open it. The second tap
        // does not move lastTapTime, so a third tap at 1400 ms (400 ms after the first) starts a
        // new sequence.
        try {
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            if ( System.currentTimeMillis() - lastTapTime > 300 )    {    lastTapTime = System.currentTimeMillis(); }
            else{   try     {
                        String version = getPackageManager( ).getPackageInfo( getPackageName( ), 0 ).versionName;
                        if ( isPlusEdition)    version = version + " " + getResources().getString( R.string.plus_edition );
                        Dialog dialog = new AlertDialog.Builder( this ).setTitle( getResources().getString( R.string.app_name ) ).
                                setMessage( Html.fromHtml( getResources( ).getString( R.string.help_text ) + "Version：" + version ) ).create();
                        // The movement method is set after show because the message TextView
                        // exists only then; it makes the links in help_text clickable.
                        dialog.show( );      ( (TextView) dialog.findViewById( android.R.id.message ) ).setMovementMethod( LinkMovementMethod.getInstance( ) );
                    } catch ( Exception ex ) { ex.printStackTrace( ); }
                }
                // Any touch-down on the screen also closes the floating menu.
                actionsMenu.collapse( );
        }

        // A second finger puts barcodeView into scaling. While exactly two fingers move, their x
        // positions and their y positions shifted up by 60 pixels are passed on. Lifting a finger
        // hands both y values to adjustBarWidth and ends scaling.
        if ( event.getActionMasked( ) == MotionEvent.ACTION_POINTER_DOWN ) barcodeView.setScaleBoolean( true );
        if ( event.getAction( ) == MotionEvent.ACTION_MOVE ) { if ( event.getPointerCount( ) == 2 ) barcodeView.setTouchPoints( event.getX( 0 ), event.getX( 1 ), event.getY( 0 ) - 60, event.getY( 1 ) - 60 ); }
        if ( event.getActionMasked( ) == MotionEvent.ACTION_POINTER_UP ) {   barcodeView.adjustBarWidth( event.getY( 0 ), event.getY( 1 ) );  barcodeView.setScaleBoolean( false );  }
        // Returning true consumes ACTION_DOWN, which the framework needs before it keeps sending
        // the rest of the gesture here.
        return true;
       }
        catch ( Exception ex ) { ex.printStackTrace();}
    return false;
    }
}
