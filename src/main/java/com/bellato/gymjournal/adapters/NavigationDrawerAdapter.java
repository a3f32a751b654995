/*
 * Supplies a list view with one row per navigation drawer item, each showing the item's image
 * resource and title string resource in the light Roboto typeface. The adapter reads straight from
 * the list it was given, so the rows reflect whatever that list holds when the view asks for them.
 * Each getView call inflates a fresh row and fills it from getItem.
 */
package com.bellato.gymjournal.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.model.NavigationDrawerItem;
import com.bellato.gymjournal.utils.TypefacesHelper;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class NavigationDrawerAdapter extends BaseAdapter
{
    private Context                     mContext;
    /**
     * Held by reference, not copied; changes made to the caller's list show up on the next redraw.
     */
    private List<NavigationDrawerItem>  mItemsList;

    public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> itemList)
    {
        mContext    = context;
        mItemsList  = itemList;
    }

    @Override
    public int getCount()
    {
        // A null list given to the constructor makes this throw NullPointerException.
        return mItemsList.size();
    }

    @Override
    public NavigationDrawerItem getItem(int position)
    {
        return mItemsList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        final LayoutInflater inflater                   = LayoutInflater.from(mContext);
        final View           navDrawerItemContainerV    = inflater.inflate(R.layout.nav_drawer_list_item, null);
        final ImageView      navDrawerItemImageIV       = (ImageView) navDrawerItemContainerV.findViewById(R.id.nav_drawer_item_image);
        final TextView       navDrawerItemTitleTV       = (TextView)  navDrawerItemContainerV.findViewById(R.id.nav_drawer_item_text);

        // Position indexes straight into the list; anything outside 0..size-1 throws
        // IndexOutOfBoundsException.
        final NavigationDrawerItem item = getItem(position);

        // Init fields
        navDrawerItemImageIV    .setImageResource(item.getImgResId());
        // The int overload of setText resolves a string resource id rather than printing the
        // number.
        navDrawerItemTitleTV    .setText(item.getTitleResId());
        // Set typeface
        final Typeface robotoTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_LIGHT);
        navDrawerItemTitleTV    .setTypeface(robotoTypeface);

        return navDrawerItemContainerV;
    }
}
