/*
 * FileProvider subclass that serves only files it registered itself. insert maps the incoming URI
 * to a file in the cache directory, the app images directory or the literal path, creates the file
 * if it is missing, and records it by file name in sharedFiles. openFile and query later find that
 * file by matching the end of the requested URI against those names. getType answers from a small
 * extension table, and delete and update always throw.
 */
package cyralix.medlist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyFileContentProvider extends FileProvider
{
    /**
     * Filled once in the static block and only read afterwards; keys include the leading dot, so a
     * plain suffix match suffices.
     */
    private static final HashMap<String, String> mimeTypes = new HashMap<>();

    static
    {
        mimeTypes.put(".jpg", "image/jpeg");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".csv", "text/csv");
    }

    public static Uri contentUri;

    /**
     * Returns the first registered file whose name ends the URI string and which still exists on
     * disk; missing files are skipped but stay in the map. For example, after insert registers
     * report.csv, a URI ending in /report.csv resolves to it.
     */
    private File findFileForUri(Uri uri)
    {
        for (Map.Entry<String, File> entry : sharedFiles.entrySet())
        {
            if(uri.toString().endsWith(entry.getKey()))
            {
                File file = entry.getValue();
                if(file == null || !file.exists())
                    continue;

                Log.i("Rou", "File found in ContentProvider!");

                return file;
            }
        }


        return null;
    }

    private String getFileNameFromUri(Uri uri)
    {
        // Keeps the text after the last slash, so /cache/a.jpg gives a.jpg; a path with no slash
        // is returned whole.
        String fileToOpen = uri.getPath();

        int lastSlash = fileToOpen.lastIndexOf('/');
        if ( lastSlash != -1)
            fileToOpen = fileToOpen.substring(lastSlash+1);

        return fileToOpen;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public String getType(Uri uri)
    {
        // Matches against the full URI string and is case-sensitive, so a name ending in .JPG
        // yields null.
        String url = uri.toString();

        for (String suffix : mimeTypes.keySet())
        {
            if (url.endsWith(suffix))
                return mimeTypes.get(suffix);
        }

        return null;
    }

    /**
     * Although declared here, it is initialised at construction, before any callback.
     * ConcurrentHashMap suits this because ContentProvider methods can be called from several
     * binder threads at once. Entries live only in memory, so registrations are lost when the
     * process dies.
     */
    private Map<String, File> sharedFiles = new ConcurrentHashMap<>();

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        File sharedFile;
        // Checks run in order: a path containing cache maps to the cache directory, then one
        // containing app_images maps to AccountsActivity.imagesDir, and both keep only the last
        // path segment.
        if(uri.getPath().contains("cache"))
        {
            String filename = getFileNameFromUri(uri);

            sharedFile = new File(
                    getContext().getCacheDir() + File.separator + filename);
        }else if(uri.getPath().contains("app_images"))
        {
            String filename = getFileNameFromUri(uri);

            sharedFile = new File(
                    AccountsActivity.imagesDir + File.separator + filename);
        }else
        {
            sharedFile = new File(uri.getPath());
        }
        Log.w("Rou", "Image MyFileContentProvider: " + uri.getPath() + " --> " +
                sharedFile.getPath());
        Log.w("Rou", "File exists? " + sharedFile.exists());
        try
        {
            if(!sharedFile.exists())
                sharedFile.createNewFile();
        } catch (Throwable tr)
        {
            Log.e("Rou", tr.toString(), tr);
            return null;
        }

        // Registered by bare name, so a later insert with the same name replaces the earlier
        // entry.
        sharedFiles.put(sharedFile.getName(), sharedFile);

        // The returned URI uses the file scheme, not this provider's content scheme.
        return Uri.fromFile(sharedFile);
    }

    @Override
    public boolean onCreate()
    {
        try
        {
            contentUri = Uri.parse("content://" + getContext().getPackageName() + "/");

            System.out.println("ContentProvider onCreate called for " +
                    getContext().getPackageName());

            getContext().getContentResolver().notifyChange(contentUri, null);
        }catch (final Throwable tr)
        {
            Log.e("Rou", tr.toString(), tr);

            return false;
        }

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
       
        Log.i("Rou", "openFile() " + uri);

        File f = findFileForUri(uri);
        if (f == null)
        {
            Log.e("Rou", "openFile() failed");

            throw new FileNotFoundException(uri.getPath());
        }

        // parseMode turns a mode string such as r or rw into ParcelFileDescriptor flags and throws
        // IllegalArgumentException for an unknown mode.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Log.i("Rou", "Received query uri " + uri.getPath());
        Log.i("Rou", "Received query projection " + projection);
        Log.i("Rou", "Received query selection " + selection);

        // A null projection defaults to the display-name and size columns that OpenableColumns
        // defines.
        if (projection == null)
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

        MatrixCursor cursor = new MatrixCursor(projection);

        File file = findFileForUri(uri);

        // An unregistered URI yields null, not an empty cursor.
        if (file == null)
            return null;

        long fileSize = file.length();
        Object[] columnsValue = new Object[projection.length];
        // Column names match case-insensitively; unknown columns stay null in the single row
        // returned.
        for (int i = 0; i < projection.length; i++)
        {
            Log.i("Rou", "projection " + i + "= " + projection[i]);

            if (projection[i].compareToIgnoreCase(OpenableColumns.DISPLAY_NAME) == 0)
            {
                columnsValue[i] = file.getName();
            } else if (projection[i].compareToIgnoreCase(OpenableColumns.SIZE) == 0)
            {
                columnsValue[i] = fileSize;
            } else if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns.DATA) == 0)
            {
                columnsValue[i] = file;
            } else if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns.MIME_TYPE) == 0)
            {
                columnsValue[i] = getType(uri);
            }
        }

        cursor.addRow(columnsValue);

        return cursor;
    }

    @Override
    public int update(Uri uri,ContentValues values, String selection,String[] selectionArgs)
    {
        throw new RuntimeException("Operation not supported");
    }

}
