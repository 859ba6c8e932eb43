/*
 * Signs a taxi driver in with Firebase Auth and then decides, from the driver's record in the
 * Realtime Database, whether they may enter. onCreate wires the views: the password field's editor
 * action and the sign-in button both lead to attemptLogin, and the mode spinner or the back key
 * leads to modoCliente. attemptLogin validates the two fields and builds the sign-in email from
 * the typed username plus the empresa string resource. On success it queries the "taxista" node by
 * the user's uid and reads each match's estado. With estado 1 it stores the login type locally and
 * opens HomePrincipalTaxista; with any other estado it signs out and shows a blocking dialog.
 */
package com.pelnevex.apolo_taxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.DataBaseLocal;
import modelo.RegistroTaxista;

public class LoginActivityTaxista extends Activity {


 protected  Intent intentActivity;
 private LoginActivityTaxista main;
 private DatabaseReference mDatabase,mDatabaseTaxista;
 private Animation animation;

 private Handler h;
 private DataBaseLocal db;
 private Dialog dialogAlerta;
 private View viewAlerta;
 private Button btnAceptar;
 private TextView lblMensaje;


 private ImageView imgLogo;


 private Button mEmailSignInButton,btnRegistrarme;

 private FirebaseAuth mAuth;
 private FirebaseUser firebaseUser;
 private RegistroTaxista taxista, registroTaxista;
 // UI references.
 private AutoCompleteTextView txtUsuario;

 private EditText mPasswordView;

 private TextView lblRecuperarClave,lblError;

 private ScrollView scrollView;
 private LinearLayout lyoutInicioLoading,lyoutEspera;
 private Spinner spinner;
 private ArrayAdapter<String> adapter;
 private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
         + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
 private Pattern pattern;
 private Matcher matcher;

