/*
 * Shows a swipeable gallery of photos bundled as assets, with captions that can be toggled and
 * options to share the current photo or use it as wallpaper. A pager adapter builds one viewer
 * fragment per entry of the photo file array, paired with the title and caption at the same index.
 * It keeps weak references to live pages so the activity can push caption visibility to them.
 * Caption visibility is one boolean that survives recreation through the saved-instance bundle.
 * Setting wallpaper first checks the storage-write permission, then copies the asset to the public
 * pictures folder, registers it with the media store and offers a set-as chooser, with a direct
 * wallpaper write as a fallback.
 */
package com.mivorio.dev385961.app363321;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery40566_Content extends MivorioActivity
		implements ViewPager.OnPageChangeListener
{
	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * Set to 2 before a permission request; the rationale dialog passes it as the request code,
	 * which matches the case handled in onRequestPermissionsResult.
	 */
	private int permissionRequestCode;
	int startIndex = -1;
	/**
	 * When true, onCreate jumps to the page index passed in the launch intent.
	 */
	private boolean useIntentIndex = true;
	/**
	 * False when the platform check reports wallpaper as unsupported; it gates the context-menu
	 * entry, the options item and every wallpaper path.
	 */
	private boolean wallpaperEnabled = !SettingsCheck.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct wallpaper write and cleared on failure or once the change broadcast
	 * arrives, so only a change started here shows the success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Current caption visibility; starts from captionsEnabled and is saved under the key
	 * "CaptionState".
	 */
	private boolean captionState = captionsEnabled;
	private AdManager adManager = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery40566_activity_title);
		// A recreated activity restores the toggle from the bundle, defaulting to shown when the
		// key is absent.
		captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true)
				: captionsEnabled;
		adManager = AdManager.getInstance(this);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		registerReceiver(wallpaperReceiver, intentFilter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels for the current screen density; for example, a density of 2.0
		// gives 32 px between pages.
		int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(marginPixels);
		// The adapter must be attached before setCurrentItem below, or there would be no pages to
		// jump to.
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		if (useIntentIndex)
		{
			int index = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				// A missing extra yields -1, which leaves the pager on page 0.
				index = extras.getInt("index_position", -1);
			}

			if (index != -1)
			{
				// Passing false jumps straight to the page without a scroll animation.
				pager.setCurrentItem(index, false);
			}
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout, AdPosition.Direction.UP);
	}

	/**
	 * Maps each unpinned detail style to its pinned counterpart, so this screen always uses a
	 * pinned style; any other style passes through unchanged.
	 */
	protected int getDetailOverridesResId()
	{
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			resId = R.style.DetailOverrides_PinnedNoImage;
		}

		return resId;
	}

	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery40566_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return true;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Entries are told apart by group id: group 1 for wallpaper and group 3 for share, which
		// onContextItemSelected switches on.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
		{
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		int index = pager.getCurrentItem();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				if (wallpaperEnabled)
				{
					checkPermissionAndSave();
				}
				break;
			// Group 2 is consumed without any action.
			case 2:
				break;
			case 3:
				if (shareEnabled)
				{
					Intent shareIntent = this.createShareIntent(index);
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// Request code 2 comes from checkPermissionAndSave; the wallpaper flow continues only when
		// the first result is granted, and a denial does nothing.
		switch (requestCode)
		{
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Uses the page that is current when the answer arrives, not the page that was
				// current when the request was made.
				applyWallpaperOrSetAs(pager.getCurrentItem());
			}

			return;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		// Items for features that are turned off are removed from the inflated menu, so the menu
		// only ever offers usable actions.
		if (menu != null)
		{
			if (!captionsEnabled)
			{
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled)
		{
			// Added after inflation so it exists only when sharing is enabled.
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected void onPause()
	{
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the ad into the same layout that onCreate fills.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout, AdPosition.Direction.UP);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.captions:
			// Flips the shared state that new pages read when getItem builds them.
			captionState = !captionState;
			int currentIndex = pager.getCurrentItem();
			// Only the visible page animates its caption; the off-screen pages in the loop below
			// switch without animation.
			updateFragmentCaption(currentIndex, captionState, true);

			// Walks the cached weak references, skipping positions that were never instantiated,
			// were destroyed or have been collected.
			for (int i = 0; i < pagerAdapter.getCount(); ++i)
			{
				Fragment cachedFragment = null;
				WeakReference<Fragment> fragmentReference = pagerAdapter.fragments.get(i);
				if (fragmentReference != null)
				{
					cachedFragment = fragmentReference.get();
				}

				PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
				if (i != currentIndex && fragment != null)
				{
					fragment.setCaptionVisible(captionState, false);
				}
			}

			return true;
		case R.id.set_as_wallpaper:
			checkPermissionAndSave();
			return true;
		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Updates both the page leaving view and the one entering it, so neither shows a stale
		// caption while dragging; position + 1 past the last page is ignored by the range check in
		// updateFragmentCaption.
		updateFragmentCaption(position, captionState, false);
		updateFragmentCaption(position + 1, captionState, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public final void onPageSelected(int position)
	{
		updateFragmentCaption(position, captionState, false);
	}

	/**
	 * Returns null when sharing is off or the index has no photo; otherwise it returns a chooser
	 * that wraps a SEND intent whose stream extra is a content URI made of the file asset
	 * provider's authority followed by the asset path.
	 */
	private Intent createShareIntent(int photoIndex)
	{
		Intent intent = null;
		if (shareEnabled)
		{
			if (shareEnabled)
			{
				intent = new Intent("android.intent.action.SEND");
				intent.setType("image/jpeg");
				String photoPath = getPhotoPath(photoIndex);
				if (photoPath != "")
				{
					intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.mivorio.dev385961.app363321.provider.FileAssetProvider/" + photoPath));
				}
				else
				{
					intent = null;
				}
			}

			if (intent != null)
			{
				// Wrapping the intent in a chooser shows the app picker every time rather than
				// reusing a default handler.
				intent = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}

		return intent;
	}

	/**
	 * Has three outcomes: the permission is already granted and the wallpaper flow runs at once, a
	 * rationale dialog appears first, or the system prompt appears directly.
	 */
	private void checkPermissionAndSave()
	{
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			String message;
			// The support library returns true here when the user has denied the permission before
			// without blocking further prompts.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						// Cancel leaves the permission ungranted and nothing else happens.
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery40566_Content.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						}
					}
				};
				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create();
				alertDialog.show();
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else
		{
			// The permission is already held, so no result callback will follow and the flow runs
			// immediately.
			applyWallpaperOrSetAs(pager.getCurrentItem());
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// onCreate reads the same key, so both paths agree on the restored value.
		if (savedInstanceState != null)
		{
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putBoolean("CaptionState", captionState);
		}
	}

	/**
	 * Returns an empty string for an out-of-range index or an empty array entry; otherwise it
	 * returns the gallery folder prefix plus the file name, so entry "a.jpg" becomes the prefix
	 * followed by "/a.jpg".
	 */
	private String getPhotoPath(int photoIndex)
	{
		String assetPath = "";
		String[] paths = getResources().getStringArray(R.array.Gallery40566_photo_files);
		if (photoIndex >= 0 && photoIndex < paths.length && paths[photoIndex] != "")
		{
			assetPath = "Gallery40566/gallery_363321_385961_40566/" + paths[photoIndex];
		}

		return assetPath;
	}

	// Copies the photo asset into the public pictures folder and returns the file URI
	private Uri exportPhotoUri(int photoIndex, boolean forWallpaper)
	{
		String assetPath = getPhotoPath(photoIndex);
		File exportFile = null;
		Uri uri = null;
		if (assetPath != "")
		{
			uri = Uri.parse(assetPath);
			if (uri != null)
			{
				String fileName = uri.getLastPathSegment();
				// The extension keeps its dot, so "sunset.jpg" gives ".jpg".
				String extension = fileName.substring(fileName.lastIndexOf("."));
				// Wallpaper exports take the base name "wallpaper" and keep the asset's extension,
				// so "sunset.jpg" is written as "wallpaper.jpg" or a numbered variant of it.
				if (forWallpaper)
				{
					if (fileName != null && !"".equals(fileName))
					{
						extension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
					else
					{
						extension = ".jpg";
						fileName = "wallpaper";
					}
				}
				else if (fileName == null || "".equals(fileName))
				{
					extension = ".jpg";
					fileName = "image";
				}

				File folder;
				// From SDK 8 onward the platform's public pictures directory is used; older
				// versions build the same location by hand from the storage root.
				if (Build.VERSION.SDK_INT >= 8)
				{
					folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Ganesh Bhajan");
				}
				else
				{
					folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Ganesh Bhajan");
				}

				if (!folder.exists())
				{
					folder.mkdirs();
				}

				String directory = folder.getAbsolutePath();
				String filePath = null;
				if (directory != null)
				{
					filePath = uniqueFilePath(directory, fileName, extension);
				}

				if (filePath != null)
				{
					uri = Uri.parse(filePath);
					if (uri != null)
					{
						exportFile = new File(uri.getPath());
					}
				}
				else
				{
					uri = null;
				}

				if (exportFile != null)
				{
					try
					{
						// Opens the asset by its path inside the APK; this throws IOException if
						// the asset is missing, which leads to the catch below.
						AssetFileDescriptor descriptor = getResources().getAssets().openFd(assetPath);
						copyAssetToFile(descriptor, exportFile);
						// Asks the media scanner to index the new file so it appears in gallery
						// apps.
						this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
						return uri;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
						// A partial copy is not left to be offered as the wallpaper
						exportFile.delete();
					}
				}
			}
		}

		return uri;
	}

	// Appends an increasing number to the base name until no file with that name exists
	private static String uniqueFilePath(String directoryPath, String baseName, String extension)
	{
		String fileName = baseName + extension;
		File file = new File(directoryPath, fileName);

		// The update clause rebuilds the File after each rename, so the loop ends at the first
		// unused name; if "p.jpg" and "p1.jpg" exist, it tries "p2.jpg" next and stops there when
		// that name is free.
		for (int i = 0; file.exists(); file = new File(directoryPath, fileName))
		{
			++i;
			fileName = baseName + i + extension;
		}

		return "file://" + directoryPath + File.separator + fileName;
	}

	/**
	 * Streams the asset into the target file in 8 KB chunks; any read, write or close failure is
	 * logged and rethrown so the caller can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File targetFile) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			byte[] buffer = new byte[8192];
			int len;
			is = new BufferedInputStream(assetFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(targetFile));
			// read returns -1 only at end of stream, and each write uses len because the last
			// chunk is usually shorter than the buffer.
			while ((len = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, len);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}

				if (os != null)
				{
					os.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	// Offers a "set picture as" chooser, or sets the wallpaper directly on old platforms
	private void applyWallpaperOrSetAs(int photoNumber)
	{
		if (wallpaperEnabled)
		{
			// SDK 9 and later, or a fallback that supports set-as, takes the chooser route; all
			// other cases write the asset straight to the wallpaper manager in the else branch.
			if (Build.VERSION.SDK_INT >= 9 || FallbackHandler.supportsSetAs())
			{
				if (wallpaperEnabled)
				{
					String imagePath = getPhotoPath(photoNumber);
					if (imagePath != "")
					{
						boolean found = false;
						// Every call exports a fresh copy, so repeated use leaves numbered
						// wallpaper files in the pictures folder.
						Uri exportedImageUri = this.exportPhotoUri(photoNumber, wallpaperEnabled);
						File exportedImageFile = new File(exportedImageUri.getPath());
						String absoluteImagePath = exportedImageFile.getAbsolutePath();
						ContentResolver cr = getContentResolver();
						String[] mediaStoreProjection = new String[]{MediaStore.Images.Media._ID};
						Uri uriInMediaStore = null;
						// Looks for a media-store row whose data column equals the exported file's
						// absolute path; a match is reused, and otherwise a new row is inserted
						// for the file.
						Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreProjection,
								MediaStore.Images.Media.DATA + "=? ", new String[]{absoluteImagePath}, null);
						if (cursor != null && cursor.moveToFirst())
						{
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							// The row id is appended to the images collection URI; for example, id
							// 42 becomes the collection URI followed by "/42".
							uriInMediaStore = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
							found = true;
						}
						else if (exportedImageFile.exists())
						{
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, absoluteImagePath);
							uriInMediaStore = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							if (uriInMediaStore == null)
							{
								found = false;
							}
							else
							{
								found = true;
							}
						}
						if (cursor != null)
						{
							cursor.close();
						}

						if (found && uriInMediaStore != null)
						{
							// ATTACH_DATA with an image type lets the user pick a handler, such as
							// a wallpaper or contact-photo setter, for the media-store URI.
							Intent setAs = new Intent("android.intent.action.ATTACH_DATA");
							setAs.setDataAndType(uriInMediaStore, "image/*");
							setAs.putExtra("mimeType", "image/*");
							setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(setAs, getString(R.string.set_as_chooser_title));
							// The new-task flag makes the chosen handler start in its own task.
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							AnalyticsHelper.sendEvent("Photo", "Set picture as", imagePath);
							AnalyticsHelper.sendTrackerEvent("Photo", "Set picture as", null);

							try
							{
								startActivity(chooserIntent);
							}
							catch (ActivityNotFoundException notFound)
							{
								// Reached when no installed activity handles the chooser; the
								// fallback handler is preferred, and otherwise the asset is
								// written directly as the wallpaper.
								if (FallbackHandler.isAvailable())
								{
									FallbackHandler.showFallback(this);
								}
								else
								{
									try
									{
										if (imagePath != "")
										{
											try
											{
												// Raised before the write so the WALLPAPER_CHANGED
												// broadcast it triggers shows the success toast.
												wallpaperPending = true;
												InputStream wallpaper_is = getResources().getAssets().open(imagePath);
												try
												{
													WallpaperManager.getInstance(this).setStream(wallpaper_is);
												}
												finally
												{
													// The asset stream is closed in the finally block
													// whether or not setStream succeeds.
													wallpaper_is.close();
												}
												AnalyticsHelper.sendEvent("Photo", "Set as wallpaper", imagePath);
												AnalyticsHelper.sendTrackerEvent("Photo", "Set as wallpaper", null);
											}
											catch (IOException ex)
											{
												// Cleared on failure so a later, unrelated wallpaper
												// change does not show the success toast.
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException npe)
									{
										// Ignored: the wallpaper simply stays unchanged
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// Direct path: no file is exported, and the asset stream is handed straight to the
				// wallpaper manager.
				String imagePath = getPhotoPath(photoNumber);
				if (imagePath != "")
				{
					try
					{
						wallpaperPending = true;
						InputStream wallpaper_is = getResources().getAssets().open(imagePath);
						try
						{
							WallpaperManager.getInstance(this).setStream(wallpaper_is);
						}
						finally
						{
							wallpaper_is.close();
						}
						AnalyticsHelper.sendEvent("Photo", "Set as wallpaper", imagePath);
						AnalyticsHelper.sendTrackerEvent("Photo", "Set as wallpaper", null);
					}
					catch (IOException ex)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Positions outside 0..count-1 are ignored; instantiateItem returns the fragment the adapter
	 * already holds for the position, or builds one through getItem.
	 */
	private void updateFragmentCaption(int position, boolean visible, boolean animate)
	{
		if (position >= 0 && position < pagerAdapter.getCount())
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null)
			{
				fragment.setCaptionVisible(visible, animate);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Builds pages from the asset arrays and records a weak reference per position, so the
	 * activity can reach live pages without keeping destroyed ones alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			// Clearing the reference makes the caption loop in onOptionsItemSelected skip this
			// position until it is instantiated again.
			WeakReference<Fragment> fragmentReference = fragments.get(position);
			if (fragmentReference != null)
			{
				fragmentReference.clear();
			}
		}

		public final int getCount()
		{
			// The array is read on each call, so the count always matches the bundled photo list.
			String[] photos = getResources().getStringArray(R.array.Gallery40566_photo_files);
			return photos.length;
		}

		public final Fragment getItem(int position)
		{
			Fragment result = null;
			Resources r = getResources();
			if (r != null)
			{
				String[] fileNameArray = r.getStringArray(R.array.Gallery40566_photo_files);
				String[] titleArray = r.getStringArray(R.array.Gallery40566_photo_titles);
				String[] captionArray = r.getStringArray(R.array.Gallery40566_photo_captions);
				if (fileNameArray != null && titleArray != null && captionArray != null)
				{
					// The same position indexes the file, title and caption arrays, so the title
					// and caption arrays need at least as many entries as the file array.
					String path = "Gallery40566/gallery_363321_385961_40566/" + fileNameArray[position];
					String title = titleArray[position];
					String caption = captionArray[position];
					// The new page receives the current captionState, so pages created after a
					// toggle match it.
					result = PhotoViewerFragment.newInstance(path, title, caption, captionState, adManager);
				}
			}

			return result;
		}

		// Keeps a weak reference to each instantiated page for later caption updates
		public final Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass returns the fragment it already holds for this position, or builds
			// and adds a new one.
			Object object = super.instantiateItem(container, position);
			if (object != null)
			{
				Fragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> fragmentReference = fragments.get(position);
				if (fragmentReference != null)
				{
					// Clears any older reference for the position before replacing it with one to
					// the current fragment.
					fragmentReference.clear();
				}

				fragments.put(position, new WeakReference<>(fragment));
			}

			return object;
		}
	}

	/**
	 * Reacts to every WALLPAPER_CHANGED broadcast, but shows the success toast only while a direct
	 * write from this activity is pending, and then only once.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
