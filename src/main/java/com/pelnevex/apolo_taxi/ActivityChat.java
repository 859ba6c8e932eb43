/*
 * Shows a chat screen tied to one Firebase Realtime Database node, built from "mensajeria", the
 * company resource without ".com", and the "canal" extra plus an optional "subCanal". onCreate
 * wires the close button, the Enter key and the send button, then attaches a child listener whose
 * onChildAdded draws each message through displayMensaje and saves it to the local database.
 * enviarMsj pushes a map to the same node, saves a local copy and draws it on the right. The
 * static fields main and minimizada let other classes reach the last created screen and see
 * whether it is in front. onDestroy detaches the listener.
 */
package com.pelnevex.apolo_taxi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import modelo.DataBaseLocal;
import modelo.MensajeChat;

public class ActivityChat extends Activity {

    /**
     * Set to the instance in onCreate and handed out by getMain; it stays null until the first
     * onCreate runs.
     */
    private static ActivityChat main;
    /**
     * True after onPause, Back or the close button, and false after onCreate and onResume, so
     * isMinimizada reports whether the chat is in the foreground.
     */
    private static boolean minimizada;

    //PERMITIR MANIPULAR EL ENCENDIDO DE LA PANTALLA
    private static DisplayManager dm;
    private static PowerManager pm;
    private static PowerManager.WakeLock screenLock;
    private static boolean screenOn;
    //******************************************************

    private Bundle bundleActivity;
    /**
     * When subCanal is null, messages live directly under the canal node; otherwise they live one
     * level deeper, under canal/subCanal.
     */
    private String subCanal;
    private String canal;
    //******************************************************
    //Notification
    private Notification notification;
    /**
     * Notification texts read from string resources in onCreate.
     */
    private CharSequence notiTitulo;
    private CharSequence notiContenido;
    private CharSequence notiTemp;
    private NotificationManager notificationManager;
    private Intent activityNotificacion;
    private PendingIntent pendingIntent;
    //******************************************************
    //Contenedor chat
    private ScrollView scrollView;
    private LinearLayout lyoutContenedor;
    private LinearLayout lyoutDerecho;
    private LinearLayout lyoutDerechaDemo;
    private LinearLayout lyoutIzquierdaDemo;
    private View derecho, izquierdo;
    private TextView msj;
    private LayoutInflater inflaterLyout;
    private EditText txtMensaje;
    private ImageButton btnEnviarMensaje;
    //******************************************************
    //Cerrar
    private ImageButton btnCerrar;
    private ImageView imagen;
    //******************************************************
    //FIREBASE
    private HashMap<String, Object> enviarMensaje;
    private FirebaseAuth mAuth;
    private FirebaseUser usuario;
    private DatabaseReference mDatabase;
    private ChildEventListener childEventListener;
    private MensajeChat mensajeChat;
    /**
     * Key of the last message this device pushed. onChildAdded skips a snapshot with this key, so
     * a message that enviarMsj has already drawn and saved is not added a second time.
     */
    private String keyPush;
    /**
     * Key of the last message from another user that was shown. A second onChildAdded with the
     * same key returns early, so it is neither drawn nor saved again.
     */
    private String dublicidad;
    /**
     * 2 when the user's email domain matches the company, else 1; it is sent as "tipo" with every
     * message and passed to the local save.
     */
    private int tipo;
    private String empresa;
    //******************************************************
    //BASE DE DATOS LOCAL
    private DataBaseLocal dataBaseLocal;
    private MensajeChat mensajeChatDispley;
    private ArrayList<MensajeChat> mensajeChats;
    private Iterator<MensajeChat> iterador;
    //******************************************************

    //VIBRATOR
    private Vibrator vibrador;
    private MediaPlayer mp;
    private AssetFileDescriptor afd;
    //******************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        main = this;
        minimizada = false;

        bundleActivity = getIntent().getExtras();
        // The intent must carry extras with a "canal" value, because this read sits outside any
        // try and a null bundle would stop onCreate.
        canal = bundleActivity.getString("canal");

        try {
            subCanal = bundleActivity.getString("subCanal");
        } catch (Exception e) {
        }

        mAuth = FirebaseAuth.getInstance();
        usuario = mAuth.getCurrentUser();


