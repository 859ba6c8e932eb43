/*
 * Registers a new taxi driver from a sign-up form. A click validates the fields, then shows a
 * blocking progress dialog. Once the dialog is shown, it checks whether a Firebase Auth account
 * already exists for the unit number. If none exists, crearTaxista creates the Auth account and
 * writes the driver record under the "taxista" node, then signs out, disconnects the database and
 * sends the user back to the login screen. The button is disabled between the click and each
 * asynchronous result, and pdEspera being null marks that no check is running.
 */
package com.pelnevex.apolo_taxi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.ProviderQueryResult;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;

import control.EncriptCode;
import control.Parametros;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.RegistroTaxista;
import modelo.RegistroTaxistaEnvia;

public class RegistroActivityTaxista extends Activity {
    protected Intent intentActivity;
    private RegistroActivityTaxista main;
    private ProgressDialog pdEspera;

    private LinearLayout lyoutLoading;
    private RegistroTaxistaEnvia registro;
    private RegistroTaxista taxista;
    /**
     * Points at the "taxista" node once crearTaxista succeeds; each new driver is written as a
     * child of it.
     */
    private DatabaseReference mDatabase;
    private DatabaseReference mDatabaseTaxista;
    private Query query;
    private Handler h;
    /**
     * keyPush holds the child key generated for the new record; email holds the form's email,
     * captured by validarCampos.
     */
    private String keyPush, email;
    private Button btnRegistrarme;
    private EditText txtNombre, txtApellido, txtUnidad, txtTelefono, txtEmail, txtClave, txtClaveConfirmar, txtVehiculo, txtModelo,
            txtColor, txtAnio, txtMatricula;
    private TextView lblResultado;
    private AlertDialog.Builder alertDialog;
    private Dialog dialogAlert;
    private FirebaseAuth mAuth;

