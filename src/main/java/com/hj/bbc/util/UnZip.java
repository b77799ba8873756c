/*
 * Extracts a downloaded zip on a background thread into DOWNLOAD_DIR plus VALUE_BOOKS_NAME plus
 * "/res/", renaming .mp3 entries to .hjmp3. The constructor only posts PREPARE and builds the
 * thread; start runs it. Progress goes to the book's download SeekBar through the Handler, in
 * units of 10000 extracted bytes. On END the view shows the book as ready and status 1 is stored
 * in the database. Entries whose canonical path lies outside the output directory are skipped.
 */
package com.hj.bbc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import com.hj.bbc.ConstantData;
import com.hj.bbc.db.DbOpenHelper;
import com.hj.bbc.ui.BookView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip {
	private BookView bookview;
	private Thread unZip;
	private static final int PREPARE = 0;
	private static final int UNZIPING = 1;
	private static final int END = 2;
	private Context context;
	private SeekBar seekbar;

	/**
	 * Estimates the extracted size from the zip size: an 870000-byte zip gives a bar max of 870000
	 * / 0.87 / 10000 = 100.
	 */
	private float compression_ratio = (float) 0.87;

	/**
	 * unzip a downloaded book, storing mp3 entries as hjmp3
	 * @param temp zip file
	 * @param book 
	 * @param context
	 */
	public UnZip(final File temp, BookView book, Context context) {
		if(book != null) {
			seekbar = book.getmDownloadSeekBar();
			bookview = book;
		}

		this.context = context;
		Message msg = new Message();
		msg.what = PREPARE;
		// Field initializers run before the constructor body, so handler already exists here.
		handler.sendMessage(msg);
		unZip = new Thread() {
			public void run() {
				try {
					// Strips the extension, for example "book1.zip" gives "book1". A name without
					// a dot throws and is caught below, so nothing is extracted.
					String name = temp.getName().substring(0,
							temp.getName().lastIndexOf("."));
					if(seekbar != null) {
						seekbar.setMax((int) (temp.length() / compression_ratio / 10000));
					}
					ZipInputStream inZip = null;
					String zipFileString = temp.getPath();
					String outPathString = ConstantData.DOWNLOAD_DIR
							+ UserPreference.VALUE_BOOKS_NAME + "/res/";
					inZip = new ZipInputStream(new FileInputStream(
							zipFileString));
					File outDir = new File(outPathString);
					ZipEntry zipEntry;
					long length = 0;
					while (((zipEntry = inZip.getNextEntry()) != null)) {
						String szName = zipEntry.getName();
						// Normalizes backslash separators so entry paths work as Android file
						// paths.
						szName = szName.replace("\\", "/");
						if (zipEntry.isDirectory()) {
							// strip the trailing separator
							szName = szName.substring(0, szName.length() - 1);
							File folder = new File(outPathString
									+ File.separator + szName);
							if (!isInside(outDir, folder)) {
								continue;
							}
							folder.mkdirs();
						} else {
							// Replaces every ".mp3" occurrence in the path, not just the ending.
							szName = szName.replace(".mp3", ".hjmp3");
						
							File file =new File(outPathString + "/" + szName);
							if (!isInside(outDir, file)) {
								continue;
							}
							if(file.exists()) {
								file.delete();
							}
							FileUtil.createNewFile(file); 
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(file), 1024 * 8);
							int n = 0;
							byte[] buffer = new byte[1024 * 8];
							while ((n = inZip.read(buffer)) != -1) {
								bos.write(buffer, 0, n);
								bos.flush();
								length += n;
								Message msg = new Message();
								msg.what = UNZIPING;
								// length accumulates across all entries, so progress keeps rising
								// from file to file.
								msg.arg1 = (int) (length / 10000);
								handler.sendMessage(msg);
							}
							bos.close();
						}
					}
					inZip.close();
					Message msg = new Message();
					msg.obj = name;
					msg.what = END;
					handler.sendMessage(msg);
					// The zip is deleted only after every entry is extracted. On an exception the
					// zip stays, and END is never sent.
					temp.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE:
				if(seekbar != null) {
					seekbar.setVisibility(View.VISIBLE);
					seekbar.setProgress(0);
				}
				break;
			case UNZIPING:
				if(seekbar != null) {
					seekbar.setProgress(msg.arg1);
				}	
				break;
			case END:
				if(bookview != null) {
					DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
					Bitmap bitmap = dbOpenHelper.getBookBg(
							bookview.getBookId(), context);
					seekbar.setVisibility(View.INVISIBLE);
					bookview.getBookImageView().setImageBitmap(bitmap);
					// download button should be invisible
					bookview.getDownloadButton().setVisibility(View.INVISIBLE);
					// Marks the book as ready, after its cover and download button were updated
					// above.
					bookview.setMode(BookView.Mode.ready);
					updateState2Db(bookview, context);
				}
		
				break;
			default:
				break;
			}
		};
	};

	/**
	 * store status 1 for the book in the database
	 * 
	 * @param bookView
	 * @param context
	 */
	protected void updateState2Db(BookView bookView, Context context) {
		// Sets the book's status to 1 in the database, recording that it has been extracted.
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
		dbOpenHelper.updateStatus(context, bookView.getBookId(), 1);
	}

	public void start() {
		unZip.start();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator keeps a sibling such
	 * as "res2" from matching the base "res".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath.endsWith(File.separator)
						? basePath : basePath + File.separator);
	}

}
