package com.fenvivan.ottplah.playlists;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.R;

/**
 * Screen listing every playlist; the list itself is PlaylistFragment, placed by the layout. The
 * toolbar action opens SrcPlaylistActivity without extras, which creates a new playlist.
 */
public class PlaylistActivity extends BaseActivity {

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.playlists_toolbar);
        // The title is set before setSupportActionBar, so the action bar keeps it instead of the
        // activity label.
        toolbar.setTitle(R.string.item_all_playlists);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_24_arrow_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_add_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_playlist) {
            startActivity(new Intent(this, SrcPlaylistActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
