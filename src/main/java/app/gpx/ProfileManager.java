/*
 * Saves and restores map display settings as named profiles, each a dash-separated string of
 * tokens. buildConfigString writes the current map, scale, per-database visibility of the object,
 * its points, lines and areas, the action button toggles and the speed. saveCurrentProfile stores
 * that string in SharedPreferences under "profile_" plus the current profile name. loadProfile
 * reads it back, or a built-in default, and hands it to applyConfig, which walks the tokens and
 * changes the activity. Three static fields tie the calls together: currentConfig (the last
 * applied string), applyingConfig (blocks saving while applying) and reloadPending (a reload
 * waiting for downloads to end).
 */
package app.gpx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralsaria.mapslibrary.MapActivity;
import com.ralsaria.mapslibrary.MapObjects;

import app.map.data.AreaType;
import app.map.data.LazyLogger;
import app.map.data.LineType;
import app.map.data.PointType;
import app.map.data.R;
import app.map.data.ThemeIds;

import app.map.ui.MapMenuItem;
import app.map.ui.ProfileFragment;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A singleton only so INSTANCE can be passed as the owner to LazyLogger; every method is static.
 */
public final class ProfileManager {
   public static final ProfileManager INSTANCE = new ProfileManager();
   /**
    * The names loadProfile treats as known. "none" has no built-in string, so loading it with
    * nothing stored only logs an error.
    */
   private static final String[] profileNames;
   /**
    * The last string passed to applyConfig. loadProfile searches it to find visible objects the
    * profile does not mention.
    */
   private static String currentConfig;
   /**
    * True while applyConfig runs, so any saveCurrentProfile call made during that time does
    * nothing and cannot store a half-applied state.
    */
   private static boolean applyingConfig;
   /**
    * Set by the delayed download check when objects are still downloading. reloadPendingProfile
    * clears it and reloads once none are left.
    */
   private static boolean reloadPending;

   private ProfileManager() {
   }

   public static void openProfileSettings(MapActivity mapActivity) {
      Intrinsics.checkNotNullParameter(mapActivity, "mapActivity");
      mapActivity.showFragment(new ProfileFragment());
   }

