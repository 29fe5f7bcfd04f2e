/*
 * Shows the photos of one album, passed in as a serialized extra, in a two-column grid titled with
 * the album name. Tapping a photo puts its URL in the result under the Facebook URL extra with
 * RESULT_OK and closes the screen, so the calling screen can pass the choice on.
 */
package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.FacebookAlbum;
import com.facebook.FacebookPhoto;
import com.localhookupdating.android.R;

import java.util.List;

public class FacebookAlbumPhotosActivity extends BaseActivity {

    RecyclerView photoGrid;
    TextView toolbarTitle;

    private void bindViews (){
        toolbarTitle = findViewById(R.id.toolbar_title);
        photoGrid = findViewById(R.id.facebook_gallery);
    }

    private void setupGrid (){
        photoGrid.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        PhotoAdapter photoAdapter = new PhotoAdapter();

        // The album is read from the intent; its photo list goes to the adapter and its name to
        // the toolbar title.
        FacebookAlbum album = (FacebookAlbum) getIntent().getSerializableExtra(".facebookAlbumExtra");
        photoAdapter.setPhotos(album.photos);
        photoGrid.setAdapter(photoAdapter);

        toolbarTitle.setText(album.name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_facebook_album_photos);
        bindViews();
        setupGrid();
    }

    /**
     * Holds the album's photo list; a null list shows as an empty grid.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        List<FacebookPhoto> photos;

        public void setPhotos (List<FacebookPhoto> photos) {
            this.photos = photos;
        }

        @Override
        public int getItemCount() {
            return (photos == null) ? 0 : photos.size();
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
            // The drawee view loads the image from the photo's URL.
            holder.image.setImageURI(photos.get(position).url);
            // The click reads the URL at the position bound here and returns it as this screen's
            // result.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent ();
                    intent.putExtra(".facebookUrlExtra", photos.get(position).url);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.picture_gallery_item_layout, parent, false);
            return new PhotoViewHolder(contentView);
        }
    }

    /**
     * Caches the image view found in each inflated grid item.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView image;

        public PhotoViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
        }
    }
}
