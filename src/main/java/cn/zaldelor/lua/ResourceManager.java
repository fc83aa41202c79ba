/*
 * Loads raw resource bytes from Android assets, either as entries packed inside numbered archive
 * assets or as plain asset files. init must run first: it stores the Context and reads the index
 * asset "data0" into parallel arrays of names, archive numbers, sizes and offsets, which
 * findFileIndex searches. getResource and getResourceAsStream use that index to open asset "data"
 * plus the entry's archive number and skip to its offset. Names not in the index are opened
 * directly as asset paths. A static Hashtable, shared by all callers, caches arbitrary objects,
 * and getBitmapRef uses it to reuse decoded bitmaps with reference counts.
 */
package cn.zaldelor.lua;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.zaldelor.engine.BitmapRef;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResourceManager {
	/**
	 * Archive number of each entry, at the same index as its name, size and offset.
	 */
	private byte[] fileArchives;
	private Context context;
	private int fileCount;
	private int[] fileSizes;
	private int[] fileOffsets;
	private String[] fileNames;
	private static ResourceManager instance = new ResourceManager();
	/**
	 * Shared across all callers and keyed by any object; getBitmapRef stores BitmapRefs here under
	 * their url.
	 */
	private static Hashtable cache = new Hashtable();

	private ResourceManager() {
	}

	/**
	 * Linear scan that returns the first exact match or -1, which is also the result before init
	 * has filled the table, since fileCount is then 0.
	 */
	private int findFileIndex(String name) {
		int index = -1;
		for (int i = 0; i < this.fileCount; i++) {
			if (!this.fileNames[i].equals(name))
				continue;
			index = i;
			break;
		}
		return index;
	}

	/**
	 * Advances by reading one byte at a time; DataInputStream.readByte throws EOFException if the
	 * stream ends first.
	 */
	private static void skipBytes(DataInputStream sr, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			sr.readByte();
		}
	}

	public static void add(Object key, Object obj) {
		cache.put(key, obj);
	}

	public static Object get(Object key) {
		return cache.get(key);
	}

	/**
	 * The first request decodes the bytes and caches the result with one reference, and each later
	 * request for the same url adds a reference to the cached object. Returns null when the bytes
	 * cannot be loaded.
	 */
	public static BitmapRef getBitmapRef(String url) {
		BitmapRef bmpref = (BitmapRef) cache.get(url);
		if (bmpref == null) {
			byte[] data = getInstance().getResource(url);
			if (data == null)
				return null;
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			bmpref = new BitmapRef(bmp);
			bmpref.addRef();
			add(url, bmpref);
		} else {
			bmpref.addRef();
		}
		return bmpref;
	}

	public static synchronized ResourceManager getInstance() {
		return instance;
	}

	/**
	 * Matches by identity, not equals, and removes only the first key found holding that object.
	 */
	public static void remove(Object obj) {
		for (Enumeration e = cache.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (cache.get(key) != obj)
				continue;
			cache.remove(key);
			break;
		}
	}

	public void dispose() {
		for (int i = 0; i < this.fileCount; i++) {
			this.fileNames[i] = null;
		}
		this.fileArchives = null;
		this.fileNames = null;
		this.fileSizes = null;
		this.fileOffsets = null;
		instance = null;
	}

	/**
	 * Any failure while opening is swallowed and yields null.
	 */
	public AssetFileDescriptor getFd(String path) {
		AssetFileDescriptor fd = null;
		try {
			AssetManager am = this.context.getAssets();
			fd = am.openFd(path);
		}
		catch (Exception e) {
		}
		return fd;
	}

	public int getFileNums() {
		return this.fileCount;
	}

	public String[] getFiles() {
		return this.fileNames;
	}

	/**
	 * For an indexed entry with offset 100 and size 20 in archive 2, this returns bytes 100 to 119
	 * of asset "data2". Any exception, including a missing asset, yields null.
	 */
	public byte[] getResource(String name) {
		byte[] data = null;
		try {
			int idx;
			AssetManager am = this.context.getAssets();
			DataInputStream sr;
			if ((idx = findFileIndex(name)) == -1) {
				// Names not in the index are copied whole in 64-byte chunks.
				byte[] buf = new byte[64];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				sr = new DataInputStream(am.open(name));
				int len;
				while ((len = sr.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				data = out.toByteArray();
				out.close();
			} else {
				sr = new DataInputStream(am.open("data" + this.fileArchives[idx]));
				ResourceManager.skipBytes(sr, this.fileOffsets[idx]);
				data = new byte[this.fileSizes[idx]];
				sr.readFully(data);
			}
			sr.close();
		}
		catch (Exception e) {
			data = null;
		}
		return data;
	}

	/**
	 * The caller must close the returned stream. For an indexed entry the stream starts at the
	 * entry but is not limited to its size, so reading past the size continues into the rest of
	 * the archive.
	 */
	public DataInputStream getResourceAsStream(String name) {
		DataInputStream sr = null;
		try {
			int idx;
			AssetManager am = this.context.getAssets();
			if ((idx = findFileIndex(name)) != -1) {
				sr = new DataInputStream(am.open("data" + this.fileArchives[idx]));
				ResourceManager.skipBytes(sr, this.fileOffsets[idx]);
			} else {
				sr = new DataInputStream(am.open(name));
			}
		}
		catch (Exception e) {
			sr = null;
		}
		return sr;
	}

	/**
	 * Index layout, big-endian per DataInputStream, is: one skipped short, a short entry count,
	 * then for each entry a name-length byte, the name bytes, an archive-number byte, an int size
	 * and an int offset. A failure part way leaves the table partly filled. Names are decoded with
	 * the platform default charset.
	 */
	public void init(Context context) {
		this.context = context;
		try {
			AssetManager am = this.context.getAssets();
			DataInputStream sr = new DataInputStream(am.open("data0"));
			// 256 bytes always fits a name, because its length is read as an unsigned byte, at
			// most 255.
			byte[] buf = new byte[256];
			sr.readShort();
			this.fileCount = sr.readShort();
			this.fileNames = new String[this.fileCount];
			this.fileArchives = new byte[this.fileCount];
			this.fileSizes = new int[this.fileCount];
			this.fileOffsets = new int[this.fileCount];
			for (int i = 0; i < this.fileCount; i++) {
				int len = sr.readUnsignedByte();
				sr.readFully(buf, 0, len);
				this.fileNames[i] = new String(buf, 0, len);
				this.fileArchives[i] = (byte) sr.readUnsignedByte();
				this.fileSizes[i] = sr.readInt();
				this.fileOffsets[i] = sr.readInt();
			}
			sr.close();
		}
		catch (Exception e) {
			return;
		}
	}
}
