// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.android.maps.inputhandling.MapMover;
import org.mapsforge.android.maps.mapgenerator.JobQueue;
import org.mapsforge.android.maps.mapgenerator.TileCache;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayController;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MapView extends ViewGroup {
	private static final int TILE_SIZE = 256;
	private static final double EARTH_CIRCUMFERENCE = 40075016.686;

	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapViewPosition mapViewPosition = new MapViewPosition();
	private final MapZoomControls mapZoomControls = new MapZoomControls();
	private final OverlayController overlayController = new OverlayController(this);
	private final JobQueue jobQueue = new JobQueue();
	private final MapMover mapMover = new MapMover();
	private final FpsCounter fpsCounter = new FpsCounter();
	/**
	 * The capacity and persistence settings are ignored in this stub, unlike mapsforge, whose
	 * file-system tile cache applies them.
	 */
	private final TileCache fileSystemTileCache = new TileCache() {
		@Override
		public void setCapacity(int capacity) {
		}

		@Override
		public void setPersistent(boolean persistent) {
		}
	};
	private File mapFile;
	private InternalRenderTheme renderTheme;
	private float textScale = 1;

	private final Projection projection = new Projection() {
		@Override
		public Point toPoint(GeoPoint in, Point out, byte zoomLevel) {
			if (out == null) {
				out = new Point();
			}
			double mapSize = (double) TILE_SIZE * (1L << zoomLevel);
			double sinLat = Math.sin(Math.toRadians(in.latitude));
			out.x = (int) Math.round((in.longitude + 180) / 360 * mapSize);
			out.y = (int) Math.round((0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * mapSize);
			return out;
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			byte zoomLevel = mapViewPosition.getZoomLevel();
			Point center = toPoint(mapViewPosition.getCenter(), null, zoomLevel);
			out = toPoint(in, out, zoomLevel);
			out.x += getWidth() / 2 - center.x;
			out.y += getHeight() / 2 - center.y;
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			byte zoomLevel = mapViewPosition.getZoomLevel();
			double mapSize = (double) TILE_SIZE * (1L << zoomLevel);
			Point center = toPoint(mapViewPosition.getCenter(), null, zoomLevel);
			double pixelX = center.x + x - getWidth() / 2;
			double pixelY = center.y + y - getHeight() / 2;
			double longitude = pixelX / mapSize * 360 - 180;
			double latitude = 90 - 360 * Math.atan(Math.exp((pixelY / mapSize - 0.5) * 2 * Math.PI)) / Math.PI;
			return new GeoPoint(latitude, longitude);
		}

		@Override
		public float metersToPixels(float meters, byte zoomLevel) {
			double groundResolution = Math.cos(Math.toRadians(mapViewPosition.getCenter().latitude))
					* EARTH_CIRCUMFERENCE / ((double) TILE_SIZE * (1L << zoomLevel));
			return (float) (meters / groundResolution);
		}
	};

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public OverlayController getOverlayController() {
		return overlayController;
	}

	public JobQueue getJobQueue() {
		return jobQueue;
	}

	public Projection getProjection() {
		return projection;
	}

	public MapViewPosition getMapViewPosition() {
		return mapViewPosition;
	}

	public TileCache getFileSystemTileCache() {
		return fileSystemTileCache;
	}

	public MapMover getMapMover() {
		return mapMover;
	}

	public FpsCounter getFpsCounter() {
		return fpsCounter;
	}

	public MapZoomControls getMapZoomControls() {
		return mapZoomControls;
	}

	/** Succeeds for an existing, readable file, which becomes the map file. */
	public FileOpenResult setMapFile(File mapFile) {
		// This stub only checks that the file exists and is readable, so any readable file
		// succeeds. Mapsforge opens the file and checks its map header.
		if (mapFile == null || !mapFile.isFile() || !mapFile.canRead()) {
			return new FileOpenResult(false);
		}
		this.mapFile = mapFile;
		return new FileOpenResult(true);
	}

	public File getMapFile() {
		return mapFile;
	}

	public void setRenderTheme(InternalRenderTheme renderTheme) {
		this.renderTheme = renderTheme;
	}

	public void setTextScale(float textScale) {
		this.textScale = textScale;
	}

	/**
	 * The flag is ignored in this stub, unlike mapsforge, which shows or hides its zoom controls.
	 */
	public void setBuiltInZoomControls(boolean showZoomControls) {
	}

	public void redraw() {
		postInvalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}
}
