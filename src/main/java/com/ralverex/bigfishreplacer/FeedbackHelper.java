/*
 * Implements the platform services the game calls: a feedback email with logs and saves attached,
 * save import, storage permission and external directory queries, connectivity checks, alerts,
 * analytics events and links. sendEmail is the central path. When pendingSend is set,
 * collectLogAttachments and attachSaveFile copy the profile, log files and xml saves into the
 * external cache directory. openEmailChooser then offers only apps that handle both a
 * message/rfc822 share and a mailto: address, and sendEmail falls back to a generic chooser when
 * there are none. pendingSend is cleared by each attachment send and set again by the permission
 * callback, so a retried send attaches the files again.
 */
package com.ralverex.bigfishreplacer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.ShareCompat;
import android.webkit.MimeTypeMap;

import app.analytics.metrics.Analytics;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishBaseActivity;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.bigfish.PlatformServices;
import com.ralverex.bigfish.VideoAdState;
import com.ralverex.crashmanager.CrashManagerBase;
import com.ralverex.helpers.FileBytesReader;
import com.ralverex.helpers.FileReader;
import com.ralverex.helpers.ListQuery;
import com.ralverex.logging.Logger;
import com.ralverex.permissions.PermissionHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.p;

public class FeedbackHelper implements PlatformServices {
  private final Logger logger = Logger.forClass(FeedbackHelper.class);
  /**
   * When true, the next sendEmail attaches profile, log and save files. sendEmail clears it before
   * doing so, and only setPendingSend or the permission callback set it.
   */
  private boolean pendingSend;
  /**
   * Set once the VM policy has been replaced, so attachSaveFile changes StrictMode at most once
   * per instance.
   */
  private boolean strictModeApplied;

  /**
   * Opens a chooser with the email clients that can send the given letter.
   *
   * @param to      destination email address
   * @param subject subject of the letter
   * @param text    text of the letter
   * @return true if a suitable client is found and false otherwise
   */
  private static boolean openEmailChooser(String to, String subject, String text, List<Uri> absoluteFileNames) {
    final Activity activity = Cocos2dxActivity.E();
    final PackageManager pm = activity.getPackageManager();
    final Intent mainIntent = buildEmailIntent(to, subject, text, absoluteFileNames, null);
    
    // Used only to find which packages handle mailto: addresses, so the share targets below can be
    // narrowed to those packages.
    final Intent emailOnlyIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

    List<ResolveInfo> resInfo = pm.queryIntentActivities(mainIntent, 0);
    List<ResolveInfo> resInfoEmail = pm.queryIntentActivities(emailOnlyIntent, 0);

    // Keeps share handlers whose package also handles mailto:, one intent per package, each pinned
    // to that package by buildEmailIntent. For example, a package that exposes two share
    // activities yields a single targeted intent.
    List<Intent> targetedShareIntents = ListQuery.of(resInfo)
                                          .filter(resolveInfo -> ListQuery.of(resInfoEmail).anyMatch(resolveInfo2 -> resolveInfo.activityInfo.packageName.equals(resolveInfo2.activityInfo.packageName)))
                                          .distinctBy(resolveInfo -> resolveInfo.activityInfo.packageName)
                                          .map(resolveInfo -> buildEmailIntent(to, subject, text, absoluteFileNames, resolveInfo.activityInfo.packageName))
                                          .toList();
    
    if (!targetedShareIntents.isEmpty()) {
      // The first targeted intent becomes the chooser's main intent and the rest are added as
      // initial intents, so every matching client is listed. With only one client the extra is
      // skipped.
      final Intent currentIntent = targetedShareIntents.remove(0);
      Intent[] intents = targetedShareIntents.toArray(new Intent[targetedShareIntents.size()]);
      Intent chooserIntent = Intent.createChooser(currentIntent, activity.getString(p.g));
      if (intents.length > 0) {
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
      }
      activity.startActivity(chooserIntent);
      return true;
    }
    // No matching client was found, so sendEmail builds its own fallback intent.
    return false;
  }

