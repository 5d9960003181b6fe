/*
 * Static helpers for the photo screens: bitmap scaling, a camera check, and thin wrappers that
 * each build a new WaynConnector from the default SharedPreferences with a tag string. Each
 * wrapper checks that the keys involved are nonzero, then forwards one call to the connector's
 * api. Only savePhotoNote moves its server call onto an AsyncTask; the other wrappers call the api
 * on whatever thread calls them. editPhotoNoteDialog shows the note editor and hands the typed
 * text to savePhotoNote, which updates the on-screen view, the in-memory list entry and the
 * server, in that order.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.android.WaynMeetPeople.R;

import java.util.ArrayList;

public class PhotoTools {
    /**
     * Scales so the longer side becomes maxlength and the other side keeps the aspect ratio:
     * 800x600 with maxlength 400 gives 400x300, and 600x800 gives 300x400. A square image takes
     * the else branch. Integer division can round the short side down to 0, as with 1000x1 at 100,
     * which is why the check below exists.
     */
    public static Bitmap resizeBitmap(Bitmap bm, int maxlength) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int newwidth = maxlength;
        int newheight = maxlength;
        if (width > height) {
            newwidth = maxlength;
            newheight = (height * newwidth) / width;
        } else {
            newheight = maxlength;
            newwidth = (width * newheight) / height;
        }
        // Keep the original size when the scaled size would be unusable
        if (newwidth > 0 && newheight > 0) {
            return Bitmap.createScaledBitmap(bm, newwidth, newheight, true);
        }
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Does nothing when either key is 0. The toast appears as soon as photoAbuse returns and does
     * not depend on any result from it.
     */
    public static void reportAbuse(Context context, int fromMemberKey, int photoKey) {
        if (fromMemberKey != 0 && photoKey != 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            WaynConnector wayn = new WaynConnector(prefs, "photo_reportAbuse");
            wayn.api.photoAbuse(fromMemberKey, photoKey);
            Toast.makeText(context, "Report has been sent", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the raw api response text, or "" when either the member key stored in the connector
     * or ownerKey is 0.
     */
    public static String getPhotoAlbums(Context context,int ownerKey,int pageSize, int page) {
        WaynConnector wayn;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wayn = new WaynConnector(prefs, "photo_getPhotoAlbums");
        String apiResponse = "";

        int memberKey=wayn.member_key();

        if (memberKey!=0 && ownerKey!=0) {
            apiResponse = wayn.api.getPhotoAlbums(memberKey,ownerKey,pageSize,page);
        }
        return apiResponse;
    }

    /**
     * Routes by albumType, ignoring case: "popular" calls browsePhotos with 1, "latest" calls it
     * with 0, and any other type goes to getPhotoList with the owner and album keys, which the
     * first two calls do not use. Returns "" when no member key is stored. albumType must not be
     * null.
     */
    public static String getPhotoList(Context context,int ownerKey,int albumKey,String albumType,int pageSize, int page) {
        WaynConnector wayn;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wayn = new WaynConnector(prefs, "photo_getPhotoList");
        String apiResponse = "";

        int memberKey=wayn.member_key();

        if (memberKey!=0) {
            if (albumType.equalsIgnoreCase("popular")) {
                apiResponse = wayn.api.browsePhotos(memberKey, 1, pageSize,page);
            } else {
                if (albumType.equalsIgnoreCase("latest")) {
                    apiResponse = wayn.api.browsePhotos(memberKey, 0, pageSize,page);
                } else {
                    apiResponse = wayn.api.getPhotoList(memberKey,ownerKey,albumKey,albumType,pageSize,page);
                }
            }
        }
        return apiResponse;
    }

    public static void createFolder(Context context, int ownerKey,String folderName) {
        WaynConnector wayn;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wayn = new WaynConnector(prefs, "photo_createFolder");

        if (ownerKey!=0){
            wayn.api.createPhotosFolder(ownerKey,folderName);
        }
    }

    public static void deleteFolder(Context context, int ownerKey,int folderKey) {
        WaynConnector wayn;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wayn = new WaynConnector(prefs, "photo_deleteFolder");

        if (ownerKey!=0 && folderKey!=0){
            wayn.api.deletePhotosFolder(ownerKey,folderKey);
        }
    }


    public static void renameFolder(Context context, int ownerKey,int folderKey,String folderName) {
        WaynConnector wayn;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wayn = new WaynConnector(prefs, "photo_renameFolder");

        // An empty name is not sent, and a null name throws NullPointerException from length().
        if (ownerKey!=0 && folderKey!=0 && folderName.length()>0){
            wayn.api.renamePhotosFolder(ownerKey,folderKey,folderName);
        }
    }

    public static void deletePhoto(Context context, int ownerKey,int photoKey) {
        WaynConnector wayn;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wayn = new WaynConnector(prefs, "photo_deletePhoto");

        if (ownerKey!=0 && photoKey!=0){
            wayn.api.deletePhoto(ownerKey,photoKey);
        }
    }


    /**
     * The dialog reads and writes photos.get(position), so position must be a valid index into
     * photos. Both the Save button and the Enter key on the edit field call savePhotoNote.
     */
    public static void editPhotoNoteDialog(final Context _context,final int photoKey ,final TextView noteView,final ArrayList<Photo> photos, final int position) {

        View editNoteView = (LayoutInflater.from(_context)).inflate(R.layout.photo_note_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle("Edit photo note");

        String photoNote=photos.get(position).note;

        final TextView photoNoteEdit = (TextView) editNoteView.findViewById(R.id.photo_note);
        photoNoteEdit.setText(photoNote);
        photoNoteEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int keyCode, android.view.KeyEvent event) {
                // Editor actions that arrive with no KeyEvent, such as a soft keyboard Done
                // action, pass a null event and do not save. Returning false leaves the default
                // handling of the action in place.
                if( (event!=null)&& (event.getKeyCode()== KeyEvent.KEYCODE_ENTER) ) {
                    savePhotoNote(_context, photoKey,v.getText().toString(),noteView,photos,position);
                }
                return false;
            }
        });
        builder.setView(editNoteView);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                savePhotoNote(_context, photoKey,photoNoteEdit.getText().toString(),noteView,photos,position);
            }
        });

        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates the visible TextView first, so the change shows before the server call, then the
     * list entry, so later dialogs open with the new text. An empty note hides the view with GONE.
     * The server call runs in doInBackground, off the UI thread. It is skipped when photoKey is 0,
     * but the local changes still stay.
     */
    private static void savePhotoNote(final Context context,
                                      final int photoKey,
                                      final String photoNote,TextView noteView ,
                                      ArrayList<Photo> photos,
                                      int position) {


        if (noteView!=null) {
            noteView.setText(photoNote);
            if (photoNote.length()>0){
                noteView.setVisibility(View.VISIBLE);
            }else{
                noteView.setVisibility(View.GONE);
            }
        }

        photos.get(position).note=photoNote;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final WaynConnector wayn = new WaynConnector(prefs, "photo_deletePhoto");

        if (photoKey!=0){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    wayn.api.editPhotoNote(wayn.member_key(),photoKey,photoNote);
                    return null;
                }
            }.execute();
        }
    }

    public static boolean hasCamera(Context context) {
        boolean result=true;
        PackageManager packageManager=context.getPackageManager();

        // Returns false only when the device reports neither a back camera nor a front camera.
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)==false && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)==false){
            result=false;
        }

        return result;

    }

}
