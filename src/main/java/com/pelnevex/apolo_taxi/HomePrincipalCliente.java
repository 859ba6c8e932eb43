/*
 * Hosts the passenger's map screen and acts as a hub: static fields hold the current instance, the
 * map fragment, the request id, distance, time, last location and taxi markers, so the service and
 * tasks reach them without a reference. onCreate builds a GoogleApiClient with location and
 * Places, starts FirebaseServicioClte and asks for the map. onConnected seeds the location and
 * subscribes to updates; onMapReady installs FragmentMapaCliente, resets the taxi feed and
 * restores an active request from the database. The driver's home reuses the static helpers for
 * chat hosting, active-request lookup, sign-out and the update dialog. Marker changes coming
 * through static methods are posted with runOnUiThread.
 */
package com.pelnevex.apolo_taxi;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import modelo.DataBaseLocal;
import modelo.PosicionActual;
import servicio.FirebaseServicioClte;
import servidor.AsyncTaskGeolocalizacion;

/**
 * Passenger home: the map, the passenger's map fragment over it, and the side menu (fare
 * calculator, sign out). It starts FirebaseServicioClte and keeps the state the fragment, the
 * service and the route tasks read through its static members.
 */
public class HomePrincipalCliente extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Set in onCreate and cleared in onDestroy only by that same instance, so destroying an older
     * home does not wipe a newer one; static callers check it for null.
     */
    private static HomePrincipalCliente homePrincipal;
    private static FragmentMapaCliente fragmentMapaCliente;
    private static String idSolicitud;
    private static double km;
    private static String tiempo;
    private static LatLng latLngActual;
    /**
     * Markers of nearby taxis keyed by driver key; limpiarTaxistasCerca removes them from the map
     * and empties the map, while limpiarMapa and onDestroy only drop the entries.
     */
    private static Map<String, Marker> taxistasCerca = new HashMap<>();
    /**
     * Marker of the driver who took the request; created on the first position and moved on later
     * ones.
     */
    private static Marker markerTaxista;

    private GoogleMap mMap;
    private DrawerLayout navDrawerLayout;
    private GoogleApiClient mGoogleApiClient;
    private FirebaseUser firebaseUser;
    private String androidID;
    private String txtSectorTemp;
    private FragmentTarifario fragmentTarifario;
    private Fragment mapFragmentTarifario;
    private Dialog dialogVersion;
    private FragmentChat fragmentChat;
    /**
     * Request id the hosted chat was made for, compared with idSolicitud to decide whether the
     * chat can be reused.
     */
    private String chatSolicitud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_principal_cliente);
        homePrincipal = this;

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        findViewById(R.id.menuTarifario).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navDrawerLayout.closeDrawers();
                abrirTarifario();
            }
        });
        findViewById(R.id.menuSalir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salir();
            }
        });

        // GEO_DATA_API is added alongside location so that the client handed out by
        // getGoogleApiClient can also answer Places queries.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // The last location and updates need a connected client, so they start
                        // here rather than in onCreate.
                        ubicacionInicial();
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
        mGoogleApiClient.connect();

        // The service is started before the map is ready; onMapReady later calls into it through
        // its static methods.
        startService(new Intent(this, FirebaseServicioClte.class));

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        // Handles a chat notification that launched the home; notifications that arrive while it
        // is running come through onNewIntent.
        mostrarChat(getIntent());
    }

    /**
     * The map, Tarifario and chat fragments get their home when attached: the ones that the home
     * makes and the ones that Android brings back (a turn of the phone, or the app made anew after
     * being killed). The back key also closes a brought-back Tarifario, and hides a brought-back
     * chat.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FragmentMapaCliente) {
            ((FragmentMapaCliente) fragment).setHomePrincipalCliente(this);
        } else if (fragment instanceof FragmentTarifario) {
            fragmentTarifario = (FragmentTarifario) fragment;
            fragmentTarifario.setHomePrincipalCliente(this);
        } else if (fragment instanceof FragmentChat) {
            // The chat is bound to the static idSolicitud current at attach time, and
            // chatSolicitud records that id for later reuse checks.
            fragmentChat = entregarChat(this, (FragmentChat) fragment, idSolicitud);
            chatSolicitud = idSolicitud;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so later reads see this intent rather than the one that
        // launched the home.
        setIntent(intent);
        mostrarChat(intent);
    }

    /**
     * FragmentChat's notification opens the home with the extra "mensaje" = 1: the chat of the
     * request is shown, and stays hosted (hidden) after the back key.
     */
    private void mostrarChat(Intent intent) {
        // The default is 0, so intents without the extra leave the chat alone.
        if (intent.getIntExtra("mensaje", 0) == 1) {
            fragmentChat = chatDeLaSolicitud(this, fragmentChat, chatSolicitud, idSolicitud);
            chatSolicitud = idSolicitud;
        }
    }

    /**
     * Shows the chat of idSolicitud, made anew when it is another request's. The driver's home
     * hosts its chat the same way.
     */
    static FragmentChat chatDeLaSolicitud(FragmentActivity home, FragmentChat chat, String chatSolicitud, String idSolicitud) {
        FragmentTransaction transaccion = home.getSupportFragmentManager().beginTransaction();
        // Reused only for the same non-null request: chatSolicitud "a" with idSolicitud "a" shows
        // the existing chat, while "a" against "b", or a null idSolicitud, builds a new one.
        if (chat != null && idSolicitud != null && idSolicitud.equals(chatSolicitud)) {
            transaccion.show(chat);
        } else {
            if (chat != null) {
                chat.limpiar();
            }
            chat = new FragmentChat();
            // The home hands itself and the request to the chat when it is attached.
            transaccion.replace(R.id.contenedorChat, chat);
        }
        // commitNow applies the transaction synchronously, so the returned chat is already
        // attached when the caller stores it.
        transaccion.commitNow();
        return chat;
    }

    /**
     * Gives the chat its home and the channel of the request.
     */
    static FragmentChat entregarChat(FragmentActivity home, FragmentChat chat, String idSolicitud) {
        chat.setActivity(home);
        // The channel is always "servicios" and the request id is the sub-channel; a null
        // idSolicitud is passed through as it is.
        chat.setCanal("servicios");
        chat.setSubCanal(idSolicitud);
        return chat;
    }

    /**
     * Hides the chat when it is showing, and says whether it was.
     */
    static boolean ocultarChat(FragmentActivity home, FragmentChat chat) {
        if (chat == null || chat.isHidden()) {
            return false;
        }
        // commitNow makes isHidden true at once, so the next back press falls through to the
        // following cases.
        home.getSupportFragmentManager().beginTransaction().hide(chat).commitNow();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Centers on the location if it arrived before the map; otherwise the first location fix
        // does it.
        miUbicacion();
        // The A and B markers are dragged to move the pickup and the destination.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The snippet tells the A and B markers apart; calling equals on the literal also
                // copes with markers that have no snippet.
                if ("puntoA".equals(marker.getSnippet())) {
                    fragmentMapaCliente.setPuntoA(marker.getPosition());
                } else if ("puntoB".equals(marker.getSnippet())) {
                    fragmentMapaCliente.setPuntoB(marker.getPosition());
                }
            }
        });

        // A new fragment replaces any restored one on each map ready; it gets its home in
        // onAttachFragment during commitNow, so it is usable right after.
        fragmentMapaCliente = new FragmentMapaCliente();
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragmentMapaCliente).commitNow();

        // Order: the service's taxi state is reset, then taxi positions are requested, then any
        // active request is looked up.
        FirebaseServicioClte.limpiarTaxistas();
        FirebaseServicioClte.posicionDeTaxistas(1);
        restaurarSolicitud();
    }

    /**
     * A request that a driver already took is restored by the service.
     */
    private void restaurarSolicitud() {
        solicitudActiva(this, firebaseUser, new SolicitudActiva() {
            @Override
            public void restaurar(String idSolicitud) {
                FirebaseServicioClte.restaurarSolicitud(idSolicitud);
            }
        });
    }

    /** What a home does with the id of its active request. */
    interface SolicitudActiva {
        void restaurar(String idSolicitud);
    }

    /**
     * Hands on the id of the user's active request, kept under "actividades/<empresa>/<uid>" and
     * "0" when there is none. The driver's home restores its trip the same way.
     */
    static void solicitudActiva(Activity home, FirebaseUser user, final SolicitudActiva solicitudActiva) {
        // Without a signed-in user there is nothing to restore and no database read.
        if (user == null) {
            return;
        }
        // The company key is the empresa string with ".com" removed; for example "taxi.com"
        // becomes "taxi".
        FirebaseDatabase.getInstance().getReference("actividades")
                .child(home.getResources().getString(R.string.empresa).replace(".com", ""))
                .child(user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Object id = dataSnapshot.child("idSolicitud").getValue();
                        // A missing id and "0" both mean no active request; any other value is
                        // handed on as its string form.
                        if (id != null && !"0".equals(id)) {
                            solicitudActiva.restaurar(id.toString());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    private void ubicacionInicial() {
        try {
            // getLastLocation can be null, for example with no cached fix; the first update then
            // centers the camera.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
                miUbicacion();
            }
            // High accuracy, every 10 seconds; a missing location permission lands in the empty
            // catch, so neither a first fix nor updates arrive.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10000),
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Only the first fix moves the camera; later fixes just update
                            // latLngActual, so the user can pan freely.
                            boolean primera = latLngActual == null;
                            latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
                            if (primera) {
                                miUbicacion();
                            }
                        }
                    });
        } catch (SecurityException e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Each step consumes the press, in this order: a visible chat, then Tarifario, then the
        // open drawer, then the map fragment.
        if (ocultarChat(this, fragmentChat)) {
            return;
        }
        if (fragmentTarifario != null) {
            getSupportFragmentManager().beginTransaction().remove(fragmentTarifario).commit();
            fragmentTarifario = null;
        } else if (navDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            navDrawerLayout.closeDrawers();
        } else if (fragmentMapaCliente == null || fragmentMapaCliente.pressBack()) {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Only the current instance resets the shared state; the markers are dropped from the
        // static fields, not removed from the map.
        if (homePrincipal == this) {
            homePrincipal = null;
            taxistasCerca.clear();
            markerTaxista = null;
        }
        super.onDestroy();
    }

    private void abrirTarifario() {
        // The commit is asynchronous, but the field is set at once so that back can remove the
        // fragment.
        fragmentTarifario = new FragmentTarifario();
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedorTarifario, fragmentTarifario).commit();
    }

    /**
     * Signs out, forgets the login type and goes back to the start screen.
     */
    private void salir() {
        cerrarSesion(this, FirebaseServicioClte.class, Inicio.class);
    }

    /**
     * Stops the home's service, signs out, forgets the login type and opens the sign-in screen.
     * The driver's home leaves the same way.
     */
    static void cerrarSesion(Activity home, Class<?> servicio, Class<?> pantalla) {
        // The service is stopped first; failures to open, delete from or close the local database
        // are swallowed, so signing out still reaches the new screen.
        home.stopService(new Intent(home, servicio));
        FirebaseAuth.getInstance().signOut();
        DataBaseLocal db = new DataBaseLocal(home);
        try {
            db.abrir();
            db.eliminarTipo();
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }
        Intent intentActivity = new Intent(home, pantalla);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target screen in the task
        // and drops the activities above it, after which this home finishes.
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        home.startActivity(intentActivity);
        home.finish();
    }

    public static HomePrincipalCliente getHomePrincipal() {
        return homePrincipal;
    }

    public static FragmentMapaCliente getFragmentMapaCliente() {
        return fragmentMapaCliente;
    }

    public static String getIdSolicitud() {
        return idSolicitud;
    }

    public static void setIdSolicitud(String id) {
        idSolicitud = id;
    }

    public static double getKm() {
        return km;
    }

    public static void setKm(double valor) {
        km = valor;
    }

    public static void setTiempo(String valor) {
        tiempo = valor;
    }

    public static LatLng getLatLngActual() {
        return latLngActual;
    }

    public static void eliminarNotificaciones() {
        // Cancels every notification of the app, and does nothing when no home is alive.
        if (homePrincipal != null) {
            ((NotificationManager) homePrincipal.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    /**
     * Shows or moves the marker of a nearby taxi, one marker per driver key.
     */
    public static void taxistasCercas(final String key, final PosicionActual posicion) {
        // Positions that arrive before there is a home or a map are dropped, not queued.
        if (homePrincipal == null || homePrincipal.mMap == null) {
            return;
        }
        homePrincipal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LatLng punto = new LatLng(posicion.getLat(), posicion.getLng());
                Marker marker = taxistasCerca.get(key);
                // The key decides between adding and moving: an unseen key adds a marker titled
                // with the driver's name.
                if (marker == null) {
                    taxistasCerca.put(key, homePrincipal.mMap.addMarker(new MarkerOptions().position(punto)
                            .title(posicion.getNombre())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista))));
                } else {
                    marker.setPosition(punto);
                }
            }
        });
    }

    /**
     * Not posted to the UI thread, so callers must already be on it, because markers may only be
     * touched there.
     */
    public static void limpiarTaxistasCerca() {
        for (Marker marker : taxistasCerca.values()) {
            marker.remove();
        }
        taxistasCerca.clear();
    }

    /**
     * Moves the marker of the driver who took the request.
     */
    public static void setPosicionTaxista(final PosicionActual posicion) {
        if (homePrincipal == null || homePrincipal.mMap == null || posicion == null) {
            return;
        }
        homePrincipal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LatLng punto = new LatLng(posicion.getLat(), posicion.getLng());
                // After limpiarMapa or onDestroy has set the marker to null, the next position
                // creates a new marker.
                if (markerTaxista == null) {
                    markerTaxista = homePrincipal.mMap.addMarker(new MarkerOptions().position(punto)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista)));
                } else {
                    markerTaxista.setPosition(punto);
                }
            }
        });
    }

    /**
     * A newer version is configured: the only way on is the store's page of the app.
     */
    public static void nuevaVersion(final String actual, final String nueva) {
        if (homePrincipal == null) {
            return;
        }
        homePrincipal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                homePrincipal.mostrarNuevaVersion(actual, nueva);
            }
        });
    }

    private void mostrarNuevaVersion(String actual, String nueva) {
        // Shown once per home; later calls keep the existing dialog.
        if (dialogVersion == null) {
            dialogVersion = dialogoNuevaVersion(this, actual, nueva);
        }
    }

    /**
     * A dialog that can't be closed, whose only button opens the store's page of the app. The
     * driver's home shows the same.
     */
    static Dialog dialogoNuevaVersion(final Activity activity, String actual, String nueva) {
        View viewAlerta = activity.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
        ((TextView) viewAlerta.findViewById(R.id.lblMensaje)).setText("Hay una nueva versión (" + nueva
                + "). Su versión es " + actual + ". Actualice para continuar.");
        Button btnAceptar = (Button) viewAlerta.findViewById(R.id.btnAceptar);
        btnAceptar.setText("Actualizar");
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme is tried first; if no app handles it, startActivity
                    // throws and the web page for the same package opens instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (Exception e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });
        Dialog dialog = new Dialog(activity, R.style.alert_solicitud);
        dialog.setContentView(viewAlerta);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the back key and taps outside don't close it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public GoogleMap getMmap() {
        return mMap;
    }

    public DrawerLayout getNavDrawerLayout() {
        return navDrawerLayout;
    }

    public void desplegarMenu() {
        navDrawerLayout.openDrawer(GravityCompat.START);
    }

    public FirebaseUser getFirebaseUser() {
        return firebaseUser;
    }

    public String getAndroidID() {
        return androidID;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public String getTxtSectorTemp() {
        return txtSectorTemp;
    }

    public void setTxtSectorTemp(String txtSectorTemp) {
        this.txtSectorTemp = txtSectorTemp;
    }

    public void habilitarMapa() {
        // Needs onMapReady to have run, since mMap is null before that.
        mMap.getUiSettings().setAllGesturesEnabled(true);
    }

    public void desabilitarMapa() {
        mMap.getUiSettings().setAllGesturesEnabled(false);
    }

    public void limpiarMapa() {
        // clear removes every marker from the map, so the static marker state is reset to match;
        // the next positions create new markers.
        mMap.clear();
        taxistasCerca.clear();
        markerTaxista = null;
    }

    public void miUbicacion() {
        if (mMap != null && latLngActual != null) {
            // Zoom 15, the same level the driver's home uses.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngActual, 15));
        }
    }

    /**
     * Fills the pickup address from the point in the middle of the map.
     */
    public void mostrarDireccionActual() {
        // The camera target is the point at the center of the map.
        mostrarDireccionActualPuntoA(mMap.getCameraPosition().target);
    }

    public void mostrarDireccionActualPuntoA(LatLng latLng) {
        // The found address is written into the fragment's address field, so fragmentMapaCliente
        // must already exist.
        AsyncTaskGeolocalizacion geolocalizacion = new AsyncTaskGeolocalizacion(true);
        geolocalizacion.setHomePrincipalCliente(this);
        geolocalizacion.setLatLng(latLng);
        geolocalizacion.setEditText(fragmentMapaCliente.getTxtDireccion());
        geolocalizacion.execute();
    }

    public void setMapFragmentTarifario(Fragment mapa) {
        mapFragmentTarifario = mapa;
    }
}
