package ru.oblebex.messenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

/**
 * Host part: the device's content providers that the app reads and writes, which Robolectric has
 * none of. Contacts' phone rows and the media store's images are rows of an SQLite table each (an
 * image's stream reads the file in its _data column); the shared storage's document "primary:PATH"
 * is the file target/storage/PATH, which deleting the document deletes.
 */
public class DeviceContent extends ContentProvider {
  static final String CONTACTS = "com.android.contacts", MEDIA = "media", DOCUMENTS = "com.android.externalstorage.documents";
  private SQLiteDatabase db;

  static void install() {
    for (String authority : new String[] {CONTACTS, MEDIA, DOCUMENTS}) Robolectric.buildContentProvider(DeviceContent.class).create(authority);
  }

  @Override public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
    db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, date_added INTEGER, mime_type TEXT, _data TEXT)");
    return true;
  }

  private static String table(Uri uri) {
    return MEDIA.equals(uri.getAuthority()) ? "images" : "phones";
  }

  @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
    return db.query(table(uri), columns, selection, args, null, null, order);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
  }

  private String image(Uri uri, String column) throws FileNotFoundException {
    try (Cursor row = db.query("images", new String[] {column}, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
      if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
      return row.getString(0);
    }
  }

  private static File document(Uri uri) {
    return new File("target/storage", DocumentsContract.getDocumentId(uri).substring("primary:".length()));
  }

  @Override public String getType(Uri uri) {
    try {
      return MEDIA.equals(uri.getAuthority()) ? image(uri, "mime_type") : URLConnection.guessContentTypeFromName(document(uri).getName());
    } catch (FileNotFoundException missing) {
      return null;
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = MEDIA.equals(uri.getAuthority()) ? new File(image(uri, "_data")) : document(uri);
    if (!mode.startsWith("r")) file.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }

  // DocumentsContract.deleteDocument arrives as this call; the document's file goes with it.
  @Override public Bundle call(String method, String arg, Bundle extras) {
    if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) document(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class)).delete();
    return null;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }
}
