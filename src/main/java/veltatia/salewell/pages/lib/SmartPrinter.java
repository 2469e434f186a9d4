/*
 * Opens an attached USB device with a bulk-out endpoint, asking for permission when needed, and
 * keeps the connection, interface and endpoint that write uses. A label takes SetParams for size
 * and offsets, then WriteBmp for the barcode image, then DoPrint, which draws the image on a white
 * label, packs it into one-bit rows and sends TSPL or ESC/POS commands through write. One
 * receiver, registered when open first finds an endpoint, reopens after a permission grant and
 * closes on detach; destoryUsbDeviceBroadcastReceiver undoes both.
 */
package veltatia.salewell.pages.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * USB printer driver: raw bytes to the first bulk-out endpoint, and barcode labels (TSPL on the
 * gp3120 label printers, an ESC/POS raster image on the others).
 */
public class SmartPrinter {
	private static final String ACTION_USB_PERMISSION = "veltatia.salewell.pages.lib.SmartPrinter.USB_PERMISSION";
	/**
	 * Converts the label size in mm to dots, so the default 30 x 20 mm label is 240 x 160 dots.
	 */
	private static final int DOTS_PER_MM = 8;

	private Context mContext;
	private UsbManager mUsbManager;
	private String mPrinterName;
	/**
	 * These are the ids that open last filtered on, kept so the receiver retries the same device
	 * once permission arrives; -1 matches any id.
	 */
	private int mVendorId = -1, mProductId = -1;
	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpoint;
	private BroadcastReceiver mReceiver;
	private int mX, mY, mWidth = 30, mHeight = 20, mFeed = 30, mGap = 3;
	private Bitmap mBmp;

	public SmartPrinter(Context appCtx, String connType, String printerName) {
		mContext = appCtx;
		mPrinterName = printerName == null ? "" : printerName;
		mUsbManager = (UsbManager) appCtx.getSystemService(Context.USB_SERVICE);
	}

