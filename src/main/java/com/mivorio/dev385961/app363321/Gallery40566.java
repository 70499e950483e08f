/*
 * Shows a grid of photo thumbnails read from asset files listed in a string-array resource, and
 * opens a detail screen for a tapped photo. A long press opens a context menu that offers
 * set-as-wallpaper and share, depending on two static flags. For wallpaper, onContextItemSelected
 * first makes sure write access to external storage is granted, either directly or through a
 * rationale dialog and onRequestPermissionsResult. setPhotoAs then either streams the asset
 * straight into WallpaperManager, or copies it into the public Pictures folder, registers it with
 * MediaStore and opens an ACTION_ATTACH_DATA chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a toast on a wallpaper change, but only while
 * wallpaperInProgress is set. Sharing sends an ACTION_SEND chooser carrying a content URI built
 * from the asset path.
 */
package com.mivorio.dev385961.app363321;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery40566 extends MivorioActivity implements ItemClickListener {
    /**
     * Created in onCreate with the computed column width as thumbnail size and this activity as
     * click listener; stays null if the layout has no recycler view.
     */
    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * -1 means not yet known; onCreate fills it from AppSettings only while it still holds -1.
     */
    int categoryId = -1;
    /**
     * Set to 2 before the wallpaper permission request; the rationale dialog's listener reads it,
     * and onRequestPermissionsResult handles code 2.
     */
    int permissionRequestCode;
    /**
     * Context-menu group ids that pick the action; the item id of each menu entry carries the
     * adapter position instead.
     */
    private static final int CONTEXT_MENU_WALLPAPER = 1;
    private static final int CONTEXT_MENU_BROWSER = 2;
    private static final int CONTEXT_MENU_SHARE = 3;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Keeps the chosen position across the asynchronous permission request, so
     * onRequestPermissionsResult can still call setPhotoAs for the right photo.
     */
    private int selectedPosition;
    private int pendingIndex = -1;
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
     * so the success toast follows only this activity's own writes.
     */
    private boolean wallpaperInProgress = false;

    private static final boolean wallpaperEnabled;
    private static final boolean shareEnabled;

    /**
     * Computed in onCreate so that spanCount square tiles fill the display width; also passed to
     * the adapter as the thumbnail side.
     */
    private int columnWidth = 0;
    private int spanCount = 0;
    /**
     * 1 selects the grid layout with spacing; 0 or any other value gives a single-column list.
     */
    private int layoutMode = 1;

    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Binds one grid cell per entry of the thumbnail file array, building each cell's asset path
     * and asking the shared image loader for a drawable.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private AdManager imageLoader = null;
        int photoFilesArrayRes = R.array.Gallery40566_photo_index_files;
        Resources resources;
        String[] photoFiles;
        /**
         * Side length in pixels of the square thumbnail views, equal to the activity's
         * columnWidth.
         */
        private int thumbnailSize;
        private ItemClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = AdManager.getInstance(context);
            resources = context.getResources();
            // Read once here, so the item count stays fixed for the adapter's lifetime.
            photoFiles = resources.getStringArray(photoFilesArrayRes);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(v, thumbnailSize, this.clickListener);
        }

        /**
         * Holds one cell's ImageView and forwards taps and context-menu creation back to the
         * activity using the holder's current adapter position.
         */
        public final static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The context-menu listener is registered only if at least one menu action is
                // enabled, so with both flags off a long press shows no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                // Forces the thumbnail to a square of the computed size, which keeps grid cells
                // equal.
                if (this.thumbnail != null)
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
            }

            @Override
            public final void onClick(View view) {
                if(clickListener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) for a holder being
                    // removed; that value is passed on as is.
                    int pos = getAdapterPosition();
                    clickListener.onItemClick(pos);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // menu.add takes (group, itemId, order, title); the position goes in as the item
                // id so onContextItemSelected can recover which photo was pressed.
                int pos = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                    menu.add(CONTEXT_MENU_WALLPAPER, pos, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled)
                    menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.photo_context_menu_share);
            }
        }


        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            // Each asset path is relative to the assets root, under the same folder prefix that
            // getPhotoPath uses.
            if(holder != null && holder.thumbnail != null) {
                String photopath = "Gallery40566/gallery_363321_385961_40566/"
                    + photoFiles[position];
                ThumbnailLoadListener listener = new ThumbnailLoadListener(
                    holder.thumbnail, photopath);
                // The path is stored as the view's tag before loading. When loadImage returns a
                // drawable at once, it is shown and the tag cleared; otherwise the image is left
                // to the listener built with this view and path.
                holder.thumbnail.setTag(photopath);

                BitmapDrawable bd = imageLoader.loadImage(photopath, listener);
                if(bd != null) {
                    holder.thumbnail.setImageDrawable(bd);
                    holder.thumbnail.setTag(null);
                }
            }
        }
    }

    static {
        // Fixed once when the class loads, as the inverse of
        // SettingsCheck.isWallpaperUnsupported(). The adapter, the context menu and setPhotoAs all
        // read this same value.
        wallpaperEnabled = !SettingsCheck.isWallpaperUnsupported();
        // Sharing has no runtime condition, so the share entry is always added to the context
        // menu.
        shareEnabled = true;
    }

    /**
     * Inner class, so it reads and clears the enclosing activity's wallpaperInProgress flag.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED arrives for any wallpaper change; the flag limits the toast
            // to changes this activity started.
            if(wallpaperInProgress) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperInProgress = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register to get notified if the wallpaper changes
        IntentFilter wallpaperFilter = new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the two calls must stay matched or the
        // receiver leaks or the unregister throws.
        this.registerReceiver(wallpaperReceiver, wallpaperFilter);

        if(this.categoryId == -1)
            this.categoryId = AppSettings.getCategoryId(this);

        this.setToolbarTitle(R.string.Gallery40566_activity_title);

        // Initialize the RecyclerView
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if(recyclerView != null) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // A tile is at most a third of the shorter side, and spanCount rounds
            // width/columnWidth up. Portrait 1080x1920: min(360,640)=360, 1080/360=3 exactly, so 3
            // columns of 360. Landscape 1920x1080: 360, 1920/360=5 with remainder, so 6 columns,
            // width 1920/6=320.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / columnWidth;
            if (spanCount < (double)display.getWidth() / columnWidth)
                spanCount++;
            columnWidth = display.getWidth() / spanCount;

            // Set fixed size to optimize RecyclerView
            recyclerView.setHasFixedSize(true);
            switch(layoutMode)
            {
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    this.layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(this.layoutManager);
            this.adapter = new PhotoAdapter(this, this.columnWidth, this);
            if (this.layoutMode == 1)
            {
                // Spacing is added only in grid mode; the list layout gets no decoration.
                GridSpacingDecoration decoration = new GridSpacingDecoration(this, 4.0F);
                recyclerView.addItemDecoration(decoration);
            }
            recyclerView.setAdapter(this.adapter);
        }

        // Loads the content ad into the contentAdLayout container; onDelayedAdLoad repeats the
        // same call.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.Direction.UP);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        this.unregisterReceiver(this.wallpaperReceiver);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery40566_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the single static checker shared by every instance of this activity.
        return Gallery40566.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.Direction.UP);
    }

    private Uri copyAssetToPictures(int index, boolean isWallpaper)
    {
        String assetPath = getPhotoPath(index);
        if (assetPath != "") {
            Uri result = null;
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String originalFilename;
                String fileExtension;
                String finalFileName;

                originalFilename = assetUri.getLastPathSegment();
                // The extension keeps its leading dot, for example ".png" from "x.png".
                fileExtension = originalFilename.substring(originalFilename.lastIndexOf("."));

                if (isWallpaper == true) {
                    if (originalFilename != null && !"".equals(originalFilename)) {
                        fileExtension = originalFilename.substring(originalFilename.lastIndexOf("."));
                        finalFileName = "wallpaper";
                    } else {
                        finalFileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (originalFilename == null || "".equals(originalFilename)) {
                        originalFilename = "image";
                        fileExtension = ".jpg";
                    }
                    finalFileName = originalFilename;
                }

                File folder;
                // API 8 and later ask the system for the public Pictures directory; older releases
                // build the same location by hand under external storage root.
                if (Build.VERSION.SDK_INT >= 8)
                    folder = new File(Environment
                            .getExternalStoragePublicDirectory(Environment
                                    .DIRECTORY_PICTURES),
                            File.separator
                            + "Ganesh Bhajan");
                else
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Ganesh Bhajan");

                // The folder must exist before uniqueFileUrl probes it and before the copy opens
                // its output file.
                if (!folder.exists())
                    folder.mkdirs();

                File file = null;
                String finalImagePath = folder.getAbsolutePath();
                if (finalImagePath != null)
                    finalImagePath = uniqueFileUrl(finalImagePath, finalFileName, fileExtension);

                if (finalImagePath != null) {
                    result = Uri.parse(finalImagePath);
                    if (result != null)
                        file = new File(result.getPath());
                }

                // file is null only when no path could be built. A failed copy is logged and its
                // partial file deleted, so the returned URI names no file to offer.
                if (file != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package; for a
                        // compressed one it throws an IOException, which is caught below.
                        AssetFileDescriptor assetFileDescriptor = this.getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(assetFileDescriptor, file);
                        // Asks the media scanner to index the new file so gallery and wallpaper
                        // apps can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                result));
                    } catch (IOException io) {
                        io.printStackTrace();
                        file.delete();
                    }
                }
                return result;
            }
        }
        return null;
    }

    private static String uniqueFileUrl(String storageDir, String name, String ext) {
        String fileName = name + ext;
        File f = new File(storageDir, fileName);
        // append an increasing number until the file name is free
        for (int i = 0; f.exists(); f = new File(storageDir, fileName)) {
            ++i;
            fileName = name + i + ext;
        }
        return "file://" + storageDir + File.separator + fileName;
    }

    /**
     * Copies the asset's bytes into dest through buffered streams in 8 KB chunks. Any IOException
     * is logged and rethrown so the caller can delete the partial file, and both streams are
     * closed in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest)
            throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte buf[] = new byte[8192];
            int c;
            is = new BufferedInputStream(src.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dest));
            // read returns -1 only at end of stream; each chunk writes just the c bytes actually
            // read.
            while ((c = is.read(buf)) != -1) {
                os.write(buf, 0, c);
            }
        } catch (IOException io) {
            io.printStackTrace();
            throw io;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException io) {
                io.printStackTrace();
                throw io;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps a grid position to an asset path using the full-size file array. Both arrays must hold
     * matching entries at each index, and position must be within range. An empty entry yields "",
     * which callers test before doing any work.
     */
    private String getPhotoPath(int position)
    {
        String assetPath = "";
        String[] photos = getResources().getStringArray(R.array.Gallery40566_photo_files);
        if(photos[position] != "")
            assetPath = "Gallery40566/gallery_363321_385961_40566/" + photos[position];
        return assetPath;
    }

    /**
     * Does nothing unless wallpaper is enabled. Before API 9, when no fallback is needed, it
     * writes the asset straight to WallpaperManager. Otherwise it copies the asset to Pictures,
     * gets a MediaStore content URI for it, and lets the user pick an app through an
     * ACTION_ATTACH_DATA chooser.
     */
    private void setPhotoAs(int position)
    {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < 9 && !FallbackHandler.isFallbackNeeded()) {
                String assetPath = getPhotoPath(position);
                if (assetPath != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast that follows
                        // finds it set; the catch clears it when the write fails.
                        wallpaperInProgress = true;
                        InputStream imageStream = this.getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(imageStream);
                        } finally {
                            // The asset stream is closed even when setStream throws.
                            imageStream.close();
                        }

                        AnalyticsHelper.sendEvent("Photo", "Set as wallpaper", assetPath);
                        AnalyticsHelper.sendTrackerEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperInProgress = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(wallpaperEnabled) {
                String assetPath = getPhotoPath(position);

                Intent setAs = null;
                if (assetPath != "") {
                    // wallpaperEnabled is true on this branch, so the copy is named "wallpaper"
                    // with a number added if needed.
                    Uri result = copyAssetToPictures(position, wallpaperEnabled);
                    File file = new File (result.getPath());
                    String absolutePath = file.getAbsolutePath();
                    ContentResolver resolver = getContentResolver();
                    // Check if the file already exists as MediaStore URI; if not, insert into MediaStore.
                    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.MediaColumns._ID },
                            MediaStore.MediaColumns.DATA + "=? ",
                            new String[] { absolutePath }, null);

                    Uri pathUri = null;
                    if(cursor != null && cursor.moveToFirst())
                    {
                        // An existing row is reused by appending its _ID to the images content
                        // URI, which avoids a duplicate entry for the same file.
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        pathUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    else if(file.exists())
                    {
                        // A new row is inserted only for a file that was actually written; when
                        // neither case applies, pathUri stays null and no chooser opens.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, absolutePath);
                        pathUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null)
                        cursor.close();

                    if(pathUri != null) {
                        // Sets the selected results to be set as an image
                        setAs = new Intent(Intent.ACTION_ATTACH_DATA);
                        setAs.setDataAndType(pathUri, "image/*");
                        // Besides the typed data, the MIME type is also repeated as a plain
                        // "mimeType" extra on the intent.
                        setAs.putExtra("mimeType", "image/*");
                        // The grant flags let the chosen app open the content URI without holding
                        // storage permission itself.
                        setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                if(setAs != null)
                {
                    // Create activity to select a receiver to set the wallpaper
                    Intent chooser = Intent.createChooser(setAs, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app's screen start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    AnalyticsHelper.sendEvent("Photo", "Set picture as", assetPath);
                    AnalyticsHelper.sendTrackerEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException notFound) {
                        // With no app able to take ACTION_ATTACH_DATA, the fallback screen is
                        // shown when available; otherwise the asset is written straight to
                        // WallpaperManager, as in the pre-API-9 branch.
                        if(FallbackHandler.isAvailable()) {
                            FallbackHandler.showFallback(this);
                        }
                        else
                        {
                            try {
                                if (assetPath != "") {
                                    wallpaperInProgress = true;
                                    InputStream imageStream = this.getResources().getAssets().open(assetPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(imageStream);
                                    } finally {
                                        imageStream.close();
                                    }

                                    AnalyticsHelper.sendEvent("Photo", "Set as wallpaper", assetPath);
                                    AnalyticsHelper.sendTrackerEvent("Photo", "Set as wallpaper", null);
                                }
                            } catch (IOException e) {
                                wallpaperInProgress = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } catch(NullPointerException npe) {

                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Code 2 is used by both request paths in onContextItemSelected; all other codes are
        // passed to the base class.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(selectedPosition);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the adapter position set in onCreateContextMenu; -1 (no position)
        // skips handling and goes to the base class.
        int id = item.getItemId();
        if(id != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_WALLPAPER:
                    if (wallpaperEnabled) {
                        // Stored before any request so the dialog listener and the result callback
                        // agree on code 2 and on the photo to use.
                        permissionRequestCode = 2;
                        this.selectedPosition = id;

                        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // The explanation dialog appears only when the system says a rationale
                            // is due; OK requests the permission, Cancel does nothing.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = this.getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch(which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery40566.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener);
                                builder.create().show();
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                            // Permission is already granted, so the wallpaper step runs at once.
                            setPhotoAs(this.selectedPosition);
                        }
                    }
                    break;
                // No menu entry with this group id is added in onCreateContextMenu, so this case
                // only consumes the selection.
                case CONTEXT_MENU_BROWSER:
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String assetPath = getPhotoPath(id);
                            if (assetPath != "") {
                                // The stream is a content URI whose path is the asset path under
                                // the app's file asset provider authority, wrapped in a chooser
                                // titled with share_using.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev385961.app363321.provider.FileAssetProvider/" + assetPath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; every handled group returns true to
                    // mark the selection consumed.
                    return super.onContextItemSelected(item);
            }
            return true;
        }


      return super.onContextItemSelected(item);
    }

    /**
     * Opens the detail activity for the tapped position, passing it as the "index_position" extra.
     * The class is looked up by name, and if it cannot be found the tap is silently ignored.
     */
    @Override
    public void onItemClick(int position) {
    try{
        Class<?> detailClass = Class.forName("com.mivorio.dev385961.app363321.Gallery40566_Content");
        Intent intent = new Intent(this, detailClass);
        // CLEAR_TOP reuses an existing detail activity in the task instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("index_position", position);
        IntentLauncher.launch(this, intent);
    }
    catch(ClassNotFoundException notFound) {

    }
    }
}
