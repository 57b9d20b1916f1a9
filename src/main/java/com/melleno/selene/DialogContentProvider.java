/*
 * Exposes, through ContentProvider.call, a single query that reports whether a BaseControl
 * activity is currently registered, so another component or process can ask whether a dialog is
 * showing. The data operations query, insert, update, delete and getType all throw
 * UnsupportedOperationException, and openFile throws FileNotFoundException, so call is the only
 * working entry point.
 */
package com.melleno.selene;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.melleno.selene.controls.BaseControl;

import java.io.FileNotFoundException;

public class DialogContentProvider extends ContentProvider
{

    /**
     * Module id passed to CLogger to tag this provider's log lines.
     */
    private static final int MODULE = 100034;

    @Override
    public boolean onCreate()
    {
        // Nothing to initialise; returning true marks the provider as loaded.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        throw new FileNotFoundException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * Wraps a single string under the given key, which is where callers read the answer from.
     */
    private Bundle createReturnBundle(String name, String data)
    {
        Bundle r_bundle = new Bundle();
        r_bundle.putString(name, data);
        return r_bundle;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle bundle)
    {

        Bundle r_bundle = null;

        // Only "IsDialogActive" is recognised; any other method name leaves r_bundle null, so the
        // caller receives null. The answer is the string "true" or "false" under the key "ret",
        // not a boolean extra.
        if (method.equals("IsDialogActive"))
        {
            boolean b_isDialogActive = BaseControl.getActivityActive();
            CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "DialogContentProvider - dialog active=" + b_isDialogActive);
            r_bundle = createReturnBundle("ret", b_isDialogActive ? "true" : "false");
        }

        return r_bundle;
    }

}
