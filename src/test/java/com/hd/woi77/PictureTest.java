/*
 * Tests a picture sent from the gallery to an online peer and a picture received from the peer.
 * Gallery, registered under the "media" authority, answers every query with one row whose _data is
 * the path the test sets, so the app's gallery lookup resolves to a real PNG. For sending, the
 * peer collects file-transfer offers, accepts one and compares its bytes with the app's FileCache
 * copy. For receiving, the peer pushes a file and the test checks the saved copy, the stored
 * entry, the image row and the full-screen PhotoView.
 */
package com.hd.woi77;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.hd.woi77.model.Member;
import com.hd.woi77.ui.ChatActivity;
import com.hd.woi77.utils.image.FileCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import uk.co.senab.photoview.PhotoView;

/** 聊天中的图片: 从相册选取发给对方, 收到对方的图片并全屏查看 */
public class PictureTest extends ImTest {

	/** 相册 (MediaStore) 的一小部分: 每张图片的 _data 为 path */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can set it before the app queries; the provider instance is created
		 * by Robolectric.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * The URI, projection and selection are ignored: every query gives exactly one row holding
		 * path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static File picture(int width, int height) throws Exception {
		// Writes a blank RGB PNG of the given size; createTempFile gives each picture a distinct
		// name.
		File f = File.createTempFile("pic", ".png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	@Test
	public void pictureFromTheGalleryGoesToTheOnlinePeerAndIsStoredAsSent() throws Exception {
		Member me = Backend.register("小朱", "secret1");
		XMPPConnection peer = friend("阿秦", me);
		// A thread-safe queue because offers arrive on Smack's thread while the test polls from
		// its own.
		final LinkedBlockingQueue<FileTransferRequest> offers = new LinkedBlockingQueue<FileTransferRequest>();
		// The listener is added before the app logs in, so no offer can be missed.
		new FileTransferManager(peer).addFileTransferListener(new FileTransferListener() {
			public void fileTransferRequest(FileTransferRequest request) {
				offers.add(request);
			}
		});
		XMPPConnection app = login(me);
		ChatActivity chat = openChat(peer);
		Gallery.path = picture(64, 48).getAbsolutePath();
		// MediaStore image URIs use the "media" authority, so this routes the picked URI to
		// Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");

		chat.findViewById(R.id.iv_add).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.texts(d.getWindow().getDecorView()).contains("选择图片"));
		d.findViewById(R.id.btnPositive).performClick();
		Intent pick = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning the picker result by hand with images/media/1 drives the app's send path.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		assertTrue(until(10000, new Cond() {
			public boolean ok() {
				return !offers.isEmpty();
			}
		}));
		FileTransferRequest offer = offers.poll();
		assertEquals(app.getUser(), offer.getRequestor());
		// The app must send a copy of the picture held in its FileCache under the offered file
		// name.
		byte[] got = read(offer.accept().recieveFile());
		assertArrayEquals(Files.readAllBytes(new FileCache(host.app).getFile(offer.getFileName()).toPath()), got);
		// A sent picture is stored as "3:" followed by the original gallery path.
		assertEquals(Arrays.asList("3:" + Gallery.path), stored(peer));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads in 4 KB blocks until read returns -1, then closes the stream.
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void pictureFromThePeerIsSavedShownAndOpensFullScreen() throws Exception {
		Member me = Backend.register("小尤", "secret1");
		XMPPConnection peer = friend("阿许", me);
		XMPPConnection app = login(me);
		ChatActivity chat = openChat(peer);
		final File png = picture(80, 60);
		// The transfer is addressed to the app's full JID so that it reaches this session.
		final OutgoingFileTransfer out = new FileTransferManager(peer).createOutgoingFileTransfer(app.getUser());
		out.sendFile(png, "图片");
		final File saved = new FileCache(host.app).getFile(png.getName());
		final ListView lv = (ListView) chat.findViewById(R.id.listview);
		assertTrue(until(10000, new Cond() {
			public boolean ok() {
				// All three conditions must hold: the transfer is done, the saved file has the
				// full length, and the list shows two rows.
				return out.isDone() && saved.length() == png.length() && lv.getChildCount() == 2;
			}
		}));
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(saved.toPath()));
		// A received picture is stored as "2:" followed by the file name, not a path.
		assertEquals(Arrays.asList("2:" + png.getName()), stored(peer));
		View row = lv.getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_chatcontent).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tv_chatcontent).getVisibility());

		// Clicking the picture row is expected to open a dialog holding a PhotoView.
		lv.performItemClick(row, 1, lv.getItemIdAtPosition(1));
		final PhotoView photo = find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The image loads asynchronously, so the test waits until a BitmapDrawable is set.
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return photo.getDrawable() instanceof BitmapDrawable;
			}
		}));
		// A width of 80 shows the full-screen view keeps the source picture's width.
		assertEquals(80, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Depth-first search for the first PhotoView, or null if none; a matching subtree is searched
	 * a second time to return its result.
	 */
	private static PhotoView find(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof PhotoView) {
				return (PhotoView) v;
			}
			if (v instanceof ViewGroup && find((ViewGroup) v) != null) {
				return find((ViewGroup) v);
			}
		}
		return null;
	}
}