   public static String buildConfigString(MapActivity mapActivity) {
      Intrinsics.checkNotNullParameter(mapActivity, "mapActivity");
      // The scale defaults to 25000 when none is stored. loadProfile strips this part again for
      // stored profiles.
      String config = mapActivity.getMapName() + ".json-scale-" + mapActivity.getSharedPreferences().getInt("mapScale", 25000) + "-";

      // Objects are written in list order, but applyConfig finds each one by name, so the order
      // does not matter when reading.
      for (MapObjects mapObject : mapActivity.getStackedFragments()) {
         // the localized part of the database name is stored as the "$$" placeholder
         String replace = mapObject.getDbName().replace(mapActivity.getString(R.string.dbSuffix) + ".", "$$.");
         String show = "f";
         if (mapObject.isVisible()) {
            show = "t";
         }

         config = config + replace + "-d-" + show + "-";
         // Types of a hidden object are not written, so applying the string leaves their
         // visibility as it is.
         if (mapObject.isVisible()) {
            // A section marker is written only when the object has types of that kind, so an empty
            // list adds nothing, not even the marker.
            if (mapObject.getPoiTypes().size() > 0) {
               config = config + "p-";
            }

            for (PointType pointType : mapObject.getPoiTypes()) {
               String showPoi = "f";
               if (pointType.isShow()) {
                  showPoi = "t";
               }

               config += pointType.getType() + "-" + showPoi + "-";
            }

            if (mapObject.getLineTypes().size() > 0) {
               config = config + "l-";
            }

            for (LineType lineType : mapObject.getLineTypes()) {
               String showLine = "f";
               if (lineType.isShow()) {
                  showLine = "t";
               }

               config += lineType.getType() + "-" + showLine + "-";
            }

            if (mapObject.getAreaTypes().size() > 0) {
               config = config + "a-";
            }

            for (AreaType areaType : mapObject.getAreaTypes()) {
               String showArea = "f";
               if (areaType.isShow()) {
                  showArea = "t";
               }

               config += areaType.getType() + "-" + showArea + "-";
            }
         }
      }

      // "b" opens the action button section, which holds pairs of button id and t/f.
      config += "b-";
      Iterator<MapMenuItem> iterator = mapActivity.getActionButtons().iterator();

      int index = 0;

      while(iterator.hasNext()) {
         MapMenuItem item = iterator.next();
         // maps the position of the action button to its id in the configuration
         int buttonId = 0;
         // Positions 0–6 get ids 1–7. Position 7 is written as 99, 9 as 9 and 11 as 8. Positions
         // 8, 10 and beyond 11 are not saved. applyConfig maps 99, 9 and 8 back to positions 7, 9
         // and 11.
         switch(index) {
         case 0:
            buttonId = 1;
            break;
         case 1:
            buttonId = 2;
            break;
         case 2:
            buttonId = 3;
            break;
         case 3:
            buttonId = 4;
            break;
         case 4:
            buttonId = 5;
            break;
         case 5:
            buttonId = 6;
            break;
         case 6:
            buttonId = 7;
            break;
         case 7:
            buttonId = 99;
            break;
         case 8:
         case 10:
         default:
            break;
         case 9:
            buttonId = 9;
            break;
         case 11:
            buttonId = 8;
         }

         // Positions without an id write nothing, so their toggle state is lost on save.
         if (buttonId != 0) {
            StringBuilder entry;
            if (item.isToggled()) {
               entry = (new StringBuilder()).append(buttonId).append("-t-");
            } else {
               entry = (new StringBuilder()).append(buttonId).append("-f-");
            }

            config = config + entry;
         }

         index++;
      }
      int speed = mapActivity.getSharedPreferences().getInt(mapActivity.getString(R.string.speedKey), 262);
      // The stored slider value v becomes a percentage, ((v + 738) / 1000)^3 × 100. The default
      // 262 gives 1.0 and 100; slider 619 gives 1.357^3 ≈ 2.499 and rounds to 250. applyConfig
      // inverts this.
      float transf = ((float)speed + 738.0F) / 1000.0F;
      int speedPercent = MathKt.roundToInt(transf * transf * transf * 100.0F);
      config = config + "speed-" + speedPercent;
      return config;
   }

   public static String[] getProfileNames() {
      // Returns the shared array itself, not a copy.
      return profileNames;
   }

