/*
 * Holds a site row's name text and logo image, kept in the row view's tag for reuse.
 */
package com.jalveria.mop;

import android.widget.ImageView;
import android.widget.TextView;

public class SiteHolder
    {
    public TextView nameView;
    public ImageView logo;
    }
