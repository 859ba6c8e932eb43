package com.pelnevex.apolo_taxi;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import modelo.DataBaseLocal;
import modelo.Factura;
import modelo.MensajeChat;
import modelo.Taxista;

import servicio.FirebaseServicioClte;

public class FragmentMapaCliente extends Fragment {

    /*LAYOUT*/
    private View viewXmlAlerta;

    /*TEXTVIEW*/
    private AutoCompleteTextView txtDireccionTemp;
    private AutoCompleteTextView txtDireccionTempDestino;
    private TextView lblMensaje;
    private TextView txtTiempoRecorrido;
    private TextView txtKmRecorrido;
    private TextView txtFacturado;
    private TextView txtMonto;
    private TextView txtMontoTotal;
    private TextView txtNombreTaxista;
    private TextView txtParadaRecorrida;
    private TextView txtMontoEstimado;

    public TextView getTxtMontoEstimado() {
        return txtMontoEstimado;
    }

    /*RELATIVELAYOUT*/
    private RelativeLayout lyout_direccion;
    private RelativeLayout lyout_destino;
    private LinearLayout lyoutEspera;

    public LinearLayout getLyoutEspera() {
        return lyoutEspera;
    }

    private LinearLayout lyoutCalificacion;
    private LinearLayout lyoutServicioFinalizado;
    private LinearLayout lyoutTaxistaRecibido;
    private LinearLayout lyoutOpciones;
    private LinearLayout lyoutCancelar;
    private LinearLayout lyoutEstimado;

    /*IMAGEVIEW*/
    private ImageView imgViewPedir;
    private ImageView imgNuevoMensaje;
    private ImageButton btnMasOpciones;
    private ImageButton btnCerrarDireccion;
    private Button btnConfirmar;
    private Button btnCancelar;
    private Button btnAceptar;

    /*Mapa*/

    private MarkerOptions markerOptionsCliente;
    private Marker getMarketCliente;
    /**
     * Static, so the route survives fragment re-creation and is shared by every instance.
     */
    private static PolylineOptions polylineOptions;
    private static Polyline polyline;
    private MarkerOptions markerOptionsPuntoA;
    private Marker getMarketPuntoA;
    private MarkerOptions markerOptionsPuntoB;
    private Marker getMarketPuntoB;
    public Marker getGetMarketPuntoA() {
        return getMarketPuntoA;
    }

    public Marker getGetMarketPuntoB() {
        return getMarketPuntoB;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    private Animation animation;


    /*DIALOG*/
    private Dialog dialogViewXmlAlerta;

    /*BUTTON*/
    private Button btnCancelarAlerta;
    private Button btnAceptarAlerta;

    /*firebase*/
    private DatabaseReference mDatabaseFactura;

    /*factura*/
    private Factura factura;

    /*taxista solicitado*/
    private Taxista taxista;

    /*clave firebase*/
    private String keyFactura;

    private HomePrincipalCliente homePrincipalCliente;
    private static boolean restaurado;

    private String empresa;

    public boolean isRestaurado() {
        return restaurado;
    }

    /**
     * Returns false when the back press was used to close the options panel, and true when the
     * caller may minimize.
     */
    public boolean pressBack() {
        boolean minimizar = true;
        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
            // The button toggles the panel, so it is clicked only while the panel is visible.
            btnMasOpciones.callOnClick();
            minimizar = false;
        }
        return minimizar;
    }

    /*CHAT*/
    private Intent intentChat;
    private MensajeChat mensajeChat;
    private Bundle extras;
    private DatabaseReference mDatabaseChat;
    private ChildEventListener childEventListenerChat;
    private DataBaseLocal dataBaseLocal;

    private static PowerManager.WakeLock screenLock;

    /*NOTIFICACION*/
    private Notification notification;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private Intent activityNotificacion;
    private AssetFileDescriptor afd;
    private CharSequence notiTitulo;
    private CharSequence notiContenido;
    private CharSequence notiTemp;
    private Vibrator vibrador;
    private MediaPlayer mp;