   /**
    * Applies the string stored under "profile_" + prof, or for a built-in name its default string.
    * It then records prof as the current profile and hides visible objects the applied string
    * leaves out. An unknown name is logged but still looked up, so a stored string for it is
    * applied.
    */
   public static void loadProfile(MapActivity mapActivity, String prof) {
      Intrinsics.checkNotNullParameter(mapActivity, "mapActivity");
      Intrinsics.checkNotNullParameter(prof, "prof");
      if (!ArraysKt.contains(profileNames, prof)) {
         LazyLogger.error(INSTANCE, new UnknownProfileMessage(prof));
      }

      String profileString = mapActivity.getSharedPreferences().getString("profile_" + prof, null);
      LazyLogger.debug(INSTANCE, new ProfileLoadMessage(prof, profileString));
      // Built-in strings keep their "-scale-" part, so they also set the map scale. They use the
      // same format that buildConfigString writes.
      if (profileString == null) {
         switch(prof) {
         case "flight":
            profileString = "CH_Aviation.json-scale-500000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_$$.db-d-f-chm_$$.db-d-f-osm_pois_$$.db-d-f-ch_wiki_$$.db-d-f-osm_mtb.db-d-f-bazl_$$.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-7-t-8-t-9-t-10-t-11-t-12-t-13-t-14-t-15-t-16-t-17-t-18-t-19-t-20-t-21-t-22-t-23-t-24-t-25-t-26-t-27-t-28-t-29-t-30-t-31-t-32-t-33-t-34-t-l-1-t-2-t-3-t-4-t-5-f-a-1-f-2-f-3-f-4-f-5-f-6-f-7-f-8-f-9-f-10-f-11-f-12-f-13-f-14-f-ch_communities.db-d-f-ch_herden_$$.db-d-f-ch_schiess_$$.db-d-f-osm_wetland_$$.db-d-f-b-1-t-2-f-3-t-4-f-5-f-6-t-7-f-8-f-99-f-speed-100";
            applyConfig(mapActivity, profileString);
            break;
         case "glider":
            profileString = "CH_Landeskarte.json-scale-100000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_$$.db-d-f-chm_$$.db-d-f-osm_pois_$$.db-d-f-ch_wiki_$$.db-d-f-osm_mtb.db-d-f-bazl_$$.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-7-t-8-t-9-t-10-t-11-t-12-t-13-t-14-t-15-t-16-t-17-t-18-t-19-t-20-t-21-t-22-t-23-t-24-t-25-t-26-t-27-t-28-t-29-t-30-t-31-t-32-t-33-t-34-t-l-1-t-2-t-3-t-4-t-5-f-a-1-f-2-f-3-f-4-f-5-f-6-f-7-f-8-t-9-t-10-t-11-t-12-t-13-t-14-t-ch_communities.db-d-f-ch_herden_$$.db-d-f-ch_schiess_$$.db-d-f-osm_wetland_$$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-99-f-speed-100";
            applyConfig(mapActivity, profileString);
            break;
         case "winter":
            profileString = "CH_Winter.json-scale-25000-ch_oev.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-ch_ways.db-d-f-closedways_$$.db-d-f-chm_$$.db-d-t-l-1-f-2-f-3-f-4-f-5-f-6-f-7-t-8-t-9-t-10-t-osm_pois_$$.db-d-t-p-1-t-2-t-3-t-4-t-5-f-6-t-7-t-8-t-9-t-10-t-11-t-12-f-13-t-14-f-15-t-16-f-17-f-18-f-ch_wiki_$$.db-d-t-p-1-t-2-t-3-t-4-t-osm_mtb.db-d-f-bazl_$$.db-d-f-ch_communities.db-d-f-ch_herden_$$.db-d-f-ch_schiess_$$.db-d-f-osm_wetland_$$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-99-f-speed-100";
            applyConfig(mapActivity, profileString);
            break;
         case "mountain":
            profileString = "CH_Landeskarte.json-scale-25000-ch_oev.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-ch_ways.db-d-t-l-1-t-2-t-3-t-4-f-5-f-6-f-7-f-closedways_$$.db-d-t-p-1-t-2-f-3-f-4-f-5-f-6-f-7-f-l-1-t-2-t-3-t-4-f-5-f-6-f-7-f-8-f-9-f-10-f-11-f-12-f-chm_$$.db-d-f-osm_pois_$$.db-d-t-p-1-t-2-t-3-t-4-t-5-f-6-t-7-t-8-t-9-t-10-t-11-t-12-f-13-t-14-t-15-t-16-f-17-f-18-f-ch_wiki_$$.db-d-t-p-1-t-2-t-3-t-4-t-osm_mtb.db-d-f-bazl_$$.db-d-f-ch_communities.db-d-f-ch_herden_$$.db-d-t-a-1-t-ch_schiess_$$.db-d-t-a-1-t-a-2-t-osm_wetland_$$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-99-f-speed-100";
            applyConfig(mapActivity, profileString);
            break;
         case "mtb":
            profileString = "CH_Landeskarte.json-scale-50000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_$$.db-d-t-p-1-f-2-t-3-t-4-t-5-t-6-f-7-f-l-1-f-2-f-3-f-4-t-5-t-6-t-7-t-8-t-9-t-10-f-11-f-12-f-chm_$$.db-d-t-l-1-f-2-f-3-t-4-f-5-f-6-f-7-f-8-f-9-f-10-f-osm_pois_$$.db-d-t-p-1-t-2-t-3-t-4-t-5-f-6-f-7-f-8-f-9-t-10-t-11-t-12-t-13-t-14-f-15-t-16-f-17-f-18-f-ch_wiki_$$.db-d-t-p-1-t-2-t-3-t-4-f-osm_mtb.db-d-t-l-1-t-2-t-3-t-4-t-5-t-6-f-bazl_$$.db-d-f-ch_communities.db-d-f-ch_herden_$$.db-d-f-ch_schiess_$$.db-d-f-osm_wetland_$$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-99-f-speed-250";
            applyConfig(mapActivity, profileString);
            break;
         case "hike":
            profileString = "CH_Landeskarte.json-scale-25000-ch_oev.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-ch_ways.db-d-t-l-1-t-2-t-3-f-4-f-5-f-6-f-7-f-closedways_$$.db-d-t-p-1-t-2-f-3-f-4-f-5-f-6-f-7-f-l-1-t-2-t-3-t-4-f-5-f-6-f-7-f-8-f-9-f-10-f-11-f-12-f-chm_$$.db-d-f-osm_pois_$$.db-d-t-p-1-t-2-t-3-f-4-t-5-f-6-t-7-t-8-t-9-t-10-t-11-t-12-f-13-t-14-t-15-t-16-f-17-f-18-f-ch_wiki_$$.db-d-t-p-1-t-2-t-3-t-4-t-osm_mtb.db-d-f-bazl_$$.db-d-f-ch_communities.db-d-f-ch_herden_$$.db-d-t-a-1-t-ch_schiess_$$.db-d-t-a-1-t-a-2-t-osm_wetland_$$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-99-f-speed-100";
            applyConfig(mapActivity, profileString);
            break;
         case "velo":
            profileString = "CH_Landeskarte.json-scale-50000-ch_oev.db-d-f-ch_ways.db-d-t-l-1-f-2-f-3-f-4-f-5-t-6-t-7-f-closedways_$$.db-d-t-p-1-f-2-t-3-t-4-f-5-f-6-f-7-f-l-1-f-2-f-3-f-4-t-5-t-6-t-7-f-8-f-9-f-10-f-11-f-12-f-chm_$$.db-d-t-l-1-f-2-t-3-f-4-f-5-f-6-f-7-f-8-f-9-f-10-f-osm_pois_$$.db-d-t-p-1-t-2-t-3-t-4-t-5-f-6-f-7-f-8-f-9-f-10-t-11-t-12-f-13-t-14-f-15-t-16-f-17-f-18-f-ch_wiki_$$.db-d-t-p-1-t-2-t-3-t-4-f-osm_mtb.db-d-t-l-1-t-2-f-3-f-4-f-5-f-6-f-bazl_$$.db-d-f-ch_communities.db-d-f-ch_herden_$$.db-d-f-ch_schiess_$$.db-d-f-osm_wetland_$$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-99-f-speed-250";
            applyConfig(mapActivity, profileString);
            break;
         case "drone":
            profileString = "CH_Landeskarte.json-scale-100000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_$$.db-d-f-chm_$$.db-d-f-osm_pois_$$.db-d-f-ch_wiki_$$.db-d-f-osm_mtb.db-d-f-bazl_$$.db-d-t-p-1-f-2-f-3-f-4-f-5-f-6-f-7-f-8-f-9-f-10-f-11-f-12-f-13-f-14-f-15-f-16-f-17-f-18-f-19-f-20-f-21-f-22-f-23-f-24-f-25-f-26-f-27-f-28-f-29-f-30-f-31-f-32-f-33-f-34-f-l-1-f-2-f-3-f-4-f-5-f-a-1-f-2-f-3-f-4-t-5-t-6-t-7-t-8-f-9-f-10-f-11-f-12-f-13-f-14-f-ch_communities.db-d-f-ch_herden_$$.db-d-f-ch_schiess_$$.db-d-f-osm_wetland_$$.db-d-f-b-1-t-2-f-3-t-4-f-5-f-6-t-7-f-8-f-99-f-speed-100";
            applyConfig(mapActivity, profileString);
            break;
         case "world":
            profileString = "OSM.json-scale-100000-ch_oev.db-d-f-ch_ways.db-d-f-closedways_$$.db-d-f-chm_$$.db-d-f-osm_pois_$$.db-d-f-ch_wiki_$$.db-d-f-osm_mtb.db-d-f-bazl_$$.db-d-f-ch_communities.db-d-f-ch_herden_$$.db-d-f-ch_schiess_$$.db-d-f-osm_wetland_$$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-99-f-speed-100";
            applyConfig(mapActivity, profileString);
            break;
         case "culture":
            profileString = "CH_Landeskarte.json-scale-50000-ch_oev.db-d-t-p-1-t-2-t-3-t-4-t-5-t-6-t-ch_ways.db-d-f-closedways_$$.db-d-f-chm_$$.db-d-f-osm_pois_$$.db-d-t-p-1-t-2-t-3-f-4-t-5-t-6-t-7-t-8-t-9-t-10-t-11-f-12-f-13-f-14-t-15-t-16-t-17-t-18-f-ch_wiki_$$.db-d-t-p-1-t-2-t-3-t-4-t-osm_mtb.db-d-f-bazl_$$.db-d-f-ch_communities.db-d-f-ch_herden_$$.db-d-f-ch_schiess_$$.db-d-f-osm_wetland_$$.db-d-f-b-1-t-2-f-3-f-4-f-5-f-6-t-7-f-8-f-99-f-speed-100";
            applyConfig(mapActivity, profileString);
            break;
         // "none" and unknown names with nothing stored end here. Nothing is applied and
         // currentConfig keeps its previous value for the pruning below.
         default:
            LazyLogger.error(INSTANCE, new ProfileInitFailedMessage(prof));
            break;
         }
      } else {
         // a stored profile keeps the current map scale
         profileString = new Regex("-scale-[0-9]*").replace(profileString, "");
         applyConfig(mapActivity, profileString);
      }

      // Recorded even when nothing was applied, so later saves go under this profile's key.
      mapActivity.getSharedPreferences().edit().putString("currentProfile", prof).apply();
      // The world profile skips this pruning, so objects it does not list stay as they are.
      if (!Objects.equals(prof, "world")) {
         boolean disabled = false;

         for (Map.Entry<String, MapObjects> entry : mapActivity.getMapView().getMapObjectsList().entrySet()) {
            MapObjects mapObject = entry.getValue();
            if (mapObject.isVisible()) {
               String shortPath = mapObject.getDbName().replace(mapActivity.getString(R.string.dbSuffix) + ".", "$$.");
               // An object is hidden only when its name does not start with "ch_" and neither its
               // "$$" form nor its full name occurs in currentConfig. "osm_mtb.db" is kept
               // whenever the string contains it, whether it is marked t or f there.
               if (!mapObject.getDbName().startsWith("ch_") && !currentConfig.contains(shortPath) &&
                   !currentConfig.contains(mapObject.getDbName())) {
                  LazyLogger.debug(INSTANCE, new DisableMapObjectMessage(mapObject));
                  mapObject.setShowOnMap(false);
                  disabled = true;
               }
            }
         }

         if (disabled) {
            // isInteractive is called once, after all objects are hidden, just as applyConfig
            // calls it after its loop.
            mapActivity.isInteractive();
         }
      }

      // Runs on every path, including a name that was only logged.
      mapActivity.onCustomizeMenu();
   }

