/*
 * Lists the user's Facebook photo albums in a two-column grid. It logs in first when there is no
 * access token, or the token lacks the user_photos permission. Albums are loaded in a Graph
 * request batch through the helper, and the grid is filled once the batch completes. Tapping an
 * album that has photos opens the photo grid with request code 1. When that returns RESULT_OK, the
 * data is passed up to this screen's caller and this screen closes. A login cancel or error is
 * only logged, which leaves the grid empty.
 */
package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.FacebookAlbum;
import com.facebook.FacebookHelper;
import com.facebook.login.LoginResult;
import com.facebook.GraphRequestBatch;
import com.localhookupdating.android.R;

import java.util.Arrays;
import java.util.List;

public class FacebookAlbumsActivity extends BaseActivity{

    RecyclerView albumGrid;

    private void bindViews() {
        albumGrid = findViewById(R.id.facebook_gallery);
    }

    /**
     * Fills the grid from the callback, only after the whole batch has finished, using the albums
     * the helper holds.
     */
    private void loadAlbumsAfterLogin (){
        FacebookHelper.getInstance().loadAlbums(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch batch) {
                populateAlbums();
            }
        });
    }

    /**
     * The layout manager and a fresh adapter are set on each call, from the helper's current album
     * list.
     */
    private void populateAlbums (){
        albumGrid.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        AlbumAdapter albumAdapter = new AlbumAdapter();
        albumAdapter.setAlbums(FacebookHelper.getInstance().getAlbums());
        albumGrid.setAdapter(albumAdapter);
    }

    private void checkLoginAndLoad (){
        // Login is needed when there is no current token or the token lacks user_photos; otherwise
        // albums load right away.
        if (AccessToken.getCurrentAccessToken() == null || !AccessToken.getCurrentAccessToken().getPermissions().contains("user_photos")) {
            // The permissions are passed as a single list element holding both names joined by a
            // comma.
            FacebookHelper.getInstance().logIn(this, Arrays.asList("public_profile,user_photos"), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN SUCCESS: ");
                    loadAlbumsAfterLogin();
                }

                @Override
                public void onCancel() {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN CANCEL: ");
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN ERROR: " + e.getLocalizedMessage());
                }
            });
        } else {
            loadAlbumsAfterLogin();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the helper's callback manager lets the login flow reach the callback given
        // in checkLoginAndLoad.
        FacebookHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the album-photos screen. Its chosen URL is passed on unchanged to
        // whoever opened this screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_albums);

        bindViews();
        checkLoginAndLoad();
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

        List<FacebookAlbum> albums;

        public void setAlbums (List<FacebookAlbum> albums) {
            this.albums = albums;
        }

        @Override
        public int getItemCount() {
            return (albums == null) ? 0 : albums.size();
        }

        @Override
        public void onBindViewHolder(final AlbumViewHolder holder, final int position) {
            // The cover image URL is built by the helper from the album's cover value.
            holder.cover.setImageURI(FacebookHelper.getInstance().getPictureUrl(albums.get(position).cover));
            holder.name.setText(albums.get(position).name);
            // Only albums with a photo list show a count and can be opened. The count fills the
            // x_items string with the list size; for example, 12 photos fills it with 12.
            if (!(albums.get(position).photos == null)) {
                holder.photoCount.setText(String.format(getResources().getString(R.string.x_items), albums.get(position).photos.size()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getBaseContext(), FacebookAlbumPhotosActivity.class);
                        // Puts the album in the intent under the serialized extra that the photo
                        // screen reads.
                        intent.putExtra(".facebookAlbumExtra", albums.get(position));
                        startActivityForResult(intent, 1);
                    }
                });
            } else {
                // a recycled row keeps no other album's count or tap
                holder.photoCount.setText("");
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.facebook_album_item_layout, parent, false);
            return new AlbumViewHolder(contentView);
        }
    }

    /**
     * Holds the cover, name and count views of one album tile.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView cover;
        TextView name;
        TextView photoCount;


        public AlbumViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.album_cover);
            name = view.findViewById(R.id.album_name);
            photoCount = view.findViewById(R.id.album_photo_number);
        }
    }
}
