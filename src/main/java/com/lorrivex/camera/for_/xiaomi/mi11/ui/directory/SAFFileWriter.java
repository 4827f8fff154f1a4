package com.lorrivex.camera.for_.xiaomi.mi11.ui.directory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.elvaren.base.util.log.Logger;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

/**
 * Save folders chosen through the storage access framework. {@link #show(int)} opens the system
 * folder picker; {@link #handleResult(int, int, Intent)} turns its answer into the document uri of
 * the chosen folder; {@link #getAppDirectory(String)} and {@link #createFile(DocumentFile, String, String)}
 * reach and fill that folder later, through its stored uri.
 */
public final class SAFFileWriter {

    private static SAFFileWriter instance;

    private final Context context;
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /** The request code of the picker last opened, -1 before any. */
    private int requestCode = -1;

    private SAFFileWriter(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The one writer; an activity passed here is the one {@link #show(int)} opens the picker from. */
    public static synchronized SAFFileWriter getInstance(Context context) {
        if (instance == null) {
            instance = new SAFFileWriter(context);
        }
        if (context instanceof Activity) {
            instance.activity = new WeakReference<>((Activity) context);
        }
        return instance;
    }

    /** Opens the system folder picker; the answer comes to the activity under requestCode. */
    public void show(int requestCode) {
        Activity host = activity.get();
        if (host == null) {
            Logger.e("SAFFileWriter.show without an activity");
            return;
        }
        this.requestCode = requestCode;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        host.startActivityForResult(intent, requestCode);
    }

    /**
     * The document uri of the folder picked, for the picker's own result; null for another request,
     * a cancelled pick or an answer without a folder.
     */
    public Uri handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri tree = data.getData();
        try {
            return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        } catch (IllegalArgumentException e) {
            Logger.e("picker answered with a non-tree uri : " + tree);
            return null;
        }
    }

    /**
     * The folder stored as path (a tree or tree-document uri string, as handleResult returned it).
     */
    public DocumentFile getAppDirectory(String path) {
        return DocumentFile.fromTreeUri(context, Uri.parse(path));
    }

    /** Creates an empty file named name of the given mime type in the folder. */
    public DocumentFile createFile(DocumentFile directory, String name, String mimeType) throws FileNotFoundException {
        DocumentFile file = directory == null ? null : directory.createFile(mimeType, name);
        if (file == null) {
            throw new FileNotFoundException("could not create " + name + " in " + (directory == null ? null : directory.getUri()));
        }
        return file;
    }
}
