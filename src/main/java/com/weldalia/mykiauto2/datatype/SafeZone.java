/*
 * Models one geofenced zone (name, centre, radius in metres, enabled flag and a two-digit icon
 * code) and mirrors it as a filled circle on a shared map. The static preferences, map and context
 * must be set before zones are built, since constructors, colour lookups and circle drawing read
 * them. Edits change fields, update the circle at once and clear the synced flag; sync() then
 * pushes the zone to the tracker server. A JSON snapshot of the last accepted state lets a failed
 * push roll the zone back, or destroy it if no accepted state exists.
 */
package com.weldalia.mykiauto2.datatype;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.networking.TrackerApi;
import com.weldalia.mykiauto2.util.HandToast;
import com.weldalia.mykiauto2.util.MyLog;
import com.weldalia.mykiauto2.util.Preferences;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeZone {
    /**
     * Shared by every zone: prefs stores per-name icon codes and builds API clients, map receives
     * circles (none are drawn while it is null), and context resolves drawables and colours.
     */
    private static Preferences prefs = null;
    private static GoogleMap map = null;
    private static Context context = null;

    private String name;
    private LatLng latLng;
    private int radius;
    private boolean enabled;
    private int icon;
    /**
     * False after any local edit until a push succeeds; sync() does nothing while it is true.
     */
    private boolean synced = true;
    /**
     * Only saved zones are pushed by sync(), and drawIcon() also draws unsynced zones when they
     * are saved.
     */
    private boolean saved;
    /**
     * JSON from toJString() of the last server-accepted state; null means the zone was never
     * accepted, so a failed push destroys it instead of reverting.
     */
    private String lastSyncedState = null;
    /**
     * Set by destroy(); drawIcon() then stops touching the image view.
     */
    private boolean destroyed = false;
    private ImageView imageViewIcon = null;
    private Circle circle = null;
    /**
     * Each value sits in the top (alpha) byte of an ARGB int and is added to the zone colour to
     * form the circle fill, with a larger value for enabled zones than for disabled ones.
     */
    private static final int ENABLED_TRANSPARENCY = 68 << 24;
    private static final int DISABLED_TRANSPARENCY = 17 << 24;
    // Icon codes: tens digit is the color, units digit is the shape
    public static final int ICON_HOME = 1;
    public static final int ICON_HOUSE = 2;
    public static final int ICON_SCHOOL = 3;
    public static final int ICON_OFFICE = 4;
    public static final int ICON_WAREHOUSE = 5;
    public static final int ICON_RED = 10;
    public static final int ICON_HOME_RED = 11;
    public static final int ICON_HOUSE_RED = 12;
    public static final int ICON_SCHOOL_RED = 13;
    public static final int ICON_OFFICE_RED = 14;
    public static final int ICON_WAREHOUSE_RED = 15;
    public static final int ICON_BLUE = 20;
    public static final int ICON_HOME_BLUE = 21;
    public static final int ICON_HOUSE_BLUE = 22;
    public static final int ICON_SCHOOL_BLUE = 23;
    public static final int ICON_OFFICE_BLUE = 24;
    public static final int ICON_WAREHOUSE_BLUE = 25;
    public static final int ICON_GREEN = 30;
    public static final int ICON_HOME_GREEN = 31;
    public static final int ICON_HOUSE_GREEN = 32;
    public static final int ICON_SCHOOL_GREEN = 33;
    public static final int ICON_OFFICE_GREEN = 34;
    public static final int ICON_WAREHOUSE_GREEN = 35;
    public static final int ICON_ORANGE = 40;
    public static final int ICON_HOME_ORANGE = 41;
    public static final int ICON_HOUSE_ORANGE = 42;
    public static final int ICON_SCHOOL_ORANGE = 43;
    public static final int ICON_OFFICE_ORANGE = 44;
    public static final int ICON_WAREHOUSE_ORANGE = 45;
    public static final int ICON_VIOLET = 50;
    public static final int ICON_HOME_VIOLET = 51;
    public static final int ICON_HOUSE_VIOLET = 52;
    public static final int ICON_SCHOOL_VIOLET = 53;
    public static final int ICON_OFFICE_VIOLET = 54;
    public static final int ICON_WAREHOUSE_VIOLET = 55;

    /**
     * Must run before any constructor that draws a circle or reads prefs.
     */
    public static void setPrefs(Preferences p){ prefs = p;}
    public static void setMap(GoogleMap m){ map = m;}
    public static void setContext(Context c){context = c;}


    /**
     * With save true the zone counts as already stored and accepted, so its current state becomes
     * the rollback snapshot.
     */
    public SafeZone(String name, LatLng latLng, int radius, boolean enabled, int icon, boolean save){
        this.name = name;
        this.latLng = latLng;
        this.radius = radius;
        this.enabled = enabled;
        this.icon = icon;
        this.saved = save;
        this.synced = save;
        if(save)
            this.lastSyncedState = toJString();
        setCircle();
    }

    /**
     * Takes the icon remembered under "szIconOf"+name, which sync() writes, defaulting to a red
     * home; prefs must already be set.
     */
    public SafeZone(String name, LatLng latLng, int radius, boolean enabled, boolean save){
        this.name = name;
        this.latLng = latLng;
        this.radius = radius;
        this.enabled = enabled;
        this.icon = prefs.getInt("szIconOf"+name, ICON_HOME_RED);
        this.saved = save;
        this.synced = save;
        if(save)
            this.lastSyncedState = toJString();
        setCircle();
    }

    /**
     * Defaults to a 100 m enabled red home zone and records no snapshot even when save is true, so
     * a first failed push destroys it.
     */
    public SafeZone(String name, LatLng latLng, boolean save){
        this.name = name;
        this.latLng = latLng;
        this.radius = 100;
        this.enabled = true;
        this.imageViewIcon = null;
        this.icon = ICON_HOME_RED;
        this.saved = save;
        this.synced = save;
        setCircle();
    }

    /**
     * Draws no circle and starts unsynced; getOldName() uses it as a throwaway parse target.
     */
    public SafeZone(){
        super();
        this.synced = false;
    }

    /**
     * Units digit is the shape: for 23, 23 % 10 gives 3.
     */
    public int getIconShape(){return this.icon % 10;}
    /**
     * Keeps the tens digit and swaps the units: 23 with shape 4 gives 20 + 4 = 24.
     */
    public void setIconShape(int newIcon){
        this.setIcon(this.icon / 10 * 10 + newIcon);
        this.synced = false;
    }

    /**
     * Integer division drops the shape: 23 / 10 * 10 gives 20.
     */
    public int getIconColor(){return this.icon / 10 * 10;}
    public void setIconColor(int color){
        this.setIcon(color + this.icon %10);
        this.synced = false;
    }

    /**
     * Expects a colour code such as ICON_BLUE and a shape from 1 to 5, so the sum is a full icon
     * code.
     */
    public void setIcon(int color, int icon) {
        this.setIcon(color + icon);
        this.synced = false;
    }

    /**
     * Only the shape matters here; the drawable is tinted elsewhere.
     */
    public int getIconRId(){
        switch (this.icon) {
            case ICON_HOUSE_RED: return R.drawable.house_small;
            case ICON_SCHOOL_RED: return R.drawable.school_small;
            case ICON_OFFICE_RED: return R.drawable.office_small;
            case ICON_WAREHOUSE_RED: return R.drawable.warehouse_small;

            case ICON_HOUSE_BLUE: return R.drawable.house_small;
            case ICON_SCHOOL_BLUE: return R.drawable.school_small;
            case ICON_OFFICE_BLUE: return R.drawable.office_small;
            case ICON_WAREHOUSE_BLUE: return R.drawable.warehouse_small;

            case ICON_HOUSE_GREEN: return R.drawable.house_small;
            case ICON_SCHOOL_GREEN: return R.drawable.school_small;
            case ICON_OFFICE_GREEN: return R.drawable.office_small;
            case ICON_WAREHOUSE_GREEN: return R.drawable.warehouse_small;

            case ICON_HOUSE_ORANGE: return R.drawable.house_small;
            case ICON_SCHOOL_ORANGE: return R.drawable.school_small;
            case ICON_OFFICE_ORANGE: return R.drawable.office_small;
            case ICON_WAREHOUSE_ORANGE: return R.drawable.warehouse_small;

            case ICON_HOUSE_VIOLET: return R.drawable.house_small;
            case ICON_SCHOOL_VIOLET: return R.drawable.school_small;
            case ICON_OFFICE_VIOLET: return R.drawable.office_small;
            case ICON_WAREHOUSE_VIOLET: return R.drawable.warehouse_small;
        }
        // Home codes and any unlisted code, including bare shape codes 1 to 5, land here.
        return R.drawable.home_small;
    }

    /**
     * A disabled zone, or a code without a colour, gets the gray background whatever its icon.
     */
    public int getIconRIdBackground(){
        if(!this.enabled)
            return R.drawable.round_shape_gray_close_bkg;
        switch (this.icon) {
            case ICON_HOME_RED :
            case ICON_HOUSE_RED:
            case ICON_SCHOOL_RED:
            case ICON_OFFICE_RED:
            case ICON_WAREHOUSE_RED: return R.drawable.round_shape_sz_red_big;

            case ICON_HOME_BLUE:
            case ICON_HOUSE_BLUE :
            case ICON_SCHOOL_BLUE :
            case ICON_OFFICE_BLUE :
            case ICON_WAREHOUSE_BLUE : return R.drawable.round_shape_sz_blue_big;

            case ICON_HOME_GREEN:
            case ICON_HOUSE_GREEN :
            case ICON_SCHOOL_GREEN :
            case ICON_OFFICE_GREEN :
            case ICON_WAREHOUSE_GREEN : return R.drawable.round_shape_sz_green_big;

            case ICON_HOME_ORANGE:
            case ICON_HOUSE_ORANGE :
            case ICON_SCHOOL_ORANGE :
            case ICON_OFFICE_ORANGE :
            case ICON_WAREHOUSE_ORANGE : return R.drawable.round_shape_sz_orange_big;

            case ICON_HOME_VIOLET:
            case ICON_HOUSE_VIOLET :
            case ICON_SCHOOL_VIOLET :
            case ICON_OFFICE_VIOLET :
            case ICON_WAREHOUSE_VIOLET:return R.drawable.round_shape_sz_violet_big;
        }
        return R.drawable.round_shape_gray_close_bkg;
    }

    /**
     * Same shape choice as getSmallIconRId(), but the drawable comes back tinted with the zone
     * colour via setTint().
     */
    public Drawable getSmallIconDrawable(){
        switch (this.icon) {
            case ICON_HOME_RED: return this.setTint(R.drawable.home_small);
            case ICON_HOUSE_RED:  return this.setTint(R.drawable.house_small);
            case ICON_SCHOOL_RED :  return this.setTint(R.drawable.school_small);
            case ICON_OFFICE_RED  :  return this.setTint(R.drawable.office_small);
            case ICON_WAREHOUSE_RED : return this.setTint(R.drawable.warehouse_small);

            case ICON_HOME_BLUE: return this.setTint(R.drawable.home_small);
            case ICON_HOUSE_BLUE :  return this.setTint(R.drawable.house_small);
            case ICON_SCHOOL_BLUE :  return this.setTint(R.drawable.school_small);
            case ICON_OFFICE_BLUE  :  return this.setTint(R.drawable.office_small);
            case ICON_WAREHOUSE_BLUE : return this.setTint(R.drawable.warehouse_small);

            case ICON_HOME_GREEN: return this.setTint(R.drawable.home_small);
            case ICON_HOUSE_GREEN :  return this.setTint(R.drawable.house_small);
            case ICON_SCHOOL_GREEN :  return this.setTint(R.drawable.school_small);
            case ICON_OFFICE_GREEN  :  return this.setTint(R.drawable.office_small);
            case ICON_WAREHOUSE_GREEN : return this.setTint(R.drawable.warehouse_small);

            case ICON_HOME_ORANGE: return this.setTint(R.drawable.home_small);
            case ICON_HOUSE_ORANGE :  return this.setTint(R.drawable.house_small);
            case ICON_SCHOOL_ORANGE :  return this.setTint(R.drawable.school_small);
            case ICON_OFFICE_ORANGE  :  return this.setTint(R.drawable.office_small);
            case ICON_WAREHOUSE_ORANGE : return this.setTint(R.drawable.warehouse_small);

            case ICON_HOME_VIOLET: return this.setTint(R.drawable.home_small);
            case ICON_HOUSE_VIOLET :  return this.setTint(R.drawable.house_small);
            case ICON_SCHOOL_VIOLET :  return this.setTint(R.drawable.school_small);
            case ICON_OFFICE_VIOLET  :  return this.setTint(R.drawable.office_small);
            case ICON_WAREHOUSE_VIOLET : return this.setTint(R.drawable.warehouse_small);
        }
        return this.setTint(R.drawable.home_small);
    }

    public int getSmallIconRId(){
        switch (this.icon) {
            case ICON_HOUSE_RED: return R.drawable.house_small;
            case ICON_SCHOOL_RED :  return R.drawable.school_small;
            case ICON_OFFICE_RED  :  return R.drawable.office_small;
            case ICON_WAREHOUSE_RED : return R.drawable.warehouse_small;

            case ICON_HOUSE_BLUE :  return R.drawable.house_small;
            case ICON_SCHOOL_BLUE :  return R.drawable.school_small;
            case ICON_OFFICE_BLUE  :  return R.drawable.office_small;
            case ICON_WAREHOUSE_BLUE : return R.drawable.warehouse_small;

            case ICON_HOUSE_GREEN :  return R.drawable.house_small;
            case ICON_SCHOOL_GREEN :  return R.drawable.school_small;
            case ICON_OFFICE_GREEN  :  return R.drawable.office_small;
            case ICON_WAREHOUSE_GREEN : return R.drawable.warehouse_small;

            case ICON_HOUSE_ORANGE :  return R.drawable.house_small;
            case ICON_SCHOOL_ORANGE :  return R.drawable.school_small;
            case ICON_OFFICE_ORANGE  :  return R.drawable.office_small;
            case ICON_WAREHOUSE_ORANGE : return R.drawable.warehouse_small;

            case ICON_HOUSE_VIOLET :  return R.drawable.house_small;
            case ICON_SCHOOL_VIOLET :  return R.drawable.school_small;
            case ICON_OFFICE_VIOLET  :  return R.drawable.office_small;
            case ICON_WAREHOUSE_VIOLET : return R.drawable.warehouse_small;
        }
        return R.drawable.home_small;
    }

    /**
     * DrawableCompat.wrap lets the tint apply on older platform versions; needs the static
     * context.
     */
    public Drawable setTint(int resId) {
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(resId));
        DrawableCompat.setTint(drawable, this.getColor());
        return drawable;
    }

    public Drawable setWhiteTint(int resId) {
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(resId));
        DrawableCompat.setTint(drawable, Color.WHITE);
        return drawable;
    }

    /**
     * With id true returns the colour resource id, otherwise the resolved ARGB value; codes
     * without a listed colour fall back to dark_red.
     */
    private int _getColor(boolean id){
        int r = R.color.dark_red;
        switch (this.icon) {
            case ICON_HOME_RED :
            case ICON_HOUSE_RED :
            case ICON_SCHOOL_RED :
            case ICON_OFFICE_RED :
            case ICON_WAREHOUSE_RED:r = R.color.sz_red; break;

            case ICON_HOME_BLUE :
            case ICON_HOUSE_BLUE :
            case ICON_SCHOOL_BLUE :
            case ICON_OFFICE_BLUE :
            case ICON_WAREHOUSE_BLUE:r = R.color.sz_blue; break;

            case ICON_HOME_GREEN :
            case ICON_HOUSE_GREEN :
            case ICON_SCHOOL_GREEN :
            case ICON_OFFICE_GREEN :
            case ICON_WAREHOUSE_GREEN: r = R.color.sz_green; break;

            case ICON_HOME_ORANGE :
            case ICON_HOUSE_ORANGE :
            case ICON_SCHOOL_ORANGE :
            case ICON_OFFICE_ORANGE :
            case ICON_WAREHOUSE_ORANGE: r = R.color.sz_orange; break;

            case ICON_HOME_VIOLET :
            case ICON_HOUSE_VIOLET :
            case ICON_SCHOOL_VIOLET :
            case ICON_OFFICE_VIOLET :
            case ICON_WAREHOUSE_VIOLET: r = R.color.sz_violet; break;
        }
        return id ? r : context.getResources().getColor(r);
    }

    public int getColor(){return _getColor(false);}
    public int getColorID(){return _getColor(true);}

    /**
     * Maps a colour resource id back to its tens code, so R.color.sz_green turns 23 into 33; an
     * unknown id leaves the icon unchanged but still marks the zone unsynced.
     */
    public void setColor(int id){
        switch(id) {
            case R.color.sz_red: this.setIconColor(ICON_RED); break;
            case R.color.sz_blue: this.setIconColor(ICON_BLUE); break;
            case R.color.sz_green: this.setIconColor(ICON_GREEN); break;
            case R.color.sz_orange: this.setIconColor(ICON_ORANGE); break;
            case R.color.sz_violet: this.setIconColor(ICON_VIOLET); break;
        }
        this.synced = false;
    }

    /**
     * Shows a white shape on a coloured or gray round background in the bound image view.
     */
    public void drawIcon(){
        if(this.destroyed)
            return;
        if(this.imageViewIcon == null)
            return;
        // A zone that is neither saved nor synced has no stored state yet, so its icon is left as
        // is.
        if(!this.synced && !this.saved)
            return;
        this.imageViewIcon.setImageDrawable(this.setWhiteTint(this.getIconRId()));
        this.imageViewIcon.setBackgroundResource(this.getIconRIdBackground());
        this.imageViewIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a new circle each call without removing any earlier one, so callers such as
     * fromJString() remove the old circle first; stroke colour 0 leaves no outline.
     */
    public void setCircle(){
        if(map != null){
            circle = map.addCircle(
                    new CircleOptions()
                            .center(this.latLng)
                            .radius(this.radius)
                            .strokeColor(0)
                            .fillColor((enabled ? ENABLED_TRANSPARENCY : DISABLED_TRANSPARENCY) + this.getColor())
            );
        }
    }

    /**
     * Errors from removing the circle are printed and ignored so the zone is still marked
     * destroyed.
     */
    public void destroy(){
        if(circle != null){
            try{circle.remove();}
            catch (Exception e) { e.printStackTrace();}
            circle=null;
        }
        destroyed = true;
    }

    public boolean isDestroyed(){return this.destroyed;}

    /**
     * Also runs when the garbage collector reclaims the zone, so its circle is removed from the
     * map.
     */
    protected void finalize() {
        destroy();
    }

    /**
     * Fill 0 is fully transparent, so the circle stays on the map and showCircle() can restore it.
     */
    public void hideCircle(){
        if(circle != null)
            circle.setFillColor(0);
    }

    public void showCircle(){
        if(circle != null)
            circle.setFillColor((enabled ? ENABLED_TRANSPARENCY : DISABLED_TRANSPARENCY) + this.getColor());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.synced = false;
    }

    /**
     * Parses the snapshot into a circle-less temporary zone to read the name last accepted by the
     * server, which differs from name after a local rename.
     */
    public String getOldName(){
        if(this.lastSyncedState != null){
            SafeZone sz = new SafeZone();
            sz.fromJString(this.lastSyncedState, true, false);
            return sz.name;
        }
        return this.name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * Moves the map circle at once while the server copy waits for sync().
     */
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
        if(circle != null)
            circle.setCenter(latLng);
        this.synced = false;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        if(circle != null)
            circle.setRadius(radius);
        this.synced = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Asks the server first; the local flag and circle fill change only on success, and the
     * caller's callback runs before that change. The flag is not part of the JSON, so synced is
     * left alone.
     */
    public void setEnabled(boolean enabled, TrackerApi.ApiResult r) {
        TrackerApi tapi = new TrackerApi(prefs);
        tapi.enableSafeZone(this.name, enabled, new TrackerApi.ApiResult() {
            @Override
            public void onError(String error) {
                if(r != null)
                    r.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if(r != null)
                    r.onSuccess(response);
                SafeZone.this.enabled = enabled;
                if(circle != null)
                    new Handler(Looper.getMainLooper()).post(new Runnable(){
                    public void run(){circle.setFillColor((enabled ? ENABLED_TRANSPARENCY : DISABLED_TRANSPARENCY) + getColor());}
                    });
            }
        });
    }

    /**
     * Uses the local flag, which is not updated until the server replies.
     */
    public void toggleEnabled(TrackerApi.ApiResult result) {
        setEnabled(!this.enabled, result);
    }

    public ImageView getImageViewIcon() {
        return imageViewIcon;
    }

    public void setImageViewIcon(ImageView imageViewIcon) {
        this.imageViewIcon = imageViewIcon;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * Refreshes the fill so a colour change shows on the map at once.
     */
    public void setIcon(int icon) {
        this.icon = icon;
        if(circle != null)
            circle.setFillColor((enabled ? ENABLED_TRANSPARENCY : DISABLED_TRANSPARENCY) + this.getColor());
        this.synced = false;
    }

    /**
     * Reads name, lat, lon, r and iconId but not the enabled flag. On a JSONException it returns
     * false, and fields set before the bad key keep their new values.
     */
    public boolean fromJString(String zoneStr, boolean synced, boolean circle){
        try{
            JSONObject o = new JSONObject(zoneStr);
            this.name = o.getString("name");
            this.latLng = new LatLng(o.getDouble("lat"), o.getDouble("lon"));
            this.radius = o.getInt("r");
            this.icon = o.getInt("iconId");
            // Rollback passes true because the snapshot already matches the server.
            this.synced = synced;
            if(circle) {
                // The circle on the map still shows the rejected values, so it is replaced.
                if(this.circle != null)
                    this.circle.remove();
                setCircle();
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the same five keys fromJString() reads; returns null if JSON building fails.
     */
    public String toJString(){
        JSONObject o = new JSONObject();
        try {
            o.put("name", this.name);
            o.put("lat", this.latLng.latitude);
            o.put("lon", this.latLng.longitude);
            o.put("r", this.radius);
            o.put("iconId", this.icon);
            return o.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setSaved(boolean saved) { this.saved = saved;}
    public boolean isSynced() { return this.synced; }

    /**
     * Pushes local edits for saved, unsynced zones only; other calls return at once.
     */
    public void sync(){
        if(!this.saved) return;
        if(this.synced) return;
        MyLog.Companion.inf("SafeZone", "Syncing " + this.name);
        // Set before the request so repeated calls do not send it again while it is pending.
        this.synced = true;
        // Remembers the icon for the constructor that reads it by name.
        prefs.putInt("szIconOf"+name, icon);
        (new TrackerApi(true)).setSafeZone(this, new TrackerApi.ApiResult() {
            @Override
            public void onError(String error) {
                // Cleared so a later sync() can retry once the zone is restored.
                synced = false;
                new HandToast(context, R.string.cannot_save_zone, HandToast.ERROR);
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        if(lastSyncedState == null)
                            destroy();
                        else
                            fromJString(lastSyncedState, true, true);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                synced = true;
                // This snapshot becomes the rollback point and the source of getOldName().
                lastSyncedState = toJString();
            }
        });
    }
}
