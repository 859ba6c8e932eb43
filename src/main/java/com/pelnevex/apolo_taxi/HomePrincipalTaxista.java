/*
 * Hosts the driver's map screen: the taxi marker follows the fused location, FragmentMapaTaxista
 * sits over the map, and the menu switches availability or signs out. The order is onCreate (start
 * FirebaseServicioTaxista, ask for the map), then onMapReady (install the fragment, connect the
 * client, restore any trip), then onConnected (place the marker and follow updates), so the map
 * exists before the marker is drawn. Static fields hold the current instance, the fragment, the
 * trip id, whether the screen is paused, the taxi marker and the photo url, for the service and
 * tasks to use. Chat hosting, trip lookup, sign-out and the update dialog reuse the passenger
 * home's static helpers.
 */
package com.pelnevex.apolo_taxi;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import control.CargarImagen;
import servicio.FirebaseServicioTaxista;

/**
 * Driver home: the map with the taxi's marker following the location, the driver's map fragment
 * over it, and the side menu (available, unavailable, exit). It starts FirebaseServicioTaxista and
 * keeps the state the fragment, the service and the fare task read through its static members.
 */
public class HomePrincipalTaxista extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Set in onCreate and cleared in onDestroy only by that same instance.
     */
    private static HomePrincipalTaxista homePrincipal;
    private static FragmentMapaTaxista fragmentMapaTaxista;
    private static String idSolicitud;
    /**
     * True between onPause and onResume; read through isMinimizada.
     */
    private static boolean minimizada;
    /**
     * The taxi's marker, which is also where getLatLngActual gets its position.
     */
    private static Marker getMoTaxista;
    /**
     * Static, so a home created after setFotoEspecial was called still loads the photo in
     * onCreate.
     */
    private static String fotoEspecial;

    private GoogleMap mMap;
    private DrawerLayout navDrawerLayout;
    private GoogleApiClient mGoogleApiClient;
    private FirebaseUser firebaseUser;
    /**
     * Last fix received, exposed through getMLastLocation.
     */
    private Location mLastLocation;
    private MarkerOptions moTaxista;
    private ImageView imgFotoEspecial;
    private Dialog dialogVersion;
    private FragmentChat fragmentChat;
    private String chatSolicitud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_principal_taxista);
        homePrincipal = this;

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        imgFotoEspecial = (ImageView) findViewById(R.id.imgFotoEspecial);
        if (fotoEspecial != null) {
            // Loads a photo url that arrived before this instance existed.
            new CargarImagen(imgFotoEspecial).execute(fotoEspecial);
        }

        findViewById(R.id.menuDisponible).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarEstado(1);
            }
        });
        findViewById(R.id.menuNoDisponible).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarEstado(0);
            }
        });
        findViewById(R.id.menuSalir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salir();
            }
        });

        // Only location is added; connect is called in onMapReady, not here, because moverTaxista
        // uses mMap.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        seguirUbicacion();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .build();

        startService(new Intent(this, FirebaseServicioTaxista.class));

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        mostrarChat(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mostrarChat(intent);
    }

    /**
     * The chat that Android brings back (a turn of the phone) gets its home, as a new one does.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FragmentChat) {
            // Bound to the trip id current at attach time, as in the passenger home.
            fragmentChat = HomePrincipalCliente.entregarChat(this, (FragmentChat) fragment, idSolicitud);
            chatSolicitud = idSolicitud;
        }
    }

    /**
     * FragmentChat's notification opens the home with the extra "mensaje" = 1: the chat of the
     * trip is shown, and stays hosted (hidden) after the back key.
     */
    private void mostrarChat(Intent intent) {
        if (intent.getIntExtra("mensaje", 0) == 1) {
            fragmentChat = HomePrincipalCliente.chatDeLaSolicitud(this, fragmentChat, chatSolicitud, idSolicitud);
            chatSolicitud = idSolicitud;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        fragmentMapaTaxista = new FragmentMapaTaxista();
        // The home is set before the commit, and onAttachFragment here only handles the chat.
        fragmentMapaTaxista.setHomePrincipalTaxista(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragmentMapaTaxista).commitNow();
        // Connecting only now ensures mMap is set when onConnected starts moving the marker.
        mGoogleApiClient.connect();
        restaurarSolicitud();
    }

    /**
     * A trip in progress is restored by the service.
     */
    private void restaurarSolicitud() {
        HomePrincipalCliente.solicitudActiva(this, firebaseUser, new HomePrincipalCliente.SolicitudActiva() {
            @Override
            public void restaurar(String idSolicitud) {
                FirebaseServicioTaxista.restaurarSolicitud(idSolicitud);
            }
        });
    }

    /**
     * The taxi's marker is placed at the first fix and follows every later one.
     */
    private void seguirUbicacion() {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                // A cached fix places the marker without waiting for the first update.
                moverTaxista(location);
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10000),
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            moverTaxista(location);
                        }
                    });
        } catch (SecurityException e) {
        }
    }

    private void moverTaxista(Location location) {
        mLastLocation = location;
        LatLng punto = new LatLng(location.getLatitude(), location.getLongitude());
        // On the first fix the marker is created and the camera jumps to zoom 15; later fixes only
        // move the marker and leave the camera where the driver put it.
        if (getMoTaxista == null) {
            moTaxista = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista));
            getMoTaxista = mMap.addMarker(moTaxista.position(punto));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(punto, 15));
        } else {
            getMoTaxista.setPosition(punto);
        }
    }

    private void cambiarEstado(int estado) {
        navDrawerLayout.closeDrawers();
        // The drawer is closed, then both the fragment and the service are told the new state.
        fragmentMapaTaxista.setEstadoTaxista(estado);
        FirebaseServicioTaxista.estadoBoton(estado);
    }

    /**
     * Reports the taxi offline, signs out, forgets the login type and goes back to the driver's
     * sign-in.
     */
    private void salir() {
        // Reported before cerrarSesion stops the service.
        FirebaseServicioTaxista.cerrarApp();
        HomePrincipalCliente.cerrarSesion(this, FirebaseServicioTaxista.class, LoginActivityTaxista.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        minimizada = false;
    }

    @Override
    protected void onPause() {
        minimizada = true;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Each step consumes the press, in this order: a visible chat, then the open drawer, then
        // the map fragment.
        if (HomePrincipalCliente.ocultarChat(this, fragmentChat)) {
            return;
        }
        if (navDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            navDrawerLayout.closeDrawers();
        } else if (fragmentMapaTaxista == null || fragmentMapaTaxista.pressBack()) {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (homePrincipal == this) {
            homePrincipal = null;
            // The marker is dropped, so the next home creates its own marker on its own map.
            getMoTaxista = null;
        }
        super.onDestroy();
    }

    public static HomePrincipalTaxista getHomePrincipal() {
        return homePrincipal;
    }

    public static FragmentMapaTaxista getFragmentMapaTaxista() {
        return fragmentMapaTaxista;
    }

    public static String getIdSolicitud() {
        return idSolicitud;
    }

    public static void setIdSolicitud(String id) {
        idSolicitud = id;
    }

    public static boolean isMinimizada() {
        return minimizada;
    }

    public static Marker getGetMoTaxista() {
        return getMoTaxista;
    }

    public static LatLng getLatLngActual() {
        // The marker's position, not the raw location; null before the first fix.
        return getMoTaxista == null ? null : getMoTaxista.getPosition();
    }

    public static void eliminarNotificaciones() {
        if (homePrincipal != null) {
            ((NotificationManager) homePrincipal.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    /**
     * Closes what was notified of the request: it was taken, withdrawn or cancelled.
     */
    public static void cerrarVentaNotificacion(String key) {
        // Cancels all of the app's notifications, whatever the key.
        eliminarNotificaciones();
    }

    /**
     * The driver's photo from the profile, shown in the menu.
     */
    public static void setFotoEspecial(final String url) {
        // Stored first so that later homes see it; the load is posted to the UI thread because
        // callers may be on another thread.
        fotoEspecial = url;
        if (homePrincipal != null) {
            homePrincipal.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new CargarImagen(homePrincipal.imgFotoEspecial).execute(url);
                }
            });
        }
    }

    public static void resetear() {
        // Does nothing before onMapReady has created the fragment.
        if (fragmentMapaTaxista != null) {
            fragmentMapaTaxista.resetear();
        }
    }

    public static void nuevaVersion(final String actual, final String nueva) {
        if (homePrincipal == null) {
            return;
        }
        homePrincipal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One dialog per home, as in the passenger home.
                if (homePrincipal.dialogVersion == null) {
                    homePrincipal.dialogVersion = HomePrincipalCliente.dialogoNuevaVersion(homePrincipal, actual, nueva);
                }
            }
        });
    }

    public FirebaseUser getFirebaseUser() {
        return firebaseUser;
    }

    public GoogleMap getmMap() {
        return mMap;
    }

    public Location getMLastLocation() {
        return mLastLocation;
    }

    public void setMoTaxista(MarkerOptions moTaxista) {
        this.moTaxista = moTaxista;
    }

    public void setGetMoTaxista(Marker marker) {
        getMoTaxista = marker;
    }

    public DrawerLayout getNavDrawerLayout() {
        return navDrawerLayout;
    }

    public void desplegarMenu() {
        navDrawerLayout.openDrawer(GravityCompat.START);
    }

    public void desabilitarMapa() {
        // Needs onMapReady to have run, since mMap is null before that.
        mMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Back to the idle map: gestures on and the camera on the taxi.
     */
    public void habilitarMap() {
        mMap.getUiSettings().setAllGesturesEnabled(true);
        if (getMoTaxista != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getMoTaxista.getPosition(), 15));
        }
    }

    public void movilidadDelmapa() {
        // Turns gestures back on like habilitarMap, but leaves the camera where it is.
        mMap.getUiSettings().setAllGesturesEnabled(true);
    }
}
