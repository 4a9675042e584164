// Stand-in for the Maps SDK's GoogleMap: a plain map that keeps markers, camera and type; its view turns taps into positions.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    // Pixels on the view map to degrees at 1e-5 degree per pixel from the view's centre (the camera target), north up, at any zoom or bearing.
    private static final double GRADOS_POR_PIXEL = 0.00001;
    private static final float RADIO_MARCADOR = 10;

    private final List<Marker> marcadores = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int tipo = MAP_TYPE_NORMAL;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private View vista;

    GoogleMap() {
    }

    public void setMapType(int tipo) {
        this.tipo = tipo;
        redibujar();
    }

    public int getMapType() {
        return tipo;
    }

    /**
     * Does nothing here, unlike the Maps SDK, which shows the device's location layer and needs
     * location permission.
     */
    public void setMyLocationEnabled(boolean activo) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate cu) {
        // Tilt is always reset to 0, even from newCameraPosition, unlike the Maps SDK, which keeps
        // the given tilt.
        camara = new CameraPosition(cu.objetivo, cu.zoom != null ? cu.zoom : camara.zoom, 0, cu.orientacion != null ? cu.orientacion : camara.bearing);
        redibujar();
    }

    /**
     * Jumps at once, unlike the Maps SDK, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate cu) {
        moveCamera(cu);
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(opciones, marcadores);
        marcadores.add(marcador);
        redibujar();
        return marcador;
    }

    public void clear() {
        marcadores.clear();
        redibujar();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The listener is dropped, so no drag events ever arrive, unlike the Maps SDK for draggable
     * markers.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, vista.getWidth()), Math.max(1, vista.getHeight()), Bitmap.Config.ARGB_8888);
                vista.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private void redibujar() {
        if (vista != null) vista.invalidate();
    }

    View crearVista(Context contexto) {
        vista = new Vista(contexto);
        return vista;
    }

    private float x(LatLng latLng) {
        return vista.getWidth() / 2f + (float) ((latLng.longitude - camara.target.longitude) / GRADOS_POR_PIXEL);
    }

    private float y(LatLng latLng) {
        return vista.getHeight() / 2f - (float) ((latLng.latitude - camara.target.latitude) / GRADOS_POR_PIXEL);
    }

    private void tocar(float x, float y) {
        for (Marker marcador : new ArrayList<>(marcadores)) {
            if (Math.hypot(x(marcador.getPosition()) - x, y(marcador.getPosition()) - y) <= RADIO_MARCADOR) {
                // The result is ignored, unlike the Maps SDK, where false also centres the camera
                // on the marker and shows its info window.
                if (onMarkerClickListener != null) onMarkerClickListener.onMarkerClick(marcador);
                return;
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(new LatLng(camara.target.latitude - (y - vista.getHeight() / 2f) * GRADOS_POR_PIXEL,
                    camara.target.longitude + (x - vista.getWidth() / 2f) * GRADOS_POR_PIXEL));
        }
    }

    private class Vista extends View {

        private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);

        Vista(Context contexto) {
            super(contexto);
            pintura.setColor(Color.RED);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(tipo == MAP_TYPE_HYBRID ? Color.rgb(60, 90, 50) : Color.rgb(230, 225, 210));
            for (Marker marcador : marcadores) {
                canvas.drawCircle(x(marcador.getPosition()), y(marcador.getPosition()), RADIO_MARCADOR, pintura);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent evento) {
            if (evento.getAction() == MotionEvent.ACTION_UP) tocar(evento.getX(), evento.getY());
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            tocar(getWidth() / 2f, getHeight() / 2f);
            return true;
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
