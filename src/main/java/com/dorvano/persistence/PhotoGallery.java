/*
 * Imports a photo that the user picks through the system content picker, either saving it to the
 * local image store or keeping it as an in-memory bitmap, and can resize it and correct its
 * rotation. startActivityForResult opens the picker, and the caller passes the activity result to
 * onActivityResult. onActivityResult either reports an error to the completion or hands the
 * returned URI to importPhoto. importPhoto builds a chain of operations (load, find rotation,
 * optional resize, optional rotate, optional completion), each depending on the one before it, and
 * adds them to one serial queue. The steps share state through one-element arrays: once the error
 * flag is set, later steps skip their work and the completion reports failure.
 */
package com.dorvano.persistence;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Images;
import com.jackfelle.jfkit.data.Strings;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PhotoGallery extends AppObject {

    /// Queueing
    private OperationQueue _queue = OperationQueue.newSerialQueue(PhotoGallery.class.getSimpleName());
    private OperationQueue getQueue() {
        return _queue;
    }

    /// Singleton
    private static PhotoGallery _sharedInstance = null;
    /**
     * Creates the single instance lazily, repeating the null check inside the class lock so that
     * two threads passing the first check together still create just one instance.
     */
    public static PhotoGallery sharedInstance() {
        if (_sharedInstance == null) {
            synchronized (PhotoGallery.class) {
                if (_sharedInstance == null) {
                    _sharedInstance = new PhotoGallery();
                }
            }
        }
        return _sharedInstance;
    }

    /**
     * Kept private so instances come only from sharedInstance.
     */
    @SuppressWarnings("unused")
    private PhotoGallery() {
    }

    /// Importing
    private int findPhotoRotation(ContentResolver contentResolver, Uri photoURI) {
        // Tries EXIF first and MediaStore second, returning degrees, or 0 when neither source
        // gives a value. On API 24 and later it reads EXIF straight from a read-only descriptor
        // from the resolver. If that gives no EXIF, it queries the file path (DATA) and
        // ORIENTATION columns. It prefers EXIF read from that path and otherwise uses the
        // ORIENTATION column.
        String classLogTag = getLogTag();

        ExifInterface exif = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(photoURI, "r");
                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    if (fileDescriptor != null) {
                        exif = new ExifInterface(fileDescriptor);
                    }
                }
            } catch (IOException e) {
                Logger.logError(classLogTag, "Failed to read EXIF interface from parcel file descriptor.", e);
            }
            // An IOException or a null descriptor leaves exif null, so control falls through to
            // the MediaStore query instead of returning.
            if (exif != null) {
                return findPhotoRotation(exif);
            }
        }

        Cursor cursor = MediaStore.Images.Media.query(contentResolver, photoURI, new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION });
        // With no cursor there is nothing to close, so this returns 0 at once.
        if (cursor == null) {
            Logger.logError(classLogTag, "Failed to query MediaStore for photo orientation.");
            return 0;
        }

        int rotation = 0;
        // An empty cursor leaves rotation at 0.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String localURI = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            if (localURI != null) {
                try {
                    exif = new ExifInterface(localURI);
                } catch (IOException e) {
                    Logger.logError(classLogTag, "Failed to read EXIF interface from MediaStore.", e);
                }
                if (exif != null) {
                    rotation = findPhotoRotation(exif);
                }
            }
            // exif is still null when the path column is null or the file could not be read, and
            // then the column value is returned as-is in degrees.
            if (exif == null) {
                rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            }
        }
        // Reached by every path that opened the cursor, so it is closed once here.
        cursor.close();
        return rotation;
    }

    /**
     * Maps the EXIF orientation tag to degrees, so a tag of ORIENTATION_ROTATE_270 returns 270.
     * Only the three pure rotations map to a value; normal, mirrored and transposed orientations
     * return 0. A missing tag reads as the default 0, which is logged as a warning and also
     * returns 0.
     */
    private int findPhotoRotation(ExifInterface exif) {
        String classLogTag = getLogTag();

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        if (orientation != 0) {
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        }
        else {
            Logger.logWarning(classLogTag, "Orientation attribute is undefined.");
        }
        return 0;
    }

    /**
     * Disk variant: the photo is saved to ImagesStore under photoName in the class-name domain.
     * The resize and rotate steps each reload it from the store, transform it and save it back
     * under the same name. The result carries the domain, the key and any rotation not yet
     * applied.
     */
    private void importPhoto(Context context, Uri photoURI, ImportParameters params, DiskImportCompletion completion) {

        String domain = getClass().getSimpleName();

        ContentResolver contentResolver = context.getContentResolver();
        // Without a resolver nothing is queued, and the completion gets the error at once on the
        // calling thread.
        if (contentResolver == null) {
            if (completion != null) {
                completion.executeWithError(new Error(domain, Integer.MAX_VALUE), true);
            }
            return;
        }

        // The store key is the URI's last segment without its extension, so a last segment of
        // photo.jpg gives photo.
        String photoName = Strings.newStringByDeletingPathExtension(photoURI.getLastPathSegment());
        String classLogTag = getLogTag();
        // Lambdas can capture only effectively final locals, so each mutable value sits in a
        // one-element array whose contents each step can change for the steps after it.
        boolean[] error = { false };
        int[] rotation = { 0 };
        long[] time = { 0L };

        // Sized for the at most five operations that can be added below.
        List<Operation> operations = new ArrayList<>(6);

        Blocks.Block photoImportBlock = () -> {
            // The start time is taken when the first step runs, so the logged duration leaves out
            // time spent waiting in the queue.
            time[0] = System.currentTimeMillis();
            Logger.logDebug(classLogTag, "Importing photo from the MediaStore. [workingInMemory = 'false']");

            boolean successful = false;
            // Garbage collection runs before the attempt; the loop leaves by success or by a
            // store, read or out-of-memory failure, which sets the error flag.
            while (!successful) {
                System.gc();
                try {
                    Bitmap photo = MediaStore.Images.Media.getBitmap(contentResolver, photoURI);
                    ImagesStore.saveImage(context, photo, photoName, domain);
                    photo.recycle();
                    successful = true;
                }
                catch (Error | IOException e) {
                    Logger.logError(classLogTag, "Failed to import chosen photo from the MediaStore.", e);
                    error[0] = true;
                    break;
                }
                catch (OutOfMemoryError e) {
                    Logger.logError(classLogTag, "Out of memory! Failed to import chosen photo from the MediaStore.", e);
                    error[0] = true;
                    break;
                }
            }
        };
        Operation importPhotoOp = new BlockOperation(photoImportBlock);
        operations.add(importPhotoOp);

        // Orientation is read from the source URI, not from the stored copy, and only after a
        // successful import.
        Blocks.Block photoRotationFindingBlock = () -> {
            if (!error[0]) {
                Logger.logDebug(classLogTag, "Finding orientation of photo imported from the MediaStore.");
                rotation[0] = findPhotoRotation(contentResolver, photoURI);
            }
        };
        Operation findPhotoRotationOp = new BlockOperation(photoRotationFindingBlock);
        operations.add(findPhotoRotationOp);

        // Added only when requested. With the default bounds of 0 the disk resize returns without
        // touching the stored image.
        if (params.shouldResizeIfNeeded()) {
            Blocks.Block photoResizingBlock = () -> {
                if (error[0]) {
                    return;
                }
                Logger.logDebug(classLogTag, "Resizing photo imported from the MediaStore.");
                int maxWidth = params.getMaxWidth();
                int maxHeight = params.getMaxHeight();
                resizePhoto(context, domain, photoName, maxWidth, maxHeight);
                System.gc();
            };
            Operation resizePhotoOp = new BlockOperation(photoResizingBlock);
            operations.add(resizePhotoOp);
        }

        if (params.shouldRotateIfNeeded()) {
            Blocks.Block photoRotatingBlock = () -> {
                if (error[0]) {
                    return;
                }
                Logger.logDebug(classLogTag, "Rotating photo imported from the MediaStore.");
                // rotation is cleared only when the stored image was really rewritten, so the
                // result tells the caller how much rotation is still pending. For example, EXIF 90
                // with rotation succeeding gives 0, while with rotation disabled the result keeps
                // 90.
                boolean rotated = rotatePhoto(context, domain, photoName, rotation[0]);
                if (rotated) {
                    rotation[0] = 0;
                }
                System.gc();
            };
            Operation rotatePhotoOp = new BlockOperation(photoRotatingBlock);
            operations.add(rotatePhotoOp);
        }

        if (completion != null) {
            Blocks.Block completionBlock = () -> {
                // Splits the elapsed time for the log: 2345 ms gives seconds = floor(2.345) = 2
                // and milliseconds = 2345 - 2000 = 345; the max keeps the milliseconds from going
                // negative.
                long interval = System.currentTimeMillis() - time[0];
                long seconds = Math.round(Math.floor(interval / 1000.0));
                long milliseconds = Math.max(interval - 1000 * seconds, 0L);
                Logger.logDebug(classLogTag, String.format(Locale.US, "Completed photo import request. [succeeded = '%s'; time = '%draw %dms']", !error[0] ? "true" : "false", seconds, milliseconds));
                if (error[0]) {
                    completion.executeWithError(new Error(domain, Integer.MAX_VALUE));
                }
                else {
                    DiskImportResult result = new DiskImportResult(domain, photoName, rotation[0]);
                    completion.executeWithResult(result);
                }
            };
            Operation completionOp = new BlockOperation(completionBlock);
            operations.add(completionOp);
        }

        // Each operation depends on the one added just before it, which fixes the order. With
        // resize off and rotate on, the chain is import, find rotation, rotate, completion.
        for (int i = 1; i < operations.size(); i++) {
            Operation currentOp = operations.get(i);
            Operation previousOp = operations.get(i - 1);
            currentOp.addDependency(previousOp);
        }
        getQueue().addOperations(operations);
    }

    /**
     * Memory variant: the bitmap stays in photo[0] and passes from step to step, and nothing is
     * written to the store. Resize and rotate replace it only when they return a new bitmap. The
     * completion receives the final bitmap with any rotation not yet applied.
     */
    private void importPhoto(Context context, Uri photoURI, ImportParameters params, MemoryImportCompletion completion) {

        String domain = getClass().getSimpleName();

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            if (completion != null) {
                completion.executeWithError(new Error(domain, Integer.MAX_VALUE), true);
            }
            return;
        }

        String classLogTag = getLogTag();
        boolean[] error = { false };
        int[] rotation = { 0 };
        // Holds the current bitmap between steps; it stays null if loading fails.
        Bitmap[] photo = { null };
        long[] time = { 0L };

        List<Operation> operations = new ArrayList<>(6);

        Blocks.Block photoImportBlock = () -> {
            time[0] = System.currentTimeMillis();
            Logger.logDebug(classLogTag, "Importing photo from the MediaStore. [workingInMemory = 'true']");

            boolean successful = false;
            while (!successful) {
                System.gc();
                try {
                    photo[0] = MediaStore.Images.Media.getBitmap(contentResolver, photoURI);
                    successful = true;
                }
                catch (IOException e) {
                    Logger.logError(classLogTag, "Failed to import chosen photo from the MediaStore.", e);
                    error[0] = true;
                    break;
                }
                catch (OutOfMemoryError e) {
                    Logger.logError(classLogTag, "Out of memory! Failed to import chosen photo from the MediaStore.", e);
                    error[0] = true;
                    break;
                }
            }
        };
        Operation importPhotoOp = new BlockOperation(photoImportBlock);
        operations.add(importPhotoOp);

        Blocks.Block photoRotationFindingBlock = () -> {
            if (!error[0]) {
                Logger.logDebug(classLogTag, "Finding orientation of photo imported from the MediaStore.");
                rotation[0] = findPhotoRotation(contentResolver, photoURI);
            }
        };
        Operation findPhotoRotationOp = new BlockOperation(photoRotationFindingBlock);
        operations.add(findPhotoRotationOp);

        if (params.shouldResizeIfNeeded()) {
            Blocks.Block photoResizingBlock = () -> {
                if (error[0]) {
                    return;
                }
                Logger.logDebug(classLogTag, "Resizing photo imported from the MediaStore.");
                int maxWidth = params.getMaxWidth();
                int maxHeight = params.getMaxHeight();
                // Unlike the disk path, there is no check for bounds of 0 here; the bounds go
                // straight to Images.resizeImage.
                Bitmap resizedPhoto = resizePhoto(photo[0], maxWidth, maxHeight);
                // The resizer can return the same instance; the old bitmap is recycled only when a
                // different one came back, so the bitmap still in use is never recycled.
                if (resizedPhoto != photo[0]) {
                    photo[0].recycle();
                    photo[0] = resizedPhoto;
                }
                System.gc();
            };
            Operation resizePhotoOp = new BlockOperation(photoResizingBlock);
            operations.add(resizePhotoOp);
        }

        if (params.shouldRotateIfNeeded()) {
            Blocks.Block photoRotatingBlock = () -> {
                if (error[0]) {
                    return;
                }
                Logger.logDebug(classLogTag, "Rotating photo imported from the MediaStore.");
                Bitmap rotatedPhoto = rotatePhoto(photo[0], rotation[0]);
                // rotation is cleared only when a new bitmap replaced the old one, matching what
                // the result reports as still pending.
                if (rotatedPhoto != photo[0]) {
                    photo[0].recycle();
                    photo[0] = rotatedPhoto;
                    rotation[0] = 0;
                }
                System.gc();
            };
            Operation rotatePhotoOp = new BlockOperation(photoRotatingBlock);
            operations.add(rotatePhotoOp);
        }

        if (completion != null) {
            Blocks.Block completionBlock = () -> {
                long interval = System.currentTimeMillis() - time[0];
                long seconds = Math.round(Math.floor(interval / 1000.0));
                long milliseconds = Math.max(interval - 1000 * seconds, 0L);
                Logger.logDebug(classLogTag, String.format(Locale.US, "Completed photo import request. [succeeded = '%s'; time = '%draw %dms']", !error[0] ? "true" : "false", seconds, milliseconds));
                if (error[0]) {
                    completion.executeWithError(new Error(domain, Integer.MAX_VALUE));
                }
                else {
                    // The caller receives photo[0] as the final bitmap; this class does not
                    // recycle it after handing it over.
                    MemoryImportResult result = new MemoryImportResult(photo[0], rotation[0]);
                    completion.executeWithResult(result);
                }
            };
            Operation completionOp = new BlockOperation(completionBlock);
            operations.add(completionOp);
        }

        for (int i = 1; i < operations.size(); i++) {
            Operation currentOp = operations.get(i);
            Operation previousOp = operations.get(i - 1);
            currentOp.addDependency(previousOp);
        }
        getQueue().addOperations(operations);
    }

    /**
     * Passes the bounds as a Size to Images.resizeImage and returns whatever bitmap it gives back.
     */
    private Bitmap resizePhoto(Bitmap photo, int maxWidth, int maxHeight) {
        return Images.resizeImage(photo, new Geometry.Size(maxWidth, maxHeight));
    }

    private void resizePhoto(Context context, String domain, String photoName, int maxWidth, int maxHeight) {

        // Either bound being 0 means there is no limit to fit, so the stored image is left
        // unchanged.
        if (maxWidth == 0 || maxHeight == 0)
            return;

        Bitmap photo;
        try {
            photo = ImagesStore.loadImage(context, photoName, domain);
        }
        catch (Error e) {
            Logger.logError(getLogTag(), "Failed to load the photo from the local store.", e);
            return;
        }

        Bitmap resizedPhoto = resizePhoto(photo, maxWidth, maxHeight);
        // Getting the same instance back means no resize was needed, so only the loaded copy is
        // released and nothing is saved.
        if (resizedPhoto == photo) {
            photo.recycle();
            return;
        }
        photo.recycle();

        try {
            ImagesStore.saveImage(context, resizedPhoto, photoName, domain);
        }
        catch (Error e) {
            // A failed save is only logged, and the import step still counts as successful.
            Logger.logError(getLogTag(), "Failed to save the resized photo to the local store.", e);
        }
        resizedPhoto.recycle();
    }

    /**
     * Returns whatever Images.rotateImage gives back for the given degrees.
     */
    private Bitmap rotatePhoto(Bitmap photo, int rotation) {
        return Images.rotateImage(photo, rotation);
    }

    /**
     * Returns true only when a rotated image was saved over the original. It returns false when
     * the rotation is 0, when loading or saving fails, or when rotation gives back the same
     * instance. On false the caller keeps reporting the rotation as pending.
     */
    private boolean rotatePhoto(Context context, String domain, String photoName, int rotation) {

        if (rotation == 0) {
            return false;
        }

        Bitmap photo;
        try {
            photo = ImagesStore.loadImage(context, photoName, domain);
        }
        catch (Error e) {
            Logger.logError(getLogTag(), "Failed to load the photo from the local store.", e);
            return false;
        }

        Bitmap rotatedPhoto = rotatePhoto(photo, rotation);
        if (rotatedPhoto == photo) {
            photo.recycle();
            return false;
        }
        photo.recycle();

        try {
            ImagesStore.saveImage(context, rotatedPhoto, photoName, domain);
        }
        catch (Error e) {
            Logger.logError(getLogTag(), "Failed to save the rotated photo to the local store.", e);
            return false;
        }
        rotatedPhoto.recycle();
        return true;
    }

    /**
     * Uses default parameters: bounds of 0, resize off, rotate on.
     */
    public void onActivityResult(Context context, int resultCode, Intent resultData, DiskImportCompletion completion) {
        onActivityResult(context, resultCode, resultData, new ImportParameters(), completion);
    }

    public void onActivityResult(Context context, int resultCode, Intent resultData, MemoryImportCompletion completion) {
        onActivityResult(context, resultCode, resultData, new ImportParameters(), completion);
    }

    /**
     * Imports only when the result is RESULT_OK and carries a URI. A cancelled result or a missing
     * URI sends an error to the completion at once, and getData is called only for RESULT_OK.
     */
    public void onActivityResult(Context context, int resultCode, Intent resultData, ImportParameters params, DiskImportCompletion completion) {
        boolean canceledAndCleanedUp = false;
        if (resultCode == Activity.RESULT_OK) {
            Uri photoURI = resultData.getData();
            if (photoURI != null) {
                importPhoto(context, photoURI, params, completion);
            }
            else {
                canceledAndCleanedUp = true;
            }
        }
        else {
            canceledAndCleanedUp = true;
        }
        if (canceledAndCleanedUp) {
            if (completion != null) {
                completion.executeWithError(new Error(getClass().getSimpleName(), Integer.MAX_VALUE), true);
            }
        }
    }

    /**
     * Same flow as the disk overload, but the chosen overload of importPhoto keeps the photo in
     * memory.
     */
    public void onActivityResult(Context context, int resultCode, Intent resultData, ImportParameters params, MemoryImportCompletion completion) {
        boolean canceledAndCleanedUp = false;
        if (resultCode == Activity.RESULT_OK) {
            Uri photoURI = resultData.getData();
            if (photoURI != null) {
                importPhoto(context, photoURI, params, completion);
            }
            else {
                canceledAndCleanedUp = true;
            }
        }
        else {
            canceledAndCleanedUp = true;
        }
        if (canceledAndCleanedUp) {
            if (completion != null) {
                completion.executeWithError(new Error(getClass().getSimpleName(), Integer.MAX_VALUE), true);
            }
        }
    }

    /**
     * Opens the system picker for any image type. The result arrives in the activity's own
     * onActivityResult with this request code, and should then be passed to one of the
     * onActivityResult overloads here.
     */
    public void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /// Nested classes
    public static class ImportParameters {

        /**
         * 0 by default; the disk resize treats a bound of 0 as no resize.
         */
        private int _maxWidth = 0;
        public int getMaxWidth() {
            return _maxWidth;
        }
        public void setMaxWidth(int maxWidth) {
            _maxWidth = maxWidth;
        }

        private int _maxHeight = 0;
        public int getMaxHeight() {
            return _maxHeight;
        }
        public void setMaxHeight(int maxHeight) {
            _maxHeight = maxHeight;
        }

        /**
         * Resizing is off by default, while rotation correction below is on by default.
         */
        private boolean _shouldResizeIfNeeded = false;
        public boolean shouldResizeIfNeeded() {
            return _shouldResizeIfNeeded;
        }
        public void setShouldResizeIfNeeded(boolean shouldResizeIfNeeded) {
            _shouldResizeIfNeeded = shouldResizeIfNeeded;
        }

        private boolean _shouldRotateIfNeeded = true;
        public boolean shouldRotateIfNeeded() {
            return _shouldRotateIfNeeded;
        }
        public void setShouldRotateIfNeeded(boolean shouldRotateIfNeeded) {
            _shouldRotateIfNeeded = shouldRotateIfNeeded;
        }

    }

    /**
     * domain and key locate the saved image in ImagesStore; rotation is the degrees still to
     * apply, 0 if the stored image was already rotated.
     */
    public static class DiskImportResult {

        private String _domain;
        public String getDomain() {
            return _domain;
        }

        private String _key;
        public String getKey() {
            return _key;
        }

        private int _rotation;
        public int getRotation() {
            return _rotation;
        }

        public DiskImportResult(String domain, String key, int rotation) {
            _domain = domain;
            _key = key;
            _rotation = rotation;
        }
    }

    /**
     * Holds the imported bitmap and the degrees of rotation not yet applied to it.
     */
    public static class MemoryImportResult {

        private Bitmap _photo;
        public Bitmap getPhoto() {
            return _photo;
        }

        private int _rotation;
        public int getRotation() {
            return _rotation;
        }

        public MemoryImportResult(Bitmap photo, int rotation) {
            _photo = photo;
            _rotation = rotation;
        }
    }

    /**
     * A typed completion; its type selects the disk overloads of onActivityResult and importPhoto.
     */
    public static class DiskImportCompletion extends Blocks.Completion<DiskImportResult> {
        public DiskImportCompletion(Blocks.CompletionBlock<DiskImportResult> block) {
            super(block);
        }
    }

    /**
     * A typed completion; its type selects the in-memory overloads of onActivityResult and
     * importPhoto.
     */
    public static class MemoryImportCompletion extends Blocks.Completion<MemoryImportResult> {
        public MemoryImportCompletion(Blocks.CompletionBlock<MemoryImportResult> block) {
            super(block);
        }
    }

}