  /**
   * Builds a message/rfc822 share intent for one recipient with the attachments as streams. A
   * non-null packageName pins the intent to that app, and null leaves it open to any handler.
   */
  private static Intent buildEmailIntent(String to, String subject, String text, List<Uri> absoluteFileNames, String packageName) {
    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(Cocos2dxActivity.E()).setType("message/rfc822").setEmailTo(new String[]{to}).setSubject(subject).setText(text);

    if (absoluteFileNames != null && !absoluteFileNames.isEmpty()) {
      // The list is copied so removing the first Uri does not shorten the caller's list. For
      // example, three Uris give one setStream call and two addStream calls.
      ArrayList<Uri> attachmentsCopy = new ArrayList<>(absoluteFileNames);
      builder.setStream(attachmentsCopy.remove(0));
      for (Uri stream : attachmentsCopy) {
        builder.addStream(stream);
      }
    }
    final Intent emailIntent = builder.getIntent();

    if (packageName != null) {
      emailIntent.setPackage(packageName);
    }

    return emailIntent;
  }

  /**
   * Checks if there are networks available.
   *
   * @return true if networks are available and false otherwise
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) FriendsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    // False when there is no active network or it is not connected. The active network info is
    // fetched once for the null check and again for the state.
    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
  }

  /**
   * Permission callback for sendEmail. On grant it sets pendingSend again, because sendEmail
   * cleared it before asking, so the retry attaches files. On denial nothing is sent.
   */
  private void sendEmailAfterStoragePermission(String to, String subject, String text, boolean allowed) {
    if (allowed) {
      pendingSend = true;
      sendEmail(to, subject, text);
    }
  }