    //VALIDAR INPUT EMAIL
    private Pattern pattern;
    private Matcher matcher;
    private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.registro_taxista);
        main = this;
        mAuth = FirebaseAuth.getInstance();

        lblResultado = (TextView) findViewById(R.id.lblError);
        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtApellido = (EditText) findViewById(R.id.txtApellido);
        txtUnidad = (EditText) findViewById(R.id.txtUnidad);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        txtClave = (EditText) findViewById(R.id.txtClave);
        txtClaveConfirmar = (EditText) findViewById(R.id.txtClaveConfirmar);
        txtVehiculo = (EditText) findViewById(R.id.txtVehiculo);
        txtModelo = (EditText) findViewById(R.id.txtModelo);
        txtColor = (EditText) findViewById(R.id.txtColor);
        txtAnio = (EditText) findViewById(R.id.txtAnio);
        txtMatricula = (EditText) findViewById(R.id.txtPlaca);

        btnRegistrarme = (Button) findViewById(R.id.btnRegistrarmeTaxista);
        btnRegistrarme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validarCampos returns true when a field is invalid, so registration only
                // proceeds on false.
                if (!validarCampos()) {
                    btnRegistrarme.setEnabled(false);
                    // A dialog is only built when none is live, and onDismiss resets pdEspera to
                    // null. A click that arrives while a check is running therefore starts nothing
                    // new.
                    if (pdEspera == null) {
                        pdEspera = new ProgressDialog(main);
                        pdEspera.setMessage("Espere por favor.");
                        pdEspera.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {

                                // The Auth login is built from the unit number, not from the typed
                                // email. For example unit "25" becomes "25@" followed by the
                                // empresa string resource, which is the same address crearTaxista
                                // later registers.
                                mAuth.fetchProvidersForEmail(txtUnidad.getText().toString().trim() + "@" + getResources().getString(R.string.empresa)).addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<ProviderQueryResult> task) {
                                        // The dialog is dismissed and the button re-enabled before
                                        // the result is read, so either branch leaves the form
                                        // usable again.
                                        pdEspera.dismiss();
                                        btnRegistrarme.setEnabled(true);
                                        try {
                                            if (task.isSuccessful()) {
                                                // An empty provider list means no account uses this
                                                // unit's address yet.
                                                if (task.getResult().getProviders().size() == 0) {
                                                    crearTaxista();
                                                } else {
                                                    lblResultado.setText("Lo sentimos la unidad ya esta siendo utilizado.");
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });

                            }
                        });
                        pdEspera.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                pdEspera = null;
                            }
                        });
                        // Not cancelable, so the user can't dismiss the wait with back while the
                        // lookup is pending.
                        pdEspera.setCancelable(false);
                        pdEspera.show();
                    }
                } else {
                    btnRegistrarme.setEnabled(true);
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing login activity in the task and removes the
        // activities above it, instead of stacking a new copy. finish then closes this screen.
        Intent intentActivity = new Intent(main, LoginActivityTaxista.class);
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentActivity);
        finish();
    }

    /**
     * Marks each invalid field with an error and returns true if any check failed. Every check
     * runs, so all problems are flagged at once rather than only the first.
     */
    private boolean validarCampos() {
        boolean cancel = false;
        View focusView = null;

        // Clears earlier errors on only these four fields. The other fields keep any earlier error
        // text until it is replaced.
        txtNombre.setError(null);
        txtApellido.setError(null);
        txtTelefono.setError(null);
        txtEmail.setError(null);

        // Store values at the time of the registration attempt.
        String nombre = txtNombre.getText().toString();
        String apellido = txtApellido.getText().toString();
        // The unit text is read but not kept, and the unit field has no check in this method.
        txtUnidad.getText().toString();
        String telefono = txtTelefono.getText().toString();
        email = txtEmail.getText().toString();
        String clave = txtClave.getText().toString();
        String claveConfirmar = txtClaveConfirmar.getText().toString();
        String vehiculo = txtVehiculo.getText().toString();
        String modelo = txtModelo.getText().toString();
        String color = txtColor.getText().toString();
        String anio = txtAnio.getText().toString();
        String matricula = txtMatricula.getText().toString();
        // Clears the message left by a previous attempt.
        lblResultado.setText("");
        // Each failing check overwrites focusView, so focus lands on the failing field checked
        // last. For example, if both matricula and nombre are empty, nombre gets focus.
        if (TextUtils.isEmpty(matricula)) {
            txtMatricula.setError(getString(R.string.error_field_required));
            focusView = txtMatricula;
            cancel = true;
        }
        if (TextUtils.isEmpty(anio)) {
            txtAnio.setError(getString(R.string.error_field_required));
            focusView = txtAnio;
            cancel = true;
        }
        if (TextUtils.isEmpty(color)) {
            txtColor.setError(getString(R.string.error_field_required));
            focusView = txtColor;
            cancel = true;
        }
        if (TextUtils.isEmpty(modelo)) {
            txtModelo.setError(getString(R.string.error_field_required));
            focusView = txtModelo;
            cancel = true;
        }
        if (TextUtils.isEmpty(vehiculo)) {
            txtVehiculo.setError(getString(R.string.error_field_required));
            focusView = txtVehiculo;
            cancel = true;
        }
        if (TextUtils.isEmpty(claveConfirmar)) {
            txtClaveConfirmar.setError(getString(R.string.error_field_required));
            focusView = txtClaveConfirmar;
            cancel = true;
        }
        if (TextUtils.isEmpty(clave)) {
            txtClave.setError(getString(R.string.error_field_required));
            focusView = txtClave;
            cancel = true;
        }
        if (TextUtils.isEmpty(telefono)) {
            txtTelefono.setError(getString(R.string.error_field_required));
            focusView = txtTelefono;
            cancel = true;
        }
        // Unlike the other fields, email is tested against the pattern. An empty string also fails
        // here, because the pattern needs at least one character before "@".
        if (!validarEmail(email)) {
            txtEmail.setError(getString(R.string.error_invalid_email));
            focusView = txtEmail;
            cancel = true;
        }
        if (TextUtils.isEmpty(apellido)) {
            txtApellido.setError(getString(R.string.error_field_required));
            focusView = txtApellido;
            cancel = true;
        }
        if (TextUtils.isEmpty(nombre)) {
            txtNombre.setError(getString(R.string.error_field_required));
            focusView = txtNombre;
            cancel = true;
        }
        // A mismatch is only reported when both passwords are non-empty. If one is empty, its
        // required-field error already covers it.
        if (!clave.equals(claveConfirmar)) {
            if (!TextUtils.isEmpty(clave) && !TextUtils.isEmpty(claveConfirmar)) {
                txtClaveConfirmar.setError("Las claves no coinciden.");
                focusView = txtClaveConfirmar;
                cancel = true;
            }

        }

        // focusView is never null here, because every branch that sets cancel also sets focusView.
        if (cancel) {
            focusView.requestFocus();
        }
        return cancel;
    }

    /**
     * Compiles pEmail on each call and requires the whole string to match, not just a part of it.
     */
    private boolean validarEmail(String email) {
        // Compile regular expression
        pattern = Pattern.compile(pEmail);
        // Match regex against input
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Runs only after the provider lookup found no account for the unit. Auth creation, the
     * database write and the profile update are chained, each inside the previous step's success
     * callback.
     */
    private void crearTaxista() {
        mAuth.createUserWithEmailAndPassword(txtUnidad.getText().toString().trim() + "@" + getResources().getString(R.string.empresa), txtClave.getText().toString().trim())
                .addOnCompleteListener(main, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> taskk) {
                        if (taskk.isSuccessful()) {
                            // A successful createUserWithEmailAndPassword signs the new user in,
                            // so getCurrentUser returns that account here.
                            final FirebaseUser user = mAuth.getCurrentUser();
                            mDatabase = FirebaseDatabase.getInstance().getReference("taxista");
                            // push() generates a new unique child key on the client. The record is
                            // stored under that key, while the Auth uid is kept inside it as the
                            // id field.
                            keyPush = mDatabase.push().getKey();
                            registro = new RegistroTaxistaEnvia();
                            registro.setId(user.getUid());
                            // The unit and year texts are parsed as int, so both are expected to
                            // contain plain digits.
                            registro.setUnidad(Integer.parseInt(txtUnidad.getText().toString().trim()));
                            registro.setNombre(txtNombre.getText().toString().trim());
                            registro.setApellido(txtApellido.getText().toString().trim());
                            registro.setTelefono(txtTelefono.getText().toString().trim());
                            registro.setEmail(txtEmail.getText().toString().toLowerCase().trim());
                            // Stores the result of EncriptCode.MD5 on the trimmed password, not
                            // the typed text.
                            registro.setClave(EncriptCode.MD5(txtClave.getText().toString().trim()));
                            registro.setMatricula(txtMatricula.getText().toString().trim());
                            registro.setModelo(txtModelo.getText().toString().trim());
                            registro.setColor(txtColor.getText().toString().trim());
                            registro.setAnio(Integer.parseInt(txtAnio.getText().toString().trim()));
                            registro.setVehiculo(txtVehiculo.getText().toString().trim());
                            // ServerValue.TIMESTAMP is a placeholder that the database server
                            // replaces with its own time in milliseconds when the write is
                            // applied.
                            registro.setFechaDeCreacion(ServerValue.TIMESTAMP);
                            // Reuses the domain part of the login address with ".com" removed. For
                            // example, "ejemplo.com" would be stored as "ejemplo".
                            registro.setEmpresa(getResources().getString(R.string.empresa).replace(".com", ""));
                            // New drivers start with default image URLs built from the base
                            // returned by Parametros.getUrl().
                            registro.setUrlFoto(Parametros.getUrl() + "/imagenes/taxista/chofer/no_imagen.png");
                            registro.setUrlCarro(Parametros.getUrl() + "/imagenes/taxista/carro/no_imagen.png");
                            registro.setEstado(0);
                            registro.setTipoDeVehiculo(1);
                            mDatabase.child(keyPush).setValue(registro).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        btnRegistrarme.setEnabled(true);
                                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                                .setDisplayName(registro.getNombre() + " " + registro.getApellido()).build();
                                        // Sets the display name as "nombre apellido"; its result
                                        // is not awaited before signing out.
                                        user.updateProfile(profileUpdates);

                                        try {
                                            // Signing out leaves no session for the new account
                                            // after registration, so the driver has to log in from
                                            // the login screen.
                                            FirebaseAuth.getInstance().signOut();
                                        } catch (Exception e) {

                                        }
                                        try {
                                            if (FirebaseDatabase.getInstance() != null) {
                                                // goOffline disconnects this app's database client;
                                                // later database use would need goOnline to
                                                // reconnect.
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        } catch (Exception e) {

                                        }
                                        alertDialog = new AlertDialog.Builder(main);
                                        alertDialog.setMessage("Contactar con la administración para habiliar la cuenta.");
                                        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intentActivity = new Intent(main, LoginActivityTaxista.class);
                                                intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(intentActivity);
                                                finish();
                                            }
                                        });
                                        dialogAlert = alertDialog.create();
                                        // The dialog is not cancelable, so the only way out is the
                                        // button that opens the login screen.
                                        dialogAlert.setCancelable(false);
                                        dialogAlert.show();
                                    } else {
                                        lblResultado.setText("No se pudo crear la cuenta... Trate nuevamente.");
                                        btnRegistrarme.setEnabled(true);
                                    }
                                }
                            });

                        } else {
                            btnRegistrarme.setEnabled(true);
                            try {
                                // Rethrowing the task's exception lets the catch clauses below
                                // choose a message by exception type.
                                throw taskk.getException();
                            } catch (FirebaseAuthWeakPasswordException e) {
                                try {
                                    lblResultado.setText("La clave es muy debil. Minimo 6 digitios");
                                } catch (Exception e2) {

                                }
                            } catch (FirebaseAuthInvalidCredentialsException e) {
                                try {
                                    lblResultado.setText("Email invalido.");
                                } catch (Exception e2) {

                                }
                            } catch (FirebaseAuthUserCollisionException e) {
                                try {
                                    // A collision means the unit's login address was registered
                                    // after the earlier provider lookup had found it free.
                                    lblResultado.setText("La unidad ya existe.");
                                } catch (Exception e2) {

                                }
                            } catch (FirebaseNetworkException e) {
                                try {
                                    lblResultado.setText("Verifique la conexion a internet.");
                                } catch (Exception e2) {

                                }
                            } catch (Exception e) {
                                // Any other exception type reaches this clause and sets this text.
                                try {
                                    lblResultado.setText("La clave es muy debil.. Minimo 6 digitios");
                                } catch (Exception e2) {

                                }
                            }
                        }
                    }
                });


    }


}
