/*
 * Supplies the two pages of a tab pager: page 0 is the live programme guide list and page 1 is the
 * archive. Fragments are created fresh when the pager asks for a page, and tab titles come from
 * string resources through the stored context.
 */
package com.fenvivan.ottplah.channelDetails;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.channelDetails.archive.ArchiveFragment;
import com.fenvivan.ottplah.channelDetails.epgList.EpgListFragment;

public class ChannelDetailsPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    /**
     * The behaviour flag goes unchanged to FragmentPagerAdapter, and the context is kept only for
     * resolving tab titles.
     */
    ChannelDetailsPagerAdapter(@NonNull FragmentManager fm, int behaviour, Context context) {
        super(fm, behaviour);
        this.context = context;
    }
    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields an archive page, so position 1 and out-of-range values
        // behave alike.
        switch (position) {
            case 0:
                return new EpgListFragment();
            case 1:
                return new ArchiveFragment();
        }
        return new ArchiveFragment();
     }
    @Override public int getCount() { return 2; }
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:  return context.getString(R.string.media_tab_item_live);
            case 1:  return context.getString(R.string.media_tab_item_archive);
        }
        // Positions outside 0 and 1 get an empty tab title.
        return "";
    }
}