 /**
  * empresa is the domain part appended to the username at sign-in; email and clave hold the values
  * of the latest attempt.
  */
 private String empresa,email,clave;
 private String androidID;
 private WebView wView;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_login_taxista);

  MultiDex.install(this);

  // attemptLogin's rejection paths switch the database offline and back, so this reconnects it
  // when the screen opens; any failure is ignored so the screen still loads.
  try {
   if (FirebaseDatabase.getInstance() != null) {
    FirebaseDatabase.getInstance().goOnline();
   }
  } catch (Exception e) {

  }

  main=this;

  mAuth = FirebaseAuth.getInstance();

  empresa = getResources().getString(R.string.empresa);

  scrollView = (ScrollView) findViewById(R.id.scrollLogin);
  lyoutEspera = (LinearLayout) findViewById(R.id.LyoutEspera);
  imgLogo= (ImageView)findViewById(R.id.imgLog);


  animation= AnimationUtils.loadAnimation(main,R.anim.anim_btn_principal);
  imgLogo.startAnimation(animation);



  androidID = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
  // Set up the login form.
  lblError = (TextView) findViewById(R.id.lblError);
  txtUsuario = (AutoCompleteTextView) findViewById(R.id.email);
  mPasswordView = (EditText) findViewById(R.id.password);
  mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
   @Override
   public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
    // R.id.login is the IME action id from the layout, and IME_NULL covers a plain Enter key;
    // returning true consumes the event so the keyboard does nothing further.
    if (id == R.id.login || id == EditorInfo.IME_NULL) {
     attemptLogin();
     return true;
    }
    return false;
   }
  });

  mEmailSignInButton = (Button) findViewById(R.id.btnEntrarTaxista);
  mEmailSignInButton.setOnClickListener(new OnClickListener() {
   @Override
   public void onClick(View view) {

    // Disabling blocks a double tap, but attemptLogin re-enables the button as soon as validation
    // ends, before the sign-in result arrives.
    mEmailSignInButton.setEnabled(false);
    attemptLogin();
   }
  });
  lblRecuperarClave = (TextView) findViewById(R.id.lblRecuperarClave);
  // ORs in the underline flag so the existing paint flags are kept.
  lblRecuperarClave.setPaintFlags(lblRecuperarClave.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
  btnRegistrarme = (Button) findViewById(R.id.btn_registrarseTaxista);
  btnRegistrarme.setOnClickListener(new OnClickListener() {
   @Override
   public void onClick(View v) {
    Intent intentActivity = new Intent(main,RegistroActivityTaxista.class);
    // Together with finish(), these flags keep the login screen off the back stack, so Back from
    // registration does not return here.
    intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intentActivity);
    finish();
   }
  });



  //Spinner


  spinner = (Spinner) findViewById(R.id.spinnerModo);
  // Position 0 is this driver screen and position 1 switches to the client flow; the overrides
  // only centre and size the item text.
  adapter = new ArrayAdapter<String>(main,R.layout.spinner_lyout,new String[]{"Taxista","Cliente"}) {
   public View getView(int position, View convertView,ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    ((TextView) v).setTextSize(16);
    ((TextView) v).setGravity(Gravity.CENTER);
    return v;
   }

   public View getDropDownView(int position, View convertView,ViewGroup parent) {
    View v = super.getDropDownView(position, convertView, parent);
    ((TextView) v).setGravity(Gravity.CENTER);
    return v;
   }

  };
  spinner.setAdapter(adapter);
  spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Only position 1 acts, so the initial selection of 0 that the spinner shows at start leaves
    // the screen alone.
    if(position==1){
     modoCliente();
    }
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {

   }
  });


 }


 @Override
 public void onBackPressed() {
  // Back leaves for the client screen instead of simply closing the activity.
  modoCliente();
 }


 /**
  * Attempts to sign in the account specified by the login form.
  * If there are form errors (missing fields), the
  * errors are presented and no actual login attempt is made.
  */
 private void attemptLogin() {

  // Reset errors.
  txtUsuario.setError(null);
  mPasswordView.setError(null);
  lblError.setText("");

  // Store values at the time of the login attempt.
  email = txtUsuario.getText().toString().toLowerCase().trim();
  clave = mPasswordView.getText().toString();

  boolean cancel = false;
  View focusView = null;


  // Check that a password was entered.
  if (TextUtils.isEmpty(clave)) {
   mPasswordView.setError(getString(R.string.error_field_required));
   focusView = mPasswordView;
   cancel = true;
  }

  // Check that a user name was entered.
  if (TextUtils.isEmpty(email)) {
   txtUsuario.setError(getString(R.string.error_field_required));
   focusView = txtUsuario;
   cancel = true;
  }

  // Re-enabled on both branches, whether validation passed or not.
  mEmailSignInButton.setEnabled(true);
  if (cancel) {
   // There was an error; don't attempt login and focus the first
   // form field with an error.
   focusView.requestFocus();
  } else {
   // Show the waiting layout and start the sign-in.
   scrollView.setVisibility(View.INVISIBLE);
   lyoutEspera.setVisibility(View.VISIBLE);

   // For a username "u7", the email becomes "u7@" followed by the empresa resource. Passing the
   // activity scopes the listener to its lifecycle, so it is removed when the activity stops.
   mAuth.signInWithEmailAndPassword(email+"@"+empresa, clave).addOnCompleteListener(main, new OnCompleteListener<AuthResult>() {
    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {

     scrollView.setVisibility(View.VISIBLE);
     lyoutEspera.setVisibility(View.INVISIBLE);


     if (task.isSuccessful()) {
      // Sign in success, look up the driver record of the signed-in user
      final FirebaseUser user = mAuth.getCurrentUser();
      if(user!=null){
       // The query filters child "id" on the uid, and a single-value listener fires once with
       // every match.
       mDatabase = FirebaseDatabase.getInstance().getReference("taxista");



       mDatabase.orderByChild("id").equalTo(user.getUid())
         .addListenerForSingleValueEvent(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {
           try{
            // Each matching record is handled on its own. If no record matches, nothing happens:
            // the user stays signed in and the form stays shown.
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

             registroTaxista = postSnapshot.getValue(RegistroTaxista.class);
             // Estado 0 means not yet activated. The user is signed out, the database goes offline
             // and back online, and an activation message appears.
             if (registroTaxista != null && registroTaxista.getEstado() == 0) {
              try {

               FirebaseAuth.getInstance().signOut();
              }catch(Exception err){}
              try {
               if (FirebaseDatabase.getInstance() != null) {
                FirebaseDatabase.getInstance().goOffline();
               }
              } catch (Exception e2) {
              }


              main.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                // The null check stops dialogs from stacking. onDismiss resets the field, so a
                // later rejection can build a new dialog.
                if (dialogAlerta == null) {
                 viewAlerta = getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                 lblMensaje = (TextView) viewAlerta.findViewById(R.id.lblMensaje);
                 lblMensaje.setText("Lo sentimos tiene que pasar por la administración para ser activado.");
                 btnAceptar = (Button) viewAlerta.findViewById(R.id.btnAceptar);
                 btnAceptar.setText("Aceptar");
                 btnAceptar.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                   dialogAlerta.dismiss();
                  }
                 });

                 dialogAlerta = new Dialog(main, R.style.alert_solicitud);

                 dialogAlerta.setContentView(viewAlerta);
                 dialogAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                 dialogAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                 dialogAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialogInterface) {
                   dialogAlerta = null;
                  }
                 });
                 // The dialog is not cancelable, so only the Aceptar button closes it.
                 dialogAlerta.setCancelable(false);
                 dialogAlerta.show();
                }
               }
              });


              try {
               if (FirebaseDatabase.getInstance() != null) {
                FirebaseDatabase.getInstance().goOnline();
               }
              } catch (Exception e2) {
              }

             } else if (registroTaxista != null && registroTaxista.getEstado() == 1) {
              // Estado 1 admits the driver. db.cerrar runs in finally so the local database is
              // closed even if opening or writing throws, and its own failure is swallowed.
              try {
               db = new DataBaseLocal(main);
               db.abrir();
               db.tipoLogin(2, 1);
              } catch (Exception err) {

              }finally{
                try{db.cerrar();}catch(Exception err){}
              }

              Intent intentActivity = new Intent(main, HomePrincipalTaxista.class);
              intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
              startActivity(intentActivity);
              finish();
             }else {
              try {
               FirebaseAuth.getInstance().signOut();
              }catch(Exception err){}
              try {
               if (FirebaseDatabase.getInstance() != null) {
                FirebaseDatabase.getInstance().goOffline();
               }
              } catch (Exception e2) {
              }


              main.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                if (dialogAlerta == null) {
                 viewAlerta = getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                 lblMensaje = (TextView) viewAlerta.findViewById(R.id.lblMensaje);
                 lblMensaje.setText("Por favor pase por la administracion para verificar su cuenta.");
                 btnAceptar = (Button) viewAlerta.findViewById(R.id.btnAceptar);
                 btnAceptar.setText("Aceptar");
                 btnAceptar.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                   dialogAlerta.dismiss();
                  }
                 });

                 dialogAlerta = new Dialog(main, R.style.alert_solicitud);

                 dialogAlerta.setContentView(viewAlerta);
                 dialogAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                 dialogAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                 dialogAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialogInterface) {
                   dialogAlerta = null;
                  }
                 });
                 dialogAlerta.setCancelable(false);
                 dialogAlerta.show();
                }
               }
              });


              try {
               if (FirebaseDatabase.getInstance() != null) {
                FirebaseDatabase.getInstance().goOnline();
               }
              } catch (Exception e2) {
              }

              //Solicitamos que se verifique su existencia.

             }

            }

           }catch (Exception err){}


          }

          // A cancelled query leaves the form visible with no message.
          @Override
          public void onCancelled(DatabaseError databaseError) {

          }
         });
      }
     } else {

      // If sign in fails, display a message to the user.

      try
      {
       // Rethrowing the stored exception lets the catch clauses pick a message by type. If
       // getException returns null, the throw raises a NullPointerException, which falls to the
       // last clause.
       throw task.getException();
      }
      // no network connection.
      catch (FirebaseNetworkException err)
      {
       try{
        lblError.setText("Verifique su conexion a internet.");
       }catch(Exception err2){

        lblError.setText("Intentelo nuevomente..");
       }
      }
      // unknown user.
      catch (FirebaseAuthInvalidUserException invalidEmail)
      {
       try{
        lblError.setText("Por favor verifique. Unidad no registrada.");
       }catch(Exception err2){

        lblError.setText("Intentelo nuevomente..");
       }
      }
      // any other failure is reported as a wrong password.
      catch (Exception wrongPassword)
      {
       try{
        lblError.setText("La clave es incorrecta.");
       }catch(Exception err2){

        lblError.setText("Intentelo nuevomente..");
       }
      }
     }
    }
   });
  }
 }


 /**
  * The pattern is recompiled on every call and kept in fields. matches() requires the whole
  * string, not a substring, to fit pEmail.
  */
 private boolean isEmailValid(String email) {
  pattern = Pattern.compile(pEmail);
  matcher = pattern.matcher(email);
  return matcher.matches();
 }


 /**
  * Opens HomePrincipalTaxista the same way the estado 1 path does, but does not write the local
  * login type.
  */
 public void entrar(){

  Intent intentActivity = new Intent(main,HomePrincipalTaxista.class);
  intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  startActivity(intentActivity);
  finish();
 }

 /**
  * Opens Inicio with the same back-stack flags and closes this screen; both the spinner and the
  * back key use it.
  */
 public void modoCliente(){
  Intent   intentActivity = new Intent(main,Inicio.class);
  intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  startActivity(intentActivity);
  finish();
 }
}
