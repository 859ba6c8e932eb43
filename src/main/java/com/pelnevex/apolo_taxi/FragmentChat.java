/*
 * Shows one chat channel stored in Firebase Realtime Database under mensajeria/<company>/<canal>,
 * with /<subCanal> added when one is set. The user's own messages appear as right-hand bubbles and
 * everyone else's as left-hand ones. The host must call setActivity and setCanal, and setSubCanal
 * if needed, before the view is created, because onCreateView reads resources through the activity
 * and builds the database path from the channel. The listener attached in onCreateView draws
 * incoming messages through displayMensaje and copies them into the DataBaseLocal cache, and
 * onResume clears the list and redraws it from that cache. enviarMsj pushes, caches and draws a
 * message at once, and remembers its key so the listener skips the echo. When another user's
 * message arrives while the fragment is hidden, mostrarNotificacion wakes the screen, vibrates,
 * beeps and posts a notification.
 */
package com.pelnevex.apolo_taxi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class FragmentChat extends Fragment {
    private EditText txtMensaje;
    private ImageButton btnEnviarMensaje;
    private ImageButton btnCerrar;
    private View derecho;
    private View izquierdo;
    private FirebaseAuth mAuth;
    private FirebaseUser usuario;
    private DatabaseReference mDatabase;
    private HashMap<String,Object> enviarMensaje;
    /**
     * Static, so one inflated chat view is shared across instances of this fragment; onCreateView
     * detaches it from any previous container before inflating a replacement.
     */
    private static View rootView;
    private TextView msj;
    private MensajeChat mensajeChat;
    private Iterator<MensajeChat> iterador;
    private Activity activityMain;
    private ScrollView scrollView;
    private LinearLayout lyoutDerecho;
    private LayoutInflater inflaterLyout;
    private LinearLayout lyoutIzquierdaDemo;
    private LinearLayout lyoutDerechaDemo;
    /**
     * Channel key under the company node; the database path is built from it in onCreateView, so
     * it must be set first.
     */
    private String canal;
    /**
     * Key of the last message from another user that was handled; onChildAdded ignores a snapshot
     * with that same key so it is not drawn or cached a second time.
     */
    private String dublicidad;
    /**
     * Optional level below canal; when null, listening and pushing use the channel node itself.
     */
    private String subCanal;
    /**
     * 2 when the signed-in user's email domain matches the company domain, otherwise 1; sent with
     * each outgoing message and stored with its cached copy.
     */
    private int tipo;
    private Vibrator vibrador;
    private LinearLayout lyoutContenedor;
    private static PowerManager.WakeLock screenLock;
    /**
     * Non-null only while the beep is playing; mostrarNotificacion starts a new beep only when it
     * is null, and the completion listener resets it.
     */
    private MediaPlayer mediaPlayer=null;
    private AssetFileDescriptor beepFd;
    protected LayoutInflater padre;
    protected ViewGroup parent;
    protected ViewGroup viewGroupPadre;
    //Servicio de notificaciones
    private CharSequence notiTitulo;
    private CharSequence notiContenido;
    private CharSequence notiTemp;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private Notification notification;
    private Intent activityNotificacion;
    /**
     * Push key of the last message sent from here; onChildAdded skips it because enviarMsj already
     * drew and cached that message.
     */
    private String keyPush;
    private DataBaseLocal dataBaseLocal;
    private ArrayList<MensajeChat> mensajeChats;
    private MensajeChat mensajeChatDispley;

    private static boolean screenOn = false;
    private static DisplayManager displayManager;
    private static PowerManager powerManager;
    private String empresa;
    private ChildEventListener childEventListener;
    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
        this.padre=inflater;
        this.viewGroupPadre=container;
        // Detaches the previously inflated static view from its old container before a new one
        // replaces it in rootView.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView=inflater.inflate(R.layout.chat,container,false);
        }catch (Exception e){

        }
        mAuth=FirebaseAuth.getInstance();
        usuario=mAuth.getCurrentUser();
        //Datos para el servicio de las notificaciones
        notiTitulo=activityMain.getResources().getString(R.string.noti_titulo);
        notiContenido=activityMain.getResources().getString(R.string.noti_contenido);
        notiTemp=activityMain.getResources().getString(R.string.noti_temp);
        // Company domain with ".com" removed, e.g. a resource value "example.com" gives "example";
        // the same stripped form names the database node below.
        empresa=activityMain.getResources().getString(R.string.empresa).replace(".com","");
        try {
            //Para cerrar la actividad
            btnCerrar=(ImageButton)rootView.findViewById(R.id.btnCerrar);
            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityMain.onBackPressed();
                }
            });

            //Configuramos el tipo para los mensajes crudos
            if(empresa.equals(usuario.getEmail().split("@")[1].replace(".com",""))){
                tipo=2;
            }else{
                tipo=1;
            }
            //Seateo de elementos
            scrollView=(ScrollView)rootView.findViewById(R.id.scroll);
            lyoutContenedor=(LinearLayout) rootView.findViewById(R.id.lyoutContenedor);
            inflaterLyout=(LayoutInflater)activityMain.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            txtMensaje=(EditText)rootView.findViewById(R.id.txtMensaje);
            // Enter on key-down sends just like the button and returns true to consume that event;
            // other keys and key-ups return false and go on to normal handling.
            txtMensaje.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ok=false;
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        if(keyCode == KeyEvent.KEYCODE_ENTER){
                            enviarMsj();
                            ok=true;
                        }
                    }
                    return ok;
                }
            });
            btnEnviarMensaje=(ImageButton)rootView.findViewById(R.id.btnEnviarMensaje);
            btnEnviarMensaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enviarMsj();
                }
            });
        }catch (Exception e){

        }
        try {
            // Without a subchannel the listener sits on the channel node; with one it sits one
            // level deeper, and enviarMsj pushes to the same place.
            if(subCanal==null){
                mDatabase= FirebaseDatabase.getInstance().getReference("mensajeria").child(activityMain.getResources().getString(R.string.empresa).replace(".com","")).child(canal);
            }else{
                mDatabase= FirebaseDatabase.getInstance().getReference("mensajeria").child(activityMain.getResources().getString(R.string.empresa).replace(".com","")).child(canal).child(subCanal);
            }
            //Creamos el observador para escuchar y obtener los mensjes
            childEventListener=mDatabase.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    try {
                        if(dataSnapshot!=null){
                            // Skips the echo of the message just pushed by enviarMsj, which was
                            // already drawn and cached locally.
                            if(!dataSnapshot.getKey().equals(keyPush)) {
                                mensajeChat = dataSnapshot.getValue(MensajeChat.class);
                                // A sender id equal to the current uid marks one of the user's own
                                // messages, e.g. history replayed on attach, so it is drawn on the
                                // right as mode 1.
                                if (usuario.getUid().equals(mensajeChat.getId())) {
                                    //Mostramos un mesaje de enviado
                                    displayMensaje(1, mensajeChat);
                                    //Guardo en el cache
                                    try {
                                        // The cached copy stores the database key in place of the
                                        // sender id.
                                        mensajeChat.setId(dataSnapshot.getKey());
                                        // A fresh DataBaseLocal is opened for each write and
                                        // closed in the finally block, even when saving fails.
                                        dataBaseLocal = new DataBaseLocal(activityMain);
                                        dataBaseLocal.abrir();
                                        dataBaseLocal.guardarMensajes(mensajeChat, 1);
                                    } catch (Exception e) {

                                    } finally {
                                        try {
                                            dataBaseLocal.cerrar();
                                        } catch (Exception e) {

                                        }
                                    }
                                } else {
                                    // Remembers this key before drawing so a repeated delivery of
                                    // the same snapshot is ignored.
                                    if (!dataSnapshot.getKey().equals(dublicidad)) {
                                        dublicidad = dataSnapshot.getKey();
                                        //Mostramos un mesaje recibido
                                        displayMensaje(2, mensajeChat);
                                        //Guardo en el cache
                                        try {
                                            mensajeChat.setId(dublicidad);
                                            dataBaseLocal = new DataBaseLocal(activityMain);
                                            dataBaseLocal.abrir();
                                            dataBaseLocal.guardarMensajes(mensajeChat, 2);
                                        } catch (Exception e) {

                                        } finally {
                                            try {
                                                dataBaseLocal.cerrar();
                                            } catch (Exception e) {

                                            }
                                        }
                                        // Only notifies while the fragment is hidden; it builds
                                        // one notification for each home activity whose
                                        // getHomePrincipal returns non-null, so both fire if both
                                        // exist.
                                        if (!isVisible()) {
                                            if(HomePrincipalCliente.getHomePrincipal()!=null) {
                                                mostrarNotificacion("Nuevo mensaje", mensajeChat.getMensaje(), new Intent(activityMain, HomePrincipalCliente.class));
                                            }
                                            if(HomePrincipalTaxista.getHomePrincipal()!=null) {
                                                mostrarNotificacion("Nuevo mensaje", mensajeChat.getMensaje(), new Intent(activityMain, HomePrincipalTaxista.class));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception e){

                    }
                }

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
        }catch (Exception e){

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Emptied first so the redraw from the cache below does not append to bubbles left
            // from an earlier pass.
            lyoutContenedor.removeAllViews();
        }catch (Exception e){

        }
        /* Traemos los mensajes desde el cache*/
        try {
            dataBaseLocal = new DataBaseLocal(activityMain);
            dataBaseLocal.abrir();
            mensajeChats=dataBaseLocal.getMensjes();
        }catch (Exception e){

        }finally {
            try{
                dataBaseLocal.cerrar();
            }catch (Exception e){

            }
        }
        try {
            if(mensajeChats!=null){
                // Each cached message is drawn by its stored mode, 1 on the right and 2 on the
                // left; displayMensaje adds nothing for any other value.
                for (int i = 0; i < mensajeChats.size(); i++) {
                    mensajeChatDispley=mensajeChats.get(i);
                    displayMensaje(mensajeChatDispley.getModo(),mensajeChatDispley);
                }
            }
            if((mensajeChats!=null)&(mensajeChats.size()>0)){
                if(mensajeChatDispley!=null){
                    if(mensajeChatDispley.getModo()==0){
                        displayMensaje(mensajeChatDispley.getModo(),mensajeChatDispley);
                    }
                }
            }

        }catch (Exception e){
            // Any failure while redrawing, including a null list, ends up here and is only logged.
            Log.e("FragmentoEe",""+e.getMessage());
        }
    }

    public void enviarMsj(){
        // Only spaces are stripped for this test, so "   " is ignored while text made only of tabs
        // or newlines is still sent.
        if(!txtMensaje.getText().toString().replace(" ","").isEmpty()){
            try {
                enviarMensaje=new HashMap<>();
                enviarMensaje.put("tipo",tipo);
                enviarMensaje.put("id",usuario.getUid());
                // ServerValue.TIMESTAMP is replaced by the server's time when written, so the
                // stored date does not depend on the phone's clock.
                enviarMensaje.put("fecha", ServerValue.TIMESTAMP);
                enviarMensaje.put("mensaje",txtMensaje.getText().toString().trim());
                enviarMensaje.put("estado",1);
                // The key is stored before setValue so that when the listener reports this child
                // it matches keyPush and is skipped.
                keyPush= mDatabase.push().getKey();
                mDatabase.child(keyPush).setValue(enviarMensaje);
            }catch (Exception e){

            }finally {
                //Guardo en el cache
                try {
                    dataBaseLocal = new DataBaseLocal(activityMain);
                    dataBaseLocal.abrir();
                    // Cached as a sent message (mode 1) using the untrimmed text, while the
                    // database copy is trimmed; this must run before the field is cleared below.
                    dataBaseLocal.guardarMensajes(new MensajeChat(keyPush, tipo, txtMensaje.getText().toString(), 0), 1);
                } catch (Exception e) {

                } finally {
                    try {
                        dataBaseLocal.cerrar();
                    } catch (Exception e) {

                    }
                }
            }
            //Se muestra en el chat localmente
            derecho=inflaterLyout.inflate(R.layout.lyout_msj_derecho,null);
            msj=(TextView) derecho.findViewById(R.id.msj);
            msj.setText(txtMensaje.getText().toString());
            // Cleared only after the text was read for sending, caching and the bubble above.
            txtMensaje.setText("");
            lyoutContenedor .addView(derecho);
            // Posted so the scroll runs after the new bubble is laid out; scrolling at once would
            // stop short of the last message.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }
    /**
     * Called from the database listener and from onResume; runOnUiThread runs the work at once
     * when already on the UI thread and queues it otherwise. Mode 1 inflates the right-hand
     * bubble, mode 2 the left-hand one, and other modes add nothing.
     */
    public void displayMensaje(final int modo, final MensajeChat jsonMsj){
        try {
            activityMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        switch (modo){
                            case 1:
                                derecho=inflaterLyout.inflate(R.layout.lyout_msj_derecho,null);
                                msj=(TextView) derecho.findViewById(R.id.msj);
                                msj.setText(jsonMsj.getMensaje());
                                lyoutContenedor.addView(derecho);
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });
                                break;
                            case 2:
                                izquierdo=inflaterLyout.inflate(R.layout.lyout_msj_izquierdo,null);
                                msj=(TextView) izquierdo.findViewById(R.id.msj);
                                msj.setText(jsonMsj.getMensaje());
                                lyoutContenedor.addView(izquierdo);
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });
                                break;
                        }
                    }catch (Exception e){
                        Log.e("ErrorM",""+e.getMessage());
                    }
                }
            });
        }catch (Exception e){

        }

    }

    /**
     * Must be called before the view is created; resources, system services, the cache and
     * notifications all go through this activity.
     */
    public void setActivity(Activity activity){
        this.activityMain=activity;
    }

    public String getCanal() {
        return canal;
    }

    /**
     * Must be set before onCreateView; changing it later does not move the listener that is
     * already attached.
     */
    public void setCanal(String canal) {
        this.canal = canal;
    }

    /**
     * The listener goes with the view, so a view or fragment made anew (a turn of the phone) does
     * not leave the old one drawing and saving the same messages.
     */
    @Override
    public void onDestroyView() {
        if (mDatabase != null && childEventListener != null) {
            mDatabase.removeEventListener(childEventListener);
        }
        super.onDestroyView();
    }

    /**
     * Detaches the listener and empties the list; lyoutContenedor is used without a check, so call
     * it only once the view exists. Nothing re-attaches the listener here, so new messages stop
     * arriving until onCreateView runs again.
     */
    public void limpiar(){
        if(mDatabase!=null){
            if(childEventListener!=null){
                mDatabase.removeEventListener(childEventListener);
            }
        }
        lyoutContenedor.removeAllViews();
    }
    /**
     * Set before onCreateView to listen and post one level below the channel; leaving it null uses
     * the channel node.
     */
    public void setSubCanal(String subCanal) {
        this.subCanal = subCanal;
    }

    /**
     * Wakes the screen, vibrates, beeps, then posts a notification whose tap opens the activity in
     * objto with the extra "mensaje" set to 1.
     */
    private void mostrarNotificacion(String temp,String mensaje,Intent objto){
        objto.putExtra("mensaje", 1);
        //Despertamos la pantalla
        PowerManager powerManager =(PowerManager)activityMain.getSystemService(Context.POWER_SERVICE);
        // A bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
        // releasing it straight away lets the screen time out as usual.
        screenLock=powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP|
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"TAG"
        );
        screenLock.acquire();
        screenLock.release();
        //Activo la vibracion
        try {
            // vibrador also acts as a guard: it is reset only when the beep completes, so messages
            // arriving during the beep do not vibrate again.
            if(vibrador==null){
                vibrador=(Vibrator)activityMain.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        }catch (Exception e){

        }

        //Emitimos un sonido
        try {
            if(mediaPlayer==null){
                beepFd=activityMain.getAssets().openFd("beep.mp3");
                mediaPlayer=new MediaPlayer();
                // On completion the player is released and both guards are cleared, so the next
                // notification can vibrate and beep again.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        mediaPlayer=null;
                        vibrador=null;
                    }
                });
                // The asset sits inside the packaged app, so the player needs its offset and
                // length; the descriptor is closed once setDataSource has taken it.
                mediaPlayer.setDataSource(beepFd.getFileDescriptor(),beepFd.getStartOffset(),beepFd.getLength());
                beepFd.close();
                // prepare is synchronous, so start is only reached once the sound is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        }catch (Exception e){

        }
        //CONFIGURAMOS EL SERVICIO DE NOTIFICACIONES
        activityNotificacion=objto;
        // REORDER_TO_FRONT and SINGLE_TOP let an existing instance of the home activity receive
        // the tap rather than stacking a new one.
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
        // refreshes its extras instead of creating another.
        pendingIntent=PendingIntent.getActivity(activityMain,0, activityNotificacion,PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager=(NotificationManager)activityMain.getSystemService(Context.NOTIFICATION_SERVICE);
        notification=new NotificationCompat.Builder(activityMain)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(temp)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(activityMain.getResources(),R.mipmap.ic_launcher))
                .build();
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.DEFAULT_LIGHTS | Notification.FLAG_SHOW_LIGHTS;
        // Opaque blue light, 2000 ms on and 2000 ms off.
        notification.ledARGB = 0xff0000ff;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // Fixed id 1, so a newer message replaces the notification already shown instead of adding
        // another.
        notificationManager.notify(1, notification);
    }
    /**
     * From API 20 the screen counts as on when any display reports a state other than STATE_OFF,
     * so a dozing display also counts; older versions ask PowerManager.isScreenOn.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isScreenOn(Context context) {
        // Reset on each call because the result is kept in a static field shared by all instances.
        screenOn = false;
        if (Build.VERSION.SDK_INT >= 20) {
            // API 20
            displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : displayManager.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) screenOn = true;
            }
        } else {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = powerManager.isScreenOn();
        }
        return screenOn;
    }

}
