/*
 * Lists the device's JPEG and PNG images in a four-column grid grouped under month headers, lets
 * the user pick one from the grid, from a shared stream or from a picker, previews it, and offers
 * target sizes before starting CorrectActivity. onCreate builds the UI and checks storage
 * permissions. Once they are granted, startLoading opens any shared image and runs LoadTask, which
 * fills the static images list, the sections array and imageCount, and then attaches ImageAdapter.
 * onResume re-sorts that list through SortTask whenever the static dataLoaded flag is set.
 * selectedImage is shared by the preview, size and custom-size dialogs, and every size handler
 * reads it.
 */
package bravatro.enlargecorrectimage;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Grid of headers and thumbnails; it gets its adapter from LoadTask's first progress update.
	 */
	private GridView gridView = null;
	/**
	 * Null until LoadTask's first onProgressUpdate creates it; SortTask also calls
	 * notifyDataSetChanged on it.
	 */
	private ImageAdapter adapter;
	/**
	 * Number of entries the adapter reports. queryImages sets it once the query finishes and
	 * SortTask sets it after replacing the list.
	 */
	private int imageCount;
	/**
	 * Month sections for the grid's SectionIndexer, built by queryImages in list order.
	 */
	Section[] sections;
	/**
	 * Static list shared by LoadTask, SortTask, the adapter and the grid click handler. It holds
	 * header items and image items in display order.
	 */
	public static ArrayList<ImageItem> images = new ArrayList<>();
	/**
	 * Static flag; when onResume finds it true, it clears the flag and starts SortTask.
	 */
	public static boolean dataLoaded;
    private EditText customWidthInput;
	private EditText customHeightInput;
    private CheckBox keepAspectCheck;
	/**
	 * Longer side of the real display in pixels, used as the "screen" target size.
	 */
	private int screenSize;
	/**
	 * Image whose preview and size dialogs are open. Grid taps and loadImageFromUri set it.
	 */
	private ImageItem selectedImage = null;
	/**
	 * onCreate replaces this with a quarter of the screen width so the four cells are about
	 * square, for example 1080 / 4 = 270.
	 */
	private int thumbHeight = 89;
	/**
	 * Set when onResume starts a re-sort. The back key then shows the review dialog once and
	 * clears it.
	 */
	public boolean reviewEligible;
	/**
	 * Set when a shared image opened the preview at start-up; while it is true the back key never
	 * shows the review dialog.
	 */
	public boolean selectShown;

	private Animation dialogBackAnim;
	private Animation dialogOpenAnim;
	private Animation openOnAnim;
	private Animation openUnderAnim;
	private Animation closeOnAnim;
	private Animation closeUnderAnim;
	/**
	 * Month-and-year pattern used both to group images into sections and as the section label;
	 * onCreate may switch it to year first.
	 */
	String dateFormat = "MM/yyyy";

	/**
	 * Decodes a preview in two passes: a bounds-only read gives the size, then a sampled decode.
	 * The sample size is the longer side divided by 720, rounded down: for 4000x3000 that is
	 * floor(5.55) = 5. Below 1440 pixels the result is 0 or 1 and is not set, so the image decodes
	 * at full size. Any exception returns null.
	 */
	private Bitmap decodeSampled(File file) {

		Bitmap bitmap = null;

		try {

			// Decode image bounds
			InputStream inputStream1 = new FileInputStream(file);
			BitmapFactory.Options options1 = new BitmapFactory.Options();
			options1.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream1, null, options1);
			inputStream1.close();
			int sampleSize = (int) Math.floor(
					(float)(options1.outWidth >= options1.outHeight ? options1.outWidth : options1.outHeight) / 720);

			inputStream1.close();

			// Decode sampled bitmap
			BitmapFactory.Options options2 = new BitmapFactory.Options();

			// Decide color settings
			int lastPeriodPos = selectedImage.path.lastIndexOf(".");
			String extension = selectedImage.path.substring(lastPeriodPos).toLowerCase();
			if (extension.equals(".jpeg") || extension.equals(".jpg")) {
				// JPEGs carry no alpha, so RGB_565 halves memory. Other formats use ARGB_4444,
				// which keeps alpha at the same two bytes per pixel.
				options2.inPreferredConfig = Bitmap.Config.RGB_565;
			} else {
				options2.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}

			// Set sample rate
			if (sampleSize > 1) {
				options2.inSampleSize = sampleSize;
			}
			InputStream inputStream2 = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(inputStream2, null, options2);
			inputStream2.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Returns the full display size including system bars. API 17 and up uses getRealSize, API 13
	 * to 16 calls getRawWidth and getRawHeight by reflection, and older versions or a reflection
	 * failure keep the 720x1280 default.
	 */
	public static Point getScreenSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point(720,1280);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				Method mGetRawWidth = Display.class.getMethod("getRawWidth");
				Method mGetRawHeight = Display.class.getMethod("getRawHeight");
				size.set(
						(Integer) mGetRawWidth.invoke(display),
						(Integer) mGetRawHeight.invoke(display));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	/**
	 * Fades out the start screen. lnr_anim stays visible while the animation runs, and onKeyDown
	 * ignores back during that time; both views are gone at the end.
	 */
	private final Runnable hideStartScreen = new Runnable() {
		@Override
		public void run() {
            Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.start_hide);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    findViewById(R.id.lnr_anim).setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation arg0) {}
                @Override
				public void onAnimationEnd(Animation arg0) {
					findViewById(R.id.lnr_anim).setVisibility(View.GONE);
					findViewById(R.id.rlt_start).setVisibility(View.GONE);
				}
            });
            findViewById(R.id.rlt_start).startAnimation(anim);
		}
	};

    /**
     * Created on the UI thread with the activity, so delayed runnables such as hideStartScreen run
     * on that thread.
     */
    private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// AdMob
		setContentView(R.layout.activity_main);
        AdMobManager admob = new AdMobManager(this);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		admob.requestConsentUpdate(findViewById(R.id.txt_changeGDPR), findViewById(R.id.adViewAdMob300x250));

		// Show image loading image
		findViewById(R.id.rlt_start).setVisibility(View.VISIBLE);

		// Get date format
		for (char dateOrder : DateFormat.getDateFormatOrder(this)) {
			if (dateOrder == 'y') {
				dateFormat = "yyyy/MM";
				break;
			} else if (dateOrder == 'd') {
				dateFormat = "MM/yyyy";
				break;
			}
		}

		// Get UI resources
		customWidthInput = findViewById(R.id.edt_customWidth);
		customHeightInput = findViewById(R.id.edt_customHeight);
		keepAspectCheck = findViewById(R.id.chk_keepsAspect);

		// Get screen size
		Point screenPoint = getScreenSize(this);
        // Screen width drives the cell height and the longer side drives the screen target. A
        // 1080x2340 display gives thumbHeight 270 and screenSize 2340.
        thumbHeight = screenPoint.x / 4;
        screenSize = screenPoint.x >= screenPoint.y ? screenPoint.x : screenPoint.y;
        // A screen whose longer side is exactly 1280 would repeat the 1280 option, so its row is
        // hidden; onClickSelectSize also skips filling it.
        if (screenSize == 1280) {
            findViewById(R.id.lnr_sizeScreen).setVisibility(View.GONE);
        }

		// Animations
		dialogBackAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_back);
		dialogOpenAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_open);
		openOnAnim = AnimationUtils.loadAnimation(this, R.anim.open_on);
		openUnderAnim = AnimationUtils.loadAnimation(this, R.anim.open_under);
		closeOnAnim = AnimationUtils.loadAnimation(this, R.anim.close_on);
		closeUnderAnim = AnimationUtils.loadAnimation(this, R.anim.close_under);
		openOnAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				findViewById(R.id.lnr_anim).setVisibility(View.VISIBLE);
				findViewById(R.id.rlt_under).setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.lnr_anim).setVisibility(View.GONE);
			}
		});
		closeOnAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				findViewById(R.id.lnr_anim).setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.lnr_anim).setVisibility(View.GONE);
				findViewById(R.id.rlt_under).setVisibility(View.GONE);
			}
		});

		// Initialize Views
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("information", true)) {
			findViewById(R.id.lnr_information).setVisibility(View.VISIBLE);
			findViewById(R.id.lnr_information).startAnimation(dialogBackAnim);
			findViewById(R.id.rlt_informationAnim).startAnimation(dialogOpenAnim);
		}
		gridView = findViewById(R.id.gridView1);
		gridView.setNumColumns(4);
		// Header cells report disabled through isEnabled. The tapped cell's ViewHolder.position,
		// set in getView, picks the item, and the preview opens as soon as the select animation
		// starts.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
				final ViewHolder holder = (ViewHolder) view.getTag();
				Animation animation1 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.item_select);
				animation1.setAnimationListener(new Animation.AnimationListener() {
     				@Override
     				public void onAnimationRepeat(Animation arg0) {}
					@Override
					public void onAnimationEnd(Animation arg0) {}
					@Override
					public void onAnimationStart(Animation arg0) {
						selectedImage = images.get(holder.position);
						showSelectedImage();
					}
				});
				holder.frame.startAnimation(animation1);
			}
		});
        // Recomputes height from a typed width only while this field has focus and aspect is kept.
        // The other field's watcher checks its own focus, so the setText below does not echo back.
        // For 4000x3000 at rotation 0, typing 800 gives 800 / 4000 * 3000 + 0.5 = 600.5, which is
        // 600. At 90 or 270 the sides are swapped first so the ratio matches the displayed image.
        // Empty or non-numeric text throws and clears the height.
        customWidthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (customWidthInput.isFocused() && keepAspectCheck.isChecked()) {
                    try {
                        int width = selectedImage.width;
                        int height = selectedImage.height;
                        if (selectedImage.rotation == 90 || selectedImage.rotation == 270) {
                            int temp = width;
                            width = height;
                            height = temp;
                        }
                        int newHeight = (int)((double)(Integer.valueOf(text.toString())) / width * (height) + 0.5);
                        customHeightInput.setText("" + newHeight);
                    } catch (Exception e) {
                        customHeightInput.setText("");
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Mirror of the width watcher: a typed height sets the width as height / imageHeight *
        // imageWidth, rounded to the nearest integer.
        customHeightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (customHeightInput.isFocused() && keepAspectCheck.isChecked()) {
                    try {
                        int width = selectedImage.width;
                        int height = selectedImage.height;
                        if (selectedImage.rotation == 90 || selectedImage.rotation == 270) {
                            int temp = width;
                            width = height;
                            height = temp;
                        }
                        int newWidth = (int)((double)(Integer.valueOf(text.toString())) / height * (width) + 0.5);
                        customWidthInput.setText("" + newWidth);
                    } catch (Exception e) {
                        customWidthInput.setText("");
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
		// When the box is ticked, the larger entered value is kept and the other is recomputed;
		// empty or non-numeric fields count as 0, and if both are 0 nothing changes. With 1000 and
		// 10 for a 4000x3000 image, the width wins and the height becomes 750.
		keepAspectCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if (keepAspectCheck.isChecked()) {
					try {
						int width = selectedImage.width;
						int height = selectedImage.height;
						if (selectedImage.rotation == 90 || selectedImage.rotation == 270) {
							int temp = width;
							width = height;
							height = temp;
						}
						int inputWidth;
						try {
							inputWidth = Integer.valueOf(customWidthInput.getText().toString());
						} catch (Exception e) {
							inputWidth = 0;
						}
						int inputHeight;
						try {
							inputHeight = Integer.valueOf(customHeightInput.getText().toString());
						} catch (Exception e) {
							inputHeight = 0;
						}
						if (inputWidth != 0 || inputHeight != 0) {
							if (inputWidth >= inputHeight) {
								int newHeight = (int)((double)inputWidth / width * (height) + 0.5);
								customHeightInput.setText("" + newHeight);
							} else if (inputWidth < inputHeight) {
								int newWidth = (int)((double)(inputHeight) / height * (width) + 0.5);
								customWidthInput.setText("" + newWidth);
							}
						}
					} catch (Exception e){
						e.printStackTrace();
					}
                }
			}
		});

		// Check permissions
		int imageAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		boolean approved1 = imageAccess == PackageManager.PERMISSION_GRANTED;
		int writeAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean approved2 = writeAccess == PackageManager.PERMISSION_GRANTED;
		if (!approved1 || !approved2) {
			ArrayList<String> permissionList = new ArrayList<>();
			if (!approved1) {
				permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!approved2) {
				permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), 0);
		} else {
			handler.postDelayed(hideStartScreen, 2000);
			startLoading();
		}

	}

	/**
	 * Opens any image passed as EXTRA_STREAM before the gallery loads. If that shows the preview,
	 * the start screen is removed at once and its pending hide is cancelled. On API 11 and up the
	 * task runs on the thread pool, so it is not queued behind other serial AsyncTasks.
	 */
	private void startLoading() {
		Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		tryLoadImageFromUri(uri);
		if (findViewById(R.id.lnr_select).getVisibility() == View.VISIBLE) {
			selectShown = true;
            findViewById(R.id.rlt_start).setVisibility(View.GONE);
			handler.removeCallbacks(hideStartScreen);
		}
		LoadTask mytask = new LoadTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mytask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mytask.execute();
		}
	}

	/**
	 * Label is the dateFormat string of a month. Position is the index in images of the first
	 * image after that month's header, and toString supplies the label the grid shows for the
	 * section.
	 */
	class Section {
		String label;
		int position;
		public Section(int startPos, String label) {
			this.position = startPos;
			this.label = label;
		}
		@Override
		public String toString() {
			return label;
		}	
	}

	public class ImageAdapter extends ArrayAdapter<ImageItem> implements SectionIndexer {

		private LayoutInflater inflater;

		@Override
		public boolean isEnabled(int position) {
			// Headers are not selectable, and a null item counts as enabled.
			return getItem(position) != null ? !getItem(position).isHeader : true;
		}

		public ImageAdapter(Context context, List<ImageItem> objects) {
			super(context, R.layout.item_img, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The grid shows only the first imageCount entries. That count is set when the media
			// query finishes and when SortTask puts the sorted list in place, so anything added to
			// images in between stays hidden until then.
			return imageCount;
		}

		/**
		 * Reuses the ViewHolder kept in the view's tag. The cell height is set to thumbHeight only
		 * when a view is first inflated. Every path returns convertView so the grid always gets a
		 * view back.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				try {
					convertView = inflater.inflate(R.layout.item_img, null);
					holder = new ViewHolder();
					holder.frame = convertView.findViewById(R.id.rlt_frame);
					holder.frame.getLayoutParams().height = thumbHeight;
					holder.thumbnail = convertView.findViewById(R.id.img_thumbnail);
					holder.caption = convertView.findViewById(R.id.txt_btm);
					holder.dateHeader = convertView.findViewById(R.id.lnr_date);
					holder.yearText = convertView.findViewById(R.id.txt_year);
					holder.monthText = convertView.findViewById(R.id.txt_month);
					convertView.setTag(holder);
				} catch (Exception e) {
					e.printStackTrace();
					return convertView;
				}
			} else {
				try {
					holder = (ViewHolder) convertView.getTag();
				} catch (Exception e) {
					e.printStackTrace();
					return convertView;
				}
			}
			try {
				// Reads the shared list by position, and stores the position in the holder for the
				// click listener.
				ImageItem image = images.get(position);
				holder.position = position;
				if (image.isHeader) {
					holder.dateHeader.setVisibility(View.VISIBLE);
					holder.yearText.setText(image.title);
					holder.monthText.setText(image.subtitle);
				} else {
					holder.dateHeader.setVisibility(View.GONE);
					if (image.bitmap != null) {
						holder.thumbnail.setImageBitmap(image.bitmap);
						holder.thumbnail.setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE rather than GONE keeps the cell's layout while a thumbnail is
						// still missing.
						holder.thumbnail.setVisibility(View.INVISIBLE);
					}
					// The caption shows the displayed orientation: a stored 4000x3000 image
					// rotated 90 reads "3000 x 4000".
					if (image.rotation != 0 && image.rotation != 180) {
						holder.caption.setText(image.height + " x " + image.width);
					} else {
						holder.caption.setText(image.width + " x " + image.height);
					}
				}
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
				return convertView;
			}

		}

		@Override
		public int getSectionForPosition(int arg0) {
			ImageItem imageItem = getItem(arg0);
			return imageItem.sectionPosition;
		}

		@Override
		public int getPositionForSection(int arg0) {
			// A section index past the end is clamped to the last section.
			return sections[arg0 >= sections.length ? sections.length - 1 : arg0].position;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

	}

	/**
	 * Loads the gallery in the background: the query builds the list, thumbnails are read into it,
	 * and progress updates attach and refresh the adapter on the UI thread.
	 */
	public class LoadTask extends AsyncTask<Void, Integer, String> {

		/**
		 * True between the end of the query and the first progress update, so that update creates
		 * the adapter exactly once.
		 */
		private boolean initialPass = false;

		/**
		 * The media query matches paths ending in .jpg, .jpeg or .png and sorts newest first.
		 * Example: three images from month A, then one from month B, give images = hA, a1, a2, a3,
		 * hB, b1 and sections (1, A), (5, B).
		 */
		private void queryImages() {

			ArrayList<Section> sections = new ArrayList<>();

			ContentResolver contentResolver = getContentResolver();

			Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.ImageColumns._ID,
							MediaStore.Images.ImageColumns.DATA,
							MediaStore.Images.ImageColumns.DATE_TAKEN,
							MediaStore.Images.ImageColumns.WIDTH,
							MediaStore.Images.ImageColumns.HEIGHT},
					MediaStore.Images.ImageColumns.DATA + " like ? OR " +
							MediaStore.Images.ImageColumns.DATA + " like ? OR " +
							MediaStore.Images.ImageColumns.DATA + " like ?",
					new String[]{"%.jpg", "%.jpeg", "%.png"},
					MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

			if (cursor.moveToFirst()) {

				String lastDate = null;

				do {

					ImageItem imageItem = new ImageItem(
							cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)),
							cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)),
							cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)),
							cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH)),
							cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT)));

					try {
						// A missing width or height in the media store is filled from a
						// bounds-only decode of the file; if that fails, the values stay as they
						// were.
						if (imageItem.width <= 0 || imageItem.height <= 0) {
							File file = new File(imageItem.path);
							InputStream inputStream = new FileInputStream(file);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(inputStream, null, options);
							inputStream.close();
							imageItem.width = options.outWidth;
							imageItem.height = options.outHeight;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Insert a date header whenever the month changes
					String dateString = DateFormat.format(dateFormat, imageItem.dateTaken).toString();
					// The cursor is sorted by DATE_TAKEN descending, so all images of one month
					// arrive together and one header per month is enough. The header gets the
					// index of the section it opens, and the Section stores images.size() after
					// the header is added, which is the index of the first image under that
					// header. The header takes the date of its month's newest image, so that
					// SortTask keeps it at the top of its month.
					if (lastDate == null || !lastDate.equals(dateString)) {
						images.add(new ImageItem(
								DateFormat.format("yyyy", imageItem.dateTaken).toString(),
								DateFormat.format("MMM", imageItem.dateTaken).toString(),
								sections.size()));
						images.get(images.size() - 1).dateTaken = imageItem.dateTaken;
						sections.add(new Section(images.size(), dateString));
					}

					images.add(imageItem);

					lastDate = dateString;

				} while (cursor.moveToNext());

				// sections and imageCount are published only when the cursor had at least one row.
				MainActivity.this.sections = new Section[sections.size()];
				sections.toArray(MainActivity.this.sections);
				imageCount = images.size();

			}

			cursor.close();

		}

		/**
		 * Header items have no path and are skipped. Each image gets its micro thumbnail from the
		 * media store, and its EXIF orientation sets rotation and rotates the thumbnail to match.
		 * Progress is published at i = 0 and every 50th entry after it, so the grid appears before
		 * all thumbnails are read.
		 */
		private void readThumbnails() {

			ContentResolver contentResolver = getContentResolver();
			// Counts the list once at the start; this local shadows the field of the same name.
			int imageCount = images.size();

			for (int i = 0; i < imageCount; i++) {
				try {
					ImageItem imageItem = images.get(i);
					if (imageItem.path == null) {
						continue;
					}
					ExifInterface exifInterface = new ExifInterface(imageItem.path);
					imageItem.bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageItem.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					try {
						int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
						if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
							imageItem.rotation = 90;
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
							imageItem.rotation = 180;
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
							imageItem.rotation = 270;
						}
						if (imageItem.rotation != 0) {
							Matrix mat = new Matrix();
							mat.postRotate(imageItem.rotation);
							imageItem.bitmap = Bitmap.createBitmap(imageItem.bitmap, 0, 0,
									imageItem.bitmap.getWidth(), imageItem.bitmap.getHeight(), mat, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (i % 50 == 0) {
						publishProgress();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected String doInBackground(Void... voids) {
			try {
				queryImages();
				initialPass = true;
				readThumbnails();
				publishProgress();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("information", false);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "OK";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (initialPass) {
				initialPass = false;
				adapter = new ImageAdapter(MainActivity.this, images);
				gridView.setAdapter(adapter);
				findViewById(R.id.product_image_loading).setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Re-sorts the shared list off the UI thread, then swaps the result in on the UI thread so
	 * getView never reads a list that is half sorted.
	 */
	public class SortTask extends AsyncTask<Void, Integer, String> {

		// Sorted off the UI thread, then put in place of images, which getView reads.
		private final ArrayList<ImageItem> sorted = new ArrayList<>(images);

		protected String doInBackground(Void... a) {
			try {
				// yyyyMM strings compare in date order, so b against a gives newest month first.
				// Within a month the header sorts first, then images from newest to oldest.
				Collections.sort(sorted, new Comparator<ImageItem>() {

					public int compareByDateDesc(ImageItem a, ImageItem b) {
						// Newest month first; in a month its header first, then newest first.
						int byMonth = DateFormat.format("yyyyMM", b.dateTaken).toString()
								.compareTo(DateFormat.format("yyyyMM", a.dateTaken).toString());
						if (byMonth != 0) return byMonth;
						if (a.isHeader != b.isHeader) return a.isHeader ? -1 : 1;
						return Long.compare(b.dateTaken, a.dateTaken);
					}

					@Override
					public int compare(ImageItem a, ImageItem b) {
						return compareByDateDesc(a, b);
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			publishProgress();
			return "OK";
		}

		/**
		 * Runs on the UI thread; the list is cleared and refilled, and the count reset, before the
		 * grid is told to redraw.
		 */
		protected void onProgressUpdate(Integer... progress) {
			images.clear();
			images.addAll(sorted);
			imageCount = images.size();
			adapter.notifyDataSetChanged();
		}
	}

	// An image that can't be read or looked up tells select_error instead of ending the app.
	private void tryLoadImageFromUri(Uri uri) {
		try {
			loadImageFromUri(uri);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.select_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null uri does nothing. The uri is queried for the same columns as the gallery, and a zero
	 * size is filled from the file's bounds. EXIF orientation sets rotation, and the preview is
	 * shown only when a path is known.
	 */
	private void loadImageFromUri(Uri uri) {
		if (uri != null) {
			Cursor cursor = getContentResolver().query(
					uri,
					new String[] {
							MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.WIDTH,
                            MediaStore.Images.Media.HEIGHT },
					null, null, null);
			if (cursor.moveToFirst()) {
				selectedImage = new ImageItem(
						cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
						cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)),
						cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)),
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)),
						cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
                try{
                    if(selectedImage.width<=0||selectedImage.height<=0){
						File file = new File(selectedImage.path);
						InputStream inputStream = new FileInputStream(file);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(inputStream, null, options);
						inputStream.close();
                        selectedImage.width = options.outWidth;
                        selectedImage.height = options.outHeight;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
			cursor.close();
			try {
				// Without a path neither EXIF nor the preview can be read, so the method stops and
				// no dialog opens.
				if(selectedImage.path==null)return;
				ExifInterface exifInterface = new ExifInterface(selectedImage.path);
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    selectedImage.rotation = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    selectedImage.rotation = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    selectedImage.rotation = 270;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showSelectedImage();
		}
	}
	
	/**
	 * Passes the chosen image and the target size in stored (unrotated) orientation. The scale
	 * extras are target over source for each axis; orientation is in degrees.
	 */
	private void openCorrectActivity(int width, int height, double scaleW, double scaleH) {
		Intent intent = new Intent(this, CorrectActivity.class);
		intent.putExtra("id", selectedImage.id);
		intent.putExtra("path", selectedImage.path);
		intent.putExtra("orientation", selectedImage.rotation);
		intent.putExtra("after_width", width);
		intent.putExtra("after_height", height);
		intent.putExtra("scale_x", scaleW);
		intent.putExtra("scale_y", scaleH);
		startActivity(intent);
	}
    
    /**
     * Decodes a sampled preview and rotates it upright. The caption shows the stored width x
     * height, not the displayed orientation the grid uses. If decoding fails the dialog still
     * opens with an empty image.
     */
    private void showSelectedImage() {
		File file = new File(selectedImage.path);
		Bitmap bitmap = decodeSampled(file);
		if (bitmap != null && selectedImage.rotation != 0) {
			Matrix mat = new Matrix();
			mat.postRotate(selectedImage.rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), mat, true);
		}
		findViewById(R.id.lnr_select).setVisibility(View.VISIBLE);
		findViewById(R.id.lnr_select).startAnimation(dialogBackAnim);
		findViewById(R.id.rlt_selectAnim).startAnimation(dialogOpenAnim);
		((ImageView)findViewById(R.id.img_select)).setImageBitmap(bitmap);
		((TextView)findViewById(R.id.txt_selectBtm)).setText(selectedImage.width + " x " + selectedImage.height);
		((TextView)findViewById(R.id.txt_selectHeader)).setText(file.getName());
    }

	/**
	 * Views of one grid cell plus the list index it shows, kept in the view's tag.
	 */
	class ViewHolder{
		int position;
		RelativeLayout frame;
		ImageView thumbnail;
		TextView caption;
		LinearLayout dateHeader;
		TextView yearText;
		TextView monthText;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 2 is the picker started by onClickSelectOthe; a cancelled or empty result
		// is ignored.
		case 2:
			if (resultCode == RESULT_OK) {
				if (data == null) return;
				Uri uri = data.getData();
				tryLoadImageFromUri(uri);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (dataLoaded) {
            reviewEligible = true;
			dataLoaded = false;
			SortTask sortTask = new SortTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				sortTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				sortTask.execute();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 0: {
				// An empty result array comes from an interrupted request; the app then neither
				// loads nor closes.
				if (grantResults.length == 0) {
					break;
				}
				// Start loading only once, after every requested permission was granted
				for (int result : grantResults) {
					// Any denied permission closes the activity, because the gallery needs both.
					if (result != PackageManager.PERMISSION_GRANTED) {
						finish();
						return;
					}
				}
				// The start screen hides sooner here, after 500 ms, since the user has already
				// waited through the permission prompt.
				handler.postDelayed(hideStartScreen, 500);
				startLoading();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Opens the developer's store listing in a browser or store app.
	 */
	public void onClickApp(View source) {
		Uri uri = Uri.parse("http://play.google.com/store/apps/dev?id=0000000000000000000");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void onClickAppClose(View source) {
		findViewById(R.id.lnr_app).setVisibility(View.GONE);
	}

	public void onClickCloseSelect(View view) {
		findViewById(R.id.lnr_select).setVisibility(View.GONE);
	}

	public void onClickCustomClose(View view) {
		findViewById(R.id.lnr_custom).setVisibility(View.GONE);
	}

	public void onClickExit(View view) {
		finish();
	}

	public void onClickGDPR(View view) {
        // Shows the consent form again and updates the ad view to the new choice.
        new AdMobManager(this).showConsentForm(findViewById(R.id.adViewAdMob300x250));
	}

	/**
	 * Starts the companion app by explicit class name. If that fails, for example when it is not
	 * installed, its store page opens in a chooser.
	 */
	public void onClickImageDateEditor(View view) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("net.bravatro.imagedateeditor", "net.bravatro.imagedateeditor.MainActivity");
			startActivity(intent);
		} catch (Exception e) {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.bravatro.imagedateeditor");
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.image_date_editor)));
		}
	}

	public void onClickInformationClose(View view) {
		findViewById(R.id.lnr_information).setVisibility(View.GONE);
	}

	/**
	 * Same pattern as onClickImageDateEditor, for another companion app.
	 */
	public void onClickPrecisionRuler(View view) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("bravatro.precisionruler", "bravatro.precisionruler.A");
			startActivity(intent);
		} catch (Exception e) {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=bravatro.precisionruler");
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.precision_ruler)));
		}
	}

	/**
	 * Same pattern as onClickImageDateEditor, for another companion app.
	 */
	public void onClickRestoreImage(View view) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("bravatro.restoreimage", "bravatro.restoreimage.FolderActivity");
			startActivity(intent);
		} catch (Exception e) {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=bravatro.restoreimage");
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.restore_image)));
		}
	}

	public void onClickReview(View view) {
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=bravatro.enlargecorrectimage");
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.review_btn)));
	}

	public void onClickReviewClose(View view) {
		findViewById(R.id.lnr_review).setVisibility(View.GONE);
	}

	/**
	 * The chosen image returns to onActivityResult under request code 2.
	 */
	public void onClickSelectOthe(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 2);
	}

	/**
	 * Fills the size dialog with the two preset targets, computed with the long side fixed. A
	 * 4000x3000 image gives 1280 x 960, and 3000x4000 gives 960 x 1280. At 90 or 270 the text is
	 * swapped to the displayed orientation. The custom fields are cleared and keep-aspect is
	 * switched on.
	 */
	public void onClickSelectSize(View view) {
		int width = selectedImage.width;
		int height = selectedImage.height;
		int w1280;
		int h1280;
		if (width >= height) {
			w1280 = 1280;
			h1280 = (int)((double)(1280) / width * (height) + 0.5);
		} else {
			w1280 = (int)((double)(1280) / height * (width) + 0.5);
			h1280 = 1280;
		}
		if (selectedImage.rotation == 0 || selectedImage.rotation == 180) {
            ((TextView) findViewById(R.id.txt_size1280)).setText(w1280 + " x " + h1280);
		} else {
            ((TextView) findViewById(R.id.txt_size1280)).setText(h1280 + " x " + w1280);
		}
        // With screenSize 2340 and a 4000x3000 image, hs = 2340 / 4000 * 3000 + 0.5 = 1755.5,
        // which is 1755.
        if (screenSize != 1280) {
            int ws;
            int hs;
            if (width >= height) {
                ws = screenSize;
                hs = (int) ((double) (ws) / width * (height) + 0.5);
            } else {
                hs = screenSize;
                ws = (int) ((double) (hs) / height * (width) + 0.5);
            }
            if (selectedImage.rotation == 0 || selectedImage.rotation == 180) {
                ((TextView) findViewById(R.id.txt_sizeScreen)).setText(ws + " x " + hs);
            } else {
                ((TextView) findViewById(R.id.txt_sizeScreen)).setText(hs + " x " + ws);
            }
        }
        customWidthInput.setText("");
		customHeightInput.setText("");
        keepAspectCheck.setChecked(true);
		findViewById(R.id.lnr_size).setVisibility(View.VISIBLE);
		findViewById(R.id.lnr_size).startAnimation(dialogBackAnim);
		findViewById(R.id.rlt_sizeAnim).startAnimation(dialogOpenAnim);
	}

    /**
     * Values are typed in displayed orientation and swapped back for 90 and 270. For a stored
     * 4000x3000 image rotated 90, entering 1500 x 2000 gives w = 2000, h = 1500 and scales of 0.5
     * on each axis. A side over 4000 is refused, and empty or non-numeric input shows
     * error_msg_none.
     */
    public void onClickCustomDone(View view) {
		try{
            int w = Integer.valueOf(customWidthInput.getText().toString());
            int h = Integer.valueOf(customHeightInput.getText().toString());
            if (selectedImage.rotation == 90 || selectedImage.rotation == 270){
                int temp = w;
                w = h;
                h = temp;
            }
			if (w>4000||h>4000){
				Toast.makeText(this, getString(R.string.error_msg_4000), Toast.LENGTH_SHORT).show();
                return;
			}
            openCorrectActivity(w, h, (double)(w) / selectedImage.width, (double)(h) / selectedImage.height);
        } catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.error_msg_none), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Opens the lower pane. openOnAnim's listener makes rlt_under visible and shows lnr_anim,
	 * which blocks back, until the animation ends.
	 */
	public void onClickSelectThis(View view) {
        findViewById(R.id.rlt_on).startAnimation(openOnAnim);
        findViewById(R.id.rlt_under).startAnimation(openUnderAnim);
	}

	/**
	 * Fixes the long side at 1280 and uses one scale for both axes. For 3000x4000 the scale is
	 * 1280 / 4000 = 0.32 and the width is 3000 * 0.32 + 0.5 = 960.5, which is 960.
	 */
	public void onClickSize1280(View view) {
		double scale;
		int width = selectedImage.width;
		int height = selectedImage.height;
		int scaledWidth;
		int scaledHeight;
		if (width >= height) {
			scaledWidth = 1280;
			scale = (double)(scaledWidth) / width;
			scaledHeight = (int)(height * scale + 0.5);
		} else {
			scaledHeight = 1280;
			scale = (double)(scaledHeight) / height;
			scaledWidth = (int)(width * scale + 0.5);
		}
        openCorrectActivity(scaledWidth, scaledHeight, scale, scale);
	}

	public void onClickSizeClose(View view) {
		findViewById(R.id.lnr_size).setVisibility(View.GONE);
	}

	public void onClickSizeCustom(View view) {
        findViewById(R.id.lnr_custom).setVisibility(View.VISIBLE);
        findViewById(R.id.lnr_custom).startAnimation(dialogBackAnim);
        findViewById(R.id.rlt_customAnim).startAnimation(dialogOpenAnim);
	}

	/**
	 * Same calculation as onClickSize1280, with the display's longer side as the target.
	 */
	public void onClickSizeScreen(View view) {
		int scaledWidth;
		int scaledHeight;
		double scale;
		int width = selectedImage.width;
		int height = selectedImage.height;
		if (width >= height) {
			scaledWidth = screenSize;
			scale = (double)(scaledWidth) / width;
			scaledHeight = (int)(height * scale + 0.5);
		} else {
			scaledHeight = screenSize;
			scale = (double)(scaledHeight) / height;
			scaledWidth = (int)(width * scale + 0.5);
		}
        openCorrectActivity(scaledWidth, scaledHeight, scale, scale);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ending the process also discards the static images list and dataLoaded flag, so the next
		// launch loads everything again.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the topmost open layer first, in the order checked here. While the start
		// screen or a transition is showing, and while the review dialog is open, back is
		// swallowed. Otherwise the review dialog is offered once if eligible, and only then does
		// the activity finish. The back key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The start screen and running transitions ignore back, so they cannot be cut short
			// halfway.
			if (findViewById(R.id.rlt_start).getVisibility() == View.VISIBLE || findViewById(R.id.lnr_anim).getVisibility() == View.VISIBLE) {
			} else if (findViewById(R.id.lnr_custom).getVisibility() == View.VISIBLE) {
				onClickCustomClose(null);
			} else if (findViewById(R.id.lnr_size).getVisibility() == View.VISIBLE) {
				onClickSizeClose(null);
			} else if (findViewById(R.id.lnr_select).getVisibility() == View.VISIBLE) {
				onClickCloseSelect(null);
			} else if (findViewById(R.id.lnr_information).getVisibility() == View.VISIBLE) {
				onClickInformationClose(null);
			} else if (findViewById(R.id.lnr_app).getVisibility() == View.VISIBLE) {
				onClickAppClose(null);
			} else if (findViewById(R.id.lnr_review).getVisibility() == View.VISIBLE) {
			} else if (findViewById(R.id.rlt_under).getVisibility() == View.VISIBLE) {
				// Reverses the open animation; closeOnAnim's listener hides rlt_under when it
				// ends.
				findViewById(R.id.rlt_on).startAnimation(closeOnAnim);
				findViewById(R.id.rlt_under).startAnimation(closeUnderAnim);
			} else if (reviewEligible && !selectShown) {
                findViewById(R.id.lnr_review).setVisibility(View.VISIBLE);
                findViewById(R.id.lnr_review).startAnimation(dialogBackAnim);
                findViewById(R.id.rlt_reviewAnim).startAnimation(dialogOpenAnim);
				reviewEligible = false;
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

}