   /**
    * Opens url in an external viewer only when it contains "http" anywhere. Other strings are
    * ignored, and a failed start is only logged.
    */
   public static void openUrl(String url, Context context) {
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(context, "context");
      if (url.contains("http")) {
         try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A new task is needed when context is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
         } catch (Exception e) {
            Log.d("UrlLink", "failed to open Link: " + e);
         }
      }

   }

   /**
    * Does nothing unless reloadPending is set. While any stacked object is still downloading, the
    * flag stays set so a later call can try again. Once none are, it reloads the current profile
    * so the newly arrived objects get its settings.
    */
   public static void reloadPendingProfile(MapActivity mapActivity) {
      Intrinsics.checkNotNullParameter(mapActivity, "mapActivity");
      if (reloadPending) {
         int count = 0;
         Iterator<MapObjects> iterator = mapActivity.getStackedFragments().iterator();

         while(iterator.hasNext()) {
            MapObjects obj = iterator.next();
            if (obj.isDownloading()) {
               ++count;
            }
         }

         if (count == 0) {
            // Cleared before loading so this reload happens only once.
            reloadPending = false;
            Log.i("smma", "Reloading profile after MapObjects were downloaded");
            // Without a chosen profile this is "none". loadProfile then applies only a saved
            // "profile_none" string, which saveCurrentProfile writes in that state.
            String currentProfile = mapActivity.getSharedPreferences().getString("currentProfile", "none");
            if (currentProfile != null) {
               loadProfile(mapActivity, currentProfile);
            }
         }
      }

   }

   /**
    * Asks before the stored settings for profile key are discarded. On OK it deletes them, reloads
    * the profile from its built-in string, schedules the download check and finally calls
    * onOkClicked. Cancel closes the dialog and changes nothing.
    */
   public static void confirmProfileReset(MapActivity mapActivity, String key, Function0 onOkClicked) {
      Intrinsics.checkNotNullParameter(mapActivity, "mapActivity");
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(onOkClicked, "onOkClicked");
      AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity, ThemeIds.themeDialog);
      builder.setMessage(mapActivity.getString(R.string.resetProfileQuestion));
      builder.setPositiveButton(R.string.ok, (myDialogInterface, myListener) -> {
          // The removal comes before loadProfile, so that call finds no stored string and falls
          // back to the built-in default.
          mapActivity.getSharedPreferences().edit().remove("profile_" + key).apply();
          mapActivity.getSharedPreferences().edit().remove(key).apply();
          loadProfile(mapActivity, key);
          showDownloadDialogDelayed(mapActivity);
          onOkClicked.invoke();
      });
      builder.setNeutralButton(R.string.cancel, (myDialogInterface, myListener) -> {
          myDialogInterface.cancel();
      });
      builder.create().show();
   }

   /**
    * Stores the current state under "profile_" + current name, or "profile_none" when no profile
    * was chosen. The string includes the scale, but loadProfile removes it when loading.
    */
   public static void saveCurrentProfile(MapActivity mapActivity) {
      Intrinsics.checkNotNullParameter(mapActivity, "mapActivity");
      if (!applyingConfig) {
         String oldProfile = mapActivity.getSharedPreferences().getString("currentProfile", "none");
         String profileString = buildConfigString(mapActivity);
         mapActivity.getSharedPreferences().edit().putString("profile_" + oldProfile, profileString).apply();
      }
   }

   /**
    * Walks the tokens in order and keeps three pieces of state. configType is the last section
    * word (d, p, l, a, b, lat, lon, scale, speed). configData and objectNumber are the last ".db"
    * name and its stacked index. bufferConfig is the last integer without a section of its own. A
    * t or f then acts on that state: "bazl_$$.db-d-t-p-3-f" shows the bazl object and hides its
    * point type 3. Unrecognised tokens are logged and skipped, so the rest still applies.
    */
   public static void applyConfig(MapActivity mapActivity, String config) {
      Intrinsics.checkNotNullParameter(mapActivity, "mapActivity");
      Intrinsics.checkNotNullParameter(config, "config");
      // Stored before parsing, so loadProfile's pruning compares against this string even if parts
      // of it fail to apply.
      currentConfig = config;
      boolean redraw = false;
      applyingConfig = true;
      LazyLogger.debug(INSTANCE, new ConfigChangeMessage(config));
      // "--" marks a negative number, protect it from the split
      List<String> parts = Arrays.asList(config.replace("--", "-=").split("-", -1));
      String configType = "";
      String configData = "";
      String bufferConfig = "";
      int objectNumber = 0;
      int j = 0;

      while(j < parts.size()) {
         // Restores the minus sign: "lat--12.5" splits into "lat" and "=12.5", which becomes
         // "-12.5".
         final String configLine = parts.get(j).replace("=", "-");
         j++;

         // A ".db" token selects the object for the following switches. If no stacked object has
         // that name, objectNumber keeps the index of the previous object; if several do, the last
         // one wins.
         if (configLine.endsWith(".db")) {
            String s = mapActivity.getString(R.string.dbSuffix);
            Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
            configData = configLine.replace("$$", s);
            int size = mapActivity.getStackedFragments().size();

            for (int index = 0; index < size; ++index) {
               if (Objects.equals(mapActivity.getStackedFragments().get(index).getDbName(), configData)) {
                  objectNumber = index;
               }
            }
         } else if (configLine.endsWith(".json")) {
            int size = mapActivity.getSelectableItems().size();

            for (int z = 0; z < size; ++z) {
               if (
                     Objects.equals(
                        configLine.replace(
                              ".json",
                              ""
                        ),
                     mapActivity.getSelectableItems().get(z)
               )) {
                  mapActivity.onTabChanged(z);
                  break;
               }
            }
         } else if (!Objects.equals(configLine, "l")
               && !Objects.equals(configLine, "p")
               && !Objects.equals(configLine, "a")
               && !Objects.equals(configLine, "d")
               && !Objects.equals(configLine, "b")
               && !Objects.equals(configLine, "lat")
               && !Objects.equals(configLine, "lon")
               && !Objects.equals(configLine, "scale")
               && !Objects.equals(configLine, "speed")) {
            if (!Objects.equals(configLine, "t") && !Objects.equals(configLine, "f")) {
               SharedPreferences.Editor editor;
               // A token that is not an integer is accepted only as a float right after lat or
               // lon. Anything else that is not empty is logged and dropped.
               if (StringsKt.toIntOrNull(configLine) == null) {
                  if (StringsKt.toFloatOrNull(configLine) == null) {
                     if (!Objects.equals(configLine, "")) {
                        Log.e("smma", "**** Unknown command '" + configLine + "' in configuration");
                     }

                     continue;
                  }

                  if (Objects.equals(configType, "lon")) {
                     editor = mapActivity.getSharedPreferences().edit().putFloat("lat", Float.parseFloat(configLine));
                  } else if (Objects.equals(configType, "lat")) {
                     editor = mapActivity.getSharedPreferences().edit().putFloat("lon", Float.parseFloat(configLine));
                  } else {
                     Log.e("smma", "**** Got unexpected float in configuration");
                     continue;
                  }
               } else if (Objects.equals(configType, "scale")) {
                  editor = mapActivity.getSharedPreferences().edit().putInt("mapScale", Integer.parseInt(configLine));
               } else {
                  if (!Objects.equals(configType, "speed")) {
                     // an integer without a setting is the index for the following t/f
                     bufferConfig = configLine;
                     continue;
                  }

                  // inverse of the speed calculation in buildConfigString
                  double transf = Float.parseFloat(configLine) / 100.0;
                  // For example 250 gives 2.5^(1/3) ≈ 1.3572, then × 1000 − 738 ≈ 619.2, truncated
                  // to 619. A value of 100 gives exactly 262, the default in buildConfigString.
                  int slideInt = (int) (Math.pow(transf, 0.3333333333333333) * 1000.0F - 738.0F);
                  editor = mapActivity.getSharedPreferences()
                        .edit()
                        .putInt(mapActivity.getString(R.string.speedKey), slideInt);
               }

               // SharedPreferences.apply updates the in-memory values at once, so the reads at the
               // end of this method see them.
               editor.apply();
            } else {
               boolean show = Objects.equals(configLine, "t");
               // For "b", id 99 toggles position 7, id 9 position 9 and id 8 position 11, mirroring
               // buildConfigString. Any other id n toggles position n-1. Positions beyond the
               // button count are skipped.
               if (Objects.equals(configType, "b")) {
                  if (Objects.equals(bufferConfig, "99")) {
                     if (mapActivity.getActionButtons().size() > 7) mapActivity.getActionButtons().get(7).setToggled(show);
                  } else if (Objects.equals(bufferConfig, "9")) {
                     if (mapActivity.getActionButtons().size() > 9) mapActivity.getActionButtons().get(9).setToggled(show);
                  } else if (Objects.equals(bufferConfig, "8")) {
                     if (mapActivity.getActionButtons().size() > 11) mapActivity.getActionButtons().get(11).setToggled(show);
                  } else if (Integer.parseInt(bufferConfig) <= mapActivity.getActionButtons().size()) {
                     mapActivity.getActionButtons().get(Integer.parseInt(bufferConfig) - 1).setToggled(show);
                  }
               } else {
                  // Outside "b", a t or f needs a database and a section seen earlier; otherwise
                  // it is logged and skipped.
                  if (Objects.equals(configData, "")) {
                     Log.e("smma", "**** Config: DB not set");
                     continue;
                  }

                  if (Objects.equals(configType, "")) {
                     Log.e("smma", "**** Config: ConfigType not set");
                     continue;
                  }
               }

               // With no stacked objects there is nothing to switch.
               if (objectNumber >= mapActivity.getStackedFragments().size()) {
                  continue;
               }

               MapObjects mapObject = mapActivity.getStackedFragments().get(objectNumber);
               // "d" switches the whole object. The redraw then happens once, after the loop.
               if (Objects.equals(configType, "d")) {
                  mapObject.setShowOnMap(show);
                  redraw = true;
                  continue;
               }

               if (Objects.equals(bufferConfig, "")) {
                  Log.e("smma", "**** Config: ConfigIndex not set");
                  continue;
               }

               // bufferConfig keeps its value until the next integer, so in "p-3-t" the t applies
               // to type 3.
               int typeIndex = Integer.parseInt(bufferConfig);
               switch (configType) {
                  case "a":
                     mapObject.setAreaVisible(typeIndex, show);
                     break;
                  case "l":
                     mapObject.setLineVisible(typeIndex, show);
                     break;
                  case "p":
                     mapObject.setPoiVisible(typeIndex, show);
                     break;
               }

               // Runs after each single type change.
               mapObject.applyVisibility();
            }
         } else {
            configType = configLine;
         }
      }

      if (redraw) {
         mapActivity.isInteractive();
      }

      // Center and scale come from preferences, so values written during the loop take effect
      // here. Keys never written fall back to the activity's defaults, and a string without lat or
      // lon keeps the last stored center.
      PointF center = new PointF(mapActivity.getSharedPreferences().getFloat("lat", mapActivity.getDefaultCenter().x),
            mapActivity.getSharedPreferences().getFloat("lon", mapActivity.getDefaultCenter().y));
      int scale = mapActivity.getSharedPreferences().getInt("mapScale", mapActivity.getDefaultScale());
      mapActivity.getMapView().setCenterAndScale(center, scale);
      // The buttons are refreshed after their toggles were set in the loop.
      mapActivity.refreshActionButtons(false);
      // Cleared only after the map and buttons are updated, so saving stays blocked until then.
      applyingConfig = false;
   }

   /**
    * After 500 ms on the main thread it shows the menu tip. If any stacked object is still
    * downloading, it sets reloadPending and tells the user in a dialog; otherwise nothing more
    * happens.
    */
   public static void showDownloadDialogDelayed(final MapActivity mapActivity) {
      Intrinsics.checkNotNullParameter(mapActivity, "mapActivity");
      Handler mainHandler = new Handler(Looper.getMainLooper());

      mainHandler.postDelayed(() -> {
         mapActivity.runOnUiThread(() -> {
            mapActivity.showTip("tip_showmenu");
            int count = 0;
            for (MapObjects obj : mapActivity.getStackedFragments()) {
               if (obj.isDownloading()) {
                  count++;
               }
            }
            if (count > 0) {
               // Set here so reloadPendingProfile applies the profile again once the downloads
               // end.
               reloadPending = true;
               AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity, ThemeIds.themeDialog);
               builder.setMessage(mapActivity.getString(R.string.downloadPending));
               builder.setPositiveButton(R.string.ok, (dialogInterface, listener) -> {
                  dialogInterface.cancel();
               });
               AlertDialog dialog = builder.create();
               dialog.show();
               // The dialog's button exists only after show(), so the colour is set after that
               // call.
               dialog.getButton(
                           AlertDialog.BUTTON_POSITIVE)
                     .setTextColor(
                           ContextCompat.getColor(
                                 mapActivity,
                                 R.color.dialogButton
                           )
                     );
            }

         });

      }, 500L); // 500 ms Pause
   }

   static {
      // "none" is also the fallback name saveCurrentProfile and reloadPendingProfile use when no
      // profile was chosen.
      profileNames = new String[]{"none", "hike", "mountain", "culture", "winter", "drone", "glider", "flight", "mtb", "velo", "world"};
      // Empty until the first applyConfig; pruning against an empty string would hide every
      // visible object not starting with "ch_".
      currentConfig = "";
   }
}
