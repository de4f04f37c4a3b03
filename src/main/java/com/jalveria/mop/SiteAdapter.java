/*
 * Lists the config store's sites for MultiSiteActivity's list and appends a synthetic row with
 * site id 9999 that stands for adding a new building. A row is renamed in place: startEditing lays
 * an EditText over the touched row's name, pressing Done renames the site in the store, and a
 * touch elsewhere on the list discards the edit. After a rename or removal the list is reloaded
 * from the store, the extra row is added again if needed, and notifyDataSetChanged redraws the
 * list.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalveria.democall.R;

import java.util.List;

class SiteAdapter extends BaseAdapter
    {
    /**
     * Holder of the row last bound by getView or chosen by startEditing; both methods overwrite
     * it.
     */
    private SiteHolder holder;
    List<Site> sites;
    final MultiSiteActivity activity;
    /**
     * Only ever set to true, so once a 9999 row has been seen or added, later calls of
     * addNewSiteRowIfMissing add nothing.
     */
    private boolean hasNewSite = false;
    private final Typeface typeface;
    /**
     * Position of the row being renamed; only startEditing changes it.
     */
    int editPosition = 9999;
    /**
     * The overlay field while a rename is in progress, and null otherwise; the touch listener
     * checks it for null.
     */
    EditText editText = null;

    public SiteAdapter(MultiSiteActivity activity)
        {
        this.activity = activity;
        typeface =
        Typeface.createFromAsset( activity.getAssets(), "KONE_Information_v12.otf" );;
        // The new-building row is appended to the list the store returned.
        sites = RemoteCallActivity.getConfigStore().getSites();
        addNewSiteRowIfMissing();
        }

    /**
     * Case-insensitive check over every row, the new-building row included, so renaming to
     * "office" is refused when "Office" exists, and so is a rename to that row's label.
     */
    private boolean hasSiteNamed(String name)
        {
        boolean found = false;
        for( Site site : sites )
            {
            if( site.getSiteName().equalsIgnoreCase( name ) )
                found = true;
            }

        return found;
        }


    public Site getSite(int position)
        {
        return sites.get( position );
        }

    // adds the "new building" row (site id 9999) unless it is already present
    void addNewSiteRowIfMissing()
        {
        for( Site site : sites )
            {
            if( site.getSiteId() == 9999 )
                hasNewSite = true;
            }
        if( !hasNewSite )
            {
            Site newSiteRow = new Site();
            newSiteRow.setSiteId( 9999 );
            newSiteRow.setSiteName( activity.getString( R.string.new_building_label ) );
            sites.add( newSiteRow );
            }
        }

    /**
     * Does nothing for the new-building row. For any other row it overlays an editing field on the
     * row's name and waits for Done or an outside touch.
     */
    public void startEditing( int position )
        {
        long siteId = getItemId( position );

        if( siteId != 9999L )
            {
            editPosition = position;
            //find the view that was touched
            final ViewGroup childAt = (ViewGroup) activity.getSiteList().getChildAt(
                position - activity.getSiteList().getFirstVisiblePosition() );
            holder = (SiteHolder) childAt.getTag();


            //create an editText the same size and in the same location
            editText = new EditText( activity );
            // The field copies the name view's size, and once added to the row is shifted by the
            // name view's offset less the row padding so it covers the name.
            editText.setWidth( holder.nameView.getWidth() );
            editText.setHeight( holder.nameView.getHeight() );
            editText.setGravity(Gravity.BOTTOM);
            editText.setBackgroundColor( Color.BLACK );
            editText.setTypeface( typeface );
            editText.setSingleLine( true );
            editText.setTextSize( 25f );
            editText.setTextColor( Color.WHITE );
            editText.setTypeface( typeface );

            childAt.addView( editText );
            editText.setTranslationY( holder.nameView.getTop() - childAt.getPaddingTop() );
            editText.setTranslationX( holder.nameView.getLeft() - childAt.getPaddingLeft() );
            editText.setEnabled( true );
            editText.setActivated( true );
            editText.setFocusableInTouchMode( true );
            editText.setFocusable( true );
            editText.bringToFront();
            editText.requestFocus();
            editText.setCursorVisible( true );
            editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setText( holder.nameView.getText().toString() );
            editText.setCursorVisible( true );
            editText.setSelection(editText.getText().length());

            // The keyboard is requested 200 ms later through the field's message queue, after
            // focus has been requested.
            editText.postDelayed( new Runnable()
                {
                public void run()
                    {
                    InputMethodManager keyboard = (InputMethodManager)
                    activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                    keyboard.showSoftInput( editText, 0 );
                    }
                }, 200 );

            editText.setOnEditorActionListener( new TextView.OnEditorActionListener()
                {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
                    {
                    boolean rv = false;

                    // Only the Done action is handled and consumed; other actions return false and
                    // get the default handling.
                    if( i == EditorInfo.IME_ACTION_DONE )
                        {
                        String name = editText.getText().toString();
                        // An empty or duplicate name leaves the site unchanged, but the field and
                        // keyboard are still removed. A rename looks the site up by editPosition
                        // in the current list, then reloads the list from the store.
                        if( name.length() > 0 && !hasSiteNamed( name ) )
                            {
                            Site site = getSite( editPosition );
                            RemoteCallActivity.getConfigStore().renameSite(name,site.getSiteId());
                            sites = RemoteCallActivity.getConfigStore().getSites();
                            addNewSiteRowIfMissing();
                            notifyDataSetChanged();
                            }

                        //dismiss the keyboard

                        InputMethodManager keyboard = (InputMethodManager)
                            activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                        keyboard.hideSoftInputFromWindow( editText.getWindowToken(), 0 );

                        editText.setVisibility( View.INVISIBLE );
                        childAt.removeView( editText );
                        editText = null;

                        rv = true;
                        }

                    return rv;
                    }
                } );

            // Replaces any earlier touch listener on the list and stays set after editing ends; it
            // acts only while editText is non-null.
            activity.getSiteList().setOnTouchListener( new View.OnTouchListener()
                {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                    if( editText != null )
                        {
                        //if the click is outside the editText, then kill the keyboard and the editText
                        Rect rect = new Rect();
                        // The field's rect in the row, moved into the list's coordinates.
                        editText.getHitRect( rect );
                        rect.offset( childAt.getLeft(), childAt.getTop() );
                        // A touch outside the field removes it without renaming.
                        if( !rect.contains((int)motionEvent.getX(),(int)motionEvent.getY() ) )
                            {
                            InputMethodManager keyboard = (InputMethodManager)
                                activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                            keyboard.hideSoftInputFromWindow( editText.getWindowToken(), 0 );
                            editText.setVisibility( View.INVISIBLE );
                            childAt.removeView( editText );
                            editText = null;
                            }
                        }
                    // Returning false lets the list handle every touch as usual, including the one
                    // that closed the field.
                    return false;
                    }
                });
            }
        }

    /**
     * Deletes the site at position from the store and returns the store's result unchanged.
     */
    public int removeSite( int position )
        {
        Site site = sites.get( position );
        int rv = RemoteCallActivity.getConfigStore().deleteSite( site.getSiteId() );
        sites = RemoteCallActivity.getConfigStore().getSites();
        // If the store has no sites left, its current site and stored schemas are cleared. The
        // "new building" row is then added back as needed.
        if( sites.size() == 0 )
            {
            RemoteCallActivity.getConfigStore().clearCurrentSite();
            RemoteCallActivity.getConfigStore().clearCommonApis();
            RemoteCallActivity.getConfigStore().clearMopApis();
            }
        addNewSiteRowIfMissing();
        notifyDataSetChanged();
        return rv;
        }
    @Override
    public int getCount()
        {
        return sites.size();
        }

    @Override
    public Object getItem(int i)
        {
        return getSite( i );
        }

    @Override
    public long getItemId(int i)
        {
        return sites.get( i ).getSiteId();
        }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
        {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A row is inflated only when no recycled view is given; its holder goes in the view's tag
        // so reuse skips the view lookups.
        if (view == null)
            {
            holder = new SiteHolder();
            view = inflater.inflate( R.layout.multisite_list_row, null );
            holder.nameView = (TextView) view.findViewById( R.id.siteName );
            holder.nameView.setTypeface( typeface );
            holder.logo = (ImageView) view.findViewById( R.id.floorsLogo );
            view.setTag(holder);
            }
        else
            {
            holder = (SiteHolder) view.getTag();
            }
        holder.nameView.setText( sites.get( i ).getSiteName() );
        // The plus image is set only for the "new building" row; a reused row gets the logo back.
        if( sites.get( i ).getSiteId() == 9999 )
            {
            holder.logo.setImageResource( R.drawable.plus );
            }
        else
            {
            holder.logo.setImageResource( R.drawable.floors_logo );
            }
        return view;
        }
    }
