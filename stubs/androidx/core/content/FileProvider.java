// Stand-in for androidx.core's FileProvider: a ContentProvider that gives content Uris for files under
// the external-files-path roots of its paths xml (meta-data android.support.FILE_PROVIDER_PATHS) and
// opens them for reading or writing.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String rootPath = root.getValue().getCanonicalPath();
                if (path.startsWith(rootPath + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(root.getKey()).appendPath(path.substring(rootPath.length() + 1)).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private static Map<String, File> roots(Context context, String authority) throws IOException {
        Map<String, File> roots = new LinkedHashMap<>();
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider for " + authority);
        }
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA)) {
            int type;
            while ((type = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                // Only external-files-path entries are read here; androidx also maps files-path,
                // cache-path, external-path and the other root tags.
                if (type == XmlResourceParser.START_TAG && "external-files-path".equals(parser.getName())) {
                    String path = parser.getAttributeValue(null, "path");
                    roots.put(parser.getAttributeValue(null, "name"),
                            new File(context.getExternalFilesDir(null), path == null ? "" : path));
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
        return roots;
    }

    private File fileForUri(Uri uri) throws FileNotFoundException {
        try {
            File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
            File file = new File(root, uri.getPathSegments().get(1)).getCanonicalFile();
            if (root == null || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(uri.toString());
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null in this stub, unlike androidx, which answers with a cursor holding the
        // file's display name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed here, whereas androidx derives the type from the file's extension.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws in this stub, unlike androidx, which deletes the file and returns 1 on success or
        // 0 otherwise.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