    private void limpiarRestaurado() {
        // Looks up the invoice whose solicitud_key matches the current request, once, with no
        // lasting listener.
        mDatabaseFactura = FirebaseDatabase.getInstance().getReference("factura").child(empresa);
        Query query = mDatabaseFactura.orderByChild("solicitud_key").equalTo(HomePrincipalCliente.getIdSolicitud());
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each match overwrites factura and keyFactura, so with several matches the last
                // one is shown. With none, the totals keep their previous text.
                for (DataSnapshot dato : dataSnapshot.getChildren()) {
                    factura = dato.getValue(Factura.class);
                    keyFactura = dato.getKey();
                    homePrincipalCliente.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // txtMonto and txtMontoTotal both show getMontoTotal().
                            txtKmRecorrido.setText(String.valueOf(factura.getKm()));
                            txtTiempoRecorrido.setText(factura.getDuracion());
                            txtFacturado.setText(String.valueOf(factura.getFacturado()));
                            txtMonto.setText(String.valueOf(factura.getMontoTotal()));
                            txtMontoTotal.setText(String.valueOf(factura.getMontoTotal()));
                            txtParadaRecorrida.setText("" + factura.getParada());
                            lyoutServicioFinalizado.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs before the query answers, so the panel appears with the driver's name first and the
        // totals fill in later. taxista must be non-null here.
        txtNombreTaxista.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
        lyoutServicioFinalizado.setVisibility(View.VISIBLE);
    }

    public void cancelarServicico() {
        // Guards against stacking a second dialog; onDismiss clears the field so the next call
        // builds a fresh one.
        if (dialogViewXmlAlerta == null) {
            viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
            lblMensaje.setText("Deseas continuar con la cancelación? .");
            btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
            btnCancelarAlerta.setText("No");
            btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogViewXmlAlerta.dismiss();
                }
            });
            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
            btnAceptarAlerta.setText("Si");
            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lyout_destino.setVisibility(View.VISIBLE);
                    lyout_direccion.setVisibility(View.INVISIBLE);
                    // Cancels the request first, then resets the push key and local service state
                    // before the UI is put back to its initial layout.
                    FirebaseServicioClte.cancelarSolicitud(8);
                    FirebaseServicioClte.setKeyPush();
                    FirebaseServicioClte.limpiar();
                    lyoutTaxistaRecibido.setVisibility(View.INVISIBLE);
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);
                    if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                        btnMasOpciones.callOnClick();
                    }
                    imgViewPedir.setVisibility(View.VISIBLE);
                    imgViewPedir.startAnimation(animation);
                    lyoutCancelar.setVisibility(View.INVISIBLE);
                    lyoutEstimado.setVisibility(View.VISIBLE);
                    btnConfirmar.setEnabled(true);
                    // These map fields, some static and shared by every instance, are cleared
                    // before limpiarMapa so nothing later redraws the old route or markers.
                    polylineOptions = null;
                    polyline = null;
                    getMarketCliente = null;
                    markerOptionsCliente = null;
                    markerOptionsPuntoA = null;
                    markerOptionsPuntoB = null;
                    getMarketPuntoA = null;
                    getMarketPuntoB = null;
                    homePrincipalCliente.limpiarMapa();
                    habilitarMap();
                    // Closes the address editor only if it is open, because the close button
                    // toggles it.
                    if (txtDireccionTemp.getVisibility() == View.VISIBLE) {
                        btnCerrarDireccion.callOnClick();
                        txtDireccionTempDestino.setText("");
                    }
                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                    dialogViewXmlAlerta.dismiss();
                    // Runs after the dialog is dismissed: the taxi list is emptied, then positions
                    // are requested again.
                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(1);
                }
            });
            dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogViewXmlAlerta.setContentView(viewXmlAlerta);
            dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogViewXmlAlerta = null;
                }
            });
            // Not cancelable, so only the Si/No buttons can close the dialog and reset the field.
            dialogViewXmlAlerta.setCancelable(false);
            dialogViewXmlAlerta.show();
        }
    }

    // Polls every 10 seconds; after the sixth tick it cancels the pending request
    private final class TiempoDeEspera extends AsyncTask<Void, Void, Void> {
        protected int tiempo = 0;
        protected boolean ciclo = true;


        public TiempoDeEspera() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (ciclo) {
                try {
                    // The check comes before the increment and sleep, so the sixth tick fires
                    // after the sixth full sleep, not the fifth.
                    if (tiempo == 6) {
                        tiempo = 0;
                        ciclo = false;
                        homePrincipalCliente.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelarEnvio(2);
                            }
                        });
                        // Interrupts the sleep below; since ciclo is already false, the loop then
                        // exits.
                        cancel(true);
                    }
                    tiempo++;
                    Thread.sleep(10000);

                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            if (getStatus() != Status.FINISHED) {
                cancel(true);
            }
        }

        /**
         * Restarts the 60-second countdown without stopping the loop.
         */
        public void setTiempo() {
            this.tiempo = 0;
        }

        /**
         * Stops the loop only after the current sleep ends, so up to 10 s can pass before
         * doInBackground returns.
         */
        public void setCiclo() {
            this.ciclo = false;
        }
    }


    private void habilitarComentario() {
        lyoutCalificacion.setVisibility(View.VISIBLE);
    }

    private void inicialChat() {
        // Listens on mensajeria/<empresa>/servicios/<request id>. onChildAdded also fires once for
        // every message already stored when the listener attaches.
        mDatabaseChat = FirebaseDatabase.getInstance().getReference("mensajeria").child(empresa).child("servicios").child(HomePrincipalCliente.getIdSolicitud());
        childEventListenerChat = mDatabaseChat.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                mensajeChat = dataSnapshot.getValue(MensajeChat.class);
                // With no chat screen alive, the message is saved locally and the chat is opened
                // once. A minimized chat gets a notification instead. An open, visible chat is
                // left to show it.
                if (ActivityChat.getMain() == null && mensajeChat != null) {
                    try {
                        mensajeChat.setId(dataSnapshot.getKey());
                        dataBaseLocal = new DataBaseLocal(homePrincipalCliente);
                        dataBaseLocal.abrir();
                        dataBaseLocal.guardarMensajes(mensajeChat, 1);
                    } catch (Exception e) {
                    } finally {
                        try {
                            // Closed in finally so a failed save does not leave the local database
                            // open.
                            dataBaseLocal.cerrar();
                        } catch (Exception er1) {
                        }
                    }
                    // Only the first message opens the chat; setIntentChatNull clears this so a
                    // later message can open it again.
                    if (intentChat == null) {
                        intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                        intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        extras = new Bundle();
                        extras.putString("canal", "servicios");
                        extras.putString("subCanal", HomePrincipalCliente.getIdSolicitud());
                        intentChat.putExtras(extras);
                        startActivity(intentChat);
                    }
                } else if (ActivityChat.getMain() != null && mensajeChat != null && ActivityChat.isMinimizada()) {
                    intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                    intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    extras = new Bundle();
                    extras.putString("canal", "servicios");
                    extras.putString("subCanal", HomePrincipalCliente.getIdSolicitud());
                    intentChat.putExtras(extras);
                    mostrarNotificacion("Nuevo Mensaje", mensajeChat.getMensaje(), intentChat);
                    imgNuevoMensaje.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }


    private void limpiarChat() {
        try {
            // The null check makes repeated calls a no-op once the listener is removed.
            if (childEventListenerChat != null) {
                mDatabaseChat.removeEventListener(childEventListenerChat);
                mDatabaseChat = null;
                childEventListenerChat = null;
            }
        } catch (Exception e) {
        }
    }

    private void mostrarNotificacion(String temp, String mensaje, Intent objto) {
        imgNuevoMensaje.setVisibility(View.VISIBLE);
        notiTitulo = homePrincipalCliente.getResources().getString(R.string.noti_titulo);
        notiContenido = homePrincipalCliente.getResources().getString(R.string.noti_contenido);
        notiTemp = homePrincipalCliente.getResources().getString(R.string.noti_temp);
        PowerManager powerManager = (PowerManager) homePrincipalCliente.getSystemService(Context.POWER_SERVICE);
        // Acquired and released at once: ACQUIRE_CAUSES_WAKEUP only turns the screen on, and
        // nothing holds it afterwards.
        screenLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "TAG");
        screenLock.acquire();
        screenLock.release();
        try {
            // Vibrates only when no alert is already running; the player's completion listener
            // clears both fields so the next message alerts again.
            if (vibrador == null) {
                vibrador = (Vibrator) homePrincipalCliente.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        } catch (Exception er) {
        }
        try {
            // A non-null player means a beep is still playing, so overlapping messages do not
            // start a second one.
            if (mp == null) {
                this.afd = homePrincipalCliente.getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mp = null;
                        vibrador = null;
                    }
                });
                mp.setDataSource(this.afd.getFileDescriptor(), this.afd.getStartOffset(),
                        this.afd.getLength());
                mp.prepare();
                mp.start();
            }
        } catch (Exception er) {
        }
        activityNotificacion = objto;
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest intent's.
        pendingIntent = PendingIntent.getActivity(homePrincipalCliente, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager =
                (NotificationManager) homePrincipalCliente.getSystemService(Context.NOTIFICATION_SERVICE);

        notification = new NotificationCompat.Builder(homePrincipalCliente)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(temp)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(homePrincipalCliente.getResources(), R.mipmap.ic_launcher)).build();

        // FLAG_INSISTENT repeats the sound until the notification is opened or removed;
        // FLAG_AUTO_CANCEL removes it on tap. The LED blinks 2000 ms on, 2000 ms off.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // Fixed id 1, so each new message replaces the previous notification instead of adding
        // another.
        notificationManager.notify(1, notification);

    }

    /**
     * Called when the chat is closed; clearing intentChat lets the next incoming message reopen
     * it.
     */
    public void setIntentChatNull() {
        intentChat = null;
        extras = null;
        imgNuevoMensaje.setVisibility(View.INVISIBLE);
    }

    public ImageView getImgViewPedir() {
        return imgViewPedir;
    }
}
