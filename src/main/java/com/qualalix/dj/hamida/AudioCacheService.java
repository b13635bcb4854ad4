package com.qualalix.dj.hamida;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.qualalix.dj.hamida.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that stores downloaded audio files in a cache and provides them at runtime.
 * A separate cache map is kept for each cache file.
 */
public class AudioCacheService extends Service
    implements CacheStatusListener {
  private static final String TAG = "AudioCacheService";

  /**
   * Cache map for each file.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Returns a cached map.
   * @return Cached map, or null if not cached.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps != null) {
        return cacheMaps.get(fileName);
      }
    }
    return null;
  }

  /**
   * Puts a cached map to memory, or removes it if the map is null.
   */
  public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null)
          cacheMaps.put(fileName, cacheMap);
        else
          cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Local broadcast manager
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Name of the file that's currently being loaded, or empty
   */
  private String loadingFile;

  /**
   * Listens to changes in the cache.
   */
  private AudioCacheMap.FileDeleteListener mapCallback = new AudioCacheMap.FileDeleteListener() {
    @Override
    public void onFileDeleted(String key, String path, boolean result) {
      if (result) {
        //successfully deleted cache
        broadcastDeleted(key, path);
      } else {
        //failed to delete file
        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Active cache.
   * This acts as a default cache before the cache map is loaded.
   * When the cache map is loaded, the active cache switches to it.
   */
  AudioCacheMap cache = new AudioCacheMap(mapCallback);

  /**
   * Name of the file that's currently being saved, or empty
   */
  private String savingFile;

  /**
   * Name of next file to load once 'saving file' completes.
   */
  private String pendingFile = "";

  /**
   * Name of the file that's currently being cached, or empty.
   * Cache can only be written to this file.
   * Calling setCurrentFile() changes the current file.
   */
  private String currentFile = "";

  /**
   * Timestamp of last modification, used to determine if the cache
   * needs saving on close
   */
  private long lastChangeTime;

  /**
   * Timestamp of last save, used to determine if the cache
   * needs saving on close
   */
  private long lastSaveTime;

  /**
   * How many downloads are still active.
   * Updated when downloads are added to the queue or removed.
   */
  private int activeDownloads;

  /**
   * Notification manager to create notification for download
   */
  private NotificationManager notificationManager;

  private NotificationCompat.Builder notificationBuilder;

  /**
   * URLs currently being downloaded.
   */
  private Set<String> pendingUrls;

  /**
   * Adds a download URL to pending URL list
   */
  private void addPendingUrl(String key) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(key);
  }

  /**
   * Returns true if a file is currently being downloaded.
   */
  final boolean isPending(String key) {
    return pendingUrls != null && key != null && pendingUrls.contains(key);
  }

  /**
   * Returns cached item or an empty entry.
   * @return Item or empty, never null.
   */
  public final CacheItem getCacheItem(String key) {
    if (cache != null) {
      return cache.getItem(key);
    } else {
      return CacheItem.empty();
    }
  }

  /**
   * Returns true if an item with the given key is available in the active cache.
   */
  public final boolean isAvailable(String key) {
    if (cache != null) {
      return cache.isAvailable(key);
    } else {
      return false;
    }
  }

  /**
   * Returns true if a file with the given key is in the cache.
   */
  public final boolean isInCache(String key) {
    if (cache != null) {
      return cache.isInCache(key);
    } else {
      return false;
    }
  }

  /**
   * Returns local path for the cached file, or an empty string if there is no active cache.
   */
  public final String getLocalPath(String key) {
    if (cache != null) {
      return cache.getLocalPath(key);
    } else {
      return "";
    }
  }

  /**
   * Sets the progress value of an item in the active cache.
   */
  public final void setProgress(String key, int progress) {
    if (cache != null) {
      cache.setProgress(key, progress);
    }
  }

  /**
   * Sets the status of an item in the active cache.
   */
  public final void setItemStatus(String key, CacheState status) {
    if (cache != null) {
      cache.setStatus(key, status);
    }
  }

  /**
   * Marks an item in the active cache as downloaded or not.
   */
  public final void setCompleted(String key, boolean completed) {
    if (cache != null) {
      cache.setCompleted(key, completed);
    }
  }

  /**
   * Enqueues a download of the given URI into the cache.
   * @param fromUri       URI (URL) to store
   */
  public final boolean enqueueDownload(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Downloads the file at the given URI into the cache
   * @param overwrite     If true, always download and overwrite existing file
   * @param setToPlay     If true, the file is played once downloaded
   * @param autoplayIntent Intent to perform when autoplay is set and we should play now
   */
  public final boolean download(String fromUri, boolean overwrite, boolean setToPlay,
                          PendingIntent autoplayIntent) {
    // A URL already in pendingUrls returns true before touching the counter or the notification,
    // so repeated requests for the same URL count once.
    if (isPending(fromUri)) {
      //Already pending download
      return true;
    }

    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();

    boolean result = false;
    String localPath;
    do {
      if (cache == null) {
        //error
        break;
      }
      if (fromUri == null || fromUri.length() == 0) {
        //error
        break;
      }
      // A cache entry whose file is gone from disk falls through and is downloaded again, even
      // without overwrite.
      if (!overwrite && cache.isInCache(fromUri)) {
        //file already downloaded
        localPath = cache.getLocalPath(fromUri);
        File f = new File(localPath);
        if (f.exists()) {
          //Mark item ready for playing
          cache.setStatus(fromUri, CacheState.READY);
          //already downloaded, don't download again
          Intent intent = new Intent();
          intent.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", fromUri);
          intent.putExtra("com.qualalix.dj.hamida.extra.TO_PATH", localPath);
          //send broadcast
          broadcastManager.sendBroadcast(intent);
          //play now if asked to
          if (setToPlay && autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }

          result = true;
          break;
        }
      }
      if (!CacheSettings.isCacheEnabled()) {
        //caching disabled
        break;
      }
      //mark item as queued
      cache.setStatus(fromUri, CacheState.QUEUED);
      //create directory
      File cacheDir = new File(cache.getCacheDir());
      cacheDir.mkdirs();
      // The item's path is set to the temp path before the downloader starts, and TO_PATH is read
      // back from the cache, so the downloader writes to whatever path the cache returns after
      // setPath.
      localPath = cache.getTempPath(fromUri);
      cache.setPath(fromUri, localPath);
      //add to queue
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", fromUri);
      intent.putExtra("com.qualalix.dj.hamida.extra.TO_PATH", cache.getLocalPath(fromUri));
      intent.putExtra("com.qualalix.dj.hamida.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", setToPlay);
      // The download is tagged with the cache file active now. Receivers compare this tag with
      // currentFile when events come back, so a switch of file in the meantime routes the result
      // to AudioCacheUpdater instead.
      intent.putExtra("com.qualalix.dj.hamida.extra.AUDIO_CACHE_FILENAME", currentFile);
      intent.putExtra("com.qualalix.dj.hamida.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
        intent.putExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      // OVERWRITE is always sent as false to the downloader. The overwrite argument only decides
      // whether an existing cached file is skipped here.
      intent.putExtra("com.qualalix.dj.hamida.extra.OVERWRITE", false);

      ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
      unacceptableMimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.qualalix.dj.hamida.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

      //put AudioCacheService (this) in the foreground so it won't be killed while it downloads the files
      activeDownloads++;
      startForeground(R.id.audio_download_notification, notification);
      //start downloader service
      startService(intent);
      // The URL is added only after startService, and only on this success path, so rejected
      // requests never enter pendingUrls.
      addPendingUrl(fromUri);

      result = true;
    } while (false);
    return result;
  }

  /**
   * Cancels the download of the given URI if it is queued or downloading.
   */
  public final void cancelDownload(String fromUri) {
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      CacheState status = cache.getStatus(fromUri);
      // Only QUEUED and DOWNLOADING items are cancelled; any other status is ignored without
      // notice.
      if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.qualalix.dj.hamida.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", fromUri);
        intent.putExtra("com.qualalix.dj.hamida.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.qualalix.dj.hamida.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
      }
    }
  }

  /**
   * Deletes file from cache.
   */
  public final boolean deleteFromCache(String fromUri) {
    boolean result = false;
    do {
      if (cache == null) {
        //error
        break;
      }
      if (fromUri == null || fromUri.length() == 0) {
        //error
        break;
      }
      if (!CacheSettings.isCacheEnabled()) {
        //caching disabled
        break;
      }
      if (!cache.isInCache(fromUri)) {
        //file not downloaded
        break;
      }
      String localPath = cache.getLocalPath(fromUri);
      if (localPath == null || localPath.length() == 0) {
        //nothing to delete
        result = true;
        break;
      }
      File f = new File(localPath);
      // A missing file counts as deleted: the item is reset to not completed and READY with no
      // broadcast.
      if (!f.exists()) {
        //mark as not downloaded
        cache.setCompleted(fromUri, false);
        cache.setStatus(fromUri, CacheState.READY);
        //success
        result = true;
        break;
      }
      //delete
      FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
        @Override
        public void onResult(boolean result) {
          if (result) {
            //file deleted ok
            cache.setCompleted(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
            //send broadcast
            broadcastDeleted(fromUri, localPath);
          } else {
            //file deletion failed
            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, localPath));
          }
        }
      });
      deleteTask.execute(localPath);

      result = true;
    } while (false);
    return result;
  }

  /**
   * Merges the given cache file into current cache
   */
  public final void mergeCache(String filename) {
    // Throws on a null filename.
    if (filename.length() > 0) {
      //check if file is known to be missing
      boolean fileMissing = false;
      if (filename.length() > 0) {
        SharedPreferences sharedPref = getSharedPreferences(
            TAG, Context.MODE_PRIVATE);
        if (sharedPref != null) {
          // A file once marked not found is never merged again, since nothing shown clears this
          // flag.
          fileMissing = sharedPref.getBoolean(PREF_KEY_PREFIX + filename, false);
        }
      }
      if (!fileMissing) {
        //start loading and merging the file
        if (!filename.equals(currentFile)) {
          //file name is different than current file, load and merge with active cache, then delete
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.qualalix.dj.hamida.extra.FILENAME", filename);
          intent.putExtra("com.qualalix.dj.hamida.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  /**
   * Sets the file name to use for cache.
   * Calling this method sets the default cache, and also asynchronously
   * loads the cache from the given path.
   */
  public final void setCurrentFile(String filename) {
    // Throws on a null filename; an empty one is ignored.
    if (filename.length() > 0) {
      //do we have a default cache file loaded?
      if (cache != null) {
        //if current file is the one we're asked to set, return immediately
        if (filename.equals(currentFile)) {
          return;
        }
        //no current file yet: keep the default cache's changes in the new cache
        if (currentFile == null || currentFile.length() <= 0) {
          setActiveFile(filename, true);
          return;
        }
        //asynchronously cache current buffer for later use
        putCacheMap(currentFile, cache);
        //cache to disk
        saveCache(currentFile);
      }
      //set active file and initialize the cache
      setActiveFile(filename, false);
    }
  }

  /**
   * Reference to the active download receiver.
   */
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * File downloader broadcast receiver.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.AUDIO_CACHE_FILENAME");
      // This local currentFile shadows the field and means "the event belongs to the active cache
      // file". The field is read through AudioCacheService.this.
      boolean currentFile = (filename != null && filename.equals(AudioCacheService.this.currentFile));
      if ("com.qualalix.dj.hamida.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.qualalix.dj.hamida.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          //If current file we're caching, or current file this item belongs to
          boolean fromCurrentCache = (currentFile || cache.isAvailable(fromUri));
          if (fromCurrentCache) {
            String localPath = intent.getStringExtra("com.qualalix.dj.hamida.extra.TO_PATH");
            //mark as just downloading
            cache.setStatus(fromUri, CacheState.DOWNLOADING);
            addPendingUrl(fromUri);
            //send broadcast
            Intent intent2 = new Intent();
            intent2.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.DOWNLOADING");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", fromUri);
            intent2.putExtra("com.qualalix.dj.hamida.extra.TO_PATH", localPath);
            broadcastManager.sendBroadcast(intent2);
          }
        }
      }
      if ("com.qualalix.dj.hamida.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.qualalix.dj.hamida.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          //If current file we're caching, or current file this item belongs to
          boolean fromCurrentCache = (currentFile || cache.isAvailable(fromUri));
          if (fromCurrentCache) {
            String localPath = intent.getStringExtra("com.qualalix.dj.hamida.extra.TO_PATH");
            //mark as downloaded
            cache.setCompleted(fromUri, true);
            cache.setStatus(fromUri, CacheState.DOWNLOADED);
            //ask for autoplay if needed
            if (intent.getBooleanExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent =
                  (PendingIntent) intent.getParcelableExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            //update download count
            boolean isPendingUrl = currentFile || AudioCacheService.this.isPending(fromUri);
            if (pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            //send broadcast
            broadcastDownloaded(fromUri, localPath);
            if (isPendingUrl) {
              //update counter
              activeDownloads--;
              // The counter is clamped at zero, so extra finish events cannot drive it negative.
              // The last finished download saves the cache and drops the foreground notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                //save cache to disk
                saveIfChanged();
                //remove notification
                stopForeground(true);
              }
            }
          }
          // Events for another cache file are forwarded to AudioCacheUpdater to mark the item
          // there. This is skipped if the filename, URI or path is missing.
          if (!currentFile) {
            //the download belongs to another cache file; let the updater service mark it there
            String localPath = intent.getStringExtra("com.qualalix.dj.hamida.extra.TO_PATH");
            String otherFileName = filename;

            boolean notEmpty = (otherFileName != null && !otherFileName.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && localPath != null && !localPath.isEmpty());
            if (notEmpty) {
              Intent intent2 = new Intent("com.qualalix.dj.hamida.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // All the original extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach
                // the updater; the explicit puts below then override it.
                intent2.putExtras(intent.getExtras());
              }
              intent2.putExtra("com.qualalix.dj.hamida.extra.AUDIO_CACHE_FILENAME", otherFileName);
              intent2.putExtra("com.qualalix.dj.hamida.extra.KEY", fromUri);
              intent2.putExtra("com.qualalix.dj.hamida.extra.PATH", localPath);
              ContextCompat.startForegroundService(AudioCacheService.this, intent2);
            }
          }
        }
      }
      if ("com.qualalix.dj.hamida.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.qualalix.dj.hamida.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          //If current file we're caching, or current file this item belongs to
          boolean fromCurrentCache = (currentFile || cache.isAvailable(fromUri));
          if (fromCurrentCache) {
            long current_length = intent.getLongExtra("com.qualalix.dj.hamida.extra.PROGRESS_BYTES", 0);
            long total_length = intent.getLongExtra("com.qualalix.dj.hamida.extra.TOTAL_BYTES", 0);
            String localPath = intent.getStringExtra("com.qualalix.dj.hamida.extra.TO_PATH");
            String currentDownloadLabel = (localPath != null) ? displayName(localPath) : "";
            Notification notification = getNotificationBuilder()
                .setContentText(currentDownloadLabel)
                .setProgress((int) total_length, (int) current_length, false)
                .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      if ("com.qualalix.dj.hamida.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.qualalix.dj.hamida.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          //If current file we're caching, or current file this item belongs to
          boolean fromCurrentCache = (currentFile || cache.isAvailable(fromUri));
          if (fromCurrentCache || AudioCacheService.this.isPending(fromUri)) {
            //mark as cancelled
            if (fromCurrentCache) cache.setStatus(fromUri, CacheState.CANCELLED);
            //update download count
            boolean isPendingUrl = currentFile || AudioCacheService.this.isPending(fromUri);
            if (isPendingUrl) {
              if (pendingUrls != null) {
                pendingUrls.remove(fromUri);
                if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                //save cache to disk
                saveIfChanged();
                //remove notification
                stopForeground(true);
              }
            }
          }
        }
      }
      if ("com.qualalix.dj.hamida.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.qualalix.dj.hamida.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          //If current file we're caching, or current file this item belongs to
          boolean fromCurrentCache = (currentFile || cache.isAvailable(fromUri));
          if (fromCurrentCache || AudioCacheService.this.isPending(fromUri)) {
            //mark as errored
            if (fromCurrentCache) cache.setStatus(fromUri, CacheState.ERROR);
            String errorMessage = intent.getStringExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              //send broadcast error read from the downloader
              Intent intent2 = new Intent();
              intent2.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.ERROR");
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              intent2.putExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE", errorMessage);
              broadcastManager.sendBroadcast(intent2);
            } else {
              broadcastError();
            }
            //update download count
            boolean isPendingUrl = currentFile || AudioCacheService.this.isPending(fromUri);
            if (isPendingUrl) {
              if (pendingUrls != null) {
                pendingUrls.remove(fromUri);
                if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                //save cache to disk
                saveIfChanged();
                //remove notification
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Reference to the save task receiver.
   */
  private AudioCacheSaverReceiver saverReceiver;

  /**
   * A receiver that listens for saver events.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.qualalix.dj.hamida.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        // Saver events are handled only for the file being saved now. A stale event for an earlier
        // file is ignored and does not clear savingFile.
        if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
          //mark as saved
          lastSaveTime = System.currentTimeMillis();
          //send broadcast
          Intent intent2 = new Intent();
          intent2.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.SAVED");
          intent2.addCategory(Intent.CATEGORY_DEFAULT);
          intent2.putExtra("com.qualalix.dj.hamida.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(intent2);
          //done saving this file
          savingFile = "";
          //if we have a file to load, load it now
          if (pendingFile != null && pendingFile.length() > 0) {
            // A load deferred while saving starts after the save ends, whether it succeeded, was
            // cancelled or failed.
            startLoader(pendingFile);
            pendingFile = "";
          }
        }
      }
      if ("com.qualalix.dj.hamida.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
          //send broadcast
          broadcastCancelled(filename);
          //done saving this file
          savingFile = "";
          //if we have a file to load, load it now
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoader(pendingFile);
            pendingFile = "";
          }
        }
      }
      if ("com.qualalix.dj.hamida.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
          //send broadcast
          broadcastError();
          //done saving this file
          savingFile = "";
          //if we have a file to load, load it now
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoader(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Reference to the loader receiver.
   */
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * A receiver that listens for loader events.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.qualalix.dj.hamida.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // Merge loads were started by mergeCache. The loaded map is merged with the active
          // cache, becomes the active cache under currentFile, and its source file is deleted.
          if (intent.getBooleanExtra("com.qualalix.dj.hamida.extra.MERGE_AND_DELETE", false)) {
            //merge with current file
            boolean cacheChanged = false;
            do {
              //get cache map
              if (filename == null || filename.length() == 0) {
                //error, cache not loaded
                break;
              }
              if (filename.equals(currentFile)) {
                //error, cache can't be current file's cache
                break;
              }
              AudioCacheMap cacheToMerge = getCacheMap(filename);
              if (cacheToMerge == null) {
                //error, cache not loaded
                break;
              }
              //set broadcast listener to current cache
              if (cacheToMerge != null) {
                // The merged map takes over this service's callbacks so its changes broadcast and
                // mark the cache dirty.
                cacheToMerge.mapCallback = mapCallback;
                cacheToMerge.itemCallback = itemCallback;
                if (cacheToMerge != cache) {
                  if (cache != null) {
                    //merge the active cache into this cache
                    cacheToMerge.merge(cache);
                  }
                }
                //set active cache to this cache
                cache = cacheToMerge;
                //update cache
                putCacheMap(currentFile, cache);
              }
              cacheChanged = true;

              //delete file
              final File file = getFileStreamPath(filename);
              final String finalPath = file.getAbsolutePath();
              if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                  @Override
                  public void onResult(boolean result) {
                  }
                });
                deleteTask.execute(finalPath);
              }
              //mark file as deleted
              markNotFound(AudioCacheService.this, filename);
              //remove from cache maps
              if (filename != null && filename.length() > 0) {
                if (cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
              }
            } while (false);
            if (cacheChanged) {
              //mark dirty
              lastChangeTime = System.currentTimeMillis();
              //send broadcast
              broadcastLoaded(filename);
            }
          } else {
            //set active cache
            if (filename.equals(currentFile)) {
              //set active cache map
              setActiveFile(filename, true);
              if (filename.equals(pendingFile)) {
                pendingFile = "";
              }
              //mark dirty
              lastChangeTime = System.currentTimeMillis();
              //send broadcast
              broadcastLoaded(filename);
              //done loading this file
              loadingFile = "";
            }
          }
        }
      }
      if ("com.qualalix.dj.hamida.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
          //send broadcast
          broadcastCancelled(filename);
          //done loading this file
          loadingFile = "";
        }
      }
      if ("com.qualalix.dj.hamida.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        // A missing merge source is recorded so later merges of that name are skipped; no error is
        // broadcast for it.
        if (intent.getBooleanExtra("com.qualalix.dj.hamida.extra.MERGE_AND_DELETE", false)) {
          //mark file not found
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
            //send broadcast
            broadcastError();
            //done loading this file
            loadingFile = "";
          }
        }
      }
      if ("com.qualalix.dj.hamida.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        if (!intent.getBooleanExtra("com.qualalix.dj.hamida.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
            //send broadcast
            broadcastError();
            //done loading this file
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Reference to the AudioCacheUpdater receiver.
   */
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * A receiver that listens for updater events.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.qualalix.dj.hamida.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.qualalix.dj.hamida.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.qualalix.dj.hamida.extra.PATH");
          //ask for autoplay if needed
          if (intent.getBooleanExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent =
                (PendingIntent) intent.getParcelableExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          //update download count
          boolean isPendingUrl = AudioCacheService.this.isPending(key);
          // The updater reports downloads that were forwarded for another file. The counter is
          // only decremented if this service still lists the key as pending.
          if (isPendingUrl) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            //send broadcast
            broadcastDownloaded(key, path);
            //update counter
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              //save cache to disk
              saveIfChanged();
              //remove notification
              stopForeground(true);
            }
          } else {//must send this even if item is not pending
            //send broadcast (other files)
            broadcastDownloaded(key, path);
          }
        }
      }
      if ("com.qualalix.dj.hamida.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.qualalix.dj.hamida.extra.KEY");
        if (key != null && key.length() > 0) {
          //update download count
          boolean isPendingUrl = AudioCacheService.this.isPending(key);
          if (isPendingUrl) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              //save cache to disk
              saveIfChanged();
              //remove notification
              stopForeground(true);
            }
          }
        }
      }
      if ("com.qualalix.dj.hamida.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.qualalix.dj.hamida.extra.KEY");
        if (key != null && key.length() > 0) {
          //update download count
          boolean isPendingUrl = AudioCacheService.this.isPending(key);
          if (isPendingUrl) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              //save cache to disk
              saveIfChanged();
              //remove notification
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Listens to changes in the cache.
   */
  private StatusListener itemCallback = new StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheState status) {
      //mark last changed timestamp; used to decide whether the cache needs saving
      lastChangeTime = System.currentTimeMillis();

      //send broadcast
      Intent intent = new Intent();
      intent.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.qualalix.dj.hamida.extra.STATUS", status.name());
      intent.putExtra("com.qualalix.dj.hamida.extra.FILE", key);
      broadcastManager.sendBroadcast(intent);

      //notify internal listener
      if (listener != null) {
        listener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Status change listener
   */
  private StatusListener listener;

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Sends broadcast indicating that a cache file has loaded.
   */
  final void broadcastLoaded(String file) {
    Intent intent = new Intent();
    intent.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.qualalix.dj.hamida.extra.FILENAME", file);
    //send broadcast
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends broadcast indicating that load or save has been cancelled.
   */
  final void broadcastCancelled(String file) {
    Intent intent = new Intent();
    intent.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.qualalix.dj.hamida.extra.FILENAME", file);
    //send broadcast
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends broadcast indicating that an operation has been stopped due to error.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.qualalix.dj.hamida.extra.FILE", "");
    //send broadcast
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends broadcast indicating an item has downloaded.
   * @param fromUri URI (URL) to store
   * @param localPath New path
   */
  final void broadcastDownloaded(String fromUri, String localPath) {
    Intent intent = new Intent();
    intent.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", fromUri);
    intent.putExtra("com.qualalix.dj.hamida.extra.TO_PATH", localPath);
    //send broadcast
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends broadcast indicating an item has been deleted.
   * @param fromUri       URI (URL) to store
   * @param localPath     Deleted path
   */
  final void broadcastDeleted(String fromUri, String localPath) {
    Intent intent = new Intent();
    intent.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.qualalix.dj.hamida.extra.FROM_URI", fromUri);
    intent.putExtra("com.qualalix.dj.hamida.extra.TO_PATH", localPath);
    //send broadcast
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends broadcast indicating an error on the given file.
   * @param fromUri URI (URL) to store that's associated with the failed file
   * @param errorMessage Error message to display
   */
  final void broadcastFileError(String fromUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.qualalix.dj.hamida.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.qualalix.dj.hamida.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.qualalix.dj.hamida.extra.FILE", fromUri);
    //send broadcast
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    //create the broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
    //get notification manager
    notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    //BEGIN: notifications
    if (Build.VERSION.SDK_INT >= 26) {
      String channelId = NOTIFICATION_CHANNEL_ID;
      String channelName = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
      //IMPORTANCE_LOW:
      // Shows in the shade, and potentially in the status bar, but is not audibly intrusive.
    }
    //END: notifications
    if (cache == null || cache == AudioCacheMap.defaultMap) {
      //this will be our default cache
      cache = new AudioCacheMap(mapCallback);
    }
    //set internal listener
    cache.itemCallback = itemCallback;

    //build the downloader broadcast receiver
    if (downloaderReceiver == null) {
      IntentFilter downloaderIntentFilter = new IntentFilter("com.qualalix.dj.hamida.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("com.qualalix.dj.hamida.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("com.qualalix.dj.hamida.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("com.qualalix.dj.hamida.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("com.qualalix.dj.hamida.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
      }
    }

    //build the save task broadcast receiver
    if (saverReceiver == null) {
      IntentFilter saverIntentFilter = new IntentFilter("com.qualalix.dj.hamida.AudioCacheSaver.broadcast.SAVED");
      saverIntentFilter.addAction("com.qualalix.dj.hamida.AudioCacheSaver.broadcast.CANCELLED");
      saverIntentFilter.addAction("com.qualalix.dj.hamida.AudioCacheSaver.broadcast.ERROR");
      saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
        // savingFile and loadingFile are reset to empty, so the equals checks in the receivers
        // never see null.
        savingFile = "";
      }
    }

    //build the loader broadcast receiver
    if (loaderReceiver == null) {
      IntentFilter loaderIntentFilter = new IntentFilter("com.qualalix.dj.hamida.AudioCacheLoader.broadcast.LOADED");
      loaderIntentFilter.addAction("com.qualalix.dj.hamida.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderIntentFilter.addAction("com.qualalix.dj.hamida.AudioCacheLoader.broadcast.CANCELLED");
      loaderIntentFilter.addAction("com.qualalix.dj.hamida.AudioCacheLoader.broadcast.ERROR");
      loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
        loadingFile = "";
      }
    }

    //build the updater receiver
    if (updaterReceiver == null) {
      IntentFilter updaterIntentFilter = new IntentFilter("com.qualalix.dj.hamida.AudioCacheUpdater.broadcast.SAVED");
      updaterIntentFilter.addAction("com.qualalix.dj.hamida.AudioCacheUpdater.broadcast.CANCELLED");
      updaterIntentFilter.addAction("com.qualalix.dj.hamida.AudioCacheUpdater.broadcast.ERROR");
      updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
      }
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onDestroy() {
    //unregister all event receivers
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    //save changed caches to the disk
    saveIfChanged();

    //clear internal listeners
    if (cache != null) {
      cache.itemCallback = null;
      cache.mapCallback = null;
    }
    //clean up cache
    cache = null;

    super.onDestroy();
  }

  /**
   * Notification channel ID.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

  /**
   * Returns a notification builder to use to customize notifications
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
          .setContentTitle(getString(R.string.status_downloading))
          //CATEGORY_SERVICE: An ongoing background syncing notification, such as for an upload queue.
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Saves a cache. Ignores if saving same file.
   */
  private void saveCache(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Saves the current file if the cache has been changed since last save.
   */
  private void saveIfChanged() {
    // isDirty compares millisecond timestamps. A change in the same millisecond as a save is
    // treated as already saved.
    if (isDirty()) {
      //save cache to disk
      startSaver(currentFile, cache);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Throws if the intent or its action is null. START only makes sure the service exists.
    String action = intent.getAction();
    //starting the service only ensures it exists
    if (!action.equals("com.qualalix.dj.hamida.AudioCache.action.START")) {
      if (action.equals("com.qualalix.dj.hamida.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        //use currently open file name if needed
        if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }

        //see if only save if changed
        boolean onlyIfChanged = intent.getBooleanExtra("com.qualalix.dj.hamida.extra.ONLY_IF_CHANGED", false);
        if (!onlyIfChanged || isDirty()) {
          //save cache
          saveCache(filename);
        }
      } else if (action.equals("com.qualalix.dj.hamida.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.qualalix.dj.hamida.extra.FILENAME");
        //use currently open file name if needed
        if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }

        //load cache
        startLoader(filename);
      } else if (action.equals("com.qualalix.dj.hamida.AudioCache.action.SET_ITEM")) {
        //nothing to do for this action
      } else if (action.equals("com.qualalix.dj.hamida.AudioCache.action.DOWNLOAD")) {
        //download file at the given URI
        String fromUri = intent.getStringExtra("com.qualalix.dj.hamida.extra.FROM_URI");
        //download even if already cached?
        boolean overwrite = intent.getBooleanExtra("com.qualalix.dj.hamida.extra.OVERWRITE", false);
        //play once downloaded?
        boolean setToPlay = intent.getBooleanExtra("com.qualalix.dj.hamida.extra.AUTOPLAY", false);
        PendingIntent autoplayIntent =
            (PendingIntent) intent.getParcelableExtra("com.qualalix.dj.hamida.extra.AUTOPLAY_INTENT");

        //schedule for download
        download(fromUri, overwrite, setToPlay, autoplayIntent);
      } else if (action.equals("com.qualalix.dj.hamida.AudioCache.action.DELETE")) {
        //delete file at the given URI
        String fromUri = intent.getStringExtra("com.qualalix.dj.hamida.extra.FROM_URI");
        deleteFromCache(fromUri);
      }
    }

    // Not sticky: the service is not restarted with a null intent, which the line above could not
    // handle.
    int result = START_NOT_STICKY;
    return result;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * Starts loading unless that file is already loading; a finished or failed load clears
   * loadingFile so it can run again.
   */
  final void startLoader(String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFile)) {
        //prepare to load cached file off the disk
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.qualalix.dj.hamida.extra.FILENAME", filename);
        //mark
        loadingFile = filename;
        //start loading
        startService(intent);
        if (filename.equals(pendingFile)) {
          pendingFile = "";
        }
      }
    }
  }

  /**
   * Sets active file and cache map. New file will be loaded if needed.
   * @param mergeChanges If true, changes in the existing cache (if any)
   *                     are merged to the new cache
   */
  private void setActiveFile(String filename, boolean mergeChanges) {
    // A cache already held in memory is reused without reading from disk. Otherwise an empty map,
    // or the active cache when merging, becomes active at once, and the loaded map takes over later.
    AudioCacheMap cacheToLoad = getCacheMap(filename);
    //see if we have the cache loaded
    if (cacheToLoad == null) {
      //create new cache, or keep the active one so its changes are merged once loaded
      if (!mergeChanges || cache == null) cache = new AudioCacheMap(mapCallback);
      //set listener
      cache.itemCallback = itemCallback;
      //keep the new cache for this file
      putCacheMap(filename, cache);
      //load cache
      startLoader(filename);
    } else {//there is a cache already loaded
      //set broadcast listener
      cacheToLoad.mapCallback = mapCallback;
      cacheToLoad.itemCallback = itemCallback;
      if (mergeChanges) {
        //we have a cache, merge and set active
        if (cacheToLoad != cache) {
          if (cache != null) {
            //merge the active cache into this cache
            cacheToLoad.merge(cache);
          }
        }
      }
      //set active cache
      cache = cacheToLoad;
    }
    //save file name
    currentFile = filename;
  }

  private static final String PREF_KEY_PREFIX = "notfound_";

  /**
   * Static, so it can write through any Context; the flag shares the TAG preferences file with
   * mergeCache.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences sharedPref = context.getSharedPreferences(
          TAG, Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
          editor.putBoolean(PREF_KEY_PREFIX + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Only one save runs at a time per name. A second request for the file being saved is dropped,
   * not queued.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    //current implementation can only save one Map at a time
    //if currently saving that map again, ignore
    if (filename != null && filename.length() > 0) {
      if (cacheMap != null) {
        if (!filename.equals(savingFile)) {
          //prepare to save cache to the disk
          Intent intent = new Intent(this, AudioCacheSaver.class);
          //keep the map so the saver can read it
          AudioCacheService.putCacheMap(filename, cacheMap);
          //send for saving
          intent.putExtra("com.qualalix.dj.hamida.extra.FILENAME", filename);
          //mark
          savingFile = filename;
          //start saving
          ContextCompat.startForegroundService(this, intent);
        }
      }
    }
  }

  /**
   * Returns true if last change timestamp > last save timestamp
   */
  private boolean isDirty() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Returns the file name part of a path.
   */
  private static String displayName(String path) {
    // Example: "/a/b/song.mp3" gives "song.mp3". A backslash is used only when the path has no
    // slash.
    if (path == null) {
      return "";
    }
    int pos = path.lastIndexOf('/');
    if (pos < 0) {
      pos = path.lastIndexOf('\\');
    }
    if (pos >= 0) {
      path = path.substring(pos + 1);
    }
    return path;
  }
}
