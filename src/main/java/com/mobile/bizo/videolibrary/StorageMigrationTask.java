/*
 * Moves recorded videos from legacy storage to the app's current videos location on a background
 * thread, then creates missing thumbnails and notifies the activity. On Android Q and later the
 * move goes through the MediaStore; on earlier versions files are renamed directly and both paths
 * are rescanned. collectVideoFiles is the shared listing routine. It finds video_-prefixed files
 * in the current dir, video_-prefixed files in the legacy dir, and files in the public Movies dir
 * prefixed with the app folder name and an underscore. A static flag skips the work while another
 * task is running, though onReady still fires.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageMigrationTask extends AsyncTask<Void, Void, Void>
{
  protected BaseActivity activity;
  protected static boolean running = false;

  public StorageMigrationTask(BaseActivity activity)
  {
    this.activity = activity;
  }

  private void createThumb(File videoFile, File outputThumb)
  {
    try
    {
      EditorTask.saveThumbnail(activity, videoFile, outputThumb);
    }
    catch(Throwable e)
    {
      // Failures are only logged, so one bad video does not stop thumbnails for the rest.
      Log.d("InitTask", "cannot create thumb for video: " + e);
    }
  }

  public static List<File> listLegacyVideoFiles(Context context)
  {
    return collectVideoFiles(context, false, true);
  }

  private void createMissingThumbs()
  {
    // Runs after migration and lists both current and legacy locations, so it also covers files
    // the move left behind.
    List<File> videoFiles = listVideoFiles(activity);
    File thumbsDir = StorageDirs.getThumbsDir(activity);
    // A missing thumbs dir or a failed listing counts as no existing thumbs, so a thumb is
    // attempted for every video.
    String[] thumbs = thumbsDir != null ? thumbsDir.list() : null;
    List<String> existingThumbs = Arrays.asList(thumbs != null ? thumbs : new String[0]);
    for(File videoFile : videoFiles)
    {
      // Names of four characters or fewer are skipped. For example, video_12.mp4 gives
      // video_12.jpg, which is created only if the thumbs dir does not already list it.
      if(videoFile.getName().length() > 4)
      {
        // Thumb name is the video name with its 4-character extension replaced by ".jpg"
        String thumbName = videoFile.getName().substring(0, videoFile.getName().length() - 4) + ".jpg";
        if(!existingThumbs.contains(thumbName))
        {
          File outputThumb = StorageDirs.getThumbFile(activity, thumbName);
          createThumb(videoFile, outputThumb);
        }
      }
    }
  }

  protected void migrateMediaStore()
  {
    Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    // Appends the SQL LIKE wildcard % to the folder name, giving a prefix pattern for
    // FileHelper.migrateMediaScoped.
    String folderPattern = activity.getVideoApp().getFolderName() + "%";
    String newFolderPath = ((VideoLibraryApp) activity.getApplication()).getOutputFilePath();

    FileHelper.migrateMediaScoped(activity, contentUri, folderPattern, newFolderPath);
  }

  protected void moveFilesToNewDir()
  {
    File newFolder = StorageDirs.getVideosDir(activity);
    for(File video : listLegacyVideoFiles(activity))
    {
      File newPath = new File(newFolder, video.getName());
      try
      {
        // Each video keeps its file name in the new folder. Both the old and the new path are
        // passed to FileHelper.scanMedia so both locations are rescanned.
        video.renameTo(newPath);
        FileHelper.scanMedia(activity, video);
        FileHelper.scanMedia(activity, newPath);
      }
      catch(Exception ex)
      {
        // Exceptions are logged for each file and the loop moves on to the next video.
        Log.e("InitTask","Migrating failed for file " + video.toString(), ex);
      }
    }
  }

  public static List<File> listVideoFiles(Context context)
  {
    return collectVideoFiles(context, true, true);
  }

  public static List<File> collectVideoFiles(Context context, boolean includeCurrent, boolean includeLegacy)
  {
    List<File> videos = new ArrayList<File>();

    if(includeCurrent)
    {
      File videosDir = StorageDirs.getVideosDir(context);
      File files[] = videosDir.listFiles();
      // listFiles returns null when the dir is missing or cannot be read, and then nothing is
      // added.
      if(files != null)
      {
        for(File f : files)
        {
          if(f.getName().startsWith("video_"))
          {
            videos.add(f);
          }
        }
      }
    }

    if(includeLegacy)
    {
      File appDir = StorageDirs.getLegacyVideosDir(context);
      File files[] = appDir.listFiles();
      if(files != null)
      {
        for(File f : files)
        {
          if(f.getName().startsWith("video_"))
          {
            videos.add(f);
          }
        }
      }

      File sharedDir = StorageDirs.getPublicMoviesDir();
      File sharedFiles[] = sharedDir.listFiles();
      String prefix = ((VideoLibraryApp) context.getApplicationContext()).getFolderName() + "_";
      if(sharedFiles != null)
      {
        for(File f : sharedFiles)
        {
          if(f.getName().startsWith(prefix))
          {
            videos.add(f);
          }
        }
      }
    }

    return videos;
  }

  protected boolean deleteEmptyDir()
  {
    File folder = StorageDirs.getLegacyVideosDir(activity);
    return FileHelper.deleteDirIfEmpty(folder);
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    // The flag is static, so it is shared by all instances of the task.
    if(!running)
    {
      running = true;

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        migrateMediaStore();
      }
      else
      {
        moveFilesToNewDir();
      }

      // Removes the legacy dir only if it is empty after the move.
      deleteEmptyDir();

      createMissingThumbs();

      running = false;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void param)
  {
    super.onPostExecute(param);
    if(activity != null)
    {
      activity.onReady();
    }
    // Cleared after onReady, so the finished task keeps no reference to the activity.
    activity = null;
  }

}
