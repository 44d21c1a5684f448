/*
 * Extends osmdroid's my-location overlay with a person icon and a navigation arrow. On each fix,
 * path mode broadcasts "update_location" with the overlay's type and the bearing; otherwise, when
 * rotation is on and follow mode is active, the map is turned so the heading points up.
 * enableMyLocation delegates to the superclass only after setLocationEnabled(true).
 * enableFollowLocation borrows a one-shot FusedLocation lookup when the overlay has no fix yet.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.lib.logger.Logger;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Overlay_MyLocation extends MyLocationNewOverlay {

	private static final String Tag = "RTTViewer_Overlay_MyLocation";

	private boolean is_path = false;
	private boolean is_rotation = false;
	private boolean is_location_enabled = false;
	private MapView mapView;

	private Context context;
	private int type;

	public Overlay_MyLocation(Context context, MapView mapView, GpsMyLocationProvider provider) {
		super(provider, mapView);
		this.context = context;
		this.mapView = mapView;
		// The cast requires the person resource to be a bitmap image; any other drawable type
		// throws ClassCastException.
		Drawable personIcon = mapView.getContext().getResources().getDrawable(R.drawable.person);
		Bitmap personBitmap = ((BitmapDrawable) personIcon).getBitmap();
		Bitmap directionArrowBitmap = getBitmap(R.drawable.ic_navigation_black_48dp);
		setDirectionArrow(personBitmap, directionArrowBitmap);
	}
	
	@Override
	public synchronized void onLocationChanged(Location location, IMyLocationProvider source) {
		super.onLocationChanged(location, source);
		if (is_path) {
			Intent intent = new Intent("update_location");
			intent.putExtra("type",type);
			intent.putExtra("bearing", location.getBearing());
			context.sendBroadcast(intent);
		} else if (is_rotation && isFollowLocationEnabled ()){
			// Example: a bearing of 90 (heading east) gives an orientation of 270, which brings
			// east to the top of the screen.
			float bearing = 360 - location.getBearing();
			mapView.setMapOrientation(bearing);
		}
	}

	/**
	 * Rasterises a drawable, including a vector one, at its intrinsic size into an ARGB_8888
	 * bitmap; returns null when no drawable is resolved.
	 */
	private Bitmap getBitmap(int drawableRes) {
	    Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
	    if (drawable == null)
	        return null;
	    Canvas canvas = new Canvas();
	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
	            drawable.getIntrinsicHeight(),
	            Bitmap.Config.ARGB_8888);
	    canvas.setBitmap(bitmap);
	    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}

	@Override
	public void enableFollowLocation()
	{
		super.enableFollowLocation();
		Location location = this.getLastFix();
		if (location == null) {
			// no fix yet: fetch a one-off location from the fused provider
			FusedLocation fuslocation = new FusedLocation(context);
			fuslocation.addFusedLocationListener(location1 -> {
				// The fix is applied only while my-location is enabled; the map is redrawn and the
				// fused client stopped either way.
				if(isMyLocationEnabled() && location1!=null)
					setLocation(location1);
				if (mMapView != null)
					mMapView.postInvalidate();
				fuslocation.stop();
			});
			fuslocation.start();
		}
	}

	@Override
	public boolean enableMyLocation(){
		boolean mylocation=false;
		// When location has not been enabled through setLocationEnabled, false is returned and the
		// provider is never started.
		if(is_location_enabled)
			mylocation=super.enableMyLocation();
		else
			Logger.d(Tag,"enableMyLocation is disabled",false);
		return mylocation;
	}

	public void SetPath(boolean flag)
	{
		is_path = flag;
	}

	public void SetType(int type)
	{
		this.type = type;
	}

	public int GetType()
	{
		return type;
	}

	public void setRotation(boolean flag)
	{
		is_rotation = flag;
	}

	public void setLocationEnabled(boolean flag){
		is_location_enabled = flag;
	}

}