	public List<HashMap<String, Integer>> getDeviceIds() {
		List<HashMap<String, Integer>> ids = new ArrayList<HashMap<String, Integer>>();
		if (mUsbManager == null) {
			return ids;
		}
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			HashMap<String, Integer> id = new HashMap<String, Integer>();
			id.put("verdor_id", device.getVendorId());
			id.put("product_id", device.getProductId());
			ids.add(id);
		}
		return ids;
	}

	/**
	 * Opens the attached device with a bulk-out endpoint, the saved vendor/product id first when
	 * given. Without permission it asks for it and returns false; the receiver opens it once granted.
	 */
	boolean open(int vendorId, int productId) {
		mVendorId = vendorId;
		mProductId = productId;
		if (mUsbManager == null) {
			return false;
		}
		// A negative id matches any device, so open(-1, -1) takes the first device that has a
		// bulk-out endpoint.
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if ((vendorId >= 0 && device.getVendorId() != vendorId) || (productId >= 0 && device.getProductId() != productId)) {
				continue;
			}
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				for (int j = 0; j < intf.getEndpointCount(); j++) {
					UsbEndpoint ep = intf.getEndpoint(j);
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || ep.getDirection() != UsbConstants.USB_DIR_OUT) {
						continue;
					}
					registerReceiver();
					if (!mUsbManager.hasPermission(device)) {
						Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
						// From API 31 the PendingIntent must declare its mutability, and it must
						// be mutable so the system can add the granted flag and the device to the
						// broadcast.
						mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent,
								Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
						return false;
					}
					UsbDeviceConnection conn = mUsbManager.openDevice(device);
					// If the device cannot be opened or its interface claimed, the search ends
					// with false and the fields keep their old values.
					if (conn == null || !conn.claimInterface(intf, true)) {
						if (conn != null) {
							conn.close();
						}
						return false;
					}
					mConnection = conn;
					mDevice = device;
					mInterface = intf;
					mEndpoint = ep;
					return true;
				}
			}
		}
		return false;
	}

	private void registerReceiver() {
		if (mReceiver != null) {
			return;
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
					// A grant reruns open with the stored ids, and the IsOpen check keeps a
					// repeated broadcast from opening a second connection.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && !IsOpen()) {
						open(mVendorId, mProductId);
					}
				} else if (mDevice != null && mDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
					close();
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	public boolean IsOpen() {
		return mConnection != null;
	}

	/** Writes in chunks of the endpoint's packet size; returns the bytes sent, or -1. */
	int write(byte[] data) {
		if (mConnection == null) {
			return -1;
		}
		// Chunks are the endpoint's packet size, at least 64 bytes. With 512-byte packets, an
		// 8-byte header plus a 4800-byte raster goes out as nine full chunks and one of 200. Any
		// failed transfer, including a 3-second timeout, returns -1 at once, after the earlier
		// chunks have already been sent.
		int size = Math.max(mEndpoint.getMaxPacketSize(), 64);
		for (int off = 0; off < data.length; off += size) {
			int len = Math.min(size, data.length - off);
			byte[] part = new byte[len];
			System.arraycopy(data, off, part, 0, len);
			if (mConnection.bulkTransfer(mEndpoint, part, len, 3000) < 0) {
				return -1;
			}
		}
		return data.length;
	}

	private void close() {
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;
		}
	}

	public void destoryUsbDeviceBroadcastReceiver() {
		if (mReceiver != null) {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mReceiver = null;
		}
		close();
	}

	/** The Hejie receipt printers print no images, so no labels. */
	public boolean isHejie() {
		return mPrinterName.toLowerCase().contains("hejie");
	}

	private boolean isLabel() {
		return mPrinterName.toLowerCase().startsWith("gp3120");
	}

	/** Image origin in dots, label size in mm, paper feed after an ESC/POS label in dots, label gap in mm. */
	public void SetParams(int x, int y, int width, int height, int feed, int gap) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mFeed = feed;
		mGap = gap;
	}

	/** Decodes the base64 image the server sends for a barcode. */
	public void WriteBmp(int x, int y, String imageEncoded) {
		mX = x;
		mY = y;
		byte[] b = Base64.decode(imageEncoded, Base64.DEFAULT);
		mBmp = BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	public int DoPrint(int copies) {
		if (mBmp == null || !IsOpen()) {
			return -1;
		}
		// With the default 30 x 20 mm, w = 240 and h = 160 dots, which gives rows of 30 bytes and
		// a 4800-byte raster.
		int w = mWidth * DOTS_PER_MM, h = mHeight * DOTS_PER_MM;
		Bitmap label = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(label);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(mBmp, mX, mY, null);
		boolean tspl = isLabel();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] raster = raster(label, tspl);
		if (tspl) {
			// TSPL sends the bitmap once and prints it copies times through PRINT 1,copies. BITMAP
			// takes the width in bytes (30 for 240 dots) and the height in dots.
			String head = "SIZE " + mWidth + " mm," + mHeight + " mm\r\nGAP " + mGap + " mm,0\r\nCLS\r\nBITMAP 0,0," + (w / 8) + "," + h + ",0,";
			out.write(head.getBytes(), 0, head.length());
			out.write(raster, 0, raster.length);
			String tail = "\r\nPRINT 1," + copies + "\r\n";
			out.write(tail.getBytes(), 0, tail.length());
		} else {
			for (int i = 0; i < copies; i++) {
				// ESC/POS repeats the whole image for each copy: GS v 0 in normal mode, then the
				// width in bytes and the height in dots as low and high bytes (30, 0, 160, 0 for
				// the default label), then the raster, then ESC J feeding mFeed dots.
				out.write(new byte[] { 0x1D, 0x76, 0x30, 0, (byte) (w / 8), (byte) (w / 8 >> 8), (byte) h, (byte) (h >> 8) }, 0, 8);
				out.write(raster, 0, raster.length);
				out.write(new byte[] { 0x1B, 0x4A, (byte) mFeed }, 0, 3);
			}
		}
		return write(out.toByteArray());
	}

	/** One bit per dot, rows of w/8 bytes; ESC/POS sets a bit for black, TSPL for white. */
	private static byte[] raster(Bitmap bmp, boolean whiteBits) {
		// The width is rounded down to whole bytes, so a 243-dot image packs only 240 columns.
		int w = bmp.getWidth() / 8 * 8, h = bmp.getHeight();
		byte[] data = new byte[w / 8 * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = bmp.getPixel(x, y);
				// A pixel is dark when its alpha is above 127 and red plus green plus blue is
				// below 384. The pixel at x = 10 sets bit 0x20 in byte 1 of its row.
				boolean dark = Color.alpha(c) > 127 && (Color.red(c) + Color.green(c) + Color.blue(c)) < 384;
				if (dark != whiteBits) {
					data[y * (w / 8) + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}

	/**
	 * Drops the decoded image, so DoPrint returns -1 until WriteBmp is called again.
	 */
	public void resetData() {
		mBmp = null;
	}
}