  /**
   * Copies src into the external cache directory under dstName and appends a file Uri of the copy.
   * A missing src, a missing cache directory or a failed copy adds nothing, and copy errors are
   * only printed.
   */
  private void attachSaveFile(ArrayList<Uri> attachments, File src, String dstName) {
    if (src == null || !src.exists()) {
      return;
    }

    // Runs once per instance on API 24 and later. The VM policy is replaced by one built with no
    // settings, and disableDeathOnFileUriExposure is looked up by reflection; a failed lookup or
    // call is only printed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !strictModeApplied) {
      strictModeApplied = true;
      // Allow file:// URIs to be passed to other apps
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
      try {
        Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
        method.invoke(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Debug builds keep the source file name. Otherwise dstName is used, and a null dstName also
    // falls back to the source name, as it does for the two log files.
    boolean useDefaultName = FriendsApplication.getSettings().isDebug();
    if (useDefaultName) {
      dstName = null;
    }

    if (dstName == null) {
      dstName = src.getName();
    }

    File dst = null;
    try {
      File cacheDir = Cocos2dxActivity.E().getExternalCacheDir();
      if (cacheDir != null) {
        // An earlier copy with the same name is removed first, so the new copy replaces it.
        File copy = new File(cacheDir, dstName);
        if (copy.exists()) {
          //noinspection ResultOfMethodCallIgnored
          copy.delete();
        }
        FileBytesReader.copyFile(src, copy);
        dst = copy;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (dst != null) {
      attachments.add(Uri.fromFile(dst));
    }
  }

  /**
   * Collects Uris for the player profile, both log files and some xml saves. Only when nothing was
   * attached and there is no external cache directory does it append each file's text to
   * additionalLogsData instead, under a [[[[name]]]] header.
   */
  private ArrayList<Uri> collectLogAttachments(StringBuilder additionalLogsData) {
    ArrayList<Uri> attachments = new ArrayList<>();

    File profile = CrashManagerBase.getPlayersProfileFile();
    String profileName = null;
    if (profile != null) {
      profileName = profile.getName().toLowerCase();
    }

    // Outside debug builds the profile copy is always named main__, whatever its real name.
    attachSaveFile(attachments, profile, "main__");

    String rootPath = FriendsApplication.getRootPath();

    File logFile = new File(rootPath, "Log.txt");
    attachSaveFile(attachments, logFile, null);
    logFile = new File(rootPath, "LogJava.txt");
    attachSaveFile(attachments, logFile, null);

    // Debug builds raise the limit to 100000 and also attach players.xml. Other builds use
    // MAX_ATTACHMENTS.
    boolean attachAllSaves = FriendsApplication.getSettings().isDebug();
    final int MAX_ATTACHMENTS = 5;
    int maxAttachments = attachAllSaves ? 100000 : MAX_ATTACHMENTS;

    // The counter is raised before the limit check. With a limit of 5, the first two eligible
    // saves become save3 and save4, and the third raises the counter to 5 and ends the loop.
    int attachmentCounter = 2; //Players count as ROOT (players.xml), main profile count as 1 (main__.xml)
    File saves = new File(rootPath, "Saves");

    if (saves.exists() && saves.isDirectory()) {
      File[] profiles = saves.listFiles();
      for (File saveFile : profiles) {
        if (saveFile.isFile()) {
          String saveFileName = saveFile.getName().toLowerCase();
          // The main profile is skipped because it was already attached as main__. Names are
          // compared in lowercase.
          boolean isMainProfile = profileName != null && saveFileName.equals(profileName);
          boolean isPlayersFile = saveFileName.equals("players.xml");
          if (attachAllSaves) {
            isPlayersFile = false;
          }
          if (!(isMainProfile || isPlayersFile)) {
            // Only files with the xml extension count toward the limit, and each one is attached
            // renamed to saveN.
            String ext = MimeTypeMap.getFileExtensionFromUrl(saveFileName);
            if (ext.equals("xml")) {
              attachmentCounter++;
              if (attachmentCounter >= maxAttachments) {
                break;
              }
              attachSaveFile(attachments, saveFile, String.format("save%d", attachmentCounter));
            }
          }
        }
      }
    }

    Activity activity = Cocos2dxActivity.E();
    // With a cache directory the list is returned even if empty, so the text fallback below runs
    // only when no cache directory exists.
    if (!attachments.isEmpty() || activity.getExternalCacheDir() != null) {
      return attachments;
    }

    File[] files = {
            profile,
            new File(rootPath, "Log.txt"),
            new File(rootPath, "LogJava.txt")
    };

    for (File file : files) {
      if (file == null) {
        continue;
      }
      // Any .xml entry here is the profile, so it is labelled main__.xml to match its attachment
      // name.
      String fileName = file.getName().endsWith(".xml") ? "main__.xml" : file.getName();
      additionalLogsData.append("\n\n[[[[").append(fileName).append("]]]]\n\n");
      additionalLogsData.append(FileReader.readText(file));
    }
    return attachments;
  }

  @Override
  public void setPendingSend(boolean pendingSend) {
    this.pendingSend = pendingSend;
  }

  @Override
  public void onStart() {
    
  }

  @Override
  public void openTermsOfUse() {
    Cocos2dxHelper.openURL("http://gamestudio.example/terms-and-conditions/");
  }

  @Override
  public void openPrivacyPolicy() {
    Cocos2dxHelper.openURL("http://gamestudio.example/privacy-policy/");
  }

  /**
   * Copies the xml save files from the external 'Saves' folder into the internal one.
   * Only the case where both direction flags are set is implemented.
   *
   * @param exportFromInternal must be true
   * @param importToInternal   must be true
   * @param overrideExists     true if the existing internal save files have to be deleted first
   * @return empty string on success or a description of the error
   */
  @Override
  public String exportImportSaveFiles(boolean exportFromInternal, boolean importToInternal, boolean overrideExists) {
    FriendsApplication application = FriendsApplication.getInstance();

    // Checks run in order: storage permission, external directory, direction flags, external Saves
    // folder, internal Saves folder and xml files. Each failing check returns its own message,
    // except the direction flags, which throw.
    if (!PermissionHelper.hasStoragePermission(application)) {
      return "NO_PERMISSION";
    }

    File internalDir = application.getFilesDir();
    File externalDir = FriendsApplication.getExternalDir(application);

    if (externalDir == null) {
      return "External storage is not exist";
    }

    if (!exportFromInternal || !importToInternal) {
      throw new RuntimeException("Not implemented");
    }

    File importExportDir = new File(externalDir, "Saves");
    File appSaves = new File(internalDir, "Saves");

    if (!importExportDir.exists()) {
      return String.format("External directory with 'Saves' folder is not exist (%s).", importExportDir);
    }

    if (!appSaves.exists()) {
      if (!appSaves.mkdirs()) {
        return String.format("Cannot create 'Saves' folder in internal directory (%s)", appSaves.getAbsolutePath());
      }
    }

    // Only files ending in .xml are considered. An empty list is reported before any internal save
    // is deleted.
    File[] filesToCopy = FileBytesReader.listFiles(importExportDir, ".xml");
    if (filesToCopy.length == 0) {
      return String.format("No xml files found in external directory with Saves (%s)", importExportDir.getAbsolutePath());
    }

    String statusMessage = "";
    try {
      // With overrideExists, the internal xml saves are deleted before copying. A failure in
      // either step returns the exception's message, so the deletion may already have happened
      // when the copy fails.
      if (overrideExists) {
        FileBytesReader.deleteFiles(appSaves, ".xml", true);
      }
      FileBytesReader.copyFiles(importExportDir, appSaves, ".xml", true);
    } catch (Exception e) {
      statusMessage = e.getMessage();
    }

    return statusMessage;
  }

  @Override
  public void onResume() {
  }

  /**
   * Checks if email client is available.
   *
   * @return true if a suitable client is available
   */
  @Override
  public boolean isEmailClientAvailable() {
    Context mailContext = FriendsApplication.getInstance();
    // Uses the same mailto: query that openEmailChooser uses to pick email apps.
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    List<ResolveInfo> emailList = mailContext.getPackageManager().queryIntentActivities(emailIntent, 0);
    return !emailList.isEmpty();
  }

  @Override
  public void reloadRewardedVideo() {
    
    // Without a connection the reload is skipped and the ad listener is left untouched.
    if (!BigFishNativeBridge.IsInternetConnectionPresent()) {
      return;
    }

    BigFishBaseActivity.getInstance().getVideoRewardAdListener().reload();
  }

  @Override
  public void reportEvent(String consumableName, String countConsumed, boolean fullVersion) {
    // Logs an analytics event named by consumableName, with countConsumed as param1.
    Analytics.logEventWithParams(consumableName, Collections.singletonMap("param1", countConsumed));
  }

  @Override
  public String requestStoragePermission() {
    Cocos2dxActivity activity = Cocos2dxActivity.E();

    // Returns a status text, not a flag. The granted text is also returned when
    // activity.I().h(null) returns true; otherwise the request is reported as in process.
    if (PermissionHelper.hasStoragePermission(activity)) {
      return "WRITE_EXTERNAL_STORAGE is already granted";
    }

    if (activity.I().h(null)) {
      return "WRITE_EXTERNAL_STORAGE is already granted";
    }

    return "In process: WRITE_EXTERNAL_STORAGE";
  }

  /**
   * Checks if the Internet is available, maybe alert the user.
   *
   * @param showAlert if a user has to be warned if no connection
   * @return true when Internet connection is alive
   */
  @Override
  public boolean checkConnection(boolean showAlert) {
    if (!isInternetAvailable()) {
      if (showAlert) {
        // The alert goes through the platform object held by the native bridge, not through this
        // instance directly.
        BigFishNativeBridge.getPlatform().showAlert(p.h, p.i);
      }
      return false;
    }
    return true;
  }

  @Override
  public String getExternalDirPath() {
    FriendsApplication application = FriendsApplication.getInstance();
    // Returns either the path or one of two error texts, so callers must compare against those
    // texts instead of checking for null.
    if (!PermissionHelper.hasStoragePermission(application)) {
      return "NO_PERMISSION";
    }

    File externalDir = FriendsApplication.getExternalDir(application);
    if (externalDir == null) {
      return "Cannot use external dir";
    }

    return externalDir.getAbsolutePath();
  }

  @Override
  public void reportVideoAdState(VideoAdState videoAdState) {
    Analytics.logEvent(videoAdState.toString());
  }

  @Override
  public void reportVideoAdStateForLevel(VideoAdState videoAdState, String level) {
    Analytics.logEventWithParams(videoAdState.toString(), Collections.singletonMap("param1", level));
  }

  @Override
  public boolean isAdsEnabled() {
    return false;
  }

  @Override
  public void onPause() {
  }

  /**
   * Sends an email with the given parameters. When requested, logs and save files are attached;
   * if nothing can be attached, their contents are added to the text.
   *
   * @param to      destination email address
   * @param subject subject of the letter
   * @param text    text of the letter
   */
  @Override
  public void sendEmail(String to, String subject, String text) {
    Cocos2dxActivity activity = Cocos2dxActivity.E();

    Intent emailSend = null;
    ArrayList<Uri> attachments = null;

    // pendingSend selects the attachment path and is cleared at once, so a later plain send
    // carries no logs.
    if (pendingSend) {
      pendingSend = false;

      File cacheDir = activity.getExternalCacheDir();
      boolean isCacheDirFull = FileBytesReader.isFull(cacheDir);
      boolean isStoragePermissionGranted = PermissionHelper.hasStoragePermission(activity);
      // Permission is requested only when a usable cache directory exists to copy into. Without
      // one, or when it is full, the send goes on without asking.
      if (cacheDir != null && !isCacheDirFull && !isStoragePermissionGranted) {
        // text may be reassigned below, so the lambda captures this final copy.
        final String finalText = text;
        // The letter is sent again from the callback once the permission is granted
        if (!activity.I().h((final boolean permissionGrantResult) -> sendEmailAfterStoragePermission(to, subject, finalText, permissionGrantResult))) {
          return;
        }
      }

      StringBuilder additionalLogsData = new StringBuilder();
      attachments = collectLogAttachments(additionalLogsData);

      // Nothing could be attached, so the file information is added to the text
      if (attachments.isEmpty()) {
        text = text + "\n[[Please describe a problem here]]\n\n-------------------------\nAttachment information:" + additionalLogsData.toString();
      }

      if (openEmailChooser(to, subject, text, new ArrayList<Uri>(attachments))) {
        // A chooser with suitable email clients has been shown
        return;
      }

      // Fallback when no app handles both the share and mailto: an ACTION_SEND_MULTIPLE text/plain
      // intent carrying all attachments, shown in a generic chooser.
      emailSend = new Intent(Intent.ACTION_SEND_MULTIPLE);
      emailSend.setType("text/plain");
      emailSend.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(attachments));
    } else {
      if (openEmailChooser(to, subject, text, null)) {
        // The correct email client has been found
        return;
      }

      // Plain sends fall back to a mailto: SENDTO intent with no attachments.
      emailSend = new Intent(Intent.ACTION_SENDTO);
      emailSend.setData(Uri.parse("mailto:"));
    }

    // Recipient, subject and text are added to whichever fallback intent was built.
    emailSend.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
    emailSend.putExtra(Intent.EXTRA_SUBJECT, subject);
    emailSend.putExtra(Intent.EXTRA_TEXT, text);

    activity.startActivity(Intent.createChooser(emailSend, activity.getString(p.g)));
  }

  /**
   * Checks if Internet connection is alive.
   *
   * @return true if connection is available
   */
  @Override
  public boolean isInternetAvailable() {
    return isNetworkAvailable();
  }

  @Override
  public void runOnUiThread(Runnable run) {
    Cocos2dxActivity.E().runOnUiThread(run);
  }

  @Override
  public void openDeveloperPage() {
    final Activity activity = Cocos2dxActivity.E();

    // If no activity can open the store link, startActivity throws and a web page is opened
    // instead.
    try {
      String ddGPlayLink = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";

      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ddGPlayLink)));
    } catch (Exception e) {
      Cocos2dxHelper.openURL("http://gamestudio.example/hubs/hub-android/");
    }
  }

  @Override
  public void showAlert(int messageId, int titleId) {
    // The native game stays paused while the dialog is up. Both the positive button and cancelling
    // the dialog unpause it.
    BigFishNativeBridge.pause();

    AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.E());
    builder.setMessage(messageId)
            .setTitle(titleId);
    builder.setPositiveButton(p.j, (dialog, id) -> {
      dialog.dismiss();
      BigFishNativeBridge.setPaused(false);
    });

    builder.setOnCancelListener(dialog -> BigFishNativeBridge.setPaused(false));

    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  public boolean isCloudSyncEnabled() {
    return false;
  }

  @Override
  public void onStop() {
  }

}