        //*******************************************************************************
        //Control de notificaciones
        notiTitulo = getResources().getString(R.string.noti_titulo);
        notiContenido = getResources().getString(R.string.noti_contenido);
        notiTemp = getResources().getString(R.string.noti_temp);
        // For example, a resource "example.com" becomes "example", which is the form compared with
        // the email domain below and used as the database path segment.
        empresa = getResources().getString(R.string.empresa).replace(".com", "");
        //*******************************************************************************
        try {

            btnCerrar = (ImageButton) findViewById(R.id.btnCerrar);

            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close acts like Back: it marks the chat minimized and clears the chat intent
                    // held by whichever home screen exists, then finishes.
                    minimizada = true;
                    if (HomePrincipalTaxista.getHomePrincipal() != null) {
                        HomePrincipalTaxista.getFragmentMapaTaxista().setIntentChatNull();
                    }
                    if (HomePrincipalCliente.getHomePrincipal() != null) {
                        HomePrincipalCliente.getFragmentMapaCliente().setIntentChatNull();
                    }

                    finish();
                }
            });

            if (empresa.equals(usuario.getEmail().split("@")[1].replace(".com", ""))) {
                tipo = 2;
            } else {
                tipo = 1;
            }
            scrollView = (ScrollView) findViewById(R.id.scroll);
            lyoutContenedor = (LinearLayout) findViewById(R.id.lyoutContenedor);
            inflaterLyout = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            txtMensaje = (EditText) findViewById(R.id.txtMensaje);

            // Only the key-down of Enter sends. Returning true consumes it, so no line break
            // reaches the field. The key-up and other keys return false and behave as normal.
            txtMensaje.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        enviarMsj();
                        return true;
                    }
                    return false;
                }
            });

            btnEnviarMensaje = (ImageButton) findViewById(R.id.btnEnviarMensaje);

            btnEnviarMensaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    enviarMsj();

                }
            });

        } catch (Exception e) {
        }
        //*******************************************************************************



        //Evento cada vez que llegue un nuevo mensaje
        try {

            // The path is mensajeria/<empresa>/<canal>, with /<subCanal> added when that extra is
            // present.
            if (subCanal == null) {
                mDatabase = FirebaseDatabase.getInstance().getReference().child("mensajeria").child(getResources().getString(R.string.empresa).replace(".com", "")).child(canal);
            } else {

                mDatabase = FirebaseDatabase.getInstance().getReference().child("mensajeria").child(getResources().getString(R.string.empresa).replace(".com", "")).child(canal).child(subCanal);
            }

            // Firebase calls onChildAdded once for each child already stored when the listener
            // attaches, and then for each new one, so this listener loads the history and also
            // receives live messages.
            childEventListener = mDatabase.addChildEventListener(new ChildEventListener() {

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    
                    try {
                        if (dataSnapshot != null && !dataSnapshot.getKey().equals(keyPush)) {

                            mensajeChat = dataSnapshot.getValue(MensajeChat.class);

                            // The stored "id" field holds the sender's uid. Own messages go to the
                            // right (modo 1) and others to the left (modo 2). Before saving, the
                            // id is replaced with the snapshot key, so the local row keeps the
                            // message key rather than the uid.
                            if (usuario.getUid().equals(mensajeChat.getId())) {

                                displayMensaje(1, mensajeChat);

                                try {
                                    mensajeChat.setId(dataSnapshot.getKey());

                                    // Each save opens a new DataBaseLocal and closes it in
                                    // finally. Errors in the save or in closing are swallowed, so
                                    // the message stays on screen even when it is not stored.
                                    dataBaseLocal = new DataBaseLocal(main);
                                    dataBaseLocal.abrir();
                                    dataBaseLocal.guardarMensajes(mensajeChat, 1);

                                } catch (Exception e) {
                                } finally {
                                    try {
                                        dataBaseLocal.cerrar();
                                    } catch (Exception epm) {
                                    }
                                }
                            } else {

                                if (dataSnapshot.getKey().equals(dublicidad)) {
                                    return;
                                }

                                dublicidad = dataSnapshot.getKey();

                                displayMensaje(2, mensajeChat);

                                try {
                                    mensajeChat.setId(dublicidad);

                                    dataBaseLocal = new DataBaseLocal(main);
                                    dataBaseLocal.abrir();
                                    dataBaseLocal.guardarMensajes(mensajeChat, 2);

                                } catch (Exception e) {
                                } finally {
                                    try {
                                        dataBaseLocal.cerrar();
                                    } catch (Exception epm) {
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Only additions are handled, so edits, removals, moves and cancellation leave the
                // screen and the local store unchanged.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        } catch (Exception e) {
        }
        //*******************************************************************************

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marking the chat minimized here covers both leaving the app and covering the chat, not
        // only finishing it.
        minimizada = true;
    }

    @Override
    public void onBackPressed() {

        // Back takes the same steps as the close button rather than the default back handling.
        minimizada = true;
        if (HomePrincipalTaxista.getHomePrincipal() != null) {
            HomePrincipalTaxista.getFragmentMapaTaxista().setIntentChatNull();
        }
        if (HomePrincipalCliente.getHomePrincipal() != null) {
            HomePrincipalCliente.getFragmentMapaCliente().setIntentChatNull();
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        minimizada = false;
    }

    @Override
    protected void onDestroy() {
        // A closed chat stops listening, so it no longer draws or saves the messages that arrive.
        if (mDatabase != null && childEventListener != null) {
            mDatabase.removeEventListener(childEventListener);
        }
        super.onDestroy();
    }

    public void enviarMsj() {

        // Only space characters are removed for this check, so text made of spaces alone is not
        // sent. The text itself is trimmed before upload.
        if (!txtMensaje.getText().toString().replace(" ", "").isEmpty()) {

            try {

                //ENVIAR A FIREBASE

                enviarMensaje = new HashMap<String, Object>();
                // "fecha" uses ServerValue.TIMESTAMP, so the server writes the time rather than
                // the device clock. "estado" is sent as 1.
                enviarMensaje.put("tipo", tipo);
                enviarMensaje.put("id", usuario.getUid());
                enviarMensaje.put("fecha", ServerValue.TIMESTAMP);
                enviarMensaje.put("mensaje", txtMensaje.getText().toString().trim());
                enviarMensaje.put("estado", 1);

                // keyPush is assigned before setValue, so the local onChildAdded that the write
                // triggers finds a matching key and skips the message this method draws itself.
                keyPush = mDatabase.push().getKey();

                mDatabase.child(keyPush).setValue(enviarMensaje);

                //ENVIAR A FIREBASE
            } catch (Exception e) {
            }
            //*******************************
            try {
                //GUARDAR MSJ
                dataBaseLocal = new DataBaseLocal(main);
                dataBaseLocal.abrir();
                // The local copy uses the untrimmed text and state 0, unlike the trimmed text and
                // estado 1 sent to the server.
                dataBaseLocal.guardarMensajes(new MensajeChat(keyPush, tipo, txtMensaje.getText().toString(), 0), 1);
                //GUARDAR MSJ
            } catch (Exception e) {
            } finally {
                try {
                    dataBaseLocal.cerrar();
                } catch (Exception epm) {
                }
            }
            //*******************************

            derecho = inflaterLyout.inflate(R.layout.lyout_msj_derecho, null);
            msj = (TextView) derecho.findViewById(R.id.msj);
            msj.setText(txtMensaje.getText().toString());

            txtMensaje.setText("");

            lyoutContenedor.addView(derecho);

            // Posting the scroll lets it run after the new bubble is laid out. A direct call would
            // stop at the old bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });


        }


    }

    /**
     * Any modo other than 1 or 2 draws nothing. Inflating or adding errors are logged under
     * "ErrorM" instead of being thrown to the listener.
     */
    public void displayMensaje(int modo, MensajeChat jsonMsj) {

        //Modo 1 derecho 2 izquierdo
        switch (modo) {
            case 1:
                try {
                    derecho = inflaterLyout.inflate(R.layout.lyout_msj_derecho, null);
                    msj = (TextView) derecho.findViewById(R.id.msj);
                    msj.setText(jsonMsj.getMensaje());
                    lyoutContenedor.addView(derecho);

                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                } catch (Exception e) {

                    Log.e("ErrorM", "" + e.getMessage());

                }

                break;
            case 2:
                try {

                    izquierdo = inflaterLyout.inflate(R.layout.lyout_msj_izquierdo, null);
                    msj = (TextView) izquierdo.findViewById(R.id.msj);
                    msj.setText(jsonMsj.getMensaje());
                    lyoutContenedor.addView(izquierdo);

                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                } catch (Exception e) {
                    Log.e("ErrorM", "" + e.getMessage());
                }
                break;
        }

    }

    //GETTERS
    public static ActivityChat getMain() {
        // Returns the instance most recently created, or null before any chat has opened.
        return main;
    }

    /**
     * Other classes read this to tell whether the chat is currently in the foreground.
     */
    public static boolean isMinimizada() {
        return minimizada;
    }
}
